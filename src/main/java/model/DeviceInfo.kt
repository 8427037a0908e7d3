package model

/**
 * A targeted self-update of this app: the HTTPS address of the APK, its SHA-256 (hex or Base64),
 * the versionCode the file must carry and the package it must be for.
 */
open class DeviceInfo(
    val url: String,
    val sha256: String,
    val versionCode: Long,
    val packageName: String
)
