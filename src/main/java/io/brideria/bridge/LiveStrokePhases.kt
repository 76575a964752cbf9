/*
 * Names the four accepted phases; parse rejects any phase outside ALL.
 */
package io.brideria.bridge

/** v3 phase names. */
object LiveStrokePhases {
    const val BEGIN = "begin"
    const val APPEND = "append"
    const val END = "end"
    const val CANCEL = "cancel"
    val ALL = setOf(BEGIN, APPEND, END, CANCEL)
}
