/*
 * Passes the location menu's open state, read through isLocationMenuOpen(expanded), to
 * ExposedDropdownMenuDefaults.a.a as the body of a (c_2, Int) lambda; when the low two bits of i
 * equal 2 and c.t() is true, that call is skipped and only c.y() runs.
 */
package net.pelrevex.display4.compose.screen

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.c_2
import androidx.compose.runtime.e_2

import x0.P_2

internal class ExposedMenuContent(private val expanded: P_2) : (c_2, Int) -> Unit {
    override fun invoke(p1: c_2, p2: Int) {
        renderContent(p1, p2)
    }

    fun renderContent(c: c_2, i: Int) {
        if ((i and 3) == 2 && c.t()) {
            c.y()
        }
        else {
            // The e_2.P and e_2.O calls are made only while e_2.H() is true, so they bracket the
            // drawing as a pair or not at all.
            if (e_2.H()) {
                e_2.P(843636746, i, -1, "net.pelrevex.display4.compose.screen.SpinnerWithFixtures.<anonymous>.<anonymous>.<anonymous> (EnrollOtherDevice.kt:209)")
            }
            ExposedDropdownMenuDefaults.a.a(isLocationMenuOpen(expanded),null, c, ExposedDropdownMenuDefaults.c shl 6, 2)
            if (e_2.H()) {
                e_2.O()
            }
        }
    }

}
