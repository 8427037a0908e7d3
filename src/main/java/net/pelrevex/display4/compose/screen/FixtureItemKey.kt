/*
 * Supplies null as the key for every item, whatever argument it gets.
 */
package net.pelrevex.display4.compose.screen

import kotlin.jvm.internal.Lambda

object FixtureItemKey : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
