/*
 * Turns a courseware manifest into a CoursewarePayload, or into a ManifestParseResult.Err naming
 * the first problem found. The manifest may be a Map, a JSONObject or a JSON string; JSON input is
 * first converted into plain maps and lists. parseManifest checks the schema version, id and
 * slides, builds the media catalog once, then emits one page per slide step. For each step it
 * picks an svg or webp asset, resolves relative URLs against the base URL and places the visible
 * media in page coordinates. Separate builders wrap a direct video URL, a list of image URLs or an
 * H5 URL into payloads with generated ids; the object holds no state.
 */
package io.brideria.bridge

import io.brideria.defaults.EngineDefaults
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Matched exactly as a string; isSupportedSchemaVersion also accepts "1", the number 1.0 and any
 * "1.<digits>" string.
 */
const val COURSEWARE_SCHEMA_VERSION = "1.0"

/**
 * Maps courseware manifests and direct file URLs to bridge payloads.
 * No Android framework dependency (uses org.json only for manifest decoding).
 */
object CoursewareMap {

    /** Parses a courseware manifest (Map, JSONObject or JSON string) into a payload. */
    fun parseManifest(manifest: Any?, baseUrl: String? = null): ManifestParseResult {
        // asMap yields null for any other type and for strings that do not parse as a JSON object,
        // such as a JSON array string, so all of these give NOT_AN_OBJECT.
        val m = asMap(manifest) ?: return ManifestParseResult.Err(ManifestError.NOT_AN_OBJECT)
        if (!isSupportedSchemaVersion(m["schemaVersion"])) {
            return ManifestParseResult.Err(ManifestError.UNSUPPORTED_VERSION)
        }
        // The id must be a String, so a numeric coursewareId counts as missing, and an id made
        // only of whitespace trims to empty.
        val coursewareId = (m["coursewareId"] as? String)?.trim().orEmpty()
        if (coursewareId.isEmpty()) return ManifestParseResult.Err(ManifestError.MISSING_FILE_ID)

        // A slides value that is not a list is treated the same as an empty one and gives
        // EMPTY_PAGES.
        val slides = m["slides"] as? List<*>
        if (slides.isNullOrEmpty()) return ManifestParseResult.Err(ManifestError.EMPTY_PAGES)

        // A blank baseUrl counts as absent, so only absolute asset URLs can resolve.
        val root = baseUrl?.trim()?.takeIf { it.isNotEmpty() }
        // Malformed media entries are dropped inside the catalog rather than failing the parse.
        val media = buildMediaCatalog(m["media"])
        val pages = ArrayList<CoursewarePage>()

        // Slides and steps are flattened in manifest order, one page per step: a slide with three
        // steps yields three pages sharing the same sourcePage.
        for (rawSlide in slides) {
            // Any malformed slide or step aborts the whole parse; no partial payload is returned.
            val slide = rawSlide as? Map<*, *> ?: return ManifestParseResult.Err(ManifestError.INVALID_PAGE)
            val steps = slide["steps"] as? List<*> ?: return ManifestParseResult.Err(ManifestError.INVALID_PAGE)
            // The fallback counts pages already emitted, not slides: the first unnumbered slide
            // gets 1, but after a slide with three steps the next unnumbered slide gets 4.
            val slideIndex = (slide["slideIndex"] as? Number)?.toInt() ?: (pages.size + 1)

            for (rawStep in steps) {
                val step = rawStep as? Map<*, *> ?: return ManifestParseResult.Err(ManifestError.INVALID_PAGE)
                // stepAsset prefers svg over webp and returns null when neither has a non-blank
                // src.
                val asset = stepAsset(step) ?: return ManifestParseResult.Err(ManifestError.INVALID_PAGE)
                // A relative src with no base, or one that fails URI resolution, both surface as
                // MISSING_BASE_URL.
                val src = resolveAssetUrl(asset.src, root) ?: return ManifestParseResult.Err(ManifestError.MISSING_BASE_URL)
                val stepIndex = (step["stepIndex"] as? Number)?.toInt() ?: 0
                // Media placements are scaled by this step's asset size; null means a media or
                // poster URL could not be resolved.
                val mediaSlots = mediaForStep(media, slideIndex, stepIndex, step["visibleMediaIds"], asset.width, asset.height, root)
                    ?: return ManifestParseResult.Err(ManifestError.MISSING_BASE_URL)
                pages.add(
                    CoursewarePage(
                        url = src,
                        format = asset.format,
                        width = asset.width,
                        height = asset.height,
                        sourcePage = slideIndex,
                        step = stepIndex,
                        remarks = null,
                        media = mediaSlots,
                    ),
                )
            }
        }

        // Still reachable when every slide has an empty steps list.
        if (pages.isEmpty()) return ManifestParseResult.Err(ManifestError.EMPTY_PAGES)

        val source = m["source"] as? Map<*, *>
        // Falls back to coursewareId when source or its fileName is missing, non-string or blank.
        val title = (source?.get("fileName") as? String)?.takeIf { it.isNotBlank() } ?: coursewareId
        return ManifestParseResult.Ok(
            CoursewarePayload(
                fileId = coursewareId,
                title = title,
                sourceType = sourceTypeFromFileType(source?.get("fileType")),
                pages = pages,
            ),
        )
    }

    /** Payload for a single direct video URL. */
    fun buildVideoFilePayload(url: String, title: String?): CoursewarePayload? {
        val src = url.trim()
        if (src.isEmpty()) return null
        // The id is the current epoch millis plus a random integer in 0..999999, giving ids of the
        // form file-<millis>-<random>.
        val fileId = "file-${System.currentTimeMillis()}-${(Math.random() * 1_000_000).toInt()}"
        val w = EngineDefaults.DEFAULT_PAGE_WIDTH
        val h = EngineDefaults.DEFAULT_PAGE_HEIGHT
        // The single page has an empty url; the video is carried as one full-page media slot whose
        // mediaId equals the fileId, sized to the EngineDefaults page size.
        return CoursewarePayload(
            fileId = fileId,
            title = title,
            sourceType = "video",
            pages = listOf(
                CoursewarePage(
                    url = "",
                    format = "webp",
                    width = w,
                    height = h,
                    sourcePage = 1,
                    step = 0,
                    remarks = null,
                    media = listOf(
                        MediaSlot(
                            mediaId = fileId,
                            type = "video",
                            url = src,
                            x = 0.0,
                            y = 0.0,
                            width = w,
                            height = h,
                            poster = null,
                        ),
                    ),
                ),
            ),
        )
    }

    /** Payload for one or more rendered image pages. */
    fun buildImagesFilePayload(urls: List<String>, title: String?): CoursewarePayload? {
        // Blank entries are dropped; if none remain the result is null rather than an empty
        // payload.
        val cleanUrls = urls.filter { it.isNotBlank() }
        if (cleanUrls.isEmpty()) return null

        val fileId = "file-${System.currentTimeMillis()}-${(Math.random() * 1_000_000).toInt()}"
        // Pages get 1-based sourcePage in list order; width and height of 0.0 mark the size as
        // unknown, and the format comes from the URL's extension.
        val pages = cleanUrls.mapIndexed { index, url ->
            CoursewarePage(
                url = url,
                format = formatFromUrl(url),
                width = 0.0,
                height = 0.0,
                sourcePage = index + 1,
                step = 0,
                remarks = null,
                media = emptyList(),
            )
        }
        return CoursewarePayload(
            fileId = fileId,
            title = title,
            sourceType = "image",
            pages = pages,
        )
    }

    /** Payload for a complete H5 courseware HTML URL. */
    fun parseH5FileUrl(url: String, title: String?): H5CoursewarePayload? {
        val src = url.trim()
        if (src.isEmpty()) return null
        // Same id scheme as the file payloads but with an "h5-" prefix; the URL is only trimmed,
        // never validated.
        val fileId = "h5-${System.currentTimeMillis()}-${(Math.random() * 1_000_000).toInt()}"
        return H5CoursewarePayload(fileId = fileId, url = src, title = title)
    }

    /**
     * An exhaustive when over ManifestError, so adding an enum constant fails compilation until it
     * gets a message here.
     */
    fun errorMessage(error: ManifestError): String = when (error) {
        ManifestError.UNSUPPORTED_VERSION ->
            "Unsupported courseware schemaVersion (expected 1.0)"
        ManifestError.MISSING_FILE_ID ->
            "Courseware manifest is missing a server-issued coursewareId"
        ManifestError.EMPTY_PAGES -> "Courseware manifest has no slides/steps"
        ManifestError.INVALID_PAGE ->
            "Courseware manifest contains a step without a renderable asset"
        ManifestError.MISSING_BASE_URL ->
            "Courseware manifest uses relative asset paths; pass baseUrl (package root)"
        ManifestError.NOT_AN_OBJECT -> "Courseware manifest must be an object"
    }

    /** Directory portion of a manifest.json URL (for resolving relative asset paths). */
    fun manifestBaseUrl(manifestUrl: String): String {
        val uri = URI(manifestUrl)
        val path = uri.path ?: "/"
        var dirPath = if (path.endsWith("/")) path else path.substringBeforeLast('/', "") + "/"
        val base = URI(uri.scheme, uri.authority, dirPath, null, null)
        return base.toString()
    }

    fun resolveAssetUrl(src: String, baseUrl: String?): String? {
        val normalizedSrc = src.trim()
        if (normalizedSrc.isEmpty()) return null
        // Strings containing "://" or starting with data: or file: count as absolute and are
        // returned unchanged, with no base needed.
        if (normalizedSrc.contains("://") ||
            normalizedSrc.startsWith("data:") ||
            normalizedSrc.startsWith("file:")
        ) {
            return normalizedSrc
        }
        if (baseUrl.isNullOrBlank()) return null
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        // A base or src that fails URI parsing yields null instead of throwing; a src starting
        // with "/" resolves against the host root.
        return runCatching { URI(base).resolve(normalizedSrc).toString() }.getOrNull()
    }

    // --- internals ---

    private fun asMap(manifest: Any?): Map<*, *>? = when (manifest) {
        is Map<*, *> -> manifest
        is JSONObject -> jsonToMap(manifest)
        is String -> runCatching { jsonToMap(JSONObject(manifest)) }.getOrNull()
        else -> null
    }

    /**
     * Recursively turns a JSONObject into a HashMap, so key order is not kept.
     */
    private fun jsonToMap(obj: JSONObject): Map<String, Any?> {
        val map = HashMap<String, Any?>(obj.length())
        obj.keys().forEach { key -> map[key] = unwrapJson(obj.get(key)) }
        return map
    }

    /**
     * JSONObject.NULL becomes Kotlin null so the "as? String" checks treat it as absent, and
     * arrays become Lists so "as? List<*>" matches. Numbers are kept as they are, which is why
     * callers read them through Number.
     */
    private fun unwrapJson(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> jsonToMap(value)
        is JSONArray -> (0 until value.length()).map { unwrapJson(value.get(it)) }
        else -> value
    }

    /**
     * The number 1 or 1.0 passes but 1.5 fails, while the string "1.5" passes. Strings are not
     * trimmed, so " 1.0" fails, as does "2.0".
     */
    private fun isSupportedSchemaVersion(value: Any?): Boolean = when (value) {
        is Number -> value.toDouble() == 1.0
        is String -> value == "1" || value == COURSEWARE_SCHEMA_VERSION || Regex("^1\\.\\d+$").matches(value)
        else -> false
    }

    /**
     * Case-insensitive: "PPTX" maps to ppt and "docx" to doc; any other or missing fileType falls
     * back to "image".
     */
    private fun sourceTypeFromFileType(fileType: Any?): String {
        val t = (fileType as? String)?.lowercase().orEmpty()
        return when (t) {
            "doc" -> "doc"
            "pdf" -> "pdf"
            "ppt" -> "ppt"
            "docx" -> "doc"
            "pptx" -> "ppt"
            else -> "image"
        }
    }

    private data class StepAsset(
        val src: String,
        val width: Double,
        val height: Double,
        val format: String,
    )

    /**
     * The width and height of the chosen asset default to 0.0 when absent or non-numeric, which
     * later makes mediaForStep scale placements by 1.0.
     */
    private fun stepAsset(step: Map<*, *>): StepAsset? {
        val svg = step["svg"] as? Map<*, *>
        val svgSrc = svg?.get("src") as? String
        if (!svgSrc.isNullOrBlank()) {
            return StepAsset(
                src = svgSrc,
                width = (svg?.get("width") as? Number)?.toDouble() ?: 0.0,
                height = (svg?.get("height") as? Number)?.toDouble() ?: 0.0,
                format = "svg",
            )
        }
        val webp = step["webp"] as? Map<*, *>
        val webpSrc = webp?.get("src") as? String
        if (!webpSrc.isNullOrBlank()) {
            return StepAsset(
                src = webpSrc,
                width = (webp?.get("width") as? Number)?.toDouble() ?: 0.0,
                height = (webp?.get("height") as? Number)?.toDouble() ?: 0.0,
                format = "webp",
            )
        }
        return null
    }

    private data class MediaCatalogEntry(
        val mediaId: String,
        val type: String,
        val src: String,
        val poster: String?,
        val placements: List<Map<*, *>>,
    )

    /**
     * Entries need a non-blank string mediaId and src. A later entry with the same mediaId
     * replaces an earlier one. Only the exact type "audio" is audio; anything else, including a
     * missing type, becomes video.
     */
    private fun buildMediaCatalog(raw: Any?): Map<String, MediaCatalogEntry> {
        val list = raw as? List<*> ?: return emptyMap()
        val catalog = HashMap<String, MediaCatalogEntry>()
        for (item in list) {
            val m = item as? Map<*, *> ?: continue
            val mediaId = m["mediaId"] as? String ?: continue
            val src = m["src"] as? String ?: continue
            if (mediaId.isBlank() || src.isBlank()) continue
            val placements = (m["placements"] as? List<*>)?.filterIsInstance<Map<*, *>>().orEmpty()
            catalog[mediaId] = MediaCatalogEntry(
                mediaId = mediaId,
                type = if (m["type"] == "audio") "audio" else "video",
                src = src,
                poster = m["poster"] as? String,
                placements = placements,
            )
        }
        return catalog
    }

    private fun mediaForStep(
        catalog: Map<String, MediaCatalogEntry>,
        slideIndex: Int,
        stepIndex: Int,
        visibleMediaIds: Any?,
        pageWidth: Double,
        pageHeight: Double,
        baseUrl: String?,
    ): List<MediaSlot>? {
        // Media are emitted in visibleMediaIds order; ids absent from the catalog are skipped.
        val ids = (visibleMediaIds as? List<*>)?.filterIsInstance<String>().orEmpty()
        val slots = ArrayList<MediaSlot>()
        for (id in ids) {
            val item = catalog[id] ?: continue
            // Uses the first placement on this slide whose visibleSteps list is missing or empty
            // (meaning every step) or contains this stepIndex. If no placement matches, the media
            // stays hidden on this step.
            val placement = item.placements.firstOrNull { p ->
                (p["slideIndex"] as? Number)?.toInt() == slideIndex &&
                    ((p["visibleSteps"] as? List<*>).isNullOrEmpty() ||
                        (p["visibleSteps"] as List<*>).any { (it as? Number)?.toInt() == stepIndex })
            } ?: continue
            // One unresolvable media URL makes the whole step, and so the whole parse, fail.
            val src = resolveAssetUrl(item.src, baseUrl) ?: return null
            // The return inside let exits mediaForStep itself, so an unresolvable poster also
            // fails the step; a null poster is simply kept.
            val poster = item.poster?.let { resolveAssetUrl(it, baseUrl) ?: return null }
            // Placements are fractions of the page: x 0.25 and width 0.5 on a 1920-wide page give
            // x 480 and width 960. A zero page size leaves the fractions unscaled.
            val pw = if (pageWidth > 0) pageWidth else 1.0
            val ph = if (pageHeight > 0) pageHeight else 1.0
            slots.add(
                MediaSlot(
                    mediaId = id,
                    type = item.type,
                    url = src,
                    x = ((placement["x"] as? Number)?.toDouble() ?: 0.0) * pw,
                    y = ((placement["y"] as? Number)?.toDouble() ?: 0.0) * ph,
                    width = ((placement["width"] as? Number)?.toDouble() ?: 0.0) * pw,
                    height = ((placement["height"] as? Number)?.toDouble() ?: 0.0) * ph,
                    poster = poster,
                ),
            )
        }
        return slots
    }

    private fun formatFromUrl(url: String): String {
        // Only the query is stripped, and the match ignores case: "a.SVG?v=2" gives svg, while
        // "a.svg#top" falls through to webp.
        val path = url.substringBefore('?').lowercase()
        return if (path.endsWith(".svg")) "svg" else "webp"
    }
}
