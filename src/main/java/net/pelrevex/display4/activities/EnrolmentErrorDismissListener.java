/*
 * Button listener for the enrolment error dialog; it holds the dialog task that created it.
 */
package net.pelrevex.display4.activities;

import android.content.DialogInterface;

class EnrolmentErrorDismissListener implements DialogInterface.OnClickListener {
    final EnrolmentErrorDialog errorDialog;

    EnrolmentErrorDismissListener(EnrolmentErrorDialog enrolmentErrorDialog) {
        this.errorDialog = enrolmentErrorDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
