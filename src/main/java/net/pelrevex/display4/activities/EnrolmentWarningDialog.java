/*
 * Asks the user whether the display found for automatic enrolment is the right one. run formats
 * the display's manufacturer, model with its tag, and MAC into the warning text, then shows a
 * two-button dialog. Either answer sets a flag on the activity and calls its validate-button click
 * again, so the activity decides the next step.
 */
package net.pelrevex.display4.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.pelrevex.display4.R;
import net.pelrevex.display4.data.PreferencesDisplay;

class EnrolmentWarningDialog implements Runnable {
    final EnrolmentActivity activity;
    final PreferencesDisplay display;

    EnrolmentWarningDialog(EnrolmentActivity enrolmentActivity, PreferencesDisplay preferencesDisplay) {
        this.activity = enrolmentActivity;
        this.display = preferencesDisplay;
    }

    /**
     * The positive answer sets the confirmed flag; the negative one sets the declined flag.
     */
    private void onYesClicked(AlertDialog alertDialog, DialogInterface dialogInterface, int i) {
        try {
            alertDialog.dismiss();
            EnrolmentActivity.setEnrolmentConfirmed(this.activity, true);
            EnrolmentActivity enrolmentActivity = this.activity;
            // Calling onClick again makes the activity repeat validation with the confirmation now
            // set.
            enrolmentActivity.onClick(EnrolmentActivity.getBinding(enrolmentActivity).buttonValidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Skipped on a destroyed or finishing activity, which cannot host the dialog.
        if (this.activity.isDestroyed() || this.activity.isFinishing()) {
            return;
        }
        EnrolmentActivity.hideProgressDialog(this.activity);
        AlertDialog create = new AlertDialog.Builder(this.activity).create();
        create.setTitle(R.string.enrolment_warning_title);
        String string = this.activity.getString(R.string.enrolment_warning_text2);
        Object[] objArr = new Object[3];
        objArr[0] = this.display.manufacturer;
        // An empty tag shows only the model; otherwise "model, tag", e.g. "X1, Lobby".
        objArr[1] = this.display.tag.isEmpty() ? this.display.model : this.display.model + ", " + this.display.tag;
        objArr[2] = this.display.mac;
        create.setMessage(String.format(string, objArr));
        create.setButton(-2, this.activity.getString(R.string.enrolment_auto_no), new EnrolmentWarningNoListener(this, create));
        create.setButton(-1, this.activity.getString(R.string.enrolment_auto_yes), (dialogInterface, i) -> onYesClicked(create, dialogInterface, i));
        create.show();
    }
}
