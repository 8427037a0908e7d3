package net.pelrevex.display4.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import net.pelrevex.display4.R;
import net.pelrevex.display4.services.StateMachineService;

/**
 * Shown when another display app has taken over this device: stops the state machine, tells the
 * user and closes after a few seconds.
 */
public class StopActivity extends Activity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(22);
        message.setText(R.string.stop_message);
        setContentView(message);
        stopService(new Intent(this, StateMachineService.class));
        handler.postDelayed(this::finishAndRemoveTask, 5000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
