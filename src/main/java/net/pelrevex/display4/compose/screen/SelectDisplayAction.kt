/*
 * Click handler that, when invoked, passes its fixed DISPLAY to the enrollment view model through
 * setDisplayData. The fixture menu calls the same setter with null.
 */
package net.pelrevex.display4.compose.screen

import net.pelrevex.display4.compose.viewModel.EnrollDeviceViewModel
import net.pelrevex.display4.io.model.DISPLAY

/** Selects a display in the enrollment flow. */
internal class SelectDisplayAction(
    private val model: EnrollDeviceViewModel,
    private val display: DISPLAY
) : Function0<Unit> {

    fun selectDisplay() {
        model.setDisplayData(display)
    }

    override fun invoke() {
        selectDisplay()
    }
}
