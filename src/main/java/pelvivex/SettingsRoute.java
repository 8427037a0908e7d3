/*
 * Renders the settings destination, giving SettingsScreen a back callback that calls F on the
 * shared nav controller.
 */
package pelvivex;

import C7.s_2;

import J2.k0_2;
import J2.z_2;

import P7.a_2;
import P7.r_2;

import Q7.Intrinsics;

import X.b_2;

import androidx.compose.runtime.c_2;
import androidx.compose.runtime.e_2;

import net.pelrevex.display4.compose.screen.DeviceDetailKt;

final class SettingsRoute implements r_2 {
    /**
     * Captured when buildNavGraph builds the graph; it is the controller that SensorAppNav
     * created.
     */
    final k0_2 $navController;

    SettingsRoute(k0_2 navController) {
        this.$navController = navController;
    }

    @Override
    public Object l(Object obj, Object obj2, Object obj3, Object obj4) {
        Content((b_2) obj, (z_2) obj2, (c_2) obj3, ((Number) obj4).intValue());
        return s_2.a;
    }

    /**
     * The back-stack entry is only null-checked, because the settings screen reads no arguments
     * from it.
     */
    public final void Content(b_2 $this$composable, z_2 it, c_2 $composer, int $changed) {
        Intrinsics.f($this$composable, "$this$composable");
        Intrinsics.f(it, "it");
        if (e_2.H()) {
            e_2.P(1140898756, $changed, -1, "net.pelrevex.display4.compose.navbar.SensorAppNav.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SensorAppNav.kt:65)");
        }
        final k0_2 navController = this.$navController;
        $composer.T(370724548);
        boolean invalid = $composer.l(navController);
        Object cached = $composer.g();
        // The callback is rebuilt only when navController changes or the slot still holds the
        // c_2.a.a() sentinel, so SettingsScreen otherwise gets the same object on each
        // recomposition.
        if (invalid || cached == c_2.a.a()) {
            cached = (a_2) () -> navigateBack(navController);
            $composer.J(cached);
        }
        a_2 onBack = (a_2) cached;
        $composer.I();
        DeviceDetailKt.SettingsScreen(onBack, $composer, 0);
        if (e_2.H()) {
            e_2.O();
        }
    }

    private static final s_2 navigateBack(k0_2 $navController) {
        $navController.F();
        return s_2.a;
    }
}
