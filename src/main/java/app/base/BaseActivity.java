package app.base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens (details, preview): screens that set their own toolbar as
 * the action bar and show it with an "up" button.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** Shows the action bar's home button as "up"; its clicks go to the toolbar's navigation listener. */
    public void setHomeButtonEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(enabled);
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }
}
