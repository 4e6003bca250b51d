/*
 * Wraps an item view for RecyclerView without holding any view references of its own.
 */
package com.tech.neurostore.ui.wallet.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class UniversalViewHolder(view: View) : RecyclerView.ViewHolder(view)
