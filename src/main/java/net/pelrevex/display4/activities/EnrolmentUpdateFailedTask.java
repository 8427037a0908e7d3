package net.pelrevex.display4.activities;

import android.app.AlertDialog;

import net.pelrevex.display4.R;

/**
 * Shown when the automatic enrolment_update could not be completed (no host answered with JSON, or storing the answer failed).
 */
class EnrolmentUpdateFailedTask implements Runnable {
    final EnrolmentActivity activity;

    EnrolmentUpdateFailedTask(EnrolmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            EnrolmentActivity activity = this.activity;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            EnrolmentActivity.hideProgressDialog(activity);
            AlertDialog create = new AlertDialog.Builder(activity).create();
            create.setTitle(R.string.enrolment_error);
            create.setMessage(activity.getString(R.string.enrolment_error_code3));
            create.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.enrolment_error_btn), (dialog, which) -> { });
            create.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
