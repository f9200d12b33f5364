/*
 * Builds the JSON bodies for quoting and paying for an order, and posts them to the kiosk's
 * financial endpoints. nativeQuoteInput checks the ids, cart lines, dining mode and tip choice,
 * then builds the quote body. nativePaymentInput wraps a quote selection under a quote id.
 * nativeFinancialDispatch sends either body, but only when the config marks payments ready and
 * both environments are production.
 */
package com.bribetec.kiosk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Ids must be 36 characters of lowercase hex and dashes, and the cart must hold 1 to 50 lines. Any
 * failed check throws before anything is built.
 */
fun nativeQuoteInput(requestId:String,sessionId:String,config:JSONObject,cart:List<CartLine>,dining:String,tip:JSONObject=JSONObject().put("type","NONE")):JSONObject{require(requestId.matches(Regex("[a-f0-9-]{36}")))
require(sessionId.matches(Regex("[a-f0-9-]{36}")))
require(cart.size in 1..50)
val orderType=when(dining){"FOR_HERE","DINE_IN"->"DINE_IN"
"TO_GO","TAKEOUT"->"TAKEOUT"
else->error("ORDER_TYPE_REQUIRED")}
val expected=when(tip.getString("type")){"NONE"->setOf("type")
"PERCENT"->{require(tip.getInt("percent")in setOf(10,15,20))
setOf("type","percent")}
"CUSTOM"->{require(tip.getLong("amountMinor")in 0..10000L)
setOf("type","amountMinor")}
else->error("TIP_SELECTION_INVALID")}
// The tip object must hold exactly the keys for its type, so a PERCENT tip that also carries
// amountMinor is rejected.
require(tip.keys().asSequence().toSet()==expected)
val lines=JSONArray()
cart.forEach{require(it.item.isNotBlank()&&it.variation.isNotBlank()&&it.quantity in 1..20)
require(it.modifiers.distinct().size==it.modifiers.size)
lines.put(JSONObject().put("itemId",it.item).put("variationId",it.variation).put("quantity",it.quantity).put("modifierIds",JSONArray(it.modifiers)))}
val presentation=config.getJSONObject("presentation")
// The tip is re-parsed from its text so the result holds its own copy, and discountIds is always
// sent empty.
return JSONObject().put("requestId",requestId).put("customerSessionId",sessionId).put("revisionId",presentation.getString("catalogRevisionId")).put("presentationId",presentation.getString("revisionId")).put("diningMode",orderType).put("tipChoice",JSONObject(tip.toString())).put("lines",lines).put("discountIds",JSONArray())}

fun nativePaymentInput(quoteId:String,requestId:String,quoteSelection:JSONObject):JSONObject{require(quoteId.matches(Regex("[a-f0-9-]{36}")))
require(requestId.matches(Regex("[a-f0-9-]{36}")))
val cart=JSONObject(quoteSelection.toString())
// The copied selection drops its own requestId, so the only requestId sent is the payment's own,
// at the top level.
cart.remove("requestId")
return JSONObject().put("quoteId",quoteId).put("requestId",requestId).put("cart",cart)}

suspend fun nativeFinancialDispatch(config:JSONObject,credential:String,operation:String,selection:JSONObject,send:suspend(String,JSONObject,Map<String,String>)->JSONObject={path,body,headers->KioskNetwork.json("https://api.vendor.example",path,"POST",body,headers)}):JSONObject{require(config.optBoolean("paymentReady")&&config.optString("mode")!="PRODUCTION_PREPARATION"){"PRODUCTION_PAYMENT_NOT_ENABLED"}
require(config.getJSONObject("provider").getString("environment")=="production"&&config.getString("runtimeEnvironment")=="PRODUCTION"){"FINANCIAL_ENVIRONMENT_MISMATCH"}
require(operation in setOf("order-quote","payment","payment-status"))
// Credentials must be exactly 43 characters of letters, digits, underscore or dash.
require(credential.matches(Regex("[A-Za-z0-9_-]{43}")))
val kioskId=config.getString("kioskId")
// validates the kiosk id format before it goes into the path
PlatformPresentationTransport.configPath(kioskId)
return send("/v1/device/kiosks/$kioskId/$operation",selection,mapOf("Authorization" to "Bearer $credential"))}
