/*
 * Wraps osmdroid for the app's map screens. init sets global osmdroid configuration once, and
 * create builds a map view with OSM tiles and pinch zoom. line and dotMarker make styled overlays.
 * gateLine reuses one Polyline, either redrawing it between a gate's two ends or clearing it. fit
 * and centerOnLastKnown move the camera. fit waits for the first layout when the view has no size
 * yet.
 */
package com.mivenix

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** OpenStreetMap helpers built on osmdroid. */
object MapKit {
    /** Configures osmdroid's user agent and storage paths. */
    fun init(ctx: Context) {
        Configuration.getInstance().apply {
            // Tile servers receive the package name as the identifying user agent.
            userAgentValue = ctx.packageName
            osmdroidBasePath = File(ctx.filesDir, "osmdroid")
            osmdroidTileCache = File(ctx.cacheDir, "osmdroid-tiles")
        }
    }

    fun create(ctx: Context): MapView = MapView(ctx).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        minZoomLevel = 3.0
        controller.setZoom(16.0)
    }

    fun gp(l: LatLon): GeoPoint = GeoPoint(l.lat, l.lon)

    fun line(map: MapView, color: Int, widthDp: Int): Polyline =
        Polyline(map).apply {
            outlinePaint.color = color
            // Width is given in dp and converted to pixels for the current screen density.
            outlinePaint.strokeWidth = map.context.dp(widthDp).toFloat()
            outlinePaint.strokeCap = Paint.Cap.ROUND
            // Replaces the default click handling; the tap is not consumed.
            setOnClickListener { _, _, _ -> false }
        }

    fun gateLine(map: MapView, g: Gate?, line: Polyline) {
        // An empty point list clears the line, so a null gate hides it without removing the
        // overlay.
        line.setPoints(if (g == null) emptyList() else listOf(gp(g.a), gp(g.b)))
    }

    /** A small dot marker: a coloured circle with a white ring, anchored at its centre. */
    fun dotMarker(map: MapView, color: Int): Marker {
        // The bitmap is an 18dp square. At density 2 that is 36px, so the outer white circle has
        // radius 18px.
        val d = map.context.dp(18)
        val bmp = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.WHITE; c.drawCircle(d / 2f, d / 2f, d / 2f, p)
        // The coloured circle is 3dp smaller in radius, leaving a 3dp white ring. At density 2 the
        // inner radius is 18 - 6 = 12px.
        p.color = color; c.drawCircle(d / 2f, d / 2f, d / 2f - map.context.dp(3), p)
        return Marker(map).apply {
            icon = BitmapDrawable(map.context.resources, bmp)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            // Returning true consumes the tap, so it doesn't reach the map behind the marker.
            setOnMarkerClickListener { _, _ -> true }
        }
    }

    /** Fit the camera to a set of points, else just centre. No-op if empty. */
    fun fit(map: MapView, pts: List<LatLon>) {
        if (pts.isEmpty()) return
        fun doFit() {
            // Identical points give a zero-size bounding box, so they are treated as a single
            // point.
            val allSame = pts.all { it == pts[0] }
            if (pts.size == 1 || allSame) {
                map.controller.setZoom(17.0); map.controller.setCenter(gp(pts[0]))
            } else {
                val gps = pts.map { gp(it) }
                // The box is scaled by 1.3 so points aren't on the edge; false applies it without
                // animation.
                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(gps).increaseByScale(1.3f), false)
            }
        }
        // Fit now if the view has a size, else on first layout.
        if (map.width > 0) doFit() else map.addOnFirstLayoutListener { _, _, _, _, _ -> doFit() }
    }

    /** Centre the map on the last known location, if we have permission and a fix. */
    @SuppressLint("MissingPermission")
    fun centerOnLastKnown(ctx: Context, map: MapView) {
        try {
            val lm = ctx.getSystemService(LocationManager::class.java)
            // A GPS fix is preferred; the network provider is only used when GPS has none.
            val loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (loc != null) {
                map.controller.setZoom(16.0)
                map.controller.setCenter(GeoPoint(loc.latitude, loc.longitude))
            }
        } catch (e: SecurityException) { /* no location permission */ }
    }
}
