/*
 * Shows the operator screen section that moves a kiosk between its legacy runtime and the platform
 * runtime, and runs each such move only after a fresh PIN. Each button only sets a pending action;
 * the PIN dialog verifies the PIN and then passes that action to runMigration, which runs the
 * steps in a coroutine, sets the busy flag and turns failures into the outcome text. Preparing an
 * enrollment claims a credential, and prepare then fetches, checks and stores the config, media
 * and menu before publishing a review. Activation works only from that published review.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun PlatformMigrationSection(profiles: RuntimeProfiles, idle: () -> Boolean, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pinStore = remember {
        OperatorPinStore(context.getSharedPreferences("kiosk", Context.MODE_PRIVATE))
    }
    var packageText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var outcome by remember { mutableStateOf("") }
    // Stays null until prepare publishes a fully stored candidate; the review text and the
    // Activate button are shown only while it holds one.
    var review by remember { mutableStateOf<JSONObject?>(null) }
    // Holds the action name the PIN dialog will run; blank means no dialog is shown.
    var authorizing by remember { mutableStateOf("") }

    OperatorSection("Acme Platform migration") {
        Text(
            when {
                LegacyBridge.active(context) -> "Current: retained legacy runtime. Platform enrollment pending."
                PlatformRuntimeTransport.kioskId.isBlank() -> "Unenrolled kiosk — no merchant selected."
                else -> "Current: Acme Platform"
            }
        )
        Text("Production-signed canary candidate. Migration requires a fresh Operator PIN and an idle kiosk. Payments need separate acceptance.")
        // Platform counts as active only with no legacy bridge, a kiosk id and a non-blank stored
        // credential; then only rollback is offered, otherwise the enrollment controls are shown.
        if (!LegacyBridge.active(context) && PlatformRuntimeTransport.kioskId.isNotBlank() && DeviceCredentialStore(context).read().isNotBlank()) {
            if (profiles.hasLegacy()) {
                OutlinedButton(onClick = { authorizing = "ROLLBACK" }, enabled = !busy && idle()) {
                    Text("Rollback to legacy profile")
                }
            }
        } else {
            // Input is cut at 512 characters, the same limit parseEnrollmentPackage enforces.
            OutlinedTextField(packageText, { packageText = it.take(512) }, Modifier.fillMaxWidth(),
                label = { Text("Enrollment package") },
                supportingText = { Text("Paste the authorized enrollment package from the owner.") },
                visualTransformation = PasswordVisualTransformation())
            Button(onClick = { authorizing = "PREPARE" }, enabled = !busy && idle() && pinStore.isConfigured && packageText.isNotBlank()) {
                Text("Prepare Square canary")
            }
            if (profiles.pending() != null) {
                OutlinedButton(onClick = { authorizing = "RETRY" }, enabled = !busy && idle()) {
                    Text("Retry preparation")
                }
            }
            if (profiles.canResumePlatform()) {
                OutlinedButton(onClick = { authorizing = "RESUME" }, enabled = !busy && idle()) {
                    Text("Resume platform traffic")
                }
            }
            when {
                profiles.claimOutcome() == "CLAIM_REJECTED" -> Text("Enrollment code rejected or expired. Ask the owner for a new authorized package.")
                profiles.claimOutcome().isNotBlank() -> Text("An enrollment response is unconfirmed. Do not repeat the claim automatically; request owner recovery if no saved credential is available.")
            }
        }
        review?.let { candidate ->
            Text(
                "Target merchant: ${candidate.getJSONObject("organization").getString("name")}\n" +
                "Location: ${candidate.getJSONObject("location").getString("name")}\n" +
                "Kiosk: ${candidate.getString("deviceName")}\n" +
                "Platform: ${candidate.getString("runtimeEnvironment")}\n" +
                "Device cohort: ${candidate.getString("releaseChannel")}\n" +
                "APK channel: CANARY\n" +
                "Square: ${candidate.getJSONObject("provider").getString("environment")}\n" +
                "Payment authority: ${if (candidate.optBoolean("paymentReady")) "Requires separate financial acceptance" else "Disabled"}"
            )
            Button(onClick = { authorizing = "ACTIVATE" }, enabled = !busy && idle()) {
                Text("Activate Platform runtime")
            }
        }
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        if (outcome.isNotBlank()) {
            Text(outcome)
        }
    }

    // A wrong PIN returns false and keeps the dialog open; dismissing it clears the pending
    // action.
    if (authorizing.isNotBlank()) {
        OperatorNumericPin(
            if (authorizing == "ROLLBACK") "Confirm legacy profile rollback" else "Authorize Platform migration",
            "Incorrect PIN",
            { authorizing = "" },
        ) { pin ->
            if (!pinStore.verify(pin)) {
                return@OperatorNumericPin false
            }
            // The action is read before it is cleared, because clearing closes the dialog while
            // the launched work still needs to know which branch to run.
            val action = authorizing
            authorizing = ""
            runMigration(scope, { busy = it }, { outcome = it }) {
                // Idle is checked again here because the kiosk may have left idle between the
                // button press and the PIN entry.
                if (!idle()) {
                    throw IllegalStateException("UNRESOLVED_SESSION_BLOCKS_MIGRATION")
                }
                when (action) {
                    "PREPARE" -> {
                        val imported = parseEnrollmentPackage(packageText)
                        packageText = ""
                        // Called before the request is sent; the catch below then marks the claim
                        // either rejected or unknown.
                        profiles.markClaimDispatch()
                        try {
                            val claim = KioskNetwork.json(
                                "https://api.vendor-platform.example",
                                "/v1/device/kiosks/${imported.first}/enroll",
                                "POST",
                                JSONObject(),
                                mapOf("X-Device-Enrollment" to imported.second),
                            )
                            // A claim that names another kiosk fails with the default require
                            // message, which is not a code, so the operator sees the generic
                            // failure text.
                            require(claim.getString("kioskId") == imported.first)
                            profiles.saveCandidate(imported.first,
                                claim.getString("deviceCredential"))
                        } catch (e: Exception) {
                            // Only a 4xx response counts as a definite rejection; network errors,
                            // 5xx responses and a kiosk mismatch all leave the claim unknown. The
                            // rethrow lets runMigration report the outcome.
                            if (e is KioskApiException && e.statusCode in 400..499) {
                                profiles.markClaimRejected()
                            } else {
                                profiles.markClaimUnknown()
                            }
                            throw e
                        }
                        prepare(profiles, context) { review = it }
                    }
                    "RETRY" -> prepare(profiles, context) { review = it }
                    "RESUME" -> {
                        profiles.resumePlatformCandidate(pin, true)
                        // The retained profile's review records each stage for Migration Diagnostics.
                        val attempt = RetainedReviewDiagnostics(context).begin()
                        try {
                            prepare(profiles, context, attempt) { review = it }
                        } catch (e: Exception) {
                            // Cancellation still propagates; other failures get a stage-specific
                            // message instead of runMigration's code-or-generic mapping.
                            if (e is CancellationException) throw e
                            outcome = retainedReviewMessage(attempt.failureStage, e)
                        }
                    }
                    "ACTIVATE" -> {
                        val candidate = review ?: throw IllegalStateException("ENROLLMENT_REQUIRED")
                        val claim = profiles.pending() ?: throw IllegalStateException("ENROLLMENT_REQUIRED")
                        // The config is fetched again at activation time so it can be compared
                        // with the one the operator reviewed.
                        val config = PlatformPresentationTransport.config(
                            "https://api.vendor-platform.example",
                            claim.getString("credential"),
                            claim.getString("kioskId"),
                        )
                        // If the server config changed after review, for example from revision 7
                        // to 8, activation stops with a code asking for a reload instead of
                        // activating settings nobody saw.
                        if (config.getString("configRevision") != candidate.getString("configRevision")) {
                            throw IllegalArgumentException("ENROLLMENT_CONFIG_CHANGED_RELOAD_REQUIRED")
                        }
                        // The fresh config is stored again with the menu already saved in the
                        // pending profile.
                        profiles.prepared(config, preparedMenu = claim.getJSONObject("menu"))
                        profiles.activate(pin, idle(),
                            candidate.getJSONObject("organization").getString("id"),
                            candidate.getJSONObject("location").getString("id"),
                            candidate.getJSONObject("provider").getString("environment"))
                        onChanged()
                    }
                    "ROLLBACK" -> {
                        profiles.rollback(pin, idle())
                        onChanged()
                    }
                }
            }
            // Returning true closes the dialog at once; the migration keeps running in the
            // launched coroutine.
            true
        }
    }
}

/**
 * Validates the config before any media is downloaded. The result is published to `review` only
 * after the menu and images are stored, so Activate never appears for a half-prepared candidate.
 * With an [attempt] (a retained profile's review) the same stages run through prepareRetainedReview.
 */
private suspend fun prepare(
    profiles: RuntimeProfiles,
    context: Context,
    attempt: ReviewAttempt? = null,
    publish: (JSONObject) -> Unit,
) {
    // Every later lambda reads its credential and kiosk id from this pending claim.
    val candidate = profiles.pending() ?: throw IllegalStateException("ENROLLMENT_REQUIRED")
    val load: suspend () -> JSONObject = { PlatformPresentationTransport.config(
        "https://api.vendor-platform.example",
        candidate.getString("credential"),
        candidate.getString("kioskId"),
    ) }
    // Media is downloaded on the IO dispatcher; each asset is requested by the last segment of its
    // path.
    val appearance: suspend (JSONObject) -> Unit = { config -> withContext(Dispatchers.IO) {
        platformAppearanceMedia(context, config) { path ->
            PlatformPresentationTransport.asset(
                "https://api.vendor.example",
                candidate.getString("credential"),
                candidate.getString("kioskId"),
                path.substringAfterLast('/')
            )
        }
    } }
    // Returns the browse result as the menu after its product images are synced.
    val products: suspend (JSONObject) -> JSONObject = { config -> platformBrowse(config).also { syncProductImages(context, it, false, config) } }
    val persist = { config: JSONObject, menu: JSONObject -> profiles.prepared(config, preparedMenu = menu) }
    // With an attempt, the same five stages are handed to prepareRetainedReview and its result is
    // published.
    if (attempt != null) return publish(prepareRetainedReview(attempt, load, ::validatePlatformConfig, appearance, products, persist))
    // The order matters: validation runs before any download, persist runs only after media and
    // products succeed, and publish runs last.
    val config = load()
    validatePlatformConfig(config)
    appearance(config)
    persist(config, products(config))
    publish(config)
}

/**
 * Every migration action goes through here, so the busy flag and the outcome text are always reset
 * in the same way.
 */
private fun runMigration(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setOutcome: (String) -> Unit,
    work: suspend () -> Unit,
) {
    scope.launch {
        setBusy(true)
        setOutcome("")
        try {
            work()
        } catch (cause: Exception) {
            // Cancellation, for example when the section leaves composition, is rethrown instead
            // of being shown as a failure.
            if (cause is CancellationException) {
                throw cause
            }
            // Only machine-readable error codes are shown; anything else gets a generic message.
            val code = cause.message
            // A message such as ENROLLMENT_REQUIRED matches and is shown as it is; a null message,
            // a JSON parse error or a lowercase sentence falls back to the generic text.
            setOutcome(if (code?.matches(Regex("[A-Z_]{3,80}")) == true) {
                code
            } else {
                "Preparation failed; existing runtime and credentials retained."
            })
        } finally {
            // Runs on success, on failure and on cancellation, so the buttons are enabled again.
            setBusy(false)
        }
    }
}

/**
 * Returns the kiosk id and the enrollment code; every rule failure uses the same displayable code.
 */
fun parseEnrollmentPackage(value: String): Pair<String, String> {
    require(value.length <= 512) { "ENROLLMENT_PACKAGE_INVALID" }
    val parsed = JSONObject(value)
    // The package must have exactly these two keys, so a package with an extra "note" key or a
    // missing code is rejected.
    require(parsed.keys().asSequence().toSet() == setOf("kioskId", "enrollmentCode")) {
        "ENROLLMENT_PACKAGE_INVALID"
    }
    val kioskId = parsed.getString("kioskId")
    val code = parsed.getString("enrollmentCode")
    // The kiosk id must be lowercase hex in 8-4-4-4-12 groups, and the code must be exactly 43
    // letters, digits, underscores or hyphens.
    require(kioskId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) &&
        code.matches(Regex("[A-Za-z0-9_-]{43}"))) {
        "ENROLLMENT_PACKAGE_INVALID"
    }
    return kioskId to code
}
