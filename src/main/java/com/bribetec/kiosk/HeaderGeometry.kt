/*
 * Groups four header layout values into one immutable, comparable value.
 */
package com.bribetec.kiosk

data class HeaderGeometry(val height: Float, val logoWidth: Float, val stacked: Boolean, val leftLift: Float)
