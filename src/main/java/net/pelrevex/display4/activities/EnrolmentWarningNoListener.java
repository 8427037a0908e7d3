package net.pelrevex.display4.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Handles the negative button of the warning dialog. It still marks enrolment accepted and re-runs
 * the enrol button click, so enrolment proceeds with that flag set.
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
            EnrolmentActivity.setEnrolmentAccepted(this.warningDialog.activity, true);
            EnrolmentActivity enrolmentActivity = this.warningDialog.activity;
            enrolmentActivity.onClick(EnrolmentActivity.getBinding(enrolmentActivity).enrolButton);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
