/*
 * Each function serializes its inputs to JSON strings, calls NativeEngine and parses the JSON that
 * comes back into Kotlin values. Failures are handled in different ways. Most calls throw
 * IllegalStateException through error() when the native result is null. The two URL rewrites
 * return their input unchanged. The boolean and delay queries pass the native result straight
 * through. BootstrapMergeState holds the same cursor, count and aggregate fields that
 * mergeBootstrapPage takes as input, so each merged page can seed the next call.
 */
package io.brideria

import org.json.JSONArray
import org.json.JSONObject

internal const val COURSEWARE_WAITING_FOR_SIGNED_URL = "courseware asset waiting for signed url"

/**
 * This 15-second value is used only when the native plan omits http_timeout_ms.
 */
internal const val COURSEWARE_REFRESH_HTTP_TIMEOUT_MS = 15_000L

/**
 * Kotlin bridge to the native sync policy in Core.
 */
object SyncPolicy {

    /**
     * When the native JSON lacks a field, arrays become empty lists and numbers become 0.
     * overlapPrefetch defaults to true and prefetchFirstPage to false.
     */
    data class CoursewareAssetRefreshPlan(
        val blockingFileIds: List<String>,
        val deferredBatches: List<List<String>>,
        val blockingTimeoutMs: Long,
        val httpTimeoutMs: Long,
        val firstPage: CoursewareFirstPage?,
        val overlapPrefetch: Boolean,
        val prefetchFirstPage: Boolean,
    )

    data class CoursewareFirstPage(
        val fileId: String,
        val url: String,
        val format: String,
        val pageIndex: Int,
    )

    /**
     * aggregateJson is never empty, because mergeBootstrapPage rejects that case. nextSinceSeq is
     * null when the key is missing or JSON null.
     */
    data class BootstrapMergeState(
        val hasMore: Boolean,
        val previousCursor: Long,
        val pageCount: Int,
        val expectedServerSeq: Long,
        /** Opaque aggregate envelope. */
        val aggregateJson: String,
        val nextSinceSeq: Long?,
    )

    fun planCoursewareAssetRefresh(bootstrap: JSONObject): CoursewareAssetRefreshPlan {
        val raw = NativeEngine.syncPlanCoursewareAssetRefreshJson(bootstrap.toString())
            ?: error("wb_sync_plan_courseware_asset_refresh_json failed")
        val root = JSONObject(raw)
        val batches = root.optJSONArray("deferred_batches")
        val firstPageJson = root.optJSONObject("first_page")
        return CoursewareAssetRefreshPlan(
            blockingFileIds = stringList(root.optJSONArray("blocking_file_ids")),
            deferredBatches = if (batches == null) {
                emptyList()
            } else {
                (0 until batches.length()).map { stringList(batches.optJSONArray(it)) }
            },
            blockingTimeoutMs = root.optLong("blocking_timeout_ms"),
            httpTimeoutMs = root.optLong("http_timeout_ms", COURSEWARE_REFRESH_HTTP_TIMEOUT_MS),
            firstPage = firstPageJson?.let { page ->
                val url = page.optString("url")?.trim()?.takeIf { it.isNotEmpty() } ?: return@let null
                // Reached only when the trimmed URL is non-empty. A url such as "  " makes
                // firstPage null, and the stored url is the trimmed value.
                CoursewareFirstPage(
                    fileId = page.optString("file_id"),
                    url = url,
                    format = page.optString("format"),
                    pageIndex = page.optInt("page_index"),
                )
            },
            overlapPrefetch = root.optBoolean("overlap_prefetch", true),
            prefetchFirstPage = root.optBoolean("prefetch_first_page", false),
        )
    }

    /** Rewrites courseware content URLs against the room API base; returns the input if the native call fails. */
    fun rewriteCoursewareContentUrls(bootstrap: JSONObject, roomApiBase: String, roomId: String): JSONObject {
        val raw = NativeEngine.syncRewriteCoursewareContentUrlsJson(
            bootstrap.toString(),
            roomApiBase,
            roomId,
        ) ?: return bootstrap
        return JSONObject(raw)
    }

    /**
     * Same fallback for a single file: the same object comes back on native failure, and a newly
     * parsed object otherwise.
     */
    fun rewriteCoursewareFileContentUrls(file: JSONObject, roomApiBase: String, roomId: String): JSONObject {
        val raw = NativeEngine.syncRewriteCoursewareFileContentUrlsJson(
            file.toString(),
            roomApiBase,
            roomId,
        ) ?: return file
        return JSONObject(raw)
    }

    fun applyCoursewareAssetRefresh(bootstrap: JSONObject, refreshedFiles: JSONArray): JSONObject {
        val raw = NativeEngine.syncApplyCoursewareAssetRefreshJson(bootstrap.toString(), refreshedFiles.toString())
            ?: error("wb_sync_apply_courseware_asset_refresh_json failed")
        return JSONObject(raw)
    }

    fun isExpiredCoursewareAsset(url: String, reason: String, status: Int?): Boolean =
        NativeEngine.syncIsExpiredCoursewareAsset(url, reason, status)

    fun coursewareAssetUrlHasAccessCredential(url: String): Boolean =
        NativeEngine.syncCoursewareAssetUrlHasAccessCredential(url)

    fun needsCoursewareAssetRefresh(url: String, reason: String, status: Int?): Boolean =
        NativeEngine.syncNeedsCoursewareAssetRefresh(url, reason, status)

    fun isWaitingForSignedUrl(reason: String): Boolean =
        NativeEngine.syncIsWaitingForSignedUrl(reason)

    fun mergeBootstrapPage(
        aggregateJson: String?,
        page: JSONObject,
        previousCursor: Long,
        pageCount: Int,
        expectedServerSeq: Long,
    ): BootstrapMergeState {
        // aggregateJson may be null; it is forwarded to the native call unchanged.
        val raw = NativeEngine.syncMergeBootstrapPageJson(
            aggregateJson,
            page.toString(),
            previousCursor,
            pageCount,
            expectedServerSeq,
        ) ?: error("wb_sync_merge_bootstrap_page_json failed")
        val root = JSONObject(raw)
        val agg = root.optString("aggregate_json", "")
        // An empty or missing aggregate counts as a failure, which keeps
        // BootstrapMergeState.aggregateJson non-empty.
        if (agg.isEmpty()) error("mergeBootstrapPage missing aggregate_json")
        return BootstrapMergeState(
            hasMore = root.optBoolean("has_more"),
            previousCursor = root.optLong("previous_cursor"),
            pageCount = root.optInt("page_count"),
            expectedServerSeq = root.optLong("expected_server_seq"),
            aggregateJson = agg,
            nextSinceSeq = if (root.isNull("next_since_seq")) null else root.optLong("next_since_seq"),
        )
    }

    fun compactionRetryDelayMs(attempt: Int): Long? =
        NativeEngine.syncCompactionRetryDelayMs(attempt)

    /**
     * A null status is sent to the native call as -1.
     */
    fun classifyHttpError(status: Int?): String =
        NativeEngine.syncClassifyHttpError(status ?: -1)

    fun buildOutboxRecord(roomId: String, clientId: String, envelope: JSONObject): JSONObject {
        // created_at comes from the wall clock here, so building a record from the same envelope
        // at different times gives different records.
        val raw = NativeEngine.syncBuildOutboxRecordJson(
            roomId,
            clientId,
            envelope.toString(),
            System.currentTimeMillis(),
        ) ?: error("wb_sync_build_outbox_record_json failed")
        return JSONObject(raw)
    }

    fun planPruneAcked(
        records: JSONArray,
        roomId: String,
        maxAgeMs: Long? = null,
        maxCount: Int? = null,
    ): List<String> {
        // A null limit becomes the -1 sentinel. For example, maxCount = null is passed as -1.
        // SyncOutboxDbHelper always supplies both limits.
        val raw = NativeEngine.syncPlanPruneAckedJson(
            records.toString(),
            roomId,
            System.currentTimeMillis(),
            maxAgeMs ?: -1L,
            maxCount ?: -1,
        ) ?: error("wb_sync_plan_prune_acked_json failed")
        val root = JSONObject(raw)
        // If drop_op_ids is missing, the result is an empty list and the caller deletes nothing.
        val ids = root.optJSONArray("drop_op_ids") ?: return emptyList()
        return (0 until ids.length()).map { ids.getString(it) }
    }

    /** Resolves the server host through the native engine; returns null when the result is blank. */
    fun resolveServerHost(config: Map<String, Any?>?, imTransport: Boolean): String? {
        // Values of the wrong type become null through as?. org.json omits a key put with a null
        // value, so the native input lacks that field.
        @Suppress("UNCHECKED_CAST")
        val custom = config?.get("customServerConfig") as? Map<String, Any?>
        // The alias table maps environment names onto the three host keys. For example, "staging"
        // resolves to the test host, and an absent environment falls back to production.
        val input = JSONObject()
            .put("custom_server_host", custom?.get("serverHost") as? String)
            .put("server_environment", config?.get("serverEnvironment") as? String)
            .put(
                "hosts",
                JSONObject()
                    .put("local", "https://sdk.board.example")
                    .put("test", "https://sdk.test.board.example")
                    .put("production", "https://sdk.board.example"),
            )
            .put(
                "env_aliases",
                JSONObject()
                    .put("local", "local")
                    .put("dev", "local")
                    .put("development", "local")
                    .put("test", "test")
                    .put("staging", "test")
                    .put("preview", "test")
                    .put("production", "production")
                    .put("prod", "production")
                    .put("release", "production"),
            )
            .put("default_environment", "production")
            .put("im_transport", imTransport)
        val raw = NativeEngine.syncResolveServerHostJson(input.toString())
            ?: error("wb_sync_resolve_server_host_json failed")
        val host = JSONObject(raw).optString("host", "")
        // A blank result, such as "   ", is reported as null rather than as an empty host.
        return host.takeIf { it.isNotBlank() }
    }

    private fun stringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return (0 until array.length()).map { array.getString(it) }
    }
}
