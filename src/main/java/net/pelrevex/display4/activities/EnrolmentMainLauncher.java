/*
 * When run, leaves enrolment for the main screen. It closes the progress dialog and starts
 * MainActivity with the given intent flags.
 */
package net.pelrevex.display4.activities;

import android.content.Intent;

class EnrolmentMainLauncher implements Runnable {
    final EnrolmentActivity activity;

    EnrolmentMainLauncher(EnrolmentActivity enrolmentActivity) {
        this.activity = enrolmentActivity;
    }

    @Override
    public void run() {
        try {
            // Nothing is started once the activity is destroyed or finishing.
            if (this.activity.isDestroyed() || this.activity.isFinishing()) {
                return;
            }
            EnrolmentActivity.hideProgressDialog(this.activity);
            Intent intent = new Intent(this.activity, MainActivity.class);
            intent.addFlags(268468224);
            this.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
