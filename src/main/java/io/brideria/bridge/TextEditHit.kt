/*
 * Holds the content, position and text styling of a text element; color may be null.
 */
package io.brideria.bridge

data class TextEditHit(
    val id: String,
    val content: String,
    val x: Float,
    val y: Float,
    val fontSize: Float,
    val fontFamily: String,
    val color: String?,
    val bold: Boolean,
    val italic: Boolean,
    val lineHeight: Float,
)
