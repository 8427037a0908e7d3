/*
 * Returns contentType(items[index]) for a Number index; an index outside items makes get throw.
 */
package net.pelrevex.display4.compose.screen

import kotlin.jvm.internal.Lambda

class FixtureItemType(private val contentType: (Any?) -> Any?, private val items: List<*>) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return typeAt((p1 as Number).toInt())
    }

    fun typeAt(index: Int): Any? {
        return contentType(items.get(index))
    }

}
