// Stands in for the backend's order side (part of StubBackend): quotes priced from stubs/data/menu.json, the cart's
// modifiers and quantities, tip, the device's fee, tax and loyalty rewards (stubs/data/store.json, loyalty.json);
// checkouts idempotent on requestKey, pending until the card terminal's stand-in control call settles them;
// the device fee; loyalty program, identify (join) and rewards.
package com.bribetec.kiosk.stubs

import com.bribetec.kiosk.stubs.StubBackend.Companion.objects
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StubOrders(private val backend: StubBackend) {
    private val checkouts = LinkedHashMap<String, JSONObject>() // by requestKey
    private val owners = HashMap<String, StubDevice>() // checkout id -> device
    private val loyalty = backend.template("loyalty.json")
    private val members = loyalty.getJSONArray("members").objects().associateBy { it.getString("phone") }.toMutableMap()
    private val contexts = HashMap<String, JSONObject>() // loyalty context id -> member
    private var orderNumber = 100

    fun route(call: StubCall, device: StubDevice): JSONObject? {
        call.match("POST", "quote")?.let { return quote(device, call.body) }
        call.match("POST", "checkouts")?.let { return checkout(device, call.body) }
        call.match("GET", "checkouts/*")?.let { id -> return checkouts.values.firstOrNull { it.getString("id") == id[0] && owners[id[0]] === device } ?: missing("CHECKOUT_NOT_FOUND") }
        call.match("GET", "requests/*")?.let { return request(device, it[0]) }
        call.match("GET", "device/fee")?.let { return device.fee }
        call.match("POST", "device/fee")?.let { return setFee(device, call.body) }
        call.match("GET", "loyalty/program")?.let { return program() }
        call.match("POST", "loyalty/identify")?.let { return identify(call.body) }
        call.match("POST", "loyalty/rewards")?.let { return rewards(call.body) }
        return null
    }

    /** Control call: the terminal's answer. Approved: SUCCEEDED with an order number and the loyalty outcome; else FAILED. */
    fun settle(id: String, approved: Boolean): JSONObject {
        val checkout = checkouts.values.firstOrNull { it.getString("id") == id } ?: missing("CHECKOUT_NOT_FOUND")
        if (checkout.getString("state") != "PENDING") throw StubFailure(409, "CHECKOUT_NOT_PENDING", "Checkout is ${checkout.getString("state")}")
        if (!approved) return checkout.put("state", "FAILED")
        val device = owners.getValue(id)
        checkout.put("state", "SUCCEEDED").put("orderNumber", "${device.record.optString("orderPrefix", "K")}-${++orderNumber}")
        if (device.deployment.optBoolean("testArmed")) device.deployment.put("testArmed", false).put("testUsed", true)
        contexts[checkout.optString("loyaltyContextId")]?.let { member ->
            val earned = checkout.getInt("total") / 100 * loyalty.getJSONObject("program").getInt("pointsPerDollar")
            member.put("balance", member.getInt("balance") - checkout.optInt("redeemedPoints") + earned)
            checkout.put("loyalty", JSONObject().put("state", "DONE").put("terminology", terminology()).put("earned", earned).put("balance", member.getInt("balance")))
        }
        return checkout
    }

    fun request(device: StubDevice, key: String) = checkouts[key]?.takeIf { owners[it.getString("id")] === device } ?: missing("REQUEST_NOT_FOUND")

    fun quote(device: StubDevice, body: JSONObject, stale: String = "CART_STALE"): JSONObject {
        val store = backend.template("store.json")
        val prices = HashMap<String, Int>()
        backend.template("menu.json").getJSONArray("items").objects().forEach { item ->
            item.getJSONArray("variations").objects().forEach { prices["variation:" + it.getString("id")] = it.getJSONObject("price").getInt("amount") }
            item.optJSONArray("modifierLists")?.objects()?.flatMap { it.getJSONArray("modifiers").objects() }
                ?.forEach { prices["modifier:" + it.getString("id")] = it.optJSONObject("price")?.getInt("amount") ?: 0 }
        }
        val lines = body.getJSONArray("lines").objects()
        if (lines.isEmpty()) throw StubFailure(400, "INVALID_REQUEST", "The cart is empty")
        val subtotal = lines.sumOf { line ->
            val quantity = line.getInt("quantity")
            if (quantity !in 1..20) throw StubFailure(400, "INVALID_REQUEST", "quantity 1-20")
            val modifiers = line.optJSONArray("modifierIds") ?: JSONArray()
            val unit = (listOf("variation:" + line.getString("variationId")) + (0 until modifiers.length()).map { "modifier:" + modifiers.getString(it) })
                .sumOf { prices[it] ?: throw StubFailure(409, stale, "$it is no longer on the menu") }
            if (line.has("expectedUnitAmount") && line.getInt("expectedUnitAmount") != unit) throw StubFailure(409, stale, "A price changed")
            unit * quantity
        }
        val reward = body.optString("rewardTierId").takeIf { it.isNotBlank() }?.let { tier ->
            val member = contexts[body.optString("loyaltyContextId")] ?: throw StubFailure(409, "LOYALTY_CONTEXT_INVALID", "Unknown loyalty context")
            loyalty.getJSONArray("rewards").objects().firstOrNull { it.getString("id") == tier && it.getInt("points") <= member.getInt("balance") }
                ?: throw StubFailure(409, "REWARD_UNAVAILABLE", "Reward not available")
        }
        val discount = minOf(subtotal, reward?.getInt("discount") ?: 0)
        val fee = if (device.fee.getBoolean("enabled")) device.fee.getInt("amount") else 0
        val tax = ((subtotal - discount + fee) * store.getInt("taxBasisPoints") + 5000) / 10000
        val tipChoice = body.optJSONObject("tip")
        val tip = when (tipChoice?.optString("type")) {
            null, "NONE" -> 0
            "PERCENT" -> tipChoice.getInt("percent").also { if (it !in setOf(10, 15, 20)) throw StubFailure(400, "INVALID_REQUEST", "tip percent 10, 15 or 20") }
                .let { ((subtotal - discount) * it + 50) / 100 }
            "CUSTOM" -> tipChoice.getInt("amount").also { if (it !in 0..10000) throw StubFailure(400, "INVALID_REQUEST", "tip 0-10000") }
            else -> throw StubFailure(400, "INVALID_REQUEST", "Unknown tip type")
        }
        return JSONObject().put("subtotal", subtotal).put("discount", discount).put("tax", tax).put("tip", tip).put("fee", fee)
            .put("feeName", device.fee.getString("name")).put("feeRevision", "fee-${device.feeRevision}")
            .put("total", subtotal - discount + fee + tax + tip).put("currency", store.getString("currency"))
            .put("redeemedPoints", reward?.getInt("points") ?: 0)
    }

    fun checkout(device: StubDevice, body: JSONObject): JSONObject {
        val key = body.getString("requestKey")
        checkouts[key]?.let { return it }
        val deployment = device.deployment
        if (deployment.optBoolean("maintenance") || !(deployment.optString("state") == "ACTIVE" || (deployment.optString("state") == "STAGING" && deployment.optBoolean("testArmed"))))
            throw StubFailure(409, "DEVICE_NOT_ACTIVE", "The device does not take orders")
        if (body.has("feeRevision") && body.getString("feeRevision") != "fee-${device.feeRevision}")
            throw StubFailure(409, "FEE_CONFIGURATION_CHANGED_BEFORE_CREATION", "The fee changed")
        val quote = quote(device, body, "CART_STALE_BEFORE_CREATION")
        if (quote.getInt("total") < 1) throw StubFailure(409, "ZERO_TOTAL_BEFORE_CREATION", "Nothing to pay")
        if (body.has("expectedTotal") && (body.getInt("expectedTotal") != quote.getInt("total") || body.optString("expectedCurrency") != quote.getString("currency")))
            throw StubFailure(409, "QUOTE_CHANGED_BEFORE_CREATION", "The total changed")
        val checkout = JSONObject(quote.toString()).put("id", UUID.randomUUID().toString()).put("requestKey", key).put("state", "PENDING")
            .put("loyaltyContextId", body.optString("loyaltyContextId"))
        owners[checkout.getString("id")] = device
        checkouts[key] = checkout
        return checkout
    }

    private fun setFee(device: StubDevice, body: JSONObject): JSONObject {
        val name = body.getString("name").trim()
        val amount = body.getInt("amount")
        if (name.length !in 1..60 || amount !in 0..10000) throw StubFailure(400, "INVALID_REQUEST", "name 1-60 characters, amount 0-10000")
        device.feeRevision++
        return device.fee.put("enabled", body.getBoolean("enabled")).put("name", name).put("amount", amount)
    }

    private fun terminology() = loyalty.getJSONObject("program").getJSONObject("terminology")
    private fun program() = JSONObject().put("available", loyalty.getJSONObject("program").getBoolean("available")).put("terminology", terminology())

    private fun identify(body: JSONObject): JSONObject {
        if (!loyalty.getJSONObject("program").getBoolean("available")) return JSONObject().put("available", false)
        val phone = body.getString("phone").filter { it.isDigit() }
        if (phone.length !in 7..15) throw StubFailure(400, "INVALID_PHONE", "Phone number 7-15 digits")
        val member = members[phone] ?: if (body.optBoolean("enroll")) JSONObject().put("phone", phone).put("balance", 0).also { members[phone] = it } else null
        if (member == null) return JSONObject().put("available", true).put("found", false)
        val contextId = UUID.randomUUID().toString()
        contexts[contextId] = member
        return JSONObject().put("available", true).put("found", true).put("contextId", contextId)
    }

    private fun rewards(body: JSONObject): JSONObject {
        val member = contexts[body.optString("loyaltyContextId")] ?: throw StubFailure(409, "LOYALTY_CONTEXT_INVALID", "Unknown loyalty context")
        val balance = member.getInt("balance")
        return JSONObject().put("balance", balance).put("terminology", terminology())
            .put("rewards", JSONArray(loyalty.getJSONArray("rewards").objects().filter { it.getInt("points") <= balance }))
    }

    private fun missing(code: String): Nothing = throw StubFailure(404, code, "Not found")
}
