/*
 * Sends this device's enrolment to the backend and reports the outcome. run first frees the place
 * given by the configured fixture and position in the activity's in-memory enrolment data, bumps
 * the current version, and serializes the whole location tree into one JSON request. That body is
 * posted to each configured host in turn until one returns parseable JSON, and per-call counts go
 * into a shared statistics record. A SUCCESS answer updates device settings and ends in a device
 * action or a success dialog. Other outcomes show one of two error dialogs posted to the UI
 * thread.
 */
package net.pelrevex.display4.activities;

import app.device.DeviceConfig;

import app.campaign.PreferencesManager;

import app.campaign.ApiStats;

import app.network.NetworkHelper;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.manager.PreferencesController;
import net.pelrevex.display4.data.PreferencesDisplay;
import net.pelrevex.display4.manager.PreferencesDisplayDS;
import net.pelrevex.display4.manager.PreferencesFixture;
import net.pelrevex.display4.manager.PreferencesRemoteDS;
import net.pelrevex.display4.data.PreferencesScheduled;
import net.pelrevex.display4.manager.PreferencesSensorPad;
import net.pelrevex.display4.receivers.AdminModeReceiver;
import net.pelrevex.display4.services.SettingsLoaderService;
import net.pelrevex.display4.services.StateMachineService;

import org.json.JSONArray;
import org.json.JSONObject;

class EnrolmentUpdateTask implements Runnable {
    /**
     * Source of the enrolment data and code that run reads and changes; dialogs are shown on it.
     */
    final EnrolmentActivity activity;

    EnrolmentUpdateTask(EnrolmentActivity enrolmentActivity) {
        this.activity = enrolmentActivity;
    }

    /**
     * Called through runOnUiThread. The scheduled flag picks between two success texts, both
     * formatted with manufacturer, model, scid, location name and enrolment code in that order;
     * the button hands over to GoToMainClickListener.
     */
    private void showSuccessDialog(boolean scheduled) {
        try {
            // A destroyed or finishing activity cannot host the dialog, so it is skipped.
            if (this.activity.isDestroyed() || this.activity.isFinishing()) {
                return;
            }
            // The progress dialog is closed first so it does not stay over the result.
            EnrolmentActivity.hideProgressDialog(this.activity);
            AlertDialog create = new AlertDialog.Builder(this.activity).create();
            create.setTitle(R.string.enrolment_success_title);
            create.setMessage(String.format(this.activity.getString(scheduled ? R.string.enrolment_success_text4 : R.string.enrolment_success_text2), Build.MANUFACTURER, Build.MODEL, DeviceConfig.getScid(), EnrolmentActivity.getEnrolmentData(this.activity).name, EnrolmentActivity.getEnrolmentData(this.activity).code));
            create.setButton(-1, this.activity.getString(R.string.enrolment_success_btn), new GoToMainClickListener(this));
            create.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown when the backend answers with SUCCESS set to false.
     */
    private void showErrorCode4Dialog() {
        try {
            if (this.activity.isDestroyed() || this.activity.isFinishing()) {
                return;
            }
            EnrolmentActivity.hideProgressDialog(this.activity);
            AlertDialog create = new AlertDialog.Builder(this.activity).create();
            create.setTitle(R.string.enrolment_error);
            create.setMessage(this.activity.getString(R.string.enrolment_error_code4));
            create.setButton(-1, this.activity.getString(R.string.enrolment_error_btn), new DismissClickListener(this));
            create.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown from the outer catch in run, so any exception during enrolment ends here.
     */
    private void showErrorCode3Dialog() {
        try {
            if (this.activity.isDestroyed() || this.activity.isFinishing()) {
                return;
            }
            EnrolmentActivity.hideProgressDialog(this.activity);
            AlertDialog create = new AlertDialog.Builder(this.activity).create();
            create.setTitle(R.string.enrolment_error);
            create.setMessage(this.activity.getString(R.string.enrolment_error_code3));
            create.setButton(-1, this.activity.getString(R.string.enrolment_error_btn), new NoOpClickListener(this));
            create.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            // For a scheduled enrolment, only the first scheduled entry whose displayid equals the
            // position is removed, keyed by that entry's own id; the break stops after it. If
            // nothing matches, the data is left as it is.
            if (DeviceConfig.getScheduledEnroll()) {
                int positionId = DeviceConfig.getPositionId();
                // A missing fixture for the configured id throws here, which leads to the
                // error-code-3 dialog.
                Enumeration<PreferencesScheduled> elements = EnrolmentActivity.getEnrolmentData(this.activity).fixtures.get(DeviceConfig.getFixtureId()).scheduled.elements();
                while (elements.hasMoreElements()) {
                    PreferencesScheduled nextElement = elements.nextElement();
                    if (nextElement.displayid == positionId) {
                        EnrolmentActivity.getEnrolmentData(this.activity).fixtures.get(DeviceConfig.getFixtureId()).scheduled.remove(Integer.valueOf(nextElement.id));
                        break;
                    }
                }
            } else {
                // Otherwise the display slot at this position is blanked in place: the MAC becomes
                // twelve zeros, type 0, and the text fields empty. A missing slot throws and
                // reaches the outer catch.
                PreferencesDisplay preferencesDisplay = EnrolmentActivity.getEnrolmentData(this.activity).fixtures.get(DeviceConfig.getFixtureId()).displays.get(Integer.valueOf(DeviceConfig.getPositionId()));
                preferencesDisplay.mac = "000000000000";
                preferencesDisplay.model = "";
                preferencesDisplay.manufacturer = "";
                preferencesDisplay.tag = "";
                preferencesDisplay.type = 0;
                preferencesDisplay.sku = "";
                preferencesDisplay.policy_id = "";
            }
            // The current version is bumped only while it still equals the loaded version, so a
            // second run does not bump it again. For example, 7 and 7 gives a current version of
            // 8; 7 and 8 leaves it at 8.
            if (EnrolmentActivity.getEnrolmentData(this.activity).version == EnrolmentActivity.getEnrolmentData(this.activity).version_curr) {
                EnrolmentActivity.getEnrolmentData(this.activity).version_curr++;
            }
            // An enrolment code starting with "2" selects "us"; anything else, including an empty
            // code, selects "ca". For example, "2417" gives us and "3417" gives ca.
            DeviceConfig.setScDeploymentLocation(EnrolmentActivity.getEnrolmentCode(this.activity).startsWith("2") ? "us" : "ca");
            PreferencesManager.getInstance();
            // The reset follows the location change, and each later PreferencesManager use below
            // goes through getInstance again.
            PreferencesManager.resetInstance();
            JSONObject request = new JSONObject();
            request.put("ENROLMENTCODE", EnrolmentActivity.getEnrolmentCode(this.activity));
            request.put("DEBUG", DeviceConfig.getDebugMode());
            request.put("SCHEDULED", DeviceConfig.getScheduledEnroll());
            int bootCount;
            try {
                // Settings.Global.getInt without a default throws when the setting is absent, so a
                // missing boot count is sent as 0.
                bootCount = Settings.Global.getInt(TheApp.getInstance().getContentResolver(), "boot_count");
            } catch (Exception e) {
                e.printStackTrace();
                bootCount = 0;
            }
            request.put("BOOTCOUNT", bootCount);
            request.put("dds", SettingsLoaderService.getStatusCode());
            // The location object carries both versions and the location id, then nested arrays
            // rebuilt from the current in-memory data.
            JSONObject location = new JSONObject();
            location.put("VER", EnrolmentActivity.getEnrolmentData(this.activity).version);
            location.put("VERCURR", EnrolmentActivity.getEnrolmentData(this.activity).version_curr);
            location.put("ID", EnrolmentActivity.getEnrolmentData(this.activity).id);
            JSONArray fixtureArray = new JSONArray();
            // Each fixture becomes an ID plus DISPLAY, DISPLAYDS and SCHEDULED arrays. An empty
            // map still produces its key with an empty array.
            for (Map.Entry<Integer, PreferencesFixture> fixtureEntry : EnrolmentActivity.getEnrolmentData(this.activity).fixtures.entrySet()) {
                PreferencesFixture fixture = fixtureEntry.getValue();
                JSONObject fixtureJson = new JSONObject();
                fixtureJson.put("ID", fixture.id);
                JSONArray displayArray = new JSONArray();
                // Blanked slots are sent too, so the server receives the zero MAC and empty fields
                // set above.
                for (Map.Entry<Integer, PreferencesDisplay> displayEntry : fixture.displays.entrySet()) {
                    PreferencesDisplay display = displayEntry.getValue();
                    JSONObject displayJson = new JSONObject();
                    displayJson.put("ID", display.id);
                    displayJson.put("TAG", display.tag);
                    displayJson.put("MANUFACTURER", display.manufacturer);
                    displayJson.put("MODEL", display.model);
                    displayJson.put("MAC", display.mac);
                    displayJson.put("TYPE", display.type);
                    displayJson.put("SKU", display.sku);
                    displayJson.put("POLICY_ID", display.policy_id);
                    displayArray.put(displayJson);
                }
                fixtureJson.put("DISPLAY", displayArray);
                JSONArray displayDsArray = new JSONArray();
                for (Map.Entry<Integer, PreferencesDisplayDS> displayDsEntry : fixture.displayds.entrySet()) {
                    PreferencesDisplayDS displayDs = displayDsEntry.getValue();
                    JSONObject displayDsJson = new JSONObject();
                    displayDsJson.put("ID", displayDs.id);
                    displayDsJson.put("TAG", displayDs.tag);
                    displayDsJson.put("MANUFACTURER", displayDs.manufacturer);
                    displayDsJson.put("MODEL", displayDs.model);
                    displayDsJson.put("MAC", displayDs.mac);
                    displayDsJson.put("DISPLAYID", displayDs.displayid);
                    displayDsArray.put(displayDsJson);
                }
                fixtureJson.put("DISPLAYDS", displayDsArray);
                JSONArray scheduledArray = new JSONArray();
                // After a scheduled removal, the removed entry no longer appears in this array.
                for (Map.Entry<Integer, PreferencesScheduled> scheduledEntry : fixture.scheduled.entrySet()) {
                    PreferencesScheduled scheduled = scheduledEntry.getValue();
                    JSONObject scheduledJson = new JSONObject();
                    scheduledJson.put("ID", scheduled.id);
                    scheduledJson.put("TAG", scheduled.tag);
                    scheduledJson.put("MANUFACTURER", scheduled.manufacturer);
                    scheduledJson.put("MODEL", scheduled.model);
                    scheduledJson.put("MAC", scheduled.mac);
                    scheduledJson.put("DISPLAYID", scheduled.displayid);
                    scheduledJson.put("TYPE", scheduled.type);
                    scheduledJson.put("SKU", scheduled.sku);
                    scheduledArray.put(scheduledJson);
                }
                fixtureJson.put("SCHEDULED", scheduledArray);
                fixtureArray.put(fixtureJson);
            }
            location.put("FIXTURE", fixtureArray);
            JSONArray remoteDsArray = new JSONArray();
            // Remote DS entries list their own fields plus only the IDs of their displays.
            for (Map.Entry<Integer, PreferencesRemoteDS> remoteDsEntry : EnrolmentActivity.getEnrolmentData(this.activity).remoteds.entrySet()) {
                PreferencesRemoteDS remoteDs = remoteDsEntry.getValue();
                JSONObject remoteDsJson = new JSONObject();
                remoteDsJson.put("ID", remoteDs.id);
                remoteDsJson.put("TAG", remoteDs.tag);
                remoteDsJson.put("MANUFACTURER", remoteDs.manufacturer);
                remoteDsJson.put("MODEL", remoteDs.model);
                remoteDsJson.put("MAC", remoteDs.mac);
                JSONArray remoteDisplayArray = new JSONArray();
                for (Map.Entry<Integer, PreferencesDisplay> remoteDisplayEntry : remoteDs.displays.entrySet()) {
                    PreferencesDisplay remoteDisplay = remoteDisplayEntry.getValue();
                    JSONObject remoteDisplayJson = new JSONObject();
                    remoteDisplayJson.put("ID", remoteDisplay.id);
                    remoteDisplayArray.put(remoteDisplayJson);
                }
                remoteDsJson.put("DISPLAY", remoteDisplayArray);
                remoteDsArray.put(remoteDsJson);
            }
            location.put("REMOTEDS", remoteDsArray);
            JSONArray controllerArray = new JSONArray();
            // Controllers carry identity fields only, with no nested arrays.
            for (Map.Entry<Integer, PreferencesController> controllerEntry : EnrolmentActivity.getEnrolmentData(this.activity).controllers.entrySet()) {
                PreferencesController controller = controllerEntry.getValue();
                JSONObject controllerJson = new JSONObject();
                controllerJson.put("ID", controller.id);
                controllerJson.put("TAG", controller.tag);
                controllerJson.put("MANUFACTURER", controller.manufacturer);
                controllerJson.put("MODEL", controller.model);
                controllerJson.put("MAC", controller.mac);
                controllerArray.put(controllerJson);
            }
            location.put("CONTROLLER", controllerArray);
            JSONArray sensorPadArray = new JSONArray();
            // Sensor pads reference their display, fixture and both SCIDs by value.
            for (Map.Entry<Integer, PreferencesSensorPad> sensorPadEntry : EnrolmentActivity.getEnrolmentData(this.activity).sensorpads.entrySet()) {
                PreferencesSensorPad sensorPad = sensorPadEntry.getValue();
                JSONObject sensorPadJson = new JSONObject();
                sensorPadJson.put("ID", sensorPad.id);
                sensorPadJson.put("DISPLAYID", sensorPad.displayID);
                sensorPadJson.put("FIXTUREID", sensorPad.fixtureID);
                sensorPadJson.put("SCID", sensorPad.SCID);
                sensorPadJson.put("CTLSCID", sensorPad.ctlSCID);
                sensorPadArray.put(sensorPadJson);
            }
            location.put("SENSORPAD", sensorPadArray);
            JSONArray locationArray = new JSONArray();
            // LOCATION is sent as an array holding this single location.
            locationArray.put(location);
            request.put("LOCATION", locationArray);
            // Serialized once; the same bytes are posted to every host.
            String requestBody = request.toString();
            // Call statistics for the enrolment API are kept under id 1001
            ApiStats apiStats = null;
            // The record is created on first use and put into the shared map, so counts add up
            // across runs. If this fails, apiStats stays null and the counting below is skipped.
            try {
                ConcurrentHashMap<Integer, ApiStats> extraCampaigns = PreferencesManager.getInstance().getExtraCampaigns();
                apiStats = extraCampaigns.get(Integer.valueOf(1001));
                if (apiStats == null) {
                    apiStats = new ApiStats();
                    apiStats.id = 1001;
                    extraCampaigns.put(Integer.valueOf(1001), apiStats);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With zero hosts the loop below never runs.
            int hostCount = PreferencesManager.getInstance().getHostCount();
            // Logging of the host order only; any exception here is swallowed so it cannot abort
            // enrolment.
            try {
                Log.e("ENROLL", "Calling enrolment_update API, " + hostCount + " hosts");
                StringBuilder hostList = new StringBuilder();
                hostList.append("Hosts in order: ");
                for (int index = 0; index < hostCount; index++) {
                    if (index > 0) {
                        hostList.append(", ");
                    }
                    hostList.append(PreferencesManager.getInstance().getHost(index));
                }
                Log.e("ENROLL", hostList.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Try the hosts in order until one returns a parseable JSON response
            JSONObject response = null;
            // Each host in turn: a null result counts as empty and moves on, a non-JSON body
            // counts as an error and moves on, and the first parseable body counts as a success
            // and stops the loop.
            for (int index = 0; index < hostCount; index++) {
                long startTime = System.currentTimeMillis();
                String result = NetworkHelper.httpPost(PreferencesManager.getInstance().buildUrl(index, "pelrevex/api/?_op=enrolment_update"), requestBody.getBytes());
                if (result != null) {
                    // The duration is measured only when a body came back.
                    long duration = System.currentTimeMillis() - startTime;
                    try {
                        response = new JSONObject(result);
                        if (apiStats != null) {
                            apiStats.successCount += 1L;
                            // A call that finished within the same millisecond still counts as a
                            // success, but leaves lastSuccessTime and lastLatency unchanged.
                            if (duration > 0L) {
                                apiStats.lastSuccessTime = startTime;
                                apiStats.lastLatency = duration;
                            }
                        }
                        try {
                            // The logged index is 1-based, so the first host is reported as index
                            // 1.
                            Log.e("ENROLL", "Host " + PreferencesManager.getInstance().getHost(index) + " at index " + (index + 1) + " returned JSON response");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    } catch (Exception e) {
                        if (apiStats != null) {
                            apiStats.errorCount += 1L;
                        }
                        e.printStackTrace();
                        try {
                            Log.e("ENROLL", "Host " + PreferencesManager.getInstance().getHost(index) + " at index " + (index + 1) + " generated response error");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    if (apiStats != null) {
                        apiStats.emptyCount += 1L;
                    }
                    try {
                        Log.e("ENROLL", "Host " + PreferencesManager.getInstance().getHost(index) + " at index " + (index + 1) + " is unreachable");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Read once here for use inside the success-dialog lambda.
            boolean scheduledEnroll = DeviceConfig.getScheduledEnroll();
            // SUCCESS false gives the code-4 dialog. A missing or non-boolean SUCCESS throws
            // instead and ends in the code-3 dialog.
            if (!response.getBoolean("SUCCESS")) {
                this.activity.runOnUiThread(() -> showErrorCode4Dialog());
                return;
            }
            // A device that already had a location is disarmed, its status saved, and its screen
            // saver stopped before the new settings are applied.
            if (DeviceConfig.isLocationConfigured()) {
                StateMachineService.setArmed(false);
                DeviceConfig.saveDeviceStatus();
                StateMachineService.stopScreenSaver();
            }
            // Stores the server's VER, or the bumped current version if the answer has none; for
            // example, 8 after a bump from 7.
            DeviceConfig.setLocationVer(response.optInt("VER", EnrolmentActivity.getEnrolmentData(this.activity).version_curr));
            // These five setters reset the last-call times of the backend, statistics,
            // download/upload, statistics-D and heartbeat calls to zero.
            DeviceConfig.setTimeBackendCall(0L);
            DeviceConfig.setTimeStatisticsCall(0L);
            DeviceConfig.setTimeDownuploadCall(0L);
            DeviceConfig.setTimeStatisticsDCall(0L);
            DeviceConfig.setTimeHeartbeatCall(0L);
            // Automatic enrolment skips the dialog when RDM is enabled and connected, or device
            // admin is active. Otherwise the success dialog is shown.
            if (EnrolmentActivity.isAutoEnrolment(this.activity) && ((DeviceConfig.getRdm() && StateMachineService.isRdmConnected()) || AdminModeReceiver.isAdminActive(TheApp.getInstance()))) {
                // RDM takes precedence: with RDM on, a playback command is sent and no wipe
                // happens, even if admin is also active.
                if (DeviceConfig.getRdm()) {
                    StateMachineService.sendPlaybackCommand(0);
                    return;
                }
                try {
                    ((DevicePolicyManager) this.activity.getSystemService("device_policy")).wipeData(0);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                this.activity.runOnUiThread(() -> showSuccessDialog(scheduledEnroll));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            EnrolmentActivity.clearPendingDisplay(this.activity, null);
            this.activity.runOnUiThread(() -> showErrorCode3Dialog());
        }
    }
}
