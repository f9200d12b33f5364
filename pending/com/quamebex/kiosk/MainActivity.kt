package com.quamebex.kiosk

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

@Composable
private fun SquareImage(url: String, modifier: Modifier = Modifier) = KioskImage(url, modifier, ContentScale.Crop)
