/*
 * Holds an optional URL, a switch flag that defaults to true, and an optional index.
 */
package io.brideria

data class AddBoardOptions(
    val url: String? = null,
    val needSwitch: Boolean = true,
    val index: Int? = null,
)
