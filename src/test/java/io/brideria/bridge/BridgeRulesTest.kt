/*
 * Plain JVM unit tests, with no Robolectric runner, of the bridge's parsers and coordinate math.
 * They cover the courseware manifest, sync and live stroke envelopes, workspace, bootstrap and
 * scene delta payloads, the viewport transform and the courseware raster size. Each payload parser
 * is tested as all-or-nothing: a valid object yields a value, while one wrong field type, value or
 * nested item yields null. manifest() builds a valid base that each case changes through extra
 * pairs.
 */
package io.brideria.bridge

import io.brideria.render.ImageCache
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeRulesTest {
    /**
     * Each extra pair replaces or adds a top-level key. Slide 1 has a step with a relative SVG src
     * and a step with an absolute webp src.
     */
    private fun manifest(vararg extra: Pair<String, Any?>): MutableMap<String, Any?> = mutableMapOf<String, Any?>(
        "schemaVersion" to "1.0",
        "coursewareId" to "cw-1",
        "source" to mapOf("fileName" to "Lesson", "fileType" to "pptx"),
        "slides" to listOf(
            mapOf(
                "slideIndex" to 1,
                "steps" to listOf(
                    mapOf("stepIndex" to 0, "svg" to mapOf("src" to "p1.svg", "width" to 1280, "height" to 720), "visibleMediaIds" to listOf("m1")),
                    mapOf("stepIndex" to 1, "webp" to mapOf("src" to "https://cdn/p1s1.webp")),
                ),
            ),
        ),
        "media" to listOf(mapOf("mediaId" to "m1", "type" to "video", "src" to "v.mp4", "placements" to listOf(mapOf("slideIndex" to 1, "x" to 0.25, "y" to 0.5, "width" to 0.5, "height" to 0.25)))),
    ).apply { extra.forEach { put(it.first, it.second) } }

    @Test
    fun manifestParsesPagesMediaAndRelativeUrls() {
        // Relative srcs are joined to the base with a slash and absolute ones are kept; fileType
        // pptx becomes sourceType ppt.
        val ok = CoursewareMap.parseManifest(manifest(), "https://host/pkg") as ManifestParseResult.Ok
        val p = ok.payload
        assertEquals("cw-1", p.fileId)
        assertEquals("Lesson", p.title)
        assertEquals("ppt", p.sourceType)
        assertEquals(listOf("https://host/pkg/p1.svg", "https://cdn/p1s1.webp"), p.pages.map { it.url })
        assertEquals(listOf("svg", "webp"), p.pages.map { it.format })
        val slot = p.pages[0].media.single()
        assertEquals("https://host/pkg/v.mp4", slot.url)
        // The placement fractions scale by the 1280x720 page: 0.25*1280=320 and 0.5*720=360.
        assertEquals(320.0, slot.x, 0.0)
        assertEquals(360.0, slot.y, 0.0)
        // The JSON string form parses the same way.
        assertTrue(CoursewareMap.parseManifest(JSONObject(manifest()).toString(), "https://host/pkg") is ManifestParseResult.Ok)
    }

    @Test
    fun manifestErrorsCarryTheirCodes() {
        // The cast to Err makes any case that parses successfully fail the test with a
        // ClassCastException.
        fun err(m: Any?, base: String? = "https://host/") = (CoursewareMap.parseManifest(m, base) as ManifestParseResult.Err).error
        assertEquals(ManifestError.NOT_AN_OBJECT, err("not json"))
        assertEquals(ManifestError.UNSUPPORTED_VERSION, err(manifest("schemaVersion" to 2)))
        assertEquals(ManifestError.MISSING_FILE_ID, err(manifest("coursewareId" to " ")))
        assertEquals(ManifestError.EMPTY_PAGES, err(manifest("slides" to emptyList<Any>())))
        // A slide whose only step has no image is rejected as INVALID_PAGE.
        assertEquals(ManifestError.INVALID_PAGE, err(manifest("slides" to listOf(mapOf("steps" to listOf(mapOf("stepIndex" to 0)))))))
        // A valid manifest with relative srcs fails once the base is null.
        assertEquals(ManifestError.MISSING_BASE_URL, err(manifest(), null))
    }

    private fun envelope() = JSONObject()
        .put("schema_version", 1).put("seq", 3).put("board_id", "b").put("op", JSONObject().put("type", "add"))
        .put("user_id", "u").put("client_id", "c").put("ts", 10).put("op_id", "op-1")

    @Test
    fun syncEnvelopeRequiresEveryField() {
        // parse accepts the JSON text as well as a JSONObject.
        val parsed = SyncEnvelopePayload.parse(envelope().put("server_seq", 7).toString())
        assertEquals(7L, parsed?.serverSeq)
        assertEquals("op-1", parsed?.opId)
        assertNull(SyncEnvelopePayload.parse(envelope().put("schema_version", 2)))
        // An explicit JSON null server_seq is rejected.
        assertNull(SyncEnvelopePayload.parse(envelope().put("server_seq", JSONObject.NULL)))
        // A base_revisions item holding only element_id is rejected.
        assertNull(SyncEnvelopePayload.parse(envelope().put("base_revisions", JSONArray().put(JSONObject().put("element_id", "e")))))
        assertNull(SyncEnvelopePayload.parse(42))
    }

    @Test
    fun liveStrokeEnvelopeChecksPhaseAndPointTimes() {
        val live = JSONObject().put("schema_version", 3).put("board_id", "b").put("user_id", "u").put("client_id", "c")
            .put("stroke_id", "s").put("phase", "append").put("chunk_seq", 1).put("point_offset", 0).put("ts", 5)
            .put("points", JSONArray().put(JSONObject().put("x", 1).put("y", 2))).put("point_times", JSONArray().put(5))
        assertEquals("s", LiveStrokeEnvelopePayload.parse(live)?.strokeId)
        // phase is matched case-sensitively.
        assertNull(LiveStrokeEnvelopePayload.parse(JSONObject(live.toString()).put("phase", "APPEND")))
        // An empty point_times beside one point is rejected.
        assertNull(LiveStrokeEnvelopePayload.parse(JSONObject(live.toString()).put("point_times", JSONArray())))
        // A sync envelope is not a live stroke.
        assertNull(LiveStrokeEnvelopePayload.parse(envelope()))
    }

    private fun workspace() = JSONObject().put("schema_version", 1).put("room_id", "r").put("checkpoint_seq", 4)
        .put("created_at", 1).put("board_order", JSONArray().put("b")).put("current_board_id", "b").put("ratio", "16:9")
        .put("scale_min", 100).put("scale_max", 1600).put("boards", JSONObject())

    @Test
    fun bootstrapAndWorkspacePayloadsAreAllOrNothing() {
        assertEquals("b", WorkspaceExportPayload.parse(workspace())?.currentBoardId)
        // ratio must be a string, such as 16:9.
        assertNull(WorkspaceExportPayload.parse(workspace().put("ratio", 16)))
        val boot = JSONObject().put("workspace", workspace()).put("checkpoint_seq", 4).put("tail", JSONArray().put(envelope()))
        val parsed = RoomBootstrapProtocolPayload.parse(boot)
        assertEquals(4L, parsed?.checkpointSeq)
        assertEquals(1, parsed?.tail?.size)
        // Every tail item must itself parse as a sync envelope.
        assertNull(RoomBootstrapProtocolPayload.parse(JSONObject(boot.toString()).put("tail", JSONArray().put(JSONObject()))))
        assertNull(RoomBootstrapProtocolPayload.parse(JSONObject(boot.toString()).put("workspace", 1)))
        // workspace may be JSON null, but not a number.
        assertNotNull(RoomBootstrapProtocolPayload.parse(JSONObject(boot.toString()).put("workspace", JSONObject.NULL)))
    }

    @Test
    fun sceneDeltaRejectsWrongTypes() {
        val delta = JSONObject().put("schema_version", 1).put("base_version", 1).put("version", 2).put("full_snapshot", false)
        assertEquals(2L, SceneDeltaPayload.parse(delta)?.version)
        // full_snapshot must be a real boolean, not the string true, and removed_ids items must be
        // strings.
        assertNull(SceneDeltaPayload.parse(JSONObject(delta.toString()).put("full_snapshot", "true")))
        assertNull(SceneDeltaPayload.parse(JSONObject(delta.toString()).put("removed_ids", JSONArray().put(1))))
    }

    @Test
    fun viewportMappingRoundTripsThroughContentTransform() {
        val frame = JSONObject()
            .put("viewport", JSONObject().put("offset_x", 50).put("offset_y", 50).put("scale", 200))
            .put("content", JSONObject().put("offset_x", 10).put("offset_y", 0).put("scale", 2).put("width", 100).put("height", 100))
        // The expected values fit scale*x+offset at each stage, with viewport scale 200 acting as
        // 2x: content gives 5*2+10=20 and 10*2+0=20, then the viewport gives 20*2+50=90 for both.
        val tf = ViewportCoords.transform(frame)
        val (sx, sy) = ViewportCoords.worldToScreen(5f, 10f, tf)
        assertEquals(90f, sx, 0.001f)
        assertEquals(90f, sy, 0.001f)
        // screenToWorld inverts both stages and gives back (5,10).
        val (wx, wy) = ViewportCoords.screenToWorld(sx, sy, tf)
        assertEquals(5f, wx, 0.001f)
        assertEquals(10f, wy, 0.001f)
        // A zero content scale is ignored rather than divided by.
        assertNull(ViewportCoords.contentTransform(JSONObject().put("content", JSONObject().put("scale", 0).put("width", 1).put("height", 1))))
    }

    @Test
    fun coursewareRasterSizeCapsTheLongestEdge() {
        // The scaled size exceeds 3072 on its long edge, so the width is capped at 3072 and the
        // height keeps the 1280:720 ratio: 3072*720/1280=1728.
        val capped = ImageCache.coursewareRasterSize(1280f, 720f, 1920f, 1080f, 2.5f, 1f, 3072)
        assertEquals(3072, capped.width)
        assertEquals(1728, capped.height)
        assertTrue(capped.capped)
        // All-zero sizes fall back to 1280x720, uncapped, with the cap argument left at its
        // default.
        val plain = ImageCache.coursewareRasterSize(0f, 0f, 0f, 0f, 1f, 1f)
        assertEquals(1280 to 720, plain.width to plain.height)
        assertTrue(!plain.capped)
    }
}
