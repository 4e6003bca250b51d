package com.tech.neurostore.ui.menu.adapter

/**
 * [ItemFooter] - last row of a product list (button)
 *
 * @property title button text
 */
data class ItemFooter(val title: String)
