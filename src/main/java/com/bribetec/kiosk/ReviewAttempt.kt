/*
 * Records the stage-by-stage progress of one review attempt into the diagnostics store. Each write
 * carries the latest request id, response status and correlation id. step and suspending wrap a
 * unit of work: they record START, then PASS or a terminal FAIL, and rethrow any failure. The
 * storage, optional-media and ready methods write extra records around that flow.
 */
package com.bribetec.kiosk

import java.util.UUID

class ReviewAttempt(
    private val store: RetainedReviewDiagnostics,
    val id: String,
    private val started: Long,
) {
    private var status: Int? = null
    private var correlationId: String? = null
    var failureStage: ReviewStage? = null
        private set
    private var requestId: String? = null
    private var optionalFailures = 0
    private var storageStarted = false

    @Synchronized
    fun record(stage: ReviewStage, outcome: String, error: Throwable? = null, terminal: Boolean = false, reason: String? = null) {
        store.write(id, started, stage, outcome, error?.let(::reviewError), requestId, correlationId, status, terminal, reason)
    }

    /**
     * A new UUID becomes the request id. Clearing correlation and status keeps the previous
     * response's details off records for this request.
     */
    fun request(): String = UUID.randomUUID().toString().also { requestId = it; correlationId = null; status = null }
    fun response(code: Int, correlation: String?) { status = code; correlationId = correlation }
    private fun startStage(stage: ReviewStage) {
        // Network-backed stages start with fresh request details
        if (stage in setOf(ReviewStage.RETAINED_REVIEW_CONFIG, ReviewStage.RETAINED_REVIEW_APPEARANCE_MEDIA, ReviewStage.RETAINED_REVIEW_PRODUCT_MEDIA)) {
            requestId = null; correlationId = null; status = null
        }
        record(stage, "START")
    }

    fun <T> step(stage: ReviewStage, work: () -> T): T {
        startStage(stage)
        // The result is returned only after PASS is written. On an exception, fail records it
        // first and then the same exception is rethrown to the caller.
        return try { work().also { record(stage, "PASS") } } catch (failure: Exception) { fail(stage, failure); throw failure }
    }

    suspend fun <T> suspending(stage: ReviewStage, work: suspend () -> T): T {
        startStage(stage)
        return try { work().also { record(stage, "PASS") } } catch (failure: Exception) { fail(stage, failure); throw failure }
    }

    fun fail(stage: ReviewStage, error: Exception) {
        // Only the first failure of an attempt is recorded
        if (failureStage != null) return
        // A failure whose mapped code starts with STORAGE_ is charged to the storage stage,
        // whichever stage was running.
        val failed = if (reviewError(error).code.startsWith("STORAGE_")) ReviewStage.RETAINED_REVIEW_STORAGE else stage
        failureStage = failed
        record(failed, "FAIL", error, terminal = true)
    }

    fun storageStarted() {
        // The flag makes repeated calls write START only once.
        if (!storageStarted) { storageStarted = true; record(ReviewStage.RETAINED_REVIEW_STORAGE, "START") }
    }

    fun storageComplete() {
        // If no write ever started, START and PASS are both written here, with reason
        // NO_WRITE_NEEDED.
        if (!storageStarted) record(ReviewStage.RETAINED_REVIEW_STORAGE, "START")
        record(ReviewStage.RETAINED_REVIEW_STORAGE, "PASS", reason = if (!storageStarted) "NO_WRITE_NEEDED" else null)
    }

    fun optionalMediaFailure(error: Exception) {
        // At most three optional media failures are recorded per attempt
        if (optionalFailures++ < 3) {
            val stage = if (reviewError(error).code.startsWith("STORAGE_")) {
                ReviewStage.RETAINED_REVIEW_STORAGE
            } else {
                ReviewStage.RETAINED_REVIEW_PRODUCT_MEDIA
            }
            record(stage, "FAIL", error, reason = "OPTIONAL_MEDIA_FALLBACK")
        }
    }

    fun ready() {
        record(ReviewStage.RETAINED_REVIEW_READY, "START")
        // This terminal PASS marks the attempt as finished successfully.
        record(ReviewStage.RETAINED_REVIEW_READY, "PASS", terminal = true)
    }
}
