/*
 * Shows a PIN dialog each time the screen resumes. On success it disarms through
 * StateMachineService and brings MainActivity forward; on cancel it finishes. A timeoutChecker on
 * a static handler runs every second while the screen is active, and after 20 seconds past the
 * prompt or resume time it closes the dialog and then the activity. onPause tears everything down
 * and finishes, so each visit starts in onCreate.
 */
package net.pelrevex.display4.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.annotation.NonNull;

import app.base.BaseActivity;
import camera.CameraController;
import app.device.DeviceConfig;
import app.network.NetworkHelper;

import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;

public class UnlockActivity extends BaseActivity {

    /**
     * Set in onResume and cleared in onPause; timeoutChecker keeps rescheduling itself only while
     * this is non-null.
     */
    private static UnlockActivity instance = null;
    private static Handler handler = null;
    public static volatile boolean unlockScreenVisible = false;
    private CameraController pinFragment = null;
    private long resumeTime = 0;
    private final Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            UnlockActivity unlockActivity = UnlockActivity.getInstance();

            if(unlockActivity != null) {
                long timeNow = System.currentTimeMillis();
                // Measures from the dialog's prompt time while a dialog exists, and otherwise from
                // resumeTime.
                long lastTime = unlockActivity.pinFragment != null ? unlockActivity.pinFragment.getPinPromptTime() : unlockActivity.resumeTime;

                //handle time backwards
                if (timeNow < lastTime || timeNow - lastTime > 20000) {
                    // Example: a prompt at t=10000 is dismissed on the first tick after t=30000.
                    // On a later tick, with pinFragment now null, resumeTime is compared instead,
                    // and the activity finishes once that is also more than 20000 ms old.
                    unlockScreenVisible = false;

                    try {
                        if(unlockActivity.pinFragment != null) {
                            try {
                                CameraController dialog = unlockActivity.pinFragment;
                                // The field is cleared before dismiss so that the next tick falls
                                // through to the resumeTime branch.
                                unlockActivity.pinFragment = null;

                                if (dialog.isAdded()) {
                                    dialog.dismiss();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            unlockActivity.finish();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Schedule the next check after 1000 ms
                handler.removeCallbacks(this);
                // Re-posts itself every second, and removeCallbacks first keeps only one tick
                // pending even though onResume also posts it.
                handler.postDelayed(this, 1000);
            }
        }
    };


    @Override
    public void onBackPressed () {
        finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, this, UnlockActivity.class, false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_unlock);

        if (handler == null) {
            // Created once and kept in a static field on the thread running onCreate, then shared
            // by every instance.
            handler = new Handler();
        }
        unlockScreenVisible = true;
    }


    @Override
    protected void onDestroy () {
        super.onDestroy();
        unlockScreenVisible = false;
    }


    @Override
    protected void onPause() {
        super.onPause();

        unlockScreenVisible = false;
        // Clearing instance here stops timeoutChecker from rescheduling on its next tick.
        instance = null;
        if (pinFragment != null) {
            try {
                if (pinFragment.isAdded()) {
                    pinFragment.dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            pinFragment = null;
        }
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //log firebase event
        try {
            if (TheApp.getInstance2().isPlayServicesAvailable() && TheApp.getInstance2().getFirebaseAnalytics() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "Unlock");
                bundle.putString("screen_class", this.getClass().getSimpleName());
                bundle.putString("scid", DeviceConfig.getScid());
                TheApp.getInstance2().getFirebaseAnalytics().logEvent("screen_view", bundle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final UnlockActivity activity = this;
        unlockScreenVisible = true;
        resumeTime = System.currentTimeMillis();
        pinFragment = new CameraController().setOnPinSuccess(()-> activity.openMainActivity()).setOnPinCancel(()-> activity.resetAndFinish());
        pinFragment.show(getSupportFragmentManager(), "pin");
        instance = this;

        //run our timer function
        handler.postDelayed(timeoutChecker, 1000);
    }

    private void openMainActivity () {
        try {
            NetworkHelper.logEvent(System.currentTimeMillis(), "PinEnterSuccess");
            //unlock
            if (StateMachineService.isArmed()) {
                StateMachineService.setArmed(false);
            }
            Intent mainIntent = new Intent(this, MainActivity.class);
            // SINGLE_TOP with REORDER_TO_FRONT brings an existing MainActivity forward instead of
            // stacking a new one; this screen is then finished by onPause once it is covered.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainIntent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void resetAndFinish () {
        pinFragment = null;
        resumeTime = 0;

        // Finishes through the static instance, which is null once onPause has run, so a cancel
        // after a pause does nothing more.
        if(instance != null) {
            instance.finish();
        }
    }

    private static UnlockActivity getInstance() {
        return instance;
    }
}
