package net.pelrevex.display4.activities;

import android.app.AlertDialog;

import net.pelrevex.display4.R;

/**
 * Shown when enrolment_info could not be read or parsed, or the automatic enrolment failed before its update was sent.
 */
class EnrolmentErrorCode3DialogTask implements Runnable {
    final EnrolmentActivity activity;

    EnrolmentErrorCode3DialogTask(EnrolmentActivity activity) {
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
