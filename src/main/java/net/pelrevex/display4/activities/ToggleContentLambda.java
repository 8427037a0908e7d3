/*
 * Outermost body of the home networking tree. It is wrapped as HomeNetworkingSingletons.lambda3
 * and calls Container with false and lambda2, which in turn holds lambda1.
 */
package net.pelrevex.display4.activities;

import ui.ContainerKt;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ToggleContentLambda implements Function2 {

    public static final ToggleContentLambda INSTANCE;

    ToggleContentLambda() {
    }

    static {
        ToggleContentLambda lambda = new ToggleContentLambda();
        INSTANCE = lambda;
    }

    public final void render(Composer it, int $changed) {
        // When ($changed & 3) equals 2 and the composer is skipping, Container is not called and
        // the nested lambdas do not render from here.
        if (($changed & 3) == 2 && it.getSkipping()) {
            it.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1003095617, $changed, -1, "net.pelrevex.display4.activities.ComposableSingletons$HomeNetworkingActivityKt.lambda-3.<anonymous> (HomeNetworkingActivity.kt:30)");
        }
        ContainerKt.Container(false, HomeNetworkingSingletons.INSTANCE.getLambda2(), it, 48, 1);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // Unboxes the flags for render and returns Unit.
        render((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
