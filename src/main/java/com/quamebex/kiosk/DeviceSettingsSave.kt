/*
 * Sends the device name and order prefix to the backend's /device/settings endpoint. It then
 * applies the values the backend returns, not the ones sent, to the device configuration state and
 * the UI fields. Errors are reported to the connectivity controller and turned into a status
 * message. The busy flag is cleared in finally on every path, including cancellation.
 */
package com.quamebex.kiosk

import androidx.compose.runtime.MutableState
import com.bribetec.kiosk.KioskApiException
import com.bribetec.kiosk.request
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun saveDeviceSettings(
    name: String,
    prefix: String,
    deviceState: DeviceConfigurationState,
    connectivity: ConnectivityController,
    base: MutableState<String>,
    token: MutableState<String>,
    deviceName: MutableState<String>,
    orderPrefix: MutableState<String>,
    deviceSettingsStatus: MutableState<String>,
    deviceSettingsBusy: MutableState<Boolean>,
) {
    try {
        val updated = request(
            getBase(base),
            getToken(token),
            "/device/settings",
            "POST",
            JSONObject().put("name", name).put("orderPrefix", prefix),
        )
        deviceState.acceptDevice(updated)
        setDeviceName(deviceName, updated.getString("name"))
        setOrderPrefix(orderPrefix, updated.getString("orderPrefix"))
        setDeviceSettingsStatus(deviceSettingsStatus, "Device settings saved on backend.")
    } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        connectivity.failed(caught)
        setDeviceSettingsStatus(deviceSettingsStatus, when (caught) {
            // Client errors other than 401 get the backend's settings error;
            // everything else is reported as a connectivity problem.
            is KioskApiException -> if (caught.statusCode == 401 || caught.statusCode !in 400..499) {
                // For example, 401 or 503 produces connectivityError, while 422 produces
                // deviceSettingsError with the exception's code.
                connectivityError(caught, connectivity.value)
            } else deviceSettingsError(caught.code)
            else -> connectivityError(caught, connectivity.value)
        })
    } finally {
        setDeviceSettingsBusy(deviceSettingsBusy, false)
    }
}
