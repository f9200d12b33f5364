/*
 * Renders the device settings section from shared Compose states and wires its save action to a
 * coroutine. Content reads the current id, name, order prefix, busy flag and status through the
 * kiosk helpers. It builds a save callback and hands both values and callback to
 * DeviceSettingsSection. The save itself runs in the supplied scope through saveDeviceSettings,
 * which receives the same states this class holds.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeviceSettingsColumn(
    private val scope: CoroutineScope,
    private val deviceState: DeviceConfigurationState,
    private val controller: ConnectivityController,
    private val deviceId: MutableState<String>,
    private val deviceName: MutableState<String>,
    private val orderPrefix: MutableState<String>,
    private val deviceSettingsBusy: MutableState<Boolean>,
    private val deviceSettingsStatus: MutableState<String>,
    private val base: MutableState<String>,
    private val token: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        val assignedDeviceId = kioskDeviceId(deviceId)
        val assignedDeviceName = kioskDeviceName(deviceName)
        val assignedOrderPrefix = kioskOrderPrefix(orderPrefix)
        val settingsBusy = kioskDeviceSettingsBusy(deviceSettingsBusy)
        val settingsStatus = kioskDeviceSettingsStatus(deviceSettingsStatus)
        // Keyed on scope, deviceState and controller, remember keeps one callback instance across
        // recompositions while those three stay the same. DeviceSettingsSection is therefore not
        // handed a new lambda each time one of the states it displays changes.
        val onDeviceSettingsSave: (String, String) -> Unit = remember(scope, deviceState, controller) {
            { savedName: String, savedOrderPrefix: String ->
                setDeviceSettingsBusy(deviceSettingsBusy, true)
                // Busy is set and the old status cleared synchronously, before the coroutine
                // starts, so the section shows the save as in progress at once. Nothing in this
                // callback clears busy afterwards, which is why the busy and status states are
                // passed on to saveDeviceSettings.
                setDeviceSettingsStatus(deviceSettingsStatus, "")
                scope.launch {
                    saveDeviceSettings(
                        savedName = savedName,
                        savedOrderPrefix = savedOrderPrefix,
                        deviceState = deviceState,
                        controller = controller,
                        base = base,
                        token = token,
                        deviceName = deviceName,
                        orderPrefix = orderPrefix,
                        deviceSettingsStatus = deviceSettingsStatus,
                        deviceSettingsBusy = deviceSettingsBusy,
                    )
                }
            }
        }
        DeviceSettingsSection(
            deviceId = assignedDeviceId,
            deviceName = assignedDeviceName,
            orderPrefix = assignedOrderPrefix,
            busy = settingsBusy,
            status = settingsStatus,
            onSave = onDeviceSettingsSave,
        )
    }
}
