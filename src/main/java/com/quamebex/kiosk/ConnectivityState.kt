/*
 * Tracks network, Internet and backend reachability and turns failures into a backend status and
 * an operator-facing message. A compact indicator button toggles a details panel. Both composables
 * read controller.value, and the diagnostics button launches controller.check(true) in the
 * composition's coroutine scope.
 */
package com.quamebex.kiosk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.bribetec.kiosk.KioskApiException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * A null network or internet means not yet checked, and a checkedAt of 0 means no check has
 * completed.
 */
data class ConnectivityState(
    val network: Boolean? = null,
    val transport: String = "Network",
    val internet: Boolean? = null,
    val backend: BackendConnection = BackendConnection.UNKNOWN,
    val httpStatus: Int? = null,
    val checkedAt: Long = 0,
    val checking: Boolean = false,
) {
    /**
     * An unknown (null) network still allows ready; only a known-down network overrides a READY
     * backend.
     */
    val backendReady get() = backend == BackendConnection.READY && network != false
}

fun backendFailure(e: Exception): BackendConnection = when {
    // Because && binds tighter than ||, this matches any 401, plus a 403 whose code is not one of
    // the two listed; such a 403 falls through to the later branches.
    e is KioskApiException && (e.statusCode == 401 ||
        e.statusCode == 403 &&
        e.code !in setOf("OPERATOR_CONFIRMATION_REQUIRED", "STABLE_DEVICE_PROTECTED")) ->
        BackendConnection.AUTH_REQUIRED
    e is KioskApiException && e.statusCode in 500..599 -> BackendConnection.SERVER_ERROR
    // Socket timeouts, coroutine timeouts and interrupted I/O are all reported as TIMEOUT.
    e is SocketTimeoutException ||
        e is TimeoutCancellationException ||
        e is InterruptedIOException -> BackendConnection.TIMEOUT
    else -> BackendConnection.FAILED
}

/**
 * Branch order sets priority: lost authorization first, then a known-down network hides every
 * other cause, then timeout, server error, other API codes, and finally Internet hints for non-API
 * failures.
 */
fun connectivityError(e: Exception, value: ConnectivityState): String = when {
    e is KioskApiException && (e.statusCode == 401 ||
        e.statusCode == 403 &&
        e.code !in setOf("OPERATOR_CONFIRMATION_REQUIRED", "STABLE_DEVICE_PROTECTED")) ->
        "Device authorization is no longer valid. Open Device Pairing / Setup."
    value.network == false -> "No network connection. Check Wi-Fi or Ethernet."
    backendFailure(e) == BackendConnection.TIMEOUT ->
        "Kiosk server did not respond in time. Please retry."
    e is KioskApiException && e.statusCode in 500..599 ->
        "Kiosk server temporarily unavailable. HTTP ${e.statusCode}. Please retry."
    // For example, a 403 with STABLE_DEVICE_PROTECTED on a connected network, not a timeout, lands
    // here and shows that code.
    e is KioskApiException ->
        "Action could not be completed (${e.code}). Review the settings and retry."
    // These Internet hints apply only to failures that are not KioskApiException.
    value.internet == false -> "Network connected, but Internet access is unavailable."
    value.internet == true -> "Internet is available, but the kiosk server could not be reached. Please retry."
    else -> "Kiosk server connection failed. Check connectivity details and retry."
}

@Composable
fun ConnectivityIndicator(controller: ConnectivityController) {
    var showDetails by remember { mutableStateOf(false) }
    val status = controller.value
    OutlinedButton(
        onClick = { showDetails = !showDetails },
        modifier = Modifier.fillMaxWidth()
    ) {
        // Each mark shows ✓, ✕ or ? for true, false and null; API shows ? only while backend is
        // UNKNOWN, so READY with an unknown network still shows ✓.
        Text(
            "${status.transport} ${if (status.network == true) "✓" else if (status.network == false) "✕" else "?"}" +
                "    Internet ${if (status.internet == true) "✓" else if (status.internet == false) "✕" else "?"}" +
                "    API ${if (status.backendReady) "✓" else if (status.backend == BackendConnection.UNKNOWN) "?" else "✕"}" +
                if (status.checking) " · Checking" else ""
        )
    }
    if (showDetails) ConnectivityDetails(controller)
}

@Composable
fun ConnectivityDetails(controller: ConnectivityController) {
    val scope = rememberCoroutineScope()
    val status = controller.value
    Text(
        "Connectivity\n" +
            "${status.transport} — ${if (status.network == true) "Connected" else if (status.network == false) "Disconnected" else "Not checked"}\n" +
            "Internet — ${if (status.internet == true) "Available" else if (status.internet == false) "Unavailable" else "Not checked"}\n" +
            "Backend — ${status.backend.label}${status.httpStatus?.let { " (HTTP $it)" } ?: ""}\n" +
            "Last checked: ${if (status.checkedAt > 0) DateFormat.getTimeInstance().format(Date(status.checkedAt)) else "Never"}"
    )
    OutlinedButton(
        onClick = { scope.launch { controller.check(true) } },
        enabled = !status.checking
    ) { Text("Run Diagnostics") }
}
