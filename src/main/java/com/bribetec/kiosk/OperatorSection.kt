package com.bribetec.kiosk

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.OperatorSection(scope: CoroutineScope, deviceState: DeviceConfigurationState, admissionGate: CustomerAdmissionGate, connectivity: ConnectivityController, credentialStore: DeviceCredentialStore, deviceId: MutableState<String>, deviceName: MutableState<String>, orderPrefix: MutableState<String>, deviceSettingsBusy: MutableState<Boolean>, deviceSettingsStatus: MutableState<String>, base: MutableState<String>, token: MutableState<String>, customerSessionActive: MutableState<Boolean>, screen: MutableState<String>) {
    // Only these keys rebuild the lambda; the MutableState holders it uses are captured from the
    // composition that built it.
    val onSave = remember(scope, deviceState, admissionGate, connectivity, credentialStore) {
        { name: String, prefix: String ->
            deviceSettingsBusy.value = true; deviceSettingsStatus.value = ""
            scope.launch { saveDeviceSettings(name, prefix, deviceState, connectivity, base, token, deviceName, orderPrefix, deviceSettingsStatus, admissionGate, credentialStore, customerSessionActive, screen, deviceSettingsBusy) }
            // Ends with Unit so the lambda returns Unit rather than the launched Job.
            Unit
        }
    }
    DeviceSettingsSection(deviceId.value, deviceName.value, orderPrefix.value, deviceSettingsBusy.value, deviceSettingsStatus.value, onSave)
}
