/*
 * Click handler that, when invoked, stores its fixed REMOTEDS in the enrollment view model through
 * setRemoteDs. Each instance is bound to one device when it is constructed.
 */
package net.pelrevex.display4.compose.screen

import net.pelrevex.display4.compose.viewModel.EnrollDeviceViewModel
import net.pelrevex.display4.io.model.REMOTEDS

/** Selects a remote device in the enrollment flow. */
internal class SelectRemoteDeviceAction(
    private val model: EnrollDeviceViewModel,
    private val remoteDs: REMOTEDS
) : Function0<Unit> {

    fun selectRemoteDevice() {
        model.setRemoteDs(remoteDs)
    }

    override fun invoke() {
        selectRemoteDevice()
    }
}
