/*
 * Builds one JSON request from the license, app id, runtime binding, embedded public key and
 * current time. It hands the request to NativeEngine and maps the JSON reply to Ok or Err. No
 * checking happens in Kotlin; the result depends entirely on the native reply.
 */
package io.brideria.license

import io.brideria.NativeEngine
import org.json.JSONArray
import org.json.JSONObject

/** 许可证验签门面；校验由原生引擎完成。 */
object LicenseVerifier {
    fun verify(
        license: String?,
        appid: String,
        binding: LicenseRuntimeBinding,
        nowSec: Long = System.currentTimeMillis() / 1000L,
    ): LicenseVerifyResult {
        // Only one key entry is sent: the id and hex key from LicensePublicKeyGenerated.
        val keys =
            JSONArray().put(
                JSONObject()
                    .put("kid", LicensePublicKeyGenerated.KID)
                    .put("publicKeyHex", LicensePublicKeyGenerated.PUBLIC_KEY_HEX),
            )
        // org.json drops a key when put is given null. A null license or a null binding field is
        // therefore left out of the request, not sent as JSON null.
        val input =
            JSONObject()
                .put("license", license)
                .put("appid", appid)
                .put(
                    "binding",
                    JSONObject()
                        .put("domain", binding.domain)
                        .put("androidPackage", binding.androidPackage)
                        .put("iosBundleId", binding.iosBundleId)
                        .put("harmonyBundleName", binding.harmonyBundleName)
                        .put("desktopAppId", binding.desktopAppId),
                )
                .put("keys", keys)
                .put("nowSec", nowSec)
        // A null native reply becomes an Err with code crypto_unavailable, without parsing
        // anything.
        val raw =
            NativeEngine.licenseVerifyJson(input.toString())
                ?: return LicenseVerifyResult.Err("crypto_unavailable", "wb_license_verify_json failed")
        // This throws JSONException if the reply is not a valid JSON object.
        val out = JSONObject(raw)
        return if (out.optBoolean("ok")) {
            // When ok is true, a missing claims object throws instead of returning Err.
            LicenseVerifyResult.Ok(out.getJSONObject("claims"))
        } else {
            // A missing code or message falls back to "malformed" or "license verify failed".
            LicenseVerifyResult.Err(out.optString("code", "malformed"), out.optString("message", "license verify failed"))
        }
    }
}
