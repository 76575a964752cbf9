package io.brideria.bridge

/** Result of parsing a manifest. */
sealed class ManifestParseResult {
    /** Parse succeeded. */
    data class Ok(val payload: CoursewarePayload) : ManifestParseResult()

    /** Parse failed; [error] names the reason. */
    data class Err(val error: ManifestError) : ManifestParseResult()
}
