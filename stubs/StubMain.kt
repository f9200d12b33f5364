// Runs the backend stand-in (StubBackend) alone, outside the tests: HTTPS on 127.0.0.1 (port 443 unless given),
// until the process is stopped. Approve a pairing by hand with POST /_stub/pairings/{code}/approve.
package com.bribetec.kiosk.stubs

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 443
    StubBackend().start(port)
    println("Kiosk backend stand-in on https://127.0.0.1:$port (hosts: stubs/hosts). Ctrl-C stops it.")
    Thread.currentThread().join()
}
