/*
 * Wakes the screen, shows over the lock screen, keeps the display on and closes itself after a
 * delay. Every instance shares one static handler, and onDestroy withdraws the pending close.
 */
package net.pelrevex.display4.activities;

import android.content.res.Configuration;

import app.base.BaseActivity;

public class ScreenOnActivity extends BaseActivity implements Runnable
{
    /**
     * Static, so all instances post to one handler, created on the first onCreate.
     */
    private static android.os.Handler handler;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, this, ScreenOnActivity.class, false);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
                | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(handler == null)
        {
            // Assigning through this writes the static field.
            this.handler = new android.os.Handler();
        }

        // Closes the screen again after ten seconds
        this.handler.postDelayed(this, 10000);
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Removes only this instance's pending close, so finish is not called after
            // destruction.
            this.handler.removeCallbacks(this);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void run()
    {
        try
        {
            // Its only work is closing the activity when the delay ends.
            this.finish();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
