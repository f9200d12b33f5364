package com.quamebex.kiosk

import java.security.MessageDigest

// Lowercase hex SHA-256 digest of the UTF-8 bytes of value.
private fun sha(value: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    // Two zero-padded digits per byte yield 64 characters; 0x0a becomes "0a".
    return bytes.joinToString("") { "%02x".format(it) }
}
