/*
 * Posts the operator's device name and order prefix to the backend, applies the returned device
 * record, and turns any failure into a status message.
 */
package com.bribetec.kiosk

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun saveDeviceSettings(name: String, prefix: String, deviceState: DeviceConfigurationState, connectivity: ConnectivityController, base: MutableState<String>, token: MutableState<String>, deviceName: MutableState<String>, orderPrefix: MutableState<String>, deviceSettingsStatus: MutableState<String>, admissionGate: CustomerAdmissionGate, credentialStore: DeviceCredentialStore, customerSessionActive: MutableState<Boolean>, screen: MutableState<String>, deviceSettingsBusy: MutableState<Boolean>) {
    try {
        val device = request(
            base.value,
            token.value,
            "/device/settings",
            "POST",
            body = JSONObject().put("name", name).put("orderPrefix", prefix)
        )
        deviceState.acceptDevice(device)
        // The displayed values come from the backend response, not from the input. A missing field
        // makes getString throw, which lands in the catch as a non-API error.
        deviceName.value = device.getString("name")
        orderPrefix.value = device.getString("orderPrefix")
        deviceSettingsStatus.value = "Device settings saved on backend."
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops, and the finally block still clears
        // busy.
        if (error is CancellationException) throw error
        observedAdmissionFailure(admissionGate, connectivity, credentialStore, token, customerSessionActive, screen, error)
        // For example, a 422 shows the backend's error code, while a 401 or 500 falls through to
        // the connectivity message.
        val message = if (error is KioskApiException && error.statusCode in 400..499 && error.statusCode != 401) {
            deviceSettingsError(error.code)
        } else {
            connectivityError(error, connectivity.value)
        }
        deviceSettingsStatus.value = message
    } finally {
        deviceSettingsBusy.value = false
    }
}
