package com.bribetec.kiosk

import org.json.JSONObject

/**
 * Missing keys throw JSONException. Failed checks throw IllegalArgumentException, some with an
 * error code as the message.
 */
fun validatePlatformConfig(c:JSONObject){
require(c.getInt("schemaVersion")==1&&c.getString("configRevision").matches(Regex("[a-f0-9]{64}")))
listOf(c.getString("kioskId"),c.getString("deviceId"),c.getJSONObject("organization").getString("id"),c.getJSONObject("location").getString("id")).forEach{require(it.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")))}
require(c.getJSONObject("organization").getString("name").isNotBlank()&&c.getJSONObject("location").getString("name").isNotBlank())
// Provider and runtime must both be production. Only the STAGING and STABLE release channels pass.
require(c.getJSONObject("provider").getString("environment")=="production"&&c.getString("runtimeEnvironment")=="PRODUCTION"&&c.getString("releaseChannel")in setOf("STAGING","STABLE")){"ENROLLMENT_ENVIRONMENT_MISMATCH"}
listOf("authorization","snapshot","customerCatalog").forEach{require(c.getJSONObject("catalog").optString(it)=="READY"){"CATALOG_NOT_READY"}}
require(platformBrowse(c).getJSONArray("categories").length()>0){"MENU_ALL_CATEGORIES_HIDDEN"}
require(c.getJSONObject("presentation").getString("revisionId").matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")))
}
