package com.quamebex.kiosk

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

// Root composable of the kiosk: holds the session state and drives pairing, startup checks,
// runtime migration, payment polling and the idle reset of the customer session.
@Composable
fun Kiosk() {
  val context = LocalContext.current
  val prefs = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)
  var base by remember { mutableStateOf(prefs.getString("base", "https://kiosk-api.example/staging") ?: "https://kiosk-api.example/staging") }
  val connectivity = remember(base, token) {
    ConnectivityController(context) {
      val device = KioskNetwork.json(base, "/device", headers = mapOf("Authorization" to "Bearer " + token), client = ConnectivityController.probeClient)
      deviceState.acceptDevice(device)
    }
  }
  DisposableEffect(connectivity) { onDispose { connectivity.close() } }
  var pin by remember { mutableStateOf("") }
  var admin by remember { mutableStateOf(false) }
  val operatorPinStore = remember { OperatorPinStore(prefs) }
  val localPrinter = remember { LocalPrinterController(context.applicationContext) }
  DisposableEffect(localPrinter) { onDispose { localPrinter.close() } }
  var changePin by remember { mutableStateOf(false) }
  var pinStatus by remember { mutableStateOf("") }
  var newPin by remember { mutableStateOf("") }
  var menu by remember { mutableStateOf<JSONObject?>(runCatching { JSONObject(prefs.getString("menu", "{}") ?: "{}") }.getOrNull()) }
  var selected by remember { mutableStateOf<JSONObject?>(null) }
  var category by remember { mutableStateOf("") }
  var cartOrigin by remember { mutableStateOf("categories") }
  var pendingMenu by remember { mutableStateOf<JSONObject?>(null) }
  val cart = remember { mutableStateListOf<CartLine>() }
  var checkoutId by remember { mutableStateOf(prefs.getString("checkoutId", "") ?: "") }
  var requestKey by remember { mutableStateOf(prefs.getString("requestKey", "") ?: "") }
  val deviceId = remember { mutableStateOf(deviceState.device.optString("")) }
  val orderPrefix = remember { mutableStateOf(deviceState.device.optString("orderPrefix")) }
  val deviceSettingsBusy = remember { mutableStateOf(false) }
  val deviceSettingsStatus = remember { mutableStateOf("") }
  var status by remember { mutableStateOf("") }
  var config by remember { mutableStateOf(KioskConfig(runCatching { JSONObject(prefs.getString("config", "{}") ?: "{}") }.getOrDefault(JSONObject()))) }
  var pendingConfig by remember { mutableStateOf<KioskConfig?>(null) }
  var customerSessionActive by remember { mutableStateOf(checkoutId.isNotBlank() || requestKey.isNotBlank()) }
  var appearanceHex by remember { mutableStateOf("") }
  var appearanceStatus by remember { mutableStateOf("") }
  var appearanceBusy by remember { mutableStateOf(false) }
  var maintenanceAction by remember { mutableStateOf("") }
  var confirmStartOver by remember { mutableStateOf(false) }
  val mediaCache = remember { KioskMediaCache.cached(context) }
  var media by remember { mutableStateOf(mediaCache.entries) }
  var customerAssets by remember { mutableStateOf(mediaCache.assets) }
  var pendingUi by remember { mutableStateOf<MediaSyncResult?>(null) }
  var syncStatus by remember { mutableStateOf(SyncDiagnostics(prefs).text()) }
  var syncBusy by remember { mutableStateOf(false) }
    val syncDiagnostics = remember { SyncDiagnostics(prefs) }
    val preflightMutex = remember { Mutex() }
    var startupLoading by remember { mutableStateOf(true) }
    var startup by remember { mutableStateOf(StartupReadiness()) }
    var healthCheckedAt by remember { mutableLongStateOf(0L) }
    var idleHealthRetry by remember { mutableIntStateOf(0) }
    var runtimeMigrating by remember { mutableStateOf(false) }
    var runtimeStatus by remember { mutableStateOf("") }
    val deployment = deviceState.deployment
    val device = deviceState.device
    LaunchedEffect(device) {
        deviceId.value = deviceState.device.optString("")
        deviceName.value = deviceState.device.optString("name")
        orderPrefix.value = deviceState.device.optString("orderPrefix")
    }
    suspend fun preflight(afterSyncFailure: Boolean = false) {
        runPreflight(
            preflightMutex, deviceState, connectivity, localPrinter, deployment, syncBusy,
            { startup = it }, base, token, { menu = it }, { pendingConfig = it }, { config = it },
            { customerAssets = it }, { media = it }, { healthCheckedAt = it }, { screen = it },
            checkoutId, requestKey, customerSessionActive, afterSyncFailure,
        )
    }
  var orderNumber by remember { mutableStateOf("") }
  var previewFinished by remember { mutableStateOf(false) }
  var quoteRetry by remember { mutableIntStateOf(0) }
  var reviewRetry by remember { mutableIntStateOf(0) }
  var quote by remember { mutableStateOf<JSONObject?>(null) }
  var dining by remember { mutableStateOf("") }
  var lastActivity by remember { mutableLongStateOf(System.currentTimeMillis()) }
  var phone by remember { mutableStateOf("") }
  var loyaltyProgram by remember { mutableStateOf<JSONObject?>(null) }
  var loyaltyContext by remember { mutableStateOf("") }
  var rewards by remember { mutableStateOf<JSONObject?>(null) }
  var rewardTier by remember { mutableStateOf("") }
  var tipChoice by remember { mutableStateOf<JSONObject?>(null) }
  var finalQuote by remember { mutableStateOf<JSONObject?>(null) }
  var loyaltyOutcome by remember { mutableStateOf<JSONObject?>(null) }
  var checkoutMessage by remember { mutableStateOf("") }
  var loyaltyBusy by remember { mutableStateOf(false) }
  var loyaltyRequestKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
  var customerEpoch by remember { mutableIntStateOf(0) }
  val customerScreen = screen in setOf("dining", "categories", "menu", "product", "cart", "loyalty", "join", "rewards", "", "review", "payment", "success", "failed")
  BackHandler(customerScreen) {
      goCustomerBack(
          prefs, { screen = it }, checkoutId, requestKey, cart, customerEpoch, { phone = it },
          { loyaltyProgram = it }, { loyaltyContext = it }, { rewards = it }, { rewardTier = it },
          { tipChoice = it }, { finalQuote = it }, { loyaltyOutcome = it }, { checkoutMessage = it },
          { loyaltyBusy = it }, { loyaltyRequestKey = it }, { selected = null }, { category = "" }, { quote = null },
          { dining = "" }, { orderNumber = it }, { status = it }, { error = it }, { customerSessionActive = it },
          { pendingConfig = it }, { config = it }, { pendingMenu = it }, { menu = it }, { pendingUi = it },
          { media = it }, { customerAssets = it }, { idleHealthRetry += 1 }, { preflightRetry += 1 },
          cartOrigin,
      )
  }
  LaunchedEffect(screen) { if (screen == "welcome") confirmStartOver = false }
  LaunchedEffect(base, token) {
    if (base.isNotBlank() && token.isNotBlank()) {
      startupLoading = true
      menu = runCatching { JSONObject(prefs.getString("menu", "{}") ?: "{}") }.getOrNull()
      if (checkoutId.isNotBlank() || requestKey.isNotBlank()) {
        screen = "payment"
        customerSessionActive = true
      }
      try {
        val info = boundedSyncRetry { request(base, token, "/device") }
        deviceState.acceptDevice(info)
        deviceName.value = info.optString("name")
        deviceId.value = info.optString("")
        orderPrefix.value = info.optString("orderPrefix")
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        if ((caught as? KioskApiException)?.statusCode == 401) {
          credentialStore.clear()
          token = ""
          screen = "setup"
          error = "Device credential was revoked. Pair this kiosk again."
        }
        startupLoading = false
        return@LaunchedEffect
      }
      if (screen == "payment") {
        startupLoading = false
        scope.launch {
          syncAll(
              prefs,
              cart,
              syncDiagnostics,
              context,
              syncBusy,
              { startupLoading = it },
              base,
              token,
              { menu = it },
              { config = it },
              { screen = it },
              { pendingMenu = it },
              { error = it },
              { appearanceStatus = it },
              { customerSessionActive = it },
              { pendingConfig = it },
              { customerAssets = it },
              { media = it },
              { pendingUi = it },
              { syncStatus = it },
              interactive = false,
              movePayment = true,
          )
        }
        return@LaunchedEffect
      }
      screen = "preflight"
      try {
          syncAll(prefs, cart, syncDiagnostics, context, syncBusy, { startupLoading = it }, base, token, { menu = it }, { config = it }, { screen = it }, { pendingMenu = it }, { error = it }, { appearanceStatus = it }, { customerSessionActive = it }, { pendingConfig = it }, { customerAssets = it }, { media = it }, { pendingUi = it }, { syncStatus = it }, movePayment = true)
      } finally {
        startupLoading = false
      }
      if (screen == "preflight") preflightRetry += 1
    }
  }
  LaunchedEffect(screen, preflightRetry, startupLoading) {
    if (screen == "preflight" && token.isNotBlank() && !startupLoading) {
      preflight()
      scope.launch { syncMenuInBackground(syncDiagnostics, context, { pendingMenu = it }, { menu = it }, { syncStatus = it }) }
    }
  }
  LaunchedEffect(idleHealthRetry) {
    if (idleHealthRetry > 0 && token.isNotBlank()) preflight(false)
  }
  LaunchedEffect(
      deployment,
      screen,
      checkoutId,
      requestKey,
      customerSessionActive,
      syncBusy,
      startup.checking,
      startupLoading,
  ) {
    val targetBase = deviceState.deployment.optString("runtimeBaseUrl").trimEnd(*charArrayOf())
    val environment = deviceState.deployment.optString("runtimeEnvironment")
    if (
        !startupLoading &&
        !startup.checking &&
        !syncBusy &&
        targetBase.isNotBlank() &&
        targetBase != base.trimEnd(*charArrayOf()) &&
        runtimeMigrationAllowed(screen, checkoutId, requestKey, customerSessionActive) &&
        trustedRuntimeTarget(base, targetBase, environment)
    ) {
        runtimeMigrating = true
        runtimeStatus = "Verifying runtime backend migration…"
        try {
            val sourceDevice = JSONObject(deviceState.device.toString())
            val sourceDeployment = JSONObject(deviceState.deployment.toString())
            val info = boundedSyncRetry { request(targetBase, token, "/device") }
            val desired = boundedSyncRetry { desiredRuntime(targetBase, token) }
            verifyRuntimeIdentity(sourceDevice, sourceDeployment, info, desired)
            val policyStillTarget =
                desired.optString("runtimeEnvironment") == environment &&
                desired.optString("runtimeBaseUrl").trimEnd(*charArrayOf()) == targetBase
            check(policyStillTarget) { "Runtime target policy changed" }
            if (!runtimeMigrationAllowed(screen, checkoutId, requestKey, customerSessionActive)) {
                return@LaunchedEffect
            }
            if (!deviceState.migrateBase(targetBase)) throw IOException("Could not persist runtime migration")
            healthCheckedAt = 0L
            startup = startup.copy(onboarded = true)
            runtimeStatus =
                "Runtime backend verified; enrollment and device identity preserved."
            base = targetBase
            screen = "preflight"
        } catch (caught: Exception) {
            if (caught is CancellationException) throw caught
            runtimeStatus = "Runtime migration deferred: " +
                connectivityError(caught, connectivity.value) +
                " Existing backend and enrollment retained."
            startup = startup.copy(checking = false, onboarded = false, runtimeStatus = runtimeStatus)
        } finally {
            runtimeMigrating = false
        }
    }
  }
  LaunchedEffect(localPrinter.connectionState, localPrinter.enabled) {
    startup = startup.copy(
        localPrinterEnabled = localPrinter.enabled,
        localPrinterReady = localPrinter.connectionState == PrinterConnectionState.READY,
        localPrinterLabel = localPrinter.connectionState.label,
    )
  }
  LaunchedEffect(screen, checkoutId) {
    if (screen != "payment" || checkoutId.isBlank()) return@LaunchedEffect
    while (true) {
      poll(prefs, deviceState, localPrinter, cart, base, token, checkoutId, { status = it }, { orderNumber = it }, { deviceName.value = it }, { loyaltyOutcome = it }, { phone = it }, { screen = it }, { error = it })
      if (screen != "payment") break
      delay(3000)
    }
  }
  LaunchedEffect(screen, requestKey, checkoutId) {
    if (screen != "payment" || checkoutId.isNotBlank() || requestKey.isBlank()) return@LaunchedEffect
    while (true) {
      try {
        val pending = prefs.getString("pendingCart", null)?.let(::JSONObject)
        val found = recoverCheckout(
            requestKey,
            pending,
            { key -> findCheckout(base, token, key) },
            { body -> createCheckout(base, token, body) },
        )
        checkoutId = found.getString("")
        prefs.edit().putString("checkoutId", checkoutId).apply()
        break
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        if (caught.checkoutRejectedBeforeCreation()) {
          clearRejectedAttempt(prefs, { checkoutId = it }, { requestKey = it })
          error = "The order needs a new price check. Review your cart before paying."
          screen = "cart"
          break
        }
        error =
            "Connection interrupted. We are checking your payment. Please do not pay again."
        delay(3000)
      }
    }
  }
  LaunchedEffect(screen, lastActivity) {
    if (screen in setOf("dining", "categories", "menu", "product", "cart", "loyalty", "join", "rewards", "", "review", "failed")) {
      delay(config.inactivityMillis())
      if (!navigationLocked(screen, checkoutId, requestKey)) {
        clearCustomerSession(cart, prefs, { customerEpoch++ }, { phone = it }, { loyaltyProgram = it }, { loyaltyContext = it }, { rewards = it }, { rewardTier = it }, { tipChoice = it }, { finalQuote = it }, { loyaltyOutcome = it }, { checkoutMessage = it }, { loyaltyBusy = it }, { loyaltyRequestKey = it }, { selected = null }, { category = "" }, { quote = null }, { dining = "" }, { orderNumber = it }, { status = it }, { error = it }, { checkoutId = it }, { requestKey = it }, { customerSessionActive = it }, { pendingConfig = it }, { config = it }, { pendingMenu = it }, { menu = it }, { pendingUi = it }, { media = it }, { customerAssets = it }, { screen = it }, { idleHealthRetry += 1 }, { preflightRetry += 1 })
      }
    }
  }
  LaunchedEffect(screen, reviewRetry) {
    if (screen == "loyalty" && loyaltyProgram == null) {
      try {
        val program = request(base, token, "/loyalty/program")
        loyaltyProgram = program
        if (!program.optBoolean("available")) screen = ""
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        loyaltyProgram = JSONObject().put("available", false)
        screen = ""
      }
    }
    if (screen == "rewards" && rewards == null) {
      checkoutMessage = ""
      try {
        val body = checkoutBody(
            cart, dining, tipChoice, loyaltyContext,
            rewardTier, finalQuote, "reward-preview",
        )
        rewards = request(base, token, "/loyalty/rewards", "POST", body)
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        checkoutMessage = "Rewards are unavailable. You can continue without a reward."
      }
    }
    if (screen == "review") {
      finalQuote = null
      checkoutMessage = ""
      try {
        val confirmed = authoritativeReviewQuote(
            cart, prefs, base, token, dining, tipChoice,
            loyaltyContext, rewardTier, finalQuote, menu,
            quote, { checkoutMessage = it },
        )
        if (confirmed.optInt("total") < 1) {
          checkoutMessage = "This reward leaves no amount for the card terminal. Go back and remove the reward."
          return@LaunchedEffect
        }
        finalQuote = confirmed
        if (quote == null && checkoutMessage.isBlank()) {
          checkoutMessage =
              "Final price, tax and fees are confirmed. Please review the total before paying."
        }
      } catch (caught: Exception) {
        if (caught is CancellationException) throw caught
        checkoutMessage = "We couldn't confirm the final total. Go back and review your selection."
      }
    }
  }
  LaunchedEffect(screen, cart.toList(), dining, quoteRetry) {
    if (screen == "cart") {
      quote = null
      previewFinished = false
      if (cart.isNotEmpty() && dining.isNotBlank()) {
        try {
            quote = boundedCartPreview { cartPreview(cart, base, token, dining) }
            previewFinished = true
            error = ""
        } catch (caught: Exception) {
            if (caught is CancellationException) throw caught
            previewFinished = true
            error = ""
        }
      }
    }
  }
 CompositionLocalProvider(LocalCustomerAssets provides customerAssets, LocalCustomerTitleConfig provides config) {
 MaterialTheme(colorScheme = lightColorScheme(primary = config.color("buttonBackgroundColor"), onPrimary = config.color("buttonTextColor"), secondary = config.color("secondaryColor"), background = config.color("backgroundColor"), surface = config.color("surfaceColor"), onBackground = config.color("primaryTextColor"), onSurface = config.color("primaryTextColor"), error = config.color("errorColor"))) {
  content(connectivity, deviceState, customerScreen, prefs, deployment, operatorPinStore, screen, config, media, runtimeMigrating, startup, healthCheckedAt, preflightRetry, pendingConfig, pendingUi, customerAssets, customerSessionActive, lastActivity, pin, admin, scope, syncDiagnostics, context, credentialStore, cart, localPrinter, dining, checkoutId, requestKey, customerEpoch, phone, loyaltyProgram, loyaltyContext, rewards, rewardTier, tipChoice, finalQuote, loyaltyOutcome, checkoutMessage, loyaltyBusy, loyaltyRequestKey, selected, category, quote, orderNumber, status, error, pendingMenu, menu, idleHealthRetry, cartOrigin, confirmStartOver, syncBusy, startupLoading, base, token, appearanceStatus, syncStatus, changePin, newPin, pairingId, pairingCode, pairingSecret, previewFinished, quoteRetry, reviewRetry, deviceId, deviceName, orderPrefix, deviceSettingsBusy, deviceSettingsStatus, runtimeStatus, pinStatus, appearanceHex, appearanceBusy, maintenanceAction)
}}
}
