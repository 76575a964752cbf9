package io.brideria.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import io.brideria.NativeEngine
import io.brideria.SyncPolicy
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * Downloads remote images and SVG courseware on background threads and exposes them as Bitmaps
 * to the main-thread renderer. [onLoaded] is called on the main thread whenever a new image lands
 * so the renderer can invalidate.
 *
 * SVG rasterization runs off the main thread on a single-thread queue; decoded bitmaps live in a
 * bounded LRU cache.
 */
class ImageCache(
    private val onLoaded: () -> Unit,
    /** Optional callback when a URL fails to load (e.g. to log). */
    private val onError: (url: String, reason: String) -> Unit = { _, _ -> },
    /** Optional diagnostic for empty/stale signed asset URLs waiting for a host URL refresh. */
    private val onWaitingForSignedUrl: (url: String) -> Unit = { _ -> },
    /** Optional minimal scene-object status events used by sync-room consumers. */
    private val onCoursewareStatus: (CoursewareStatusEvent) -> Unit = { _ -> },
    private val onPerformance: (CoursewarePerformanceEvent) -> Unit = { _ -> },
    /** Optional auth headers for direct image/SVG fetches. */
    private val authHeaders: (url: String) -> Map<String, String> = { emptyMap() },
) {
    /** Access-order LRU for decoded courseware bitmaps; recycles the evicted bitmap. */
    private val cache =
        object : LinkedHashMap<String, Bitmap>(BITMAP_LRU_LIMIT, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean {
                // Runs after each put. Only when the map grows past 16 entries is the least
                // recently used bitmap recycled and dropped.
                if (size <= BITMAP_LRU_LIMIT) return false
                eldest?.value?.recycle()
                return true
            }
        }
    private val cacheLock = Any()
    // Holds cache keys (url or url#WxH), so different sizes of one URL load independently.
    private val loading: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Access-order LRU for downloaded courseware SVG bytes (distinct pages, not per-size). */
    private val svgBytes =
        object : LinkedHashMap<String, ByteArray>(SVG_BYTES_LRU_LIMIT, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean =
                size > SVG_BYTES_LRU_LIMIT
        }
    private val svgLock = Any()
    // url -> highest quality already delivered to the emit callback ("full"/"capped"/"preview").
    // Lets emitReady skip duplicate drawable acks; a preview never downgrades an acked full/capped.
    private val readyQuality = ConcurrentHashMap<String, String>()
    // URLs whose "loading" status was sent and not yet followed by ready or error.
    private val loadingUrls: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    // Latched URLs are skipped by load and loadCoursewareProgressive until forgetAssetFailure or
    // release.
    private val failedUrls = ConcurrentHashMap<String, String>()
    // Makes load report a missing credential only once per URL.
    private val waitingNotified: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val fetchExecutor = Executors.newFixedThreadPool(2)
    // One raster thread runs every NativeEngine rasterization in sequence.
    private val rasterExecutor =
        Executors.newSingleThreadExecutor()
    // A single thread keeps status, error and performance callbacks in submission order, off the
    // main thread.
    private val callbackExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    // Tie-breaker giving FIFO order among jobs of equal priority.
    private val seq = AtomicInteger(0)
    private val rasterQueue = PriorityBlockingQueue<RasterJob>()
    private val rasterPump = AtomicInteger(0)

    /** Returns a decoded Bitmap for [url] if it is already cached, else null. */
    operator fun get(url: String, width: Int = 0, height: Int = 0): Bitmap? =
        synchronized(cacheLock) {
            cache[cacheKey(url, width, height)]
        }

    /**
     * Sharpest available bitmap for [url].
     *
     * Order:
     *   1. exact (full-quality target) match,
     *   2. a bitmap cached under another size key that is **itself** sharp enough for this
     *      target ([findCovering]),
     *   3. the cheap `preview` key (only when [allowPreview]),
     *   4. null.
     */
    fun getBest(
        url: String,
        fullW: Int,
        fullH: Int,
        previewW: Int,
        previewH: Int,
        /** Whether the cheap `preview` key may fill in while the sharp full bitmap is still loading. */
        allowPreview: Boolean = true,
    ): Bitmap? {
        get(url, fullW, fullH)?.let { return it }
        // A larger raster of the same URL can stand in for the exact size until it lands.
        findCovering(url, fullW, fullH)?.let { return it }
        return if (allowPreview) get(url, previewW, previewH) else null
    }

    /** Whether a decoded bitmap for [url] large enough to cover [fullW]x[fullH] is already cached. */
    fun hasSharp(url: String, fullW: Int, fullH: Int): Boolean =
        (get(url, fullW, fullH) ?: findCovering(url, fullW, fullH))
            ?.let { isSharpEnough(it.width, it.height, fullW, fullH) }
            ?: false

    private fun findCovering(url: String, minW: Int, minH: Int): Bitmap? =
        synchronized(cacheLock) {
            // The "$url#" prefix matches only size keys of this exact URL. A different URL that
            // merely starts with the same text, such as "a.svg2#…" for "a.svg", is excluded.
            cache.entries
                .asSequence()
                .filter { it.key == url || it.key.startsWith("$url#") }
                .map { it.value }
                .filter { isSharpEnough(it.width, it.height, minW, minH) }
                .minByOrNull { it.width.toLong() * it.height }
        }

    /** Kicks off (at most once) loading + decoding for [url] if it is not cached/in-flight. */
    fun load(
        url: String,
        svg: Boolean = false,
        width: Int = 0,
        height: Int = 0,
        priority: Int = 10,
        quality: String = "full",
        notifyStatus: Boolean = true,
    ) {
        if (failedUrls.containsKey(url)) return
        if (!SyncPolicy.coursewareAssetUrlHasAccessCredential(url)) {
            if (notifyStatus && waitingNotified.add(url)) {
                onWaitingForSignedUrl(url)
            }
            return
        }
        // Plain images decode at their own size and share one bare-URL key. SVGs get one key per
        // raster size.
        val key = cacheKey(url, if (svg) width else 0, if (svg) height else 0)
        val alreadyCached =
            synchronized(cacheLock) {
                cache.containsKey(key)
            }
        if (alreadyCached) return
        // add() is the in-flight latch: a second request for the same key returns here until the
        // first one's finally removes it.
        if (!loading.add(key)) return
        if (svg) {
            rasterQueue.offer(
                RasterJob(
                    url = url,
                    key = key,
                    width = width,
                    height = height,
                    priority = priority,
                    quality = quality,
                    order = seq.incrementAndGet(),
                    svg = true,
                    notifyStatus = notifyStatus,
                ),
            )
            pumpRaster()
            return
        }
        fetchExecutor.execute {
            try {
                val data = readUrlBytes(url)
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: error("image could not be decoded")
                synchronized(cacheLock) {
                    cache[key] = bitmap
                }
                mainHandler.post { onLoaded() }
            } catch (error: Throwable) {
                val message = error.message ?: error.javaClass.simpleName
                val status = (error as? AssetHttpException)?.status
                // A failure that waits for a refreshed signed URL latches the URL but sends no
                // error event or onError.
                if (rememberRefreshWait(url, message, status, notifyStatus)) return@execute
                rememberTerminalFailure(url, message)
                emitError(url, message)
                // onError runs on callbackExecutor, not the main thread.
                callbackExecutor.execute { onError(url, message) }
            } finally {
                // The key is removed even on failure, so a later load can retry unless failedUrls
                // latched the URL.
                loading.remove(key)
            }
        }
    }

    /**
     * Progressive courseware page load: a preview-size raster first (unless one is cached or the
     * sizes match), then the full-size raster. Priority 0 marks the visible page and emits status.
     */
    fun loadCoursewareProgressive(
        url: String,
        fullW: Int,
        fullH: Int,
        previewW: Int,
        previewH: Int,
        priority: Int = 0,
        capped: Boolean = false,
    ) {
        if (failedUrls.containsKey(url)) return
        // Only the visible page (priority 0) emits loading, ready and error status events.
        val notifyStatus = priority == 0
        if (notifyStatus) promoteVisiblePage(url)
        // Capped fulls are reported as "capped", uncapped ones as "full".
        val fullQuality = if (capped) "capped" else "full"
        if (hasSharp(url, fullW, fullH)) {
            if (notifyStatus) emitReady(url, fullQuality)
            return
        }
        // The page is being (re)fetched. Retire a full/capped ack so a fresh ready event is emitted
        // when the sharp bitmap arrives; emitReady's dedup would otherwise drop it.
        val cachedQuality = readyQuality[url]
        // Clearing the ack lets emitReady send a fresh ready event when the sharp bitmap arrives.
        if (cachedQuality == "full" || cachedQuality == "capped") readyQuality.remove(url)
        val sameSize = fullW == previewW && fullH == previewH
        val hasPreview = get(url, previewW, previewH) != null
        if (hasPreview) {
            if (notifyStatus) emitReady(url, "preview")
        } else {
            if (notifyStatus) emitLoading(url)
            // With equal sizes the preview key equals the full key, so a preview job would only
            // duplicate the full one.
            if (!sameSize) load(url, true, previewW, previewH, priority, "preview", notifyStatus)
        }
        // When no preview is cached, the full raster goes one priority behind the preview so the
        // cheap preview renders first. For example, priority 0 gives preview 0 and full 1.
        val fullPriority = if (hasPreview || sameSize) priority else priority + 1
        load(url, true, fullW, fullH, fullPriority, fullQuality, notifyStatus)
    }

    /** Marks a drawable path as presented on screen. Retires the loading handler and dedups ack. */
    fun acknowledgeDrawable(url: String, quality: String = "full") {
        loadingUrls.remove(url)
        emitReady(url, quality)
    }

    /** Clears the ready/loading state for [url] when a drawable path is released. */
    fun invalidateReady(url: String) {
        readyQuality.remove(url)
        loadingUrls.remove(url)
    }

    /**
     * Downloads a courseware SVG's raw bytes into [svgBytes] without rasterizing it. Raw bytes are
     * size-agnostic, so later rasterize jobs of any size reuse them instead of re-fetching the
     * asset. A no-op if the bytes are already cached.
     */
    fun prefetchSvgBytes(url: String) {
        if (!SyncPolicy.coursewareAssetUrlHasAccessCredential(url)) return
        fetchExecutor.execute {
            try {
                // Returns without fetching when the bytes are already cached.
                synchronized(svgLock) { if (svgBytes.containsKey(url)) return@execute }
                val bytes = readUrlBytes(url)
                synchronized(svgLock) { svgBytes[url] = bytes }
            } catch (error: Throwable) {
                val message = error.message ?: error.javaClass.simpleName
                // Prefetch failures produce no status event, onError or refresh wait.
                rememberTerminalFailure(url, message)
            }
        }
    }

    /**
     * Queues preview-size rasters for neighboring pages, at increasing priority values and without
     * status events.
     */
    fun prefetchCoursewarePages(
        neighborUrls: List<String>,
        fullW: Int,
        fullH: Int,
        previewW: Int,
        previewH: Int,
        capped: Boolean = false,
    ) {
        // Neighbors start at 2, behind the visible page's preview (0) and full (1). For [a, b, c]
        // this gives 2, 3 and 4. Empty entries do not consume a priority.
        var priority = 2
        for (url in neighborUrls) {
            if (url.isEmpty()) continue
            load(
                url,
                svg = true,
                width = previewW,
                height = previewH,
                priority = priority,
                quality = "preview",
                notifyStatus = false,
            )
            priority += 1
        }
    }

    /**
     * Recycles and drops every cached decoded bitmap, and clears the SVG bytes, failure state and
     * pending raster jobs.
     */
    fun release() {
        synchronized(cacheLock) {
            cache.values.forEach {
                it.recycle()
            }
            cache.clear()
        }
        synchronized(svgLock) {
            svgBytes.clear()
        }
        failedUrls.clear()
        waitingNotified.clear()
        // Dropped jobs release their loading keys, so a later load can queue them again.
        generateSequence { rasterQueue.poll() }.forEach { loading.remove(it.key) }
    }

    // Only one drain loop runs at a time: the 0→1 compare-and-set wins for the first caller, and
    // every later caller returns while the flag is 1.
    private fun pumpRaster() {
        if (!rasterPump.compareAndSet(0, 1)) return
        rasterExecutor.execute {
            try {
                while (true) {
                    val job = rasterQueue.poll() ?: return@execute
                    runRasterJob(job)
                }
            } finally {
                // The flag is reset before the queue is rechecked. A job offered after poll()
                // returned null but before this reset had its pumpRaster call rejected, so the
                // recheck starts a new drain for it.
                rasterPump.set(0)
                if (rasterQueue.isNotEmpty()) pumpRaster()
            }
        }
    }

    // Queued jobs for this URL with a positive priority are dropped and their loading keys
    // released, so the load calls that follow can requeue them at priority 0. If remove returns
    // false, the raster thread already took the job, and its key stays held until that job
    // finishes.
    private fun promoteVisiblePage(url: String) {
        rasterQueue
            .filter { it.url == url && it.priority > 0 }
            .forEach { job ->
                if (rasterQueue.remove(job)) loading.remove(job.key)
            }
    }

    private fun runRasterJob(job: RasterJob) {
        try {
            val alreadyCached =
                synchronized(cacheLock) {
                    cache.containsKey(job.key)
                }
            // Reached when another job already produced this key; that still counts as ready for
            // status.
            if (alreadyCached) {
                loading.remove(job.key)
                if (job.notifyStatus) emitReady(job.url, job.quality)
                return
            }
            // Cached bytes serve every size of a page. Fetch timing is reported only when a
            // network or file read happened.
            val data =
                synchronized(svgLock) {
                    svgBytes[job.url]
                } ?: run {
                    val fetchStartedAt = System.nanoTime()
                    val fetched = readUrlBytes(job.url)
                    synchronized(svgLock) {
                        svgBytes[job.url] = fetched
                    }
                    emitPerformance(job, "fetch", fetchStartedAt)
                    fetched
                }
            val rasterStartedAt = System.nanoTime()
            val png =
                NativeEngine.rasterizeCoursewareSvg(
                    data,
                    job.width,
                    job.height,
                ) ?: error("page is not renderable SVG")
            emitPerformance(job, "raster", rasterStartedAt)
            val decodeStartedAt = System.nanoTime()
            val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size) ?: error("image could not be decoded")
            emitPerformance(job, "decode", decodeStartedAt)
            synchronized(cacheLock) {
                cache[job.key] = bitmap
            }
            if (job.notifyStatus) emitReady(job.url, job.quality)
            mainHandler.post { onLoaded() }
        } catch (error: Throwable) {
            val message = error.message ?: error.javaClass.simpleName
            val status = (error as? AssetHttpException)?.status
            // The finally still releases the loading key on this early return.
            if (rememberRefreshWait(job.url, message, status, job.notifyStatus)) return
            rememberTerminalFailure(job.url, message)
            if (job.notifyStatus) emitError(job.url, message)
            callbackExecutor.execute { onError(job.url, message) }
        } finally {
            loading.remove(job.key)
        }
    }

    private data class RasterJob(
        val url: String,
        val key: String,
        val width: Int,
        val height: Int,
        val priority: Int,
        val quality: String,
        val order: Int,
        val svg: Boolean,
        val notifyStatus: Boolean,
    ) : Comparable<RasterJob> {
        /**
         * Lower priority values run first. Equal priorities run in enqueue order (lower seq), so
         * priority 0 jobs beat 1, and 1 beats the neighbor prefetches at 2 and up.
         */
        override fun compareTo(other: RasterJob): Int = priority.compareTo(other.priority).let { if (it != 0) it else order.compareTo(other.order) }
    }

    private fun emitPerformance(
        job: RasterJob,
        phase: String,
        startedAt: Long,
    ) {
        // Integer division truncates, so 2_500_000 ns reports 2 ms.
        val durationMs = (System.nanoTime() - startedAt) / 1_000_000
        callbackExecutor.execute {
            onPerformance(
                CoursewarePerformanceEvent(
                    job.url,
                    phase,
                    durationMs,
                    job.width,
                    job.height,
                    job.quality,
                ),
            )
        }
    }

    /** Clears the failure latch so the next host-supplied URL retries. */
    fun forgetAssetFailure(url: String) {
        failedUrls.remove(url)
        waitingNotified.remove(url)
    }

    private class AssetHttpException(
        val status: Int,
    ) : IllegalStateException("HTTP $status")

    private fun readUrlBytes(url: String): ByteArray {
        val uri = URI(url)
        /**
         * A null or unknown scheme falls to URL(url), which throws for a string with no protocol;
         * callers catch that as a failure.
         */
        return when (uri.scheme?.lowercase()) {
            "file" ->
                File(uri.path ?: error("invalid file url"))
                    .inputStream()
                    .use { it.readBytes() }
            "http", "https" -> {
                val connection =
                    URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = FETCH_CONNECT_TIMEOUT_MS
                connection.readTimeout = FETCH_READ_TIMEOUT_MS
                connection.instanceFollowRedirects = true
                connection.requestMethod = "GET"
                authHeaders(url).forEach { (name, value) ->
                    connection.setRequestProperty(name, value)
                }
                connection.connect()
                val status = connection.responseCode
                // Non-2xx responses carry their status so rememberRefreshWait can decide whether
                // to wait for a refreshed URL.
                if (status !in 200..299) {
                    connection.errorStream?.close()
                    connection.disconnect()
                    throw AssetHttpException(status)
                }
                connection.inputStream.use { it.readBytes() }
            }
            else -> URL(url).openStream().use { it.readBytes() }
        }
    }

    private fun emitLoading(url: String) {
        val quality = readyQuality[url]
        // A "loading" event is sent only when no ready ack exists and it has not already been sent
        // for this URL.
        if (quality != "full" && quality != "capped" && quality != "preview" && loadingUrls.add(url)) {
            callbackExecutor.execute { onCoursewareStatus(CoursewareStatusEvent(url = url, status = "loading")) }
        }
    }

    private fun emitReady(
        url: String,
        quality: String,
    ) {
        loadingUrls.remove(url)
        // Emit a ready ack only when the quality changes and no full/capped ack is recorded yet;
        // a later preview never replaces a crisp capped/full ack.
        val current = readyQuality[url]
        // Rules: skip the same quality, never replace a full or capped ack, and send a preview at
        // most once.
        if (current == quality) return
        if (current == "full" || current == "capped") return
        if (current == "preview" && quality == "preview") return
        readyQuality[url] = quality
        callbackExecutor.execute { onCoursewareStatus(CoursewareStatusEvent(url = url, status = "ready", quality = quality)) }
    }

    private fun emitError(
        url: String,
        reason: String,
    ) {
        loadingUrls.remove(url)
        callbackExecutor.execute { onCoursewareStatus(CoursewareStatusEvent(url = url, status = "error", reason = reason)) }
    }

    private fun rememberTerminalFailure(
        url: String,
        reason: String,
    ) {
        // Only failures that SyncPolicy classes as an expired asset are latched; other failures
        // allow a retry on the next load.
        if (SyncPolicy.isExpiredCoursewareAsset(url, reason, null)) {
            failedUrls[url] = reason
        }
    }

    private fun rememberRefreshWait(
        url: String,
        reason: String,
        status: Int?,
        notifyStatus: Boolean,
    ): Boolean {
        if (!SyncPolicy.needsCoursewareAssetRefresh(url, reason, status)) return false
        // The waiting callback fires on every such failure, regardless of waitingNotified.
        failedUrls[url] = reason
        if (notifyStatus) onWaitingForSignedUrl(url)
        return true
    }

    companion object {
        /** Default longest raster edge for [coursewareRasterSize]. */
        const val COURSEWARE_RASTER_MAX_EDGE = 3072

        const val COURSEWARE_RASTER_PREVIEW_MAX_EDGE = 1024

        /** Upper bound applied to the device scale in [coursewareRasterSize]. */
        const val COURSEWARE_RASTER_DPR_CAP = 3f

        const val COURSEWARE_RERASTER_DEBOUNCE_MS = 180L

        private const val BITMAP_LRU_LIMIT = 16
        private const val SVG_BYTES_LRU_LIMIT = 32
        private const val FETCH_CONNECT_TIMEOUT_MS = 8_000
        private const val FETCH_READ_TIMEOUT_MS = 15_000

        /**
         * ("p.svg", 800, 600) gives "p.svg#800x600". Only when both sizes are ≤ 0 does the bare
         * URL come back.
         */
        fun cacheKey(
            url: String,
            width: Int,
            height: Int,
        ): String = if (width <= 0 && height <= 0) url else "$url#${width}x$height"

        /** Whether a [bitmapW]x[bitmapH] bitmap covers a [targetW]x[targetH] target. */
        fun isSharpEnough(
            bitmapW: Int,
            bitmapH: Int,
            targetW: Int,
            targetH: Int,
        ): Boolean {
            // Allow a single pixel of rounding slack.
            return bitmapW + 1 >= targetW && bitmapH + 1 >= targetH
        }

        /**
         * Host backing-store pixel size for a courseware page inside the viewport at view scale
         * [boardScale], limited to [maxEdge] on the longest side.
         */
        internal fun coursewareRasterSize(
            pageWidth: Float,
            pageHeight: Float,
            viewportWidth: Float,
            viewportHeight: Float,
            deviceScale: Float,
            boardScale: Float,
            maxEdge: Int = COURSEWARE_RASTER_MAX_EDGE,
        ): CoursewareRasterSize {
            // A non-positive page size falls back to 1280x720.
            val pageW = if (pageWidth > 0f) pageWidth else 1280f
            val pageH = if (pageHeight > 0f) pageHeight else 720f
            val fit =
                if (viewportWidth > 0f && viewportHeight > 0f) {
                    // Whole-page fit scale; not clamped to 1.
                    minOf(viewportWidth / pageW, viewportHeight / pageH)
                } else {
                    1f
                }
            // Device scale is raised to at least 1 and then capped at 3.
            val rawScale = maxOf(deviceScale, 1f)
            val dpr = minOf(rawScale, COURSEWARE_RASTER_DPR_CAP)
            val dprCapped = rawScale > COURSEWARE_RASTER_DPR_CAP
            // The 1e-6 floors keep the scale positive, and maxOf(1, …) keeps each side at least 1
            // px.
            val scale = maxOf(fit, 1e-6f) * dpr * maxOf(boardScale, 1e-6f)
            var w = maxOf(1, (pageW * scale).roundToInt())
            var h = maxOf(1, (pageH * scale).roundToInt())
            val longest = maxOf(w, h)
            var maxCapped = false
            // Example: page 1280x720 in viewport 1920x1080 gives fit 1.5. With deviceScale 2.5 and
            // boardScale 1, the scale is 3.75 and the size 4800x2700. The longest side exceeds
            // 3072, so fitScale is 0.64, giving 3072x1728 with capped = true.
            if (longest > maxEdge) {
                maxCapped = true
                val fitScale = maxEdge.toFloat() / longest.toFloat()
                w = maxOf(1, (w * fitScale).roundToInt())
                h = maxOf(1, (h * fitScale).roundToInt())
            }
            // Either cap marks the size as capped, which callers report as "capped" quality.
            val capped = dprCapped || maxCapped
            return CoursewareRasterSize(width = w, height = h, capped = capped)
        }
    }
}
