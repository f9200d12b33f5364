package com.bribetec.kiosk

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    /**
     * Covers the deprecated FLAG_FULLSCREEN used below.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            // Re-sent as a broadcast so the same attach handling runs as for the system attach
            // action.
            sendBroadcast(
                Intent("$packageName.PRINTER_USB_ATTACHED")
                    .setPackage(packageName)
            )
        }
    }
}
