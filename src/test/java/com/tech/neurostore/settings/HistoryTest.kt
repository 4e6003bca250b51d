/*
 * Checks the transaction history and payment screens against queued server pages. entry and page
 * build history JSON, history queues pages, opens the screen from settings and waits for the first
 * request, and payment taps a row by adapter position to open its details. Item counts include one
 * date header per distinct day, which is why three entries over two days give five items.
 * Returning from a payment reloads the list from page 1, so tests queue that page again.
 */
package com.tech.neurostore.settings

import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.tech.neurostore.R
import com.tech.neurostore.ui.settings.history.adapter.HistoryAdapter
import com.tech.neurostore.ui.settings.history.adapter.HistoryPaymentAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HistoryTest : ServerAppTest() {

    /**
     * day fills the day of the date string, and entries with the same day fall under one header.
     * status defaults to 1, and 2 is shown as failed in the test below.
     */
    private fun entry(id: Int, day: Int, status: Int = 1) =
        """{"id":$id,"status":$status,"amount":1250,"date":"$day-09-2021 12:00","fridge":{"token":"f","name":"Fridge $id","logo":""}}"""

    /**
     * The screen asks for the next page only while currentPage is below lastPage.
     */
    private fun page(current: Int, last: Int, entries: List<String>) =
        """{"error":{"code":0,"message":""},"currentPage":$current,"lastPage":$last,"data":[${entries.joinToString(",")}]}"""

    /**
     * A getter, so every use finds the list on the screen shown now.
     */
    private val recycler get() = view<RecyclerView>(R.id.historyRecycler)

    private fun history(vararg pages: String) {
        answer("/api2/transaction/history", *pages)
        settings()
        tap(view(R.id.settingsHistoryTextView))
        // Waits for both the destination and the first request, so body() reads page 1's call.
        await { destination == R.id.historyTransactionFragment && sent("/api2/transaction/history").isNotEmpty() }
        idle()
    }

    /** Opens the payment at the adapter position, as a tap on its row. */
    private fun payment(position: Int) {
        tap(recycler.findViewHolderForAdapterPosition(position)!!.itemView)
        await { destination == R.id.historyPaymentFragment }
        idle()
    }

    @Test
    fun historyShowsEntriesUnderTheirDateHeaders() {
        history(page(1, 1, listOf(entry(1, 15), entry(2, 15), entry(3, 16))))
        assertEquals(1, body("/api2/transaction/history").getInt("page"))
        // Three entries and two date headers give five items.
        assertEquals(5, recycler.adapter!!.itemCount)
        assertTrue(texts().containsAll(listOf("15.09.2021", "Fridge 1", "Fridge 2", "16.09.2021", "Fridge 3")))
    }

    @Test
    fun historyAsksTheNextPageOnlyUntilTheLastPage() {
        // Three pages are queued: page 1 of 2, page 2 of 2, then page 1 again for the reload after
        // returning from an entry.
        val first = page(1, 2, (1..10).map { entry(it, 15) })
        history(first, page(2, 2, (11..20).map { entry(it, 16) }), first)
        // Scrolling to the end asks for page 2. Its 10 entries on a second day, plus page 1's 10
        // and two headers, make 22 items.
        recycler.scrollBy(0, 100000)
        await { sent("/api2/transaction/history").size == 2 }
        assertEquals(2, body("/api2/transaction/history").getInt("page"))
        idle()
        assertEquals(22, recycler.adapter!!.itemCount)
        // Another scroll after the last page sends nothing, so the count stays at 2.
        recycler.scrollBy(0, 100000)
        idle()
        assertEquals(2, sent("/api2/transaction/history").size)

        // Back from an entry the list starts again from page 1, with no page twice.
        payment(21)
        activity.onBackPressed()
        await { destination == R.id.historyTransactionFragment && sent("/api2/transaction/history").size == 3 }
        idle()
        assertEquals(1, body("/api2/transaction/history").getInt("page"))
        // Only page 1 shows again: 10 entries plus one header make 11.
        assertEquals(11, recycler.adapter!!.itemCount)
    }

    @Test
    fun rowTappedRightAfterAPageIsAddedOpensItsEntry() {
        history(page(1, 1, listOf(entry(7, 15))))
        (recycler.adapter as HistoryAdapter).setData(emptyList()) // rows wait for the next layout
        // Child 0 is the date header, so child 1 is entry 7. The tap still opens it even though
        // setData has just replaced the data.
        tap(recycler.getChildAt(1))
        assertEquals(7, body("/api2/transaction/getDetails").getInt("id"))
    }

    @Test
    fun failedPaymentAsksNoReceiptWhileAPaidOneShowsAndOpensThem() {
        // The failed entry 8 is at position 1 after the header and entry 7 at position 2. The page
        // is queued twice for the reload after going back.
        val both = page(1, 1, listOf(entry(8, 15, status = 2), entry(7, 15)))
        history(both, both)
        payment(1)
        // A failed payment shows the capitalized failure status and sends no details request.
        assertTrue(texts().contains(context.getString(R.string.transaction_status_failure).capitalize()))
        assertTrue(sent("/api2/transaction/getDetails").isEmpty())
        activity.onBackPressed()
        await { destination == R.id.historyTransactionFragment && sent("/api2/transaction/history").size == 2 }
        idle()

        // Two receipts are answered, one with a link and one with null.
        answer("/api2/transaction/getDetails", """{"error":{"code":0,"message":""},"transactions_list":[
            {"id":1,"status":1,"amount":1250,"date":"15-09-2021","receipt":"https://receipts.example/1"},
            {"id":2,"status":1,"amount":300,"date":"15-09-2021","receipt":null}]}""")
        payment(2)
        assertEquals(7, body("/api2/transaction/getDetails").getInt("id"))
        await { texts().contains("https://receipts.example/1") }
        tap(view<RecyclerView>(R.id.receiptListRecyclerView).getChildAt(0))
        val opened = shadowOf(activity).nextStartedActivity
        // Tapping the linked receipt row opens its link with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://receipts.example/1", opened.action to opened.data.toString())

        // The receipt row's view, reused for the row without a receipt, opens nothing.
        val receipts = view<RecyclerView>(R.id.receiptListRecyclerView)
        val adapter = receipts.adapter as HistoryPaymentAdapter
        // Binds one holder to the linked receipt and then to the null one, so a click listener
        // left over from the first bind must not open anything.
        val row = adapter.onCreateViewHolder(receipts, 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        row.itemView.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun wrongSumReportGoesToTheSinkThenTheResultScreen() {
        history(page(1, 1, listOf(entry(7, 15))))
        payment(1)
        tap(view(R.id.wrongSumButton))
        await { destination == R.id.supportHistoryFragment }
        idle()
        view<EditText>(R.id.messageEditText).setText("Charged twice")
        tap(view(R.id.contactMeButton))
        await { sent("/sendMessage").isNotEmpty() && destination == R.id.b2BResultFragment }
        // The report goes to /sendMessage as a text query. It holds a fixed header and type label,
        // then the stored phone and the typed text, one per line.
        assertEquals("*Заявка из приложения*\n*Тип:* Ошибка в заказе\n*Номер:* 380501234567\n*Сообщение:* Charged twice",
            sent("/sendMessage").single().requestUrl!!.queryParameter("text"))
        idle()
        tap(view(R.id.okButton))
        await { destination == R.id.settingsFragment }
    }
}
