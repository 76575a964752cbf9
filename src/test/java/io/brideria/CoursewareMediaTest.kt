/*
 * Drives the engine end to end under Robolectric with native graphics, so the board view can be
 * drawn into a bitmap and its pixels read. Each test starts a host against a RoomApiStub. Static
 * courseware tests write SVG pages into a temp directory whose file URI is the manifest base. The
 * stub and the directory are torn down after every test. The helpers build manifests and steps,
 * read courseware status events, sample one pixel and find child views. The tests cover static and
 * H5 courseware, expired asset refresh, media players and media status sync over a paired
 * in-memory IM.
 */
package io.brideria

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.VideoView
import io.brideria.stubs.RoomApiStub
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoursewareMediaTest {
    private val stub = RoomApiStub()
    /**
     * Created with each test instance; the p*.svg pages and photo.png are written here and removed
     * in stop().
     */
    private val dir: File = Files.createTempDirectory("courseware").toFile()

    @After
    fun stop() {
        stub.close()
        dir.deleteRecursively()
    }

    /**
     * A 1280x720 SVG with one full-size rect, so every pixel of a drawn page has the fill colour;
     * the tests sample it at (100,100).
     */
    private fun svg(fill: String) = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1280\" height=\"720\"><rect width=\"1280\" height=\"720\" fill=\"$fill\"/></svg>".toByteArray()

    /**
     * One step entry: its index, its SVG page at 1280x720 and the ids of media shown on it; e.g.
     * step(1, "p2.svg", "m1") shows video m1.
     */
    private fun step(index: Int, src: String, vararg media: String) = mapOf("stepIndex" to index, "svg" to mapOf("src" to src, "width" to 1280, "height" to 720), "visibleMediaIds" to media.toList())

    /**
     * Slides get slideIndex i + 1, so the first list passed is slide 1; the single video m1 is
     * placed on slide 1 only at step 1, at fractional x and y 0.5, a quarter of the page wide and
     * high.
     */
    private fun manifest(id: String, vararg slides: List<Map<String, Any?>>) = mapOf(
        "schemaVersion" to "1.0", "coursewareId" to id, "source" to mapOf("fileName" to "Deck", "fileType" to "pptx"),
        "slides" to slides.mapIndexed { i, steps -> mapOf("slideIndex" to i + 1, "steps" to steps) },
        "media" to listOf(mapOf("mediaId" to "m1", "type" to "video", "src" to "clip.mp4", "placements" to listOf(mapOf("slideIndex" to 1, "visibleSteps" to listOf(1), "x" to 0.5, "y" to 0.5, "width" to 0.25, "height" to 0.25)))),
    )

    /**
     * Status values of this file's DK_COURSEWARE_STATUS_CHANGED events, in the order they were
     * emitted.
     */
    private fun statuses(host: TestHost, fileId: String) = host.payloads("DK_COURSEWARE_STATUS_CHANGED").filter { it["fileId"] == fileId }.map { it["status"] }

    /**
     * Draws the whole view into a fresh 800x600 bitmap on each call, the default size TestHost
     * lays it out at, and returns the ARGB pixel; an opaque #3366cc reads as 0xFF3366CC.
     */
    private fun pixel(host: TestHost, x: Int, y: Int): Int {
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        host.view.draw(Canvas(bitmap))
        return bitmap.getPixel(x, y)
    }

    /**
     * Depth-first walk from the host's root that collects every view of the given type, the root
     * included.
     */
    private fun <T> children(host: TestHost, type: Class<T>): List<T> {
        val out = mutableListOf<T>()
        fun walk(v: android.view.View) {
            if (type.isInstance(v)) out += type.cast(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(host.root)
        return out
    }

    @Test
    fun staticCourseware() {
        File(dir, "p1.svg").writeBytes(svg("#3366cc"))
        File(dir, "p2.svg").writeBytes(svg("#cc6633"))
        File(dir, "p3.svg").writeBytes(svg("#33cc66"))
        val host = startedHost(stub, config = mapOf("authConfig" to mapOf("progressEnable" to true)))
        val e = host.engine
        // Two slides flatten into three pages, one per step: p1 (index 0), p2 (index 1, with m1)
        // and p3 (index 2); the temp directory's file URI resolves the relative srcs.
        val id = e.addTranscodeFile(manifest("cw-1", listOf(step(0, "p1.svg"), step(1, "p2.svg", "m1")), listOf(step(0, "p3.svg"))), dir.toURI().toString())
        assertEquals("cw-1", id)
        // Checked right after the call returns, before any looper run; the same text must be gone
        // once the first page is drawn.
        assertTrue(host.visibleTexts().any { it.startsWith("课件加载中") })
        assertEquals("cw-1", host.payloads("DK_ADDTRANSCODEFILE").single()["fileId"])
        // Statuses are kept in emit order, so loading must come before ready.
        host.waitUntil(what = "page ready") { "ready" in statuses(host, "cw-1") }
        assertEquals("loading", statuses(host, "cw-1").first())
        // Drawing may trail the ready status, so the pixel is polled rather than checked once.
        host.waitUntil(what = "page drawn") { pixel(host, 100, 100) == 0xFF3366CC.toInt() }
        assertFalse(host.visibleTexts().any { it.startsWith("课件加载中") })

        assertEquals(3, e.getCoursewarePageCount())
        assertEquals(0, e.getCoursewarePageIndex())
        // On page 0 of 3, only forward movement is possible.
        assertTrue(e.canNextStep() && !e.canPrevStep())
        e.nextStep()
        host.waitUntil(what = "next step") { e.getCoursewarePageIndex() == 1 }
        // The second step shows the video placed on it.
        host.waitUntil(what = "media slot") { children(host, VideoView::class.java).size == 1 }
        // gotoStep takes the flat page index, so 2 is p3 on slide 2, the last page.
        e.gotoStep(2)
        host.waitUntil(what = "goto step") { e.getCoursewarePageIndex() == 2 }
        assertFalse(e.canNextStep())
        e.prevStep()
        host.waitUntil(what = "prev step") { e.getCoursewarePageIndex() == 1 }

        val info = e.getFileInfo("cw-1")!!
        assertEquals("Deck", info["title"])
        assertEquals(3, info["pageCount"])
        // Page 1 reflects the prevStep above.
        assertEquals(1, info["pageIndex"])
        // Compared by file name only, because the full URLs carry the temp path.
        assertEquals(listOf("p1.svg", "p2.svg", "p3.svg"), e.getThumbnailImages("cw-1").map { it.substringAfterLast('/') })
        assertEquals(3, e.getFileBoardList("cw-1").size)
        // One remark per page, each empty because the manifest gives none.
        assertEquals(listOf("", "", ""), e.getPPTRemarks("cw-1"))
        assertEquals("cw-1", e.getCurrentFile())

        // A bad manifest only warns.
        assertEquals("", e.addTranscodeFile(mapOf("schemaVersion" to "2"), null))
        assertEquals(5, host.payloads("DK_WARNING").last()["code"])
        e.switchFile("missing")
        assertEquals(5, host.payloads("DK_WARNING").last()["code"])

        // A 64x64 PNG rasterised from the SVG; the images file must become current and its picture
        // must cover the sampled point.
        File(dir, "photo.png").writeBytes(NativeEngine.rasterizeCoursewareSvg(svg("#aa00aa"), 64, 64)!!)
        val images = e.addImagesFile(listOf(File(dir, "photo.png").toURI().toString()), "Photos")
        host.waitUntil(what = "images file") { e.getCurrentFile() == images && pixel(host, 100, 100) == 0xFFAA00AA.toInt() }
        val video = e.addVideoFile("https://media.example/clip.mp4", "Clip")
        host.waitUntil(what = "video file") { e.getCurrentFile() == video }
        // Files are listed in the order they were added.
        assertEquals(listOf("cw-1", images, video), e.getFileInfoList().map { it["fileId"] })

        e.switchFile("cw-1")
        // Switching back must land on page 0, not on page 1 where cw-1 was left.
        host.waitUntil(what = "switch file") { e.getCurrentFile() == "cw-1" && e.getCoursewarePageIndex() == 0 }
        // A drag over the page adds one stroke shape, and clearFileDraws removes it for this file.
        host.drag(100f to 100f, 150f to 150f)
        host.waitUntil(what = "stroke on page") { host.shapes().size == 1 }
        e.clearFileDraws("cw-1")
        host.waitUntil(what = "clear file draws") { host.shapes().isEmpty() }
        e.deleteFile(images)
        // After the delete, only cw-1 and the video file remain, and one DK_DELETEFILE is emitted
        // for the images id.
        host.waitUntil(what = "delete file") { e.getFileInfoList().size == 2 }
        assertEquals(images, host.payloads("DK_DELETEFILE").single()["fileId"])
        // The video file's page has no image, so nothing asked the Room API to refresh it.
        assertFalse(host.payloads("DK_WARNING").any { it["code"] == 26 })
        e.destroy()

        // A raster job that release() drops from the queue can be loaded again.
        val cache = io.brideria.render.ImageCache(onLoaded = {})
        val page = File(dir, "p1.svg").toURI().toString()
        // The loopback socket, with a backlog of 1, accepts the first load's connection but never
        // answers. The page load queued behind it is therefore still waiting when release() runs
        // inside accept(). soTimeout bounds accept() to 10 s if no connection ever comes.
        java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { gate ->
            gate.soTimeout = 10_000
            cache.load("http://127.0.0.1:${gate.localPort}/slow.svg", svg = true, width = 8, height = 8)
            cache.load(page, svg = true, width = 8, height = 8)
            gate.accept().use { cache.release() }
        }
        // The same url and size are requested again and must reach the cache, which is read by
        // url, width and height.
        cache.load(page, svg = true, width = 8, height = 8)
        host.waitUntil(what = "page after release") { cache[page, 8, 8] != null }
    }

    @Test
    fun expiredAssetIsRefreshedThroughTheRoomApi() {
        // A negative ttl registers the asset already expired; the single returned entry is the URL
        // of its one page.
        val expired = stub.registerCourseware("room-1", "cw-exp", listOf(svg("#3366cc")), ttlSeconds = -30, title = "Deck", sourceType = "ppt").single()
        val host = startedHost(stub)
        // The base is null and the step src is the stub's page URL as returned.
        host.engine.addTranscodeFile(manifest("cw-exp", listOf(step(0, expired))), null)
        // Done only once the thumbnail URL differs from the expired one and the file is ready.
        host.waitUntil(what = "refreshed page") { host.engine.getThumbnailImages("cw-exp").firstOrNull() != expired && "ready" in statuses(host, "cw-exp") }
        // The refresh must have gone through the stub's assets endpoint for this courseware.
        assertTrue("GET coursewares/cw-exp/assets" in stub.room("room-1").requests)
        val info = host.engine.getFileInfo("cw-exp")!!
        assertEquals("Deck" to "ppt", info["title"] to info["sourceType"])
        host.waitUntil(what = "page drawn") { pixel(host, 100, 100) == 0xFF3366CC.toInt() }
        host.engine.destroy()
    }

    @Test
    fun h5Courseware() {
        val host = startedHost(stub)
        val e = host.engine
        val url = "https://courseware.example/deck.html"
        val id = e.addH5File(url, "Deck")
        // The loading status is emitted within addH5File itself, before any looper run.
        assertEquals("loading", host.payloads("DK_H5FILE_STATUS_CHANGED").single()["status"])
        assertEquals(id, host.payloads("DK_ADDFILE").single()["fileId"])
        host.waitUntil(what = "webview") { e.hasWebViewCourseware() }
        val web = children(host, WebView::class.java).single()
        // The shadow records the URL that the WebView was last asked to load.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(host.names().contains("coursewareStatus"))
        // Adding the same url again returns the existing id and raises warning code 6.
        assertEquals(id, e.addH5File(url, "Again"))
        assertEquals(6, host.payloads("DK_WARNING").last()["code"])
        // A main-frame error is not followed by "ready" when the failed page finishes.
        val client = shadowOf(web).webViewClient
        // A hand-built main-frame request, because the shadow's client is called directly; the
        // error argument is null.
        client.onReceivedError(web, object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, null)
        client.onPageFinished(web, url)
        // The second argument of each coursewareStatus event is a list whose element 1 is the
        // status; the last one must still be error.
        assertEquals("error", host.events.last { it.first == "coursewareStatus" }.second[1])
        // Inline html is percent-decoded: a plus sign stays a plus sign.
        e.addH5File("data:text/html,<p>1+1%3D2</p>", "Inline")
        host.waitUntil(what = "inline html") { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertEquals("<p>1+1=2</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
        e.destroy()
    }

    /** The media host's view of its players, as MediaSync reads it. */
    private fun snapshots(engine: BrideRiaEngine): List<org.json.JSONObject> {
        // Reads the engine's private mediaHost field by reflection; its snapshot lists one JSON
        // object per player, with a key field.
        val field = BrideRiaEngine::class.java.getDeclaredField("mediaHost").apply { isAccessible = true }
        return (field.get(engine) as io.brideria.courseware.MediaHost).snapshot()
    }

    /**
     * first() throws when no player has the key, so a missing player fails the test.
     */
    private fun snapshot(engine: BrideRiaEngine, key: String) = snapshots(engine).first { it.getString("key") == key }

    private fun mediaKeys(engine: BrideRiaEngine) = snapshots(engine).map { it.getString("key") }

    @Test
    fun mediaPlayersAndTheirControls() {
        val audioUrl = "https://media.example/a1.mp3"
        // Registers a 60 s duration and no prepare delay for this URL, so the shadow MediaPlayer
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val host = startedHost(stub)
        val e = host.engine
        e.addAudioElement("a1", audioUrl, 10.0, 10.0, 240.0, 48.0, false)
        e.setSyncAudioStatusEnable(true)
        // Lets the added element and the sync switch come back in a frame before any control is
        // used.
        host.settle()
        // Element media are keyed element:<id>; an unknown key reads volume 100.
        val key = "element:a1"
        e.setMediaVolume(key, 40)
        assertEquals(40, e.getMediaVolume(key))
        assertEquals(100, e.getMediaVolume("element:none"))
        e.playMedia(key)
        // Status reads 1 after playMedia and 2 after pauseMedia.
        assertEquals(1, snapshot(e, key).getInt("status"))
        e.muteMedia(key, true)
        e.seekMedia(key, 3)
        e.pauseMedia(key)
        assertEquals(2, snapshot(e, key).getInt("status"))
        // The seek applies asynchronously, so position 3.0 is polled.
        host.waitUntil(what = "seek") { snapshot(e, key).getDouble("position") == 3.0 }
        assertTrue(snapshot(e, key).getBoolean("muted"))

        val video = e.addVideoFile("https://media.example/clip.mp4", "Clip")
        host.waitUntil(what = "video") { children(host, VideoView::class.java).size == 1 }
        val view = children(host, VideoView::class.java).single()
        // Showing controls makes the VideoView clickable, and enabling drawing over the video file
        // turns that off again.
        e.setShowVideoControl(true)
        assertTrue(view.isClickable)
        e.setVideoFileDrawEnable(true)
        assertFalse(view.isClickable)
        // A player handed to the view's prepared listener, as the framework would do once playback
        // is ready; the PPT mute must then set its volume to 0.
        val prepared = android.media.MediaPlayer()
        shadowOf(view).onPreparedListener.onPrepared(prepared)
        e.soundMuteForPPT(true)
        assertEquals(0f, shadowOf(prepared).leftVolume, 0f)
        // Audio mounted after the PPT mute starts muted; one with no url is not mounted.
        e.addAudioElement("a3", "", 10.0, 70.0, 240.0, 48.0, false)
        e.addAudioElement("a2", audioUrl, 10.0, 130.0, 240.0, 48.0, false)
        host.waitUntil(what = "second audio") { mediaKeys(e).contains("element:a2") }
        assertTrue(snapshot(e, "element:a2").getBoolean("muted"))
        assertFalse(mediaKeys(e).contains("element:a3"))
        e.playMedia("file:$video")
        // The first argument of the last mediaStatus event is the video's state object: playing,
        // and muted because of the PPT mute.
        val played = host.events.filter { it.first == "mediaStatus" }.map { it.second[0] as org.json.JSONObject }.last()
        assertEquals(1, played.getInt("status"))
        assertTrue(played.getBoolean("muted"))
        e.destroy()
    }

    @Test
    fun mediaStatusSyncOverTheImTransport() {
        val audioUrl = "https://media.example/shared.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // Each engine's IM delivers to the other's through the main looper.
        val (imA, imB) = InMemoryIm.pair()
        val a = startedHost(stub, userId = "alice", imTransport = imA)
        val b = startedHost(stub, userId = "bob", imTransport = imB)
        a.engine.addAudioElement("s1", audioUrl, 10.0, 10.0, 240.0, 48.0, false)
        // The audio element reaches B as a shape with the same id.
        b.waitUntil(what = "audio on B") { b.shapes().any { it.optString("id") == "s1" } }
        b.settle()
        a.engine.setSyncAudioStatusEnable(true)
        a.settle()
        a.engine.playMedia("element:s1")
        // B's own player follows A's play.
        b.waitUntil(what = "remote play") { snapshot(b.engine, "element:s1").getInt("status") == 1 }

        val video = a.engine.addVideoFile("https://media.example/clip.mp4", "Clip")
        a.waitUntil(what = "video") { a.engine.getCurrentFile() == video }
        a.settle()
        a.engine.setSyncVideoStatusEnable(true)
        a.engine.startSyncVideoStatus()
        b.waitUntil(what = "video state") {
            // Raw frames that B's transport received: a JSONObject whose action is state and whose
            // key is file:<id>.
            imB.received.any { it is org.json.JSONObject && it.optString("action") == "state" && it.optString("key") == "file:$video" }
        }
        a.engine.stopSyncVideoStatus()
        // Once the stop has taken effect, no state frame goes out (the ticker runs every 500 ms).
        fun states() = imB.received.count { it is org.json.JSONObject && it.optString("action") == "state" }
        // The 100 ms sleep and the settle let a tick that began before the stop land first. The
        // 700 ms that follows spans more than one 500 ms period, so a running ticker would have
        // added a frame.
        Thread.sleep(100)
        a.settle()
        val stopped = states()
        Thread.sleep(700)
        a.settle()
        assertEquals(stopped, states())
        // A snapshot item with no position does not stop the ticker.
        val sync = io.brideria.courseware.MediaSync()
        val sent = java.util.concurrent.CopyOnWriteArrayList<org.json.JSONObject>()
        sync.setTransport { sent += it }
        sync.setSnapshot { listOf(org.json.JSONObject().put("key", "k").put("kind", "video")) }
        sync.setSyncVideoStatusEnable(true)
        sync.startSyncVideoStatus()
        a.waitUntil(what = "repeated state") { sent.size >= 2 }
        sync.destroy()
        a.engine.destroy()
        b.engine.destroy()
    }
}
