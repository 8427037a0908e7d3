package util

/** Hex text of raw bytes (digests, ids). */
object HexUtils {
    /** Two upper-case hex digits per byte, e.g. {0x0F, 0xA0} gives "0FA0". */
    @JvmStatic
    fun getHex(bytes: ByteArray): String {
        val sb = StringBuilder(2 * bytes.size)
        for (b in bytes) {
            sb.append("0123456789ABCDEF"[(b.toInt() and 0xf0) shr 4])
            sb.append("0123456789ABCDEF"[b.toInt() and 0x0f])
        }
        return sb.toString()
    }
}
