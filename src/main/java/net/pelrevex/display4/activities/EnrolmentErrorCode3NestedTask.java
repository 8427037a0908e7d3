package net.pelrevex.display4.activities;

import android.app.AlertDialog;

import net.pelrevex.display4.R;

/**
 * Shown when the manual assignment's enrolment_update could not be sent, read or stored.
 */
class EnrolmentErrorCode3NestedTask implements Runnable {
    final EnrolmentRequest request;

    EnrolmentErrorCode3NestedTask(EnrolmentRequest request) {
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
            create.setMessage(activity.getString(R.string.enrolment_error_code3));
            create.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.enrolment_error_btn), (dialog, which) -> { });
            create.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
