// Plain stand-in for the Google Maps SDK's model classes (LatLng, Marker, MarkerOptions,
// BitmapDescriptor and its factory), with only the members MainFragment calls.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor internal constructor(internal val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    internal var latLng: LatLng? = null
    internal var descriptor: BitmapDescriptor? = null

    fun position(latLng: LatLng): MarkerOptions = apply { this.latLng = latLng }

    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { descriptor = icon }
}

class Marker internal constructor(val position: LatLng, var icon: BitmapDescriptor?) {
    var tag: Any? = null
}
