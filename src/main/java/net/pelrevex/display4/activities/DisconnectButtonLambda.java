/*
 * Renders the websocket_disconnect string inside a RowScope. WebSocketSingletons wraps it as
 * lambda3, not lambda4, under key 396204820, which the trace below also uses.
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

final class DisconnectButtonLambda implements Function3 {

    public static final DisconnectButtonLambda INSTANCE;

    DisconnectButtonLambda() {
    }

    static {
        DisconnectButtonLambda lambda = new DisconnectButtonLambda();
        INSTANCE = lambda;
    }

    public final void render(RowScope $this$OutlinedButton, Composer it, int $changed) {
        // Throws before any composition work if the RowScope receiver is null.
        Intrinsics.checkNotNullParameter($this$OutlinedButton, "$this$OutlinedButton");
        // Skips the whole group when ($changed & 17) equals 16 and the composer is skipping;
        // otherwise the label is resolved and passed to TextKt.b.
        if (($changed & 17) == 16 && it.getSkipping()) {
            it.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            // The trace start and end calls are each guarded, so they do no work when no trace is
            // in progress.
            ComposerKt.traceEventStart(396204820, $changed, -1, "net.pelrevex.display4.activities.ComposableSingletons$WebSocketActivityKt.lambda-3.<anonymous> (WebSocketActivity.kt:137)");
        }
        TextKt.b(StringResources_androidKt.stringResource(R.string.websocket_disconnect, it, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 0, 0, 131070);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        render((RowScope) p1, (Composer) p2, ((Number) p3).intValue());
        return Unit.INSTANCE;
    }
}
