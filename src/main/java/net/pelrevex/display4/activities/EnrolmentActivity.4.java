package net.pelrevex.display4.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import app.base.BaseActivity;
import app.databinding.EnrolmentBinding;
import app.device.DeviceConfig;
import java.util.Enumeration;
import java.util.Map;
import net.pelrevex.display4.R;
import net.pelrevex.display4.data.PreferencesController;
import net.pelrevex.display4.data.PreferencesDisplay;
import net.pelrevex.display4.data.PreferencesDisplayDS;
import net.pelrevex.display4.data.PreferencesFixture;
import net.pelrevex.display4.data.PreferencesLocation;
import net.pelrevex.display4.data.PreferencesRemoteDS;
import net.pelrevex.display4.data.PreferencesSKU;
import net.pelrevex.display4.data.PreferencesScheduled;
import net.pelrevex.display4.receivers.AdminModeReceiver;
import net.pelrevex.display4.services.StateMachineService;

/**
 * Enrolment screen. Its click handler validates the enrolment code, assigns this device to a
 * fixture slot or a scheduled entry, and starts unassignment. Confirmation dialogs replay the same
 * click with updated flags.
 */
public class EnrolmentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, Runnable {

    private EnrolmentBinding views = null;

    /**
     * Compared with equals against the SKU spinner text, so this must match the placeholder entry
     * exactly.
     */
    private static String noSkuLabel = "No SKU selected";
    private String enrolmentCode = null;
    private String codeSuffix = null;
    private boolean deviceSelected = false;
    private PreferencesLocation location = null;
    private DeviceAdapter deviceAdapter = new DeviceAdapter();
    private boolean autoMode = false;
    private boolean connected = false;
    private boolean locationLoaded = false;
    private boolean pairingActive = false;

    @Override
    public void onClick(View view) {
        // Any exception in a branch is printed and swallowed, so a failed click leaves the screen
        // unchanged.
        try {
            int deviceId = 0;
            int fixtureId = 0;
            int skuId = 0;
            boolean allowPairing = true;

            if (view == views.buttonValidate){
                String validatedCode = views.code.getText().toString();
                try {
                    // When the text is made only of slashes, split returns an empty array. The
                    // catch then leaves validatedCode as the full text.
                    if (validatedCode.contains("/")) {
                        String[] data = validatedCode.split("/");
                        validatedCode = data[0];
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // validate code
                enrolmentCode = views.code.getText().toString();
                int codeLength = enrolmentCode.length();
                if (codeLength < 1) {
                    AlertDialog ald = new AlertDialog.Builder(this).create();
                    ald.setTitle(R.string.enrolment_error);
                    ald.setMessage(getString(R.string.enrolment_error_code));
                    ald.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enrolment_error_btn), (dialog, which) -> noOp(dialog,which));
                    ald.show();
                    return;
                }
                else if (codeLength < 64) {
                    // Short codes keep their first 10 characters, skip the character at index 10
                    // as a separator and read the rest as a suffix. For "ABCDEFGHIJ/s/7" the code
                    // becomes "ABCDEFGHIJ" and the suffix "7", with deviceSelected set. Exactly 11
                    // characters gives an empty suffix.
                    if (codeLength > 10) {
                        if (codeLength > 11) {
                            codeSuffix = enrolmentCode.substring(11);
                            // Only an "s/" or "S/" prefix marks a selected device. Any other
                            // suffix is kept as it is, but deviceSelected stays false.
                            if (codeSuffix.startsWith("s/") || codeSuffix.startsWith("S/")) {
                                codeSuffix = codeSuffix.substring(2);
                                deviceSelected = true;
                            } else {
                                deviceSelected = false;
                            }
                        } else {
                            codeSuffix = "";
                            deviceSelected = false;
                        }
                        enrolmentCode = enrolmentCode.substring(0,10);
                    }
                    else {
                        codeSuffix = "";
                        deviceSelected = false;
                    }
                }
                else {
                    // Codes of 64 characters or more keep the first 64, skip index 64 and read the
                    // suffix from index 65. Lengths 64 and 65 both give an empty suffix.
                    if (codeLength > 65) {
                        codeSuffix = enrolmentCode.substring(65);
                        if (codeSuffix.startsWith("s/") || codeSuffix.startsWith("S/")) {
                            codeSuffix = codeSuffix.substring(2);
                            deviceSelected = true;
                        } else {
                            deviceSelected = false;
                        }
                    } else {
                        codeSuffix = "";
                        deviceSelected = false;
                    }
                    enrolmentCode = enrolmentCode.substring(0,64);
                }

                // A stored code is cleared, with its position, only when it differs from the new
                // one and no device was selected. A selected device stores the text before the
                // first "/" together with the parsed suffix. In every other case the stored values
                // are left as they are.
                if (!DeviceConfig.getEnrollmentCode().isEmpty() && !DeviceConfig.getEnrollmentCode().equals(enrolmentCode) && !deviceSelected){
                    DeviceConfig.setEnrollmentCode("");
                    DeviceConfig.setEPosition("");
                }
                else if (deviceSelected){
                    DeviceConfig.setEnrollmentCode(validatedCode);
                    DeviceConfig.setEPosition(codeSuffix);
                }

                // dismiss keyboard and enrols
                try {
                    // The keyboard is hidden before the progress indicator is shown. Failures are
                    // ignored because this step is only cosmetic.
                    View view2 = this.getCurrentFocus();
                    if (view2 != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                    }
                }
                catch (Exception e) { }
                showProgressAsync();
                // Enrolment runs on its own thread so the click handler returns at once.
                new Thread(()-> requestEnrolment()).start();
            }
            else if (view == views.buttonScanQR) {
                final AlertDialog ald = new AlertDialog.Builder(this).create();
                ald.setTitle(R.string.warning_qrscan_title);
                ald.setMessage(getString(R.string.warning_qrscan_text));
                ald.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.warning_qrscan_cancel), (dialog, which) -> dismissDialog(ald, dialog, which));
                ald.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.warning_qrscan_ok), (dialog, which) -> dismissDialogAndOpenCapture(ald,dialog,which));
                ald.show();
            }
            else if (view == views.buttonForgotten) {
                final AlertDialog y = new AlertDialog.Builder(this).create();
                y.setTitle(R.string.enrolment_forgotten_title);
                y.setMessage(getString(R.string.enrolment_forgotten_text));
                y.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.enrolment_forgotten_decline), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try { y.dismiss(); }
                        catch (Exception e) { e.printStackTrace(); }
                    }
                });
                y.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enrolment_forgotten_accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // dismiss
                            y.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.vendor.example/account/key-recovery.php"));
                            y.getContext().startActivity(intent);
                        }
                        catch (Exception e) { e.printStackTrace(); }
                    }
                });
                y.show();
            }
            else if (view == views.buttonAssign) {
                String displayText = views.spinnerFixture.getText().toString();
                // Fixtures are matched by the exact label "name (code)" shown in the spinner. With
                // no match, fixtureId and deviceId both stay 0.
                Enumeration<PreferencesFixture> eff = location.fixtures.elements();
                while (eff.hasMoreElements()) {
                    PreferencesFixture fixture = eff.nextElement();
                    String fixtureLabel = fixture.name + " (" + fixture.code + ")";
                    if (fixtureLabel.compareTo(displayText) == 0) {
                        fixtureId = fixture.id;
                        // The device id comes from the adapter's current selection, not from the
                        // fixture.
                        deviceId = (int)deviceAdapter.getItemId(deviceAdapter.getSelectedPosition());
                        break;
                    }
                }

                // check what to do
                if (!deviceSelected && location.skus.size() > 1) {
                    displayText = views.spinnerSKU.getText().toString();
                    if (!displayText.equals(noSkuLabel)) {
                        for (Map.Entry<Integer,PreferencesSKU> entry : location.skus.entrySet()) {
                            PreferencesSKU fields = entry.getValue();
                            String skuLabel = fields.sku + " - " + fields.brand + " " + fields.name;
                            // The label must match the spinner text exactly, in the form "sku -
                            // brand name".
                            if (skuLabel.compareTo(displayText) == 0) {
                                // SKU found
                                skuId = entry.getKey();
                                // The SKU's name becomes the default only when the user has left
                                // the name empty.
                                if (views.name.getText().length() < 1)
                                    // Set default name if empty
                                    views.name.setText(fields.name);
                                break;
                            }
                        }
                    }
                    else if (!pairingActive) {
                        // warn that no SKU is selected
                        final AlertDialog y = new AlertDialog.Builder(this).create();
                        y.setTitle(R.string.enrolment_warning_title);
                        y.setMessage(getString(R.string.enrolment_warning_text1));
                        y.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.enrolment_warning_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try { y.dismiss(); }
                                catch (Exception e) { e.printStackTrace(); }
                            }
                        });
                        y.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enrolment_warning_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // dismiss
                                    y.dismiss();
                                    // reassign
                                    pairingActive = true;
                                    EnrolmentActivity.this.onClick(views.buttonAssign);
                                }
                                catch (Exception e) { e.printStackTrace(); }
                            }
                        });
                        y.show();
                        allowPairing = false;
                    }
                }
                // The no-SKU warning stops this pass. Its yes button sets pairingActive and
                // replays the click, and that flag skips the warning on the second pass.
                if (!allowPairing) return;

                // reset pairing flag
                pairingActive = false;

                String name = views.name.getText().toString();
                String mac = DeviceConfig.getScid();

                // check if display is not overwritten
                PreferencesDisplay display = location.fixtures.get(fixtureId).displays.get(deviceId);
                PreferencesScheduled scheduled = null;
                if (deviceSelected && display != null) {
                    Enumeration<PreferencesScheduled> e = location.fixtures.get(fixtureId).scheduled.elements();
                    while (e.hasMoreElements()) {
                        PreferencesScheduled local = e.nextElement();
                        if (local.displayid == display.id) {
                            scheduled = local;
                            break;
                        }
                    }
                }
                // Another device already holds this slot when its mac is non-empty, is not the
                // all-zero placeholder and is not ours. Ask before taking it over. On yes, the
                // slot's mac is set to the placeholder and the click is replayed, so this check
                // passes the second time.
                if (!deviceSelected && display != null && !display.mac.isEmpty() && !display.mac.equals("000000000000") && !display.mac.equals(mac)) {
                    final AlertDialog y = new AlertDialog.Builder(this).create();
                    String msg = getString(R.string.enrolment_warning_text2);
                    msg = String.format(msg, display.manufacturer, (display.tag.isEmpty() ? display.model : display.model + ", " + display.tag), display.mac);
                    y.setTitle(R.string.enrolment_warning_title);
                    y.setMessage(msg);
                    y.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.enrolment_warning_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // dismiss
                                y.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Final copies so the dialog callback can use the ids chosen on this pass.
                    final int selectedFixtureId = fixtureId;
                    final int selectedDeviceId = deviceId;
                    y.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enrolment_warning_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // dismiss
                                y.dismiss();
                                //Overwrite the mac address with default one
                                location.fixtures.get(selectedFixtureId).displays.get(selectedDeviceId).mac = "000000000000";
                                // rewrite
                                EnrolmentActivity.this.onClick(views.buttonAssign);
                            }
                            catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                    y.show();
                    return;
                }
                else if (deviceSelected && scheduled != null && !scheduled.mac.isEmpty() && !scheduled.mac.equals("000000000000") && !scheduled.mac.equals(mac)) {
                    final AlertDialog y = new AlertDialog.Builder(this).create();
                    String msg = getString(R.string.enrolment_warning_text4);
                    msg = String.format(msg, scheduled.manufacturer, (scheduled.tag.isEmpty() ? scheduled.model : scheduled.model + ", " + scheduled.tag), scheduled.mac, Build.MANUFACTURER, (name.isEmpty() ? Build.MODEL : Build.MODEL + ", " + name), mac);
                    y.setTitle(R.string.enrolment_warning_title);
                    y.setMessage(msg);
                    y.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.enrolment_warning_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // dismiss
                                y.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    final int selectedFixtureId = fixtureId;
                    final int selectedDeviceId = deviceId;
                    y.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enrolment_warning_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // dismiss
                                y.dismiss();
                                // remove the scheduled entry of this display
                                int displayid = location.fixtures.get(selectedFixtureId).displays.get(selectedDeviceId).id;
                                Enumeration<PreferencesScheduled> e = location.fixtures.get(selectedFixtureId).scheduled.elements();
                                while (e.hasMoreElements()) {
                                    PreferencesScheduled entry = e.nextElement();
                                    if (entry.displayid == displayid) {
                                        location.fixtures.get(selectedFixtureId).scheduled.remove(entry.id);
                                        break;
                                    }
                                }
                                // rewrite
                                EnrolmentActivity.this.onClick(views.buttonAssign);
                            }
                            catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                    y.show();
                    return;
                }

                // build request
                if (!deviceSelected) {
                    // Code and name are copied from the existing display in that slot, so the
                    // selected device must already exist in the fixture. Otherwise the outer catch
                    // swallows the error and nothing is sent.
                    PreferencesDisplay previous = display;
                    display = new PreferencesDisplay();
                    display.id = deviceId;
                    display.type = 1;
                    display.mac = mac;
                    display.manufacturer = Build.MANUFACTURER;
                    display.model = Build.MODEL;
                    display.tag = name;
                    display.code = previous.code;
                    display.name = previous.name;
                    // skuId 0 means no SKU was picked, so the sku is left empty. This is always
                    // the case with zero or one SKU.
                    display.sku = location.skus.size() > 0 && skuId > 0 ? location.skus.get(skuId).sku : "";
                    display.policy_id = DeviceConfig.getPolicyId();
                    scheduled = null;
                }
                else {
                    // The new scheduled entry uses id 0, and it is stored under key 0 below.
                    scheduled = new PreferencesScheduled();
                    scheduled.id = 0;
                    scheduled.displayid = deviceId;
                    scheduled.type = 1;
                    scheduled.mac = mac;
                    scheduled.manufacturer = Build.MANUFACTURER;
                    scheduled.model = Build.MODEL;
                    scheduled.tag = name;
                    scheduled.code = display.code;
                    scheduled.name = display.name;
                    scheduled.sku = location.skus.size() > 0 && skuId > 0 ? location.skus.get(skuId).sku : "";
                    display = null;
                }

                // remove potential used MACs
                Enumeration<PreferencesFixture> fixts = location.fixtures.elements();
                while (fixts.hasMoreElements()) {
                    PreferencesFixture fixt = fixts.nextElement();
                    Enumeration<PreferencesDisplay> disps = fixt.displays.elements();
                    while (disps.hasMoreElements()) {
                        PreferencesDisplay disp = disps.nextElement();
                        if (!disp.mac.isEmpty() && !disp.mac.equals("000000000000") && disp.mac.equals(mac)) {
                            // This pass runs before the new entry is put into the fixture, so it
                            // never clears the entry being written. Moving the put above it would
                            // reset that entry's mac to the zero placeholder.
                            fixt.displays.get(disp.id).mac = "000000000000";
                            fixt.displays.get(disp.id).model = "";
                            fixt.displays.get(disp.id).manufacturer = "";
                            fixt.displays.get(disp.id).tag = "";
                            fixt.displays.get(disp.id).type = 0;
                            fixt.displays.get(disp.id).sku = "";
                        }
                    }
                    Enumeration<PreferencesDisplayDS> ds = fixt.displayds.elements();
                    while (ds.hasMoreElements()) {
                        PreferencesDisplayDS disp = ds.nextElement();
                        if (!disp.mac.isEmpty() && !disp.mac.equals("000000000000") && disp.mac.equals(mac)) {
                            fixt.displayds.remove(disp.id);
                        }
                    }
                    Enumeration<PreferencesScheduled> sch = fixt.scheduled.elements();
                    while (sch.hasMoreElements()) {
                        PreferencesScheduled sched = sch.nextElement();
                        // Because && binds tighter than ||, an entry goes when it has the same
                        // displayid as the new scheduled entry, or when it carries this device's
                        // mac.
                        if (scheduled != null && sched.displayid == scheduled.displayid || !sched.mac.isEmpty() && !sched.mac.equals("000000000000") && sched.mac.equals(mac)) {
                            fixt.scheduled.remove(sched.id);
                        }
                    }
                }
                Enumeration<PreferencesRemoteDS> rds = location.remoteds.elements();
                while (rds.hasMoreElements()) {
                    PreferencesRemoteDS ds = rds.nextElement();
                    if (!ds.mac.isEmpty() && !ds.mac.equals("000000000000") && ds.mac.equals(mac)) {
                        location.remoteds.get(ds.id).mac = "000000000000";
                        location.remoteds.get(ds.id).model = "";
                        location.remoteds.get(ds.id).manufacturer = "";
                        location.remoteds.get(ds.id).tag = "";
                    }
                }
                Enumeration<PreferencesController> cs = location.controllers.elements();
                while (cs.hasMoreElements()) {
                    PreferencesController controller = cs.nextElement();
                    if (!controller.mac.isEmpty() && !controller.mac.equals("000000000000") && controller.mac.equals(mac)) {
                        location.controllers.get(controller.id).mac = "000000000000";
                        location.controllers.get(controller.id).model = "";
                        location.controllers.get(controller.id).manufacturer = "";
                        location.controllers.get(controller.id).tag = "";
                    }
                }

                // rewrite content
                if (!deviceSelected)
                    location.fixtures.get(fixtureId).displays.put(deviceId,display);
                else
                    location.fixtures.get(fixtureId).scheduled.put(0,scheduled);

                // force version
                if (location.version == location.version_curr)
                    location.version_curr++;

                // launch enrolment
                showProgressAsync();
                // Sent only after the location has been rewritten above, so the request runs
                // against the updated data.
                new Thread(new EnrolmentRequest(this, fixtureId, deviceId,  name, mac)).start();

            }
            else if (view == views.buttonUnassign) {

                // Check if first connection
                if (!connected) {
                    if (DeviceConfig.getScheduledEnroll()) {
                        autoMode = false;
                        locationLoaded = false;
                        final AlertDialog y = new AlertDialog.Builder(this).create();
                        y.setTitle(R.string.enrolment_warning_title);
                        String msg = getString(R.string.enrolment_warning_text5);
                        String mac = DeviceConfig.getScid();
                        msg = String.format(msg, Build.MANUFACTURER, Build.MODEL, mac, location.name, location.code);
                        y.setMessage(msg);
                        y.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.enrolment_warning_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // dismiss
                                    y.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        y.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enrolment_warning_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // dismiss
                                    y.dismiss();
                                    // autoMode true makes the replayed click skip the factory
                                    // reset prompt and go straight to unassignment.
                                    autoMode = true;
                                    connected = true;
                                    // retry with the new flags
                                    EnrolmentActivity.this.onClick(views.buttonUnassign);
                                }
                                catch (Exception e) { e.printStackTrace(); }
                            }
                        });
                        y.show();
                    }
                    else {
                        autoMode = false;
                        locationLoaded = false;
                        final AlertDialog y = new AlertDialog.Builder(this).create();
                        y.setTitle(R.string.enrolment_warning_title);
                        String msg = getString(R.string.enrolment_warning_text3);
                        String mac = DeviceConfig.getScid();
                        msg = String.format(msg, Build.MANUFACTURER, Build.MODEL, mac, location.name, location.code);
                        y.setMessage(msg);
                        y.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.enrolment_warning_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // dismiss
                                    y.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        y.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enrolment_warning_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // dismiss
                                    y.dismiss();
                                    connected = true;
                                    // retry with the new flags
                                    EnrolmentActivity.this.onClick(views.buttonUnassign);
                                }
                                catch (Exception e) { e.printStackTrace(); }
                            }
                        });
                        y.show();
                    }
                }
                else if (!autoMode && ((DeviceConfig.getRdm() && StateMachineService.isRdmConnected()) || AdminModeReceiver.isAdminActive(EnrolmentActivity.this))) {
                    autoMode = false;
                    connected = false;
                    locationLoaded = false;
                    final AlertDialog y = new AlertDialog.Builder(this).create();
                    String msg = getString(R.string.factory_reset);
                    y.setTitle(R.string.enrolment_warning_title);
                    y.setMessage(msg);
                    y.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.enrolment_warning_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // dismiss
                                y.dismiss();
                                autoMode = true;
                                connected = true;
                                locationLoaded = false;
                                // retry with the new flags
                                EnrolmentActivity.this.onClick(views.buttonUnassign);
                            }
                            catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                    y.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enrolment_warning_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // dismiss
                                y.dismiss();
                                autoMode = true;
                                connected = true;
                                locationLoaded = true;
                                // retry with the new flags
                                EnrolmentActivity.this.onClick(views.buttonUnassign);
                            }
                            catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                    y.show();
                }
                else {
                    // Launch device unassignment
                    autoMode = false;
                    // Flags are reset so the next press starts again from the first confirmation.
                    connected = false;
                    showProgressAsync();
                    new Thread(new EnrolmentUpdateTask(this)).start();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
