/*
 * Gson-mapped card record that also implements Parcelable by hand. writeToParcel and
 * createFromParcel must keep one field order: id, status, name, description, pan, then isFavorite.
 */
package com.tech.neurostore.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ItemTokenCard(
    @SerializedName("uuid") val id: String,
    @SerializedName("status") val status: Int,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("pan") val pan: String,
    var isFavorite: Boolean = false
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(status)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(pan)
        // The Boolean is written as 1 or 0, and createFromParcel reads any non-zero int back as
        // true.
        parcel.writeInt(if (isFavorite) 1 else 0)
    }

    override fun describeContents(): Int = 0
    companion object CREATOR : Parcelable.Creator<ItemTokenCard> {
        /**
         * Each !! on readString throws if the parcel holds a null string at that position.
         */
        override fun createFromParcel(parcel: Parcel): ItemTokenCard = ItemTokenCard(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<ItemTokenCard?> = arrayOfNulls(size)
    }
}
