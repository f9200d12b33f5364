/*
 * Exercises the operator-side helpers one rule at a time. Most tests call pure functions on
 * literal input and compare the results, including KioskConfig, which is built from inline JSON.
 * The fee test draws KioskFeeSection in a bare Robolectric activity and drives it with the click
 * and waitFor steps from UiSteps. The font test reads a font file from the stubs folder while the
 * class-wide StubBackend runs. The PIN test works through the "kiosk" preferences, reading the
 * stored hash and rewriting it between verify calls.
 */
package com.bribetec.kiosk

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.bribetec.kiosk.stubs.StubBackend
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The rules the operator jobs rest on: PIN store and pad, device settings, fee, appearance, colours, fonts, enrollment package.
@RunWith(RobolectricTestRunner::class)
class OperatorRulesTest : UiSteps {
    companion object {
        private lateinit var stub: StubBackend
        @JvmStatic @BeforeClass fun up() { stub = StubBackend().start() }
        @JvmStatic @AfterClass fun down() { stub.stop() }
    }

    /**
     * An empty rule, because the fee test creates its own activity and sets the content itself; it
     * overrides the compose that UiSteps needs.
     */
    @get:Rule override val compose = createEmptyComposeRule()
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("kiosk", Context.MODE_PRIVATE)
    private fun config(json: String) = KioskConfig(JSONObject(json))

    /**
     * Nothing verifies before a PIN is saved, and a five-digit PIN is rejected on save. A legacy
     * hex SHA-256 hash written straight to pinHash is left unchanged by a wrong PIN. The right PIN
     * replaces it with a pbkdf2:120000: value that still verifies. Editing that prefix to 9999
     * makes the same PIN fail.
     */
    @Test fun pinStoreVerifiesOnlyTheSavedPinAndUpgradesALegacyHash() {
        val store = OperatorPinStore(prefs)
        assertFalse(store.verify("123456"))
        assertThrows(IllegalArgumentException::class.java) { store.save("12345") }
        assertTrue(store.save("246810")); assertTrue(store.isConfigured)
        assertTrue(store.verify("246810")); assertFalse(store.verify("246811"))
        val legacy = MessageDigest.getInstance("SHA-256").digest("135790".toByteArray()).joinToString("") { "%02x".format(it) }
        prefs.edit().putString("pinHash", legacy).commit()
        assertFalse(store.verify("135791")); assertEquals(legacy, prefs.getString("pinHash", ""))
        assertTrue(store.verify("135790")); assertTrue(prefs.getString("pinHash", "")!!.startsWith("pbkdf2:120000:"))
        assertTrue(store.verify("135790"))
        prefs.edit().putString("pinHash", prefs.getString("pinHash", "")!!.replace("pbkdf2:120000:", "pbkdf2:9999:")).commit()
        assertFalse(store.verify("135790"))
    }

    /**
     * pinKey appends digits and deletes one character on ⌫. Deleting from an empty entry does
     * nothing, empty and non-digit keys are ignored, and no key is added past 32 digits.
     */
    @Test fun pinPadTakesDigitsUpTo32AndDeletes() {
        assertEquals("12", pinKey("1", "2"))
        assertEquals("1", pinKey("12", "⌫")); assertEquals("", pinKey("", "⌫"))
        assertEquals("1", pinKey("1", "")); assertEquals("1", pinKey("1", "a"))
        assertEquals("9".repeat(32), pinKey("9".repeat(32), "1"))
    }

    /**
     * Prefixes must be uppercase, with no leading or trailing hyphen, and not 13 characters long.
     * Names are trimmed, must not be blank, and must not contain control characters or run to 121
     * characters. Known server codes map to specific messages, and any other code gets a generic
     * "try again".
     */
    @Test fun deviceSettingsValidationAndServerCodes() {
        assertTrue(validOrderPrefix("AB-12")); assertTrue(validOrderPrefix("K"))
        listOf("-AB", "AB-", "ab", "", "ABCDEFGHIJKLM").forEach { assertFalse(it, validOrderPrefix(it)) }
        assertTrue(validDeviceName("  Lobby  ")); assertFalse(validDeviceName("   ")); assertFalse(validDeviceName("a\u0007b")); assertFalse(validDeviceName("x".repeat(121)))
        assertTrue(deviceSettingsError("DUPLICATE_ORDER_PREFIX").startsWith("That prefix"))
        assertTrue(deviceSettingsError("INVALID_REQUEST").startsWith("Use a device name"))
        assertTrue(deviceSettingsError("SOMETHING_NEW").contains("try again"))
    }

    /**
     * The amount is parsed as dollars into cents, for example 1.25 → 125 and 100.00 → 10000. The
     * function returns null for amounts over 100, more than two decimals, a sign, an empty string,
     * a comma or 1000.
     */
    @Test fun feeAmountIsCentsBetweenZeroAndOneHundredDollars() {
        assertEquals(20, fixedFeeCents("0.2")); assertEquals(125, fixedFeeCents("1.25")); assertEquals(10_000, fixedFeeCents("100.00"))
        listOf("100.01", "1.234", "-1", "", "1,25", "1000").forEach { assertNull(it, fixedFeeCents(it)) }
    }

    @Test fun aFeeReplyWithoutItsKeysIsReportedAsAFailedUpdate() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // The first callback supplies an enabled fee and the second replies with an empty JSON
            // object. The section must report a failed update instead of accepting a reply that
            // lacks the fee keys.
            KioskFeeSection({ JSONObject().put("enabled", true).put("name", "Fee").put("amount", 20) }, { JSONObject() })
        }
        click("Save fee"); waitFor("Update failed. Check connection.")
    }

    /**
     * Values are read with bounds and defaults. Opacity 30 becomes 0.3, with 0.6 when absent. A
     * page title size of 80 is capped at 64, and a card title size of 10 is raised to 18. Nine
     * columns are capped at 6, and the image duration defaults to 12.
     */
    @Test fun appearanceReadsWhatTheOperatorSavesWithinItsBounds() {
        assertEquals(0.3f, config("""{"customerAppearance":{"contentPanel":{"opacity":30}}}""").panelOpacity(), 0.001f)
        assertEquals(0.6f, config("{}").panelOpacity(), 0.001f)
        assertEquals(64, config("""{"customerAppearance":{"typography":{"pageTitleSizeSp":80,"cardTitleSizeSp":10}}}""").pageTitleSize())
        assertEquals(18, config("""{"customerAppearance":{"typography":{"cardTitleSizeSp":10}}}""").cardTitleSize())
        assertEquals(6, config("""{"customerAppearance":{"modifierGrid":{"columns":9}}}""").modifierColumns())
        assertEquals(12, config("{}").imageDuration())
    }

    /**
     * The id and code pair is returned only for the exact shape. It fails when the code is
     * missing, the id is uppercase, the code is one character short, or any extra key is present.
     */
    @Test fun enrollmentPackageNeedsExactlyAKioskIdAndA43CharacterCode() {
        val id = "5d0c6a1e-2b3f-4c7d-9e8a-1f2b3c4d5e6f"; val code = "stubEnrollmentCode-0123456789_abcdefghijklm"
        assertEquals(id to code, parseEnrollmentPackage(JSONObject().put("kioskId", id).put("enrollmentCode", code).toString()))
        listOf(JSONObject().put("kioskId", id), JSONObject().put("kioskId", id.uppercase()).put("enrollmentCode", code),
            JSONObject().put("kioskId", id).put("enrollmentCode", code.drop(1)), JSONObject().put("kioskId", id).put("enrollmentCode", code).put("x", 1))
            .forEach { assertThrows(it.toString(), IllegalArgumentException::class.java) { parseEnrollmentPackage(it.toString()) } }
    }

    /**
     * The label is "Not synchronized" when the first value is empty, "matches" when the two are
     * equal, and "outdated" otherwise. A refresh is compatible only while the identity fields
     * agree: a changed location id or a missing deviceId makes it incompatible.
     */
    @Test fun operatorRevisionAndRefreshRules() {
        assertEquals("Not synchronized", operatorRevisionState("", "r1"))
        assertEquals("Matches last observed desired revision", operatorRevisionState("r1", "r1"))
        assertEquals("Outdated · Sync Now required", operatorRevisionState("r1", "r2"))
        val view = JSONObject("""{"kioskId":"k","deviceId":"d","organization":{"id":"o"},"location":{"id":"l"},"provider":{"environment":"production","locationId":"L"},"presentation":{"revisionId":"r","catalogRevisionId":"c"}}""")
        assertTrue(operatorControlRefreshCompatible(view, JSONObject(view.toString())))
        assertFalse(operatorControlRefreshCompatible(view, JSONObject(view.toString()).put("location", JSONObject().put("id", "m"))))
        assertFalse(operatorControlRefreshCompatible(view, JSONObject(view.toString()).apply { remove("deviceId") }))
    }

    /**
     * Only six-digit hex is taken. The short form, the eight-digit form and a colour name all give
     * the same fallback colour. A cart screen override wins only for the key it sets. Text colours
     * too close to their background are replaced with black on a light button and white on a dark
     * background.
     */
    @Test fun themeColoursTakeOnlyHexAndKeepTextReadable() {
        assertEquals(Color(0xFF123456), config("""{"theme":{"primaryColor":"#123456"}}""").color("primaryColor"))
        listOf("#FFF", "#80FF7A00", "red").forEach { assertEquals(it, Color(0xFFFF7A00), config("""{"theme":{"primaryColor":"$it"}}""").color("primaryColor")) }
        assertEquals(Color(0xFFAA0000), config("""{"theme":{"primaryColor":"#123456","screens":{"cart":{"primaryColor":"#AA0000"}}}}""").color("primaryColor", "cart"))
        assertEquals(Color(0xFF123456), config("""{"theme":{"primaryColor":"#123456","screens":{"cart":{"backgroundColor":"#FFFFFF"}}}}""").color("primaryColor", "cart"))
        assertEquals(Color.Black, config("""{"theme":{"buttonBackgroundColor":"#FFFFFF","buttonTextColor":"#EEEEEE"}}""").color("buttonTextColor"))
        assertEquals(Color.White, config("""{"theme":{"backgroundColor":"#000000","primaryTextColor":"#111111"}}""").color("primaryTextColor"))
    }

    /**
     * With no font given, or with a declared size or hash that does not match the file, family
     * returns the bundled dusha family; in the mismatch cases prepare throws
     * IllegalStateException. Only after a prepare that matches the file does family return
     * something other than dusha.
     */
    @Test fun fontIsCachedOnlyWithItsDeclaredSizeAndHashAndDushaIsTheDefault() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The path is relative to the working directory the tests run from.
        val bytes = File("stubs/data/fonts/stub-sans.ttf").readBytes()
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val font = JSONObject().put("id", "stub-sans").put("url", "https://kiosk-api.example/fonts/files/stub-sans.ttf").put("hash", hash).put("bytes", bytes.size)
        val dusha = FontFamily(Font(R.font.dusha_v5))
        assertEquals(dusha, CustomerFontCache.family(context, JSONObject()))
        listOf(JSONObject(font.toString()).put("bytes", bytes.size + 1), JSONObject(font.toString()).put("bytes", bytes.size - 1), JSONObject(font.toString()).put("hash", "0".repeat(64)))
            .forEach { assertThrows(it.toString(), IllegalStateException::class.java) { runBlocking { CustomerFontCache.prepare(context, it) } } }
        assertEquals(dusha, CustomerFontCache.family(context, JSONObject(font.toString()).put("hash", "0".repeat(64))))
        CustomerFontCache.prepare(context, font)
        assertNotEquals(dusha, CustomerFontCache.family(context, font))
    }
}
