/*
 * Immutable session snapshot bundling identity, optional role, expiry and server time with
 * permissions and action-report settings.
 */
package io.brideria

data class BrideRiaSessionContext(
    val appId: String,
    val roomId: String,
    val userId: String,
    val role: String?,
    val expiresAt: String?,
    val permissions: BrideRiaSessionPermissions,
    val actionReport: BrideRiaActionReportConfig?,
    val serverTime: Long?,
)
