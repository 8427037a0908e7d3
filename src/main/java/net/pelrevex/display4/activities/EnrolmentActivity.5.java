package net.pelrevex.display4.activities;

import app.campaign.PreferencesManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.databinding.DataBindingUtil;

import app.base.BaseActivity;
import app.databinding.EnrolmentBinding;
import app.device.DeviceConfig;
import app.sync.LocationSync;

import com.elrilia.networkbroadcast.BroadcastManager;
import com.elrilia.networkbroadcast.CommandTCP;
import com.elrilia.networkbroadcast.MessageTCP;
import com.elrilia.networkbroadcast.TypeTCP;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.manager.PreferencesController;
import net.pelrevex.display4.manager.PreferencesDisplay;
import net.pelrevex.display4.manager.PreferencesFixture;
import net.pelrevex.display4.manager.PreferencesLocation;
import net.pelrevex.display4.manager.PreferencesSensorPad;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.display4.services.UDPBroadcastService;

public class EnrolmentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener, Runnable {

	private EnrolmentBinding views;
	private String enrolmentCode = null;
	private String codeSuffix = null;
	private boolean deviceSelected = false;
	private int fixtureIndex = -1;
	private int displayIndex = -1;
	private DeviceAdapter deviceAdapter = new DeviceAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is only printed, and the screen stays as far as it got.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.views = DataBindingUtil.setContentView(this, R.layout.activity_enrolment);
			this.views.setActivity(this);
			applyWindowInsets(this.views.rootView, this.views.enrolmentScrollView);
			this.setupWindow(true);
			// These flags let the screen show over the keyguard and switch the display on when the
			// activity opens.
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			);
			this.views.titleBar.setNavigationOnClickListener(v -> onBackButtonClick(v));
			this.views.name.clearFocus();
			this.views.name.setOnFocusChangeListener((v, h) -> onFocusChanged(v, h));
			this.views.code.clearFocus();
			this.views.code.setOnFocusChangeListener((v, h) -> onSelectionFocusChanged(v, h));
			this.attachLayoutListener(this.views.rootView);
			this.views.buttonAssign.setOnClickListener(this);
			this.views.buttonUnassign.setOnClickListener(this);
			this.views.buttonValidate.setOnClickListener(this);
			this.views.buttonForgotten.setOnClickListener(this);
			this.views.buttonScanQR.setOnClickListener(this);
			this.views.spinnerFixture.setOnItemClickListener((parent, view, position, id) -> onFixtureItemClick(parent, view, position, id));
			this.views.deviceList.setAdapter(this.deviceAdapter);
			this.views.deviceList.setOnItemClickListener(this);

			final LinearLayout titleRight = this.views.idTitleRight;
			if (titleRight != null) {
				titleRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popup is built once and reused. The QR menu variant is chosen at
						// first creation, when the location is configured, both hashes are
						// non-empty and the selected location is the device's own.
						if(EnrolmentActivity.getActivePopupMenu() == null){
							EnrolmentActivity.setActivePopupMenu(new PopupMenu(EnrolmentActivity.this, titleRight));
							EnrolmentActivity.getActivePopupMenu().getMenuInflater().inflate(DeviceConfig.isLocationConfigured() && !DeviceConfig.getEcodeHash().isEmpty() && !DeviceConfig.getManagerHash().isEmpty() && EnrolmentActivity.getSelectedLocation(EnrolmentActivity.this) != null && EnrolmentActivity.getSelectedLocation(EnrolmentActivity.this).id == DeviceConfig.getLocationId() ? R.menu.activity_enrolment_qr : R.menu.activity_enrolment, EnrolmentActivity.getActivePopupMenu().getMenu());
							EnrolmentActivity.getActivePopupMenu().setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									return EnrolmentActivity.this.onOptionsItemSelected(item);
								}
							});
						}
						EnrolmentActivity.getActivePopupMenu().show();
					}
				});
			}
			boolean clear = false;

			// The "clear" extra is read in its own try, so a faulty intent leaves clear false
			// instead of aborting setup.
			try {
				Intent extras = this.getIntent();
				if (extras != null) {
					clear = extras.getBooleanExtra("clear", false);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			// A stored enrolment code takes priority. It is shown in the code field, joined as
			// "code/position" when a position is stored, and validated at once. The return skips
			// the device search and barcode handling.
			String ecode = DeviceConfig.getEnrollmentCode();

			if (!ecode.isEmpty()) {
				String epos = DeviceConfig.getEPosition();

				if (!epos.isEmpty()) {
					this.views.code.setText(String.format("%s/%s", ecode, epos));
					// The stored values are cleared after they were copied into the field, so
					// validation still sees them through the view.
					if (clear) {
						DeviceConfig.setEnrollmentCode("");
						DeviceConfig.setEPosition("");
					}
					this.onClick(this.views.buttonValidate);
				} else {
					// With no stored position, a scheduled enrolment neither fills the field nor
					// validates. It only clears the stored values when asked to.
					if (!DeviceConfig.getScheduledEnroll()) {
						this.views.code.setText(ecode);
					}
					if (clear) {
						DeviceConfig.setEnrollmentCode("");
						DeviceConfig.setEPosition("");
					}
					if (!DeviceConfig.getScheduledEnroll()) {
						this.onClick(this.views.buttonValidate);
					}
				}
				return;
			}

			MessageTCP message0 = new MessageTCP.Builder(true, CommandTCP.INFO, null, TypeTCP.IN, "Hello everyone I need info").build();
			// The device search is started before the info request, so replies arriving early have
			// a listener.
			this.startDeviceSearch();
			BroadcastManager.INSTANCE.sendRequest(this, message0, 30L, (message) -> onInfoReceived(this, (MessageTCP) message));

			Intent extras = this.getIntent();
			if (extras != null) {
				if (extras.hasExtra("Barcode")) {
					final String Barcode = extras.getStringExtra("Barcode");
					// Only a 12-character barcode is processed. Any other non-null value is
					// reported as an error, and a null extra is ignored.
					if (Barcode != null && Barcode.length() == 12) {
						// The sync work runs on a new thread started from the handler. Every
						// dialog is created back on the UI thread through runOnUiThread, which
						// Android requires for views.
						MainActivity.handler.post(new Runnable() {
							@Override
							public void run() {
								EnrolmentActivity.showProgressFromActivity(EnrolmentActivity.this);
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											int location_id = DeviceConfig.getLocationId();
											int fixture_id = DeviceConfig.getFixtureId();
											int position_id = DeviceConfig.getPositionId();
											int location_v = DeviceConfig.getLocationVer();
											boolean moved = false;
											boolean positionMatched = false;
											boolean padFound = false;
											boolean tagUnique = true;
											boolean tagAssigned = false;
											// All syncs in this method go through this one
											// LocationSync built from the stored ecode hash and
											// location id.
											LocationSync locationSync = new LocationSync(DeviceConfig.getEcodeHash(), location_id);
											boolean success = locationSync.syncFromServer();

											if (success) {
												PreferencesLocation loc = null;
												Iterator<PreferencesLocation> iterator1 = locationSync.getLocations().values().iterator();
												while (iterator1.hasNext()) {
													PreferencesLocation candidate = iterator1.next();

													// Any location seen before the match whose version
													// differs from the stored location_v sets success to
													// false. A version mismatch on the wanted location
													// itself also leaves loc null. A later
													// syncFromServer in the move or assign paths
													// overwrites success.
													if (candidate.version == location_v) {
														if (candidate.id == location_id) {
															loc = candidate;
															break;
														}
													} else {
														success = false;
													}
												}

												if (loc != null) {
													// Only the first controller with a QR address is used
													PreferencesController controller = null;
													Iterator<PreferencesController> iterator2 = loc.controllers.values().iterator();
													while (iterator2.hasNext()) {
														PreferencesController candidate = iterator2.next();

														if (candidate.mac.startsWith("QR")) {
															controller = candidate;
															break;
														}
													}

													if (controller != null) {
														Log.e("VISION", "Controller found "+controller.mac);

														PreferencesSensorPad sensorPad = null;
														PreferencesSensorPad sensorPad2 = null;

														Iterator<PreferencesSensorPad> iterator3 = loc.sensorpads.values().iterator();
														while(iterator3.hasNext()) {
															PreferencesSensorPad pad = iterator3.next();

															// Two passes over the pads, both limited to pads
															// under the chosen controller and matching the
															// barcode without regard to case. The first looks
															// for the pad on the current fixture. The second
															// runs only when the first finds nothing and looks
															// on any other fixture.
															if (pad.ctlSCID.equalsIgnoreCase(controller.mac)) {
																if (pad.fixtureID == fixture_id && pad.SCID.equalsIgnoreCase(Barcode)) {
																	Log.e("VISION", "Sensor pad found "+pad.SCID);
																	sensorPad = pad;
																	padFound = true;
																	break;
																}
															}
														}

														if (sensorPad == null) {
															iterator3 = loc.sensorpads.values().iterator();
															while(iterator3.hasNext()) {
																PreferencesSensorPad pad = iterator3.next();

																if (pad.ctlSCID.equalsIgnoreCase(controller.mac)) {
																	if (pad.fixtureID != fixture_id && pad.SCID.equalsIgnoreCase(Barcode)) {
																		Log.e("VISION", "Sensor pad found "+pad.SCID);
																		sensorPad2 = pad;
																		padFound = true;
																		break;
																	}
																}
															}
														}

														// Set when the tag is to be assigned to the current position
														boolean assignTag = false;

														if (sensorPad != null) {
															// sensorPad was only picked when its fixture equals
															// fixture_id, so in practice this compares the
															// display alone; a pad on another display of the
															// same fixture falls to the else branch.
															if (sensorPad.fixtureID == fixture_id && sensorPad.displayID == position_id) {
																Log.e("VISION", "Fixture and position match");
																UDPBroadcastService.broadcastStatus();
																positionMatched = true;
															} else {
																Log.e("VISION", "Fixture and position do not match");

																if (DeviceConfig.canMoveDevice()) {
																	String scid = DeviceConfig.getScid();
																	PreferencesFixture theProjectFixture = loc.fixtures.get(sensorPad.fixtureID);
																	PreferencesDisplay theProjectDisplay = theProjectFixture.displays.get(sensorPad.displayID);
																	byte oldType = 0;
																	String oldMac = null;
																	String oldModel = null;
																	String oldManufacturer = null;
																	String oldTag = null;

																	// The old occupant is only remembered when its mac
																	// is neither empty nor the all-zero string; both are
																	// treated as a free slot.
																	if (!theProjectDisplay.mac.isEmpty()) {
																		if (!theProjectDisplay.mac.equals("000000000000")) {
																			oldType = theProjectDisplay.type;
																			oldMac = theProjectDisplay.mac;
																			oldModel = theProjectDisplay.model;
																			oldManufacturer = theProjectDisplay.manufacturer;
																			oldTag = theProjectDisplay.tag;
																		}
																	}

																	theProjectDisplay.type = 0x01;
																	theProjectDisplay.mac = scid;
																	theProjectDisplay.model = Build.MODEL;
																	theProjectDisplay.manufacturer = Build.MANUFACTURER;
																	theProjectDisplay.tag = "";

																	// The previous occupant of the target slot is
																	// swapped into this device's current slot, but only
																	// if that slot holds a real mac that is not already
																	// oldMac. When the current slot is empty or all
																	// zeros, the previous occupant is dropped from the
																	// location.
																	if (oldMac != null) {
																		theProjectDisplay = loc.fixtures.get(fixture_id).displays.get(position_id);
																		if (!theProjectDisplay.mac.isEmpty()) {
																			if (!theProjectDisplay.mac.equals("000000000000")) {
																				if (!theProjectDisplay.mac.equals(oldMac)) {
																					theProjectDisplay.type = oldType;
																					theProjectDisplay.mac = oldMac;
																					theProjectDisplay.model = oldModel;
																					theProjectDisplay.manufacturer = oldManufacturer;
																					theProjectDisplay.tag = oldTag != null ? oldTag : "";
																				}
																			}
																		}
																	}

																	// Every other display still carrying this device's
																	// scid is reset, so after the edit the device holds
																	// exactly one slot. The target slot itself is
																	// skipped so the assignment just made survives.
																	for (PreferencesFixture fixture : loc.fixtures.values()) {
																		for (PreferencesDisplay display : fixture.displays.values()) {
																			if (fixture.id == sensorPad.fixtureID && display.id == sensorPad.displayID) continue;

																			if (display.mac.equals(scid)) {
																				display.mac = "000000000000";
																				display.model = "";
																				display.manufacturer = "";
																				display.tag = "";
																			}
																		}
																	}

																	// The edited location is stamped with the next
																	// version before the second sync, e.g. version 7
																	// gives version_curr 8. The same step is repeated
																	// before every later sync in this method.
																	loc.version_curr = loc.version + 1;

																	success = locationSync.syncFromServer();

																	if (success) {
																		// Fixture and display are fetched from loc again
																		// after the sync, so the ids, codes and names stored
																		// below come from the map as it stands after that
																		// call.
																		theProjectFixture = loc.fixtures.get(sensorPad.fixtureID);
																		theProjectDisplay = theProjectFixture.displays.get(sensorPad.displayID);

																		// The state machine is disarmed and the old status
																		// is saved before the stored location, fixture and
																		// position are overwritten.
																		StateMachineService.setArmed(false);
																		DeviceConfig.saveDeviceStatus();
																		DeviceConfig.setLocationId(loc.id);
																		DeviceConfig.setLocationKey(loc.key);
																		DeviceConfig.setLocationName(loc.name);
																		DeviceConfig.setFixtureId(theProjectFixture.id);
																		DeviceConfig.setFixtureCode(theProjectFixture.code);
																		DeviceConfig.setFixtureName(theProjectFixture.name);
																		DeviceConfig.setPositionId(theProjectDisplay.id);
																		DeviceConfig.setPositionCode(theProjectDisplay.code);
																		DeviceConfig.setPositionName(theProjectDisplay.name);

																		int conf_manager_id = theProjectFixture.conf_manager_id;
																		int conf_nomanager_id = theProjectFixture.conf_nomanager_id;

																		// A config version is only recorded when its JSON
																		// was saved, so a failed save keeps the previous
																		// version number.
																		if (DeviceConfig.trySaveConfigJsonD(new String(theProjectFixture.conf_manager))) {
																			DeviceConfig.setConfigVerD(conf_manager_id);
																		}
																		if (DeviceConfig.trySaveConfigJsonDn(new String(theProjectFixture.conf_nomanager))) {
																			DeviceConfig.setConfigVerDn(conf_nomanager_id);
																		}
																		DeviceConfig.applyDeviceConfig();

																		int conf_remoteds_id = loc.conf_remoteds_id;
																		if (DeviceConfig.applyRemoteConfig(new String(loc.conf_remoteds))) {
																			DeviceConfig.setConfigVerDds(conf_remoteds_id);
																		}

																		int conf_controllerman_id = controller.conf_controllerman_id;
																		int conf_controllernoman_id = controller.conf_controllernoman_id;
																		if (DeviceConfig.trySaveConfigJsonC(new String(controller.conf_controllerman))) {
																			DeviceConfig.setConfigVerC(conf_controllerman_id);
																		}
																		if (DeviceConfig.trySaveConfigJsonCn(new String(controller.conf_controllernoman))) {
																			DeviceConfig.setConfigVerCn(conf_controllernoman_id);
																		}
																		DeviceConfig.applyQrConfig();

																		DeviceConfig.setDebugTime(System.currentTimeMillis());
																		DeviceConfig.setDebugMode(true);

																		UDPBroadcastService.broadcastStatus();

																		Log.e("VISION", "Successfully moved device");
																	} else {
																		Log.e("VISION", "Unsuccessful in moving device");
																	}
																	// Set even when the sync fails. In that case success
																	// is false, so the error dialog is shown rather than
																	// the moved message.
																	moved = true;
																} else {
																	// This device may not be moved, so the scanned tag
																	// is linked to the device's current position
																	// instead.
																	assignTag = true;
																}
															}
														} else if (sensorPad2 != null) {
															// Same move as above, but the pad sits on a
															// different fixture from the one this device is on.
															Log.e("VISION", "Fixture and position do not match, other fixture");

															if (DeviceConfig.canMoveDevice()) {
																String scid = DeviceConfig.getScid();
																PreferencesFixture theProjectFixture = loc.fixtures.get(sensorPad2.fixtureID);
																PreferencesDisplay theProjectDisplay = theProjectFixture.displays.get(sensorPad2.displayID);
																byte oldType = 0;
																String oldMac = null;
																String oldModel = null;
																String oldManufacturer = null;
																String oldTag = null;

																if (!theProjectDisplay.mac.isEmpty()) {
																	if (!theProjectDisplay.mac.equals("000000000000")) {
																		oldType = theProjectDisplay.type;
																		oldMac = theProjectDisplay.mac;
																		oldModel = theProjectDisplay.model;
																		oldManufacturer = theProjectDisplay.manufacturer;
																		oldTag = theProjectDisplay.tag;
																	}
																}

																theProjectDisplay.type = 0x01;
																theProjectDisplay.mac = scid;
																theProjectDisplay.model = Build.MODEL;
																theProjectDisplay.manufacturer = Build.MANUFACTURER;
																theProjectDisplay.tag = "";

																if (oldMac != null) {
																	theProjectDisplay = loc.fixtures.get(fixture_id).displays.get(position_id);
																	if (!theProjectDisplay.mac.isEmpty()) {
																		if (!theProjectDisplay.mac.equals("000000000000")) {
																			if (!theProjectDisplay.mac.equals(oldMac)) {
																				theProjectDisplay.type = oldType;
																				theProjectDisplay.mac = oldMac;
																				theProjectDisplay.model = oldModel;
																				theProjectDisplay.manufacturer = oldManufacturer;
																				theProjectDisplay.tag = oldTag != null ? oldTag : "";
																			}
																		}
																	}
																}

																for (PreferencesFixture fixture : loc.fixtures.values()) {
																	for (PreferencesDisplay display : fixture.displays.values()) {
																		if (fixture.id == sensorPad2.fixtureID && display.id == sensorPad2.displayID) continue;

																		if (display.mac.equals(scid)) {
																			display.mac = "000000000000";
																			display.model = "";
																			display.manufacturer = "";
																			display.tag = "";
																		}
																	}
																}

																loc.version_curr = loc.version + 1;

																success = locationSync.syncFromServer();

																if (success) {
																	theProjectFixture = loc.fixtures.get(sensorPad2.fixtureID);
																	theProjectDisplay = theProjectFixture.displays.get(sensorPad2.displayID);

																	StateMachineService.setArmed(false);
																	DeviceConfig.saveDeviceStatus();
																	DeviceConfig.setLocationId(loc.id);
																	DeviceConfig.setLocationKey(loc.key);
																	DeviceConfig.setLocationName(loc.name);
																	DeviceConfig.setFixtureId(theProjectFixture.id);
																	DeviceConfig.setFixtureCode(theProjectFixture.code);
																	DeviceConfig.setFixtureName(theProjectFixture.name);
																	DeviceConfig.setPositionId(theProjectDisplay.id);
																	DeviceConfig.setPositionCode(theProjectDisplay.code);
																	DeviceConfig.setPositionName(theProjectDisplay.name);

																	int conf_manager_id = theProjectFixture.conf_manager_id;
																	int conf_nomanager_id = theProjectFixture.conf_nomanager_id;

																	if (DeviceConfig.trySaveConfigJsonD(new String(theProjectFixture.conf_manager))) {
																		DeviceConfig.setConfigVerD(conf_manager_id);
																	}
																	if (DeviceConfig.trySaveConfigJsonDn(new String(theProjectFixture.conf_nomanager))) {
																		DeviceConfig.setConfigVerDn(conf_nomanager_id);
																	}
																	DeviceConfig.applyDeviceConfig();

																	int conf_remoteds_id = loc.conf_remoteds_id;
																	if (DeviceConfig.applyRemoteConfig(new String(loc.conf_remoteds))) {
																		DeviceConfig.setConfigVerDds(conf_remoteds_id);
																	}

																	int conf_controllerman_id = controller.conf_controllerman_id;
																	int conf_controllernoman_id = controller.conf_controllernoman_id;
																	if (DeviceConfig.trySaveConfigJsonC(new String(controller.conf_controllerman))) {
																		DeviceConfig.setConfigVerC(conf_controllerman_id);
																	}
																	if (DeviceConfig.trySaveConfigJsonCn(new String(controller.conf_controllernoman))) {
																		DeviceConfig.setConfigVerCn(conf_controllernoman_id);
																	}
																	DeviceConfig.applyQrConfig();

																	DeviceConfig.setDebugTime(System.currentTimeMillis());
																	DeviceConfig.setDebugMode(true);

																	UDPBroadcastService.broadcastStatus();

																	Log.e("VISION", "Successfully moved device, other fixture");
																} else {
																	Log.e("VISION", "Unsuccessful in moving device, other fixture");
																}
																moved = true;
															} else {
																assignTag = true;
															}
														} else {
															assignTag = true;
														}

														if (assignTag) {
															PreferencesFixture theProjectFixture = loc.fixtures.get(fixture_id);
															PreferencesDisplay theProjectDisplay = theProjectFixture.displays.get(position_id);
															LinkedList<Integer> duplicateSensorPadId = new LinkedList<Integer>();

															Iterator<PreferencesSensorPad> iterator4 = loc.sensorpads.values().iterator();
															while(iterator4.hasNext()) {
																PreferencesSensorPad pad = iterator4.next();

																// && binds tighter than ||, so this matches either a
																// pad carrying the barcode anywhere on this fixture
																// or any pad already on the target display. The
																// barcode is compared case-sensitively here, unlike
																// the lookups above.
																if (pad.SCID.equals(Barcode) && pad.fixtureID == theProjectFixture.id || pad.fixtureID == theProjectFixture.id && pad.displayID == theProjectDisplay.id) {
																	duplicateSensorPadId.add(pad.id);

																	// A matched pad on another display of the same
																	// fixture means the barcode is already in use there.
																	// The scan stops and nothing is changed, and ids
																	// collected before the break are never used.
																	if (pad.fixtureID != theProjectFixture.id || pad.displayID != theProjectDisplay.id) {
																		tagUnique = false;
																		Log.e("VISION", "Duplicate found during assign tag "+Barcode);

																		PreferencesManager.getInstance().removeSentLog(43, "");
																		PreferencesManager.getInstance().addRealtimeLog(47, System.currentTimeMillis(), "");

																		break;
																	}
																}
															}

															if (tagUnique) {
																for (Integer id : duplicateSensorPadId) {
																	// Removed pads release their display links by
																	// setting both SCIDs to the all-zero string, guarded
																	// in case the fixture or display is no longer in the
																	// location.
																	PreferencesSensorPad pad = loc.sensorpads.remove(id);

																	if (pad != null) {
																		if (loc.fixtures.contains(pad.fixtureID)) {
																			if (loc.fixtures.get(pad.fixtureID).displays.contains(pad.displayID)) {
																				PreferencesDisplay display = loc.fixtures.get(pad.fixtureID).displays.get(pad.displayID);

																				display.ctlSCID = "000000000000";
																				display.padSCID = "000000000000";
																			}
																		}
																	}
																}
																duplicateSensorPadId.clear();

																// Any other display on this fixture that still
																// points at the barcode is unlinked, so the barcode
																// ends up on the target display only.
																for (PreferencesDisplay display : theProjectFixture.displays.values()) {
																	if (display.padSCID.equals(Barcode)) {
																		display.ctlSCID = "000000000000";
																		display.padSCID = "000000000000";
																	}
																}

																theProjectDisplay.ctlSCID = controller.mac;
																theProjectDisplay.padSCID = Barcode;

																// The new pad is stored under id 0 and linked to
																// both the chosen controller and the target display.
																PreferencesSensorPad pad = new PreferencesSensorPad();
																pad.id = 0;
																pad.SCID = Barcode;
																pad.ctlSCID = controller.mac;
																pad.fixtureID = theProjectFixture.id;
																pad.displayID = theProjectDisplay.id;

																loc.sensorpads.put(pad.id, pad);
																loc.version_curr = loc.version+1;

																success = locationSync.syncFromServer();

																if (success) {
																	DeviceConfig.setPositionTagTime(0L);
																	DeviceConfig.setPositionTag(Barcode);
																	Log.e("VISION", "Successfully assign tag "+Barcode);
																	StateMachineService.showNotification(EnrolmentActivity.this.getString(R.string.notification_main_assign), true);
																	UDPBroadcastService.broadcastStatus();
																} else {
																	Log.e("VISION", "Unsuccessful in assigning tag "+Barcode);
																}
															} else {
																// The duplicate case forces success to false. With
																// tagUnique false, the error dialog shows the
																// duplicate message.
																Log.e("VISION", "Tag duplicate "+Barcode);
																DeviceConfig.setPositionTagTime(0L);
																success = false;
															}
															tagAssigned = true;
														}
													} else {
														Log.e("VISION", "Controller not found");
													}
												}
											}

											// This success can still come from the first sync
											// alone, for instance when no controller starting with
											// "QR" is found. In that case the generic success text
											// is shown.
											if (success) {
												try {
													if (TheApp.getApp().isPlayServicesAvailable() && TheApp.getApp().getAnalytics() != null) {
														Bundle bun = new Bundle();
														bun.putString("scid", DeviceConfig.getScid());
														bun.putString("location_key", DeviceConfig.getLocationKey());
														bun.putString("fixture_code", DeviceConfig.getFixtureCode());
														bun.putString("position_code", DeviceConfig.getPositionCode());
														TheApp.getApp().getAnalytics().logEvent("device_enrolled", bun);
													}
												} catch(Exception e) {
													e.printStackTrace();
												}

												DeviceConfig.setVisionInit(System.currentTimeMillis());
												StateMachineService.resetSessionStart();

												// Each outcome clears some pending log entries and
												// adds one realtime entry. The tag path is left out
												// here because it writes its own entry, and only in
												// the duplicate case.
												if (!tagAssigned) {
													if (padFound) {
														if (positionMatched) {
															PreferencesManager.getInstance().removeSentLog(44, "");
															PreferencesManager.getInstance().removeSentLog(45, "");
															PreferencesManager.getInstance().removeSentLog(46, "");
															PreferencesManager.getInstance().removeSentLog(47, "");
															PreferencesManager.getInstance().addRealtimeLog(43, System.currentTimeMillis(), "");
														} else {
															PreferencesManager.getInstance().removeSentLog(43, "");
															PreferencesManager.getInstance().addRealtimeLog(44, System.currentTimeMillis(), "");
														}
													} else {
														PreferencesManager.getInstance().removeSentLog(43, "");
														PreferencesManager.getInstance().addRealtimeLog(46, System.currentTimeMillis(), "");
													}
												}

												// Read after any move, so the dialog names the
												// position the device holds now.
												final int theProjectLocationId = DeviceConfig.getLocationId();
												final int theProjectFixtureId = DeviceConfig.getFixtureId();
												final int theProjectDisplayId = DeviceConfig.getPositionId();
												ConcurrentHashMap<Integer, PreferencesLocation> locations = locationSync.getLocations();
												// Effectively final copies so the anonymous Runnable
												// can read the outcome flags.
												boolean finalTagAssigned = tagAssigned;
												boolean finalPositionMatched = positionMatched;
												boolean finalMoved = moved;

												EnrolmentActivity.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															EnrolmentActivity.hideProgressFromActivity(EnrolmentActivity.this);
															AlertDialog dialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
															dialog.setTitle(R.string.enrolment_success_title);
															// Message priority is tag assigned, then position
															// matched, then moved, then barcode and location
															// only.
															if (finalTagAssigned) {
																dialog.setMessage(String.format(EnrolmentActivity.this.getString(R.string.enrolment_success_text5), Barcode, locations.get(theProjectLocationId).name, locations.get(theProjectLocationId).code, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).name, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).code, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).displays.get(theProjectDisplayId).name, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).displays.get(theProjectDisplayId).code));
															} else if (finalPositionMatched) {
																dialog.setMessage(String.format(EnrolmentActivity.this.getString(R.string.enrolment_success_text6), Barcode, locations.get(theProjectLocationId).name, locations.get(theProjectLocationId).code, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).name, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).code, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).displays.get(theProjectDisplayId).name, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).displays.get(theProjectDisplayId).code));
															} else if (finalMoved) {
																dialog.setMessage(String.format(EnrolmentActivity.this.getString(R.string.enrolment_success_text7), Barcode, locations.get(theProjectLocationId).name, locations.get(theProjectLocationId).code, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).name, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).code, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).displays.get(theProjectDisplayId).name, locations.get(theProjectLocationId).fixtures.get(theProjectFixtureId).displays.get(theProjectDisplayId).code));
															} else {
																dialog.setMessage(String.format(EnrolmentActivity.this.getString(R.string.enrolment_success_text8), Barcode, locations.get(theProjectLocationId).name, locations.get(theProjectLocationId).code));
															}
															dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enrolment_success_btn), new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	Intent i = new Intent(EnrolmentActivity.this, MainActivity.class);
																	// NEW_TASK together with CLEAR_TASK drops the
																	// existing back stack, so Back from MainActivity
																	// cannot return to this screen.
																	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
																	startActivity(i);
																}
															});
															dialog.show();
														} catch(Exception e) {
															e.printStackTrace();
														}
													}
												});
											} else {
												// Copied for the inner class; false selects the
												// duplicate-tag message instead of the generic
												// error.
												final boolean finalTagUnique = tagUnique;
												EnrolmentActivity.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															EnrolmentActivity.hideProgressFromActivity(EnrolmentActivity.this);
															AlertDialog dialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
															dialog.setTitle(R.string.enrolment_error);
															dialog.setMessage(finalTagUnique ? getString(R.string.enrolment_error_code3) : String.format(EnrolmentActivity.this.getString(R.string.qr_tag_duplicate), "D4001"));
															dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enrolment_error_btn), new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																}
															});
															dialog.show();
														} catch(Exception e) {
															e.printStackTrace();
														}
													}
												});
											}
										} catch(Exception e) {
											e.printStackTrace();
											try {
												if (TheApp.getApp().isPlayServicesAvailable() && TheApp.getApp().getAnalytics() != null) {
													Bundle bun = new Bundle();
													bun.putString("scid", DeviceConfig.getScid());
													bun.putString("value", e.getMessage());
													TheApp.getApp().getAnalytics().logEvent("enrollment_failed", bun);
												}
											} catch (Exception e1) {
												e1.printStackTrace();
											}
											EnrolmentActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														EnrolmentActivity.hideProgressFromActivity(EnrolmentActivity.this);
														AlertDialog dialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
														dialog.setTitle(R.string.enrolment_error);
														dialog.setMessage(getString(R.string.enrolment_error_code3));
														dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enrolment_error_btn), new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {

															}
														});
														dialog.show();
													} catch(Exception e) {
														e.printStackTrace();
													}
												}
											});
										}
									}
								}).start();
							}
						});
					} else if (Barcode != null) {
						PreferencesManager.getInstance().removeSentLog(43, "");
						PreferencesManager.getInstance().addRealtimeLog(45, System.currentTimeMillis(), "");

						AlertDialog dialog = new AlertDialog.Builder(EnrolmentActivity.this).create();
						dialog.setTitle(R.string.enrolment_error);
						dialog.setMessage(getString(R.string.enrolment_error_code5));
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.enrolment_error_btn), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						dialog.show();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Configuration changes are handled in place by the base class instead of recreating this
		// activity.
		applyConfigurationChange(newConfig, this, EnrolmentActivity.class, false);
	}
}
