/*
 * Tests the main screen, the fridge map and the scan-to-open flow against a mock server that
 * answers by request path. Each test starts as a logged-in user with card1 as favourite and with
 * default answers for app info, the fridge list and the card list; tests override entries in
 * answers before they act. The dispatcher records every request and its body as it arrives, so
 * sent(path) can read the bodies later on the test thread. Door events come from publish(), which
 * sends actions through a RabbitMQ exchange on the local host. Results are checked through
 * destination, dialogs and the views of the screen now shown.
 */
package com.tech.neurostore.main

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import com.karumi.dexter.DexterActivity
import com.rabbitmq.client.ConnectionFactory
import com.tech.neurostore.AppTest
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import com.tech.neurostore.data.network.respopses.Fridge
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.math.BigInteger
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/** Main screen, fridge map and the scan-to-open jobs. */
// card.io's classes carry no stack-map frames, so the JVM rejects them (the wallet's card rows use
// CardType); instrumented, Robolectric writes them again with frames.
class MainScreenTest : AppTest() {

    /**
     * publish() derives its routing key from this phone, so it must match the logged-in user's.
     */
    private val phone = "380501234567"
    /**
     * card1 is the favourite set in setup; card2 only appears when a test answers the wallet list
     * with both.
     */
    private val card1 = """{"uuid":"c1","status":1,"name":"n1","description":"d","pan":"4111 **** 1111"}"""
    private val card2 = """{"uuid":"c2","status":1,"name":"n2","description":"d","pan":"5500 **** 2222"}"""
    /**
     * Tests write it on the main thread while the dispatcher reads it on the server's thread,
     * hence a concurrent map.
     */
    private val answers = ConcurrentHashMap<String, String>()
    private val sent = Collections.synchronizedList(mutableListOf<RecordedRequest>())
    /**
     * A request body can be read only once, so dispatch reads it into this map as each request
     * arrives.
     */
    private val bodies = Collections.synchronizedMap(mutableMapOf<RecordedRequest, String>())

    /**
     * ok() gives {"error":{"code":0,"message":""}}; ok("\"state\":1") appends after the error
     * object, giving {"error":{...},"state":1}.
     */
    private fun ok(fields: String = "") = """{"error":{"code":0,"message":""}${if (fields.isEmpty()) "" else ",$fields"}}"""
    private fun error(code: Int, fields: String = "") = """{"error":{"code":$code,"message":"m"}${if (fields.isEmpty()) "" else ",$fields"}}"""

    @Before
    fun answerByPath() {
        // The same host publish() connects to.
        System.setProperty("neurostore.rabbit.host", "127.0.0.1")
        answers += mapOf("/api/info" to """{"name":"n","date_server":"","date_UTC":"","critical_version":"1.0.0"}""",
            "/api2/fridge/detailsAll" to ok("\"fridge_list\":[]"), "/api2/user/tokenize/list" to ok("\"total\":0,\"cards\":[]"))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                bodies[request] = request.body.readUtf8()
                sent += request
                // Image paths get the PNG bytes, so image views receive a real drawable.
                if (request.path!!.startsWith("/img/")) return MockResponse().setBody(Buffer().write(PNG))
                return MockResponse().setBody(answers[request.path] ?: ok())
            }
        }
        // Logged-in state and the favourite card are stored before any test calls start().
        loggedIn()
        prefs("FavoriteTokenCard" to card1)
    }

    @After
    fun closeBroker() = activity.viewModelStore.clear()

    /**
     * A synchronized list must be locked by hand while iterated, since the dispatcher may add to
     * it meanwhile; each match is parsed from the body kept in bodies.
     */
    private fun sent(path: String): List<JSONObject> = synchronized(sent) { sent.filter { it.path == path }.map { JSONObject(bodies[it]!!) } }

    private fun main() {
        start()
        await { destination == R.id.mainFragment }
        // Lets the main screen's own start-up calls and dialogs settle before the test acts.
        idle()
    }

    /** The view of the screen now shown. */
    private fun <T : View> screen(id: Int): T =
        activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById(id)

    private fun map(): GoogleMap {
        var map: GoogleMap? = null
        // The callback runs on the main looper, so idle(50) lets it deliver; map!! fails if the
        // map was not ready by then.
        screen<MapView>(R.id.mapView).getMapAsync { map = it }
        idle(50)
        return map!!
    }

    private val dialog: Dialog get() = ShadowDialog.getLatestDialog()

    /**
     * An empty list when no dialog has been shown.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView) } ?: emptyList()

    private fun tap(dialogView: Int) {
        // Waits for the view itself, since an earlier dialog may still be the latest one.
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(dialogView) != null }
        assertTrue(dialog.findViewById<View>(dialogView).performClick())
        idle()
    }

    /** The bottom bar's scan button, then ZXing's result handed back as Android would. */
    private fun scan(contents: String) {
        click(R.id.scannerButton)
        // The scanner must be started for result; its answer is then delivered with RESULT_OK and
        // the text under Intents.Scan.RESULT.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
        idle()
    }

    private fun publish(action: String) = ConnectionFactory().apply {
        host = "127.0.0.1"; username = "<RABBITMQ_USERNAME>"; password = "<RABBITMQ_PASSWORD>"
    }.newConnection().use {
        val channel = it.createChannel()
        // Declaring the direct exchange creates it if the app has not yet, and changes nothing if
        // it exists with the same type.
        channel.exchangeDeclare("fridge_actions", "direct")
        // The routing key is the phone's MD5 as 32 zero-padded hex digits; a direct exchange hands
        // the message only to queues bound with that same key.
        val key = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(phone.toByteArray())))
        channel.basicPublish("fridge_actions", key, null, """{"action":"$action"}""".toByteArray())
    }

    /** State 1: the scan validates, pays and opens the take-products screen, whose loader waits for "open". */
    private fun openTrusted() {
        answers += mapOf("/api2/user/getState" to ok("\"state\":1,\"amount\":0"),
            "/api2/fridge/validate" to ok("\"validate\":true,\"amount\":0"), "/api2/fridge/payment" to ok())
        scan("https://shop.example/qr?fridge=F1")
        await { destination == R.id.takeProductFragment }
        assertEquals(View.VISIBLE, screen<View>(R.id.loadingContainer).visibility)
        // The action is published again on each pass, since a direct exchange drops a message that
        // no bound queue matches, as before the app's consumer is bound.
        await { publish("open"); screen<View>(R.id.loadingContainer).visibility == View.GONE }
    }

    /**
     * Coordinates are strings under width and length; in the map test a discount of 10 shows a
     * sale, 0 shows none, and is_active false gives the new-fridge dialog.
     */
    private fun fridge(uuid: String, discount: Int, active: Boolean) =
        """{"uuid":"$uuid","name":"Fridge $uuid","address":"Street $uuid","is_active":$active,
           "discount":{"value":$discount,"title":"Sale $uuid","description":"About $uuid","limited":"Until $uuid"},
           "coordinate":{"width":"50.45","length":"30.52"}}"""

    @Test
    fun mapShowsFridgeMarkersAndOpensTheDialogOfEachStatus() {
        answers["/api2/fridge/detailsAll"] = ok("\"fridge_list\":[${fridge("s", 10, true)},${fridge("a", 0, true)},${fridge("n", 5, false)}]")
        main()
        val map = map()
        await { map.markers.size == 3 }
        // Markers keep the order of fridge_list and carry each Fridge as their tag.
        assertEquals(listOf("s", "a", "n"), map.markers.map { (it.tag as Fridge).uuid })
        // Only the header's last word is compared, so a scheme word before the token is allowed.
        assertEquals("token", sent.first { it.path == "/api2/fridge/detailsAll" }.getHeader("Authorization")?.substringAfterLast(" "))
        map.clickMarker(map.markers[0])
        assertTrue(dialogTexts().containsAll(listOf("Sale s", "Fridge s", "Street s")))
        // Tapping the sale row swaps in the discount details.
        tap(R.id.saleConstraintLayout)
        assertTrue(dialogTexts().containsAll(listOf("Sale s", "About s", "Until s")))
        map.clickMarker(map.markers[2])
        assertTrue(dialogTexts().containsAll(listOf(context.getString(R.string.map_marker_new_fridge), "Street n")))
        // An inactive fridge's dialog hides the menu button.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.menuButton).visibility)
        map.clickMarker(map.markers[1])
        assertTrue(dialogTexts().containsAll(listOf("Fridge a", "Street a")))
        assertFalse(dialogTexts().contains("Sale a"))
        // Set before the tap, so the menu screen's first call gets a list.
        answers["/api2/fridge/product/menu"] = ok("\"menu_list\":[]")
        tap(R.id.menuButton)
        assertEquals(R.id.menuFragment, destination)
    }

    @Test
    fun myLocationTurnsOnWhenLocationIsAllowedAfterTheMapIsReady() {
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Denied before start, so the map comes up without my-location and the app asks through
        // Dexter's activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*location)
        main()
        val map = map()
        assertFalse(map.isMyLocationEnabled)
        // Dexter's activity is built from the intent the main activity started; a result with both
        // granted (0 is PERMISSION_GRANTED) turns my-location on for the map that already exists.
        val asking = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*location)
        asking.onRequestPermissionsResult(42, location, intArrayOf(0, 0))
        idle()
        assertTrue(map.isMyLocationEnabled)
    }

    @Test
    fun firstEntranceWithoutCardsOffersToAddOne() {
        // Without a favourite card, the first entrance offers to add one, and the card list is
        // asked for exactly once.
        context.getSharedPreferences("AppPreferences", 0).edit().remove("FavoriteTokenCard").commit()
        main()
        tap(R.id.addCardTextView)
        assertEquals(R.id.addTokenCardFragment, destination)
        assertEquals(1, sent("/api2/user/tokenize/list").size)
    }

    @Test
    fun firstEntranceSendsTheNewPushTokenAndTheLanguage() {
        prefs("PushToken" to "push-1", "IsPushTokenNew" to true)
        main()
        // One updateSettings call per setting, each with setting and data.value; IsPushTokenNew is
        // cleared afterwards.
        await { sent("/api2/user/updateSettings").size == 2 }
        val settings = sent("/api2/user/updateSettings").associate { it.getString("setting") to it.getJSONObject("data").getString("value") }
        assertEquals(mapOf("firebase_token" to "push-1", "lang" to "en"), settings)
        await { !context.getSharedPreferences("AppPreferences", 0).getBoolean("IsPushTokenNew", true) }
    }

    @Test
    fun storedImportantPushMessageIsShownOnMainUntilDismissed() {
        prefs("PushMessage" to """{"action":"show_info","important":true,"title":"T","message":"M"}""")
        main()
        // An important stored message shows on arrival; its button removes PushMessage.
        assertTrue(dialogTexts().containsAll(listOf("T", "M")))
        tap(R.id.buttonTextView)
        assertNull(context.getSharedPreferences("AppPreferences", 0).getString("PushMessage", null))
    }

    @Test
    fun findFridgeOpensItsRouteInfoWithPhotos() {
        answers["/api2/fridge/detailsAll"] = ok("\"fridge_list\":[${fridge("a", 0, true)}]")
        // Image URLs point at the mock server, whose /img/ paths return the PNG.
        answers["/api2/fridge/details"] = ok(""""info":{"name":"Fridge a","address":"Street a","location":"Hall, 2nd floor",
            "fridge_img":"${server.url("/img/photo.png")}","schema_img":"${server.url("/img/schema.png")}"}""")
        main()
        val map = map()
        await { map.markers.size == 1 }
        map.clickMarker(map.markers[0])
        tap(R.id.findFridgeLinearLayout)
        assertEquals(R.id.roadMapFragment, destination)
        await { texts().containsAll(listOf("Fridge a", "Street a", "Hall, 2nd floor")) }
        // The details call carries the uuid of the tapped fridge.
        assertEquals("a", sent("/api2/fridge/details").single().getString("fridge"))
        await { screen<ImageView>(R.id.mapImageView).drawable != null && screen<ImageView>(R.id.photoImageView).drawable != null }
        assertEquals(setOf("/img/photo.png", "/img/schema.png"), sent.map { it.path }.filter { it!!.startsWith("/img/") }.toSet())
    }

    @Test
    fun bottomBarSwitchesBetweenMainAndSettings() {
        main()
        click(R.id.navigationSettingsButton)
        assertEquals(R.id.settingsFragment, destination)
        click(R.id.navigationMainButton)
        assertEquals(R.id.mainFragment, destination)
    }

    @Test
    fun stateOneScanValidatesPaysWithTheFavouriteCardAndOpensTheFridge() {
        main()
        // State 1 skips the hello screen: validate, then payment with the favourite card's uuid,
        // then the take-products screen.
        openTrusted()
        assertEquals(1, sent("/api2/user/getState").size)
        assertEquals("F1", sent("/api2/fridge/validate").single().getString("fridge"))
        val payment = sent("/api2/fridge/payment").single()
        assertEquals(listOf("F1", "c1"), listOf(payment.getString("fridge"), payment.getString("token_card_uuid")))
    }

    @Test
    fun stateTwoScanOpensHelloFridgeWithItsAmountAndPays() {
        // State 2 opens the hello screen first; payment waits for the confirm dialog.
        answers += mapOf("/api2/user/getState" to ok("\"state\":2,\"amount\":0"),
            "/api2/fridge/validate" to ok("\"validate\":true,\"amount\":15000"), "/api2/fridge/payment" to ok())
        main()
        scan("https://shop.example/qr?fridge=F2")
        await { destination == R.id.helloFridgeFragment && screen<View>(R.id.loadingContainer).visibility == View.GONE }
        assertEquals("F2", sent("/api2/fridge/validate").single().getString("fridge"))
        assertTrue(screen<View>(R.id.helloFridgeNextButton).performClick())
        idle()
        // The validate amount 15000 shows as 150 and the debt 2550 as 25.5 in the state 3 test, so
        // amounts are divided by 100.
        assertTrue(dialogTexts().toString(), dialogTexts().any { it.contains("150") })
        assertTrue((dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick())
        await { destination == R.id.takeProductFragment }
        assertEquals("c1", sent("/api2/fridge/payment").single().getString("token_card_uuid"))
    }

    @Test
    fun helloFridgeSessionEndsAfterTenMinutes() {
        answers += mapOf("/api2/user/getState" to ok("\"state\":2,\"amount\":0"), "/api2/fridge/validate" to ok("\"validate\":true,\"amount\":100"))
        main()
        scan("https://shop.example/qr?fridge=F2")
        await { destination == R.id.helloFridgeFragment }
        // 595 seconds keep the screen and 6 more, 601 in all, return to main, so the session ends
        // between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(595))
        assertEquals(R.id.helloFridgeFragment, destination)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(R.id.mainFragment, destination)
    }

    @Test
    fun stateThreeDebtorPaysTheDebtWithTheCardPickedInTheWallet() {
        // The debtor dialog shows the debt and the favourite card's pan.
        answers += mapOf("/api2/user/getState" to ok("\"state\":3,\"amount\":2550"), "/api2/user/debt/pay" to ok("\"success\":true"))
        main()
        scan("https://shop.example/qr?fridge=F3")
        await { dialogTexts().containsAll(listOf(context.getString(R.string.dialog_debtor_count, 25.5f), "4111 **** 1111")) }
        val debtor = dialog
        // Set after the dialog opens, so only the wallet sees both cards.
        answers["/api2/user/tokenize/list"] = ok("\"total\":2,\"cards\":[$card1,$card2]")
        assertTrue(debtor.findViewById<View>(R.id.tokenCardView).performClick())
        // Two cards give three children, so one child is not a card row; child 1 is card2's row,
        // whose settings button opens the favourite choice.
        await { activity.findViewById<RecyclerView>(R.id.rvCards)?.childCount == 3 }
        assertTrue(screen<RecyclerView>(R.id.rvCards).getChildAt(1).findViewById<View>(R.id.imSettings).performClick())
        dialog.findViewById<RadioButton>(R.id.rbFavorite).performClick()
        activity.onBackPressed()
        idle()
        // Back returns to the debtor dialog, still open, which now shows card2.
        assertTrue(debtor.isShowing)
        assertTrue(texts(debtor.window!!.decorView).contains("5500 **** 2222"))
        assertTrue(debtor.findViewById<View>(R.id.openFridgeButton).performClick())
        await { !debtor.isShowing }
        // The debt payment names the card under uuid, not token_card_uuid.
        assertEquals("c2", sent("/api2/user/debt/pay").single().getString("uuid"))
    }

    @Test
    fun doorCloseLeadsToSuccessAndIsNotKeptForTheNextVisit() {
        main()
        openTrusted()
        publish("close")
        await { destination == R.id.successFridgeFragment }
        click(R.id.backButton)
        assertEquals(R.id.mainFragment, destination)
        scan("https://shop.example/qr?fridge=F1")
        await { destination == R.id.takeProductFragment }
        idle()
        assertEquals(R.id.takeProductFragment, destination)
        // The loader waits again after the new scan, so the earlier close did not carry over to
        // this visit.
        assertEquals(View.VISIBLE, screen<View>(R.id.loadingContainer).visibility)
    }

    @Test
    fun outcomeScreensLeadBackToMain() {
        main()
        val nav = activity.findNavController(R.id.fragmentContainer)
        // Each outcome screen's own button leads back to main.
        for ((screenId, button) in listOf(R.id.payErrorFragment to R.id.backButton, R.id.unavailableFridgeFragment to R.id.nextButton,
            R.id.successFridgeFragment to R.id.backButton)) {
            nav.navigate(screenId)
            idle()
            assertTrue(screen<View>(button).performClick())
            idle()
            assertEquals(R.id.mainFragment, destination)
        }
        nav.navigate(R.id.emptyFridgeFragment, bundleOf("FRIDGE_NAME" to "Fridge 7"))
        idle()
        assertEquals("Fridge 7", screen<TextView>(R.id.fridgeEmptyToolbarTitle).text.toString())
        assertTrue(screen<View>(R.id.okButton).performClick())
        idle()
        assertEquals(R.id.mainFragment, destination)
    }

    // Rules
    @Test
    fun scanWithoutFavouriteCardOffersToAddOneInstead() {
        context.getSharedPreferences("AppPreferences", 0).edit().remove("FavoriteTokenCard").commit()
        // isFirstLocalStart is static on MainActivity, so it is set before main() creates the
        // activity; the add-card dialog then comes from the scan button, and no scanner starts.
        MainActivity.isFirstLocalStart = false
        main()
        click(R.id.scannerButton)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        tap(R.id.addCardTextView)
        assertEquals(R.id.addTokenCardFragment, destination)
    }

    @Test
    fun nonFridgeCodeStartsNothing() {
        main()
        // A link without the fridge parameter and plain text both start nothing.
        scan("https://example.com/some/page")
        scan("plain text")
        assertTrue(sent("/api2/user/getState").isEmpty())
        assertEquals(R.id.mainFragment, destination)
    }

    @Test
    fun errorsBeforePaymentShowTheirNamedErrorFreeTheScreenAndDoNotPay() {
        val unavailable = context.getString(R.string.error_fridge_unavailable)
        // Three failures before payment: a getState error, a validate error and a validate body
        // that isn't JSON, which shows the undefined-error toast rather than a dialog.
        answers["/api2/user/getState"] = error(813, "\"state\":0,\"amount\":0")
        main()
        scan("https://shop.example/qr?fridge=F1")
        await { dialogTexts().contains(unavailable) && view<View>(R.id.loadingContainer).visibility == View.GONE }
        // Forgets the first dialog, so the next await can't pass on it.
        ShadowDialog.reset()
        answers += mapOf("/api2/user/getState" to ok("\"state\":1,\"amount\":0"), "/api2/fridge/validate" to error(813, "\"validate\":false,\"amount\":0"))
        scan("https://shop.example/qr?fridge=F1")
        await { dialogTexts().contains(unavailable) && view<View>(R.id.loadingContainer).visibility == View.GONE }
        answers["/api2/fridge/validate"] = "no json"
        scan("https://shop.example/qr?fridge=F1")
        await { ShadowToast.getTextOfLatestToast() == context.getString(R.string.dialog_error_undefined) }
        assertEquals(View.GONE, view<View>(R.id.loadingContainer).visibility)
        // None of the three failures reached payment, and each hid the loader.
        assertTrue(sent("/api2/fridge/payment").isEmpty())
    }

    @Test
    fun paymentCode813LeadsToTheUnavailableScreen() {
        // A payment error after the hello dialog's confirm opens the unavailable screen.
        answers += mapOf("/api2/user/getState" to ok("\"state\":2,\"amount\":0"),
            "/api2/fridge/validate" to ok("\"validate\":true,\"amount\":100"), "/api2/fridge/payment" to error(813))
        main()
        scan("https://shop.example/qr?fridge=F2")
        await { destination == R.id.helloFridgeFragment && screen<View>(R.id.loadingContainer).visibility == View.GONE }
        assertTrue(screen<View>(R.id.helloFridgeNextButton).performClick())
        idle()
        assertTrue((dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick())
        await { destination == R.id.unavailableFridgeFragment }
    }

    @Test
    fun failedDebtPaymentKeepsTheUserOutWithItsError() {
        // A failed debt payment shows the unavailable error, stays on main and never validates or
        // pays.
        answers += mapOf("/api2/user/getState" to ok("\"state\":3,\"amount\":2550"), "/api2/user/debt/pay" to error(813, "\"success\":false"))
        main()
        scan("https://shop.example/qr?fridge=F3")
        tap(R.id.openFridgeButton)
        await { dialogTexts().contains(context.getString(R.string.error_fridge_unavailable)) }
        assertEquals(R.id.mainFragment, destination)
        assertTrue(sent("/api2/fridge/validate").isEmpty() && sent("/api2/fridge/payment").isEmpty())
    }

    /**
     * The dispatcher serves these bytes for every /img/ path.
     */
    private companion object {
        /** A 1x1 PNG. */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==")
    }
}
