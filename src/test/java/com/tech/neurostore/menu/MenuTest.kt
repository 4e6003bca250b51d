/*
 * Drives the fridge menu flow end to end under Robolectric. openMenu queues answers for the menu
 * and fridge-list paths, logs in with a favourite card, starts the app, taps the map's marker and
 * then the dialog's menu button, and waits for the menu destination. openWishList builds on it and
 * reaches the wish list from the menu page's footer row. screen and row look views up only inside
 * the fragment the inner navigation shows now, so a screen left in the back stack is never
 * searched. Tests then check what was sent with sent and sentPaths, and check the texts and
 * destinations that follow.
 */
package com.tech.neurostore.menu

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.material.tabs.TabLayout
import com.tech.neurostore.ByPathAppTest
import com.tech.neurostore.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A fridge's menu, product details, the wish list vote and a free-text suggestion. */
@Config(qualifiers = "h2000dp")
class MenuTest : ByPathAppTest() {
    /**
     * Fallback body for every path without its own answer (see openMenu's comment): error code 0
     * and a critical_version field.
     */
    override val ok = """{"error":{"code":0,"message":""},"critical_version":"1.0.0"}"""

    /**
     * Price, weight and vote count all come from the id, so product(3, "Soup") gives "13.00", "300
     * g" and 3 votes, the values the detail and vote tests assert. my marks a product already
     * voted for, which the wish list shows checked.
     */
    private fun product(id: Int, name: String, my: Boolean = false) = """{"id":$id,"name":"$name","img":"",""" +
        """"price":"1$id.00","weight":"${id}00 g","description":"About $name","voice":{"count":$id,"my":$my}}"""

    /**
     * Two categories with five products in all, and Juice is the only one with my = true. The
     * tests expect an "All" tab listing all five before one tab per category.
     */
    private val menu = """{"error":{"code":0,"message":""},"menu_list":[
        {"category":{"id":1,"name":"Drinks","img":""},"products":[${product(1, "Cola")},${product(2, "Juice", true)}]},
        {"category":{"id":2,"name":"Food","img":""},"products":[${product(3, "Soup")},${product(4, "Salad")},${product(5, "Pie")}]}]}"""

    /** Answers each path with its JSON (code 0 otherwise), then opens the menu from a fridge's map dialog. */
    private fun openMenu(menuAnswer: String = menu, vararg routes: Pair<String, String>) {
        // Routes are put in first, so a route given for the menu or fridge path is overwritten by
        // the two lines below.
        answers.putAll(routes)
        answers["/api2/fridge/product/menu"] = menuAnswer
        // A single active fridge with coordinates puts one marker on the map, and its uuid f-1 is
        // the fridge id that the menu and wish-list requests must carry.
        answers["/api2/fridge/detailsAll"] = """{"error":{"code":0,"message":""},"fridge_list":[{"uuid":"f-1","name":"Lobby",
            "address":"Main St 1","is_active":true,"discount":{"value":0,"title":"","description":"","limited":""},
            "coordinate":{"width":"50.45","length":"30.52"}}]}"""
        answerByPath()
        loggedIn()
        prefs("FavoriteTokenCard" to """{"uuid":"c-1","status":1,"name":"n","description":"","pan":"4111 11** **** 1111"}""")
        start()
        arrive(R.id.mainFragment)
        // getMapAsync hands the map over through a callback, so the test polls until markers from
        // the fridge list are placed before clicking the first one.
        var map: GoogleMap? = null
        view<MapView>(R.id.mapView).getMapAsync { map = it }
        await { map?.markers?.isNotEmpty() == true }
        map!!.clickMarker(map!!.markers[0])
        // The marker opens a dialog for the fridge, and that dialog's menu button leads to the
        // menu destination.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.menuButton).performClick()
        arrive(R.id.menuFragment)
    }

    /** The view of the screen the navigation shows now. */
    private fun screen(): View =
        activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager.primaryNavigationFragment!!.requireView()

    /** The row of the shown page's list that shows the text. */
    private fun row(text: String): View {
        // Only attached children are searched, so the row must be laid out. The class's h2000dp
        // screen is tall enough that every row here is attached.
        val list = screen().findViewById<RecyclerView>(R.id.productListRecyclerView)
        // first throws when no child shows the text, which fails the test at the lookup.
        return (0 until list.childCount).map(list::getChildAt).first { text in texts(it) }
    }

    private fun clickIn(row: View, id: Int) {
        row.findViewById<View>(id).performClick()
        // Runs the queued main-thread work so the click's effects are visible to the next check.
        idle()
    }

    /** Waits until the navigation shows the destination and its screen is in place. */
    /** Opens the menu, then the wish list from its page's footer. */
    private fun openWishList(vararg routes: Pair<String, String>) {
        // Named argument because the first parameter keeps its default menu.
        openMenu(routes = routes)
        // Waiting for the last product makes sure the footer row is bound before row() searches
        // for it.
        await { texts(screen()).contains("Pie") }
        clickIn(row("Did not find what you want? Tell us"), R.id.footerButtonConstraintLayout)
        arrive(R.id.wishMenuFragment)
        // The wish list shows the same product list view, so the same wait confirms its rows are
        // in place.
        await { texts(screen()).contains("Pie") }
    }

    @Test
    fun menuShowsAllProductsFirstThenEachCategory() {
        openMenu()
        // The menu request carries the fridge uuid, the logged-in phone and all = false; the wish
        // list's request asks with all = true.
        val body = sent("/api2/fridge/product/menu")
        assertEquals(listOf("f-1", "380501234567", false), listOf(body["fridge"], body["phone"], body["all"]))
        await { texts(screen()).contains("Pie") }
        val tabs = view<TabLayout>(R.id.categoryTabLayout)
        assertEquals(listOf("All", "Drinks", "Food"), (0..2).map { tabs.getTabAt(it)!!.text.toString() })
        // Texts containing a colon are dropped, which leaves the names and the footer. The All
        // page lists products in menu order, Drinks before Food.
        val page = texts(screen().findViewById(R.id.productListRecyclerView))
        assertEquals(listOf("Cola", "Juice", "Soup", "Salad", "Pie", "Did not find what you want? Tell us"),
            page.filter { !it.contains(":") })
    }

    @Test
    fun productTapShowsItsDetails() {
        openMenu()
        await { texts(screen()).contains("Soup") }
        assertTrue(row("Soup").performClick())
        arrive(R.id.productDetailFragment)
        // Empty texts are dropped and the last four are kept: the name, price and weight with
        // their labels, and the description, all derived from product(3, "Soup").
        assertEquals(listOf("Soup", "Price: 13.00", "Weight: 300 g", "About Soup"),
            texts(screen()).filter { it.isNotEmpty() }.takeLast(4))
        // Going back returns to the menu, whose list must show again.
        activity.onBackPressed()
        arrive(R.id.menuFragment)
        await { texts(screen()).contains("Pie") }
    }

    @Test
    fun voteSendsPreCheckedAndChosenProducts() {
        openWishList()
        assertEquals(true, sent("/api2/fridge/product/menu", 2)["all"])
        // Juice starts checked because its voice has my = true.
        assertEquals(true, row("Juice").findViewById<CheckBox>(R.id.checkBox).isChecked)
        assertTrue("3" in texts(row("Soup"))) // its vote count
        // With Juice pre-checked and Soup checked here, the ids sent are [2,3].
        clickIn(row("Soup"), R.id.checkBox)
        click(R.id.wantButton)
        val body = sent("/api2/fridge/product/add/proposition")
        assertEquals(listOf("f-1", "380501234567", "[2,3]"), listOf(body["fridge"], body["phone"], body["product_ids"].toString()))
        arrive(R.id.wishProductResultFragment)
        assertTrue(texts().contains("Thank you! Your choice has been counted"))
        click(R.id.okButton)
        arrive(R.id.menuFragment)
        await { texts(screen()).contains("Pie") }
    }

    @Test
    fun suggestionIsSentAsTyped() {
        openWishList()
        clickIn(row("Not in the list? Write to us"), R.id.footerButtonConstraintLayout)
        arrive(R.id.wishProductMessageFragment)
        view<EditText>(R.id.messageEditText).setText("More tea")
        click(R.id.sendButton)
        val body = sent("/api2/fridge/product/add/new/proposition")
        assertEquals(listOf("f-1", "380501234567", "More tea"), listOf(body["fridge"], body["phone"], body["text"]))
        arrive(R.id.wishProductResultFragment)
        assertTrue(texts().contains("Thank you! Your message has been sent"))
    }

    @Test
    fun emptyMenuShowsEmptyState() {
        openMenu("""{"error":{"code":0,"message":""},"menu_list":[]}""")
        await { screen().findViewById<View>(R.id.emptyLayer).visibility == View.VISIBLE }
        // OK on the empty state goes back to the main screen.
        click(R.id.okButton)
        assertEquals(R.id.mainFragment, destination)
    }

    @Test
    fun voteSendsExactlyTheChosenIdsAndNothingWhenNoneIsChosen() {
        openWishList()
        // Unchecking the only pre-checked product leaves nothing chosen, so Want shows a toast and
        // sends no request.
        clickIn(row("Juice"), R.id.checkBox)
        click(R.id.wantButton)
        assertEquals("Choose at least one product", ShadowToast.getTextOfLatestToast())
        assertTrue("/api2/fridge/product/add/proposition" !in sentPaths())
        clickIn(row("Pie"), R.id.checkBox)
        clickIn(row("Cola"), R.id.checkBox)
        click(R.id.wantButton)
        // The ids follow the order the boxes were checked, Pie (5) before Cola (1), not the menu
        // order.
        assertEquals("[5,1]", sent("/api2/fridge/product/add/proposition")["product_ids"].toString())
    }

    @Test
    fun emptySuggestionIsNotSent() {
        openWishList()
        clickIn(row("Not in the list? Write to us"), R.id.footerButtonConstraintLayout)
        arrive(R.id.wishProductMessageFragment)
        click(R.id.sendButton)
        assertEquals("Write a message first", ShadowToast.getTextOfLatestToast())
        assertTrue("/api2/fridge/product/add/new/proposition" !in sentPaths())
    }

    @Test
    fun serverErrorCodeShowsItsNamedError() {
        // Code 813 shows its own named text instead of the server's "busy", and the screen stays
        // on the wish list.
        openWishList("/api2/fridge/product/add/proposition" to """{"error":{"code":813,"message":"busy"}}""")
        click(R.id.wantButton)
        await { ShadowToast.getTextOfLatestToast() == "The fridge is not available right now" }
        assertEquals(R.id.wishMenuFragment, destination)
    }
}
