/*
 * Shows certificates in a RecyclerView, one row per item, with the certificate's slug as the row
 * text, and passes a tapped row's certificate to an optional callback. The adapter keeps its own
 * list. setData replaces that list in full and redraws every row. Each bind attaches a click
 * listener that holds that row's certificate.
 */
package com.tech.neurostore.ui.settings.certificate.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.tech.neurostore.R
import com.tech.neurostore.data.network.respopses.CertificateInfo

import kotlinx.android.synthetic.main.certificate_list_item.view.*

class CertificateListAdapter : RecyclerView.Adapter<CertificateListAdapter.ViewHolder>() {

    private val TAG = CertificateListAdapter::class.simpleName
    private val certificateList = mutableListOf<CertificateInfo>()
    // The callback is read when a tap happens, not when the row is bound, so setting it after rows
    // exist still works. While it is null, taps do nothing.
    var onItemClick: ((CertificateInfo) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.certificate_list_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(certificateList[position])
    }

    override fun getItemCount(): Int {
        return certificateList.size
    }

    internal fun setData(newList: List<CertificateInfo>) {
        // Clearing first makes this a full replacement, so passing an empty list empties the
        // adapter.
        certificateList.clear()
        certificateList.addAll(newList)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(certificate: CertificateInfo) {
            itemView.apply {
                nameTextView.text = certificate.slug
                setOnClickListener {
                    onItemClick?.invoke(certificate)
                }
            }
        }

    }
}
