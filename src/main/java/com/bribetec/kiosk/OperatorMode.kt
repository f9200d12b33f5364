/*
 * Builds the operator-mode screen of the kiosk and the status text it shows. One function checks
 * whether a newly fetched JSON configuration keeps the identity and revision fields of the current
 * one. The composable frames each operator page with navigation buttons and a scrolling body. The
 * remaining functions turn configuration, menu and revision values into display strings.
 */
package com.bribetec.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/**
 * Returns true only when kioskId, deviceId, the organization and location ids, the provider
 * environment and locationId, and the presentation revisionId and catalogRevisionId all match.
 * getString and getJSONObject throw on a missing key, so any absent field makes the result false.
 */
fun operatorControlRefreshCompatible(old: JSONObject, fresh: JSONObject): Boolean { return try {
    if (listOf("kioskId", "deviceId").any { old.getString(it) != fresh.getString(it) }) return false
    if (listOf("organization", "location").any { old.getJSONObject(it).getString("id") != fresh.getJSONObject(it).getString("id") }) return false
    if (listOf("environment", "locationId").any { old.getJSONObject("provider").getString(it) != fresh.getJSONObject("provider").getString(it) }) return false
    if (listOf("revisionId", "catalogRevisionId").any { old.getJSONObject("presentation").getString(it) != fresh.getJSONObject("presentation").getString(it) }) return false
    true
} catch (e: Throwable) {
    false
} }

@Composable
fun ColumnScope.OperatorMode(page: OperatorPage, onPage: (OperatorPage) -> Unit, onReturn: () -> Unit, body: @Composable ColumnScope.() -> Unit) {
    val state = rememberLazyListState()
    // Keyed on page, so each page change restarts the effect and scrolls the list back to its top.
    LaunchedEffect(page) { state.scrollToItem(0) }
    Text("Operator Mode · ${page.label}", style = MaterialTheme.typography.headlineMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        if (page != OperatorPage.OVERVIEW) OutlinedButton({ onPage(OperatorPage.OVERVIEW) }) { Text("Back to Operator Mode") }
        Button(onReturn) { Text("Return to Kiosk") }
    }
    LazyColumn(Modifier.fillMaxWidth().weight(1f), state = state, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The single item is keyed by the page name, so switching pages gives Compose a new item
        // instead of reusing the previous page's content.
        item(key = page.name) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // On the overview page, a button for every other page is listed above the body.
                if (page == OperatorPage.OVERVIEW) OperatorPage.entries.filterNot { it == OperatorPage.OVERVIEW }.forEach { OutlinedButton({ onPage(it) }, Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text(it.label) } }
                body()
            }
        }
    }
}

fun platformVisibilitySummary(config: JSONObject, menu: JSONObject?): String {
    val revision = config.optJSONObject("presentation")?.optString("revisionId").orEmpty()
    val menuRevision = menu?.optString("presentationRevisionId").orEmpty()
    // A null menu gives an empty menuRevision, which can never equal a non-blank revision. So once
    // this check passes, menu is non-null and the !! below cannot fail.
    if (revision.isBlank() || menuRevision != revision) return "Not synchronized — presentation revision differs"
    // runCatching turns a missing _admissionBinding, or any other throw, into an unbound result.
    val bound = runCatching { sameAdmissionBinding(admissionBinding(config), menu!!.getJSONObject("_admissionBinding")) }.getOrDefault(false)
    return if (bound) "Applied locally · $menuRevision" else "Not synchronized — identity binding differs"
}

fun platformRuntimeSummary(config: JSONObject, recommended: JSONObject? = null): String {
    // optString gives an empty string for a missing key, which is not in the set and so shows as
    // Unknown.
    val environment = config.optString("runtimeEnvironment").takeIf { it in setOf("PRODUCTION", "SANDBOX") } ?: "Unknown"
    val channel = config.optString("releaseChannel").takeIf { it in setOf("STABLE", "STAGING", "CANARY") } ?: "Not configured"
    val version = recommended?.let { "${it.optString("versionName")} code${it.optInt("versionCode")}" } ?: "Not configured"
    return "Platform environment: $environment\nInstalled APK: 0.25 code30\nAPK channel: CANARY\nRelease policy: $channel\nRecommended release: $version"
}

/**
 * The branches are checked in order, so a blank applied revision gives Not synchronized even when
 * wanted is set. For example, applied "" with wanted "r2" gives Not synchronized, while applied
 * "r1" with wanted "r2" gives Outdated.
 */
fun operatorRevisionState(applied: String, wanted: String?): String = when {
    applied.isBlank() -> "Not synchronized"
    !wanted.isNullOrBlank() && applied == wanted -> "Matches last observed desired revision"
    !wanted.isNullOrBlank() -> "Outdated · Sync Now required"
    else -> "Ready locally · desired state not recently observed"
}
