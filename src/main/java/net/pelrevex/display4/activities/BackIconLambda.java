/*
 * Renders the back-arrow icon as a composable body, which WebSocketSingletons wraps as lambda1
 * under the same key, -981685458. invoke unpacks the Composer and the boxed change flags and
 * passes them to render, which either skips the group or draws it once.
 */
package net.pelrevex.display4.activities;

import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.PainterResources_androidKt;
import androidx.compose.ui.res.StringResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import net.pelrevex.display4.R;

final class BackIconLambda implements Function2 {

    public static final BackIconLambda INSTANCE;

    BackIconLambda() {
    }

    static {
        BackIconLambda lambda = new BackIconLambda();
        INSTANCE = lambda;
    }

    public final void render(Composer it, int $changed) {
        // When ($changed & 3) equals 2 and the composer is skipping, the whole group is skipped
        // and no painter or string is loaded.
        if (($changed & 3) == 2 && it.getSkipping()) {
            it.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-981685458, $changed, -1, "net.pelrevex.display4.activities.ComposableSingletons$WebSocketActivityKt.lambda-1.<anonymous> (WebSocketActivity.kt:111)");
        }
        // Passes the ic_arrow_back painter, the back string and a color from the current
        // MaterialTheme color scheme to IconKt.b, all resolved through this composer.
        IconKt.b(PainterResources_androidKt.painterResource(R.drawable.ic_arrow_back, it, 6), StringResources_androidKt.stringResource(R.string.back, it, 6), null, MaterialTheme.INSTANCE.getColorScheme(it, MaterialTheme.$stable).q(), it, 0, 4);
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
