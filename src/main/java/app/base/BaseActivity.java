package app.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's AppCompat screens: screens that set their own toolbar as the action bar and
 * show it with an "up" button (details, preview), and full-screen ones that pick their layout for
 * the orientation once, in onCreate, so that a later orientation change restarts them (AppGuard).
 */
public abstract class BaseActivity extends AppCompatActivity {

    private int createdOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createdOrientation = getResources().getConfiguration().orientation;
    }

    /** The fragment manager that dialogs of this activity are shown with. */
    public FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * Restarts {@code activity} as a fresh {@code activityClass} with the same extras when the
     * orientation differs from the one it was created in, or always when {@code force} is set.
     */
    public void handleConfigurationChange(Configuration newConfig, Activity activity, Class<?> activityClass, boolean force) {
        if (!force && (newConfig == null || newConfig.orientation == createdOrientation)) {
            return;
        }
        createdOrientation = (newConfig != null) ? newConfig.orientation : createdOrientation;
        Intent restart = new Intent(activity, activityClass);
        Intent current = activity.getIntent();
        if (current != null && current.getExtras() != null) {
            restart.putExtras(current.getExtras());
        }
        restart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.startActivity(restart);
        activity.overridePendingTransition(0, 0);
    }

    /** Shows the action bar's home button as "up"; its clicks go to the toolbar's navigation listener. */
    public void setHomeButtonEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(enabled);
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /** Pads the screen's root view by the system bars, so that its content stays clear of them. */
    public void setupRootView(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    /** Dark system bar icons (for a light screen) when {@code light}, else light ones. */
    public void applySystemBarStyle(boolean light) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }

    /** Hides the system bars when {@code immersive} (a swipe shows them for a moment), else shows them. */
    public void setImmersiveMode(boolean immersive) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (immersive) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * With {@code edgeToEdge} the window draws behind the system bars and the keyboard, and the
     * screen pads its views by their insets itself (the enrolment screen's applyWindowInsets).
     */
    public void setupWindow(boolean edgeToEdge) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), !edgeToEdge);
    }
}
