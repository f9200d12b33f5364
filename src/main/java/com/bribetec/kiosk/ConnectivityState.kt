/*
 * Models network, Internet and backend reachability as an immutable snapshot, and maps request
 * exceptions to a BackendConnection outcome and to a user-facing message. ConnectivityIndicator
 * and ConnectivityDetails both render controller.value. Details appear only while the indicator is
 * expanded, and their button starts a forced controller.check.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * A null network or internet value means not checked, shown as "?" or "Not checked".
 */
data class ConnectivityState(
    val network: Boolean? = null,
    val transport: String = "Network",
    val internet: Boolean? = null,
    val backend: BackendConnection = BackendConnection.UNKNOWN,
    /** Last observed backend HTTP status; null while unknown. */
    val httpStatus: Int? = null,
    /** Time of the last check; 0 = never. */
    val checkedAt: Long = 0L,
    /** True while a check is running. */
    val checking: Boolean = false
) {
    /** Backend is READY and the network is not known to be down. */
    val backendReady: Boolean get() = backend == BackendConnection.READY && network != false
}

internal fun backendFailure(exception: Exception): BackendConnection = when {
    // && binds tighter than ||, so every 401 means AUTH_REQUIRED. A 403 means AUTH_REQUIRED only
    // when its code is not one of the two listed. For example, a 403 with
    // OPERATOR_CONFIRMATION_REQUIRED falls through to the later branches.
    exception is KioskApiException && (
        exception.statusCode == 401 || exception.statusCode == 403 &&
            exception.code !in setOf("OPERATOR_CONFIRMATION_REQUIRED", "STABLE_DEVICE_PROTECTED")
        ) -> BackendConnection.AUTH_REQUIRED
    exception is KioskApiException && exception.statusCode in 500..599 -> BackendConnection.SERVER_ERROR
    // Timeouts are recognised by exception type only, after the HTTP status branches. Anything
    // unmatched becomes FAILED.
    exception is SocketTimeoutException || exception is TimeoutCancellationException || exception is InterruptedIOException ->
        BackendConnection.TIMEOUT
    else -> BackendConnection.FAILED
}

/**
 * Branch order sets priority: authorization first, then a known-down network, which hides timeouts
 * and server errors. For example, a timeout while network == false reports no network connection.
 */
internal fun connectivityError(exception: Exception, value: ConnectivityState): String = when {
    exception is KioskApiException && (
        exception.statusCode == 401 || exception.statusCode == 403 &&
            exception.code !in setOf("OPERATOR_CONFIRMATION_REQUIRED", "STABLE_DEVICE_PROTECTED")
        ) -> "Device authorization is no longer valid. Open Device Pairing / Setup."
    value.network == false -> "No network connection. Check Wi-Fi or Ethernet."
    // Timeout classification is delegated to backendFailure, so both functions agree on which
    // exceptions count as timeouts.
    backendFailure(exception) == BackendConnection.TIMEOUT -> "Kiosk server did not respond in time. Please retry."
    exception is KioskApiException && exception.statusCode in 500..599 ->
        "Kiosk server temporarily unavailable. HTTP ${exception.statusCode}. Please retry."
    // Remaining API errors, such as a 403 with an excluded code, surface their code.
    exception is KioskApiException -> "Action could not be completed (${exception.code}). Review the settings and retry."
    // The Internet state is consulted only for non-API failures that were not timeouts.
    value.internet == false -> "Network connected, but Internet access is unavailable."
    value.internet == true -> "Internet is available, but the kiosk server could not be reached. Please retry."
    else -> "Kiosk server connection failed. Check connectivity details and retry."
}

@Composable
internal fun ConnectivityIndicator(controller: ConnectivityController) {
    var expanded by remember { mutableStateOf(false) }
    val value = controller.value
    OutlinedButton(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth()) {
        val network = when (value.network) { true -> "✓"; false -> "✕"; null -> "?" }
        val internet = when (value.internet) { true -> "✓"; false -> "✕"; null -> "?" }
        // A ✓ requires backendReady, so a READY backend with network == false still shows ✕.
        val api = when {
            value.backendReady -> "✓"
            value.backend == BackendConnection.UNKNOWN -> "?"
            else -> "✕"
        }
        // The default state renders as "Network ?    Internet ?    API ?".
        Text("${value.transport} $network    Internet $internet    API $api${if (value.checking) " · Checking" else ""}")
    }
    if (expanded) ConnectivityDetails(controller)
}

@Composable
internal fun ConnectivityDetails(controller: ConnectivityController) {
    // This scope is tied to the details' composition, so collapsing the panel cancels a check
    // launched here.
    val coroutineScope = rememberCoroutineScope()
    // A checkedAt of 0 prints "Never". Other values are formatted as a time in the default locale.
    val value = controller.value
    Text(
        "Connectivity\n" +
            "${value.transport} — ${if (value.network == true) "Connected" else if (value.network == false) "Disconnected" else "Not checked"}\n" +
            "Internet — ${when (value.internet) { true -> "Available"; false -> "Unavailable"; null -> "Not checked" }}\n" +
            "Backend — ${value.backend.label}${value.httpStatus?.let { " (HTTP $it)" } ?: ""}\n" +
            "Last checked: ${if (value.checkedAt > 0L) DateFormat.getTimeInstance().format(Date(value.checkedAt)) else "Never"}"
    )
    // The button is disabled while checking, so it cannot start an overlapping forced check.
    OutlinedButton(
        onClick = { coroutineScope.launch { controller.check(force = true) } },
        content = { Text("Check now") },
        enabled = !value.checking
    )
}
