/*
 * Compose lambda body that draws the label Close inside a TextButton scope; g casts its three
 * generic arguments and forwards them to a.
 */
package app.networkbroadcast.ui;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.c_2;
import androidx.compose.runtime.e_2;

import f0.y_2;

final class CloseButtonContent implements P7.q_2 {
    public static final CloseButtonContent instance = new CloseButtonContent();

    @Override // P7.q_2
    public Object g(Object obj, Object obj2, Object obj3) {
        a((y_2) obj, (c_2) obj2, ((Number) obj3).intValue());
        return C7.s_2.a;
    }

    public final void a(y_2 TextButton, c_2 composer, int i) {
        Q7.p_2.f(TextButton, "$this$TextButton");
        // Bits 0 and 4 of i decide skipping: with i = 16, i & 17 is 16, so if the composer also
        // allows it the text is skipped through y(); i = 17 gives 17 and always draws.
        if ((i & 17) != 16 || !composer.t()) {
            if (e_2.H()) {
                e_2.P(-1621905772, i, -1, "com.example.networkbroadcast.ComposableSingletons$TableLogNetworkingKt.lambda-2.<anonymous> (TableLogNetworking.kt:114)");
            }
            TextKt.b("Close", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
            if (e_2.H()) {
                e_2.O();
                return;
            }
            return;
        }
        composer.y();
    }
}
