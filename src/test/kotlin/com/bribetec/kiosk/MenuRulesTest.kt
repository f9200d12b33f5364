/*
 * Tests pure menu and cart helpers on a hand-built menu JSON. The checks cover which categories
 * render, the order of products in a category, which lifecycle states let a customer in, and the
 * cached subtotal.
 */
package com.bribetec.kiosk

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the ordering jobs rest on: which categories and products a customer sees, customer entry by
// lifecycle state, and the cart's cached subtotal.
@RunWith(RobolectricTestRunner::class)
class MenuRulesTest {
    /**
     * The fixture mixes the cases under test. root has no parent and is dropped. hidden has
     * visible false. snacks has an explicit null parentId and keeps its type under data. Among the
     * drinks items, a has ordinal 1, b has ordinal 2, and c has none; h belongs only to hidden.
     */
    private val menu = JSONObject()
        .put("categories", JSONArray()
            .put(JSONObject().put("id", "root").put("categoryType", "MENU_CATEGORY"))
            .put(JSONObject().put("id", "drinks").put("categoryType", "MENU_CATEGORY").put("parentId", "root"))
            .put(JSONObject().put("id", "hidden").put("visible", false))
            .put(JSONObject().put("id", "snacks").put("parentId", JSONObject.NULL).put("data", JSONObject().put("categoryType", "REGULAR"))))
        .put("items", JSONArray()
            .put(JSONObject().put("id", "b").put("categoryIds", JSONArray().put("drinks")).put("categoryOrdinals", JSONObject().put("drinks", 2)))
            .put(JSONObject().put("id", "a").put("categoryIds", JSONArray().put("drinks").put("hidden")).put("categoryOrdinals", JSONObject().put("drinks", 1)))
            .put(JSONObject().put("id", "c").put("categoryIds", JSONArray().put("drinks")))
            .put(JSONObject().put("id", "h").put("categoryIds", JSONArray().put("hidden"))))

    @Test fun rootAndHiddenCategoriesAreNotRenderedAndProductsFollowTheirOrdinals() {
        assertEquals(listOf("drinks", "snacks"), renderedMenuCategories(menu).map { it.getString("id") })
        // a comes before b because its ordinal 1 is lower than 2, and c, with no ordinal, comes
        // last. a still appears even though it is also listed under hidden.
        assertEquals(listOf("a", "b", "c"), categoryProducts(menu, "drinks").map { it.getString("id") })
        assertTrue(categoryProducts(menu, "hidden").isEmpty())
        assertTrue(renderedMenuCategories(null).isEmpty())
    }

    @Test fun customersEnterOnlyAnActiveDeviceOrAnArmedStagingTest() {
        // ACTIVE lets a customer in whatever the flag is. STAGING does so only when the flag is
        // true, and SETUP never does, even with the flag set.
        assertTrue(customerEntryPermitted("ACTIVE", false))
        assertTrue(customerEntryPermitted("STAGING", true))
        assertFalse(customerEntryPermitted("STAGING", false))
        assertFalse(customerEntryPermitted("SETUP", true))
    }

    @Test fun cachedSubtotalCountsEachLinesQuantity() {
        val lines = listOf(CartLine("i", "v", "Tea", 450, emptyList(), emptyList(), 2), CartLine("j", "w", "Lemonade", 300, emptyList(), emptyList(), 1))
        // Worked: 450 × 2 + 300 × 1 = 1200.
        assertEquals(1200, cachedMerchandiseSubtotal(lines))
    }
}
