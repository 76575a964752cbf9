package io.brideria.bridge

/**
 * Kept as a String, so any comparison is textual, not numeric.
 */
const val COURSEWARE_SCHEMA_VERSION = "1.0"
