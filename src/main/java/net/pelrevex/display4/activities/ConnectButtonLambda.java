/*
 * Renders the websocket_connect string inside a RowScope. WebSocketSingletons wraps it as lambda4
 * under key -988825509, which matches the trace key here. The label is looked up through the
 * composer on each render that is not skipped, so it follows the current resource configuration.
 */
package net.pelrevex.display4.activities;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import net.pelrevex.display4.R;

final class ConnectButtonLambda implements Function3 {

    public static final ConnectButtonLambda INSTANCE;

    ConnectButtonLambda() {
    }

    static {
        ConnectButtonLambda lambda = new ConnectButtonLambda();
        INSTANCE = lambda;
    }

    public final void render(RowScope $this$Button, Composer it, int $changed) {
        Intrinsics.checkNotNullParameter($this$Button, "$this$Button");
        // Skips the group when ($changed & 17) equals 16 and the composer is skipping, so the
        // string is not looked up again.
        if (($changed & 17) == 16 && it.getSkipping()) {
            it.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-988825509, $changed, -1, "net.pelrevex.display4.activities.ComposableSingletons$WebSocketActivityKt.lambda-4.<anonymous> (WebSocketActivity.kt:139)");
        }
        TextKt.b(StringResources_androidKt.stringResource(R.string.websocket_connect, it, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 131070);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        // Casts and unboxes the generic arguments for render and returns Unit.
        render((RowScope) p1, (Composer) p2, ((Number) p3).intValue());
        return Unit.INSTANCE;
    }
}
