package io.brideria.license

/**
 * 本端运行时 binding 取证材料。
 */
data class LicenseRuntimeBinding(
    val domain: String? = null,
    val androidPackage: String? = null,
    val iosBundleId: String? = null,
    val harmonyBundleName: String? = null,
    val desktopAppId: String? = null,
)
