/*
 * Supplies Coil's app-wide image loader, built by kioskImageLoader, when Coil first needs one.
 */
package com.bribetec.kiosk

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory

class KioskApplication : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader = kioskImageLoader(this)
}
