/*
 * Sends an enrolment_update request for the location held by EnrolmentActivity and, on success,
 * saves the chosen fixture and display into DeviceConfig. run() sets the deployment region from
 * the enrolment code, then builds one JSON body for the whole location tree: fixtures with their
 * displays, DS displays and scheduled entries, plus remote DS units, controllers and sensor pads.
 * The body is posted to the PreferencesManager hosts in order, and each host's outcome is counted
 * on the ApiStats entry keyed 1001. A true SUCCESS posts a success dialog task to the UI thread, a
 * false one posts error 4, and any exception clears the activity's location and posts error 3.
 */
package net.pelrevex.display4.activities;

import app.device.DeviceConfig;

import app.campaign.ApiStats;
import app.campaign.PreferencesManager;

import app.network.NetworkHelper;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.manager.PreferencesController;
import net.pelrevex.display4.data.PreferencesDisplay;
import net.pelrevex.display4.manager.PreferencesDisplayDS;
import net.pelrevex.display4.manager.PreferencesFixture;
import net.pelrevex.display4.manager.PreferencesRemoteDS;
import net.pelrevex.display4.data.PreferencesScheduled;
import net.pelrevex.display4.manager.PreferencesSensorPad;
import net.pelrevex.display4.services.SettingsLoaderService;
import net.pelrevex.display4.services.StateMachineService;

import org.json.JSONArray;
import org.json.JSONObject;

class EnrolmentRequest implements Runnable {
	final EnrolmentActivity activity;
	/**
	 * Used as a key into the location's fixtures map, not as a list position, and read only after
	 * a successful reply.
	 */
	final int fixtureIndex;
	/**
	 * Used as a key into the chosen fixture's displays map, and read only after a successful
	 * reply.
	 */
	final int displayIndex;
	final String labelA;
	final String labelB;
	
	EnrolmentRequest(EnrolmentActivity activity, int fixtureIndex, int displayIndex, String labelA, String labelB) {
		this.activity = activity;
		this.fixtureIndex = fixtureIndex;
		this.displayIndex = displayIndex;
		this.labelA = labelA;
		this.labelB = labelB;
	}
	@Override
	public void run() {
		try {
			// The region comes from the first character of the enrolment code. For example, a code
			// starting with "2" selects "us", and every other code, including one starting with
			// "1", selects "ca".
			if (EnrolmentActivity.getEnrolmentCode(activity).startsWith("2"))
				DeviceConfig.setScDeploymentLocation("us");
			else
				DeviceConfig.setScDeploymentLocation("ca");
			
			PreferencesManager.getInstance();
			// The reset runs after the deployment location is set, so the host list and URLs read
			// below come after the region change.
			PreferencesManager.resetInstance();
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("ENROLMENTCODE", EnrolmentActivity.getEnrolmentCode(activity));
			jsonObj.put("DEBUG", DeviceConfig.getDebugMode());
			jsonObj.put("SCHEDULED", EnrolmentActivity.isScheduled(activity));
			
			int boot_count = 0;
			try {
				// Settings.Global.getInt throws SettingNotFoundException when the setting is
				// absent, so the catch sends 0 instead of failing the whole enrolment.
				boot_count = Settings.Global.getInt(TheApp.getInstance().getContentResolver(), Settings.Global.BOOT_COUNT);
			} catch (Exception e) {
				e.printStackTrace();
				boot_count = 0;
			}
			jsonObj.put("BOOTCOUNT", boot_count);
			jsonObj.put("dds", SettingsLoaderService.getStatusCode());
			
			JSONObject jsonLoc;
			JSONArray jsonArrLoc;
			// LOCATION is sent as an array that holds exactly one location object, added at the
			// end of the build.
			jsonArrLoc = new JSONArray();
			jsonLoc = new JSONObject();
			jsonLoc.put("VER", EnrolmentActivity.getLocation(activity).version);
			jsonLoc.put("VERCURR", EnrolmentActivity.getLocation(activity).version_curr);
			jsonLoc.put("ID", EnrolmentActivity.getLocation(activity).id);
			
			JSONArray jsonArrFixture = new JSONArray();
			// Only the map values are serialised; the Integer keys are dropped, and array order
			// follows the map's iteration order. An empty fixtures map gives an empty FIXTURE
			// array.
			Iterator<Map.Entry<Integer, PreferencesFixture>> iter1 = EnrolmentActivity.getLocation(activity).fixtures.entrySet().iterator();
			while (iter1.hasNext()) {
				Map.Entry<Integer, PreferencesFixture> entry1 = iter1.next();
				PreferencesFixture prefFixture = entry1.getValue();
				JSONObject jsonObj1 = new JSONObject();
				jsonObj1.put("ID", prefFixture.id);
				JSONArray jsonArrPosition = new JSONArray();
				Iterator<Map.Entry<Integer, PreferencesDisplay>> iter2 = prefFixture.displays.entrySet().iterator();
				while (iter2.hasNext()) {
					Map.Entry<Integer, PreferencesDisplay> entry2 = iter2.next();
					PreferencesDisplay prefDisplay = entry2.getValue();
					JSONObject jsonObj2 = new JSONObject();
					jsonObj2.put("ID", prefDisplay.id);
					jsonObj2.put("TAG", prefDisplay.tag);
					jsonObj2.put("MANUFACTURER", prefDisplay.manufacturer);
					jsonObj2.put("MODEL", prefDisplay.model);
					jsonObj2.put("MAC", prefDisplay.mac);
					jsonObj2.put("TYPE", prefDisplay.type);
					jsonObj2.put("SKU", prefDisplay.sku);
					jsonObj2.put("POLICY_ID", prefDisplay.policy_id);
					jsonArrPosition.put(jsonObj2);
				}
				jsonObj1.put("DISPLAY", jsonArrPosition);
				
				JSONArray jsonArrPositionDS = new JSONArray();
				// DS displays carry a DISPLAYID, but unlike the plain displays above they have no
				// TYPE, SKU or POLICY_ID.
				Iterator<Map.Entry<Integer, PreferencesDisplayDS>> iter3 = prefFixture.displayds.entrySet().iterator();
				while (iter3.hasNext()) {
					Map.Entry<Integer, PreferencesDisplayDS> entry3 = iter3.next();
					PreferencesDisplayDS prefDisplayDS = entry3.getValue();
					JSONObject jsonObj3 = new JSONObject();
					jsonObj3.put("ID", prefDisplayDS.id);
					jsonObj3.put("TAG", prefDisplayDS.tag);
					jsonObj3.put("MANUFACTURER", prefDisplayDS.manufacturer);
					jsonObj3.put("MODEL", prefDisplayDS.model);
					jsonObj3.put("MAC", prefDisplayDS.mac);
					jsonObj3.put("DISPLAYID", prefDisplayDS.displayid);
					jsonArrPositionDS.put(jsonObj3);
				}
				jsonObj1.put("DISPLAYDS", jsonArrPositionDS);
				
				JSONArray jsonArrScheduledEx = new JSONArray();
				Iterator<Map.Entry<Integer, PreferencesScheduled>> iter4 = prefFixture.scheduled.entrySet().iterator();
				while (iter4.hasNext()) {
					Map.Entry<Integer, PreferencesScheduled> entry4 = iter4.next();
					PreferencesScheduled prefScheduled = entry4.getValue();
					JSONObject jsonObj4 = new JSONObject();
					jsonObj4.put("ID", prefScheduled.id);
					jsonObj4.put("TAG", prefScheduled.tag);
					jsonObj4.put("MANUFACTURER", prefScheduled.manufacturer);
					jsonObj4.put("MODEL", prefScheduled.model);
					jsonObj4.put("MAC", prefScheduled.mac);
					jsonObj4.put("DISPLAYID", prefScheduled.displayid);
					jsonObj4.put("TYPE", prefScheduled.type);
					jsonObj4.put("SKU", prefScheduled.sku);
					jsonArrScheduledEx.put(jsonObj4);
				}
				jsonObj1.put("SCHEDULED", jsonArrScheduledEx);
				jsonArrFixture.put(jsonObj1);
			}
			jsonLoc.put("FIXTURE", jsonArrFixture);
			
			JSONArray jsonArrRemoteDS = new JSONArray();
			// For each remote DS unit, the nested DISPLAY array lists only display IDs, not the
			// full display details sent under FIXTURE.
			Iterator<Map.Entry<Integer, PreferencesRemoteDS>> iter2 = EnrolmentActivity.getLocation(activity).remoteds.entrySet().iterator();
			while (iter2.hasNext()) {
				Map.Entry<Integer, PreferencesRemoteDS> entry2 = iter2.next();
				PreferencesRemoteDS prefRemoteDS = entry2.getValue();
				JSONObject jsonObj2 = new JSONObject();
				jsonObj2.put("ID", prefRemoteDS.id);
				jsonObj2.put("TAG", prefRemoteDS.tag);
				jsonObj2.put("MANUFACTURER", prefRemoteDS.manufacturer);
				jsonObj2.put("MODEL", prefRemoteDS.model);
				jsonObj2.put("MAC", prefRemoteDS.mac);
				JSONArray jsonArrRemoteDSDisplay = new JSONArray();
				Iterator<Map.Entry<Integer, PreferencesDisplay>> iter5 = prefRemoteDS.displays.entrySet().iterator();
				while (iter5.hasNext()) {
					Map.Entry<Integer, PreferencesDisplay> entry5 = iter5.next();
					PreferencesDisplay prefDisplay = entry5.getValue();
					JSONObject jsonObj5 = new JSONObject();
					jsonObj5.put("ID", prefDisplay.id);
					jsonArrRemoteDSDisplay.put(jsonObj5);
				}
				jsonObj2.put("DISPLAY", jsonArrRemoteDSDisplay);
				jsonArrRemoteDS.put(jsonObj2);
			}
			jsonLoc.put("REMOTEDS", jsonArrRemoteDS);
			
			JSONArray jsonArrController = new JSONArray();
			Iterator<Map.Entry<Integer, PreferencesController>> iter3 = EnrolmentActivity.getLocation(activity).controllers.entrySet().iterator();
			while (iter3.hasNext()) {
				Map.Entry<Integer, PreferencesController> entry3 = iter3.next();
				PreferencesController prefController = entry3.getValue();
				JSONObject jsonObj3 = new JSONObject();
				jsonObj3.put("ID", prefController.id);
				jsonObj3.put("TAG", prefController.tag);
				jsonObj3.put("MANUFACTURER", prefController.manufacturer);
				jsonObj3.put("MODEL", prefController.model);
				jsonObj3.put("MAC", prefController.mac);
				jsonArrController.put(jsonObj3);
			}
			jsonLoc.put("CONTROLLER", jsonArrController);
			
			JSONArray jsonArrSensorpads = new JSONArray();
			// Each sensor pad refers to its display, fixture and controller by ID, so the server
			// can link it to entries sent elsewhere in this body.
			Iterator<Map.Entry<Integer, PreferencesSensorPad>> iter5 = EnrolmentActivity.getLocation(activity).sensorpads.entrySet().iterator();
			while (iter5.hasNext()) {
				Map.Entry<Integer, PreferencesSensorPad> entry5 = iter5.next();
				PreferencesSensorPad prefPreferencesSensorPad = entry5.getValue();
				JSONObject jsonObj5 = new JSONObject();
				jsonObj5.put("ID", prefPreferencesSensorPad.id);
				jsonObj5.put("DISPLAYID", prefPreferencesSensorPad.displayID);
				jsonObj5.put("FIXTUREID", prefPreferencesSensorPad.fixtureID);
				jsonObj5.put("SCID", prefPreferencesSensorPad.SCID);
				jsonObj5.put("CTLSCID", prefPreferencesSensorPad.ctlSCID);
				jsonArrSensorpads.put(jsonObj5);
			}
			jsonLoc.put("SENSORPAD", jsonArrSensorpads);
			
			jsonArrLoc.put(jsonLoc);
			jsonObj.put("LOCATION", jsonArrLoc);
			String jsonString = jsonObj.toString();
			
			ApiStats lapseEnroll = null;
			try {
				// Host statistics go into the shared extra-campaigns map under key 1001, and the
				// entry is created there on first use. If this lookup throws, lapseEnroll stays
				// null and every counter update below is skipped by its null check.
				ConcurrentHashMap<Integer, ApiStats> extraCampaigns = PreferencesManager.getInstance().getExtraCampaigns();
				lapseEnroll = (ApiStats) extraCampaigns.get(1001);
				if (lapseEnroll == null) {
					lapseEnroll = new ApiStats();
					lapseEnroll.id = 1001;
					extraCampaigns.put(1001, lapseEnroll);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			JSONObject jsonResult = null;
			// With zero hosts the loop below never runs and jsonResult stays null.
			int hostLen = PreferencesManager.getInstance().getHostCount();
			try {
				// The host list is logged inside its own try so that a logging failure cannot stop
				// the enrolment.
				Log.e("ENROLL", "Calling enrolment_update API, " + hostLen + " hosts");
				StringBuilder sbDebug = new StringBuilder();
				sbDebug.append("Hosts in order: ");
				for (int i = 0; i < hostLen; i++) {
					if (i > 0) {
						sbDebug.append(", ");
					}
					sbDebug.append(PreferencesManager.getInstance().getHost(i));
				}
				Log.e("ENROLL", sbDebug.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Try the hosts in order until one of them returns a JSON response
			for (int i = 0; i < hostLen; i++) {
				// Elapsed time is measured around the POST only. A null response is counted as
				// unreachable (emptyCount) rather than as an error.
				long startMillis = System.currentTimeMillis();
				String sRes = NetworkHelper.httpPost(PreferencesManager.getInstance().buildUrl((int) i, "pelrevex/api/?_op=enrolment_update"), jsonString.getBytes());
				if (sRes != null) {
					long elapsedTime = System.currentTimeMillis() - startMillis;
					try {
						// A body that is not valid JSON throws here. The catch at the outer level
						// counts an error, and the loop moves on to the next host.
						jsonResult = new JSONObject(sRes);
						try {
							if (lapseEnroll != null) {
								lapseEnroll.successCount++;
								// A response timed at 0 ms still raises successCount but leaves
								// the last success time and latency unchanged.
								if (elapsedTime > 0) {
									lapseEnroll.lastSuccessTime = startMillis;
									lapseEnroll.lastLatency = elapsedTime;
								}
							}
							try {
								Log.e("ENROLL", "Host " + PreferencesManager.getInstance().getHost((int) i) + " at index " + (i + 1) + " returned JSON response");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							// The first host whose reply parses as JSON ends the search, whatever
							// SUCCESS says, so later hosts are never tried.
							break;
						} catch (Exception e1) {
							if (lapseEnroll != null) {
								lapseEnroll.errorCount++;
							}
							e1.printStackTrace();
							try {
								Log.e("ENROLL", "Host " + PreferencesManager.getInstance().getHost((int) i) + " at index " + (i + 1) + " generated response error");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					} catch (Exception e) {
						if (lapseEnroll != null) {
							lapseEnroll.errorCount++;
						}
						e.printStackTrace();
						try {
							Log.e("ENROLL", "Host " + PreferencesManager.getInstance().getHost((int) i) + " at index " + (i + 1) + " generated response error");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				} else {
					if (lapseEnroll != null) {
						// A null from httpPost is treated as the host being unreachable.
						lapseEnroll.emptyCount++;
					}
					try {
						Log.e("ENROLL", "Host " + PreferencesManager.getInstance().getHost((int) i) + " at index " + (i + 1) + " is unreachable");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// When no host returned JSON, jsonResult is null here and this call throws, so the
			// outer catch posts error 3 instead of error 4. A reply missing SUCCESS also throws
			// and takes the same path.
			if (jsonResult.getBoolean("SUCCESS")) {
				// An already configured device is disarmed and has its status saved before its
				// location settings are overwritten below.
				if (DeviceConfig.isLocationConfigured()) {
					StateMachineService.setArmed(false);
					DeviceConfig.saveDeviceStatus();
				}
				DeviceConfig.setHwEnrolmentCode(EnrolmentActivity.getEnrolmentCode(activity));
				DeviceConfig.setScheduledEnroll(EnrolmentActivity.isScheduled(activity));
				DeviceConfig.setDebugTime(System.currentTimeMillis());
				DeviceConfig.setDebugMode(true);
				DeviceConfig.setLocationId(EnrolmentActivity.getLocation(activity).id);
				DeviceConfig.setLocationKey(EnrolmentActivity.getLocation(activity).key);
				DeviceConfig.setLocationCode(EnrolmentActivity.getLocation(activity).code);
				DeviceConfig.setLocationName(EnrolmentActivity.getLocation(activity).name);
				// The server's VER wins, and version_curr is the fallback when the reply has no
				// VER.
				DeviceConfig.setLocationVer(jsonResult.optInt("VER", EnrolmentActivity.getLocation(activity).version_curr));
				// A fixture or display key missing from its map gives null here, and the exception
				// reaches the outer catch, which clears the activity's location.
				DeviceConfig.setFixtureId(EnrolmentActivity.getLocation(activity).fixtures.get(fixtureIndex).id);
				DeviceConfig.setFixtureCode(EnrolmentActivity.getLocation(activity).fixtures.get(fixtureIndex).code);
				DeviceConfig.setFixtureName(EnrolmentActivity.getLocation(activity).fixtures.get(fixtureIndex).name);
				DeviceConfig.setPositionId(EnrolmentActivity.getLocation(activity).fixtures.get(fixtureIndex).displays.get(displayIndex).id);
				DeviceConfig.setPositionSku(EnrolmentActivity.getLocation(activity).fixtures.get(fixtureIndex).displays.get(displayIndex).sku);
				DeviceConfig.setPositionCode(EnrolmentActivity.getLocation(activity).fixtures.get(fixtureIndex).displays.get(displayIndex).code);
				DeviceConfig.setPositionName(EnrolmentActivity.getLocation(activity).fixtures.get(fixtureIndex).displays.get(displayIndex).name);
				DeviceConfig.setAssignDds(EnrolmentActivity.getLocation(activity).dds);
				// A null permissions value is stored as an empty string.
				DeviceConfig.setAssignPermissions((EnrolmentActivity.getLocation(activity).permissions != null)? EnrolmentActivity.getLocation(activity).permissions : "");
				// has() alone would accept an explicit JSON null, so isNull() is checked as well,
				// and both cases store an empty hash.
				if (jsonResult.has("ECODE_HASH") && !jsonResult.isNull("ECODE_HASH")) {
					DeviceConfig.setEcodeHash(jsonResult.getString("ECODE_HASH"));
				} else {
					DeviceConfig.setEcodeHash("");
				}
				if (jsonResult.has("MANAGER_HASH") && !jsonResult.isNull("MANAGER_HASH")) {
					DeviceConfig.setManagerHash(jsonResult.getString("MANAGER_HASH"));
				} else {
					// Without a manager hash, the position tag and its time are cleared too, so
					// the ten-minute tag check below cannot pass.
					DeviceConfig.setManagerHash("");
					DeviceConfig.setPositionTagTime(0);
					DeviceConfig.setPositionTag("");
				}
				// For an enrolment that is not scheduled, the stored enrolment code and position
				// are cleared, while the code just used is still kept through setAssignECode.
				if (!EnrolmentActivity.isScheduled(activity)) {
					DeviceConfig.setEnrollmentCode("");
					DeviceConfig.setEPosition("");
				}
				DeviceConfig.setAssignECode(EnrolmentActivity.getEnrolmentCode(activity));
				// Each of these recorded call times is reset to 0 after a new enrolment.
				DeviceConfig.setTimeBackendCall(0);
				DeviceConfig.setTimeStatisticsCall(0);
				DeviceConfig.setTimeDownuploadCall(0);
				DeviceConfig.setTimeStatisticsDCall(0);
				DeviceConfig.setTimeHeartbeatCall(0);
				// A position tag set within the last ten minutes for this location gets its time reset
				if (!DeviceConfig.getPositionTag().isEmpty() && DeviceConfig.getPositionTagTime() > 0L
						&& System.currentTimeMillis() - DeviceConfig.getPositionTagTime() < 600000L
						&& EnrolmentActivity.enrolQrTag(DeviceConfig.getEcodeHash(), DeviceConfig.getPositionTag(), EnrolmentActivity.getLocation(activity).id)) {
					// This is reached only when enrolQrTag returns true. Because of &&
					// short-circuiting, enrolQrTag is called only after the tag is non-empty and
					// its time falls inside the window.
					DeviceConfig.setPositionTagTime(0);
				}
				
				if (jsonResult.has("TIMESTAMP") && !jsonResult.isNull("TIMESTAMP")) {
					// TIMESTAMP is in seconds and is stored in milliseconds. For example, 1200
					// becomes 1,200,000.
					DeviceConfig.setServerTime(jsonResult.getLong("TIMESTAMP") * 1000L);
					if (DeviceConfig.isLocationConfigured()) {
						try {
							// The threshold is 900000 ms, which is 15 minutes. For example, a
							// server time of 1,000,000 against a device time of 2,000,000 gives a
							// difference of 1,000,000, which is over the threshold. With RDM on
							// and API level 28 or higher, the server time goes to setRdmDelay and
							// the offset is zeroed; otherwise only the warning flag is raised.
							if (Math.abs(DeviceConfig.getServerTime() - System.currentTimeMillis()) >= 900000L) {
								if (DeviceConfig.getRdm() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
									StateMachineService.setRdmDelay(DeviceConfig.getServerTime());
									DeviceConfig.setTimeOffset(0);
									DeviceConfig.setServerTimeWarning(false);
								} else {
									DeviceConfig.setServerTimeWarning(true);
								}
							} else {
								DeviceConfig.setServerTimeWarning(false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// The success dialog is posted with runOnUiThread, so it runs on the UI thread.
				activity.runOnUiThread(new EnrolmentSuccessDialogTask(this));
			} else {
				activity.runOnUiThread(new EnrolmentErrorCode4Task(this));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure during the build, the request or the save clears the activity's location
			// before error 3 is shown.
			EnrolmentActivity.setLocation(activity, null);
			activity.runOnUiThread(new EnrolmentErrorCode3NestedTask(this));
		}
	}
}
