/*
 * Result of LicenseVerifier: the native claims on success, or an error code and message.
 */
package io.brideria.license

import org.json.JSONObject

/**
 * 许可证验签结果。
 */
sealed class LicenseVerifyResult {
    data class Ok(val claims: JSONObject) : LicenseVerifyResult()
    data class Err(val code: String, val message: String) : LicenseVerifyResult()
}
