/*
 * Stores per-category sync progress as JSON in SharedPreferences and renders it as a readable
 * report. Callers run begin, then attempt for each try, then finish. Each step reads the stored
 * entry, changes some fields and writes it back, so untouched fields such as lastSuccess carry
 * over between runs.
 */
package com.quamebex.kiosk

import android.content.SharedPreferences
import com.bribetec.kiosk.KioskApiException
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

class SyncDiagnostics(private val prefs: SharedPreferences) {
    private fun key(category:String)="sync.diagnostics.$category"
    /**
     * Resets attempts to 0 and result to Running, but keeps the earlier success and failure
     * fields.
     */
    fun begin(category:String,type:String,endpoint:String){read(category).apply{put("lastAttempt",System.currentTimeMillis()).put("type",type).put("endpoint",endpoint).put("attempts",0).put("result","Running")}.also{save(category,it)}}
    fun attempt(category:String,count:Int){read(category).apply{put("attempts",count)}.also{save(category,it)}}
    fun finish(category:String,error:Exception?=null,cached:Boolean=false){val entry=read(category);entry.put("result",if(error==null)"Succeeded" else "Failed after ${entry.optInt("attempts")} attempts").put("usingLastGood",cached&&error!=null); if(error==null)entry.put("lastSuccess",System.currentTimeMillis()) else entry.put("lastFailure","${error::class.java.simpleName}: ${(error as? KioskApiException)?.let{"HTTP ${it.statusCode} ${it.code}"}?:error.message?.substringBefore(" on https://")?.take(180).orEmpty()}");save(category,entry)}
    private fun save(category:String,value:JSONObject)=prefs.edit().putString(key(category),value.toString()).apply()
    /**
     * Missing or unparsable stored text yields an empty object, so that category reads as not
     * attempted.
     */
    fun read(category:String)=runCatching{JSONObject(prefs.getString(key(category),"{}")?:"{}")}.getOrDefault(JSONObject())
    // Warning is shown when any core sync fell back to the last-known-good data
    fun text()=(if(listOf("Catalog","Config","Media").any{read(it).optBoolean("usingLastGood")})"Sync interrupted. Using last known configuration/menu.\n\n" else "")+listOf("Catalog","Config","Media","Product images").joinToString("\n\n"){category->val entry=read(category);"$category:\nLast success: ${formatTime(entry,"lastSuccess")}\nLast attempt: ${formatTime(entry,"lastAttempt")}\nSync type: ${entry.optString("type","None")} · ${entry.optString("endpoint")}\nResult: ${entry.optString("result","Not attempted")} · attempts ${entry.optInt("attempts")}\nLast failure: ${entry.optString("lastFailure","None")}\nUsing last-known-good: ${if(entry.optBoolean("usingLastGood"))"Yes" else "No"}"}
    /**
     * A missing or zero timestamp prints Never.
     */
    private fun formatTime(entry:JSONObject,field:String)=if(entry.optLong(field)>0)DateFormat.getDateTimeInstance().format(Date(entry.optLong(field))) else "Never"
}
