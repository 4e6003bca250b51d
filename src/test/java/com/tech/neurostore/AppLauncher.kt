package com.tech.neurostore

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.MapView
import com.google.zxing.client.android.Intents
import org.jsoup.Jsoup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/**
 * The README's start command runs this: the host's part only. It starts MainActivity (with its
 * Application) as Android would, keeps the main looper running, prints the destination reached and
 * the texts shown whenever they change, and takes a person's actions from the console:
 * `click <id or text>`, `type <id> <text>`, `sms <message>`, `scan <qr text>`, `page [button]`, `marker <n>` (taps the n-th
 * fridge on the map), `back`, `restart` (leave the app and open it again), `wait <ms>`, `quit`. It runs on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {

    @Test
    fun run() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val input = LinkedBlockingQueue<String>()
        Thread { generateSequence { readLine() }.forEach { input.put(it) }; input.put("quit") }
            .apply { isDaemon = true }.start()
        println("Commands: click <id or text> | type <id> <text> | sms <message> | scan <qr text> | page [button] | marker <n> | back | restart | wait <ms> | quit")
        var shown = ""
        var toasts = ShadowToast.shownToastCount()
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            val activity = controller.get()
            val screen = screen(activity)
            if (screen != shown) println(screen.also { shown = it })
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            val line = input.poll() ?: continue
            val (command, argument) = (line.trim() + " ").split(" ", limit = 2).map { it.trim() }
            try {
                when (command) {
                    "click" -> click(find(activity, argument) ?: error("nothing shows $argument"))
                    "type" -> argument.split(" ", limit = 2).let { (id, text) ->
                        (find(activity, id) as EditText).apply { requestFocus(); setText(text) }
                    }
                    "sms" -> app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(Bundle().apply {
                        putParcelable(SmsRetriever.EXTRA_STATUS, Status(0))
                        putString(SmsRetriever.EXTRA_SMS_MESSAGE, argument)
                    }))
                    "scan" -> shadowOf(activity).let {
                        val request = it.nextStartedActivityForResult ?: error("no scanner was started")
                        it.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, argument))
                    }
                    "page" -> page(roots(activity).firstNotNullOf { first(it, WebView::class.java) }, argument)
                    "marker" -> roots(activity).firstNotNullOf { first(it, MapView::class.java) }.getMapAsync { map ->
                        map.markers.getOrNull(argument.toInt() - 1)?.let(map::clickMarker) ?: println("! no marker $argument")
                    }
                    "back" -> activity.onBackPressed()
                    "restart" -> controller = controller.pause().stop().destroy().let {
                        Robolectric.buildActivity(MainActivity::class.java).setup()
                    }
                    "wait" -> repeat(argument.toInt() / 20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
                    "quit" -> return
                    else -> println("? $line")
                }
            } catch (e: Exception) {
                println("! ${e.message}")
            }
        }
    }

    /**
     * The web engine's part for the page a WebView shows: prints it, or submits its form with the
     * named button and hands the answer to the page's clients as the WebView would.
     */
    private fun page(web: WebView, button: String) {
        val url = shadowOf(web).lastLoadedUrl
        val form = Jsoup.connect(url).get().also { if (button.isEmpty()) println(it.text()) }.selectFirst("form") ?: return
        if (button.isEmpty()) return
        val pressed = form.select("button").first { it.text() == button }
        val answer = Jsoup.connect(form.absUrl("action")).data(pressed.attr("name"), pressed.attr("value")).post()
        web.webViewClient.onPageFinished(web, form.absUrl("action"))
        web.webChromeClient!!.onConsoleMessage(ConsoleMessage("<head>" + answer.html() + "</head>", url, 0,
            ConsoleMessage.MessageLevel.LOG))
    }

    /** The first view of the type in the tree below the view, the view itself included. */
    private fun <T : View> first(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { first(view.getChildAt(it), type) }
        else -> null
    }

    private fun roots(activity: Activity): List<View> =
        listOfNotNull((ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }?.window?.decorView) +
            activity.window.decorView

    private fun screen(activity: Activity): String {
        val destination = runCatching {
            activity.resources.getResourceEntryName(activity.findNavController(R.id.fragmentContainer).currentDestination!!.id)
        }.getOrDefault("-")
        return "== $destination ==\n" + roots(activity).flatMap { texts(it) }.joinToString("\n") { "  $it" }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A view by its id name, or else the first shown one whose text is the given text. */
    private fun find(activity: Activity, name: String): View? {
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        for (root in roots(activity)) {
            (if (id != 0) root.findViewById<View>(id) else null)?.let { return it }
            byText(root, name)?.let { return it }
        }
        return null
    }

    private fun byText(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { byText(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Taps the view: a row of a list performs its item click, as a tap on it would; else the nearest clickable view clicks. */
    private fun click(view: View) {
        val target = clickable(view)
        val list = target.parent as? AdapterView<*>
        if (list == null) target.performClick()
        else list.getPositionForView(target).let { list.performItemClick(target, it, list.getItemIdAtPosition(it)) }
    }

    private fun clickable(view: View): View =
        if (view.isClickable || view.parent !is View || view.parent is AdapterView<*>) view else clickable(view.parent as View)
}
