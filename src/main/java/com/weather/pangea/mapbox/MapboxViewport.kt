package com.weather.pangea.mapbox

import android.content.Context
import com.mapbox.maps.CameraState
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.RasterTile
import com.weather.pangea.core.Disposable
import com.weather.pangea.core.EventSource
import com.weather.pangea.core.Point
import com.weather.pangea.core.Stack
import com.weather.pangea.core.createEventSource
import com.weather.pangea.data.DataTile
import com.weather.pangea.geography.GeoBounds
import com.weather.pangea.geography.GeoPoint
import com.weather.pangea.geography.MercatorProjection
import com.weather.pangea.geography.TileScheme
import com.weather.pangea.layer.Layer
import com.weather.pangea.layer.overlay.ShapeAdapter
import com.weather.pangea.map.MapRegion
import com.weather.pangea.time.Animator
import com.weather.pangea.visual.Image
import kotlin.math.round

/**
 * The engine's side of a [map]: the layers on it, its images, its camera and the animator that the
 * layers follow.
 *
 * Layers pushed onto [layers] are put on the map at their place in the stack, and taken off when
 * they leave it. Screen sizes are in pixels; the map's zoom counts density-independent pixels.
 */
class MapboxViewport(val context: Context, val map: MapboxMap) : AbstractMapboxViewport(), Disposable {
    /** The layers on the map, from bottom to top. */
    val layers = Stack()

    /**
     * Images are added to and removed from the map's style directly.
     */
    val images = MapImages(map)

    /** The time the layers show. */
    val animator = Animator()

    private val zoomedSource = createEventSource<Double>()
    private val regionChangedSource = createEventSource<MapRegion>()

    /** Fires with the new zoom level whenever the camera's zoom changes. */
    val zoomed: EventSource<Double> get() = zoomedSource

    /** Fires with the new region whenever the region in view changes. */
    val regionChanged: EventSource<MapRegion> get() = regionChangedSource

    override val zoomLevel: Double get() = map.cameraState.zoom

    val center: GeoPoint
        get() = GeoPoint(GeoPoint.normalizeLongitude(map.cameraState.longitude), map.cameraState.latitude)

    /**
     * The ground in view. A view wider than the world shows every longitude; one that crosses the
     * antimeridian has its west or east past ±180.
     */
    override val bounds: GeoBounds
        get() {
            // World and center are in density-independent pixels, so the screen's pixel size is
            // divided by density below.
            val worldSize = worldSize
            val center = centerPixel()
            // Capping at half the world keeps west and east at most one world apart. At zoom 1 the
            // world is 512 wide. A 1080-pixel screen at density 2 is 540 wide, giving a half of
            // 270, capped to 256. Centered on longitude 0, this spans −180 to 180.
            val halfWidth = (map.width / density / 2).coerceAtMost(worldSize / 2)
            val halfHeight = map.height / density / 2
            return GeoBounds(
                west = MercatorProjection.fractionToLongitude((center.x - halfWidth) / worldSize),
                south = MercatorProjection.fractionToLatitude((center.y + halfHeight) / worldSize),
                east = MercatorProjection.fractionToLongitude((center.x + halfWidth) / worldSize),
                north = MercatorProjection.fractionToLatitude((center.y - halfHeight) / worldSize)
            )
        }

    val region: MapRegion get() = MapRegion(zoomLevel, bounds)

    override var isDisposed: Boolean = false
        private set

    /**
     * Taken at construction, so the first camera event is compared with the region at that moment.
     */
    private var lastRegion = region
    /**
     * Kept in a field so that dispose removes the very listener that was added.
     */
    private val cameraListener: () -> Unit = ::onCameraChanged
    private val stackSubscriptions = listOf(
        layers.added.subscribe { entries ->
            entries.forEach {
                // The style layer is made at the layer's stack index before addTo. This lets the
                // layer's onAdd set properties and tiles on it.
                map.style.addStyleLayer(it.id, (it.item as Layer).styleLayerType, it.index)
                it.item.addTo(this)
            }
        },
        layers.removed.subscribe { entries ->
            entries.forEach {
                (it.item as Layer).removeFromViewport()
                // The reverse of adding: the layer leaves the viewport before its style layer is
                // deleted.
                map.style.removeStyleLayer(it.id)
            }
        }
    )

    init {
        // Registered after the fields above are set, because onCameraChanged reads lastRegion.
        map.addOnCameraChangeListener(cameraListener)
    }

    /**
     * Moves the camera to look at [center] from [zoomLevel].
     */
    fun moveCamera(center: GeoPoint, zoomLevel: Double) {
        // CameraState takes latitude before longitude.
        map.setCamera(CameraState(center.latitude, center.normalizeLongitude(), zoomLevel))
    }

    /**
     * The screen pixel of [point], measured from the map's top-left corner; of the point's copies
     * around the world, the one nearest the center is taken.
     */
    fun screenPointOf(point: GeoPoint): Point {
        val worldSize = worldSize
        val pixel = MercatorProjection.convertToPixelWithWidth(point, worldSize)
        val center = centerPixel()
        // Brings dx within half a world of the center. In a 512-wide world, dx 400 becomes 400 −
        // 512 = −112, the copy just left of center.
        val dx = (pixel.x - center.x).let { it - worldSize * round(it / worldSize) }
        // World pixels are density-independent; multiplying by density gives screen pixels.
        return Point(map.width / 2.0 + dx * density, map.height / 2.0 + (pixel.y - center.y) * density)
    }

    /**
     * The place shown at the screen pixel [point], measured from the map's top-left corner.
     */
    fun geoPointAt(point: Point): GeoPoint {
        val worldSize = worldSize
        val center = centerPixel()
        // The inverse of screenPointOf: screen offsets are divided by density to get world pixels.
        val x = center.x + (point.x - map.width / 2.0) / density
        val y = center.y + (point.y - map.height / 2.0) / density
        return GeoPoint(
            GeoPoint.normalizeLongitude(MercatorProjection.fractionToLongitude(x / worldSize)),
            MercatorProjection.fractionToLatitude(y / worldSize)
        )
    }

    internal fun createShapeAdapter(layerId: String): ShapeAdapter = MapboxShapeAdapter(layerId, map.style)

    /**
     * Hands a layer's loaded tiles to the map, with TMS rows turned back to rows from the top.
     */
    internal fun renderRasterTiles(layerId: String, tiles: List<DataTile>) {
        map.style.setLayerTiles(layerId, tiles.map {
            // TMS rows count from the bottom. At z 3 there are 8 rows, so TMS row 1 is row 6 from
            // the top.
            val y = if (it.tileScheme == TileScheme.TMS) (1 shl it.z) - 1 - it.y else it.y
            RasterTile(it.x, y, it.z, it.bytes)
        })
    }

    internal fun setLayerProperty(layerId: String, name: String, value: Any) {
        map.style.setStyleLayerProperty(layerId, name, value)
    }

    /**
     * Takes every layer off the map and stops the animator.
     */
    override fun dispose() {
        // Repeat calls do nothing.
        if (isDisposed) return
        isDisposed = true
        // Camera events stop first, so none reach layers that are being taken off.
        map.removeOnCameraChangeListener(cameraListener)
        layers.dispose()
        // The stack subscriptions stay live through layers.dispose, so the removals it reports
        // still take each layer off the map.
        stackSubscriptions.forEach { it.dispose() }
        animator.stop()
        zoomedSource.complete()
        regionChangedSource.complete()
    }

    private fun onCameraChanged() {
        val region = region
        // Camera events that leave the zoom and bounds unchanged fire nothing.
        if (region == lastRegion) return
        val zoomChanged = region.zoomLevel != lastRegion.zoomLevel
        lastRegion = region
        regionChangedSource.trigger(region)
        // zoomed fires only when the zoom differs, and always after regionChanged.
        if (zoomChanged) zoomedSource.trigger(region.zoomLevel)
    }

    private val density: Double get() = context.resources.displayMetrics.density.toDouble()

    /**
     * The world's width in density-independent pixels at the current zoom.
     */
    private val worldSize: Double get() = MercatorProjection.calculateSize(zoomLevel).width

    private fun centerPixel(): Point = MercatorProjection.convertToPixelWithWidth(center, worldSize)

    companion object {
        /** The renderer's kind for raster layers. */
        const val RASTER_LAYER = "raster"

        /** The renderer's kind for layers of overlays. */
        const val SHAPE_LAYER = "shape"

        /** Layer property: the opacity of a raster layer (Double). */
        const val OPACITY = "opacity"

        /** Layer property: whether a layer's images may overlap (Boolean). */
        const val IMAGE_OVERLAP = "image-overlap"
    }
}

/**
 * The images that markers can show, by id.
 */
class MapImages internal constructor(private val map: MapboxMap) {
    /** Adds [image] under [id], replacing any image with that id. */
    fun add(id: String, image: Image) {
        map.style.addStyleImage(id, image.bitmap)
    }

    fun remove(id: String) {
        map.style.removeStyleImage(id)
    }
}
