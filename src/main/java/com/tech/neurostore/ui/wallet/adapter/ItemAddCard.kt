package com.tech.neurostore.ui.wallet.adapter

/**
 * [ItemAddCard] - класс списка карт да добавления (кнопка)
 *
 * @property header заголовок для кнопки
 */
data class ItemAddCard(val header: String)
