package io.brideria.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.View
import com.sun.jna.Pointer
import io.brideria.NativeEngine
import io.brideria.ShutdownSafeExecutor
import io.brideria.bridge.CoursewareRead
import io.brideria.bridge.ViewportCoords
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns scene frames into bitmaps for the host view. prepareFrame hands frames to one background
 * thread, which rasterizes vector content through NativeEngine. For non-transient frames that
 * thread also composites the background, dot grid, courseware pages and image shapes beneath the
 * vector raster, then posts the finished bitmap to the main thread. render draws the latest full
 * composite and then any transient overlay on top. The destroyed flag and a generation counter,
 * checked on the main thread before publishing, make results that arrive after destroy get
 * recycled instead of shown.
 */
class SharedRasterRenderer(
    private val host: View,
    private val imageCache: ImageCache,
    private val onSceneGap: (Long, Long) -> Unit = { _, _ -> },
    /**
     * Neighbor pages to prefetch behind the active SVG page. `1` = next page only,
     * `0` = no neighbor prefetch, otherwise next, previous and the page after next.
     */
    private val preloadDepth: Int = 2,
    private val onCoursewarePainted: () -> Unit = {},
) {
    // Device pixel ratio of the frame being composited, clamped to at least 1. drawCourseware
    // reads it when sizing SVG raster targets, so compileFrame must set it before the layers are
    // drawn.
    private var dpr: Float = 1f
    // Native scene-retention handle that materialize uses to expand frames into full scenes.
    // destroy frees it and sets it to null, after which materialize returns frames unchanged.
    private var retentionHandle: Pointer? = NativeEngine.sceneRetentionCreate()
    // Holds keys of the form url|quality|WxH that were already passed to
    // imageCache.acknowledgeDrawable, so each combination is reported only once per renderer.
    private val acknowledgedCoursewareUrls: MutableSet<String> = mutableSetOf()
    // Last raster target key (WxH) per courseware URL.
    private val coursewareTargetKeys = HashMap<String, String>()
    // Bitmap filtering is used only when the courseware raster is sharp enough. Lower-resolution
    // rasters are drawn with a null paint.
    private val coursewareBitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    // Finished packets are swapped into preparedPacket and transientPacket only inside blocks
    // posted to this main-thread handler.
    private val mainHandler = Handler(Looper.getMainLooper())
    private var rerasterRunnable: Runnable? = null
    // Holds only the newest growing target. A later zoom-in overwrites it before the debounced
    // task runs, so only the last target is loaded.
    private val pendingReraster = AtomicReference<RerasterJob?>(null)

    // A shape whose bounds can't be computed counts as visible, so unknown or incomplete shapes
    // are never culled.
    private fun shapeIntersects(shape: JSONObject, visible: RectF): Boolean {
        val box = shapeBounds(shape) ?: return true
        return RectF.intersects(box, visible)
    }

    // Estimates a world-space box for culling, padded for stroke width. Returns null for unknown
    // types or missing geometry.
    private fun shapeBounds(shape: JSONObject): RectF? {
        when (shape.optString("type")) {
            "line" -> {
                val start = shape.optJSONObject("start") ?: return null
                val end = shape.optJSONObject("end") ?: return null
                val style = shape.optJSONObject("style")
                // Lines get a wide pad of four times the stroke width, with a minimum of 12. For
                // example, width 5 gives 20 and width 1 gives 12.
                val pad = maxOf((style?.optDouble("width", 1.0) ?: 1.0).toFloat() * 4f, 12f)
                return RectF(
                    minOf(start.optDouble("x"), end.optDouble("x")).toFloat() - pad,
                    minOf(start.optDouble("y"), end.optDouble("y")).toFloat() - pad,
                    maxOf(start.optDouble("x"), end.optDouble("x")).toFloat() + pad,
                    maxOf(start.optDouble("y"), end.optDouble("y")).toFloat() + pad,
                )
            }
            "path" -> {
                // Tapered strokes use their filled outline when it has points, and otherwise fall
                // back to the centre-line points.
                val points = if (shape.optBoolean("stroke_taper")) {
                    shape.optJSONArray("outline")?.takeIf { it.length() > 0 } ?: shape.optJSONArray("points")
                } else {
                    shape.optJSONArray("points")
                }
                val style = shape.optJSONObject("style")
                val lineWidth = (style?.optDouble("width", 1.0) ?: 1.0).toFloat()
                return pointsBounds(points, lineWidth)
            }
            "text" -> {
                val origin = shape.optJSONObject("position") ?: return null
                val style = shape.optJSONObject("style") ?: return null
                val fontSize = style.optDouble("font_size", 16.0).toFloat()
                val content = shape.optString("content")
                val lines = content.split('\n')
                val maxChars = lines.maxOfOrNull { it.length } ?: 1
                // Width is approximated as 0.65 em per character of the longest line. For example,
                // font size 20 with "hello\nhi" gives 20*5*0.65 = 65 wide and 20*2*1.0 = 40 high.
                // Empty content splits into one empty line, and max(1, …) keeps the box one
                // character wide.
                val width = fontSize * max(1, maxChars) * 0.65f
                val height = fontSize * max(1, lines.size) * style.optDouble("line_height", 1.0).toFloat()
                return RectF(
                    origin.optDouble("x").toFloat(),
                    origin.optDouble("y").toFloat(),
                    origin.optDouble("x").toFloat() + width,
                    origin.optDouble("y").toFloat() + height,
                )
            }
            "ellipse", "rect", "image" -> {
                val bounds = shape.optJSONObject("bounds") ?: return null
                val stroke = shape.optJSONObject("style")?.optJSONObject("stroke")
                // The pad is half the stroke width plus 8. For example, stroke 4 gives 10 on each
                // side, and no stroke gives 8.
                val pad = (stroke?.optDouble("width", 0.0)?.toFloat() ?: 0f) / 2f + 8f
                return RectF(
                    bounds.optDouble("x").toFloat() - pad,
                    bounds.optDouble("y").toFloat() - pad,
                    (bounds.optDouble("x") + bounds.optDouble("width")).toFloat() + pad,
                    (bounds.optDouble("y") + bounds.optDouble("height")).toFloat() + pad,
                )
            }
            else -> return null
        }
    }

    private fun pointsBounds(points: JSONArray?, lineWidth: Float): RectF? {
        if (points == null || points.length() == 0) return null
        // A non-object first entry yields null even if later entries are valid. Later non-object
        // entries are skipped.
        val first = points.optJSONObject(0) ?: return null
        var minX = first.optDouble("x").toFloat()
        var minY = first.optDouble("y").toFloat()
        var maxX = minX
        var maxY = minY
        for (i in 1 until points.length()) {
            val p = points.optJSONObject(i) ?: continue
            val x = p.optDouble("x").toFloat()
            val y = p.optDouble("y").toFloat()
            minX = minOf(minX, x)
            minY = minOf(minY, y)
            maxX = maxOf(maxX, x)
            maxY = maxOf(maxY, y)
        }
        // For example, lineWidth 2 pads each side by 9.
        val pad = lineWidth / 2f + 8f
        return RectF(minX - pad, minY - pad, maxX + pad, maxY + pad)
    }

    // Expands the frame against the natively retained scene and returns the result. Transient
    // frames bypass retention. A missing handle, a null native result or unparsable JSON all
    // return the input frame unchanged.
    fun materialize(frame: JSONObject): JSONObject {
        if (frame.optString("render_message_type") == "transient") {
            return frame
        }
        val handle = retentionHandle ?: return frame
        val outcomeJson = NativeEngine.sceneRetentionMaterializeJson(handle, frame.toString()) ?: return frame
        val outcome = runCatching { JSONObject(outcomeJson) }.getOrNull() ?: return frame
        // When the native outcome reports a gap, the callback receives the retained version and
        // then the received base version. The outcome's frame is still returned if present.
        outcome.optJSONObject("gap")?.let { gap ->
            onSceneGap(
                gap.optLong("retained_version"),
                gap.optLong("received_base_version"),
            )
        }
        return outcome.optJSONObject("frame") ?: frame
    }

    // Dots are drawn in CSS pixels, because compileFrame has already scaled the canvas by dpr
    // before calling this.
    private fun drawGrid(canvas: Canvas, viewport: JSONObject, width: Float, height: Float) {
        val scale = viewport.optDouble("scale", 100.0) / 100.0
        val offsetX = viewport.optDouble("offset_x", 0.0)
        val offsetY = viewport.optDouble("offset_y", 0.0)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = DotGrid.DOT_COLOR
        }
        // A non-positive scale falls back to 1, so the inverse and the step loops stay finite.
        val effectiveScale = if (scale > 0) scale else 1.0
        val minorStep = DotGrid.effectiveStep(effectiveScale)
        val inverse = 1.0 / effectiveScale
        val left = -offsetX * inverse
        val top = -offsetY * inverse
        val right = (width.toDouble() - offsetX) * inverse
        val bottom = (height.toDouble() - offsetY) * inverse
        // Snapping the start to a multiple of the step keeps dots fixed in world space while
        // panning. For example, left 37 with step 20 starts at 20. The 1e-6 slack still draws a
        // dot that lands exactly on the right or bottom edge despite rounding.
        val startX = floor(left / minorStep) * minorStep
        val startY = floor(top / minorStep) * minorStep
        var x = startX
        while (x <= right + 1e-6) {
            var y = startY
            while (y <= bottom + 1e-6) {
                canvas.drawCircle(
                    (x * effectiveScale + offsetX).toFloat(),
                    (y * effectiveScale + offsetY).toFloat(),
                    DotGrid.RADIUS_PX,
                    paint,
                )
                y += minorStep
            }
            x += minorStep
        }
    }

    /**
     * Draws [frame]'s background, courseware and image shapes, then overlays the rasterized
     * [vectorBitmap] over the whole canvas.
     */
    private fun compileFrame(canvas: Canvas, frame: JSONObject, vectorBitmap: Bitmap?) {
        val hasWebViewCourseware = CoursewareRead.hasWebViewCourseware(frame)
        // Without a viewport, the vector bitmap passed in is never overlaid. Only a white fill is
        // drawn, and only when there is no WebView courseware.
        val viewport = frame.optJSONObject("viewport") ?: run {
            if (!hasWebViewCourseware) {
                canvas.drawColor(0xFFFFFFFF.toInt())
            }
            return
        }
        // Viewport size is in CSS pixels and falls back to the host view's size.
        val width = viewport.optDouble("width", host.width.toDouble()).toFloat()
        val height = viewport.optDouble("height", host.height.toDouble()).toFloat()
        dpr = viewport.optDouble("dpr", 1.0).toFloat().coerceAtLeast(1f)
        // The outer save holds the dpr scale for the background and grid. The inner save adds pan,
        // zoom and the content transform. Both are restored before the vector bitmap is drawn, so
        // it is stretched over the full canvas in device pixels.
        canvas.save()
        canvas.scale(dpr, dpr)
        // With WebView courseware the background and grid are not painted.
        if (!hasWebViewCourseware) {
            canvas.drawColor(DotGrid.BG_COLOR)
            drawGrid(canvas, viewport, width, height)
        }
        canvas.save()
        // Viewport scale is a percentage (100 = 1x).
        val scale = (viewport.optDouble("scale", 100.0) / 100.0).toFloat()
        val offsetX = viewport.optDouble("offset_x", 0.0).toFloat()
        val offsetY = viewport.optDouble("offset_y", 0.0).toFloat()
        val content = ViewportCoords.contentTransform(frame)
        val contentScale = content?.scale ?: 1f
        val contentOffsetX = content?.offsetX ?: 0f
        val contentOffsetY = content?.offsetY ?: 0f
        // Inverts the canvas transform, where screen = (world*contentScale + contentOffset)*scale
        // + offset. For example, width 800, offset 0 and scale 2 with no content transform give a
        // visible world x range of 0..400.
        val visibleWorld = RectF(
            (-offsetX / scale - contentOffsetX) / contentScale,
            (-offsetY / scale - contentOffsetY) / contentScale,
            ((width - offsetX) / scale - contentOffsetX) / contentScale,
            ((height - offsetY) / scale - contentOffsetY) / contentScale,
        )
        canvas.translate(offsetX, offsetY)
        canvas.scale(scale, scale)
        if (content != null) {
            canvas.translate(content.offsetX, content.offsetY)
            canvas.scale(content.scale, content.scale)
        }
        // From shape layers only image shapes are drawn, and only when they intersect
        // visibleWorld. Preview and overlay layers draw nothing here.
        val layers = frame.optJSONArray("layers") ?: JSONArray()
        for (i in 0 until layers.length()) {
            val layer = layers.optJSONObject(i) ?: continue
            when (layer.optString("type")) {
                "courseware" -> drawCourseware(canvas, layer.optJSONObject("data"), width, height, scale, frame)
                "shapes" -> layer.optJSONArray("shapes")?.let { shapes ->
                    for (j in 0 until shapes.length()) {
                        val shape = shapes.optJSONObject(j) ?: continue
                        if (shape.optString("type") != "image" || !shapeIntersects(shape, visibleWorld)) {
                            continue
                        }
                        drawImageShape(canvas, shape)
                    }
                }
                "preview" -> {}
                "overlay" -> {}
            }
        }
        canvas.restore()
        canvas.restore()
        if (vectorBitmap != null) {
            canvas.drawBitmap(vectorBitmap, null, Rect(0, 0, canvas.width, canvas.height), null)
        }
    }

    // Latest full composite. It is written only in main-thread posted blocks and read by render.
    @Volatile
    private var preparedPacket: RenderPacket? = null
    // Vector-only bitmap drawn over preparedPacket. It is cleared whenever a newer full composite
    // is published.
    @Volatile
    private var transientPacket: RenderPacket? = null
    // pendingFrame and prepareRunning are guarded by prepareLock. Together they coalesce frames,
    // so the worker always takes the newest one and older unprocessed frames are dropped.
    private var pendingFrame: JSONObject? = null
    private var prepareRunning: Boolean = false
    private var destroyed: Boolean = false
    // Single daemon thread so vector rasters never run concurrently.
    private val vectorRasterExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "brideria-vector-raster").apply { isDaemon = true }
    }
    // Separate thread for the debounced courseware re-raster, so the delay never blocks vector
    // rasterization.
    private val rerasterScheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "brideria-courseware-reraster").apply { isDaemon = true }
        }
    // The last scheduled re-raster, kept so a newer zoom-in can cancel it.
    private var rerasterFuture: ScheduledFuture<*>? = null
    // Read before each native rasterization and compared again on the main thread. destroy
    // increments it, so results still in flight get recycled.
    private val vectorRasterGeneration = AtomicLong(0)
    private val prepareLock = Any()

    /**
     * Queues [frame] for background rasterization; only the latest pending frame is compiled.
     */
    fun prepareFrame(frame: JSONObject) {
        // If a drain is already running, storing the frame is enough, because the loop picks it up
        // next.
        synchronized(prepareLock) {
            if (destroyed) return
            pendingFrame = frame
            if (prepareRunning) {
                return
            }
            prepareRunning = true
        }
        // If the executor refuses the task, for example after shutdown, the flags are reset so
        // later calls don't wait on a drain that never started.
        if (!ShutdownSafeExecutor.execute(vectorRasterExecutor, ::drainPreparedFrames)) {
            synchronized(prepareLock) {
                prepareRunning = false
                pendingFrame = null
            }
        }
    }

    private fun drainPreparedFrames() {
        while (true) {
            // prepareRunning is cleared in the same locked block that found no pending frame. This
            // way prepareFrame can't store a frame while still seeing running as true after the
            // loop has decided to exit.
            val frame = synchronized(prepareLock) {
                val next = pendingFrame
                pendingFrame = null
                if (next == null || destroyed) {
                    prepareRunning = false
                    return
                }
                next
            }
            // A frame that fails to build is skipped, so the drain goes on to later frames.
            runCatching { buildPreparedFrame(frame) }
        }
    }

    // Runs on vectorRasterExecutor. Rasterizes the frame's vector content natively at device
    // resolution, then either publishes it as a transient overlay or composites it into a
    // full-frame bitmap and publishes that.
    private fun buildPreparedFrame(frame: JSONObject) {
        if (destroyed) return
        val viewport = frame.optJSONObject("viewport")
        // For example, a 400x300 viewport at dpr 2.5 gives a 1000x750 target. A missing viewport
        // gives 1x1.
        val deviceScale = viewport?.optDouble("dpr", 1.0)?.coerceAtLeast(1.0) ?: 1.0
        val renderWidth = ((viewport?.optDouble("width", 1.0) ?: 1.0) * deviceScale).roundToInt().coerceAtLeast(1)
        val renderHeight = ((viewport?.optDouble("height", 1.0) ?: 1.0) * deviceScale).roundToInt().coerceAtLeast(1)
        // The generation is read before the native call, so a destroy during rasterization marks
        // this result stale.
        val generation = vectorRasterGeneration.get()
        val packet = NativeEngine.rasterizeVectorPacket(frame.toString(), renderWidth, renderHeight) ?: return
        val vectorBitmap = Bitmap.createBitmap(packet.width, packet.height, Bitmap.Config.ARGB_8888)
        // copyPixelsFromBuffer copies raw bytes without conversion, so packet.pixels must already
        // be in ARGB_8888 layout and hold at least width*height*4 bytes. Otherwise it throws, and
        // the drain skips this frame.
        vectorBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(packet.pixels))
        if (packet.transient) {
            // A transient packet is published without compositing. The transient bitmap it
            // replaces is recycled through recyclePacketLater.
            mainHandler.post {
                val active = synchronized(prepareLock) {
                    !destroyed && generation == vectorRasterGeneration.get()
                }
                if (!active) {
                    vectorBitmap.recycle()
                    return@post
                }
                val previous = transientPacket
                transientPacket = RenderPacket(generation, vectorBitmap)
                host.postInvalidateOnAnimation()
                recyclePacketLater(previous)
            }
        } else {
            // The composite is sized from viewport*dpr rather than the packet size. compileFrame
            // stretches the vector bitmap to fill it.
            val composite = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888)
            compileFrame(Canvas(composite), frame, vectorBitmap)
            // The vector bitmap is recycled right after compositing, because only the composite is
            // kept.
            vectorBitmap.recycle()
            mainHandler.post {
                val active = synchronized(prepareLock) {
                    !destroyed && generation == vectorRasterGeneration.get()
                }
                if (!active) {
                    composite.recycle()
                    return@post
                }
                val previous = preparedPacket
                preparedPacket = RenderPacket(generation, composite)
                // A new full composite drops the transient overlay. render draws the transient
                // layer last, so it would otherwise cover the newer content.
                val previousTransient = transientPacket
                transientPacket = null
                host.postInvalidateOnAnimation()
                // Replaced bitmaps are handed to recyclePacketLater instead of being recycled
                // inside this block.
                recyclePacketLater(previous)
                recyclePacketLater(previousTransient)
            }
        }
    }

    // Both bitmaps are stretched to the host size whatever their pixel size. The transient one is
    // drawn second, so it sits on top.
    fun render(canvas: Canvas) {
        val w = host.width.coerceAtLeast(1)
        val h = host.height.coerceAtLeast(1)
        preparedPacket?.bitmap?.let {
            canvas.drawBitmap(it, null, Rect(0, 0, w, h), null)
        }
        transientPacket?.bitmap?.let {
            canvas.drawBitmap(it, null, Rect(0, 0, w, h), null)
        }
    }

    fun destroy() {
        // Under the lock, destroy increments the generation, so posted blocks that run afterwards
        // recycle their bitmaps instead of publishing them.
        synchronized(prepareLock) {
            destroyed = true
            pendingFrame = null
            vectorRasterGeneration.incrementAndGet()
        }
        // Bitmaps are recycled on the calling thread because the executor is about to shut down.
        recyclePacketOnCaller(preparedPacket)
        preparedPacket = null
        recyclePacketOnCaller(transientPacket)
        transientPacket = null
        // shutdown lets a running drain finish its current frame, and the drain stops at its next
        // destroyed check. Tasks already queued still run.
        vectorRasterExecutor.shutdown()
        rerasterFuture?.cancel(false)
        // shutdownNow drops any pending debounced re-raster.
        rerasterScheduler.shutdownNow()
        NativeEngine.sceneRetentionDestroy(retentionHandle)
        retentionHandle = null
    }

    private data class RenderPacket(
        val generation: Long,
        val bitmap: Bitmap,
    )

    private data class RerasterJob(
        val url: String,
        val full: CoursewareRasterSize,
        val preview: CoursewareRasterSize,
    )

    private enum class RerasterPlan {
        /** Raster target unchanged for this URL. */
        UNCHANGED,
        /** First raster target seen for this URL. */
        FIRST,
        /** Target grew; a re-raster is scheduled after a short delay. */
        DEFERRED,
        /** Target did not grow; only the stored key is updated. */
        SHRINK,
    }

    // Recycles immediately on the calling thread and skips bitmaps that are already recycled.
    private fun recyclePacketOnCaller(packet: RenderPacket?) {
        val bitmap = packet?.bitmap ?: return
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    // Queues recycling on the raster thread. If the executor refuses the task, the bitmap is
    // recycled at once.
    private fun recyclePacketLater(packet: RenderPacket?) {
        val bitmap = packet?.bitmap ?: return
        val accepted = ShutdownSafeExecutor.execute(vectorRasterExecutor) {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        if (!accepted && !bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    // Draws a raster courseware page in world coordinates. WebView-mode pages are skipped. SVG
    // pages are fetched at the best cached raster for a computed target, and other formats are
    // loaded as they are. When nothing is cached, a load starts and the page is not drawn this
    // frame.
    private fun drawCourseware(
        canvas: Canvas,
        layer: JSONObject?,
        viewportWidth: Float,
        viewportHeight: Float,
        boardScale: Float,
        frame: JSONObject,
    ) {
        if (layer == null) return
        val renderMode = layer.optString("render_mode", null)
        if (CoursewareRead.isWebViewRenderMode(renderMode)) return
        val url = optionalString(layer, "image_url") ?: return
        val page = layer.optJSONObject("page")
        val format = page?.let { optionalString(it, "format") }
        val pageWidth = page?.optDouble("width", 0.0)?.toFloat() ?: 0f
        val pageHeight = page?.optDouble("height", 0.0)?.toFloat() ?: 0f
        // A page counts as SVG by its declared format or by a case-insensitive ".svg" anywhere in
        // the URL.
        val isSvg = format == "svg" || url.contains(".svg", ignoreCase = true)
        val deviceScale = dpr
        // The full and preview sizes differ only in their max edge. Non-SVG pages get 0x0 uncapped
        // sizes.
        val full = if (isSvg) {
            ImageCache.coursewareRasterSize(
                pageWidth, pageHeight, viewportWidth, viewportHeight,
                deviceScale, boardScale, ImageCache.COURSEWARE_RASTER_MAX_EDGE,
            )
        } else {
            CoursewareRasterSize(0, 0, false)
        }
        val preview = if (isSvg) {
            ImageCache.coursewareRasterSize(
                pageWidth, pageHeight, viewportWidth, viewportHeight,
                deviceScale, boardScale, ImageCache.COURSEWARE_RASTER_PREVIEW_MAX_EDGE,
            )
        } else {
            CoursewareRasterSize(0, 0, false)
        }
        // Coalesce zoom churn: a larger raster target is re-rastered after a short delay.
        val rerasterPlan = if (isSvg) scheduleCoursewareReraster(url, full, preview) else RerasterPlan.UNCHANGED
        val bitmap = if (isSvg) {
            imageCache.getBest(url, full.width, full.height, preview.width, preview.height, true)
        } else {
            imageCache.get(url)
        }
        // On a cache miss, DEFERRED starts no load here because the scheduled task will. The other
        // plans start a progressive load right away.
        if (bitmap == null) {
            if (isSvg) {
                when (rerasterPlan) {
                    RerasterPlan.DEFERRED -> Unit
                    RerasterPlan.FIRST ->
                        imageCache.loadCoursewareProgressive(url, full.width, full.height, preview.width, preview.height, 0, full.capped)
                    RerasterPlan.SHRINK ->
                        imageCache.loadCoursewareProgressive(url, full.width, full.height, preview.width, preview.height, 0, full.capped)
                    RerasterPlan.UNCHANGED ->
                        imageCache.loadCoursewareProgressive(url, full.width, full.height, preview.width, preview.height, 0, full.capped)
                }
            } else {
                imageCache.load(url)
            }
            return
        }
        // Sharpness is judged against the full target, never the preview. Non-SVG pages never
        // count as sharp, so they are drawn without the filtering paint.
        val coursewareSharp = isSvg && ImageCache.isSharpEnough(
            bitmap.width,
            bitmap.height,
            full.width,
            full.height,
        )
        // Non-SVG pages report "full". A sharp SVG reports "capped" when its target was clamped
        // and "full" otherwise. Anything else reports "preview".
        val coursewareQuality = when {
            !isSvg -> "full"
            coursewareSharp && full.capped -> "capped"
            coursewareSharp -> "full"
            else -> "preview"
        }
        // For example, "a.svg|preview|2048x1152". Once the page becomes sharp, the "full" key is a
        // new entry and is reported again.
        val coursewareAckKey = url + "|" + coursewareQuality + "|" + full.width + "x" + full.height
        if (acknowledgedCoursewareUrls.add(coursewareAckKey)) {
            imageCache.acknowledgeDrawable(url, coursewareQuality)
        }
        // `bitmap` may be a lower-res preview raster, so size it by the logical page,
        // never by bitmap.width/height.
        val logicalWidth = if (pageWidth > 0f) pageWidth else 1280f
        // Without a page size, the width falls back to 1280 and the height to a 16:9 ratio. For
        // example, width 1920 with no height gives 1080.
        val logicalHeight = if (pageHeight > 0f) {
            pageHeight
        } else {
            logicalWidth * 720f / 1280f
        }
        val transform = layer.optJSONObject("transform")
        val translateX = transform?.optDouble("translate_x", 0.0)?.toFloat() ?: 0f
        val translateY = transform?.optDouble("translate_y", 0.0)?.toFloat() ?: 0f
        val coursewareTransformScale = transform?.optDouble("scale", 1.0)?.toFloat() ?: 1f
        // For example, a 1280-wide page at scale 0.5 and translate (100, 50) is drawn from x 100
        // to 740.
        val drawWidth = logicalWidth * coursewareTransformScale
        val drawHeight = logicalHeight * coursewareTransformScale
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(translateX, translateY, translateX + drawWidth, translateY + drawHeight),
            if (coursewareSharp) coursewareBitmapPaint else null,
        )
        // Media slots are cleared after the page is drawn, so those areas end up transparent in
        // the composite.
        punchCoursewareMediaSlots(canvas, page, translateX, translateY, coursewareTransformScale)
        onCoursewarePainted()
        // After a sharp draw, neighbouring pages are prefetched. After a blurry draw, the
        // progressive load is requested again on every frame unless a deferred re-raster is
        // pending.
        if (isSvg) {
            if (coursewareSharp) {
                prefetchNeighborPages(frame, layer, full, preview)
            } else if (rerasterPlan != RerasterPlan.DEFERRED) {
                imageCache.loadCoursewareProgressive(
                    url, full.width, full.height, preview.width, preview.height, 0, full.capped,
                )
            }
        }
    }

    /**
     * @return how the caller should load this URL for the current raster target.
     */
    private fun scheduleCoursewareReraster(
        url: String,
        full: CoursewareRasterSize,
        preview: CoursewareRasterSize,
    ): RerasterPlan {
        // The new key is stored before classification, so the next call with the same target
        // returns UNCHANGED.
        val key = "${full.width}x${full.height}"
        val previousKey = coursewareTargetKeys[url]
        if (previousKey == key) {
            return RerasterPlan.UNCHANGED
        }
        coursewareTargetKeys[url] = key
        if (previousKey == null) {
            return RerasterPlan.FIRST
        }
        val previousDims = previousKey.split('x')
        val previousWidth = previousDims.getOrNull(0)?.toIntOrNull() ?: 0
        val previousHeight = previousDims.getOrNull(1)?.toIntOrNull() ?: 0
        // Target did not grow: keep the current decode and only update the key.
        val isZoomIn = full.width > previousWidth || full.height > previousHeight
        if (!isZoomIn) {
            return RerasterPlan.SHRINK
        }
        // Each zoom-in replaces the job and cancels the previous future. During steady zooming,
        // only the last target is loaded once the debounce delay passes.
        pendingReraster.set(RerasterJob(url, full, preview))
        rerasterFuture?.cancel(false)
        val task = Runnable {
            rerasterRunnable = null
            // getAndSet(null) lets each stored job run at most once, even if a cancelled task had
            // already started. The task runs on the scheduler thread, not the main thread.
            val job = pendingReraster.getAndSet(null) ?: return@Runnable
            imageCache.invalidateReady(job.url)
            imageCache.loadCoursewareProgressive(
                job.url,
                job.full.width,
                job.full.height,
                job.preview.width,
                job.preview.height,
                0,
                job.full.capped,
            )
        }
        rerasterRunnable = task
        rerasterFuture = ShutdownSafeExecutor.schedule(
            rerasterScheduler,
            task,
            ImageCache.COURSEWARE_RERASTER_DEBOUNCE_MS,
            TimeUnit.MILLISECONDS,
        )
        return RerasterPlan.DEFERRED
    }

    // Returns null for a missing key, a JSON null, an empty string or the literal "null".
    private fun optionalString(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return obj.optString(key, "").takeIf { it.isNotEmpty() && it != "null" }
    }

    /** Prefetches neighboring pages once the active page is drawn sharp. */
    private fun prefetchNeighborPages(
        frame: JSONObject,
        layer: JSONObject,
        full: CoursewareRasterSize,
        preview: CoursewareRasterSize,
    ) {
        // Any depth of 0 or below disables prefetch. A depth of 1 requests only the next page. Any
        // higher depth requests the next, previous and after-next pages.
        if (preloadDepth <= 0) {
            return
        }
        val fileId = layer.optString("resource_id", "")
        // Without a resource id there is no thumbnail list to look up, so nothing is prefetched.
        if (fileId.isEmpty()) return
        val thumbnails = CoursewareRead.getThumbnailImages(frame, fileId)
        if (thumbnails.isEmpty()) return
        val activeIndex = layer.optInt("page_index", 0)
        val activeUrl = layer.optString("image_url", null)
        val steps = when {
            preloadDepth == 1 -> intArrayOf(1)
            else -> intArrayOf(1, -1, 2)
        }
        val unique = ArrayList<String>()
        for (step in steps) {
            val targetIndex = activeIndex + step
            // Out-of-range indices, empty URLs and the active page's own URL are skipped. For
            // example, active index 0 at depth 2 yields pages 1 and 2, because index -1 is out of
            // range.
            val url = thumbnails.getOrNull(targetIndex)?.takeIf { it.isNotEmpty() } ?: continue
            if (url == activeUrl) continue
            unique.add(url)
        }
        // Neighbours are requested at the active page's raster sizes.
        imageCache.prefetchCoursewarePages(unique, full.width, full.height, preview.width, preview.height, full.capped)
    }

    private fun drawImageShape(canvas: Canvas, shape: JSONObject) {
        val url = shape.optString("url", null) ?: return
        val bounds = shape.optJSONObject("bounds") ?: return
        // Image shapes use the plain cache. On a miss a load starts and the shape is left out of
        // this frame.
        val bitmap = imageCache.get(url)
        if (bitmap == null) {
            imageCache.load(url)
            return
        }
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(
                bounds.optDouble("x").toFloat(),
                bounds.optDouble("y").toFloat(),
                bounds.optDouble("x").toFloat() + bounds.optDouble("width").toFloat(),
                bounds.optDouble("y").toFloat() + bounds.optDouble("height").toFloat(),
            ),
            null,
        )
    }

    /**
     * Clears the page's `media` rects to transparent. Runs after the courseware bitmap is drawn.
     */
    private fun punchCoursewareMediaSlots(
        canvas: Canvas,
        page: JSONObject?,
        translateX: Float,
        translateY: Float,
        transformScale: Float,
    ) {
        // Bail out before creating the paint when there are no media rects.
        val media = page?.optJSONArray("media") ?: return
        if (media.length() == 0) return
        // PorterDuff CLEAR sets both colour and alpha to zero, cutting transparent holes in the
        // composite rather than painting over it.
        val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        for (i in 0 until media.length()) {
            val rect = media.optJSONObject(i) ?: continue
            // Page-relative rects are mapped with the same translate and scale as the page. For
            // example, x 10 at scale 2 with translate 100 starts at 120.
            canvas.drawRect(
                translateX + rect.optDouble("x").toFloat() * transformScale,
                translateY + rect.optDouble("y").toFloat() * transformScale,
                translateX + rect.optDouble("x").toFloat() * transformScale +
                    rect.optDouble("width").toFloat() * transformScale,
                translateY + rect.optDouble("y").toFloat() * transformScale +
                    rect.optDouble("height").toFloat() * transformScale,
                clearPaint,
            )
        }
    }

}
