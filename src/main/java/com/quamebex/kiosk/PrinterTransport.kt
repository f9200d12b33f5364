package com.quamebex.kiosk

enum class PrinterTransport { AUTO, USB, BLUETOOTH }
