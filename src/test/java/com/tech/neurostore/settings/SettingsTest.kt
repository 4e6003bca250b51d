/*
 * Walks the settings tab and its sub-screens on top of ServerAppTest. open taps an entry and waits
 * for its destination, type presses the pin keypad's digit buttons, and pinSettings keeps only the
 * updateSettings bodies that carry pin_code. Tests queue server answers before the taps that
 * trigger them, then check request bodies, stored preferences and the screen the navigation
 * reaches.
 */
package com.tech.neurostore.settings

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tech.neurostore.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog

class SettingsTest : ServerAppTest() {

    private fun open(entry: Int, screen: Int) {
        tap(view(entry))
        await { destination == screen }
    }

    /**
     * Each index equals its digit, so keys[4] is the 4 button.
     */
    private val keys = listOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
        R.id.button6, R.id.button7, R.id.button8, R.id.button9)

    private fun type(vararg digits: Int) = digits.forEach { click(keys[it]) }

    private fun pinSettings() = bodies("/api2/user/updateSettings").filter { "pin_code" in it }

    @Test
    fun settingsTabShowsPhoneAndOpensEachEntry() {
        settings()
        assertTrue(texts().contains("380501234567"))
        // Each entry opens its screen, and back returns to settings before the next one. idle lets
        // settings settle so the next entry can be tapped.
        for ((entry, screen) in listOf(R.id.settingsWalletTextView to R.id.tokenCardWalletFragment,
                R.id.settingsSecurityTextView to R.id.securityFragment,
                R.id.settingsHistoryTextView to R.id.historyTransactionFragment,
                R.id.settingsCertificateTextView to R.id.certificateFragment,
                R.id.settingsPartnerTextView to R.id.partnerFragment,
                R.id.settingsSupportTextView to R.id.supportFragment)) {
            open(entry, screen)
            activity.onBackPressed()
            await { destination == R.id.settingsFragment }
            idle()
        }
    }

    @Test
    fun bonusIsAskedAndShownInTheWalletDialog() {
        settings()
        click(R.id.settingsBonusTextView)
        // The balance request carries a lang field and the logged-in token.
        assertTrue(body("/api2/user/balance").has("lang"))
        assertEquals("token", sent("/api2/user/balance").single().getHeader("Authorization"))
        await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.okTextView) != null }
    }

    @Test
    fun languageChoiceIsStoredSentAndAppliedOnRecreate() {
        settings()
        click(R.id.settingsLanguageTextView)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Item 1 of the language dialog's list selects uk; the click goes through performItemClick
        // with a freshly built row view.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        await { bodies("/api2/user/updateSettings").any { "\"value\":\"uk\"" in it } }
        assertEquals("uk", pref("Language"))
        // The choice recreates the activity, so the controller's activity becomes a new instance
        // whose locale is uk.
        await { controller.get() !== activity }
        assertEquals("uk", controller.get().resources.configuration.locales[0].language)
    }

    @Test
    fun logoutClearsSessionStopsRefreshAndReturnsToPhone() {
        settings()
        // AuthPin is set to true so the test shows that logout resets it to false.
        prefs("AuthPin" to true)
        click(R.id.settingsLogoutTextView)
        await { destination == R.id.phoneFragment }
        // Logout sets phone and token to empty strings and both flags to false, and it cancels the
        // unique refresh work.
        assertEquals(listOf("", "", false, false), listOf("LoginPhone", "AuthToken", "IsLoggedIn", "AuthPin").map { pref(it) })
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("RefreshTokenWorker").get()
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
    }

    @Test
    fun securityFingerprintSwitchAndPinOffAskTheServerAndClearAuthPin() {
        // Biometrics are reported as available, so the fingerprint row shows while the pin is on.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        settings()
        prefs("AuthPin" to true)
        open(R.id.settingsSecurityTextView, R.id.securityFragment)
        assertTrue(view<SwitchCompat>(R.id.settingsEnablePinSwitch).isChecked)
        assertEquals(View.VISIBLE, view<View>(R.id.settingsFingerprintContainer).visibility)
        tap(view(R.id.settingsFingerprintSwitch))
        // The fingerprint switch stores biometric as true.
        assertEquals(true, pref("biometric"))

        // Turning the pin off sends data {"status":false}, clears both AuthPin and biometric, and
        // hides the fingerprint row.
        tap(view(R.id.settingsEnablePinSwitch))
        await { pref("AuthPin") == false && pref("biometric") == false }
        assertEquals("""{"status":false}""", body("/api2/user/updateSettings").getJSONObject("data").toString())
        assertEquals(false, pref("biometric"))
        assertEquals(View.GONE, view<View>(R.id.settingsFingerprintContainer).visibility)
        assertFalse(view<SwitchCompat>(R.id.settingsEnablePinSwitch).isChecked)
    }

    @Test
    fun pinThatTheServerDidNotTurnOffStaysOnWithItsFingerprint() {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        settings()
        prefs("AuthPin" to true, "biometric" to true)
        open(R.id.settingsSecurityTextView, R.id.securityFragment)
        // Two bad answers are queued, an error code and a body that is not JSON, and each
        // off-toggle takes one.
        answer("/api2/user/updateSettings", """{"error":{"code":500,"message":"m"}}""", "not json")
        repeat(2) { n ->
            tap(view(R.id.settingsEnablePinSwitch))
            // After tap n (counted from 0), n + 1 off requests have been sent and the switch is
            // back on. Both failures keep AuthPin, biometric and the screen unchanged.
            await { bodies("/api2/user/updateSettings").count { "\"status\":false" in it } == n + 1 && view<SwitchCompat>(R.id.settingsEnablePinSwitch).isChecked }
            idle()
            assertEquals(R.id.securityFragment, destination)
            assertEquals(listOf(true, true), listOf(pref("AuthPin"), pref("biometric")))
            assertEquals(View.VISIBLE, view<View>(R.id.settingsFingerprintContainer).visibility)
        }
    }

    @Test
    fun turningPinOnShowsMismatchSendingNothingThenStoresTheConfirmedPin() {
        settings()
        open(R.id.settingsSecurityTextView, R.id.securityFragment)
        open(R.id.settingsEnablePinSwitch, R.id.pinCreateFragment)
        type(1, 2, 3, 4)
        await { destination == R.id.pinConfirmFragment }
        type(4, 3, 2, 1)
        // 4321 does not match 1234, so after the 1500 ms idle the confirm screen shows the
        // mismatch title and no pin has been sent.
        idle(1500)
        assertEquals(context.getString(R.string.pin_error_different), view<TextView>(R.id.pinTitle).text.toString())
        assertTrue(pinSettings().isEmpty())

        // Four deletes clear the wrong digits before the matching entry.
        repeat(4) { click(R.id.buttonDell) }
        type(1, 2, 3, 4)
        await { destination == R.id.securityFragment }
        assertEquals(true, pref("AuthPin"))
        // The confirmed pin is sent once, as code 1234 with status true.
        assertTrue(pinSettings().single().contains(""""data":{"status":true,"code":1234}"""))
    }

    @Test
    fun changingPinAsksSmsCodeThenLogsInWithNewPinAndCode() {
        settings()
        prefs("AuthPin" to true)
        open(R.id.settingsSecurityTextView, R.id.securityFragment)
        open(R.id.settingsChangePinContainer, R.id.pinChangeFragment)
        type(5, 6, 7, 8)
        await { destination == R.id.pinChangeConfirmFragment }
        // Entering the new pin makes the app ask forgotPin with the stored phone before the code
        // screen.
        assertEquals("380501234567", body("/api2/auth/forgotPin").getString("phone"))
        answer("/api2/auth/login", """{"error":{"code":0,"message":""},"access_token":"new","expires_in":999}""")
        view<EditText>(R.id.validationCode).setText("4321")
        click(R.id.validationNextButton)
        val login = body("/api2/auth/login")
        // Login carries the phone, the new pin 5678 and the code 4321, with both numbers sent as
        // numbers.
        assertEquals(listOf("380501234567", 5678, 4321), listOf(login["phone"], login["pin_code"], login["code"]))
        await { pref("AuthToken") == "new" && view<View>(R.id.validationResult).visibility == View.VISIBLE }
        // Once the result shows, a 2500 ms idle lets the flow move on to settings.
        idle(2500)
        await { destination == R.id.settingsFragment }
    }

    @Test
    fun certificatesAreListedAndOneIsShownAsPdf() {
        // The certificate link points at the mock server, so the viewer's download is recorded
        // there. The queued body is a minimal PDF text.
        answer("/api2/fridge/certificate/info",
            """{"error":{"code":0,"message":""},"info":[{"slug":"Milk","link":"${server.url("/milk.pdf")}"}]}""")
        answer("/milk.pdf", "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n%%EOF")
        settings()
        open(R.id.settingsCertificateTextView, R.id.certificateFragment)
        await { texts().contains("Milk") }
        tap(view<RecyclerView>(R.id.certificateListRecyclerView).getChildAt(0))
        await { destination == R.id.certificateViewerFragment }
        assertEquals("Milk", view<TextView>(R.id.certificateViewerToolbarTitle).text.toString())
        // The viewer has finished loading once the PDF was fetched and the loading view is hidden.
        await { sent("/milk.pdf").isNotEmpty() && view<View>(R.id.loadingContainer).visibility == View.GONE }
    }

    @Test
    fun partnerRequestSendsTypeNameStoredPhoneAndMessageThenShowsResult() {
        settings()
        open(R.id.settingsPartnerTextView, R.id.partnerFragment)
        open(R.id.settingsSupplier, R.id.b2BFragment)
        assertEquals(context.getString(R.string.b2bFragment_fragment_supplier_title), view<TextView>(R.id.b2bToolbarTitle).text.toString())
        view<EditText>(R.id.nameEditText).setText("Ivan")
        view<EditText>(R.id.messageEditText).setText("Hello")
        click(R.id.contactMeButton)
        await { sent("/sendMessage").isNotEmpty() && destination == R.id.b2BResultFragment }
        // The same message format as the wrong-sum report, with the supplier type label and a name
        // line before the phone.
        assertEquals("*Заявка из приложения*\n*Тип:* Стать поставщиком\n*Имя:* Ivan\n*Номер:* 380501234567\n*Сообщение:* Hello",
            sent("/sendMessage").single().requestUrl!!.queryParameter("text"))
        idle()
        open(R.id.okButton, R.id.settingsFragment)
    }

    @Test
    fun supportOffersPhoneMessengersAndFaq() {
        settings()
        open(R.id.settingsSupportTextView, R.id.supportFragment)
        val started = shadowOf(activity)
        click(R.id.phoneLinearLayout)
        // Support's phone and messenger rows start intents, and nextStartedActivity returns them
        // in the order they were started.
        assertEquals("tel:+15550100000", started.nextStartedActivity.data.toString())
        click(R.id.telegramLinearLayout)
        val telegram = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://t.me/example_support_bot", telegram.action to telegram.data.toString())
        open(R.id.faqConstraintLayout, R.id.FAQFragment)
        open(R.id.cardFaqConstraintLayout, R.id.answerFAQFragment)
        // The card FAQ answer shows its title and its text.
        assertTrue(texts().containsAll(listOf(context.getString(R.string.faq_item_card_title), context.getString(R.string.faq_item_card_text))))
    }
}
