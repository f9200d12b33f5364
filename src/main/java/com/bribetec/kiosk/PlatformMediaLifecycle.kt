/*
 * Gathers the media revisions still referenced by the active tenant's current, pending and
 * last-known-good config and menu. It passes that set to LocalMediaStore.collect and returns the
 * result.
 */
package com.bribetec.kiosk

import android.content.Context
import org.json.JSONObject

fun collectKioskMedia(context:Context,config:JSONObject,menu:JSONObject?,pendingConfig:JSONObject?,pendingMenu:JSONObject?):Int{val preferences=context.getSharedPreferences("kiosk",Context.MODE_PRIVATE)
val tenant=LocalMediaStore.tenant(config)
val revisions=linkedSetOf<String>()
// A stored config that fails to parse, or whose tenant can't be read or differs, is skipped.
// Presentation revisions get a presentation: prefix, while menu revisions are added as stored.
listOf(config,pendingConfig,runCatching{preferences.getString("lastKnownGoodConfig",null)?.let(::JSONObject)}.getOrNull()).forEach{item->if(item!=null&&runCatching{LocalMediaStore.tenant(item)==tenant}.getOrDefault(false)){item.optJSONObject("presentation")?.optString("revisionId")?.takeIf{it.isNotBlank()}?.let{revisions.add("presentation:$it")}}}
val catalog=runCatching{preferences.getString("lastKnownGoodMenu",null)?.let(::JSONObject)}.getOrNull()
listOf(menu,pendingMenu,catalog).forEach{item->if(item!=null&&item.optString("_mediaTenant")==tenant)item.optString("_mediaRevision").takeIf{it.isNotBlank()}?.let(revisions::add)}
return LocalMediaStore(context.filesDir.resolve("platform-media"),tenant).collect(revisions)}
