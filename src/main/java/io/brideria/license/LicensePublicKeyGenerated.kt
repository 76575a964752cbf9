/*
 * Supplies the key id and hex public key that LicenseVerifier passes to native verification.
 */
package io.brideria.license

/**
 * 许可证公钥（SDK 侧，生成文件）。
 */
object LicensePublicKeyGenerated {
    const val KID: String = "dev1"
    const val PUBLIC_KEY_HEX: String = "4e0fc8e9d2868cdb4000e7079621b6afa7fdaa5b34af23c59b65eafb9b05a3c4"
    const val LICENSE_PREFIX: String = "DKLIC1"

    const val PRODUCT_EDITION_LOCAL: String = "local"
}
