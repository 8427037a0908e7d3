/*
 * Builds the app's navigation host. SensorAppNav creates a nav controller, makes it available
 * through LocalNavController, and hosts a graph that starts at "enroll_graph". buildNavGraph
 * registers four destinations, each backed by one of the route classes, and declares scid and msg
 * as arguments of the two parameterised routes. The composable registers itself for restart with
 * the same qrData and change flags, so recomposition can re-enter it alone.
 */
package pelvivex;

import C7.s_2;

import D7.CollectionsKt;

import F0.b_2;

import J2.h0_2;
import J2.k0_2;
import J2.p0_2;
import J2.w0_2;

import K2.m_2;

import P7.l_2;
import P7.p_2;

import Q7.Intrinsics;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.c_2;
import androidx.compose.runtime.e_2;
import androidx.compose.runtime.w_2;
import androidx.navigation.compose.NavHostKt;
import androidx.navigation.compose.f_2;

import x0.e0_2;
import x0.g0_2;
import x0.o0_2;

public abstract class SensorAppNavKt {
    /**
     * The default factory throws IllegalStateException, so reading this local fails unless a value
     * has been provided above it, as SensorAppNav does.
     */
    private static final w_2 LocalNavController = CompositionLocalKt.f(() -> defaultNavController());

    private static final k0_2 defaultNavController() {
        throw new IllegalStateException("No NavController provided");
    }

    public static final void SensorAppNav(String qrData, c_2 composer, int changed) {
        Intrinsics.f(qrData, "qrData");
        c_2 restartComposer = composer.q(1383926569);
        int dirty = changed;
        // Mark qrData as changed (4) or unchanged (2) unless the caller already did
        if ((changed & 6) == 0) {
            dirty |= restartComposer.S(qrData) ? 4 : 2;
        }
        // Low bits equal to 2 mean qrData was reported unchanged; if t() also returns true, the
        // body is skipped through y() and none of the code below runs.
        if ((dirty & 3) == 2 && restartComposer.t()) {
            restartComposer.y();
        } else {
            if (e_2.H()) {
                e_2.P(1383926569, dirty, -1, "net.pelrevex.display4.compose.navbar.SensorAppNav (SensorAppNav.kt:24)");
            }
            // Created with an empty w0_2 array and passed both to the host and to the routes built
            // in buildNavGraph that take a controller.
            final k0_2 navController = m_2.a(new w0_2[0], restartComposer, 0);
            w_2 local = LocalNavController;
            CompositionLocalKt.a(local.d(navController), b_2.d(573087721, true, new p_2() {
                @Override
                public Object o(Object obj, Object obj2) {
                    Content((c_2) obj, ((Number) obj2).intValue());
                    return s_2.a;
                }

                public final void Content(c_2 $composer, int $changed) {
                    if (($changed & 3) == 2 && $composer.t()) {
                        $composer.y();
                    } else {
                        if (e_2.H()) {
                            e_2.P(573087721, $changed, -1, "net.pelrevex.display4.compose.navbar.SensorAppNav.<anonymous> (SensorAppNav.kt:29)");
                        }
                        $composer.T(-6548217);
                        boolean invalid = $composer.S(qrData) | $composer.l(navController);
                        Object cached = $composer.g();
                        // Rebuild the graph builder only when its inputs change
                        if (invalid || cached == c_2.a.a()) {
                            cached = (l_2) graph -> buildNavGraph(qrData, navController, (h0_2) graph);
                            $composer.J(cached);
                        }
                        l_2 builder = (l_2) cached;
                        $composer.I();
                        // Passes "enroll_graph" as the start route, so EnrollGraphRoute is the
                        // first destination shown.
                        NavHostKt.r(navController, "enroll_graph", null, null, null, null, null, null, null, null, builder, $composer, 48, 0, 1020);
                        if (e_2.H()) {
                            e_2.O();
                        }
                    }
                }
            }, restartComposer, 54), restartComposer, e0_2.i | 0x30);
            if (e_2.H()) {
                e_2.O();
            }
        }
        // When a restart scope is returned, it gets a lambda that re-enters SensorAppNav with the
        // same qrData; a null scope means no restart is registered.
        o0_2 scope = restartComposer.w();
        if (scope != null) {
            scope.a((nextComposer, force) -> SensorAppNavRestart(qrData, changed, (c_2) nextComposer, (Integer) force));
        }
    }

    private static final s_2 SensorAppNavRestart(String qrData, int changed, c_2 $composer, int i) {
        // Sets the lowest bit before passing the flags through g0_2.a; for example, changed 0
        // becomes 1 and changed 4 becomes 5.
        SensorAppNav(qrData, $composer, g0_2.a(changed | 1));
        return s_2.a;
    }

    /**
     * Each destination's content is wrapped by b_2.b with the same key its Content uses for
     * tracing, and enrolled_completed reuses the prebuilt ComposableSingletons object instead of
     * creating a new route.
     */
    private static final s_2 buildNavGraph(final String qrData, final k0_2 navController, h0_2 graph) {
        Intrinsics.f(graph, "$this$NavHost");
        f_2.b(graph, "enroll_graph", null, null, null, null, null, null, null, b_2.b(452585548, true, new EnrollGraphRoute(qrData, navController)), 254, null);
        f_2.b(graph, "device_confirm/{scid}", CollectionsKt.e(J2.s_2.a("scid", arg -> configureScidArg((J2.w_2) arg))), null, null, null, null, null, null, b_2.b(-1071517181, true, new DeviceConfirmRoute(navController)), 252, null);
        f_2.b(graph, "settings", null, null, null, null, null, null, null, b_2.b(1140898756, true, new SettingsRoute(navController)), 254, null);
        f_2.b(graph, "enrolled_completed/{msg}", CollectionsKt.e(J2.s_2.a("msg", arg -> configureMsgArg((J2.w_2) arg))), null, null, null, null, null, null, ComposableSingletons.INSTANCE.getComposable(), 252, null);
        return s_2.a;
    }

    /**
     * Both argument helpers apply the same p0_2.q setting, so scid and msg are declared the same
     * way.
     */
    private static final s_2 configureScidArg(J2.w_2 navArgument) {
        Intrinsics.f(navArgument, "$this$navArgument");
        navArgument.b(p0_2.q);
        return s_2.a;
    }

    private static final s_2 configureMsgArg(J2.w_2 navArgument) {
        Intrinsics.f(navArgument, "$this$navArgument");
        navArgument.b(p0_2.q);
        return s_2.a;
    }

    /**
     * Exposes the local through which SensorAppNav provides its controller.
     */
    public static final w_2 getLocalNavController() {
        return LocalNavController;
    }
}
