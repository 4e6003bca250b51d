package com.tech.neurostore.ui.settings.history.adapter

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the header of the topmost visible row pinned to the top of the list. When the next header
 * row reaches the pinned one, it pushes the pinned header up and out.
 */
class StickyHeaderItemDecoration(
    @Suppress("UNUSED_PARAMETER") recyclerView: RecyclerView,
    private val listener: StickyHeaderInterface
) : RecyclerView.ItemDecoration() {

    interface StickyHeaderInterface {
        /**
         * Position of the header the item belongs to, or null when it has none.
         */
        fun getHeaderPositionForItem(itemPosition: Int): Int?

        /**
         * Layout resource of the header view.
         */
        fun getHeaderLayout(headerPosition: Int): Int

        fun bindHeaderData(header: View, headerPosition: Int)

        fun isHeader(itemPosition: Int): Boolean
    }

    /**
     * Header views inflated once per layout and re-bound for each draw.
     */
    private val headerViews = mutableMapOf<Int, View>()

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val topChild = parent.getChildAt(0) ?: return
        val topChildPosition = parent.getChildAdapterPosition(topChild)
        if (topChildPosition == RecyclerView.NO_POSITION) return
        val headerPosition = listener.getHeaderPositionForItem(topChildPosition) ?: return

        val header = getHeaderView(parent, headerPosition)
        val headerHeight = header.height

        // The next header row inside the pinned header's area pushes it up.
        var offset = 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position <= headerPosition) continue
            if (listener.isHeader(position) && child.top > 0 && child.top < headerHeight) {
                offset = child.top - headerHeight
                break
            }
        }

        c.save()
        c.translate(parent.paddingLeft.toFloat(), offset.toFloat())
        header.draw(c)
        c.restore()
    }

    private fun getHeaderView(parent: RecyclerView, headerPosition: Int): View {
        val layoutRes = listener.getHeaderLayout(headerPosition)
        val header = headerViews.getOrPut(layoutRes) {
            LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        }
        listener.bindHeaderData(header, headerPosition)
        measureHeader(parent, header)
        return header
    }

    /**
     * The view is never attached, so it is measured and laid out by hand to the list's width.
     */
    private fun measureHeader(parent: RecyclerView, header: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val childWidthSpec = ViewGroup.getChildMeasureSpec(
            widthSpec, parent.paddingLeft + parent.paddingRight, header.layoutParams.width
        )
        val childHeightSpec = ViewGroup.getChildMeasureSpec(
            heightSpec, parent.paddingTop + parent.paddingBottom, header.layoutParams.height
        )
        header.measure(childWidthSpec, childHeightSpec)
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
    }
}
