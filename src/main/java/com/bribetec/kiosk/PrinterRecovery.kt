/*
 * Maps USB printer conditions to a recovery action, checking enablement, then detection, then
 * permission, so earlier failures take precedence.
 */
package com.bribetec.kiosk

internal fun usbRecoveryAction(
    enabled: Boolean,
    detected: Boolean,
    permission: Boolean,
    requested: Boolean
) = when {
    !enabled -> UsbRecoveryAction.DISABLED
    !detected -> UsbRecoveryAction.NOT_DETECTED
    permission -> UsbRecoveryAction.OPEN
    requested -> UsbRecoveryAction.WAIT_PERMISSION
    else -> UsbRecoveryAction.REQUEST_PERMISSION
}
