/*
 * Three independent flags gating drawing, syncing and action reporting for a session.
 */
package io.brideria

data class BrideRiaSessionPermissions(
    val canDraw: Boolean,
    val canSync: Boolean,
    val canReportActions: Boolean,
)
