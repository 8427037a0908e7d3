package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.util.concurrent.TimeUnit;

import net.pelrevex.display4.HostedTheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The screen that wakes the display over the lock screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class ScreenOnActivityTest {

    @Test
    public void wakesTheScreenOverTheLockScreenAndClosesAfterTenSeconds() {
        ScreenOnActivity activity = Robolectric.buildActivity(ScreenOnActivity.class).setup().get();
        int wake = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(wake, activity.getWindow().getAttributes().flags & wake);

        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
