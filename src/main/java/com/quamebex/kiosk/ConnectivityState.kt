package com.quamebex.kiosk

internal data class ConnectivityState(
    val network: Boolean? = null,
    val transport: String = "Network",
    val internet: Boolean? = null,
    val backend: BackendConnection = BackendConnection.UNKNOWN,
    val httpStatus: Int? = null,
    val checkedAt: Long = 0,
    val checking: Boolean = false,
) {
    /**
     * A null (unknown) network still counts as ready. Only a known-down network blocks it.
     */
    val backendReady get() = backend == BackendConnection.READY && network != false
}
