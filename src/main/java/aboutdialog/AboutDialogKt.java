package aboutdialog;

import C7.s_2;

import D1.i_2;

import P7.a_2;
import P7.p_2;
import P7.q_2;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.AndroidAlertDialog_androidKt;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.c_2;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import f0.g_2;

import h1.w_2;

import net.pelrevex.display4.R;

import u0.k_2;

import x0.I0_2;
import x0.g0_2;
import x0.l_2;
import x0.o0_2;

public abstract class AboutDialogKt {
    /**
     * $dirty starts as a copy of the caller's flags and may gain bits that describe onDismiss.
     */
    public static final void AboutDialog(a_2 onDismiss, c_2 composer, int $changed) {
        int $dirty = $changed;
        composer = composer.q(-506730825);
        // onDismiss is examined only when the bits under mask 6 are clear. composer.l(onDismiss)
        // true adds 4 and false adds 2. For example, $changed 0 with l false gives $dirty 2.
        if (($changed & 6) == 0) {
            $dirty = (composer.l(onDismiss) ? 4 : 2) | $changed;
        }
        // The body runs unless the low two bits of $dirty equal 2 and composer.t() is true. With
        // $dirty 2 from the example above, the result therefore depends on composer.t().
        if ((($dirty & 3) != 2) || !composer.t()) {

            if (androidx.compose.runtime.e_2.H()) {
                androidx.compose.runtime.e_2.P(-506730825, $dirty, -1, "net.pelrevex.display4.compose.dialogs.AboutDialog (AboutDialog.kt:35)");
            }

            // The Context is read from the composer rather than passed in, and it is used only for
            // the package lookup below.
            Context context = (Context) composer.z(AndroidCompositionLocals_androidKt.g());

            // Falls back to "Unknown" when the version name is missing or cannot be read
            String about = "Unknown";
            try {
                // Flags 0 requests no extra package data, because only versionName is read.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (pInfo.versionName != null) {
                    about = pInfo.versionName;
                }
            } catch (Exception ex) {
            }
            // All four colors come from the same lookup, materialTheme.a(composer, k_2.b). They
            // are passed to the dialog below in a different order from the one in which they are
            // read here.
            k_2 materialTheme = k_2.a;
            long titleTextColor = materialTheme.a(composer, k_2.b).F();
            long titleContentColor = materialTheme.a(composer, k_2.b).r();
            long textContentColor = materialTheme.a(composer, k_2.b).u();
            long iconContentColor = materialTheme.a(composer, k_2.b).A();
            // A final copy is needed because the anonymous text-body class captures it, while
            // about itself is reassigned inside the try block.
            final String version = about;
            // Positional arguments are: onDismiss, the confirm-button content, three nulls, the
            // title, the text body, a null, the four colors, 0.0F and a null. The trailing ints
            // are flag words.
            AndroidAlertDialog_androidKt.a(
                    onDismiss,
                    F0.b_2.d(490565999, true, new p_2() {
                        public final void content(c_2 composer, int changed) {

                            // This uses the same gate as the outer function. If changed has low
                            // bits 2 and composer.t() is true, only composer.y() is called.
                            if (((changed & 3) != 2) || !composer.t()) {

                                if (androidx.compose.runtime.e_2.H()) {
                                    androidx.compose.runtime.e_2.P(490565999, changed, -1, "net.pelrevex.display4.compose.dialogs.AboutDialog.<anonymous> (AboutDialog.kt:61)");
                                }

                                q_2 okLabel = ComposableSingletons.INSTANCE.getOkButtonLabel();
                                // onDismiss is the button's first argument, so pressing OK takes
                                // the same path as dismissing the dialog. okLabel fills the
                                // button's content slot.
                                ButtonKt.c(onDismiss, null, false, null, null, null, null, null, null, okLabel, composer, 805306368, 510);

                                if (androidx.compose.runtime.e_2.H()) {
                                    androidx.compose.runtime.e_2.O();
                                }

                            } else {
                                composer.y();
                            }
                        }

                        @Override
                        public Object o(Object composer, Object changed) {
                            content((c_2) composer, ((Number) changed).intValue());
                            return s_2.a;
                        }
                    }, composer, 54),
                    null,
                    null,
                    null,
                    ComposableSingletons.INSTANCE.getTitleText(),
                    F0.b_2.d(-947169270, true, new p_2() {
                        public final void content(c_2 composer, int changed) {

                            if (((changed & 3) != 2) || !composer.t()) {

                                if (androidx.compose.runtime.e_2.H()) {
                                    androidx.compose.runtime.e_2.P(-947169270, changed, -1, "net.pelrevex.display4.compose.dialogs.AboutDialog.<anonymous> (AboutDialog.kt:50)");
                                }

                                // The body captures version, so the first line shows either the
                                // package versionName or Unknown.
                                String versionText = version;
                                androidx.compose.ui.b_2.a_2 modifier = androidx.compose.ui.b_2.a;
                                w_2 measurePolicy = androidx.compose.foundation.layout.b_2.a(Arrangement.a.f(), K0.e_2.a.k(), composer, 0);
                                int compositeKeyHash = x0.e_2.a(composer, 0);
                                l_2 localMap = composer.E();
                                androidx.compose.ui.b_2 modifierMaterialized = ComposedModifierKt.e(composer, modifier);
                                ComposeUiNode.Companion nodeCompanion = ComposeUiNode.e;
                                a_2 factory = nodeCompanion.a();
                                // If composer.u() is not an x0.d_2, x0.e_2.c() is called before
                                // the node is started.
                                if (!(composer.u() instanceof x0.d_2))
                                    x0.e_2.c();


                                composer.s();
                                // composer.m() chooses between creating the node with factory and
                                // calling composer.G(). In either case, the setters below then run
                                // on the node composer.
                                if (composer.m())
                                    composer.x(factory);
                                else
                                    composer.G();

                                c_2 nodeComposer = I0_2.a(composer);
                                I0_2.b(nodeComposer, measurePolicy, nodeCompanion.c());
                                I0_2.b(nodeComposer, localMap, nodeCompanion.e());
                                p_2 setCompositeKey = nodeCompanion.b();
                                // The composite key is written only when nodeComposer.m() is true
                                // or Q7.p_2.a finds that the stored value and compositeKeyHash
                                // differ, so an unchanged key is not written again.
                                if (nodeComposer.m() || !Q7.p_2.a(nodeComposer.g(), compositeKeyHash)) {
                                    nodeComposer.J(compositeKeyHash);
                                    nodeComposer.e(compositeKeyHash, setCompositeKey);
                                }
                                I0_2.b(nodeComposer, modifierMaterialized, nodeCompanion.d());
                                g_2 column = g_2.a;
                                TextKt.b(n1.f_2.b(R.string.about_version, new Object[]{versionText}, composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
                                // The value 8 goes through i_2.m into SizeKt.i to make the spacer
                                // placed between neighbouring lines, three spacers in total for
                                // four lines.
                                float spacing = 8;
                                androidx.compose.foundation.layout.f_2.a(SizeKt.i(modifier, i_2.m(spacing)), composer,  6);
                                TextKt.b(n1.f_2.b(R.string.about_build, new Object[]{4403}, composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
                                androidx.compose.foundation.layout.f_2.a(SizeKt.i(modifier, i_2.m(spacing)), composer, 6);
                                TextKt.b(n1.f_2.b(R.string.about_release_date, new Object[]{"Nov 20, 2026"}, composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
                                androidx.compose.foundation.layout.f_2.a(SizeKt.i(modifier, i_2.m(spacing)), composer, 6);
                                TextKt.b(n1.f_2.a(R.string.copyright, composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
                                // composer.P() follows the last child and matches the composer.s()
                                // call made before the node setup.
                                composer.P();

                                if (androidx.compose.runtime.e_2.H()) {
                                    androidx.compose.runtime.e_2.O();
                                }

                            } else {
                                composer.y();
                            }
                        }

                        @Override
                        public Object o(Object composer, Object changed) {
                            content((c_2) composer, ((Number) changed).intValue());
                            return s_2.a;
                        }
                    }, composer, 54),
                    null,
                    titleTextColor,
                    iconContentColor,
                    titleContentColor,
                    textContentColor,
                    0.0F,
                    null,
                    composer,
                    ($dirty & 14) | 1769520,
                    0,
                    12444
            );
            if (androidx.compose.runtime.e_2.H()) {
                androidx.compose.runtime.e_2.O();
            }
        } else {
            composer.y();
        }

        // The lambda captures the original $changed, not $dirty. When composer.w() returns null,
        // no re-entry is registered.
        o0_2 scope = composer.w();
        if (scope != null) {
            scope.a((nextComposer, nextChanged) -> updateAboutDialog(onDismiss, $changed, (c_2) nextComposer, (Integer) nextChanged));
        }

    }

    /**
     * Re-enters AboutDialog with changed | 1 passed through g0_2.a, and ignores nextChanged. For
     * example, changed 0 becomes 1 before g0_2.a is applied.
     */
    private static final s_2 updateAboutDialog(a_2 onDismiss, int changed, c_2 composer, int nextChanged) {
        AboutDialog(onDismiss, composer, g0_2.a(changed | 1));
        return s_2.a;
    }


}
