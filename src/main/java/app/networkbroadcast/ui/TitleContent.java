/*
 * Compose content for a title slot that shows Transaction Details; o casts its two generic
 * arguments and forwards them to a.
 */
package app.networkbroadcast.ui;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.c_2;
import androidx.compose.runtime.e_2;

final class TitleContent implements P7.p_2 {
    public static final TitleContent instance = new TitleContent();

    @Override // P7.p_2
    public Object o(Object obj, Object obj2) {
        a((c_2) obj, ((Number) obj2).intValue());
        return C7.s_2.a;
    }

    public final void a(c_2 composer, int i) {
        // The change mask is tested with 3 here instead of 17 because there is no scope argument:
        // i = 2 may skip through y(), and i = 3 always draws.
        if ((i & 3) != 2 || !composer.t()) {
            if (e_2.H()) {
                e_2.P(-990119187, i, -1, "com.example.networkbroadcast.ComposableSingletons$TableLogNetworkingKt.lambda-3.<anonymous> (TableLogNetworking.kt:105)");
            }
            TextKt.b("Transaction Details", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
            if (e_2.H()) {
                e_2.O();
                return;
            }
            return;
        }
        composer.y();
    }
}
