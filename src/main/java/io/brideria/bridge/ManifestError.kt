package io.brideria.bridge

/** Reasons a manifest parse can fail; carried by [ManifestParseResult.Err]. */
enum class ManifestError {
    /**
     * Constant order fixes ordinal values, so reordering changes ordinal and compareTo results.
     */
    NOT_AN_OBJECT,
    UNSUPPORTED_VERSION,
    MISSING_FILE_ID,
    EMPTY_PAGES,
    INVALID_PAGE,
    MISSING_BASE_URL,
}
