/*
 * Decides whether the cached config, image assets and playlist are complete enough to start.
 * startupAssetsReady picks schema-1 appearance rules or a fixed role list, and both paths check
 * images through isValidImage.
 */
package com.bribetec.kiosk

import android.graphics.BitmapFactory
import java.io.File
import org.json.JSONObject

/**
 * Under schema 1, only roles with an assetId are required. Otherwise all nine fixed roles are
 * required, along with a non-empty playlist of non-empty files.
 */
fun startupAssetsReady(assets:Map<String,File>,playlist:List<MediaEntry>,config:KioskConfig?=null):Boolean=if(config!=null&&config.platformAppearance().optInt("schemaVersion")==1){
// A role is required only when its object exists and its assetId is non-null and non-blank.
val appearance=config.platformAppearance();val needed=linkedSetOf<String>();fun mark(role:String,obj:JSONObject?){if(obj!=null&&!obj.isNull("assetId")&&obj.optString("assetId").isNotBlank())needed+=role}
mark("logo",appearance.optJSONObject("header"));mark("background",appearance.optJSONObject("background"));mark("back",appearance.optJSONObject("navigation")?.optJSONObject("back"));mark("home",appearance.optJSONObject("navigation")?.optJSONObject("home"))
val order=appearance.optJSONObject("orderType");mark("dineIn",order?.optJSONObject("dineIn"));mark("takeOut",order?.optJSONObject("takeout"));mark("modeDineIn",order?.optJSONObject("dineInIndicator"));mark("modeTakeOut",order?.optJSONObject("takeoutIndicator"))
// For example, three slides with two enabled require exactly two playlist entries.
val slides=appearance.optJSONObject("attract")?.optJSONArray("slides");var enabledSlides=0;if(slides!=null)for(i in 0 until slides.length())if(slides.getJSONObject(i).optBoolean("enabled"))enabledSlides++
needed.all{role->assets[role]?.let{it.isFile&&isValidImage(it)}==true}&&playlist.size==enabledSlides&&playlist.all{it.file.isFile&&(it.type!="image"||isValidImage(it.file))}
}else{(listOf("back","home","logo","background","dineIn","takeOut","modeDineIn","modeTakeOut","imagePlaceholder").all{assets[it]?.let{f->f.isFile&&isValidImage(f)}==true})&&playlist.isNotEmpty()&&playlist.all{it.file.isFile&&it.file.length()>0&&(it.type!="image"||isValidImage(it.file))}}
/**
 * Reads bounds only; an exception or zero size gives false.
 */
private fun isValidImage(f:java.io.File)=runCatching{BitmapFactory.Options().run{inJustDecodeBounds=true;BitmapFactory.decodeFile(f.absolutePath,this);outWidth>0&&outHeight>0}}.getOrDefault(false)
fun startupConfigReady(config:KioskConfig)=runCatching{
val raw=JSONObject(config.raw())
// Legacy configs need a theme and at least eight customerUi assets; bad JSON gives false.
if(raw.optJSONObject("presentation")?.optJSONObject("appearance")?.optInt("schemaVersion")==1)true else raw.has("theme")&&raw.optJSONObject("customerUi")?.optJSONArray("assets")?.let{it.length()>=8}==true
}.getOrDefault(false)
