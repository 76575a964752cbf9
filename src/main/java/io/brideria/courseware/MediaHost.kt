/*
 * Keeps native video views and audio players in step with the media described by a board frame.
 * sync turns the frame into Wanted entries, releases players whose keys are gone (global audio
 * excepted), mounts new or URL-changed ones, and positions video views in a layer inserted below
 * brideRiaView. Caller controls reach players by key, and each player reports status JSON through
 * the constructor callbacks. The pointer flags and the PPT mute flag are shared state that
 * applyPointerPolicy and mount apply to players. destroy ends use of the host, since it releases
 * every player and detaches the layer.
 */
package io.brideria.courseware

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.VideoView
import io.brideria.BrideRiaConstants.BrideRiaAudioStatus.BRIDERIA_AUDIO_STATUS_ENDED
import io.brideria.BrideRiaConstants.BrideRiaAudioStatus.BRIDERIA_AUDIO_STATUS_PAUSED
import io.brideria.BrideRiaConstants.BrideRiaAudioStatus.BRIDERIA_AUDIO_STATUS_PLAYING
import io.brideria.BrideRiaConstants.BrideRiaVideoStatus.BRIDERIA_VIDEO_STATUS_ENDED
import io.brideria.BrideRiaConstants.BrideRiaVideoStatus.BRIDERIA_VIDEO_STATUS_ERROR
import io.brideria.BrideRiaConstants.BrideRiaVideoStatus.BRIDERIA_VIDEO_STATUS_PAUSED
import io.brideria.BrideRiaConstants.BrideRiaVideoStatus.BRIDERIA_VIDEO_STATUS_PLAYING
import io.brideria.BrideRiaView
import io.brideria.bridge.CoursewareRead
import io.brideria.bridge.ViewportCoords
import io.brideria.bridge.ViewportCoords.ScreenRect
import org.json.JSONObject

/**
 * Slot 视频/音频播放器宿主（每个 BrideRiaView 实例一个）。
 *
 * 播放器按 key 去重：
 *   - 课件页视频热区 media_id == resource_id → MediaDefaults.fileKey(fileId)
 *   - 其余课件 slot → MediaDefaults.slotKey(fileId, media_id)
 *   - 白板 audio 元素 → MediaDefaults.elementKey(elementId)
 *
 * 全局音频元素（global）不跟随画布布局，也不会因 frame 中消失而被清理。
 *
 * 生命周期：
 *   - status 变化经 onVideoStatus / onAudioStatus 回调上报；snapshot() 返回全部播放器当前状态。
 *   - destroy() 释放全部播放器并移除图层。
 */
class MediaHost(
    private val boardRoot: FrameLayout,
    private val brideRiaView: BrideRiaView,
    private val onVideoStatus: (JSONObject) -> Unit,
    private val onAudioStatus: (JSONObject) -> Unit,
) {
    /**
     * One media entry the current frame asks for. key picks the player it maps to, and a null rect
     * hides that player's view in layout.
     */
    private data class Wanted(
        val key: String,
        val kind: String,
        val url: String,
        val rect: ScreenRect?,
        // 课程 slot 维度
        val fileId: String? = null,
        // 课件 slot 的 media_id
        val mediaId: String? = null,
        // 白板元素音频维度
        val elementId: String? = null,
        val global: Boolean = false,
    )

    /**
     * Common surface of VideoPlayer and AudioPlayer. view is null for audio, so layout returns
     * early for audio and applyPointerPolicy's clickable change does not reach it.
     */
    private interface Player {
        val kind: String
        val url: String
        val mediaId: String?
        val global: Boolean
        val view: View?
        val volume: Int

        fun play()

        fun pause()

        fun seek(ms: Int)

        fun mute(muted: Boolean)

        fun setVolume(volume: Int)

        fun snapshot(): JSONObject

        fun release()
    }

    /**
     * Full-size container for the video views. It is not clickable itself, so touches go only to
     * the views that applyPointerPolicy makes clickable.
     */
    private val layer: FrameLayout = FrameLayout(boardRoot.context).apply {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        isClickable = false
    }

    /**
     * Insertion-ordered, so snapshot lists players in the order they were first mounted.
     * Re-mounting under an existing key keeps that key's place.
     */
    private val players = linkedMapOf<String, Player>()

    /**
     * Pointer flags read by applyPointerPolicy. Each setter below stores one flag and reapplies
     * the policy to all current players.
     */
    private var showVideoControl = false
    private var videoFileDrawEnable = false
    private var showAudioControl = false
    private var pptAudioControls = false
    private var pptMuted = false

    init {
        // indexOfChild gives -1 when brideRiaView is not a direct child, so the layer then goes to
        // index 0. Otherwise, inserting at brideRiaView's own index places the media layer
        // directly beneath it in drawing order.
        val idx = boardRoot.indexOfChild(brideRiaView).coerceAtLeast(0)
        boardRoot.addView(layer, idx)
    }

    /** 按 frame 中的媒体同步播放器：清理、创建/重建并重新布局。 */
    fun sync(frame: JSONObject?) {
        val wanted = collectWanted(frame)
        // Holds each key once, even when several slots map to the same key.
        val keep = wanted.map { it.key }.toSet()

        // 1) 清理离屏/消失的（global 除外——它生命周期独立）
        players.keys.filter { it !in keep && players[it]?.global != true }.forEach { key ->
            players.remove(key)?.release()
        }
        // 2) 创建新增的 / 同 key URL 变化时重建
        wanted.forEach { w ->
            val existing = players[w.key]
            // A changed url for the same key releases the old player before the new one replaces
            // it in the map. An unchanged url keeps the player and its playback state. If the
            // frame lists one key twice with different urls, the later entry wins within this
            // sync.
            if (existing == null || existing.url != w.url) {
                existing?.release()
                players[w.key] = mount(w)
            }
            // 3) 实时跟随画布 bounds
            layout(players.getValue(w.key), w.rect)
        }
        // Runs after mounting so that new players also get the current clickable flags.
        applyPointerPolicy()
    }

    fun play(key: String) {
        players[key]?.play()
    }

    fun pause(key: String) {
        players[key]?.pause()
    }

    fun seek(key: String, timeSec: Int) {
        // Callers give seconds and players take milliseconds, so 12 becomes 12000.
        players[key]?.seek(timeSec * 1000)
    }

    fun mute(key: String, muted: Boolean) {
        players[key]?.mute(muted)
    }

    fun setVolume(key: String, volume: Int) {
        players[key]?.setVolume(volume)
    }

    /**
     * An unknown key falls back to the default volume instead of failing.
     */
    fun getVolume(key: String): Int = players[key]?.volume ?: MediaDefaults.DEFAULT_AUDIO_VOLUME

    fun snapshot(): List<JSONObject> = players.values.map { it.snapshot() }

    fun setShowVideoControl(show: Boolean) {
        showVideoControl = show
        applyPointerPolicy()
    }

    fun setEnableAudioControl(enable: Boolean) {
        showAudioControl = enable
        applyPointerPolicy()
    }

    fun setShowPPTAudioControls(show: Boolean) {
        pptAudioControls = show
        applyPointerPolicy()
    }

    fun setVideoFileDrawEnable(enable: Boolean) {
        videoFileDrawEnable = enable
        applyPointerPolicy()
    }

    /**
     * PPT 静音：对 mediaId 非空的播放器统一静音/取消静音。
     *
     * 之后新挂载的、mediaId 非空的播放器也会沿用该静音状态。
     */
    fun soundMuteForPPT(mute: Boolean) {
        pptMuted = mute
        // AudioPlayer reports its elementId as mediaId when it has no slot media_id, so whiteboard
        // audio elements are muted here as well.
        players.values.filter { it.mediaId != null }.forEach { it.mute(mute) }
    }

    fun destroy() {
        // Players are released before the map is cleared, because after clear they can no longer
        // be reached.
        players.values.forEach { it.release() }
        players.clear()
        boardRoot.removeView(layer)
    }

    private fun mount(w: Wanted): Player {
        return if (w.kind == "video") {
            val video = VideoView(layer.context).apply {
                setVideoPath(w.url)
            }
            // Added with 1x1 FrameLayout.LayoutParams so that layout can cast and resize them. The
            // real size comes from the layout call that follows in sync.
            layer.addView(video, FrameLayout.LayoutParams(1, 1))
            VideoPlayer(w, video, onVideoStatus).also {
                // Before preparation this only records the flag, and VideoPlayer applies it in
                // onPrepared.
                if (pptMuted && w.mediaId != null) it.mute(true)
            }
        } else {
            // Any kind other than "video" becomes an AudioPlayer with no view.
            AudioPlayer(w, onAudioStatus).also {
                if (pptMuted && it.mediaId != null) it.mute(true)
            }
        }
    }

    /**
     * Maps the rect's two corners through screenToViewPixels and uses their difference as the
     * size. For corners mapped to (10.4, 20.9) and (110.7, 70.2), width 100.3 truncates to 100,
     * height 49.3 to 49, and the margins become 10 and 20.
     */
    private fun layout(player: Player, rect: ScreenRect?) {
        val view = player.view ?: return
        if (rect == null) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE
        val topLeft = ViewportCoords.screenToViewPixels(brideRiaView, rect.x, rect.y)
        val bottomRight = ViewportCoords.screenToViewPixels(brideRiaView, rect.x + rect.width, rect.y + rect.height)
        val width = bottomRight.first - topLeft.first
        val height = bottomRight.second - topLeft.second
        val params = (view.layoutParams as FrameLayout.LayoutParams).apply {
            // A collapsed or inverted rect still yields a 1-pixel view rather than a zero or
            // negative size.
            this.width = width.toInt().coerceAtLeast(1)
            this.height = height.toInt().coerceAtLeast(1)
            leftMargin = topLeft.first.toInt()
            topMargin = topLeft.second.toInt()
        }
        view.layoutParams = params
    }

    /**
     * A video view is clickable only when controls are shown and file drawing is off, so
     * showVideoControl true with videoFileDrawEnable true gives false. Audio players have no view,
     * so the audio flags change nothing here.
     */
    private fun applyPointerPolicy() {
        players.values.forEach { player ->
            val clickable = if (player.kind == "video") {
                showVideoControl && !videoFileDrawEnable
            } else {
                showAudioControl || pptAudioControls
            }
            player.view?.isClickable = clickable
        }
    }

    /**
     * Gathers media from two sources: slots on a static_image courseware page, then audio shapes
     * in the frame's shapes layers. A null frame yields an empty list, which makes sync release
     * every non-global player.
     */
    private fun collectWanted(frame: JSONObject?): List<Wanted> {
        frame ?: return emptyList()
        val wanted = mutableListOf<Wanted>()
        val board = frame.optJSONArray("layers")
        val courseLayer = CoursewareRead.getCoursewareLayer(frame)

        // 课件页视频热区
        if (courseLayer != null && courseLayer.optString("render_mode") == "static_image") {
            // A missing resource_id gives an empty fileId, and that value still goes into the
            // keys.
            val fileId = courseLayer.optString("resource_id")
            val media = courseLayer.optJSONObject("page")?.optJSONArray("media")
            if (media != null) {
                for (i in 0 until media.length()) {
                    val slot = media.optJSONObject(i) ?: continue
                    val slotMediaId = slot.optString("media_id")
                    val url = slot.optString("url")
                    // Slots without a media_id or url are skipped.
                    if (slotMediaId.isBlank() || url.isBlank()) continue
                    // media_id == resource_id → 按文件维度去重；其余按 slot 维度。
                    val key = if (slotMediaId == fileId) MediaDefaults.fileKey(fileId) else MediaDefaults.slotKey(fileId, slotMediaId)
                    // type defaults to video when it is absent. rect may be null, which hides the
                    // view.
                    wanted += Wanted(
                        key = key,
                        kind = slot.optString("type", "video"),
                        url = url,
                        rect = ViewportCoords.mediaSlotToScreen(frame, slot, courseLayer),
                        fileId = fileId,
                        mediaId = slotMediaId,
                    )
                }
            }
        }

        // 白板 audio 元素
        board?.let {
            for (layerIdx in 0 until it.length()) {
                val layer = it.optJSONObject(layerIdx) ?: continue
                if (layer.optString("type") != "shapes") continue
                val shapes = layer.optJSONArray("shapes") ?: continue
                for (j in 0 until shapes.length()) {
                    val shape = shapes.optJSONObject(j) ?: continue
                    if (shape.optString("type") != "audio") continue
                    val elementId = shape.optString("id")
                    val url = shape.optString("url")
                    // Audio shapes without bounds or url are skipped. A blank id is not skipped and
                    // still yields a key.
                    if (url.isBlank()) continue
                    val bounds = shape.optJSONObject("bounds") ?: continue
                    val width = bounds.optDouble("width").toFloat()
                    val height = bounds.optDouble("height").toFloat()
                    // Global audio gets no rect, so it is never laid out against the canvas.
                    val global = shape.optBoolean("global", false)
                    wanted += Wanted(
                        key = MediaDefaults.elementKey(elementId),
                        kind = "audio",
                        url = url,
                        rect = if (global) null else ViewportCoords.sceneRectToScreen(
                            frame,
                            bounds.optDouble("x").toFloat(),
                            bounds.optDouble("y").toFloat(),
                            width,
                            height,
                        ),
                        elementId = elementId,
                        global = global,
                    )
                }
            }
        }
        return wanted
    }

    /**
     * Wraps a VideoView that mount has already added to the layer. The listeners registered in
     * init report preparation (as paused), completion and errors.
     */
    private class VideoPlayer(
        item: Wanted,
        private val video: VideoView,
        private val emit: (JSONObject) -> Unit,
    ) : Player {
        private val itemKey = item.key
        override val kind: String = item.kind
        override val url: String = item.url
        override val mediaId: String? = item.mediaId
        override val global: Boolean = item.global
        override val view: View = video
        private var currentVolume: Int = MediaDefaults.DEFAULT_AUDIO_VOLUME
        override val volume: Int
            get() = currentVolume
        private var muted = false
        // Set once prepared; mute and volume changes apply to it from then on.
        private var prepared: MediaPlayer? = null

        init {
            video.setOnPreparedListener { mp ->
                prepared = mp
                applyVolume(mp)
                emitStatus(BRIDERIA_VIDEO_STATUS_PAUSED) // 准备完成后按暂停状态上报
            }
            video.setOnCompletionListener { emitStatus(BRIDERIA_VIDEO_STATUS_ENDED) }
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // does not also call the completion listener.
            video.setOnErrorListener { _, _, _ ->
                emitStatus(BRIDERIA_VIDEO_STATUS_ERROR)
                true
            }
        }

        override fun play() {
            video.start()
            // Playing is reported right after start, without waiting for playback to actually
            // begin.
            emitStatus(BRIDERIA_VIDEO_STATUS_PLAYING)
        }

        override fun pause() {
            video.pause()
            emitStatus(BRIDERIA_VIDEO_STATUS_PAUSED)
        }

        override fun seek(ms: Int) {
            video.seekTo(ms)
        }

        override fun mute(muted: Boolean) {
            this.muted = muted
            // vol 变更统一走 applyVolume：未 prepared 时在 onPrepared 再生效。
            prepared?.let(::applyVolume)
        }

        override fun setVolume(volume: Int) {
            // Volume is clamped to 0..100. Like mute, it is applied through applyVolume, at once
            // when prepared and otherwise in onPrepared.
            currentVolume = volume.coerceIn(0, MediaDefaults.AUDIO_VOLUME_MAX)
            prepared?.let(::applyVolume)
        }

        /**
         * Status comes from isPlaying, so an ended or failed video reads as paused here.
         */
        override fun snapshot(): JSONObject = JSONObject()
            .put("key", itemKey).put("mediaId", mediaId).put("kind", kind)
            .put("status", if (video.isPlaying) BRIDERIA_VIDEO_STATUS_PLAYING else BRIDERIA_VIDEO_STATUS_PAUSED)
            .put("position", video.currentPosition / 1000.0)
            .put("muted", muted).put("volume", volume)

        override fun release() {
            // stopPlayback ends playback first, and then the view is taken out of the layer.
            video.stopPlayback()
            (video.parent as? ViewGroup)?.removeView(video)
        }

        /**
         * Maps volume 0..100 to MediaPlayer's 0..1 gain on both channels, so 50 gives 0.5. Mute
         * forces 0 but keeps the stored volume for later.
         */
        private fun applyVolume(mp: MediaPlayer) {
            val v = if (muted) 0f else volume / 100f
            mp.setVolume(v, v)
        }

        /**
         * Position is sent in seconds, so 1500 ms becomes 1.5.
         */
        private fun emitStatus(status: Int) {
            emit(
                JSONObject()
                    .put("key", itemKey).put("mediaId", mediaId).put("kind", kind)
                    .put("status", status)
                    .put("position", video.currentPosition / 1000.0)
                    .put("muted", muted).put("volume", volume),
            )
        }
    }

    /**
     * Audio-only player built on a MediaPlayer that starts loading asynchronously as soon as it is
     * constructed. It has no view and emits no status on preparation or on error.
     */
    private class AudioPlayer(
        item: Wanted,
        private val emit: (JSONObject) -> Unit,
    ) : Player {
        private val itemKey = item.key
        override val kind: String = item.kind
        override val url: String = item.url
        /**
         * Falls back to elementId, so whiteboard audio also carries a non-null mediaId that
         * soundMuteForPPT and mount act on.
         */
        override val mediaId: String? = item.mediaId ?: item.elementId
        override val global: Boolean = item.global
        override val view: View? = null // 音频不挂载可视控件

        private var currentVolume: Int = MediaDefaults.DEFAULT_AUDIO_VOLUME
        override val volume: Int
            get() = currentVolume
        private val player = MediaPlayer().apply {
            setDataSource(item.url)
            // Applies any mute or volume that was set before preparation finished.
            setOnPreparedListener { applyVolume() }
            setOnCompletionListener { emitStatus(BRIDERIA_AUDIO_STATUS_ENDED) }
            prepareAsync()
        }
        private var muted = false

        override fun play() {
            player.start()
            emitStatus(BRIDERIA_AUDIO_STATUS_PLAYING)
        }

        override fun pause() {
            // The MediaPlayer is paused only while it is playing, but the paused status is emitted
            // either way.
            if (player.isPlaying) player.pause()
            emitStatus(BRIDERIA_AUDIO_STATUS_PAUSED)
        }

        override fun seek(ms: Int) {
            player.seekTo(ms)
        }

        override fun mute(muted: Boolean) {
            this.muted = muted
            // Like a prepared video, audio applies mute and volume changes immediately.
            applyVolume()
        }

        override fun setVolume(volume: Int) {
            currentVolume = volume.coerceIn(0, MediaDefaults.AUDIO_VOLUME_MAX)
            applyVolume()
        }

        /**
         * Unlike video, the id goes under elementId. It holds the slot media_id for courseware
         * audio or the element id for whiteboard audio.
         */
        override fun snapshot(): JSONObject = JSONObject()
            .put("key", itemKey).put("elementId", mediaId).put("kind", kind)
            .put("status", if (player.isPlaying) BRIDERIA_AUDIO_STATUS_PLAYING else BRIDERIA_AUDIO_STATUS_PAUSED)
            .put("position", player.currentPosition / 1000.0)
            .put("muted", muted).put("volume", volume)

        override fun release() {
            player.release()
        }

        private fun applyVolume() {
            val v = if (muted) 0f else volume / 100f
            player.setVolume(v, v)
        }

        private fun emitStatus(status: Int) {
            emit(
                JSONObject()
                    .put("key", itemKey).put("elementId", mediaId).put("kind", kind)
                    .put("status", status)
                    .put("position", player.currentPosition / 1000.0)
                    .put("muted", muted).put("volume", volume),
            )
        }
    }
}
