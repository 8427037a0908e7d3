/*
 * Renders the device confirmation destination: it reads the scid argument from the back-stack
 * entry, gets the EnrollDeviceViewModel through the entry looked up by "enroll_graph", and shows
 * DeviceDetail with a back callback. The scid shown comes from the view model when it has one, so
 * a value stored earlier by the enroll screen wins over the route argument.
 */
package pelvivex;

import C7.s_2;

import G2.d_2;

import J2.k0_2;
import J2.z_2;

import P7.a_2;
import P7.r_2;

import Q7.Intrinsics;

import X.b_2;

import android.os.BaseBundle;

import androidx.compose.runtime.c_2;
import androidx.compose.runtime.e_2;
import androidx.lifecycle.n_2;

import net.pelrevex.display4.compose.screen.DeviceDetailKt;
import net.pelrevex.display4.compose.viewModel.EnrollDeviceViewModel;

final class DeviceConfirmRoute implements r_2 {
    final k0_2 $navController;

    DeviceConfirmRoute(k0_2 navController) {
        this.$navController = navController;
    }

    /**
     * Four-argument entry point that casts its arguments and forwards them to Content; it returns
     * the shared s_2.a object.
     */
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
            e_2.P(-1071517181, $changed, -1, "net.pelrevex.display4.compose.navbar.SensorAppNav.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SensorAppNav.kt:52)");
        }
        BaseBundle bundle = backStackEntry.c();
        if (bundle != null) {
            str = bundle.getString("scid");
        } else {
            str = null;
        }
        // A missing bundle and a missing "scid" key both end as the empty string, so a route
        // without the argument yields scid "".
        if (str == null) {
            str = "";
        }
        final String scid = str;
        final k0_2 navController = this.$navController;
        $composer.T(370707988);
        // Keyed on backStackEntry, so the parent entry lookup is repeated when this destination's
        // entry changes and reused otherwise.
        boolean invalid = $composer.S(backStackEntry);
        Object cached = $composer.g();
        // The view model is scoped to the enroll graph so it is shared with the enroll screen
        if (invalid || cached == c_2.a.a()) {
            cached = navController.n("enroll_graph");
            $composer.J(cached);
        }
        z_2 parentEntry = (z_2) cached;
        $composer.I();
        F2.a_2 creationExtras;
        if (parentEntry instanceof n_2) {
            creationExtras = parentEntry.m();
        } else {
            creationExtras = F2.a_2.b_2.c;
        }
        final EnrollDeviceViewModel enrollDeviceViewModel = (EnrollDeviceViewModel) d_2.b(Q7.s_2.b(EnrollDeviceViewModel.class), parentEntry, null, null, creationExtras, $composer, 0, 0);
        String viewModelScid = enrollDeviceViewModel.getScid();
        // For example, view model scid "A7" with route scid "B2" gives "A7", and view model scid
        // null gives "B2".
        final String viewScid = viewModelScid != null ? viewModelScid : scid;
        $composer.T(370719300);
        // The back callback is rebuilt only when navController changes, so DeviceDetail gets the
        // same callback object across recompositions.
        boolean invalidBack = $composer.l(navController);
        Object cachedBack = $composer.g();
        if (invalidBack || cachedBack == c_2.a.a()) {
            cachedBack = (a_2) () -> navigateBack(navController);
            $composer.J(cachedBack);
        }
        a_2 onBack = (a_2) cachedBack;
        $composer.I();
        DeviceDetailKt.DeviceDetail(viewScid, enrollDeviceViewModel, onBack, $composer, 0);
        if (e_2.H()) {
            e_2.O();
        }
    }

    private static final s_2 navigateBack(k0_2 $navController) {
        $navController.F();
        return s_2.a;
    }
}
