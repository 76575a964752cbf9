/*
 * Turns a bootstrap JSON page into one whose workspace field holds a parsed workspace object. When
 * workspace_url is set, hydrateBootstrapPage calls fetchWorkspaceFromSigned. That method downloads
 * the raw bytes and checks them against an optional SHA-256 checksum. It then inflates them if
 * they start with the gzip magic bytes and parses the text as JSON. nullableString reads every
 * optional field, so blank or placeholder values count as absent everywhere.
 */
package io.brideria

import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.GZIPInputStream

/**
 * Loads workspace snapshots from a signed blob URL, optionally gzip-compressed.
 */
object WorkspaceBlob {
    /** Only accepted value of `workspace_encoding`. */
    const val ENCODING_GZIP = "gzip"

    private const val GZIP_MAGIC_ID1: Byte = 0x1f.toByte()
    private const val GZIP_MAGIC_ID2: Byte = 0x8b.toByte()
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 60_000

    /**
     * Returns [json] with `workspace` filled from `workspace_url` when present,
     * otherwise with `workspace` set to JSON null if it is missing.
     */
    fun hydrateBootstrapPage(json: JSONObject): JSONObject {
        // A URL wins over any inline workspace, and the page is copied through its string form so
        // the caller's object is left unchanged.
        if (!nullableString(json, "workspace_url").isNullOrEmpty()) {
            val body = fetchWorkspaceFromSigned(json)
            return JSONObject(json.toString()).put("workspace", body)
        }
        // An inline non-null workspace is returned as the same object, not a copy; a key holding
        // JSON null falls through and is rewritten to null.
        if (json.has("workspace") && !json.isNull("workspace")) {
            return json
        }
        return JSONObject(json.toString()).put("workspace", JSONObject.NULL)
    }

    fun fetchWorkspaceFromSigned(payload: JSONObject): JSONObject {
        val url = nullableString(payload, "workspace_url")
            ?: throw IllegalArgumentException("missing workspace_url")
        val encoding = nullableString(payload, "workspace_encoding")
        // The encoding is only validated here, while decompression below is decided by the leading
        // bytes, so an unlabelled gzip body is still inflated.
        if (encoding != null && encoding != ENCODING_GZIP) {
            throw IllegalArgumentException("unexpected workspace_encoding=$encoding")
        }

        val bytes = downloadBytes(url)
        // The checksum covers the bytes as downloaded, before any gunzip, and since the comparison
        // is exact the expected value must be lowercase hex.
        nullableString(payload, "workspace_checksum")?.let { expected ->
            val actual = sha256Hex(bytes)
            require(actual == expected) {
                "workspace checksum mismatch expected=$expected actual=$actual"
            }
        }
        val text = if (isGzipBytes(bytes)) {
            gunzipUtf8(bytes)
        } else {
            String(bytes, Charsets.UTF_8)
        }
        return JSONObject(text)
    }

    /**
     * Returns the trimmed text of a string, number or boolean, and null when the key is absent,
     * JSON null, another type, blank, or the text null or undefined in any case; for example 42
     * gives "42" and " Undefined " gives null.
     */
    internal fun nullableString(json: JSONObject, key: String): String? {
        if (!json.has(key) || json.isNull(key)) return null
        val value = json.opt(key) ?: return null
        val raw = when (value) {
            is String -> value.trim()
            is Number, is Boolean -> value.toString().trim()
            else -> return null
        }
        if (raw.isEmpty()) return null
        if (raw.equals("null", ignoreCase = true)) return null
        if (raw.equals("undefined", ignoreCase = true)) return null
        return raw
    }

    private fun isGzipBytes(bytes: ByteArray): Boolean =
        bytes.size >= 2 &&
            bytes[0] == GZIP_MAGIC_ID1 &&
            bytes[1] == GZIP_MAGIC_ID2

    private fun downloadBytes(url: String): ByteArray {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "*/*")
            // Do not auto-decompress: checksum/gzip heuristics depend on raw bytes.
            setRequestProperty("Accept-Encoding", "identity")
        }
        try {
            val code = connection.responseCode
            // On a non-2xx status the error stream is still drained, then the require throws
            // IllegalArgumentException naming the status, such as HTTP 404.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.readBytes() ?: ByteArray(0)
            require(code in 200..299) {
                "workspace download failed: HTTP $code"
            }
            return bytes
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, so a 32-byte digest yields 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun gunzipUtf8(gzipped: ByteArray): String =
        GZIPInputStream(gzipped.inputStream()).bufferedReader(Charsets.UTF_8).use { it.readText() }
}
