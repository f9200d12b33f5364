/*
 * Fetches a kiosk's device config and its presentation assets from the platform. configPath checks
 * that a kiosk id is a lowercase UUID, and the other methods call it only for that check.
 */
package com.bribetec.kiosk

import okhttp3.Request
import org.json.JSONObject

object PlatformPresentationTransport{fun configPath(kioskId:String):String{require(kioskId.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
return "/v1/device/kiosks/$kioskId/config"}

fun asset(origin:String,credential:String,kioskId:String,assetId:String):ByteArray{configPath(kioskId)
require(assetId.matches(Regex("[0-9a-f-]{36}")))
require(origin=="https://api.vendor.example")
val request=Request.Builder().url(origin.trimEnd('/')+"/v1/devices/$kioskId/presentation-assets/$assetId").header("Authorization","Bearer $credential").build()
// Redirects are not followed, and any response that isn't successful throws
// PRESENTATION_DOWNLOAD_FAILED.
return KioskNetwork.api.newBuilder().followRedirects(false).followSslRedirects(false).build().newCall(request).execute().use{response->if(!response.isSuccessful)throw IllegalArgumentException("PRESENTATION_DOWNLOAD_FAILED")
val body=response.body?:throw IllegalStateException("PRESENTATION_BODY_MISSING")
// A length of -1 means unknown and is allowed, so the 8 MiB limit is checked again on the bytes
// actually read.
require(body.contentLength() in -1..(8*1024*1024L))
body.byteStream().use{input->boundedMediaBytes(input)}.also{require(it.size<=8*1024*1024)}}}

suspend fun config(origin:String,credential:String,kioskId:String):JSONObject{require(credential.isNotBlank())
val path=configPath(kioskId)
val result=KioskNetwork.json(origin,path,"POST",JSONObject(),mapOf("Authorization" to "Bearer $credential"))
if(result.getString("kioskId")!=kioskId)throw IllegalArgumentException("PRESENTATION_DEVICE_MISMATCH")
if(result.getInt("schemaVersion")!=1)throw IllegalArgumentException("UNSUPPORTED_DEVICE_CONFIG")
// The revision is stored only after both checks pass, and a missing configRevision is stored as an
// empty string.
PlatformRuntimeTransport.offeredRevisions[kioskId]=result.optString("configRevision")
return result}}
