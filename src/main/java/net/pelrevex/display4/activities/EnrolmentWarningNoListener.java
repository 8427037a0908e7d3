package net.pelrevex.display4.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Handles the negative button of the warning dialog. It marks the automatic enrolment declined and
 * re-runs the enrol button click, so the manual lists are shown instead.
 */
class EnrolmentWarningNoListener implements DialogInterface.OnClickListener {
    final EnrolmentWarningDialog warningDialog;
    final AlertDialog dialog;

    EnrolmentWarningNoListener(EnrolmentWarningDialog enrolmentWarningDialog, AlertDialog alertDialog) {
        this.warningDialog = enrolmentWarningDialog;
        this.dialog = alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        try {
            this.dialog.dismiss();
            EnrolmentActivity.setEnrolmentDeclined(this.warningDialog.activity, true);
            EnrolmentActivity enrolmentActivity = this.warningDialog.activity;
            enrolmentActivity.onClick(EnrolmentActivity.getBinding(enrolmentActivity).buttonValidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
