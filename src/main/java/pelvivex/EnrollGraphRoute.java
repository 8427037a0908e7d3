/*
 * Renders the start destination of the enroll flow: it creates an EnrollDeviceViewModel against
 * this destination's own back-stack entry and shows EnrollOtherDevice with the QR data, a confirm
 * callback and a settings callback. Confirming a scid stores it in the view model and then
 * navigates to the matching device_confirm route, while the settings callback navigates to the
 * settings route.
 */
package pelvivex;

import C7.s_2;

import G2.d_2;

import J2.H_2;
import J2.k0_2;
import J2.z_2;

import P7.a_2;
import P7.l_2;
import P7.r_2;

import Q7.Intrinsics;

import X.b_2;

import androidx.compose.runtime.c_2;
import androidx.compose.runtime.e_2;
import androidx.lifecycle.n_2;

import net.pelrevex.display4.compose.screen.EnrollOtherDeviceKt;
import net.pelrevex.display4.compose.viewModel.EnrollDeviceViewModel;

final class EnrollGraphRoute implements r_2 {
    final k0_2 $navController;
    final String $qrData;

    EnrollGraphRoute(String qrData, k0_2 navController) {
        this.$qrData = qrData;
        this.$navController = navController;
    }

    @Override
    public Object l(Object obj, Object obj2, Object obj3, Object obj4) {
        Content((b_2) obj, (z_2) obj2, (c_2) obj3, ((Number) obj4).intValue());
        return s_2.a;
    }

    public final void Content(b_2 $this$composable, z_2 backStackEntry, c_2 $composer, int $changed) {
        Intrinsics.f($this$composable, "$this$composable");
        Intrinsics.f(backStackEntry, "backStackEntry");
        if (e_2.H()) {
            e_2.P(452585548, $changed, -1, "net.pelrevex.display4.compose.navbar.SensorAppNav.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SensorAppNav.kt:34)");
        }
        // Extracts the caller's change bits for backStackEntry, then shifts them back into place
        // for the view model lookup; for example changed 48 gives 6 here, and (6 << 3) & 112 gives
        // 48 again.
        int backStackEntryChanged = ($changed >> 3) & 14;
        F2.a_2 creationExtras;
        if (backStackEntry instanceof n_2) {
            creationExtras = backStackEntry.m();
        } else {
            creationExtras = F2.a_2.b_2.c;
        }
        final EnrollDeviceViewModel enrollDeviceViewModel = (EnrollDeviceViewModel) d_2.b(Q7.s_2.b(EnrollDeviceViewModel.class), backStackEntry, null, null, creationExtras, $composer, (backStackEntryChanged << 3) & 112, 0);
        final String str = this.$qrData;
        final k0_2 navController = this.$navController;
        $composer.T(370686076);
        // Uses a non-short-circuit OR so both checks always run; the confirm callback is rebuilt
        // when either the view model or navController changes.
        boolean invalid = $composer.l(enrollDeviceViewModel) | $composer.l(navController);
        Object cached = $composer.g();
        if (invalid || cached == c_2.a.a()) {
            cached = (l_2) sCid -> onScidConfirmed(enrollDeviceViewModel, navController, (String) sCid);
            $composer.J(cached);
        }
        l_2 onConfirm = (l_2) cached;
        $composer.I();
        final k0_2 settingsNavController = this.$navController;
        $composer.T(370692150);
        boolean invalidSettings = $composer.l(settingsNavController);
        Object cachedSettings = $composer.g();
        if (invalidSettings || cachedSettings == c_2.a.a()) {
            cachedSettings = (a_2) () -> openSettings(settingsNavController);
            $composer.J(cachedSettings);
        }
        a_2 onSettings = (a_2) cachedSettings;
        $composer.I();
        EnrollOtherDeviceKt.EnrollOtherDevice(str, null, onConfirm, onSettings, $composer, 0, 2);
        if (e_2.H()) {
            e_2.O();
        }
    }

    /**
     * The scid is written to the view model before navigating, so the confirm screen's getScid
     * already returns it; for sCid "K5" the route is "device_confirm/K5", which matches the
     * "device_confirm/{scid}" pattern.
     */
    private static final s_2 onScidConfirmed(EnrollDeviceViewModel $enrollDeviceViewModel, k0_2 $navController, String sCid) {
        Intrinsics.f(sCid, "sCid");
        $enrollDeviceViewModel.updateScid(sCid);
        H_2.E($navController, "device_confirm/" + sCid, null, null, 6, null);
        return s_2.a;
    }

    /**
     * Navigates by the plain "settings" route, which takes no arguments.
     */
    private static final s_2 openSettings(k0_2 $navController) {
        H_2.E($navController, "settings", null, null, 6, null);
        return s_2.a;
    }
}
