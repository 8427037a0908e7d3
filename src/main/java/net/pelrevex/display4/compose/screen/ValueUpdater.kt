/*
 * Forwards each String given to the suspend a() straight to controller.E.
 */
package net.pelrevex.display4.compose.screen

import J2.k0_2

import f8.b_2

internal class ValueUpdater(private val controller: k0_2) : b_2<String> {
    override suspend fun a(value: String) {
        controller.E(value)
    }

}
