package com.bribetec.kiosk

/**
 * Null network or internet means not yet known. backendReady still allows a null network.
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
