/*
 * Innermost body of the home networking tree. It calls TransactionsScreen and is wrapped as
 * HomeNetworkingSingletons.lambda1, which SurfaceContentLambda passes on.
 */
package net.pelrevex.display4.activities;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class NetworkingContentLambda implements Function2 {

    public static final NetworkingContentLambda INSTANCE;

    NetworkingContentLambda() {
    }

    static {
        NetworkingContentLambda lambda = new NetworkingContentLambda();
        INSTANCE = lambda;
    }

    public final void render(Composer it, int $changed) {
        // When ($changed & 3) equals 2 and the composer is skipping, TransactionsScreen is not
        // called at all in this recomposition.
        if (($changed & 3) == 2 && it.getSkipping()) {
            it.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(352150020, $changed, -1, "net.pelrevex.display4.activities.ComposableSingletons$HomeNetworkingActivityKt.lambda-1.<anonymous> (HomeNetworkingActivity.kt:36)");
        }
        HomeNetworkingActivityKt.TransactionsScreen(it, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // Unboxes the Integer flags for render and returns Unit.
        render((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
