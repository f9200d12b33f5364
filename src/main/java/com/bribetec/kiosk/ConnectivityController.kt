/*
 * Tracks whether the device has a default network, whether the public internet answers, and
 * whether the backend responds, and exposes the result as Compose state. Network callbacks
 * relaunch updateNetwork on the main scope, which bumps networkEpoch when the active network
 * changes and keeps earlier probe results only while connection and transport stay the same. check
 * runs the internet probe and the backend probe concurrently, then writes both results at once.
 * authenticated and failed let callers report backend outcomes directly, and dispose unregisters
 * the callback and cancels the scope.
 */
package com.bribetec.kiosk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

internal class ConnectivityController(
    context: Context,
    private val backendProbe: suspend () -> Unit,
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Callbacks arrive off the main thread; launching onto Main.immediate keeps every state write
     * on one thread. SupervisorJob keeps one failed launch from cancelling the rest.
     */
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var lastStarted = 0L
    var value by mutableStateOf(ConnectivityState())
        private set
    var networkEpoch by mutableLongStateOf(0L)
        private set
    /**
     * Holds the active Network's toString(), or empty when there is none, so switching networks or
     * losing the network each bump networkEpoch once.
     */
    private var networkIdentity = ""
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            worker.launch { updateNetwork() }
        }
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            worker.launch { updateNetwork() }
        }
        override fun onLost(network: Network) {
            worker.launch { updateNetwork() }
        }
    }

    init {
        updateNetwork()
        // Registration failure is swallowed; state then refreshes only through check.
        runCatching { manager.registerDefaultNetworkCallback(callback) }
    }

    private fun updateNetwork() {
        val active = manager.activeNetwork
        val capabilities = active?.let(manager::getNetworkCapabilities)
        val connected = active != null
        val identity = active?.toString().orEmpty()
        if (identity != networkIdentity) {
            networkIdentity = identity
            networkEpoch++
        }
        val transport = when {
            capabilities == null -> "Network"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Network"
        }
        // For example, moving from connected Wi-Fi to Ethernet makes this false, so internet
        // becomes null and backend UNKNOWN until the next check.
        val sameTransport = value.network == connected && value.transport == transport
        val internet = when {
            !connected -> false
            sameTransport -> value.internet
            else -> null
        }
        val backend = when {
            !connected -> BackendConnection.FAILED
            sameTransport -> value.backend
            else -> BackendConnection.UNKNOWN
        }
        value = value.copy(
            network = connected,
            transport = transport,
            internet = internet,
            backend = backend,
        )
    }

    // Runs at most once every 15 seconds unless forced.
    suspend fun check(force: Boolean = false) {
        // Returns while a check is running, even when forced; unforced, a call 10 s after the last
        // start returns, while one at 16 s proceeds.
        if (value.checking || (!force && System.currentTimeMillis() - lastStarted < 15_000)) return
        lastStarted = System.currentTimeMillis()
        updateNetwork()
        value = value.copy(checking = true)
        try {
            if (value.network == false) {
                value = value.copy(
                    internet = false,
                    backend = BackendConnection.FAILED,
                    checkedAt = System.currentTimeMillis(),
                )
                return
            }
            // Waits for both probes; if one throws, the other is cancelled before the exception
            // leaves.
            coroutineScope {
                val internet = async {
                    withContext(Dispatchers.IO) {
                        runCatching { probeInternet() }.getOrDefault(false)
                    }
                }
                val api = async {
                    try {
                        withTimeout(4_500L) { backendProbe() }
                        BackendConnection.READY to null
                    } catch (e: Exception) {
                        // A timeout is reported as a backend failure, but any other cancellation
                        // is rethrown so cancelling the caller still stops the check.
                        if (e is CancellationException && e !is TimeoutCancellationException) throw e
                        backendFailure(e) to (e as? KioskApiException)?.statusCode
                    }
                }
                val (backend, code) = api.await()
                val online = internet.await()
                value = value.copy(
                    internet = online,
                    backend = backend,
                    httpStatus = code,
                    checkedAt = System.currentTimeMillis(),
                )
            }
        } finally {
            // Runs on return, exception or cancellation, so a failed check never leaves checking
            // stuck and blocking later calls.
            value = value.copy(checking = false)
        }
    }

    fun authenticated() {
        value = value.copy(
            backend = BackendConnection.READY,
            httpStatus = null,
            checkedAt = System.currentTimeMillis(),
        )
    }

    fun failed(e: Exception) {
        value = value.copy(backend = backendFailure(e), httpStatus = (e as? KioskApiException)?.statusCode)
        // Not forced, so this recheck obeys the 15-second throttle and is skipped while a check
        // runs.
        worker.launch { check() }
    }

    fun dispose() {
        runCatching { manager.unregisterNetworkCallback(callback) }
        worker.cancel()
    }

    companion object {
        /**
         * Keeps no idle connections and does no retries or redirects, so each probe opens a fresh
         * HTTP/1.1 connection and a redirect response counts as not 204.
         */
        val probeClient = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
            .build()

        /**
         * Shares the probe settings but allows longer reads and calls; built on first use.
         */
        val statusClient by lazy {
            probeClient.newBuilder()
                .readTimeout(9, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()
        }

        /**
         * True only for status 204; network errors throw here and check turns them into false.
         */
        private fun probeInternet(): Boolean =
            probeClient.newCall(
                Request.Builder()
                    .url("https://connectivitycheck.gstatic.com/generate_204")
                    .header("Connection", "close")
                    .build()
            ).execute().use { it.code == 204 }
    }
}
