/*
 * Renders the fixed text "Clear" inside a RowScope receiver. WebSocketSingletons wraps it as
 * lambda2 under key 153047556, the same key this body uses for tracing.
 */
package net.pelrevex.display4.activities;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

final class ClearButtonLambda implements Function3 {

    public static final ClearButtonLambda INSTANCE;

    ClearButtonLambda() {
    }

    static {
        ClearButtonLambda lambda = new ClearButtonLambda();
        INSTANCE = lambda;
    }

    public final void render(RowScope $this$TextButton, Composer it, int $changed) {
        // Fails fast with an exception that names the receiver when the RowScope is null.
        Intrinsics.checkNotNullParameter($this$TextButton, "$this$TextButton");
        // When ($changed & 17) equals 16 and the composer is skipping, the group is skipped and
        // TextKt.b is not called.
        if (($changed & 17) == 16 && it.getSkipping()) {
            it.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(153047556, $changed, -1, "net.pelrevex.display4.activities.ComposableSingletons$WebSocketActivityKt.lambda-2.<anonymous> (WebSocketActivity.kt:135)");
        }
        TextKt.b("Clear", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, it, 6, 0, 131070);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3) {
        // invoke casts the three untyped arguments, unboxes the flags, calls render and returns
        // Unit.
        render((RowScope) p1, (Composer) p2, ((Number) p3).intValue());
        return Unit.INSTANCE;
    }
}
