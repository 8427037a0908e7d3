package device

/** Display format of location and enrolment codes. */
class CodeFormat {
    object Formatter {
        /** Trimmed and upper-cased; null stays null. */
        @JvmStatic
        fun format(code: String?): String? = code?.trim()?.uppercase()
    }
}
