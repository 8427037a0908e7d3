package net.pelrevex.display4.activities;

import android.app.AlertDialog;

import net.pelrevex.display4.R;

/**
 * Shown when the manual assignment's enrolment_update answers SUCCESS false.
 */
class EnrolmentErrorCode4Task implements Runnable {
    final EnrolmentRequest request;

    EnrolmentErrorCode4Task(EnrolmentRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        try {
            EnrolmentActivity activity = this.request.activity;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            EnrolmentActivity.hideProgressDialog(activity);
            AlertDialog create = new AlertDialog.Builder(activity).create();
            create.setTitle(R.string.enrolment_error);
            create.setMessage(activity.getString(R.string.enrolment_error_code4));
            create.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.enrolment_error_btn), (dialog, which) -> { });
            create.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
