package app.autofill

import androidx.compose.ui.autofill.c_2

/**
 * Converts between autofill data types and their Int values.
 */
object AutofillTypeMapper {
    
    /**
     * Wraps an Int value as an autofill data type.
     */
    @JvmStatic
    fun toAutofillType(type: Int): c_2 {
        return AutofillTypeWrapper.wrap(AutofillTypeWrapper.toAutofillValue(type))
    }
    
    /**
     * Returns the Int value of an autofill data type.
     */
    @JvmStatic
    fun fromAutofillType(autofillType: c_2): Int {
        // Throws ClassCastException unless the instance is an AutofillTypeWrapper, as produced by
        // toAutofillType.
        return (autofillType as AutofillTypeWrapper).value
    }
}
