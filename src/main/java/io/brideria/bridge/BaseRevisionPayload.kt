/*
 * Immutable record of an element's revision number and optional last operation id.
 */
package io.brideria.bridge

data class BaseRevisionPayload(val elementId: String, val revision: Long, val lastOpId: String?)
