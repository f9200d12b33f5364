/*
 * Runs the kiosk's top-level state machine. App keeps every piece of session state in remembered
 * holders and moves the screen string through launched effects, each keyed so it restarts when its
 * inputs change. With a stored base and token, startup fetches the device, runs a full sync, and
 * then starts the preflight routine. Preflight writes the startup readiness and a health
 * timestamp, and that timestamp feeds the customer admission gate. When the deployment points at a
 * different runtime base, a verified migration swaps base, which rebuilds the base-keyed state and
 * reruns startup. platformPreflight reshapes the platform readiness document so the same preflight
 * code can read either backend.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// Root composable of the kiosk: holds the session state and drives pairing, startup checks,
// runtime migration, payment polling and the idle reset of the customer session.
@Composable
fun App() {
  val context = LocalContext.current
  val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
  val scope = rememberCoroutineScope()
  // initialize() sits inside remember, so it runs once for the life of this composition, not on
  // every recomposition.
  val runtimeProfiles = remember { RuntimeProfiles(context).also { it.initialize() } }
  // The flag passed in is true only when a platform kiosk id is set, and it is fixed when this
  // composable is first composed.
  val credentialStore = remember { DeviceCredentialStore(context, PlatformRuntimeTransport.kioskId.isNotBlank()) }
  // A null from getString falls back to the same default as a missing key, so base is never null.
  val base = remember { mutableStateOf(prefs.getString("base", "https://kiosk-api.fleet.example/staging") ?: "https://kiosk-api.fleet.example/staging") }
  val token = remember { mutableStateOf(credentialStore.read()) }
  // Keyed on base, so a runtime migration that changes base builds a fresh
  // DeviceConfigurationState for the new value, and the deployment and device read from it become
  // new effect keys.
  val deviceState = remember(base.value) { DeviceConfigurationState(prefs, base.value) }
  // Rebuilt whenever base or token changes, so the probe lambda always reads the current
  // credential and target.
  val connectivity = remember(base.value, token.value) {
    ConnectivityController(context) {
      // The probe reads the device record through platformDevice when a kiosk id is set, and
      // otherwise through GET /device with the bearer token. Either result is handed to
      // acceptDevice.
      val device = if (PlatformRuntimeTransport.kioskId.isNotBlank()) platformDevice(base.value, token.value)
        else KioskNetwork.json(base.value, "/device", headers = mapOf("Authorization" to "Bearer " + token.value), client = ConnectivityController.probeClient)
      deviceState.acceptDevice(device)
    }
  }
  // Keyed on the controller instance, so when base or token produce a new controller, the disposer
  // for the old one runs before the new effect starts.
  DisposableEffect(connectivity) { ConnectivityDisposer(connectivity) }
  val pairingId = remember { mutableStateOf(prefs.getString("pairingId", "") ?: "") }
  val pairingCode = remember { mutableStateOf(prefs.getString("pairingCode", "") ?: "") }
  // Prefers the secret in the credential store. If that is blank, it copies a non-blank legacy
  // preference value into the store and uses it, and when both are blank the secret is empty.
  val pairingSecret = remember {
    mutableStateOf(credentialStore.readPairingSecret().ifBlank {
      val legacy = prefs.getString("pairingSecret", "") ?: ""
      if (legacy.isNotBlank()) credentialStore.savePairingSecret(legacy)
      legacy
    })
  }
  val pin = remember { mutableStateOf("") }
  val admin = remember { mutableStateOf(false) }
  // The order decides the first screen. A stored pairing id and secret go to "pairing" even when a
  // token also exists. Otherwise, base plus token go to "preflight", and anything else goes to
  // "setup".
  val screen = remember {
    mutableStateOf(if (pairingId.value.isNotBlank() && pairingSecret.value.isNotBlank()) "pairing" else if (base.value.isNotBlank() && token.value.isNotBlank()) "preflight" else "setup")
  }
  val operatorPinStore = remember { OperatorPinStore(prefs) }
  val admissionGate = remember { CustomerAdmissionGate() }
  val localPrinter = remember { LocalPrinterController(context.applicationContext) }
  val nativeFleet = remember { NativeFleetReporter(context) }
  DisposableEffect(localPrinter) { LocalPrinterDisposer(localPrinter) }
  // Starts true when no operator PIN is configured, so the change-PIN flow is open from the first
  // frame.
  val changePin = remember { mutableStateOf(!operatorPinStore.isConfigured) }
  val pinStatus = remember { mutableStateOf("") }
  val newPin = remember { mutableStateOf("") }
  // A malformed stored menu becomes null instead of crashing. A missing one parses "{}" into an
  // empty object, which is not null.
  val menu = remember { mutableStateOf<JSONObject?>(runCatching { JSONObject(prefs.getString("menu", "{}") ?: "{}") }.getOrNull()) }
  val selected = remember { mutableStateOf<JSONObject?>(null) }
  val category = remember { mutableStateOf("") }
  val cartOrigin = remember { mutableStateOf("categories") }
  val pendingMenu = remember { mutableStateOf<JSONObject?>(null) }
  val cart = remember { mutableStateListOf<CartLine>() }
  val checkoutId = remember { mutableStateOf(prefs.getString("checkoutId", "") ?: "") }
  val requestKey = remember { mutableStateOf(prefs.getString("requestKey", "") ?: "") }
  val deviceName = remember { mutableStateOf(deviceState.device.optString("name")) }
  val deviceId = remember { mutableStateOf(deviceState.device.optString("id")) }
  val orderPrefix = remember { mutableStateOf(deviceState.device.optString("orderPrefix")) }
  val deviceSettingsBusy = remember { mutableStateOf(false) }
  val deviceSettingsStatus = remember { mutableStateOf("") }
  val status = remember { mutableStateOf("") }
  val error = remember { mutableStateOf("") }
  // A malformed stored config falls back to an empty JSONObject, so KioskConfig always receives an
  // object.
  val config = remember { mutableStateOf(KioskConfig(runCatching { JSONObject(prefs.getString("config", "{}") ?: "{}") }.getOrDefault(JSONObject()))) }
  val pendingConfig = remember { mutableStateOf<KioskConfig?>(null) }
  // True at launch when a checkout id or request key survived a restart, which marks the session
  // as still in progress.
  val customerSessionActive = remember { mutableStateOf(checkoutId.value.isNotBlank() || requestKey.value.isNotBlank()) }
  val appearanceStatus = remember { mutableStateOf("") }
  val maintenanceAction = remember { mutableStateOf("") }
  val confirmStartOver = remember { mutableStateOf(false) }
  // When the restore reports usingLkg, its config replaces the one read from prefs before the
  // media entries and assets are taken from it.
  val mediaCache = remember { restoreCachedPresentation(context, config.value).also { if (it.usingLkg) config.value = it.config }.media }
  val media = remember { mutableStateOf(mediaCache.entries) }
  val customerAssets = remember { mutableStateOf(mediaCache.assets) }
  val pendingUi = remember { mutableStateOf<MediaSyncResult?>(null) }
  // Seeded once from the diagnostics text at first composition. Later updates come from the sync
  // jobs that receive this holder.
  val syncStatus = remember { mutableStateOf(SyncDiagnostics(prefs).text()) }
  val syncBusy = remember { mutableStateOf(false) }
  val syncDiagnostics = remember { SyncDiagnostics(prefs) }
  // Shared by every preflight call, so tryLock makes an overlapping call return instead of running
  // twice.
  val preflightMutex = remember { Mutex() }
  val startupLoading = remember { mutableStateOf(true) }
  val startup = remember { mutableStateOf(StartupReadiness()) }
  val platformReadiness = remember { mutableStateOf(JSONObject()) }
  // Zero means no successful health check. The admission effect is keyed on this value, so every
  // write re-evaluates the gate.
  val healthCheckedAt = remember { mutableLongStateOf(0L) }
  val idleHealthRetry = remember { mutableIntStateOf(0) }
  val runtimeMigrating = remember { mutableStateOf(false) }
  val runtimeStatus = remember { mutableStateOf("") }
  val preflightRetry = remember { mutableIntStateOf(0) }
  val detailedPreflight = remember { mutableStateOf(false) }
  val admissionRequested = remember { mutableStateOf(false) }
  val admissionStatus = remember { mutableStateOf("") }
  val deployment = deviceState.deployment
  val device = deviceState.device
  // Reruns when the device object read in this composition differs from the previous key, and
  // copies its id, name and prefix into the editable holders.
  LaunchedEffect(device) {
    deviceId.value = deviceState.device.optString("id")
    deviceName.value = deviceState.device.optString("name")
    orderPrefix.value = deviceState.device.optString("orderPrefix")
  }
  // Binds the shared state to the private routine. Passing visible = false runs a background check
  // that neither shows the checking spinner nor navigates to welcome.
  suspend fun preflight(visible: Boolean = true) {
    preflight(
      preflightMutex, deviceState, connectivity, localPrinter, deployment, syncBusy, startup, base, token, menu,
      pendingConfig, config, customerAssets, media, healthCheckedAt, screen, checkoutId, requestKey,
      customerSessionActive, visible, platformReadiness,
    )
  }
  val orderNumber = remember { mutableStateOf("") }
  val previewFinished = remember { mutableStateOf(false) }
  val quoteRetry = remember { mutableIntStateOf(0) }
  val reviewRetry = remember { mutableIntStateOf(0) }
  val quote = remember { mutableStateOf<JSONObject?>(null) }
  val dining = remember { mutableStateOf("") }
  val lastActivity = remember { mutableLongStateOf(System.currentTimeMillis()) }
  val phone = remember { mutableStateOf("") }
  val loyaltyProgram = remember { mutableStateOf<JSONObject?>(null) }
  val loyaltyContext = remember { mutableStateOf("") }
  val rewards = remember { mutableStateOf<JSONObject?>(null) }
  val rewardTier = remember { mutableStateOf("") }
  val tipChoice = remember { mutableStateOf<JSONObject?>(null) }
  val finalQuote = remember { mutableStateOf<JSONObject?>(null) }
  val loyaltyOutcome = remember { mutableStateOf<JSONObject?>(null) }
  val checkoutMessage = remember { mutableStateOf("") }
  val loyaltyBusy = remember { mutableStateOf(false) }
  val loyaltyRequestKey = remember { mutableStateOf(UUID.randomUUID().toString()) }
  val customerEpoch = remember { mutableIntStateOf(0) }
  // Back is intercepted only on these customer screens. Operator, setup and preflight screens keep
  // the default back behaviour.
  val customerScreen = screen.value in setOf("dining", "categories", "menu", "product", "cart", "loyalty", "join", "rewards", "tip", "review", "payment", "success", "failed")
  BackHandler(customerScreen) {
    goCustomerBack(cartOrigin, prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, loyaltyRequestKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry)
  }
  // Reaching welcome always closes a start-over confirmation left open by the previous session.
  LaunchedEffect(screen.value) { if (screen.value == "welcome") confirmStartOver.value = false }
  // Restarts whenever base or token changes, for example after pairing approval or a runtime
  // migration, and does nothing until both are present.
  LaunchedEffect(base.value, token.value) {
    if (base.value.isNotBlank() && token.value.isNotBlank()) {
      startupLoading.value = true
      menu.value = runCatching { JSONObject(prefs.getString("menu", "{}") ?: "{}") }.getOrNull()
      // An unfinished checkout or request key forces the payment screen before any network call,
      // so a restart mid-payment resumes payment recovery instead of the menu.
      if (checkoutId.value.isNotBlank() || requestKey.value.isNotBlank()) {
        screen.value = "payment"
        customerSessionActive.value = true
      }
      try {
        val info = boundedSyncRetry { if (PlatformRuntimeTransport.kioskId.isNotBlank()) platformDevice(base.value, token.value) else request(base.value, token.value, "/device") }
        deviceState.acceptDevice(info)
        deviceName.value = info.optString("name")
        deviceId.value = info.optString("id")
        orderPrefix.value = info.optString("orderPrefix")
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        // Only a 401 discards the credential and returns to setup. Any other failure keeps the
        // current screen and token, stops loading, and skips the sync.
        if ((caught as? KioskApiException)?.statusCode == 401) {
          credentialStore.clear()
          token.value = ""
          screen.value = "setup"
          error.value = "Device credential was revoked. Pair this kiosk again."
        }
        startupLoading.value = false
        return@LaunchedEffect
      }
      // On the payment screen, loading is cleared and the sync is launched in the outer scope
      // without waiting for it, so the payment effects below can start at once.
      if (screen.value == "payment") {
        startupLoading.value = false
        scope.launch {
          syncAll(context, cart, prefs, admissionGate, syncDiagnostics, scope, syncBusy, startupLoading, config, base, token, menu, customerSessionActive, screen, pendingMenu, connectivity, credentialStore, error, media, customerAssets, pendingUi, pendingConfig, appearanceStatus, syncStatus)
        }
        return@LaunchedEffect
      }
      // Otherwise the screen moves to preflight and the sync runs inline. The finally block clears
      // loading even when the sync throws.
      screen.value = "preflight"
      try {
        syncAll(context, cart, prefs, admissionGate, syncDiagnostics, scope, syncBusy, startupLoading, config, base, token, menu, customerSessionActive, screen, pendingMenu, connectivity, credentialStore, error, media, customerAssets, pendingUi, pendingConfig, appearanceStatus, syncStatus)
      } finally {
        startupLoading.value = false
      }
      // The counter bump restarts the preflight effect once the sync has finished, but only if
      // nothing moved the screen away meanwhile.
      if (screen.value == "preflight") preflightRetry.intValue += 1
    }
  }
  LaunchedEffect(screen.value, preflightRetry.intValue, startupLoading.value) {
    // Runs only on the preflight screen with a token and after startup loading ends, so preflight
    // never races the startup sync.
    if (screen.value == "preflight" && token.value.isNotBlank() && !startupLoading.value) {
      preflight()
      // The image prefetch is launched in the outer scope after preflight returns, so it continues
      // even if the screen then changes to welcome.
      scope.launch { ProductImagePrefetch(syncDiagnostics, context, pendingMenu, menu, syncStatus)() }
    }
  }
  // Each health check hands its readiness and the admission context to the gate the customer's tap evaluates.
  LaunchedEffect(healthCheckedAt.longValue) {
    // A cart saved under pendingCart also counts as unresolved, even without a checkout id or
    // request key.
    val unresolved = checkoutId.value.isNotBlank() || requestKey.value.isNotBlank() || prefs.contains("pendingCart")
    val admission = kioskAdmissionContext(context, deviceState, connectivity, menu.value, config.value, base.value, token.value, customerAssets.value, media.value, unresolved, runtimeMigrating.value)
    // On the platform runtime the remote readiness is the platform's readiness document checked against the config.
    val remoteReady = startup.value.ready && (PlatformRuntimeTransport.kioskId.isBlank() || authoritativeAdmissionReady(config.value, platformReadiness.value))
    // The third argument is the status age at the time of the check. For example, a health check
    // at 10 000 ms with a terminal status checked at 7 000 ms passes 3 000.
    admissionGate.accept(admission, remoteReady, healthCheckedAt.longValue - deviceState.statusCheckedAt, healthCheckedAt.longValue)
  }
  LaunchedEffect(idleHealthRetry.intValue) {
    // Skipped at the initial value 0, so it fires only after a customer-session reset bumps the
    // counter, and then runs a silent preflight.
    if (idleHealthRetry.intValue > 0 && token.value.isNotBlank()) preflight(false)
  }
  LaunchedEffect(
    deployment,
    screen.value,
    checkoutId.value,
    requestKey.value,
    customerSessionActive.value,
    syncBusy.value,
    startup.value.checking,
    startupLoading.value,
  ) {
    // Trailing slashes are trimmed on both sides, so "…/v2/" and "…/v2" count as the same base and
    // do not start a migration.
    val targetBase = deviceState.deployment.optString("runtimeBaseUrl").trimEnd('/')
    val environment = deviceState.deployment.optString("runtimeEnvironment")
    // Migration starts only when loading, checking and sync are all idle, the target differs from
    // the current base, no customer session or payment blocks it, and trustedRuntimeTarget accepts
    // the pair.
    if (
      !startupLoading.value &&
      !startup.value.checking &&
      !syncBusy.value &&
      targetBase.isNotBlank() &&
      targetBase != base.value.trimEnd('/') &&
      runtimeMigrationAllowed(screen.value, checkoutId.value, requestKey.value, customerSessionActive.value) &&
      trustedRuntimeTarget(base.value, targetBase, environment)
    ) {
      runtimeMigrating.value = true
      runtimeStatus.value = "Verifying runtime backend migration…"
      try {
        // Copied through toString, so later updates to deviceState cannot change the snapshot
        // compared in verifyRuntimeIdentity.
        val sourceDevice = JSONObject(deviceState.device.toString())
        val sourceDeployment = JSONObject(deviceState.deployment.toString())
        // Both reads go to the target base with the current token, and each is retried through
        // boundedSyncRetry.
        val info = boundedSyncRetry { request(targetBase, token.value, "/device") }
        val desired = boundedSyncRetry { DesiredDeploymentFetch(targetBase, token)() }
        verifyRuntimeIdentity(sourceDevice, sourceDeployment, info, desired)
        // The target's own desired deployment must still name the same environment and base. If it
        // does not, check throws and the migration is deferred.
        val policyStillTarget =
          desired.optString("runtimeEnvironment") == environment &&
            desired.optString("runtimeBaseUrl").trimEnd('/') == targetBase
        check(policyStillTarget) { "Runtime target policy changed" }
        // Rechecked after the network awaits because a customer may have started during them.
        // Returning here leaves base unchanged, and finally still clears the migrating flag.
        if (!runtimeMigrationAllowed(screen.value, checkoutId.value, requestKey.value, customerSessionActive.value)) {
          return@LaunchedEffect
        }
        // A failed persist is turned into an IOException, so it takes the deferral path and base
        // is never switched in memory alone.
        if (!deviceState.migrateBase(targetBase)) throw IOException("Could not persist runtime migration")
        // Resetting the health timestamp re-evaluates the admission gate with no valid check until
        // preflight runs against the new base.
        healthCheckedAt.longValue = 0L
        runtimeStatus.value =
          "Runtime backend verified; enrollment and device identity preserved."
        // Changing base rebuilds deviceState and connectivity and restarts the startup effect. The
        // preflight screen then checks the migrated backend.
        base.value = targetBase
        screen.value = "preflight"
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        runtimeStatus.value = "Runtime migration deferred: " +
          connectivityError(caught, connectivity.value) +
          " Existing backend and enrollment retained."
        // Only the checking flag is cleared, so the readiness from the last preflight is kept
        // while the old backend stays in use.
        startup.value = startup.value.copy(checking = false)
      } finally {
        runtimeMigrating.value = false
      }
    }
  }
  // The platform runtime's telemetry heartbeat: report() itself waits out the config's telemetryTiming between posts.
  LaunchedEffect(token.value) {
    // Keyed on token, so a new credential restarts the loop. The loop ends when no kiosk id is set
    // or when the platform config is null, through the break in the argument.
    while (PlatformRuntimeTransport.kioskId.isNotBlank()) {
      try {
        // The last argument is true when any of the catalog, config or media diagnostics reports
        // usingLastGood.
        nativeFleet.report(token.value, PlatformRuntimeTransport.config ?: break, screen.value, startup.value.menu, checkoutId.value.isNotBlank() || requestKey.value.isNotBlank(), deviceState.terminal.optString("status", "UNKNOWN"), localPrinter.connectionState == PrinterConnectionState.READY, localPrinter.enabled, localPrinter.transport.name, listOf("Catalog", "Config", "Media").any { syncDiagnostics.read(it).optBoolean("usingLastGood") })
      } catch (caught: Exception) {
        // Report failures are swallowed apart from cancellation, so one failed post never stops
        // the heartbeat.
        if (caught is CancellationException) throw caught
      }
      // This pause follows every attempt, whether it succeeded or failed.
      delay(15_000)
    }
  }
  LaunchedEffect(localPrinter.connectionState, localPrinter.enabled) {
    // copy keeps every other readiness field, so only the printer fields follow the controller's
    // state.
    startup.value = startup.value.copy(
      printerEnabled = localPrinter.enabled,
      printer = localPrinter.connectionState == PrinterConnectionState.READY,
      printerReason = localPrinter.connectionState.label,
    )
  }
  LaunchedEffect(screen.value, pairingId.value, pairingSecret.value) {
    // Polls only while on the pairing screen with both an id and a secret. Clearing either one
    // ends this effect on the next composition.
    if (screen.value != "pairing" || pairingId.value.isBlank() || pairingSecret.value.isBlank()) return@LaunchedEffect
    while (true) {
      try {
        // Polled every 3 s with the claim secret. States other than APPROVED simply wait for the
        // next round.
        val result = pairingRequest(base.value, "/pairings/${pairingId.value}", claimSecret = pairingSecret.value)
        if (result.optString("state") == "APPROVED") {
          val approvedToken = result.getString("token")
          // The device is fetched with the new token before anything is saved. If that fetch
          // throws, the catch reports waiting, and the approval is read again on the next poll.
          val approved = request(base.value, approvedToken, "/device")
          deviceName.value = approved.optString("name")
          // The credential is stored and the token set before the pairing data is cleared. Setting
          // the token also restarts the token-keyed startup effect.
          credentialStore.save(approvedToken)
          token.value = approvedToken
          credentialStore.clearPairingSecret()
          prefs.edit().remove("pairingId").remove("pairingCode").apply()
          pairingId.value = ""
          pairingCode.value = ""
          pairingSecret.value = ""
          error.value = ""
          screen.value = "preflight"
          preflightRetry.intValue += 1
          break
        }
      } catch (caught: Exception) {
        // A 410 ends pairing for good: the secret, id and code are cleared and the screen returns
        // to setup for a new code.
        if (caught is KioskApiException && caught.statusCode == 410) {
          credentialStore.clearPairingSecret()
          prefs.edit().remove("pairingId").remove("pairingCode").apply()
          pairingId.value = ""
          pairingCode.value = ""
          pairingSecret.value = ""
          error.value = "Pairing expired or credential replaced. Request a new code."
          screen.value = "setup"
          break
        }
        // Any other failure only sets the message. If the coroutine was cancelled, the delay that
        // follows throws and still ends the loop.
        error.value = "Waiting for backend: ${caught.message}"
      }
      delay(3000)
    }
  }
  LaunchedEffect(screen.value, checkoutId.value) {
    // Runs only while paying with a known checkout id. A new id restarts it.
    if (screen.value != "payment" || checkoutId.value.isBlank()) return@LaunchedEffect
    while (true) {
      pollCheckout(prefs, deviceState, localPrinter, cart, base, token, checkoutId, status, orderNumber, deviceName, loyaltyOutcome, phone, screen, error)
      // pollCheckout moves the screen on success or failure, and the loop stops as soon as the
      // screen is no longer payment.
      if (screen.value != "payment") break
      delay(3000)
    }
  }
  LaunchedEffect(screen.value, requestKey.value, checkoutId.value) {
    // Handles the gap where a request key exists but no checkout id was stored, such as a restart
    // during creation.
    if (screen.value != "payment" || checkoutId.value.isNotBlank() || requestKey.value.isBlank()) return@LaunchedEffect
    val findCheckout = CheckoutLookup(base, token)
    val createCheckout = CheckoutCreation(base, token)
    while (true) {
      try {
        // A malformed pendingCart throws here and is retried like a network failure unless
        // checkoutRejectedBeforeCreation matches it.
        val pending = prefs.getString("pendingCart", null)?.let(::JSONObject)
        val found = recoverCheckout(
          requestKey.value,
          pending,
          { path -> findCheckout(path) },
          { body -> createCheckout(body) },
        )
        // Storing the id changes a key of this effect and of the polling effect above, so this
        // loop ends and polling begins.
        checkoutId.value = found.getString("id")
        prefs.edit().putString("checkoutId", checkoutId.value).apply()
        break
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        // A rejection before creation clears the attempt and sends the customer back to the cart
        // for a fresh price check.
        if (checkoutRejectedBeforeCreation(caught)) {
          clearRejectedAttempt(prefs, checkoutId, requestKey)
          error.value = "The order needs a new price check. Review your cart before paying."
          screen.value = "cart"
          break
        }
        error.value =
          "Connection interrupted. We are checking your payment. Please do not pay again."
        delay(3000)
      }
    }
  }
  LaunchedEffect(screen.value, lastActivity.longValue) {
    // Keyed on lastActivity, so every customer interaction restarts the delay. Payment and success
    // are left out, so an idle timeout never clears a session mid-payment.
    if (screen.value in setOf("dining", "categories", "menu", "product", "cart", "loyalty", "join", "rewards", "tip", "review", "failed")) {
      delay(config.value.inactivityMillis())
      // Checked after the delay, so a checkout that started while waiting blocks the reset.
      if (!kioskNavigationLocked(prefs, screen, checkoutId, requestKey)) {
        clearCustomerSession(prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, loyaltyRequestKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, config, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry)
      }
    }
  }
  LaunchedEffect(screen.value) {
    // Success gets its own timed clear, which uses the config held in its holder at that moment.
    if (screen.value == "success") clearCustomerSessionAfterDelay(config, prefs, admissionGate, cart, screen, checkoutId, requestKey, admissionRequested, admissionStatus, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, loyaltyRequestKey, selected, category, quote, dining, orderNumber, status, error, customerSessionActive, pendingConfig, pendingMenu, menu, pendingUi, media, customerAssets, idleHealthRetry, preflightRetry)
  }
  LaunchedEffect(screen.value, reviewRetry.intValue) {
    // The program is fetched once per session while it is null. If it is unavailable or the fetch
    // fails, the flow skips straight to the tip screen.
    if (screen.value == "loyalty" && loyaltyProgram.value == null) {
      try {
        val program = request(base.value, token.value, "/loyalty/program")
        loyaltyProgram.value = program
        if (!program.optBoolean("available")) screen.value = "tip"
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        loyaltyProgram.value = JSONObject().put("available", false)
        screen.value = "tip"
      }
    }
    // The rewards preview is fetched only while rewards is null. On failure, rewards stays null,
    // so a reviewRetry bump on this screen fetches it again.
    if (screen.value == "rewards" && rewards.value == null) {
      checkoutMessage.value = ""
      try {
        val body = checkoutBody(
          cart, dining, tipChoice, loyaltyContext,
          rewardTier, finalQuote, "reward-preview",
        )
        rewards.value = request(base.value, token.value, "/loyalty/rewards", "POST", body)
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        checkoutMessage.value = "Rewards are unavailable. You can continue without a reward."
      }
    }
    if (screen.value == "review") {
      // The previous final quote is cleared first, so a total from an earlier visit never shows
      // while the new one loads or after it fails.
      finalQuote.value = null
      checkoutMessage.value = ""
      try {
        // On the platform runtime the final quote comes from its order-quote (a custom tip in minor units as amountMinor);
        // the quoted selection goes with it to the payment.
        val platform = PlatformRuntimeTransport.config
        // The tip is copied before editing, and a missing choice becomes {"type":"NONE"}. For
        // example, {"amount":250} becomes {"amountMinor":250}.
        val tip = JSONObject((tipChoice.value ?: JSONObject().put("type", "NONE")).toString()).apply { if (has("amount")) put("amountMinor", remove("amount")) }
        val confirmed = if (platform != null) nativeQuoteInput(UUID.randomUUID().toString(), loyaltyRequestKey.value, platform, cart, dining.value, tip)
          .let { selection -> nativeFinancialDispatch(platform, token.value, "order-quote", selection).put("selection", selection) }
        else authoritativeReviewQuote(
          cart, prefs, base, token, dining, tipChoice,
          loyaltyContext, rewardTier, finalQuote, menu,
          quote, checkoutMessage,
        )
        // A missing total reads as 0 and is treated like a total of 0. In that case finalQuote
        // stays null and the message asks the customer to remove the reward.
        if (confirmed.optInt("total") < 1) {
          checkoutMessage.value = "This reward leaves no amount for the card terminal. Go back and remove the reward."
          return@LaunchedEffect
        }
        finalQuote.value = confirmed
        // The confirmation text is added only when no cart preview quote exists and
        // authoritativeReviewQuote did not already set a message.
        if (quote.value == null && checkoutMessage.value.isBlank()) {
          checkoutMessage.value =
            "Final price, tax and fees are confirmed. Please review the total before paying."
        }
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        checkoutMessage.value = "We couldn't confirm the final total. Go back and review your selection."
      }
    }
  }
  // cart.toList() is compared by equality, so adding, removing or changing any line restarts the
  // preview, as do dining changes and quoteRetry bumps.
  LaunchedEffect(screen.value, cart.toList(), dining.value, quoteRetry.intValue) {
    if (screen.value == "cart") {
      quote.value = null
      previewFinished.value = false
      // A preview needs both cart lines and a dining choice. Without them, the quote stays null
      // and previewFinished stays false.
      if (cart.isNotEmpty() && dining.value.isNotBlank()) {
        try {
          quote.value = boundedSyncRetry { QuotePreviewRequest(cart, base, token, dining)() }
          previewFinished.value = true
          error.value = ""
        } catch (caught: Exception) {
          if (caught is CancellationException) throw caught
          previewFinished.value = true
          error.value = ""
        }
      }
    }
  }
  // Descendants read the customer assets and config through these locals, and the theme colours
  // come from the current config, so any config swap re-themes the whole UI.
  CompositionLocalProvider(LocalCustomerAssets provides customerAssets.value, LocalCustomerConfig provides config.value) {
    MaterialTheme(colorScheme = lightColorScheme(primary = config.value.color("buttonBackgroundColor"), onPrimary = config.value.color("buttonTextColor"), secondary = config.value.color("secondaryColor"), background = config.value.color("backgroundColor"), surface = config.value.color("surfaceColor"), onBackground = config.value.color("primaryTextColor"), onSurface = config.value.color("primaryTextColor"), error = config.value.color("errorColor"))) {
      KioskScreenContent(customerScreen, prefs, admissionGate, operatorPinStore, screen, context, deviceState, connectivity, config, media, customerSessionActive, menu, base, token, customerAssets, pendingConfig, pendingMenu, checkoutId, requestKey, runtimeMigrating, lastActivity, admissionRequested, admissionStatus, idleHealthRetry, pin, admin, startup, scope, syncDiagnostics, credentialStore, runtimeProfiles, cart, localPrinter, dining, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, loyaltyRequestKey, selected, category, quote, orderNumber, status, error, pendingUi, preflightRetry, cartOrigin, confirmStartOver, syncBusy, startupLoading, appearanceStatus, syncStatus, changePin, newPin, pairingId, pairingCode, pairingSecret, detailedPreflight, previewFinished, quoteRetry, reviewRetry, deviceId, deviceName, orderPrefix, deviceSettingsBusy, deviceSettingsStatus, deployment, runtimeStatus, pinStatus, maintenanceAction)()
    }
  }
}

// Startup preflight routine: it checks connectivity, fetches device and deployment state,
// computes the startup readiness and records it.
private suspend fun preflight(mutex: Mutex, deviceState: DeviceConfigurationState, connectivity: ConnectivityController, localPrinter: LocalPrinterController, deployment: JSONObject, syncBusy: MutableState<Boolean>, startup: MutableState<StartupReadiness>, base: MutableState<String>, token: MutableState<String>, menu: MutableState<JSONObject?>, pendingConfig: MutableState<KioskConfig?>, config: MutableState<KioskConfig>, customerAssets: MutableState<Map<String, File>>, media: MutableState<List<MediaEntry>>, healthCheckedAt: MutableLongState, screen: MutableState<String>, checkoutId: MutableState<String>, requestKey: MutableState<String>, customerSessionActive: MutableState<Boolean>, visible: Boolean, platformReadiness: MutableState<JSONObject>) {
    // Skip while a sync is running or another holder already owns the mutex.
    if (syncBusy.value) return
    // tryLock means overlapping calls return at once instead of queueing; the early returns sit
    // before the try, so unlock only runs when the lock was taken.
    if (!mutex.tryLock()) return
    try {
        // The checking flag is set only for visible runs, so background runs leave the startup
        // screen as it is.
        if (visible) startup.value = (startup.value.copy(checking = true))
        // Cached values; the catch path reports whatever was learned before the failure.
        var backend = false
        // Seeds come from cached device state, so a failure before the payload arrives reports
        // what was already known.
        var enrolled = deviceState.device.has("id")
        // The seed comes from the cached location flag and is replaced by the backend's
        // configuration answer when the payload arrives.
        var configured = deviceState.locationConfirmed
        var online = false
        try {
            // The forced check runs first, so a network failure throws before any readiness
            // request is made.
            connectivity.check(force = true)
            val kioskId = PlatformRuntimeTransport.kioskId
            // On the platform path, the raw readiness document is also stored for the admission
            // effect before it is reshaped into the legacy preflight form.
            val payload = if (kioskId.isNotBlank()) {
                platformReadiness.value = boundedSyncRetry { KioskNetwork.json(base.value, "/v1/device/kiosks/$kioskId/readiness", headers = mapOf("Authorization" to "Bearer ${token.value}"), client = ConnectivityController.statusClient) }
                platformPreflight(platformReadiness.value)
            } else boundedSyncRetry { KioskNetwork.json(base.value, "/device/preflight", headers = mapOf("Authorization" to "Bearer ${token.value}"), client = ConnectivityController.statusClient) }
            backend = payload.optBoolean("backend")
            enrolled = payload.optBoolean("enrollment")
            configured = payload.optBoolean("configuration")
            val terminal = payload.optJSONObject("terminal")
            // A missing terminal object counts as offline.
            online = terminal?.optBoolean("online") ?: false
            // getJSONObject throws when "device" is missing, which sends the whole check down the
            // failure path.
            deviceState.acceptDeployment(payload.getJSONObject("device"))
            // The terminal is accepted only when the payload includes one, so an absent terminal
            // keeps the cached assignment.
            terminal?.let(deviceState::acceptTerminal)
            // Printer recovery gets at most 5 seconds; on timeout the result is dropped and
            // readiness is read from the printer's current state.
            if (localPrinter.enabled) withTimeoutOrNull(5_000L) { localPrinter.recover() }
            val local = kioskLocalReadiness(localPrinter, menu, pendingConfig, config, customerAssets, media)
            val currentDeployment = deviceState.deployment
            // Customers may enter only when maintenance is off and the lifecycle allows entry. For
            // example, STAGING with testArmed false gives false.
            val providerReported = !currentDeployment.optBoolean("maintenance") && customerEntryPermitted(currentDeployment.optString("state"), currentDeployment.optBoolean("testArmed"))
            // Configuration counts only when the backend and the local config cache both agree.
            startup.value = (StartupReadiness(backend, enrolled, configured && local.optBoolean("configReady"), online, local.optBoolean("menuReady"), local.optBoolean("assetsReady"), localPrinter.enabled, local.optBoolean("printerConnected"), providerReported, false, when {
                // The first failing condition picks the message. For example, a terminal that is
                // online but has unconfigured location shows the location prompt, even when the
                // menu is also stale.
                !online -> "Terminal status unavailable or offline — Retry status in Operator Mode. Assignment is preserved."
                !configured -> "Complete location configuration in Operator Mode."
                !(local.optBoolean("menuReady") && local.optBoolean("assetsReady")) -> "Menu / assets need Sync Now. Previous cache is retained."
                // The staging notice is reached only after all the earlier checks pass.
                currentDeployment.optString("state") == "STAGING" -> "STAGING — owner validation only. Complete provisioning before customer use."
                else -> "Startup checks complete."
            }, payload.optString("configurationReason", "Merchant/location incomplete"), localPrinter.connectionState.label, deviceState.assignedId.isNotBlank(), deviceState.statusFailure.ifBlank { deviceState.terminal.optString("status", "Unknown") }, currentDeployment.optBoolean("maintenance"), connectivity.value.network, connectivity.value.internet))
            // The timestamp is written only after a full success, and writing it triggers the
            // admission effect.
            healthCheckedAt.longValue = (System.currentTimeMillis())
            // Moves to welcome only from the preflight screen, so a check that finishes while
            // another screen is showing leaves that screen alone.
            if (visible && startup.value.ready && screen.value == "preflight") screen.value = "welcome"
        } catch (error: Exception) {
            // Real cancellation is rethrown so the coroutine stops, but a timeout is handled as a
            // failed check and still writes the cached report below.
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
            // Zero records that no health check has succeeded.
            healthCheckedAt.longValue = (0L)
            // The failure is recorded on the device state and on the controller before the report
            // is built, so both show the same message.
            deviceState.unavailable(connectivityError(error, connectivity.value))
            connectivity.failed(error)
            // When the production backend fails, verify the runtime identity against the staging bridge if migration is allowed.
            if (base.value == "https://kiosk-api.shop.example" && deviceState.device.has("id") && runtimeMigrationAllowed(screen.value, checkoutId.value, requestKey.value, customerSessionActive.value) && connectivity.value.network != false) {
                val probeBase: String = "https://kiosk-api.shop.example/staging"
                try {
                    // Both probes use the current token and the probe client. A failure in either
                    // one skips the acceptance below.
                    val deviceProbe = KioskNetwork.json(probeBase, "/device", headers = mapOf("Authorization" to "Bearer ${token.value}"), client = ConnectivityController.probeClient)
                    val deploymentProbe = KioskNetwork.json(probeBase, "/device/deployment", headers = mapOf("Authorization" to "Bearer ${token.value}"), client = ConnectivityController.probeClient)
                    verifyRuntimeIdentity(deviceState.device, deviceState.deployment, deviceProbe, deploymentProbe)
                    // The probed deployment is kept only when verifyRuntimeIdentity returns
                    // without throwing.
                    deviceState.acceptDeployment(deploymentProbe)
                } catch (bridgeError: Exception) {
                    // Cancellation, including timeouts, is rethrown; any other probe failure is
                    // ignored and the original error is reported.
                    if (bridgeError is CancellationException) throw bridgeError
                }
            }
            // Local readiness is recomputed on failure, so the menu, asset and printer lines still
            // reflect the device.
            val local = kioskLocalReadiness(localPrinter, menu, pendingConfig, config, customerAssets, media)
            // On failure, provider readiness is always false and the config cache is not checked,
            // so a cached report never allows customer entry.
            startup.value = (StartupReadiness(backend, enrolled, configured, online, local.optBoolean("menuReady"), local.optBoolean("assetsReady"), localPrinter.enabled, local.optBoolean("printerConnected"), false, false, "${connectivityError(error, connectivity.value)} Cached configuration is retained.", if (configured) "Ready — cached" else "Confirm location", localPrinter.connectionState.label, deviceState.assignedId.isNotBlank(), deviceState.statusFailure, deviceState.deployment.optBoolean("maintenance"), connectivity.value.network, connectivity.value.internet))
        }
    } finally {
        // Reached only when tryLock succeeded, so the unlock always matches a lock this call took.
        mutex.unlock()
    }
}

/** The platform runtime's device record: the device the kiosk's config names. */
internal suspend fun platformDevice(base: String, token: String): JSONObject =
    PlatformPresentationTransport.config(base, token, PlatformRuntimeTransport.kioskId).let { JSONObject().put("id", it.getString("deviceId")).put("name", it.getString("deviceName")) }

/**
 * The platform's readiness document in the form of the legacy preflight: its checks, its terminal, and its operational
 * state as the deployment (managed, with the terminal it has assigned).
 */
internal fun platformPreflight(readiness: JSONObject): JSONObject {
    // getJSONObject and getBoolean throw when a section or flag is missing, so a partial document
    // sends preflight down its failure path.
    val checks = readiness.getJSONObject("checks")
    // Online is derived from the status text alone: only ONLINE gives true, and any other status
    // gives false.
    val terminal = readiness.getJSONObject("terminal")
    // The operational lifecycle becomes the deployment state, so customerEntryPermitted judges the
    // platform lifecycle. locationConfirmed mirrors the configuration check alone.
    val operational = readiness.getJSONObject("operational")
    // The checks are combined. Enrollment needs both enrollment and identity, and configuration
    // needs configuration, catalog and menu, so catalog false alone makes configuration false.
    return JSONObject().put("backend", checks.getBoolean("backend")).put("enrollment", checks.getBoolean("enrollment") && checks.getBoolean("identity"))
        .put("configuration", checks.getBoolean("configuration") && checks.getBoolean("catalog") && checks.getBoolean("menu"))
        .put("terminal", JSONObject().put("terminalId", terminal.get("terminalId")).put("status", terminal.getString("status")).put("online", terminal.getString("status") == "ONLINE"))
        .put("device", JSONObject().put("managed", true).put("state", operational.getString("lifecycle")).put("testArmed", operational.getBoolean("testArmed"))
            .put("maintenance", operational.getBoolean("maintenance")).put("terminalId", terminal.get("terminalId")).put("locationConfirmed", checks.getBoolean("configuration")))
}
