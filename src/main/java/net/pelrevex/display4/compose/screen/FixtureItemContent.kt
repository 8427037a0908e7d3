/*
 * Draws one clickable card for the DISPLAY at each index it is called with. invoke unpacks four
 * untyped arguments, and itemContent looks up fixtures[index] and picks a background colour from
 * the selection and MAC. It then shows DisplayCardContent inside CardKt.a. Clicking runs
 * SelectDisplayAction for that display; the action is cached through c and rebuilt only when model
 * or the display changes. fixtures must hold a non-null DISPLAY at every index passed, or the cast
 * throws.
 */
package net.pelrevex.display4.compose.screen

import D1.i_2

import R0.o0_2

import androidx.compose.foundation.ClickableKt
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.CardKt
import androidx.compose.runtime.c_2
import androidx.compose.runtime.e_2

import h0.b_2

import kotlin.jvm.internal.Lambda

import net.pelrevex.display4.compose.viewModel.EnrollDeviceViewModel
import net.pelrevex.display4.io.model.DISPLAY

import u0.k_2

class FixtureItemContent(private val fixtures: List<*>, private val model: EnrollDeviceViewModel) :Lambda<Any?>(4),(Any?, Any?, Any?, Any?) -> Any?{
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any {
        // The second and fourth arguments are taken as Number and narrowed with toInt, so any
        // numeric boxing works; any other type throws ClassCastException.
        itemContent(p1 as b_2, (p2 as Number).toInt(), p3 as c_2, (p4 as Number).toInt())
        return Unit
    }
    fun itemContent(scope:b_2,index:Int,c: c_2,changed:Int){
        var realChanged = changed
        // Bits are filled in only where the caller left them zero: 4 or 2 from c.S(scope), then 32
        // or 16 from c.i(index). Example: changed = 0 with both checks false gives 2 + 16 = 18,
        // and 18 and 147 = 18, so c.A gets true. Changed = 128 with the same checks gives 146, and
        // c.A gets false.
        if ((changed and 6) == 0) {
            realChanged = realChanged or (if (c.S(scope)) 4 else 2)
        }

        if (changed and 48 == 0) {
            realChanged = realChanged or (if ((c.i(index))) 32 else 16)
        }

        if (c.A((realChanged and 147) != 146, realChanged and 1)) {
            if (e_2.H()) {
                e_2.P(-632812321, realChanged, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val fixture = fixtures[index] as DISPLAY
            c.T(-2116689246)
            // Selection compares with equals against the view model's current display data, so a
            // null selection marks no card.
            val checked = model.getDisplayData()==fixture
            val fixtureItemPaddingModifier = PaddingKt.k(
                SizeKt.h(androidx.compose.ui.b_2.a, 0.0f, 1, null), 0.0f, i_2.m(4f), 1, null)
            c.T(-761010584)
            val invalid1 = c.l(model) or (c.l(fixture))
            var remembered = c.g()
            if (invalid1 || remembered === c_2.a.a()) {
                remembered = SelectDisplayAction(model,fixture)
                c.J(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            c.I()
            val borderModifier = ClickableKt.f(fixtureItemPaddingModifier,false,null,
                null, onClick, 7, null)
            val colors = u0.e_2.a
            // Selected card, then cards whose MAC is all zeros, then the rest
            val backgroundColor = if(checked) {
                c.T(-761001796)
                val color = k_2.a.a(c,k_2.b).A()
                c.I()
                color
            } else if(fixture.getMAC().startsWith("000000000000")) {
                c.T(-760999910)
                c.I()
                o0_2.b.h()
            } else {
                c.T(-760998712)
                val color = k_2.a.a(c,k_2.b).K()
                c.I()
                color
            }
            val defaultsStable = u0.e_2.b
            // colors.b takes backgroundColor as its first argument, and its result becomes
            // CardKt.a's third argument. colors.c takes i_2.m(4f), and its result becomes the
            // fourth.
            val contentColor = colors.b(backgroundColor,0L, 0L, 0L, c, defaultsStable shl 12, 14)
            val cardElevation = colors.c(i_2.m(4f),0f,0f,0f,0f,0f,c,(defaultsStable shl 18) or 6, 62)
            CardKt.a(borderModifier,null, contentColor,cardElevation,null,F0.b_2.d(-1361176664, true, DisplayCardContent(fixture), c,54),c, 196608, 18)
            // Closes the group opened before checked was computed; it must match that c.T whatever
            // colour branch ran.
            c.I()
            if (e_2.H()) {
                e_2.O()
            }
        }
        else {
            c.y()
        }
    }


}
