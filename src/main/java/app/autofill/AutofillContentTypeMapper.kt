package app.autofill

import D7.L_2
import androidx.compose.ui.autofill.d_2

/**
 * Converts between autofill content types and String values.
 */
object AutofillContentTypeMapper {
    
    /**
     * Wraps a single String as an autofill content type.
     */
    @JvmStatic
    fun toAutofillContentType(value: String): d_2 {
        return AutofillContentTypeWrapper(L_2.c(value))
    }
    
    /**
     * Convert AutofillContentType to String array.
     */
    @JvmStatic
    fun toStringArray(contentType: d_2): Array<String> {
        // Throws ClassCastException for any instance not built by toAutofillContentType; returns a
        // new array each call.
        return (contentType as AutofillContentTypeWrapper).value.toTypedArray()
    }
}
