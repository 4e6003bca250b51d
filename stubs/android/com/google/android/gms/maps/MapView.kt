// Plain stand-in for the Google Maps SDK's MapView, GoogleMap and camera classes (play-services-maps
// needs Google Play services, which cannot run here). It holds only what MainFragment calls: no
// tiles are fetched; the view paints a plain background and the markers' icons.
package com.google.android.gms.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val map = GoogleMap(this)
    private var destroyed = false

    // Like the real map's own controls: a view with id 1 whose parent also holds the my-location
    // button (id 2, an ImageView in a RelativeLayout), shown while the my-location layer is on.
    internal val locationButton = ImageView(context).apply { id = 2; visibility = View.GONE }

    init {
        val controls = RelativeLayout(context)
        controls.addView(View(context).apply { id = 1 }, RelativeLayout.LayoutParams(0, 0))
        controls.addView(locationButton, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            addRule(RelativeLayout.ALIGN_PARENT_END)
        })
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE0))
    }

    fun onCreate(savedInstanceState: Bundle?) {}

    /** Hands the map to the callback on the main thread, unless the view is destroyed first. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {
        destroyed = true
    }

    fun onLowMemory() {}

    override fun dispatchDraw(canvas: Canvas) {
        val target = map.cameraTarget
        if (target != null) {
            // Web-Mercator projection around the camera target, 256 px per world at zoom 0.
            val scale = 256.0 * 2.0.pow(map.cameraZoom.toDouble())
            fun x(p: LatLng) = (p.longitude / 360.0) * scale
            fun y(p: LatLng) = -ln(tan(PI / 4 + Math.toRadians(p.latitude) / 2)) / (2 * PI) * scale
            for (marker in map.markers) {
                val bitmap = marker.icon?.bitmap ?: continue
                val left = width / 2f + (x(marker.position) - x(target)).toFloat() - bitmap.width / 2f
                val top = height / 2f + (y(marker.position) - y(target)).toFloat() - bitmap.height
                canvas.drawBitmap(bitmap, left, top, null)
            }
        }
        super.dispatchDraw(canvas)
    }
}

class GoogleMap internal constructor(private val view: MapView) {

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    /** Markers in the order they were added (a test reads them here). */
    val markers = mutableListOf<Marker>()

    val uiSettings = UiSettings()

    var cameraTarget: LatLng? = null
        private set
    var cameraZoom = 2f
        private set

    private var markerClickListener: OnMarkerClickListener? = null

    /** Like the real layer, it needs a location permission: without one it throws. */
    var isMyLocationEnabled = false
        set(value) {
            if (value && listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .none { ContextCompat.checkSelfPermission(view.context, it) == PackageManager.PERMISSION_GRANTED }
            ) throw SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            field = value
            view.locationButton.visibility = if (value) View.VISIBLE else View.GONE
        }

    /** Nullable like the real method's result; this map always adds the marker. */
    fun addMarker(options: MarkerOptions): Marker? {
        val marker = Marker(options.latLng ?: throw IllegalArgumentException("no position given"), options.descriptor)
        markers.add(marker)
        view.invalidate()
        return marker
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        update.target?.let { cameraTarget = it }
        update.zoom?.let { cameraZoom = it }
        view.invalidate()
    }

    /** A tap on a marker: the listener gets it; if it does not consume it, the camera centres on it. */
    fun clickMarker(marker: Marker): Boolean {
        val consumed = markerClickListener?.onMarkerClick(marker) ?: false
        if (!consumed) moveCamera(CameraUpdateFactory.newLatLng(marker.position))
        return consumed
    }
}

class UiSettings internal constructor() {
    var isMapToolbarEnabled = true
}

class CameraUpdate internal constructor(internal val target: LatLng?, internal val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)

    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
