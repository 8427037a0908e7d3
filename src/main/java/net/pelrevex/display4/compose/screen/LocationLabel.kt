/*
 * Shows a location as the text "CODE (KEY)" through TextKt.b, e.g. code A and key 7 give "A (7)".
 * When the low two bits of i equal 2 and c.t() is true, TextKt.b is not called and c.y() runs
 * instead.
 */
package net.pelrevex.display4.compose.screen

import androidx.compose.material3.TextKt
import androidx.compose.runtime.c_2
import androidx.compose.runtime.e_2

import net.pelrevex.display4.io.model.LOCATION

internal class LocationLabel(private val location: LOCATION) : (c_2, Int) -> Unit {
    override fun invoke(p1: c_2, p2: Int) {
        renderLabel(p1, p2)
    }

    fun renderLabel(c: c_2,i:Int) {
        if ((i and 3) == 2 && c.t()) {
            c.y()
        } else {
            // The e_2.P/e_2.O pair is called only while e_2.H() is true, bracketing the text call.
            if (e_2.H()) {
                e_2.P(-563560812, i, -1, "net.pelrevex.display4.compose.screen.SpinnerWithFixtures.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (EnrollOtherDevice.kt:218)")
            }

            TextKt.b("${location.getCODE()} (${location.getKEY()})",null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, c, 0, 0, 131070)
            if (e_2.H()) {
                e_2.O()
            }
        }
    }

}
