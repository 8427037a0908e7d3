/*
 * Renders the enrolled-completed destination by reading the "msg" argument from the back-stack
 * entry and passing it to EnrolledCompletedScreen.
 */
package pelvivex;

import C7.s_2;

import J2.z_2;

import P7.r_2;

import Q7.Intrinsics;

import X.b_2;

import android.os.BaseBundle;

import androidx.compose.runtime.c_2;
import androidx.compose.runtime.e_2;

import net.pelrevex.display4.compose.screen.DeviceDetailKt;

final class EnrolledCompletedRoute implements r_2 {
    /**
     * Holds no state, so the single INSTANCE is shared; ComposableSingletons wraps it once with
     * the same key that Content uses in its trace call.
     */
    public static final EnrolledCompletedRoute INSTANCE = new EnrolledCompletedRoute();

    EnrolledCompletedRoute() {
    }

    @Override
    public Object l(Object obj, Object obj2, Object obj3, Object obj4) {
        Content((b_2) obj, (z_2) obj2, (c_2) obj3, ((Number) obj4).intValue());
        return s_2.a;
    }

    public final void Content(b_2 $this$composable, z_2 backStackEntry, c_2 $composer, int $changed) {
        String str;
        Intrinsics.f($this$composable, "$this$composable");
        Intrinsics.f(backStackEntry, "backStackEntry");
        if (e_2.H()) {
            e_2.P(-941652603, $changed, -1, "net.pelrevex.display4.compose.navbar.ComposableSingletons$SensorAppNavKt.lambda-1.<anonymous> (SensorAppNav.kt:74)");
        }
        BaseBundle bundle = backStackEntry.c();
        if (bundle != null) {
            str = bundle.getString("msg");
        } else {
            str = null;
        }
        // A null bundle or a missing "msg" key shows the empty string; for example, route
        // "enrolled_completed/Done" shows "Done".
        DeviceDetailKt.EnrolledCompletedScreen(str == null ? "" : str, $composer, 0);
        if (e_2.H()) {
            e_2.O();
        }
    }
}
