/*
 * Voice pairs a count with an isMy flag that Gson fills from the JSON keys count and my, and
 * writes itself into a Parcel by hand.
 */
package com.tech.neurostore.data.network.respopses

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Voice(

    @SerializedName("count")
        val count: Int,

    @SerializedName("my")
        val isMy: Boolean
): Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(count)
        // The Boolean is stored as an Int, 1 for true and 0 for false.
        out.writeInt(if (isMy) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android framework can find it as the static Parcelable field.
     */
    companion object CREATOR : Parcelable.Creator<Voice> {
        override fun createFromParcel(parcel: Parcel): Voice {
            // Reads the fields in the order writeToParcel wrote them; any nonzero Int becomes
            // true.
            return Voice(parcel.readInt(), parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<Voice?> {
            return arrayOfNulls(size)
        }
    }
}
