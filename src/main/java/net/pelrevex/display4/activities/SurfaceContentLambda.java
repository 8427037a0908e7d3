/*
 * Middle layer of the home networking tree. It is wrapped as HomeNetworkingSingletons.lambda2,
 * rendered by ToggleContentLambda, and hands lambda1 on to SurfaceKt.a.
 */
package net.pelrevex.display4.activities;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.foundation.layout.WindowInsetsKt;
import androidx.compose.material3.SurfaceKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class SurfaceContentLambda implements Function2 {

    public static final SurfaceContentLambda INSTANCE;

    SurfaceContentLambda() {
    }

    static {
        SurfaceContentLambda lambda = new SurfaceContentLambda();
        INSTANCE = lambda;
    }

    public final void render(Composer it, int $changed) {
        // When ($changed & 3) equals 2 and the composer is skipping, none of the modifier or
        // insets work below runs.
        if (($changed & 3) == 2 && it.getSkipping()) {
            it.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(905117695, $changed, -1, "net.pelrevex.display4.activities.ComposableSingletons$HomeNetworkingActivityKt.lambda-2.<anonymous> (HomeNetworkingActivity.kt:31)");
        }
        // The modifier is built from the inside out: SizeKt.f is applied to Modifier.Companion,
        // then padding is added from the PaddingValues that asPaddingValues makes of the insets
        // h_2.c returns. That modifier and lambda1 then go to SurfaceKt.a.
        SurfaceKt.a(PaddingKt.padding(SizeKt.f(Modifier.Companion, 0.0f, 1, null), WindowInsetsKt.asPaddingValues(androidx.compose.foundation.layout.h_2.c(WindowInsets.Companion, it, 6), it, 0)), null, 0L, 0L, 0.0f, 0.0f, null, HomeNetworkingSingletons.INSTANCE.getLambda1(), it, 12582912, 126);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        render((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
