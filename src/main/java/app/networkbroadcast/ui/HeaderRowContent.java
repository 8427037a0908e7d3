/*
 * Compose content for a lazy list item that draws the column header row of the transaction log
 * table. The header is a row with a background from colors.d() and padding of i_2.m(8), holding
 * six fixed-width titles in colors.h(), with a divider below it. a builds the row node step by
 * step: it sets the measure policy, locals, key hash and modifier on the node before emitting the
 * titles as its children.
 */
package app.networkbroadcast.ui;

import D1.i_2;

import R0.o0_2;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.DividerKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.c_2;
import androidx.compose.runtime.e_2;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.node.ComposeUiNode;

import f0.z_2;

import h0.b_2;

import h1.w_2;

import x0.I0_2;
import x0.d_2;
import x0.l_2;

final class HeaderRowContent implements P7.q_2 {
    public static final HeaderRowContent instance = new HeaderRowContent();

    @Override // P7.q_2
    public Object g(Object obj, Object obj2, Object obj3) {
        a((b_2) obj, (c_2) obj2, ((Number) obj3).intValue());
        return C7.s_2.a;
    }

    public final void a(b_2 item, c_2 composer, int i) {
        Q7.p_2.f(item, "$this$item");
        // Same skip test as the other table lambdas: i = 16 may skip through y() when the composer
        // allows it, and i = 17 always draws.
        if ((i & 17) != 16 || !composer.t()) {
            if (e_2.H()) {
                e_2.P(-1230446946, i, -1, "com.example.networkbroadcast.ComposableSingletons$TableLogNetworkingKt.lambda-1.<anonymous> (TableLogNetworking.kt:57)");
            }
            androidx.compose.ui.b_2.a_2 modifierCompanion = androidx.compose.ui.b_2.a;
            o0_2.a_2 colors = o0_2.b;
            androidx.compose.ui.b_2 rowModifier = PaddingKt.i(BackgroundKt.b(modifierCompanion, colors.d(), null, 2, null), i_2.m(8));
            Arrangement arrangement = Arrangement.a;
            w_2 measurePolicy = androidx.compose.foundation.layout.e_2.b(arrangement.e(), K0.e_2.a.l(), composer, 0);
            int compositeKeyHash = x0.e_2.a(composer, 0);
            l_2 localMap = composer.E();
            androidx.compose.ui.b_2 materializedModifier = ComposedModifierKt.e(composer, rowModifier);
            ComposeUiNode.Companion companion = ComposeUiNode.e;
            P7.a_2 nodeFactory = companion.a();
            if (!(composer.u() instanceof d_2)) {
                x0.e_2.c();
            }
            composer.s();
            // A node is made from nodeFactory when m() holds, and G() is called otherwise. The
            // node opened here is closed by P() after the six titles, so the titles become its
            // children.
            if (composer.m()) {
                composer.x(nodeFactory);
            } else {
                composer.G();
            }
            c_2 updater = I0_2.a(composer);
            I0_2.b(updater, measurePolicy, companion.c());
            I0_2.b(updater, localMap, companion.e());
            P7.p_2 setCompositeKeyHash = companion.b();
            // The key hash is written only when the updater is in m() mode or the stored value
            // differs, so a stored 42 and a new 42 skip the write.
            if (updater.m() || !Q7.p_2.a(updater.g(), Integer.valueOf(compositeKeyHash))) {
                updater.J(Integer.valueOf(compositeKeyHash));
                updater.e(Integer.valueOf(compositeKeyHash), setCompositeKeyHash);
            }
            I0_2.b(updater, materializedModifier, companion.d());
            z_2 rowScope = z_2.a;
            // The widths 50, 150, 40, 150, 180 and 80 add up to a fixed 650 units, and any row
            // meant to line up under these titles must use the same six widths.
            TextKt.b("ID", SizeKt.r(modifierCompanion, i_2.m(50)), colors.h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 438, 0, 131064);
            TextKt.b("From", SizeKt.r(modifierCompanion, i_2.m(150)), colors.h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 438, 0, 131064);
            TextKt.b("Type", SizeKt.r(modifierCompanion, i_2.m(40)), colors.h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 438, 0, 131064);
            TextKt.b("Command", SizeKt.r(modifierCompanion, i_2.m(150)), colors.h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 438, 0, 131064);
            TextKt.b("Created At", SizeKt.r(modifierCompanion, i_2.m(180)), colors.h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 438, 0, 131064);
            TextKt.b("Details", SizeKt.r(modifierCompanion, i_2.m(80)), colors.h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 438, 0, 131064);
            composer.P();
            // The divider comes after the row is closed, so it sits below the header row and not
            // inside it.
            DividerKt.a(null, 0.0f, 0L, composer, 0, 7);
            if (e_2.H()) {
                e_2.O();
                return;
            }
            return;
        }
        composer.y();
    }
}
