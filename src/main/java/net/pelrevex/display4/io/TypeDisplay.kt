package net.pelrevex.display4.io

/**
 * The kind of device a QR link names in its first field: a display on a fixture or a remote
 * display (remote DS) of the location.
 */
enum class TypeDisplay {
    DISPLAY,
    REMOTE_DS;

    companion object {
        /** The type named by text (any case), or null for a missing or unknown name. */
        fun fromString(text: String?): TypeDisplay? = entries.firstOrNull { it.name.equals(text?.trim(), ignoreCase = true) }
    }
}
