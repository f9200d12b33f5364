/*
 * Tracks whether the device has a default network, whether the open internet answers, and whether
 * the kiosk backend answers, and publishes all three as one Compose state value. Network callbacks
 * and init refresh only the network and transport fields. check runs the internet probe and
 * backendProbe concurrently and writes both results together. failed records a backend error
 * raised elsewhere and then asks for a throttled check. dispose unregisters the callback and
 * cancels pending work.
 */
package com.quamebex.kiosk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bribetec.kiosk.KioskApiException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

class ConnectivityController(context: Context, private val backendProbe: suspend () -> Unit) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main.immediate keeps
     * writes to value on the main thread.
     */
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Starts at 0, so the first unforced check always passes the throttle.
     */
    private var lastStarted = 0L

    var value by mutableStateOf(ConnectivityState())
        private set

    /**
     * Callbacks arrive off the main thread, so each one only schedules updateNetwork on worker
     * instead of writing value itself.
     */
    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                worker.launch { updateNetwork() }
            }

            override fun onLost(network: Network) {
                worker.launch { updateNetwork() }
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                worker.launch { updateNetwork() }
            }
        }

    init {
        updateNetwork()
        // The initial state is set before registering. A failed registration is ignored, so after
        // that only check and failed refresh the network fields.
        runCatching { manager.registerDefaultNetworkCallback(callback) }
    }

    private fun updateNetwork() {
        val active = manager.activeNetwork
        val caps = active?.let(manager::getNetworkCapabilities)
        val hasNetwork = active != null
        // Wi-Fi wins when both transports are present. Missing capabilities or any other transport
        // gives Network.
        val transport =
            when {
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "Wi-Fi"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "Ethernet"
                else -> "Network"
            }
        // Previous probe results are only kept while the network stays the same.
        val changedNetwork = value.network != hasNetwork || value.transport != transport
        // Example: moving from Wi-Fi to Ethernet sets internet to null and backend to UNKNOWN.
        // Losing the network sets false and FAILED. A capability change on the same Wi-Fi keeps
        // both results.
        value =
            value.copy(
                network = hasNetwork,
                transport = transport,
                internet = if (!hasNetwork) false else if (changedNetwork) null else value.internet,
                backend =
                    if (!hasNetwork) BackendConnection.FAILED
                    else if (changedNetwork) BackendConnection.UNKNOWN else value.backend,
            )
    }

    suspend fun check(force: Boolean = false) {
        if (value.checking) return
        // Unforced checks run at most once every 15 seconds.
        if (!force && System.currentTimeMillis() - lastStarted < 15_000L) return
        // The time is stamped before the offline early return, so an offline attempt also opens
        // the window. A run at 100000 ms blocks unforced calls until 115000 ms.
        lastStarted = System.currentTimeMillis()
        updateNetwork()
        value = value.copy(checking = true)
        try {
            if (value.network == false) {
                value =
                    value.copy(
                        internet = false,
                        backend = BackendConnection.FAILED,
                        checkedAt = System.currentTimeMillis(),
                    )
                return
            }
            coroutineScope {
                // The blocking HTTP call runs on IO, and any exception from it counts as no
                // internet.
                val internetCheck = async(Dispatchers.IO) { runCatching { probeInternet() }.getOrDefault(false) }
                val backendCheck =
                    async {
                        try {
                            withTimeout(4500L) { backendProbe() }
                            BackendConnection.READY to null
                        } catch (e: Exception) {
                            // A timeout counts as a backend failure, other cancellations propagate.
                            if (e is CancellationException && e !is TimeoutCancellationException) throw e
                            backendFailure(e) to (e as? KioskApiException)?.statusCode
                        }
                    }
                // If the backend probe rethrows a cancellation, coroutineScope cancels the
                // internet probe, and the finally block still clears checking.
                val (backend, status) = backendCheck.await()
                val internet = internetCheck.await()
                value =
                    value.copy(
                        internet = internet,
                        backend = backend,
                        httpStatus = status,
                        checkedAt = System.currentTimeMillis(),
                    )
            }
        } finally {
            value = value.copy(checking = false)
        }
    }

    fun failed(e: Exception) {
        value = value.copy(backend = backendFailure(e), httpStatus = (e as? KioskApiException)?.statusCode)
        // The follow-up is unforced, so it is skipped while a check is running or within 15
        // seconds of the last one, and this failure stays shown until then.
        worker.launch { check() }
    }

    fun dispose() {
        runCatching { manager.unregisterNetworkCallback(callback) }
        worker.cancel()
    }

    companion object {
        /**
         * Only an exact 204 counts as internet. Because redirects are off, a redirect keeps its
         * own status and gives false.
         */
        private fun probeInternet(): Boolean =
            probeClient
                .newCall(
                    Request.Builder()
                        .url("https://connectivitycheck.gstatic.com/generate_204")
                        .header("Connection", "close")
                        .build(),
                )
                .execute()
                .use { response -> response.code == 204 }

        // Short timeouts and no pooled connections so each probe reflects the current network.
        val probeClient =
            OkHttpClient.Builder()
                .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .protocols(listOf(Protocol.HTTP_1_1))
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .callTimeout(4, TimeUnit.SECONDS)
                .build()

        /**
         * Keeps the probe client's settings but allows up to 10 seconds per call. It is built on
         * first use.
         */
        val statusClient by lazy {
            probeClient
                .newBuilder()
                .readTimeout(9, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .build()
        }
    }
}
