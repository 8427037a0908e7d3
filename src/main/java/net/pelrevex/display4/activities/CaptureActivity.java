/*
 * Reads a scanned QR value as JSON holding a provisioning admin-extras object, stores its
 * enrolment code and position in DeviceConfig, and opens enrolment when a code is present. When
 * reading fails, the failure path looks for an enrolment link and shows a dialog that either
 * dismisses itself or opens the scanned text with an ACTION_VIEW intent.
 */
package net.pelrevex.display4.activities;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.device.DeviceConfig;
import timber.log.Timber;

import net.pelrevex.display4.R;

import org.json.JSONObject;

public class CaptureActivity extends BarcodeActivity {

    @Override
    public void run() {
        try {
            Timber.tag("scanner").i("Information QR -> %s", latestDetection.displayValue);
            Timber.tag("scanner").i("Information QR value -> %s", latestDetection.rawValue);

            // A value that is not a JSON object throws here and goes to the catch below.
            JSONObject jobj = new JSONObject(latestDetection.displayValue);

            // Without the admin-extras key the scan is ignored and the screen stays open.
            if (jobj.has(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)) {
                JSONObject pro = jobj.getJSONObject(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

                String enro = pro.has("ecode") ? pro.getString("ecode") : null;

                // An absent or empty value leaves the stored setting unchanged.
                if ((enro != null) && !enro.isEmpty()) {
                    DeviceConfig.setEnrollmentCode(enro);
                }

                enro = pro.has("eposition") ? pro.getString("eposition") : null;

                if ((enro != null) && !enro.isEmpty()) {
                    DeviceConfig.setEPosition(enro);
                }

                // The code is read again to decide on navigation. It was stored above, so it is
                // already in DeviceConfig when enrolment starts.
                enro = pro.has("ecode") ? pro.getString("ecode") : null;

                if ((enro != null) && !enro.isEmpty()) {

                    Intent intent = new Intent(this, EnrolmentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    this.startActivity(intent);
                    this.finish();
                }

            }
        } catch (Exception e) {
            Timber.e(e);

            // Any exception lands here, not only parse errors. Only values containing the
            // enrolment link prefix get the confirmation dialog.
            if (latestDetection.displayValue.contains("pelrevex://enroll_device?data=")) {
                final AlertDialog updateDialog = new AlertDialog.Builder(this).create();
                updateDialog.setTitle(R.string.warning_qrscan_title);
                updateDialog.setMessage(getString(R.string.confirm_start_enroll_other));
                updateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.warning_qrscan_cancel),
                        (dialog, which) -> dismissDialog(updateDialog, dialog, which));
                updateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.warning_qrscan_ok),
                        (dialog, which) -> openScannedLink(updateDialog, dialog, which));
                updateDialog.show();
            }
        }
    }

    private void openScannedLink(AlertDialog updateDialog, DialogInterface dialog, int which){
        try {
            updateDialog.dismiss();

            // The raw scanned text is used as the URI, started in a cleared new task from the
            // dialog's context.
            Uri uri = Uri.parse(latestDetection.displayValue);
            Intent browser = new Intent(Intent.ACTION_VIEW, uri);
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            updateDialog.getContext().startActivity(browser);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void dismissDialog(AlertDialog updateDialog, DialogInterface dialog, int which){
        try {
            updateDialog.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
