/*
 * Declares a pair of string transforms for keeping local kiosk secrets sealed at rest, where the
 * stored form from seal is later passed to open. Both methods declare the same keystore, key and
 * cipher exceptions via @Throws, so Java callers must handle them, while Kotlin callers are not
 * forced to.
 */
package com.bribetec.kiosk

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** At-rest sealing for local kiosk secrets. */
interface RuntimeProfileCipher {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Returns the sealed text for value, and any of the listed exceptions may escape to the
     * caller.
     */
    fun seal(value: String): String

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Expects a value previously returned by seal and yields a non-null string, so a failure
     * surfaces as one of the declared exceptions rather than as a null result.
     */
    fun open(value: String): String
}
