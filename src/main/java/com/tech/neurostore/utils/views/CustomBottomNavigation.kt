/*
 * Bottom navigation bar inflated from a layout, with a scanner button and two tabs, Main and
 * Settings. Every click is forwarded to the one registered NavigationClickListener. Tab clicks
 * then also call updateItemState, which stores the choice in curentItem and recolors text and
 * icons: the chosen tab gets the active color and the other tab the inactive one. The same method
 * paints the initial MAIN state during construction, and outside code can also call it to sync the
 * bar.
 */
package com.tech.neurostore.utils.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.tech.neurostore.R

class CustomBottomNavigation @JvmOverloads constructor(
    context: Context,  attributeSet: AttributeSet? = null,  defStyleAttr: Int = 0,
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    private var navigationClickListener: NavigationClickListener? = null

    /**
     * Backing value for selectedItem. It starts as MAIN, which init paints before any click.
     */
    private var curentItem = SelectedItem.MAIN

    /**
     * Anyone can read this, but only the class can set it, so outside code changes the selection
     * through updateItemState, which also recolors.
     */
    var selectedItem: SelectedItem
        get() {
            return curentItem
        }
        private set(value) {
            curentItem = value
        }

    init {
        inflate(context, R.layout.bottom_navigation_view, this)

        initRes()
        initClicks()
    }

    private fun initRes() {
        updateItemState(curentItem)
    }

    private fun initClicks() {
        // The scanner button only notifies the listener. It changes neither the selection nor the
        // colors.
        findViewById<FrameLayout>(R.id.scannerButton).setOnClickListener {
            navigationClickListener?.onNavigationClick(it)
        }
        // Main
        findViewById<LinearLayout>(R.id.navigationMainButton).setOnClickListener {
            // The listener runs before the recolor, so during the callback selectedItem still
            // holds the previous tab.
            navigationClickListener?.onNavigationClick(it)
            updateItemState(SelectedItem.MAIN)
        }

        // Settings
        findViewById<LinearLayout>(R.id.navigationSettingsButton).setOnClickListener {
            navigationClickListener?.onNavigationClick(it)
            updateItemState(SelectedItem.SETTINGS)
        }
    }

    fun setNavigationClickListener(navigationClickListener: NavigationClickListener) {
        this.navigationClickListener = navigationClickListener
    }

    /**
     * Stores the new item and repaints both tabs. Calling it with the current item just repaints
     * the same colors.
     */
    fun updateItemState(selectedItem: SelectedItem) {
        this.selectedItem = selectedItem
        when (selectedItem) {
            SelectedItem.MAIN -> {
                selectedMain()
            }
            SelectedItem.SETTINGS -> {
                selectedSettings()
            }
        }
    }

    private fun selectedMain() {
        // The text color comes from resources.getColor with a null theme, and the icon tint comes
        // from ContextCompat.getColor. Both read the same color resource.
        findViewById<TextView>(R.id.mainTextView).setTextColor(resources.getColor(R.color.colorTextBottomNavigationActive, null))
        findViewById<ImageView>(R.id.mainImageView).drawable.let {
            DrawableCompat.setTint(
                it, ContextCompat.getColor(context, R.color.colorTextBottomNavigationActive)
            )
        }

        findViewById<TextView>(R.id.settingsTextView).setTextColor(resources.getColor(R.color.colorTextBottomNavigationNonActive, null))
        findViewById<ImageView>(R.id.settingsImageView).drawable.let {
            DrawableCompat.setTint(
                it, ContextCompat.getColor(context, R.color.colorTextBottomNavigationNonActive)
            )
        }
    }

    private fun selectedSettings() {
        findViewById<TextView>(R.id.settingsTextView).setTextColor(resources.getColor(R.color.colorTextBottomNavigationActive, null))
        findViewById<ImageView>(R.id.settingsImageView).drawable.let {
            DrawableCompat.setTint(
                it, ContextCompat.getColor(context, R.color.colorTextBottomNavigationActive)
            )
        }

        findViewById<TextView>(R.id.mainTextView).setTextColor(resources.getColor(R.color.colorTextBottomNavigationNonActive, null))
        findViewById<ImageView>(R.id.mainImageView).drawable.let {
            DrawableCompat.setTint(
                it, ContextCompat.getColor(context, R.color.colorTextBottomNavigationNonActive)
            )
        }
    }

    /**
     * Each value has its own branch in updateItemState, so a new tab needs a branch and a
     * recoloring method there.
     */
    enum class SelectedItem {
        MAIN, SETTINGS
    }

    /**
     * Receives the clicked view itself, so implementations tell the buttons apart by view id.
     */
    interface NavigationClickListener {
        fun onNavigationClick(view: View)
    }
}
