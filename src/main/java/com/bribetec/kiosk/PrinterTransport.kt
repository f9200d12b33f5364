/*
 * Defines three printer transport choices: AUTO, USB and BLUETOOTH.
 */
package com.bribetec.kiosk

enum class PrinterTransport { AUTO, USB, BLUETOOTH }
