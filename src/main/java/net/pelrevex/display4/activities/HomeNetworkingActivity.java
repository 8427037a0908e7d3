/*
 * Turns off decor fitting for system windows and sets the composable from
 * HomeNetworkingSingletons.getLambda3 as this activity's whole UI.
 */
package net.pelrevex.display4.activities;

import activitycompose.ComponentActivityKt;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import coreview.WindowCompat;

public final class HomeNetworkingActivity extends ComponentActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ComponentActivityKt.setContent$default(this, null, HomeNetworkingSingletons.INSTANCE.getLambda3(), 1, null);
    }
}
