/*
 * Turns a failed retained-profile preparation into a diagnostic (root-cause class name, stable
 * code, HTTP status) and an operator message chosen by the failing stage. prepareRetainedReview
 * runs its steps in a fixed order: config load, validation, presentation media, product media,
 * then persistence. Each step is wrapped by the attempt under its own stage, and the loaded config
 * is passed to every later step. retainedReviewMessage calls reviewError and picks its text from
 * the stage, with credential failures taking precedence.
 */
package com.bribetec.kiosk

import java.io.FileNotFoundException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.AtomicMoveNotSupportedException
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject

fun reviewError(error: Throwable): ReviewError {
    // Collects the error and its causes, with the error itself first, stopping at a null cause or
    // after 8 throwables, so a very deep chain is cut short.
    val causes = generateSequence(error) { it.cause }.take(8).toList()
    // Each of these three lookups keeps the matching throwable nearest the outer error.
    val operation = causes.filterIsInstance<ReviewOperationException>().firstOrNull()
    val api = causes.filterIsInstance<KioskApiException>().firstOrNull()
    val reviewHttp = causes.filterIsInstance<ReviewHttpException>().firstOrNull()
    val stableCodes = setOf(
        "PROFILE_KEY_UNAVAILABLE", "DEVICE_KEY_UNAVAILABLE",
        "PLATFORM_PROFILE_NOT_AVAILABLE", "PRESENTATION_DEVICE_MISMATCH",
        "UNSUPPORTED_DEVICE_CONFIG", "CATALOG_NOT_READY",
        "MENU_ALL_CATEGORIES_HIDDEN", "ENROLLMENT_ENVIRONMENT_MISMATCH",
        "PRESENTATION_ASSET_MISSING", "DUPLICATE_PRESENTATION_ASSET",
        "PRESENTATION_DIMENSION_MISMATCH", "MEDIA_IMAGE_INVALID",
        "MEDIA_HASH_MISMATCH", "MEDIA_STORAGE_LIMIT", "CONFIG_SCHEMA_INVALID",
        "CONFIG_REVISION_INVALID", "CONFIG_KIOSK_IDENTITY_INVALID",
        "CONFIG_DEVICE_IDENTITY_INVALID", "CONFIG_ORGANIZATION_IDENTITY_INVALID",
        "CONFIG_LOCATION_IDENTITY_INVALID", "CONFIG_DISPLAY_IDENTITY_INVALID",
        "PRESENTATION_REVISION_INVALID", "PRESENTATION_ASSET_METADATA_INVALID",
        "PRESENTATION_ASSET_PATH_INVALID", "MEDIA_MANIFEST_INVALID",
        "MEDIA_REFERENCE_INVALID", "MEDIA_HASH_INVALID",
        "CREDENTIAL_FORMAT_INVALID", "PRESENTATION_BODY_MISSING",
        "PRESENTATION_MEDIA_TOO_LARGE", "PRODUCT_MEDIA_EMPTY",
        "PRODUCT_MEDIA_TOO_LARGE", "UNRESOLVED_SESSION_BLOCKS_MIGRATION",
        "OPERATOR_AUTHORIZATION_REQUIRED",
    )
    val retainedCredentialCodes = setOf(
        "CREDENTIAL_MISSING", "CREDENTIAL_FORMAT_INVALID",
        "CANDIDATE_MISSING", "CANDIDATE_SAVE_FAILED",
        "PREPARED_STATE_SAVE_FAILED", "STORAGE_CONTENT_WRITE_FAILED",
        "STORAGE_MANIFEST_WRITE_FAILED", "STORAGE_CACHE_READ_FAILED",
    )
    // An operation code counts only if it is in the retained-credential set; any other operation
    // code falls through to message matching below.
    val operationCode = operation?.code?.takeIf { it in retainedCredentialCodes }
    // Precedence is the operation code, then the first throwable whose message exactly equals a
    // stable code, then the type checks. Example: an IOException wrapping a
    // SocketTimeoutException, with no matching messages and no API or media HTTP exception, yields
    // NETWORK_TIMEOUT, because the timeout branch is tested before the IOException branch.
    val code = operationCode
        ?: causes.firstNotNullOfOrNull { it.message?.takeIf { message -> message in stableCodes } }
        ?: when {
            // A 401 is tested before the generic API branch, so a rejected credential is not
            // reported as a plain request failure.
            api?.statusCode == 401 -> "DEVICE_CREDENTIAL_REJECTED"
            // When both a media HTTP exception and an API exception are present, the media
            // download code wins unless the API status is 401.
            reviewHttp != null -> "PRODUCT_MEDIA_DOWNLOAD_FAILED"
            api != null -> "HTTP_REQUEST_FAILED"
            causes.any { it is UnknownHostException } -> "DNS_LOOKUP_FAILED"
            causes.any { it is ConnectException } -> "CONNECTION_FAILED"
            causes.any { it is SSLException } -> "TLS_CONNECTION_FAILED"
            causes.any { it is SocketTimeoutException } -> "NETWORK_TIMEOUT"
            causes.any { it is AEADBadTagException } -> "ENCRYPTED_STATE_UNREADABLE"
            causes.any { it is JSONException } -> "STATE_JSON_INVALID"
            causes.any { it is IOException } -> "IO_FAILURE"
            else -> "STATE_VALIDATION_FAILED"
        }
    // Uses the last throwable in the capped list, which is not the true root when the chain is
    // longer than 8. Subtypes must stay above their supertypes: AEADBadTagException is a
    // BadPaddingException, which is a GeneralSecurityException, and FileNotFoundException is an
    // IOException.
    val reason = when (causes.last()) {
        is SocketTimeoutException -> "SocketTimeoutException"
        is UnknownHostException -> "UnknownHostException"
        is ConnectException -> "ConnectException"
        is SSLException -> "SSLException"
        is AEADBadTagException -> "AEADBadTagException"
        is BadPaddingException -> "BadPaddingException"
        is InvalidKeyException -> "InvalidKeyException"
        is KeyStoreException -> "KeyStoreException"
        is GeneralSecurityException -> "GeneralSecurityException"
        is JSONException -> "JSONException"
        is KioskApiException -> "KioskApiException"
        is AtomicMoveNotSupportedException -> "AtomicMoveNotSupportedException"
        is FileNotFoundException -> "FileNotFoundException"
        is IOException -> "IOException"
        is SecurityException -> "SecurityException"
        is IllegalArgumentException -> "IllegalArgumentException"
        is IllegalStateException -> "IllegalStateException"
        else -> "Exception"
    }
    // The API status is preferred over the media HTTP status; the value is null when neither
    // exception is present.
    val status = api?.statusCode ?: reviewHttp?.status
    return ReviewError(reason, code, status)
}

fun retainedReviewMessage(stage: ReviewStage?, error: Exception): String {
    val diagnostic = reviewError(error)
    // The credential stage always gets the recovery message. A 401 during config load or
    // presentation media also gets it, but a 401 during product media falls through to the product
    // media text.
    return if (stage == ReviewStage.RETAINED_REVIEW_CREDENTIAL ||
        (
            diagnostic.httpStatus == 401 &&
                stage in setOf(
                    ReviewStage.RETAINED_REVIEW_CONFIG,
                    ReviewStage.RETAINED_REVIEW_APPEARANCE_MEDIA,
                )
            )
    ) {
        "Existing Platform credential could not be opened or verified. Device recovery is required; no new enrollment was started."
    } else {
        // A null stage, or any stage not listed, gets the generic text.
        when (stage) {
            ReviewStage.RETAINED_REVIEW_CONFIG ->
                "Platform configuration could not be loaded. Existing profile and credentials retained."
            ReviewStage.RETAINED_REVIEW_CONFIG_VALIDATE ->
                "Platform configuration could not be validated. Existing profile and credentials retained."
            ReviewStage.RETAINED_REVIEW_APPEARANCE_MEDIA ->
                "Platform presentation assets could not be prepared. Please retry preparation."
            ReviewStage.RETAINED_REVIEW_PRODUCT_MEDIA ->
                "Platform product media could not be prepared. Please retry preparation."
            ReviewStage.RETAINED_REVIEW_STORAGE,
            ReviewStage.RETAINED_REVIEW_PERSIST,
            ReviewStage.RETAINED_REVIEW_CANDIDATE ->
                "Local prepared state could not be saved. Existing profile and credentials retained."
            else ->
                "Retained Platform profile could not be prepared. Existing runtime and credentials retained. See Migration Diagnostics."
        }
    }
}

/**
 * Returns the loaded config, not the product menu; the menu is only handed to persist.
 */
suspend fun prepareRetainedReview(
    attempt: ReviewAttempt,
    config: suspend () -> JSONObject,
    validate: (JSONObject) -> Unit,
    appearance: suspend (JSONObject) -> Unit,
    products: suspend (JSONObject) -> JSONObject,
    persist: (JSONObject, JSONObject) -> Unit,
): JSONObject {
    val loaded = attempt.suspending(ReviewStage.RETAINED_REVIEW_CONFIG) { config() }
    attempt.step(ReviewStage.RETAINED_REVIEW_CONFIG_VALIDATE) { validate(loaded) }
    attempt.suspending(ReviewStage.RETAINED_REVIEW_APPEARANCE_MEDIA) { appearance(loaded) }
    val menu = attempt.suspending(ReviewStage.RETAINED_REVIEW_PRODUCT_MEDIA) { products(loaded) }
    // Runs after both media steps succeed and before persistence begins.
    attempt.storageComplete()
    attempt.step(ReviewStage.RETAINED_REVIEW_PERSIST) { persist(loaded, menu) }
    // Reached only when persist returns normally, so a failing step never marks the attempt ready.
    attempt.ready()
    return loaded
}
