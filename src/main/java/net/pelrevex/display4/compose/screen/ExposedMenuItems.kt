/*
 * Builds one dropdown entry per LOCATION in the current enroll response, each labelled by
 * LocationLabel and wired to selectLocation, which updates EnrollDeviceViewModel and closes the
 * menu through locationMenuExpanded. Each entry's click lambda is cached through c and rebuilt
 * only when model or that item changes. If getEnrollResponse returns null, or its LOCATION list is
 * null or empty, no entries are drawn.
 */
package net.pelrevex.display4.compose.screen

import F0.b_2

import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.runtime.c_2
import androidx.compose.runtime.e_2

import f0.f_2

import net.pelrevex.display4.compose.viewModel.EnrollDeviceViewModel
import net.pelrevex.display4.io.model.LOCATION

import x0.G0_2
import x0.P_2

internal class ExposedMenuItems(private val enrollState: G0_2, private val model: EnrollDeviceViewModel, private val locationMenuExpanded: P_2) : (f_2, c_2, Int) -> Unit {
    override fun invoke(p1: f_2, p2: c_2, p3: Int) {
        renderMenuItems(p1, p2, p3)
    }


    fun renderMenuItems(exposedDropdownMenu: f_2, c: c_2, i: Int) {
        if (i and 17 == 16 && c.t()) {
            c.y()
        }
        else {
            if (e_2.H()) {
                e_2.P(-505941873, i, -1, "net.pelrevex.display4.compose.screen.SpinnerWithFixtures.<anonymous>.<anonymous>.<anonymous> (EnrollOtherDevice.kt:216)")
            }
            val enrolResponse2 = getEnrollResponse(enrollState)
            val invalid2: List<LOCATION>? = if (enrolResponse2 != null) enrolResponse2.getLOCATION() else null
            if (invalid2 != null) {
                for (locationItem in invalid2) {
                    // The label lambda wraps a new LocationLabel for this item, so each entry's
                    // text comes from its own LOCATION.
                    val label = b_2.d(-563560812, true, LocationLabel(locationItem), c, 54)
                    c.T(-761109188)
                    // If c.l reports a change for either captured value, or c.g() returns the
                    // c_2.a.a() marker, a fresh lambda is built and stored with c.J. Otherwise the
                    // stored one is reused, so the click always acts on the current model and
                    // item.
                    val invalid = c.l(model) or c.l(locationItem)
                    var remembered = c.g()
                    if (invalid || remembered === c_2.a.a()) {
                        remembered = { -> selectLocation(model,locationItem,locationMenuExpanded) }
                        c.J(remembered)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onClick = remembered as () -> Unit
                    c.I()
                    // The label is the first argument and onClick the second. Every entry in the
                    // list gets its own call here.
                    AndroidMenu_androidKt.a(label, onClick, null, null, null, false, null, null,
                        null, c, 6, 508)


                }
            }
            if (e_2.H()) {
                e_2.O()
            }
        }
    }
    // Picking a location clears the dependent fixture and display choices and closes the menu
    private fun selectLocation(model: EnrollDeviceViewModel, locationItem:LOCATION, locationMenuExpanded: P_2){
        model.setLocation(locationItem)
        model.setFixture(null)
        model.setDisplayData(null)
        // Closing writes false through setLocationMenuOpen, the write side of the state that
        // isLocationMenuOpen reads.
        setLocationMenuOpen(locationMenuExpanded,false)
    }

}
