package net.pelrevex.display4.compose.screen

/**
 * Labels of the dialogs and buttons of the enrol-another-device screens.
 */
object Strings {
    fun confirm() = "Confirm"
    fun cancel() = "Cancel"
    fun confirmation() = "Confirmation"
    fun ok() = "OK"
    fun information() = "Information"
    fun back() = "Back"
    fun done() = "Done"
    fun close() = "Close"
}
