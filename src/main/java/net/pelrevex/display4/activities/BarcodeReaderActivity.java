/*
 * Acts on the latest detection. A value of exactly 12 characters opens enrolment with it as the
 * Barcode extra, in a cleared new task, and finishes this screen.
 */
package net.pelrevex.display4.activities;

import app.campaign.PreferencesManager;

import android.content.Intent;

public class BarcodeReaderActivity extends BarcodeActivity {


    @Override
    public void run() {
        try {
            if (latestDetection.displayValue.length() == 12) {
                Intent intent = new Intent(this, EnrolmentActivity.class);
                intent.putExtra("Barcode", latestDetection.displayValue);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                this.startActivity(intent);
                this.finish();
            } else {
                // Any other length, including empty, only updates the sent and realtime logs.
                // Exceptions are printed and ignored.
                PreferencesManager.getInstance().removeSentLog(43, "");
                PreferencesManager.getInstance().addRealtimeLog(45, System.currentTimeMillis(), "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
