/*
 * Entry activity that needs a launch URI with the scheme "pelrevex". Without that URI, onCreate
 * shows a dialog: one button opens CaptureActivity, and the other closes this activity. With it, a
 * payload is derived from the encoded query with StringsKt.O0 and the text "data=". A null
 * payload, or one for which StringsKt.g0 returns true, finishes the activity. Any other payload is
 * passed to SensorAppNav inside AppTheme through three nested composable lambdas, each using the
 * same skip-or-run and tracing pattern.
 */
package net.pelrevex.display4.activities;

import activitycompose.ComponentActivityKt;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.SurfaceKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;

import composeinternal.ComposableLambdaKt;

import coreview.WindowCompat;

import insetsutil.InsetsPadding;

import kotlin.text.StringsKt;

import kotlinbase.Unit;

import kotlinfunctions.Function2;

import kotlinjvm.Intrinsics;

import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;

import pelvivex.SensorAppNavKt;

import theme.ThemeKt;

public final class HomeComposeActivity extends ComponentActivity {

    /**
     * The dialog is dismissed before the activity finishes. Any exception is printed and
     * swallowed, and if dismiss throws, finish is not reached.
     */
    private static final void onNoClicked(AlertDialog dialog, HomeComposeActivity activity, DialogInterface dialogInterface, int i) {
        try {
            dialog.dismiss();
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent is built from the application instance rather than the activity. This activity
     * finishes after starting CaptureActivity, so it leaves the back stack.
     */
    private static final void onYesClicked(AlertDialog dialog, HomeComposeActivity activity, DialogInterface dialogInterface, int i) {
        try {
            dialog.dismiss();
            Intent intent = new Intent(TheApp.Companion.getInstance(), CaptureActivity.class);
            intent.addFlags(268435456);
            activity.startActivity(intent);
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars. The window insets are turned back into padding
        // inside the composition below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Uri uri = null;
        Intent intent = getIntent();
        if (intent != null) {
            uri = intent.getData();
        }
        // The scheme must match "pelrevex" exactly. A missing URI and any other scheme both take
        // the dialog path, and the return means no content is ever set.
        if (uri == null || !Intrinsics.areEqual(uri.getScheme(), "pelrevex")) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            Intrinsics.checkNotNullExpressionValue(dialog, "create(...)");
            dialog.setTitle(getString(R.string.enrolment_warning_title));
            dialog.setMessage(getString(R.string.advice_enroll_other_device));
            // Each button captures the dialog and this activity and hands them to the matching
            // static handler.
            dialog.setButton(-2, getString(R.string.enrolment_auto_no), (dialogInterface, i) -> onNoClicked(dialog, this, dialogInterface, i));
            dialog.setButton(-1, getString(R.string.enrolment_auto_yes), (dialogInterface, i) -> onYesClicked(dialog, this, dialogInterface, i));
            dialog.show();
            return;
        }
        String encodedQuery = uri.getEncodedQuery();
        // A URI without a query gives a null encoded query, so the payload is null and the
        // activity finishes.
        final String payload = encodedQuery != null ? StringsKt.O0(encodedQuery, "data=", null, 2, null) : null;
        if (payload == null || StringsKt.g0(payload)) {
            finish();
        } else {
            ComponentActivityKt.setContent$default(this, null, ComposableLambdaKt.composableLambdaInstance(885556825, true, new Function2() {
                public final void content(Composer composer, int changed) {
                    // The body runs unless the change bits equal 2 while the composer is skipping.
                    // In that case skipToGroupEnd keeps the previous output. The two inner lambdas
                    // repeat this check.
                    if ((changed & 3) != 2 || !composer.getSkipping()) {
                        // Trace events are recorded only while a trace is in progress. Each start
                        // is paired with the traceEventEnd after the body.
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(885556825, changed, -1, "net.pelrevex.display4.activities.HomeComposeActivity.onCreate.<anonymous> (HomeComposeActivity.kt:34)");
                        }
                        ThemeKt.AppTheme(false, ComposableLambdaKt.rememberComposableLambda(1679989655, true, new Function2() {
                            public final void content(Composer themeComposer, int themeChanged) {
                                if ((themeChanged & 3) != 2 || !themeComposer.getSkipping()) {
                                    if (ComposerKt.isTraceInProgress()) {
                                        ComposerKt.traceEventStart(1679989655, themeChanged, -1, "net.pelrevex.display4.activities.HomeComposeActivity.onCreate.<anonymous>.<anonymous> (HomeComposeActivity.kt:35)");
                                    }
                                    // InsetsPadding.toPaddingValues turns the window inset value
                                    // into padding for the modifier passed to SurfaceKt.a. This
                                    // offsets the edge-to-edge drawing set in onCreate.
                                    SurfaceKt.a(PaddingKt.h(SizeKt.f(Modifier.Companion, 0.0f, 1, null),
                                            InsetsPadding.toPaddingValues(androidx.compose.foundation.layout.h_2.c(androidx.compose.foundation.layout.g_2.a, themeComposer, 6), themeComposer, 0)),
                                            null, 0L, 0L, 0.0f, 0.0f, null, ComposableLambdaKt.rememberComposableLambda(-375222052, true, new Function2() {
                                        public final void content(Composer surfaceComposer, int surfaceChanged) {
                                            if ((surfaceChanged & 3) != 2 || !surfaceComposer.getSkipping()) {
                                                if (ComposerKt.isTraceInProgress()) {
                                                    ComposerKt.traceEventStart(-375222052, surfaceChanged, -1, "net.pelrevex.display4.activities.HomeComposeActivity.onCreate.<anonymous>.<anonymous>.<anonymous> (HomeComposeActivity.kt:40)");
                                                }
                                                // payload is the final local captured from onCreate,
                                                // so every recomposition passes the same string.
                                                SensorAppNavKt.SensorAppNav(payload, surfaceComposer, 0);
                                                if (ComposerKt.isTraceInProgress()) {
                                                    ComposerKt.traceEventEnd();
                                                }
                                            } else {
                                                surfaceComposer.skipToGroupEnd();
                                            }
                                        }

                                        @Override
                                        public Object invoke(Object obj, Object obj2) {
                                            // invoke adapts the generic Function2 call: it unboxes
                                            // the change flags, calls content and returns Unit.
                                            content((Composer) obj, ((Number) obj2).intValue());
                                            return Unit.INSTANCE;
                                        }
                                    }, themeComposer, 54), themeComposer, 12582912, 126);
                                    if (ComposerKt.isTraceInProgress()) {
                                        ComposerKt.traceEventEnd();
                                    }
                                } else {
                                    themeComposer.skipToGroupEnd();
                                }
                            }

                            @Override
                            public Object invoke(Object obj, Object obj2) {
                                content((Composer) obj, ((Number) obj2).intValue());
                                return Unit.INSTANCE;
                            }
                        }, composer, 54), composer, 48, 1);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    } else {
                        composer.skipToGroupEnd();
                    }
                }

                @Override
                public Object invoke(Object obj, Object obj2) {
                    content((Composer) obj, ((Number) obj2).intValue());
                    return Unit.INSTANCE;
                }
            }), 1, null);
        }
    }
}
