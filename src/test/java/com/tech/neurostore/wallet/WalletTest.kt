/*
 * Robolectric tests that drive the card wallet through its screens and check what the user sees
 * and what the app sends. Each test fills the inherited answers map with JSON bodies keyed by
 * request path, then opens the wallet through openWallet or openAddCard. Tests read the wallet's
 * RecyclerView rows through shown(), and the stored favourite through favourite(). Several tests
 * replace the list answer just before an action, so that the list loaded after it comes back with
 * the new cards. Request bodies and paths are read back with sent and sentPaths.
 */
package com.tech.neurostore.wallet

import android.content.Intent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.tech.neurostore.ByPathAppTest
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

/** The card wallet, adding a card and its 3-D Secure page. */
class WalletTest : ByPathAppTest() {
    override val ok = """{"error":{"code":0,"message":""},"critical_version":"1.0.0","fridge_list":[]}"""
    private val listPath = "/api2/user/tokenize/list"
    /**
     * The uuids c-1 and c-2 are what favourite() and the delete request's body are compared
     * against.
     */
    private val visa = card("c-1", "411111******1111")
    private val master = card("c-2", "555555******4444")

    /**
     * Status 1 and a masked pan; the tests expect "411111******1111" to be shown as "4111 11**
     * **** 1111", in groups of four.
     */
    private fun card(id: String, pan: String) = """{"uuid":"$id","status":1,"name":"n","description":"","pan":"$pan"}"""
    /**
     * total is the number of arguments, so cards() gives total 0 and an empty array, as the
     * empty-wallet tests need.
     */
    private fun cards(vararg cards: String) = """{"error":{"code":0,"message":""},"total":${cards.size},"cards":[${cards.joinToString(",")}]}"""

    /** Answers each path with its JSON (code 0 otherwise), starts the app logged in and opens the wallet from settings. */
    private fun openWallet(list: String) {
        answers[listPath] = list
        answerByPath()
        loggedIn()
        start()
        arrive(R.id.mainFragment)
        click(R.id.navigationSettingsButton)
        arrive(R.id.settingsFragment)
        click(R.id.settingsWalletTextView)
        arrive(R.id.tokenCardWalletFragment)
    }

    /** Opens the add-card form from the row after the one listed card. */
    private fun openAddCard() {
        openWallet(cards(visa))
        // Two rows means the one card plus the trailing add-card row, so rows()[1] is the add row.
        await { shown().size == 2 }
        rows()[1].performClick()
        arrive(R.id.addTokenCardFragment)
    }

    /**
     * RecyclerView.childCount counts only the laid-out children, so rows scrolled out of view are
     * not included.
     */
    private fun rows(): List<View> = view<RecyclerView>(R.id.rvCards).let { list -> (0 until list.childCount).map(list::getChildAt) }

    /** Each row's texts, a card's ending with "*" while it carries the favourite star. */
    private fun shown() = rows().map { row ->
        texts(row).joinToString() + if (row.findViewById<View>(R.id.favoriteImageView)?.visibility == View.VISIBLE) "*" else ""
    }

    /**
     * Mode 0 is MODE_PRIVATE; the stored value is a card's JSON, and only its uuid is returned, or
     * null when nothing is stored.
     */
    private fun favourite() = context.getSharedPreferences("AppPreferences", 0).getString("FavoriteTokenCard", null)
        ?.let { JSONObject(it).getString("uuid") }

    /** Picks the bottom sheet's option for the card in the row. */
    private fun cardOption(row: Int, option: Int) {
        // The idle() calls between steps let the sheet be shown before getLatestDialog looks it
        // up, and let the option's work finish before the test checks anything.
        rows()[row].findViewById<View>(R.id.imSettings).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
        idle()
    }

    private fun type(id: Int, text: String) {
        view<EditText>(id).setText(text)
        idle()
    }

    @Test
    fun walletListsCardsMarksTheFavouriteAndRemovesACard() {
        // The visa card is first, so it holds the favourite star until another card is picked.
        openWallet(cards(visa, master))
        await { shown().size == 3 }
        assertEquals(listOf("4111 11** **** 1111*", "5555 55** **** 4444", "Add card"), shown())
        assertEquals("c-1", favourite())
        // Picking rbFavorite on row 1 stores c-2 and moves the star to the second row.
        cardOption(1, R.id.rbFavorite)
        assertEquals("c-2", favourite())
        assertEquals(listOf("4111 11** **** 1111", "5555 55** **** 4444*", "Add card"), shown())
        // Swapped in before the removal, so the list reloaded after the delete holds only the
        // master card.
        answers[listPath] = cards(master)
        cardOption(0, R.id.rbRemove)
        // Row 0 is still the visa card, so the delete body carries c-1; the favourite stays c-2
        // because a non-favourite card was removed.
        assertEquals("c-1", sent("/api2/user/tokenize/delete")["uuid"])
        await { shown() == listOf("5555 55** **** 4444*", "Add card") }
        assertEquals("c-2", favourite())
    }

    @Test
    fun scannedCardIsSentAndItsSecurePageOpens() {
        // is_frame false with a plain url; the test later expects the WebView to have loaded
        // exactly this url.
        answers["/api2/user/tokenize/create"] = """{"error":{"code":0,"message":""},"is_frame":false,"url":"${server.url("/3ds")}"}"""
        openAddCard()
        click(R.id.addCardScan)
        // Result code 0 is Activity.RESULT_CANCELED with no data; the second scan below must still
        // open CardIOActivity.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, 0, null) // backed out
        idle()
        click(R.id.addCardScan)
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CardIOActivity::class.java.name, scan.intent.component!!.className)
        // Result code -1 is Activity.RESULT_OK; the expiry is left at 0, so the date is typed in
        // by hand afterwards.
        shadowOf(activity).receiveResult(scan.intent, -1,
            Intent().putExtra("io.card.payment.scanResult", CreditCard("5555555555554444", 0, 0, null, null, null)))
        idle()
        assertEquals("5555 5555 5555 4444", view<EditText>(R.id.addCardNumber).text.toString())
        // "1235" reads as MMyy: month 12, year 2035, which the body check below expects as "12"
        // and "2035".
        type(R.id.addCardDate, "1235")
        type(R.id.addCardCvv, "123")
        click(R.id.addCardButton)
        val body = sent("/api2/user/tokenize/create")
        // No description was typed, so the request must not carry that key at all.
        assertEquals(listOf("5555555555554444", "2035", "12", "123", false),
            listOf(body["card_number"], body["expire_year"], body["expire_month"], body["cvv"], body.has("description")))
        arrive(R.id.wallet3dsFragment)
        assertEquals(server.url("/3ds").toString(), shadowOf(view<WebView>(R.id.webView)).lastLoadedUrl)

        // An invalid certificate: whatever the user taps, the page is never let through.
        val calls = mutableListOf<String>()
        val web = view<WebView>(R.id.webView)
        // The handler records each call; no SslError is passed.
        shadowOf(web).webViewClient.onReceivedSslError(web, object : SslErrorHandler() {
            override fun proceed() { calls += "proceed" }
            override fun cancel() { calls += "cancel" }
        }, null)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Every visible button of the dialog is clicked. The expected list holds a single
        // "cancel", so proceed must never run and cancel must run once in all.
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .mapNotNull { dialog.getButton(it) }.filter { it.visibility == View.VISIBLE }.forEach { it.performClick() }
        idle()
        assertEquals(listOf("cancel"), calls)
    }

    @Test
    fun securePageResultEndsTheFlowAndRefreshesTheList() {
        answers["/api2/user/tokenize/create"] = """{"error":{"code":0,"message":""},"is_frame":false,"url":"${server.url("/3ds")}"}"""
        openAddCard()
        type(R.id.addCardNumber, "4111111111111111")
        type(R.id.addCardDate, "1235")
        type(R.id.addCardCvv, "123")
        click(R.id.addCardButton)
        arrive(R.id.wallet3dsFragment)
        val web = view<WebView>(R.id.webView)
        // Replaced before the page result arrives, so the refreshed wallet shows two cards plus
        // the add row.
        answers[listPath] = cards(visa, master)
        shadowOf(web).webViewClient.onPageFinished(web, server.url("/3ds").toString())
        // The page's text arrives as a console message: HTML wrapping a pre with error code 0,
        // which the app must treat as success and answer with the card_added_success dialog.
        shadowOf(web).webChromeClient.onConsoleMessage(ConsoleMessage("<head><head></head><body><pre>" +
            """{"error":{"code":0,"message":""}}</pre></body></head>""", "", 1, ConsoleMessage.MessageLevel.LOG))
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).contains(context.getString(R.string.card_added_success)))
        dialog.findViewById<View>(R.id.dialogSuccessButton).performClick()
        arrive(R.id.tokenCardWalletFragment)
        await { shown().size == 3 }
        sent(listPath, 4) // main's first-entrance check, the wallet, then MainActivity and the wallet again
    }

    @Test
    fun badNumberPastExpiryAndShortCvvAreRefusedBeforeAnyRequest() {
        openAddCard()
        // Formatted as MMyy, the same shape the date field takes.
        val thisMonth = SimpleDateFormat("MMyy").format(Date())
        // The cases are a number that fails the Luhn check (the known test number with its last
        // digit changed), January 2020, the current month, and a two-digit CVV. Only the
        // current-month case is valid.
        for ((number, date, cvv) in listOf(Triple("4111111111111112", "1235", "123"), Triple("4111111111111111", "0120", "123"),
                Triple("4111111111111111", thisMonth, "123"), Triple("4111111111111111", "1235", "12"))) {
            type(R.id.addCardNumber, number)
            type(R.id.addCardDate, date)
            type(R.id.addCardCvv, cvv)
            assertEquals(date == thisMonth, view<View>(R.id.addCardButton).isEnabled) // valid through its month
        }
        type(R.id.addCardNumber, "4111111111111112")
        // Retyping the bad number must leave this error on the number field's layout.
        assertEquals("Invalid card number", view<TextInputLayout>(R.id.addCardNumberLayout).error)
        // None of the refused forms may have reached the create endpoint.
        assertTrue("/api2/user/tokenize/create" !in sentPaths())
    }

    @Test
    fun removingTheFavouriteCardClearsTheStoredFavourite() {
        openWallet(cards(visa))
        await { shown().size == 2 }
        assertEquals("c-1", favourite())
        // Empty after the removal, so only the add row should remain.
        answers[listPath] = cards()
        cardOption(0, R.id.rbRemove)
        await { shown().size == 1 }
        // The removed card was the favourite, so the stored entry must be gone, not left pointing
        // at c-1.
        assertNull(favourite())
    }

    @Test
    fun emptyListShowsTheAddCardHelp() {
        openWallet(cards())
        await { shown() == listOf("Add card") }
        // With no cards, the help layout is visible, and tapping it opens a dialog with the
        // add-card help text.
        assertEquals(View.VISIBLE, view<View>(R.id.addCardHelpLinearLayout).visibility)
        click(R.id.addCardHelpLinearLayout)
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(context.getString(R.string.add_card_help_text)))
    }
}
