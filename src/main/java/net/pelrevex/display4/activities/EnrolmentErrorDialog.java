/*
 * Shows an enrolment error alert on the activity when run. It removes the progress dialog first,
 * then shows the chosen message with a single positive button.
 */
package net.pelrevex.display4.activities;

import android.app.AlertDialog;

import net.pelrevex.display4.R;

class EnrolmentErrorDialog implements Runnable {
    final EnrolmentActivity activity;
    final int messageId;

    /**
     * Defaults to the error-code-4 message.
     */
    EnrolmentErrorDialog(EnrolmentActivity enrolmentActivity) {
        this(enrolmentActivity, R.string.enrolment_error_code4);
    }

    /** The same dialog with another error message. */
    EnrolmentErrorDialog(EnrolmentActivity enrolmentActivity, int messageId) {
        this.activity = enrolmentActivity;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        try {
            // A destroyed or finishing activity has no window to show a dialog on, so the task
            // does nothing.
            if (this.activity.isDestroyed() || this.activity.isFinishing()) {
                return;
            }
            EnrolmentActivity.hideProgressDialog(this.activity);
            AlertDialog create = new AlertDialog.Builder(this.activity).create();
            create.setTitle(R.string.enrolment_error);
            create.setMessage(this.activity.getString(this.messageId));
            create.setButton(-1, this.activity.getString(R.string.enrolment_error_btn), new EnrolmentErrorDismissListener(this));
            create.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
