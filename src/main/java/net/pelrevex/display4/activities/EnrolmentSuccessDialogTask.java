package net.pelrevex.display4.activities;

import android.app.AlertDialog;
import android.os.Build;

import app.device.DeviceConfig;

import net.pelrevex.display4.R;

/**
 * Shown when the manual assignment's enrolment_update succeeded: names this device and the
 * location it is now enrolled at (text1, or text3 for a scheduled enrolment); its button opens the
 * main screen.
 */
class EnrolmentSuccessDialogTask implements Runnable {
    final EnrolmentRequest request;

    EnrolmentSuccessDialogTask(EnrolmentRequest request) {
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
            create.setTitle(R.string.enrolment_success_title);
            create.setMessage(String.format(activity.getString(EnrolmentActivity.isScheduled(activity) ? R.string.enrolment_success_text3 : R.string.enrolment_success_text1),
                    Build.MANUFACTURER, Build.MODEL, DeviceConfig.getScid(), DeviceConfig.getLocationName(), DeviceConfig.getLocationCode()));
            create.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.enrolment_success_btn), (dialog, which) -> new EnrolmentMainLauncher(activity).run());
            create.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
