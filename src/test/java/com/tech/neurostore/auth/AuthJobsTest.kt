/*
 * Drives the sign-in jobs under Robolectric: the start-up version check, onboarding, phone lookup,
 * SMS and typed codes, PIN entry and restore, fingerprint unlock, account activation, token
 * refresh and the double-back exit. Each test lines up its JSON answers with json() or info() in
 * the order the app will make its calls. It then acts through clicks, broadcasts or navigation and
 * reads the recorded requests in that same order with request() and body(). Stored results are
 * checked through the AppPreferences keys that pref() reads. Answers and requests are paired by
 * order, so one more or one fewer app call shifts every later pairing.
 */
package com.tech.neurostore.auth

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.gson.JsonParser
import com.tech.neurostore.AppTest
import com.tech.neurostore.MainActivity
import com.tech.neurostore.R
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.math.BigInteger
import java.security.MessageDigest

class AuthJobsTest : AppTest() {

    /**
     * The error object with code 0, left without its closing brace so token and the other answers
     * can append fields; ok + "}" makes it a whole answer.
     */
    private val ok = """{"error":{"code":0,"message":""}"""
    /**
     * A successful login answer: the tests expect access_token in AuthToken and expires_in, stored
     * as a Long, in TokenExpiresTime.
     */
    private val token = """$ok,"access_token":"new-token","expires_in":1900000000}"""

    /**
     * The app-info answer; critical_version is what the update check compares with the app's own
     * version, and the default 1.0.0 lets the app run.
     */
    private fun info(version: String = "1.0.0") =
        json("""{"name":"shop","date_server":"","date_UTC":"","critical_version":"$version"}""")

    /** Starts the app (answering its app-info call) and goes to [id] as the job before it would. */
    private fun open(id: Int, vararg args: Pair<String, Any?>) {
        // The answer must be in place before start(), because the app's first call is /api/info;
        // the next line consumes that request so later request() calls begin with the screen's own
        // calls.
        info()
        start()
        assertEquals("/api/info", request().path)
        // Navigating straight to the destination skips the screens before it, so arguments they
        // would pass, such as PHONE_NUMBER or ENTERED_PIN, come in this bundle.
        activity.findNavController(R.id.fragmentContainer).navigate(id, bundleOf(*args))
        idle()
    }

    /**
     * Parses the next recorded request's body; as the refresh test shows, each request() call
     * moves on to the following request.
     */
    private fun body() = JsonParser.parseString(request().body.readUtf8()).asJsonObject

    /**
     * Reads the raw stored value, so a Boolean, a Long and a String stay apart, and a key never
     * written gives null.
     */
    private fun pref(key: String): Any? = context.getSharedPreferences("AppPreferences", 0).all[key]

    /**
     * Each digit picks its button by index: for "1234", '1' - '0' is 1, so button1 is clicked
     * first, then button2, button3 and button4.
     */
    private fun pin(digits: String) = digits.forEach {
        click(listOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)[it - '0'])
    }

    /**
     * Broadcasts what the SMS Retriever sends on success, a SUCCESS status plus the message text,
     * for the code screen to parse.
     */
    private fun sms(message: String) = context.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))

    /**
     * A TIMEOUT status with no message, the case where the user has to type the code.
     */
    private fun smsTimeout() = context.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
        .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.TIMEOUT)))

    /**
     * Null when no dialog is shown or the latest dialog is not an AppCompat alert dialog.
     */
    private fun dialogText(): String? =
        (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    // A returning user with a PIN is taken to the PIN screen for the stored phone.
    @Test
    fun splashSendsReturningUserWithPinToPinScreen() {
        // The expected PHONE_NUMBER comes from the state loggedIn() stores; nothing is typed.
        loggedIn(); prefs("AuthPin" to true)
        info(); start()
        await { destination == R.id.authFragment }
        assertEquals("380501234567", activity.findNavController(R.id.fragmentContainer)
            .currentBackStackEntry!!.arguments!!.getString("PHONE_NUMBER"))
    }

    // A critical version above ours shows the update dialog, which stays and leads to the store.
    @Test
    fun criticalVersionAboveOursBlocksWithUpdateDialog() {
        // As strings "1.3.10" sorts before "1.3.2", yet this version blocks and 1.3.2 in
        // criticalVersionNotAboveOursLetsAppRun does not, so the check compares the parts as
        // numbers.
        info("1.3.10"); start()
        await { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog can't be dismissed, so the update button, which opens the store page for the
        // package, is the only way on.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.findViewById<TextView>(R.id.updateButton).performClick()
        assertEquals("market://details?id=com.tech.neurostore",
            shadowOf(activity).nextStartedActivity.data.toString())
    }

    // Four slides, the last button leads to phone entry.
    @Test
    fun onboardingLeadsThroughFourSlidesToPhone() {
        info(); start()
        await { destination == R.id.appOnboardingFragment }
        // Three clicks go from the first slide to the fourth, whose button reads Start; the fourth
        // click leaves onboarding.
        repeat(3) { click(R.id.onboardingAction) }
        assertEquals("Start", view<TextView>(R.id.onboardingAction).text.toString())
        click(R.id.onboardingAction)
        assertEquals(R.id.phoneFragment, destination)
    }

    @Test
    fun onboardingSlidesStayWhenItsActivityOrViewIsMadeAgain() {
        // Two app-info answers, so a second app-info call after recreate() also has one.
        info(); info()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        await { destination == R.id.appOnboardingFragment }
        click(R.id.onboardingAction)
        // One click before and one after the recreate must land on the third slide, which shows
        // the position outlived the old activity.
        activity = controller.recreate().get()
        idle()
        click(R.id.onboardingAction)
        assertTrue(texts().contains(context.getString(R.string.onboarding_third_title)))
        // Going to the FAQ and back remakes the onboarding view; a slide title must still show
        // afterwards.
        activity.findNavController(R.id.fragmentContainer).navigate(R.id.FAQFragment)
        idle()
        activity.onBackPressed()
        idle()
        val slides = listOf(R.string.onboarding_first_title, R.string.onboarding_second_title,
            R.string.onboarding_third_title, R.string.onboarding_fourth_title).map(context::getString)
        assertTrue(texts().any { it in slides })
    }

    // The typed phone is looked up; an existing user with a PIN goes to the PIN screen.
    @Test
    fun phoneOfUserWithPinLeadsToPinScreen() {
        open(R.id.phoneFragment)
        // A known user with pin_code true routes to the PIN screen and stores AuthPin as true.
        json("""$ok,"send":false,"new":false,"pin_code":true}""")
        view<EditText>(R.id.loginPhone).setText("375291234567")
        click(R.id.loginNext)
        val sent = body()
        assertEquals("375291234567", sent["phone"].asString)
        await { destination == R.id.authFragment }
        assertEquals(true, pref("AuthPin"))
    }

    // The SMS Retriever's message fills the code and logs in.
    @Test
    fun smsCodeFromRetrieverLogsIn() {
        open(R.id.confirmCodeFragment, "PHONE_NUMBER" to "375291234567")
        assertTrue(texts().any { it.endsWith("+375291234567") })
        json(token)
        // The code 4321 is taken from the message and sent as a number with the phone, without any
        // button press.
        sms("Your code: 4321. abcdefghijk")
        idle()
        val sent = body()
        assertEquals(4321, sent["code"].asInt)
        assertEquals("375291234567", sent["phone"].asString)
        await { destination == R.id.mainFragment }
        assertEquals("new-token", pref("AuthToken"))
        assertEquals(1900000000L, pref("TokenExpiresTime"))
        assertEquals("375291234567", pref("LoginPhone"))
        assertEquals(true, pref("IsLoggedIn"))
    }

    // The PIN typed on the keypad logs in.
    @Test
    fun pinLogsIn() {
        open(R.id.authFragment, "PHONE_NUMBER" to "375291234567")
        json(token)
        // The fourth digit sends the PIN at once, as a number under pin_code.
        pin("1234")
        assertEquals(1234, body()["pin_code"].asInt)
        await { destination == R.id.mainFragment }
        assertEquals("new-token", pref("AuthToken"))
        assertEquals(true, pref("AuthPin"))
        assertEquals(true, pref("IsLoggedIn"))
    }

    // With a sensor, the user's choice and a token, the fingerprint prompt opens and unlocks.
    @Test
    fun fingerprintUnlocksPinScreen() {
        loggedIn(); prefs("AuthPin" to true, "biometric" to true)
        // With a usable sensor and both AuthPin and biometric true, the PIN screen opens the
        // prompt by itself after start.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        info(); start()
        await { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        await { destination == R.id.mainFragment }
    }

    // A new PIN and the SMS code restore access, then the PIN screen is back.
    @Test
    fun forgottenPinIsRestored() {
        open(R.id.authFragment, "PHONE_NUMBER" to "375291234567")
        click(R.id.authPinRestore)
        json(ok + "}")
        // The new PIN is typed on the same keypad and sent to forgotPin as soon as it is complete.
        pin("5678")
        assertEquals("/api2/auth/forgotPin", request().path)
        await { destination == R.id.restoreConfirmFragment }
        // After the timeout the screen waits for a typed code.
        smsTimeout()
        json(token)
        view<EditText>(R.id.validationCode).setText("9999")
        click(R.id.validationNextButton)
        val sent = body()
        // The confirm call carries the new PIN from the earlier screen and the typed code, both as
        // numbers; success stores the token and returns to the PIN screen, not the main screen.
        assertEquals(5678, sent["pin_code"].asInt)
        assertEquals(9999, sent["code"].asInt)
        await { destination == R.id.authFragment }
        assertEquals("new-token", pref("AuthToken"))
    }

    // The activation code goes to the card service, signed with AuthHeaders, and logs in.
    @Test
    fun activationCodeActivatesAccount() {
        open(R.id.validationFragment, "PHONE_NUMBER" to "375291234567", "ENTERED_PIN" to "1234")
        // The card service names its fields authToken and fingerprint; they are stored as
        // AuthToken and FingerprintToken.
        json("""$ok,"activated":true,"authToken":"card-token","fingerprint":"fp"}""")
        view<EditText>(R.id.validationCode).setText("777")
        click(R.id.validationNextButton)
        val recorded = request()
        val auth = JsonParser.parseString(recorded.body.readUtf8()).asJsonObject["auth"].asJsonObject
        assertEquals("/user/updateinfo", recorded.path)
        // The hash must be the MD5 of app_id, key and nonce joined in that order, in lowercase
        // hex; the auth block travels inside the JSON body.
        assertEquals(md5(auth["app_id"].asString + auth["key"].asString + auth["nonce"].asString), auth["hash"].asString)
        await { destination == R.id.mainFragment }
        assertEquals("card-token", pref("AuthToken"))
        assertEquals("fp", pref("FingerprintToken"))
        assertEquals("375291234567", pref("LoginPhone"))
        assertEquals(true, pref("IsLoggedIn"))
    }

    // On a root screen, the first back press warns and the second exits.
    @Test
    fun doubleBackPressExits() {
        // With IsFirstStart false the app skips onboarding and starts on the phone screen, a root
        // screen.
        prefs("IsFirstStart" to false)
        info(); start()
        await { destination == R.id.phoneFragment }
        activity.onBackPressed()
        // The first press only shows the toast and leaves the activity running.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    // Rules

    @Test
    fun wrongPinShowsIncorrectPinText() {
        open(R.id.authFragment, "PHONE_NUMBER" to "375291234567")
        // A non-zero error code on the PIN call keeps the user on the PIN screen and changes only
        // the hint.
        json("""{"error":{"code":907,"message":"wrong"}}""")
        pin("1111")
        await { view<TextView>(R.id.authPinHint).text.toString() == "Wrong PIN" }
        assertEquals(R.id.authFragment, destination)
    }

    @Test
    fun codeTypedAfterRetrieverTimeoutLogsIn() {
        open(R.id.confirmCodeFragment, "PHONE_NUMBER" to "375291234567")
        smsTimeout()
        // If this empty-code click sent a request, the token answer lined up next would go to the
        // wrong call.
        click(R.id.confirmNextButton) // an empty code sends nothing
        json(token)
        view<EditText>(R.id.confirmCode).setText("4321")
        click(R.id.confirmNextButton)
        assertEquals(4321, body()["code"].asInt)
        await { destination == R.id.mainFragment }
    }

    @Test
    fun shortPhoneAsksAgainWithoutRequest() {
        open(R.id.phoneFragment)
        // Eight digits against the twelve of a full number such as 375291234567; the check comes
        // before any call.
        view<EditText>(R.id.loginPhone).setText("37529123")
        click(R.id.loginNext)
        assertEquals("Enter the full phone number", dialogText())
        // The one request is the app-info call made in open().
        assertEquals(1, server.requestCount)
    }

    @Test
    fun expiredTokenIsRefreshedAndCallRetried() {
        loggedIn()
        open(R.id.certificateFragment)
        // In order: the certificate call gets code 102, the refresh gets the token answer and the
        // retried call succeeds; with app info that makes four requests.
        json("""{"error":{"code":102,"message":""}}""", token, """$ok,"info":[]}""")
        await { server.requestCount == 4 }
        assertEquals("/api2/fridge/certificate/info", request().path)
        val refresh = request()
        assertEquals("/api2/auth/refresh", refresh.path)
        // The refresh goes out with the old stored token, the retry with the new one, and the
        // screen is never left.
        assertEquals("token", refresh.getHeader("Authorization"))
        assertEquals("new-token", request().getHeader("Authorization"))
        assertEquals("new-token", pref("AuthToken"))
        assertEquals(R.id.certificateFragment, destination)
    }

    @Test
    fun failedRefreshLogsOutToPhoneScreen() {
        loggedIn()
        open(R.id.certificateFragment)
        // Code 103 on the call and a non-zero code on the refresh end the session: IsLoggedIn
        // turns false, AuthToken becomes empty and the phone screen opens.
        json("""{"error":{"code":103,"message":""}}""", """{"error":{"code":1,"message":""}}""")
        await { destination == R.id.phoneFragment }
        assertEquals(false, pref("IsLoggedIn"))
        assertEquals("", pref("AuthToken"))
    }

    @Test
    fun criticalVersionNotAboveOursLetsAppRun() {
        info("1.3.2"); start()
        await { destination == R.id.appOnboardingFragment }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun appInfoWithoutBodyLetsAppRun() {
        // A 204 with no body counts as no update required.
        server.enqueue(MockResponse().setResponseCode(204))
        start()
        await { destination == R.id.appOnboardingFragment }
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** A mismatched PIN's hint, a restored PIN's and a changed PIN's result each wait; leaving first is no fault. */
    @Test
    fun leavingAScreenWhileItsResultWaitsIsSafe() {
        // The phone screen becomes the start, which is where the final back press must end.
        prefs("IsFirstStart" to false)
        open(R.id.pinConfirmFragment, "ENTERED_PIN" to "1234")
        // A PIN that differs from ENTERED_PIN leads to a delayed hint; the back press leaves first
        // and idle(1500) lets the delay run out.
        pin("4321")
        activity.onBackPressed()
        idle(1500)
        // ENTERED_PIN goes as an Int to the restore screen and as a String to the change screen.
        for ((screen, pin) in listOf(R.id.restoreConfirmFragment to 5678, R.id.pinChangeConfirmFragment to "5678")) {
            activity.findNavController(R.id.fragmentContainer).navigate(screen, bundleOf("PHONE_NUMBER" to "375291234567", "ENTERED_PIN" to pin))
            idle()
            json(token)
            view<EditText>(R.id.validationCode).setText("9999")
            click(R.id.validationNextButton)
            // Once the result shows, the screen's follow-up is still pending; leaving at once and
            // idling 2500 ms lets it run with the screen gone.
            await { view<View>(R.id.validationResult).visibility == View.VISIBLE }
            activity.onBackPressed()
            idle(2500)
        }
        assertEquals(R.id.phoneFragment, destination)
    }

    /**
     * BigInteger with signum 1 keeps the digest positive and %032x pads to 32 hex digits, so a
     * digest starting with a zero byte keeps its leading zeros.
     */
    private fun md5(s: String) = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))
}
