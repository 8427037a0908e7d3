/*
 * Enrols this device into one slot of a location's fixture layout on a backend reached through an
 * ordered host list. A typed, scanned or network-discovered enrolment code goes through
 * onClick(buttonValidate), which splits off an optional position suffix and runs requestEnrolment
 * on a worker thread. That method posts enrolment_info, rebuilds the location tree, then either
 * picks a slot itself and posts enrolment_update, or hands option lists to showLocation so the
 * user can choose. The assign and unassign buttons edit the same in-memory location before handing
 * off to EnrolmentRequest or EnrolmentUpdateTask, and their confirmation dialogs call onClick
 * again after changing flag fields, so those fields carry state between passes. A 12-character
 * Barcode extra takes a separate path that binds a scanned tag through LocationSync, and
 * enrolQrTag repeats that binding for a tag stored earlier, with views updated by posting back
 * through runOnUiThread.
 */
package net.pelrevex.display4.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;

import com.elrilia.networkbroadcast.BroadcastManager;
import com.elrilia.networkbroadcast.CommandTCP;
import com.elrilia.networkbroadcast.MessageTCP;
import com.elrilia.networkbroadcast.TypeTCP;
import com.google.android.material.color.MaterialColors;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.base.BaseActivity;
import app.campaign.ApiStats;
import app.campaign.PreferencesManager;
import app.databinding.EnrolmentBinding;
import app.device.DeviceConfig;
import app.network.NetworkHelper;
import app.sync.LocationSync;

import util.HexUtils;

import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.InformationDevice;
import net.pelrevex.display4.data.PreferencesDisplay;
import net.pelrevex.display4.manager.PreferencesDisplayDS;
import net.pelrevex.display4.manager.PreferencesFixture;
import net.pelrevex.display4.data.PreferencesIdeal;
import net.pelrevex.display4.data.PreferencesIdealDisplay;
import net.pelrevex.display4.data.PreferencesIdealFixture;
import net.pelrevex.display4.data.PreferencesIdealRemoteDS;
import net.pelrevex.display4.manager.PreferencesLocation;
import net.pelrevex.display4.data.PreferencesQR;
import net.pelrevex.display4.manager.PreferencesRemoteDS;
import net.pelrevex.display4.data.PreferencesSKU;
import net.pelrevex.display4.data.PreferencesScheduled;
import net.pelrevex.display4.manager.PreferencesController;
import net.pelrevex.display4.manager.PreferencesSensorPad;
import net.pelrevex.display4.receivers.AdminModeReceiver;
import net.pelrevex.display4.services.SensorService;
import net.pelrevex.display4.services.SettingsLoaderService;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.display4.services.UDPBroadcastService;

import timber.log.Timber;

/**
 * activity that enrols the device at a location: enrolment_info loads the location, a fixture and
 * display are picked automatically or offered in lists, and automatic enrolment sends
 * enrolment_update.
 *
 * Enrolment screen. Its click handler validates the enrolment code, assigns this device to a
 * fixture slot or a scheduled entry, and starts unassignment. Confirmation dialogs replay the same
 * click with updated flags.
 */
public class EnrolmentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, Runnable {
    /**
     * Shared by every instance because it is static: the first title-bar tap builds it and chooses
     * the QR or plain menu at that moment, later taps reuse it, so the chosen variant stays fixed
     * until onDestroy or resetState sets the field back to null.
     */
    private static PopupMenu activePopupMenu;
    /**
     * Compared with equals against the SKU spinner text, so this must match the placeholder entry
     * exactly.
     *
     * always the first SKU option, stored under SKU key 0.
     */
    private static String noSkuLabel = "No SKU selected";
    /**
     * View and listener registered by attachLayoutListener, kept so onDestroy can unregister that
     * same listener object; a new method reference created at removal time would be a different
     * object and would not match.
     */
    private View observedView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Data-binding root for activity_enrolment, set in onCreate; showProgress and hideProgress
     * read it into a local and return early while it is still null.
     */
    private EnrolmentBinding views;
    private FixtureAdapter fixtureAdapter;
    /**
     * Set true in onResume and false in onPause; run() fits the display list only while it is
     * true, so a post that lands after the activity paused does nothing.
     */
    private boolean enabled = false;
    /**
     * Enrolment code as sent to the backend: the whole text for 1 to 10 characters, its first 10
     * characters for 11 to 63, and its first 64 for 64 or more. It is null until the first
     * validation and again after resetState.
     */
    private String enrolmentCode = null;
    /**
     * Text after the separator that follows the code, e.g. 42 for 1234567890/42, with a leading s/
     * or S/ removed. requestEnrolment compares it with display ids to preselect a slot; an empty
     * value turns that search off.
     */
    private String codeSuffix = null;
    /**
     * True when the suffix began with s/ or S/: the request is sent with SCHEDULED true, and
     * assignments are written into a fixture's scheduled map at key 0 instead of replacing a
     * display object.
     */
    private boolean deviceSelected = false;
    /**
     * Location tree parsed from the last enrolment_info reply; null before that, after resetState
     * and after a failed request. The assign, unassign and menu paths read and edit it directly.
     */
    private PreferencesLocation location = null;
    /**
     * Three flags stepped by the unassign dialogs across replayed onClick calls: connected marks
     * the first warning as answered, autoMode skips the factory-reset question, and locationLoaded
     * holds the yes answer of that question, which helpers read through isAutoEnrolment.
     */
    private boolean autoMode = false;
    private boolean connected = false;
    private boolean locationLoaded = false;
    /**
     * Receives the location's HIDETAG value in requestEnrolment; when true, showLocation hides the
     * name field.
     */
    private boolean fixtureLoaded = false;
    /**
     * Set when the user confirms assigning without a SKU, so the replayed assign click skips that
     * warning; it is cleared again as soon as the SKU check has been passed.
     */
    private boolean pairingActive = false;
    /**
     * Answers of the auto-enrolment dialogs for the next requestEnrolment run: declinedAuto makes
     * it show the selection lists instead of enrolling and is cleared at that point, acceptedAuto
     * skips the dialog and is cleared when the automatic update starts.
     */
    private boolean declinedAuto = false;
    private boolean acceptedAuto = false;
    /**
     * True while showLocation's selection screen is up; onBackPressed then returns to code entry
     * through resetState instead of leaving the activity.
     */
    private boolean busy = false;
    /**
     * Positions, in ascending-id order, of the fixture to preselect and of its display, or -1 for
     * none; requestEnrolment fills them before the UI tasks that end in showLocation read them.
     */
    private int fixtureIndex = -1;
    private int displayIndex = -1;
    /**
     * retryCount receives the id of the fixture requestEnrolment preselects and attemptCount the
     * id of the display it settles on, e.g. the first display of the saved fixture or the slot
     * already holding this device's SCID.
     */
    private int retryCount = 0;
    private int attemptCount = 0;
    /**
     * Index into the SKU option list of the first SKU whose brand and model match this device, or
     * -1; showLocation then shows the placeholder at index 0 instead.
     */
    private int selectedDeviceIndex = -1;
    /**
     * Devices announced over the network broadcast, keyed by their location id so each location
     * appears once; insertion order sets the order of the choices in the device dialog.
     */
    private final LinkedHashMap foundDevices = new LinkedHashMap<Integer, InformationDevice>();
    /**
     * The device-choice dialog currently shown; it is replaced on each new discovery and dismissed
     * and nulled by dismissDialog.
     */
    private AlertDialog deviceDialog = null;
    /**
     * Countdown shown during the 30-second discovery window; null when no search is running.
     */
    private CountDownTimer searchTimer = null;
    /**
     * Adapter of the display list; it builds one row view per display of the chosen fixture in
     * advance and hands those same views back on every getView.
     */
    private DisplayListAdapter deviceAdapter = new DisplayListAdapter();

	/**
	 * Builds the screen, then takes one of three entry paths: a stored enrolment code is validated
	 * at once, otherwise a network discovery starts, and a Barcode extra additionally starts tag
	 * binding. Everything runs inside one try, so an exception stops the remaining setup with only
	 * a printed stack trace.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Android requires window features to be requested before setContentView, so this call
			// has to come first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.views = DataBindingUtil.setContentView(this, R.layout.activity_enrolment);
			this.views.setActivity(this);
			// Installs the insets listener before the content is shown, so the first insets pass
			// already pads the root and the scroll view.
			applyWindowInsets(this.views.rootView, this.views.enrolmentScrollView);
			this.setupWindow(true);
			// Lets the enrolment screen show over the lock screen and wake the display.
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			);
			// The toolbar arrow goes through onBackPressed, so it also resets the selection screen
			// back to code entry while busy is set.
			this.views.titleBar.setNavigationOnClickListener(v -> onBackButtonClick(v));
			this.views.name.clearFocus();
			this.views.name.setOnFocusChangeListener((v, h) -> onFocusChanged(v, h));
			this.views.code.clearFocus();
			this.views.code.setOnFocusChangeListener((v, h) -> onSelectionFocusChanged(v, h));
			// Global layout changes, such as the soft keyboard opening, scroll a focused name or
			// code field back into view.
			this.attachLayoutListener(this.views.rootView);
			// All five buttons share onClick, which tells them apart by comparing the clicked view
			// with the bound fields.
			this.views.buttonAssign.setOnClickListener(this);
			this.views.buttonUnassign.setOnClickListener(this);
			this.views.buttonValidate.setOnClickListener(this);
			this.views.buttonForgotten.setOnClickListener(this);
			this.views.buttonScanQR.setOnClickListener(this);
			// Choosing a fixture from the drop-down reloads the display list for that fixture and
			// selects its first display.
			this.views.spinnerFixture.setOnItemClickListener((parent, view, position, id) -> onFixtureItemClick(parent, view, position, id));
			this.views.listPosition.setAdapter(this.deviceAdapter);
			this.views.listPosition.setOnItemClickListener(this);

			final LinearLayout titleRight = this.views.idTitleRight;
			// The title area opens the popup menu. Its inflation test matches onCreateOptionsMenu:
			// the QR variant only when the device is configured, both the e-code and manager
			// hashes are set, and the loaded location is the one the device is enrolled at.
			if (titleRight != null) {
				titleRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(EnrolmentActivity.getActivePopupMenu() == null){
							EnrolmentActivity.setActivePopupMenu(new PopupMenu(EnrolmentActivity.this, titleRight));
							EnrolmentActivity.getActivePopupMenu().getMenuInflater().inflate(DeviceConfig.isLocationConfigured() && !DeviceConfig.getEcodeHash().isEmpty() && !DeviceConfig.getManagerHash().isEmpty() && EnrolmentActivity.getSelectedLocation(EnrolmentActivity.this) != null && EnrolmentActivity.getSelectedLocation(EnrolmentActivity.this).id == DeviceConfig.getLocationId() ? R.menu.activity_enrolment_qr : R.menu.activity_enrolment, EnrolmentActivity.getActivePopupMenu().getMenu());
							EnrolmentActivity.getActivePopupMenu().setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Popup items go to the same handler as the options menu, so
									// both menus act the same.
									return EnrolmentActivity.this.onOptionsItemSelected(item);
								}
							});
						}
						EnrolmentActivity.getActivePopupMenu().show();
					}
				});
			}
			// The clear extra wipes the stored enrolment code and position once they have been
			// copied into the code field; a failure reading the intent leaves it false.
			boolean clear = false;

			try {
				Intent extras = this.getIntent();
				if (extras != null) {
					clear = extras.getBooleanExtra("clear", false);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			// A stored enrolment code takes over the launch: with a stored position it becomes
			// code/position and is validated at once, e.g. 1234567890 and 7 give 1234567890/7.
			// Without a position, a scheduled enrolment leaves the field empty and does not
			// validate, otherwise the bare code is validated. The return then skips discovery and
			// barcode handling.
			String ecode = DeviceConfig.getEnrollmentCode();

			if (!ecode.isEmpty()) {
				String epos = DeviceConfig.getEPosition();

				if (!epos.isEmpty()) {
					this.views.code.setText(String.format("%s/%s", ecode, epos));
					if (clear) {
						DeviceConfig.setEnrollmentCode("");
						DeviceConfig.setEPosition("");
					}
					this.onClick(this.views.buttonValidate);
				} else {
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

			// Asks other devices on the network for their INFO; replies arrive in
			// handleInfoMessage for 30 seconds, and startDeviceSearch shows a countdown of the
			// same length.
			MessageTCP message0 = new MessageTCP.Builder(true, CommandTCP.INFO, null, TypeTCP.IN, "Hello everyone I need info").build();
			this.startDeviceSearch();
			BroadcastManager.INSTANCE.sendRequest(this, message0, 30L, (message) -> handleInfoMessage((MessageTCP) message));

			Intent extras = this.getIntent();
			if (extras != null) {
				// A Barcode extra of exactly 12 characters starts tag binding: the progress
				// overlay is posted on MainActivity's handler and the work runs on a new thread.
				// Any other non-null value shows error code5 after replacing sent log 43 with
				// realtime log 45.
				if (extras.hasExtra("Barcode")) {
					final String Barcode = extras.getStringExtra("Barcode");
					if (Barcode != null && Barcode.length() == 12) {
						MainActivity.handler.post(new Runnable() {
							@Override
							public void run() {
								EnrolmentActivity.showProgressFromActivity(EnrolmentActivity.this);
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Outcome flags read at the end to choose the result
										// dialog and the realtime logs; tagUnique starts true and
										// drops only when a duplicate tag is found.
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
											// Fetches the locations reachable with the stored
											// e-code hash for the stored location id; a false
											// result skips straight to the error dialog.
											LocationSync locationSync = new LocationSync(DeviceConfig.getEcodeHash(), location_id);
											boolean success = locationSync.syncFromServer();

											if (success) {
												net.pelrevex.display4.manager.PreferencesLocation loc = null;
												// Looks for the stored location id among candidates
												// carrying the stored version. A candidate with a
												// different version clears success, and the loop
												// stops at the first candidate that has both the
												// stored version and the stored id.
												Iterator<net.pelrevex.display4.manager.PreferencesLocation> iterator1 = locationSync.getLocations().values().iterator();
												while (iterator1.hasNext()) {
													net.pelrevex.display4.manager.PreferencesLocation candidate = iterator1.next();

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

														// Two passes over the sensor pads of this
														// controller: first for the scanned barcode on the
														// device's own fixture, then, if none, for the same
														// barcode on another fixture. The pad found decides
														// whether the device stays, moves, or has the tag
														// bound to its current position.
														PreferencesSensorPad sensorPad = null;
														PreferencesSensorPad sensorPad2 = null;

														Iterator<PreferencesSensorPad> iterator3 = loc.sensorpads.values().iterator();
														while(iterator3.hasNext()) {
															PreferencesSensorPad pad = iterator3.next();

															// Pads are matched ignoring case on both the
															// controller SCID and the barcode.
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

														// A pad on the own fixture that also names the
														// current position changes nothing beyond a status
														// broadcast. A pad anywhere else moves the device
														// there when canMoveDevice allows it, otherwise the
														// tag is bound to the current position; with no pad
														// at all the tag is bound too.
														if (sensorPad != null) {
															if (sensorPad.fixtureID == fixture_id && sensorPad.displayID == position_id) {
																Log.e("VISION", "Fixture and position match");
																UDPBroadcastService.broadcastStatus();
																positionMatched = true;
															} else {
																Log.e("VISION", "Fixture and position do not match");

																// Moving writes this device into the pad's display.
																// If that display held another device, that device
																// is written into this device's old position, but
																// only when that position holds a real SCID other
																// than the old one; e.g. tag on slot B held by X
																// while this device sits on A: B gets this device
																// and A gets X.
																if (DeviceConfig.canMoveDevice()) {
																	String scid = DeviceConfig.getScid();
																	net.pelrevex.display4.manager.PreferencesFixture theProjectFixture = loc.fixtures.get(sensorPad.fixtureID);
																	PreferencesDisplay theProjectDisplay = theProjectFixture.displays.get(sensorPad.displayID);
																	byte oldType = 0;
																	String oldMac = null;
																	String oldModel = null;
																	String oldManufacturer = null;
																	String oldTag = null;

																	// An empty MAC or the placeholder MAC string marks a
																	// free slot, so nothing is remembered for a later
																	// swap.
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

																	// Frees every other display still carrying this
																	// device's SCID, so after the move the device
																	// occupies the pad's display only; the target
																	// display itself is skipped.
																	for (net.pelrevex.display4.manager.PreferencesFixture fixture : loc.fixtures.values()) {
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

																	// Raising version_curr one above version, e.g. 12 to
																	// 13, is the same marker the enrolment_update path
																	// uses for a pending change; syncFromServer then
																	// runs again and its result decides whether the new
																	// position is stored locally.
																	loc.version_curr = loc.version + 1;

																	success = locationSync.syncFromServer();

																	if (success) {
																		theProjectFixture = loc.fixtures.get(sensorPad.fixtureID);
																		theProjectDisplay = theProjectFixture.displays.get(sensorPad.displayID);

																		// After a successful sync the device is disarmed and
																		// its status saved first, then the new location,
																		// fixture and position ids, codes and names are
																		// stored in DeviceConfig.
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

																		// Each configuration version is stored only when its
																		// JSON was accepted, so a rejected payload keeps the
																		// previous version number; the apply calls run
																		// either way.
																		if (DeviceConfig.trySaveConfigJsonD(new String(theProjectFixture.conf_manager))) {
																			DeviceConfig.setConfigVerD(conf_manager_id);
																		}
																		if (DeviceConfig.trySaveConfigJsonDn(new String(theProjectFixture.conf_nomanager))) {
																			DeviceConfig.setConfigVerDn(conf_nomanager_id);
																		}
																		DeviceConfig.applyDeviceConfig();

																		// Remote DS configuration comes from the location
																		// and the controller configurations from the QR
																		// controller, each version again recorded only on
																		// acceptance.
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

																		// Debug mode is switched on with the current time as
																		// its start, as the enrolment_update success path
																		// also does.
																		DeviceConfig.setDebugTime(System.currentTimeMillis());
																		DeviceConfig.setDebugMode(true);

																		UDPBroadcastService.broadcastStatus();

																		Log.e("VISION", "Successfully moved device");
																	} else {
																		Log.e("VISION", "Unsuccessful in moving device");
																	}
																	moved = true;
																} else {
																	assignTag = true;
																}
															}
														} else if (sensorPad2 != null) {
															Log.e("VISION", "Fixture and position do not match, other fixture");

															// Same move as above for a pad found on another
															// fixture; the swap of the previous occupant and the
															// SCID scrub mirror the first case step for step.
															if (DeviceConfig.canMoveDevice()) {
																String scid = DeviceConfig.getScid();
																net.pelrevex.display4.manager.PreferencesFixture theProjectFixture = loc.fixtures.get(sensorPad2.fixtureID);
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

																for (net.pelrevex.display4.manager.PreferencesFixture fixture : loc.fixtures.values()) {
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

														// Collects pads that are either this barcode on this
														// fixture or whatever pad sits on this position. One
														// of them carrying the barcode at a different
														// position of the same fixture is a duplicate:
														// binding stops, realtime log 47 replaces sent log
														// 43 and tagUnique turns false.
														if (assignTag) {
															net.pelrevex.display4.manager.PreferencesFixture theProjectFixture = loc.fixtures.get(fixture_id);
															PreferencesDisplay theProjectDisplay = theProjectFixture.displays.get(position_id);
															LinkedList<Integer> duplicateSensorPadId = new LinkedList<Integer>();

															Iterator<PreferencesSensorPad> iterator4 = loc.sensorpads.values().iterator();
															while(iterator4.hasNext()) {
																PreferencesSensorPad pad = iterator4.next();

																// Reads as (same barcode and same fixture) or (same
																// fixture and same display), because && binds
																// tighter than ||.
																if (pad.SCID.equals(Barcode) && pad.fixtureID == theProjectFixture.id || pad.fixtureID == theProjectFixture.id && pad.displayID == theProjectDisplay.id) {
																	duplicateSensorPadId.add(pad.id);

																	if (pad.fixtureID != theProjectFixture.id || pad.displayID != theProjectDisplay.id) {
																		tagUnique = false;
																		Log.e("VISION", "Duplicate found during assign tag "+Barcode);

																		PreferencesManager.getInstance().removeSentLog(43, "");
																		PreferencesManager.getInstance().addRealtimeLog(47, System.currentTimeMillis(), "");

																		break;
																	}
																}
															}

															// With a unique tag the collected pads are removed
															// and their displays' controller and pad SCIDs reset
															// to the placeholder, so the new pad below is the
															// only link for this position and this barcode.
															if (tagUnique) {
																for (Integer id : duplicateSensorPadId) {
																	PreferencesSensorPad pad = loc.sensorpads.remove(id);

																	if (pad != null) {
																		if (loc.fixtures.containsKey(pad.fixtureID)) {
																			if (loc.fixtures.get(pad.fixtureID).displays.containsKey(pad.displayID)) {
																				PreferencesDisplay display = loc.fixtures.get(pad.fixtureID).displays.get(pad.displayID);

																				display.ctlSCID = "000000000000";
																				display.padSCID = "000000000000";
																			}
																		}
																	}
																}
																duplicateSensorPadId.clear();

																// Clearing by barcode within the fixture also
																// catches displays whose pad entry was already
																// missing from the sensor pad map.
																for (PreferencesDisplay display : theProjectFixture.displays.values()) {
																	if (display.padSCID.equals(Barcode)) {
																		display.ctlSCID = "000000000000";
																		display.padSCID = "000000000000";
																	}
																}

																theProjectDisplay.ctlSCID = controller.mac;
																theProjectDisplay.padSCID = Barcode;

																// The new pad takes key and id 0 and links the QR
																// controller, the barcode and the current position.
																PreferencesSensorPad pad = new PreferencesSensorPad();
																pad.id = 0;
																pad.SCID = Barcode;
																pad.ctlSCID = controller.mac;
																pad.fixtureID = theProjectFixture.id;
																pad.displayID = theProjectDisplay.id;

																loc.sensorpads.put(pad.id, pad);
																// Marks the edit with version_curr = version + 1
																// before syncing again, the same marker used when
																// moving.
																loc.version_curr = loc.version+1;

																success = locationSync.syncFromServer();

																if (success) {
																	// A zero tag time with the tag set means no later
																	// registration is pending; enrolment_update only
																	// registers a tag whose time is under 10 minutes
																	// old.
																	DeviceConfig.setPositionTagTime(0L);
																	DeviceConfig.setPositionTag(Barcode);
																	Log.e("VISION", "Successfully assign tag "+Barcode);
																	StateMachineService.showNotification(EnrolmentActivity.this.getString(R.string.notification_main_assign), true);
																	UDPBroadcastService.broadcastStatus();
																} else {
																	Log.e("VISION", "Unsuccessful in assigning tag "+Barcode);
																}
															} else {
																// A duplicate forces success to false, so the error
																// dialog shows the duplicate message because
																// tagUnique is false; tagAssigned is still set.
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

											// The analytics event is best effort: any failure
											// there is printed and the success path continues.
											if (success) {
												try {
													if (TheApp.getApp().isPlayServicesAvailable() && TheApp.getApp().getFirebaseAnalytics() != null) {
														Bundle bun = new Bundle();
														bun.putString("scid", DeviceConfig.getScid());
														bun.putString("location_key", DeviceConfig.getLocationKey());
														bun.putString("fixture_code", DeviceConfig.getFixtureCode());
														bun.putString("position_code", DeviceConfig.getPositionCode());
														TheApp.getApp().getFirebaseAnalytics().logEvent("device_enrolled", bun);
													}
												} catch(Exception e) {
													e.printStackTrace();
												}

												// Any successful outcome records the vision start
												// time and resets the state machine session.
												DeviceConfig.setVisionInit(System.currentTimeMillis());
												StateMachineService.resetSessionStart();

												// Realtime logs record the outcome only when no tag
												// was bound: 43 when the pad already matched the
												// position, 44 when it pointed elsewhere, 46 when no
												// pad had the barcode; each first removes the sent
												// logs it replaces.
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

												// Ids are read back from DeviceConfig after any
												// move, so the dialog names the position the device
												// ended on rather than the one it started from.
												final int theProjectLocationId = DeviceConfig.getLocationId();
												final int theProjectFixtureId = DeviceConfig.getFixtureId();
												final int theProjectDisplayId = DeviceConfig.getPositionId();
												ConcurrentHashMap<Integer, net.pelrevex.display4.manager.PreferencesLocation> locations = locationSync.getLocations();
												// Copied into effectively final locals so the UI
												// runnable can read them.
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
															// Message precedence: tag bound, then position
															// matched, then moved; otherwise text8, which names
															// only the barcode and the location.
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
																	// Restarts MainActivity as a new task, closing this
																	// activity's task.
																	Intent i = new Intent(EnrolmentActivity.this, MainActivity.class);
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
												// A false result shows the duplicate-tag message
												// when tagUnique dropped and the generic code3
												// message otherwise, which also covers a failed sync
												// and a move whose sync failed.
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
											// Any exception, such as a fixture or display missing
											// from the lookups above, reports enrollment_failed
											// with its message and shows the generic code3 dialog
											// on the UI thread.
											e.printStackTrace();
											try {
												if (TheApp.getApp().isPlayServicesAvailable() && TheApp.getApp().getFirebaseAnalytics() != null) {
													Bundle bun = new Bundle();
													bun.putString("scid", DeviceConfig.getScid());
													bun.putString("value", e.getMessage());
													TheApp.getApp().getFirebaseAnalytics().logEvent("enrollment_failed", bun);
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
		handleConfigurationChange(newConfig, this, EnrolmentActivity.class, false);
	}

    /**
     * Inflates only into an empty menu, so repeated calls do not add the items twice; the QR
     * variant follows the same test as the title-bar popup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (0 == menu.size()) {
            MenuInflater inflater = getMenuInflater();
            int menuId = R.menu.activity_enrolment;
            if (DeviceConfig.isLocationConfigured() &&
                    !DeviceConfig.getEcodeHash().isEmpty() &&
                    !DeviceConfig.getManagerHash().isEmpty() &&
                    location != null &&
                    location.id == DeviceConfig.getLocationId())
                menuId = R.menu.activity_enrolment_qr;
            inflater.inflate(menuId, menu);
        }
        return true;
    }

    /**
     * Clears the shared popup, unregisters the layout listener from onCreate, closes the discovery
     * dialog and countdown, and re-initialises BroadcastManager after super.onDestroy, as
     * enrolDevice and restartBroadcast also do.
     */
    @Override
    protected void onDestroy() {
        // cleanup optional popup menu
        activePopupMenu = null;
        if (observedView != null && layoutListener != null) {
            observedView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            observedView = null;
            layoutListener = null;
        }

        dismissDialog();
        stopDeviceSearch();
        super.onDestroy();
        BroadcastManager.INSTANCE.init(this);
    }

    /**
     * Only taps on the display list count, and only once a location is loaded; the adapter
     * repaints the previously highlighted row and the new one.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            if (parent == views.listPosition && location != null) {
                deviceAdapter.setSelectedPosition(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles both the options menu and the title popup; each branch that starts another activity
     * clears the task first, so this screen does not stay underneath.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        int itemId = menuItem.getItemId();
            if (itemId == R.id.id_cancel) {
                DeviceConfig.setEnrollmentCode("");
                DeviceConfig.setEPosition("");
                intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;

            } else if (itemId == R.id.id_enroll_other_device) {
                try {
                    DeviceConfig.setEnrollmentCode("");
                    DeviceConfig.setEPosition("");
                    String eCode;
                    if (!DeviceConfig.isLocationConfigured() || DeviceConfig.getAssignECode().isEmpty()) {
                        eCode = enrolmentCode;
                        if (eCode.length() == 10) {
                            eCode = hashSecret(location.id, eCode);
                        }
                        DeviceConfig.setAssignECode(eCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent = new Intent(this, ProvisionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;

            } else if (itemId == R.id.id_assign_position) {
                if (DeviceConfig.isLocationConfigured() &&
                        !DeviceConfig.getEcodeHash().isEmpty() &&
                        !DeviceConfig.getManagerHash().isEmpty() &&
                        location != null &&
                        location.id == DeviceConfig.getLocationId()) {
                    DeviceConfig.setEnrollmentCode("");
                    DeviceConfig.setEPosition("");
                    intent = new Intent(this, BarcodeReaderActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                return true;

        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Leaving the foreground ends this activity: pending arming is cancelled, run() stops fitting
     * the list, the device dialog and countdown stop, and finish() is called, so coming back goes
     * through onCreate again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StateMachineService.setPendingArm(false);
        enabled = false;
        dismissDialog();
        stopDeviceSearch();
        finish();
    }

    /**
     * Records a screen_view analytics event when Play services and analytics are present, then
     * re-enables run().
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (TheApp.getInstance2().isPlayServicesAvailable()) {
                if (null != TheApp.getInstance2().getFirebaseAnalytics()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("screen_name", "Enrolment");
                    bundle.putString("screen_class", getClass().getSimpleName());
                    bundle.putString("scid", DeviceConfig.getScid());
                    TheApp.getInstance2().getFirebaseAnalytics().logEvent("screen_view", bundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        enabled = true;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops the broadcast manager's stopNsdSearch discovery whenever the activity is no longer
     * visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        BroadcastManager.INSTANCE.stopNsdSearch();
    }


    /**
     * Posted by showLocation after the rows are attached, so the list is measured at its real
     * width.
     */
    @Override
    public void run() {
        if (enabled) {
            fitListHeight(views.listPosition);
        }
    }


    /**
     * Single dispatcher for the five buttons. Dialog answers call it again with changed fields, so
     * one logical action can take several passes; an exception in any pass is printed and ends
     * that pass.
     */
    @Override
    public void onClick(View view) {
        try {
            int deviceId = 0;
            int fixtureId = 0;
            int skuId = 0;
            boolean allowPairing = true;

            if (view == views.buttonValidate){
                // validatedCode keeps the text before the first slash, e.g. 1234567890 from
                // 1234567890/s/42; it is stored as the enrolment code only for scheduled requests.
                String validatedCode = views.code.getText().toString();
                try {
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
                // Splits the entry by length. Empty text is an error. Up to 10 characters is a
                // code with no suffix. From 11 to 63 the first 10 characters are the code, the
                // 11th is skipped as separator, and the rest is the suffix; e.g. 1234567890/s/42
                // gives code 1234567890, suffix 42 and a scheduled request. From 64 on the same
                // split happens after 64 characters.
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
                    if (codeLength > 10) {
                        if (codeLength > 11) {
                            codeSuffix = enrolmentCode.substring(11);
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

                // A stored code that differs from the new one is dropped for regular requests; a
                // scheduled request stores the code and its position suffix, which onCreate uses
                // to validate again on the next start.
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
                    View view2 = this.getCurrentFocus();
                    if (view2 != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                    }
                }
                catch (Exception e) { }
                // requestEnrolment does network work, so it runs on a new thread while the overlay
                // change is posted to the UI thread.
                showProgressAsync();
                new Thread(()-> requestEnrolment()).start();
            }
            else if (view == views.buttonScanQR) {
                // Confirmation before the QR scanner; accepting clears the task, so this activity
                // ends.
                final AlertDialog ald = new AlertDialog.Builder(this).create();
                ald.setTitle(R.string.warning_qrscan_title);
                ald.setMessage(getString(R.string.warning_qrscan_text));
                ald.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.warning_qrscan_cancel), (dialog, which) -> dismissDialog(ald, dialog, which));
                ald.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.warning_qrscan_ok), (dialog, which) -> dismissDialogAndOpenCapture(ald,dialog,which));
                ald.show();
            }
            else if (view == views.buttonForgotten) {
                // Offers an external key-recovery web page, opened with ACTION_VIEW from the
                // dialog's context after the dialog is dismissed.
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
                // Finds the fixture whose name (code) label equals the text in the fixture field
                // and takes the display id of the highlighted row, 0 when no row is selected.
                // Without a label match fixtureId stays 0.
                String displayText = views.spinnerFixture.getText().toString();
                Enumeration<PreferencesFixture> eff = location.fixtures.elements();
                while (eff.hasMoreElements()) {
                    PreferencesFixture fixture = eff.nextElement();
                    String fixtureLabel = fixture.name + " (" + fixture.code + ")";
                    if (fixtureLabel.compareTo(displayText) == 0) {
                        fixtureId = fixture.id;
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
                            if (skuLabel.compareTo(displayText) == 0) {
                                // SKU found
                                skuId = entry.getKey();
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
                if (!allowPairing) return;

                // reset pairing flag
                pairingActive = false;

                String name = views.name.getText().toString();
                String mac = DeviceConfig.getScid();

                // check if display is not overwritten
                PreferencesDisplay display = location.fixtures.get(fixtureId).displays.get(deviceId);
                PreferencesScheduled scheduled = null;
                // For scheduled requests the scheduled entry already aimed at the chosen display,
                // if any, is looked up so an existing claim can be confirmed before it is
                // replaced.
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
                // Regular request onto a slot held by another SCID: Yes replaces that slot's MAC
                // with the placeholder and replays the click, so the second pass no longer sees a
                // conflict; No leaves everything as it was.
                if (!deviceSelected && display != null && !display.mac.isEmpty() && !display.mac.equals("000000000000") && !display.mac.equals(mac)) {
                    final AlertDialog y = new AlertDialog.Builder(this).create();
                    String msg = getString(R.string.enrolment_warning_text2);
                    // The message shows the occupant's manufacturer, its model with the tag
                    // appended when one exists, and its SCID.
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
                    // Copied into finals so the Yes handler edits the slot chosen in this pass.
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
                    // A regular request replaces the whole display object, carrying over only its
                    // code and name from the previous one; policy_id comes from DeviceConfig.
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
                    // skuId 0 means no SKU, and an empty SKU map also gives an empty string.
                    display.sku = location.skus.size() > 0 && skuId > 0 ? location.skus.get(skuId).sku : "";
                    display.policy_id = DeviceConfig.getPolicyId();
                    scheduled = null;
                }
                else {
                    // A scheduled request builds a new entry with id 0 for the chosen display and
                    // leaves the display itself untouched.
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
                        // A scheduled entry goes when it targets the same display as the new
                        // scheduled entry or carries this SCID; for regular requests scheduled is
                        // null, so only the SCID test applies.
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
                Enumeration<net.pelrevex.display4.manager.PreferencesController> cs = location.controllers.elements();
                while (cs.hasMoreElements()) {
                    net.pelrevex.display4.manager.PreferencesController controller = cs.nextElement();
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
                // EnrolmentRequest receives the chosen fixture id, display id, name and SCID and
                // runs on its own thread.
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
                        // location.name throws when no location is loaded; the outer catch then
                        // ends the pass without a dialog.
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
                    // The flags are reset before the task starts, so a later tap begins again at
                    // the first warning.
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

    /**
     * Worker-thread body of validation. It reports through posted tasks: EnrolmentErrorCode2Task
     * when enrolment_info answers SUCCESS false, EnrolmentErrorCode3DialogTask for any exception,
     * EnrolmentErrorDialog or EnrolmentUpdateFailedTask for enrolment_update,
     * EnrolmentMainLauncher on completion, and the selection UI when no slot was chosen
     * automatically.
     */
    private void requestEnrolment(){
        ConcurrentHashMap<Integer, ApiStats> stats;
        ApiStats stat = null;

        try{
            // statistics entry of the enrolment_info API
            stats = PreferencesManager.getInstance().getExtraCampaigns();
            // Entry 1000 of the campaign statistics map counts this API's empty, failed and
            // successful replies; it is created on first use, and a failure here leaves stat null,
            // which only disables counting.
            if((stat = stats.get(1000)) == null) {
                stat = new ApiStats();
                stat.id = 1000;
                stats.put(1000, stat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String request = "";
            JSONObject requestJsonObj = null, responseJsonObj = null, fixtureJsonObj = null, displayJsonObj = null, displayDSJsonObj = null, locationJsonObj = null, skuJsonObj = null;
            JSONObject idealJsonObj = null, ideal2JsonObj = null, idealFixtureJsonObj = null, idealDisplayJsonObj = null, idealRemotedJsonObj = null;
            JSONObject schedJsonObj = null;
            JSONArray fixtureJsonArr = null, displayJsonArr = null, displayDSJsonArr = null, locationJsonArr = null, skuJsonArr = null;
            JSONArray idealFixtureJsonArr = null, idealDisplayJsonArr = null, idealRemotedJsonArr = null;
            JSONArray ideal2FixtureJsonArr = null, ideal2DisplayJsonArr = null, ideal2RemotedJsonArr = null;
            JSONArray schedJsonArr = null;
            // Loop counters are declared once and reused by the several passes below.
            int hostIndex, hostSize = 0, skuIndex = -1, cDisplay = 0, cFixture = 0, cDeploy = 0;
            PreferencesManager pm;
            List<Integer> fixtures2;
            PreferencesRemoteDS remoteds1;
            PreferencesDisplayDS displayDS1;
            PreferencesScheduled sched1, schedScheduled = null;
            net.pelrevex.display4.manager.PreferencesController controller1;
            PreferencesFixture fixture1, fixture2;
            net.pelrevex.display4.data.PreferencesDisplay display1, display2;
            PreferencesSKU sku1;

            // Codes starting with 2 select the us deployment, any other code ca;
            // PreferencesManager is reset afterwards, and the host list below comes from the
            // getInstance call made after that reset.
            if (enrolmentCode.startsWith("2"))
                DeviceConfig.setScDeploymentLocation("us");
            else
                DeviceConfig.setScDeploymentLocation("ca");

            PreferencesManager.getInstance();
            PreferencesManager.resetInstance();

            // Request body: the code, debug flag, scheduled flag, device model and manufacturer,
            // position from SensorService, boot count and the settings loader status as dds.
            requestJsonObj = new JSONObject();
            requestJsonObj.put("ENROLMENTCODE", enrolmentCode);
            requestJsonObj.put("DEBUG", DeviceConfig.getDebugMode());
            requestJsonObj.put("SCHEDULED", deviceSelected);
            requestJsonObj.put("MODEL", android.os.Build.MODEL);
            requestJsonObj.put("MANUFACTURER", android.os.Build.MANUFACTURER);

            // device position
            requestJsonObj.put("LON", SensorService.getLongitude());
            requestJsonObj.put("LAT", SensorService.getLatitude());
            requestJsonObj.put("ALT", SensorService.getAltitude());
            // boot counter, 0 when unavailable
            int bootCounter = 0;
            try {
                // Settings.Global.BOOT_COUNT may be missing on a device; the exception is printed
                // and 0 is sent.
                bootCounter = Settings.Global.getInt(TheApp.getInstance2().getContentResolver(), Settings.Global.BOOT_COUNT);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            requestJsonObj.put("BOOTCOUNT", bootCounter);

            requestJsonObj.put("dds", SettingsLoaderService.getStatusCode());

            request = requestJsonObj.toString();

            pm = PreferencesManager.getInstance();
            hostSize = pm.getHostCount();
            try {
                Log.e("ENROLL", "Calling enrolment_info API, " + hostSize + " hosts");
                StringBuilder sb = new StringBuilder();
                sb.append("Hosts in order: ");
                for (int i = 0; i < hostSize; ++i) {
                    if (i > 0)
                        sb.append(", ");
                    sb.append(pm.getHost(i));
                }
                Log.e("ENROLL", sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Tries hosts in order: no reply counts as empty and moves on, a reply that is not
            // JSON counts as an error and moves on, and the first JSON reply stops the loop
            // whatever its SUCCESS value. Latency is recorded only when the call took at least 1
            // ms.
            for (hostIndex = 0; hostIndex < hostSize; ++hostIndex) {
                long tS = System.currentTimeMillis();
                // execute HTTP request
                String requestResult = NetworkHelper.httpPost(pm.buildUrl(hostIndex, "pelrevex/api/?_op=enrolment_info"), request.getBytes());
                // treat response
                if (requestResult == null) {
                    if (stat != null)
                        ++stat.emptyCount;
                    // connectivity error
                    try {
                        Log.e("ENROLL", "Host " + pm.getHost(hostIndex) + " at index " + (hostIndex + 1) + " is unreachable");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                long duration = System.currentTimeMillis() - tS;
                // responses that are not JSON count as errors
                try {
                    responseJsonObj = new JSONObject(requestResult);
                    if (stat != null) {
                        ++stat.successCount;
                        if (duration > 0) {
                            stat.lastSuccessTime = tS;
                            stat.lastLatency = duration;
                        }
                    }
                    // log simple host at index messages
                    try {
                        Log.e("ENROLL", "Host " + pm.getHost(hostIndex) + " at index " + (hostIndex + 1) + " returned JSON response");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                catch(Exception e) {
                    if (stat != null)
                        ++stat.errorCount;
                    e.printStackTrace();
                    // log simple host at index messages
                    try {
                        Log.e("ENROLL", "Host " + pm.getHost(hostIndex) + " at index " + (hostIndex + 1) + " generated response error");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
                break;
            }

            // enrolment info responded successfully (no reachable host leaves no response and ends in the error handler)
            if (responseJsonObj.getBoolean("SUCCESS")) {
                // On success discovery is stopped and its dialog closed before parsing begins.
                restartBroadcast();
                attemptCount = 0;

                // fill data structures with new enrolment info
                final List<String> fixturesOptionList = new ArrayList<String>();
                final List<String> skuOptionList = new ArrayList<String>();

                // Only the first LOCATION entry is used; numeric fields arrive as strings and are
                // parsed, so a non-numeric id throws into the final catch.
                locationJsonObj = responseJsonObj.getJSONArray("LOCATION").getJSONObject(0);

                // dump location data in a PreferencesLocation object
                fixtureLoaded = false;
                if (locationJsonObj.has("HIDETAG") && !locationJsonObj.isNull("HIDETAG")) { fixtureLoaded = locationJsonObj.getBoolean("HIDETAG"); }
                PreferencesLocation location = new PreferencesLocation();
                location.id = Integer.parseInt((String) locationJsonObj.get("ID"));
                location.key = (String) locationJsonObj.get("KEY");
                location.code = (String) locationJsonObj.get("CODE");
                location.name = (String) locationJsonObj.get("NAME");
                location.address = (String) locationJsonObj.get("ADDRESS");
                // version_curr starts equal to version, which means no local change is pending
                // yet.
                location.version_curr = location.version = Integer.parseInt((String) locationJsonObj.get("VER"));
                // iterate through fixtures available at location
                location.fixtures = new ConcurrentHashMap<Integer, PreferencesFixture>();
                // Each fixture's DISPLAY and DISPLAYDS arrays are required; a missing one throws
                // and fails the whole request.
                fixtureJsonArr = locationJsonObj.getJSONArray("FIXTURE");
                for (cFixture = 0; cFixture < fixtureJsonArr.length(); ++cFixture) {
                    fixtureJsonObj = fixtureJsonArr.getJSONObject(cFixture);

                    // store fixture data
                    fixture1 = new PreferencesFixture();
                    fixture1.id = Integer.parseInt((String) fixtureJsonObj.get("ID"));
                    fixture1.code = (String) fixtureJsonObj.get("CODE");
                    fixture1.name = (String) fixtureJsonObj.get("NAME");
                    // iterate through displays available in this fixture
                    fixture1.displays = new ConcurrentHashMap<Integer, net.pelrevex.display4.data.PreferencesDisplay>();
                    displayJsonArr = fixtureJsonObj.getJSONArray("DISPLAY");
                    for (cDisplay = 0; cDisplay < displayJsonArr.length(); ++cDisplay) {
                        displayJsonObj = displayJsonArr.getJSONObject(cDisplay);

                        // store display data
                        display1 = new net.pelrevex.display4.data.PreferencesDisplay();
                        display1.id = Integer.parseInt((String) displayJsonObj.get("ID"));
                        // Display TYPE arrives as text and is parsed as a byte; SKU and MODELNAME
                        // below may be null and become empty strings.
                        display1.type = Byte.parseByte((String) displayJsonObj.get("TYPE"));
                        display1.tag = (String) displayJsonObj.get("TAG");
                        display1.manufacturer = (String) displayJsonObj.get("MANUFACTURER");
                        display1.model = (String) displayJsonObj.get("MODEL");
                        display1.mac = (String) displayJsonObj.get("MAC");
                        display1.code = (String) displayJsonObj.get("CODE");
                        display1.name = (String) displayJsonObj.get("NAME");
                        display1.sku = (displayJsonObj.isNull("SKU")) ? "" : (String) displayJsonObj.get("SKU");
                        display1.modelname = (displayJsonObj.isNull("MODELNAME")) ? "" : (String) displayJsonObj.get("MODELNAME");

                        // attemptCount is overwritten for each fixture, ending as the first
                        // display id of the last fixture in reply order.
                        if (cDisplay == 0)
                            attemptCount = display1.id;

                        // save display in fixture displays
                        fixture1.displays.put(display1.id, display1);
                    }
                    // iterate through DS displays available in this fixture
                    fixture1.displayds = new ConcurrentHashMap<Integer, PreferencesDisplayDS>();
                    displayDSJsonArr = fixtureJsonObj.getJSONArray("DISPLAYDS");
                    for (cDisplay = 0; cDisplay < displayDSJsonArr.length(); ++cDisplay) {
                        displayDSJsonObj = displayDSJsonArr.getJSONObject(cDisplay);

                        // store display data
                        displayDS1 = new PreferencesDisplayDS();
                        displayDS1.id = Integer.parseInt((String) displayDSJsonObj.get("ID"));
                        // DS display fields are optional: missing text becomes empty and a missing
                        // MAC becomes the placeholder used for free slots.
                        displayDS1.tag = (displayDSJsonObj.has("TAG") && !displayDSJsonObj.isNull("TAG")) ? (String) displayDSJsonObj.get("TAG") : "";
                        displayDS1.manufacturer = (displayDSJsonObj.has("MANUFACTURER") && !displayDSJsonObj.isNull("MANUFACTURER")) ? (String) displayDSJsonObj.get("MANUFACTURER") : "";
                        displayDS1.model = (displayDSJsonObj.has("MODEL") && !displayDSJsonObj.isNull("MODEL")) ? (String) displayDSJsonObj.get("MODEL") : "";
                        displayDS1.mac = (displayDSJsonObj.has("MAC") && !displayDSJsonObj.isNull("MAC")) ? (String) displayDSJsonObj.get("MAC") : "000000000000";
                        displayDS1.code = (displayDSJsonObj.has("CODE") && !displayDSJsonObj.isNull("CODE")) ? (String) displayDSJsonObj.get("CODE") : "";
                        displayDS1.name = (displayDSJsonObj.has("NAME") && !displayDSJsonObj.isNull("NAME")) ? (String) displayDSJsonObj.get("NAME") : "";
                        displayDS1.displayid = Integer.parseInt((String) displayDSJsonObj.get("DISPLAYID"));

                        // save display data in fixtures displays
                        fixture1.displayds.put(displayDS1.id, displayDS1);
                    }
                    // iterate through scheduled entries of this fixture
                    fixture1.scheduled = new ConcurrentHashMap<Integer, PreferencesScheduled>();
                    // SCHEDULED may be absent, leaving the fixture with an empty map; within an
                    // entry a missing TYPE defaults to 1.
                    if (fixtureJsonObj.has("SCHEDULED")) {
                        schedJsonArr = fixtureJsonObj.getJSONArray("SCHEDULED");
                        for (int j = 0; j < schedJsonArr.length(); ++j) {
                            schedJsonObj = schedJsonArr.getJSONObject(j);

                            // store scheduled data
                            sched1 = new PreferencesScheduled();
                            sched1.id = Integer.parseInt((String) schedJsonObj.get("ID"));
                            sched1.tag = (schedJsonObj.has("TAG") && !schedJsonObj.isNull("TAG")) ? (String) schedJsonObj.get("TAG") : "";
                            sched1.manufacturer = (schedJsonObj.has("MANUFACTURER") && !schedJsonObj.isNull("MANUFACTURER")) ? (String) schedJsonObj.get("MANUFACTURER") : "";
                            sched1.model = (schedJsonObj.has("MODEL") && !schedJsonObj.isNull("MODEL")) ? (String) schedJsonObj.get("MODEL") : "";
                            sched1.mac = (schedJsonObj.has("MAC") && !schedJsonObj.isNull("MAC")) ? (String) schedJsonObj.get("MAC") : "000000000000";
                            sched1.code = (schedJsonObj.has("CODE") && !schedJsonObj.isNull("CODE")) ? (String) schedJsonObj.get("CODE") : "";
                            sched1.name = (schedJsonObj.has("NAME") && !schedJsonObj.isNull("NAME")) ? (String) schedJsonObj.get("NAME") : "";
                            sched1.displayid = Integer.parseInt((String) schedJsonObj.get("DISPLAYID"));
                            sched1.type = (schedJsonObj.has("TYPE") && !schedJsonObj.isNull("TYPE")) ? (byte) schedJsonObj.getInt("TYPE") : (byte) 1;
                            sched1.sku = (schedJsonObj.has("SKU") && !schedJsonObj.isNull("SKU")) ? (String) schedJsonObj.get("SKU") : "";

                            // save scheduled entry in fixture
                            fixture1.scheduled.put(sched1.id, sched1);
                        }
                    }

                    // save fixture1 in locations fixtures list
                    location.fixtures.put(fixture1.id, fixture1);
                }
                // build fixture option list
                fixtures2 = new ArrayList<Integer>(location.fixtures.keySet());
                Collections.sort(fixtures2);
                for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                    fixture2 = location.fixtures.get(fixtures2.get(cFixture));
                    fixturesOptionList.add(fixture2.name + " (" + fixture2.code + ")");

                    // pre-select first fixture
                    if (cFixture == 0) {
                        retryCount = fixture2.id;
                    }
                }

                // iterate through remote displays available at location
                location.remoteds = new ConcurrentHashMap<Integer, PreferencesRemoteDS>();
                // Remote displays keep only their own fields and the ids of their displays;
                // requestJsonObj is reused as a scratch variable because the request string was
                // already built.
                locationJsonArr = locationJsonObj.getJSONArray("REMOTEDS");
                for (int remoted = 0; remoted < locationJsonArr.length(); remoted++) {
                    requestJsonObj = locationJsonArr.getJSONObject(remoted);

                    remoteds1 = new PreferencesRemoteDS();
                    remoteds1.id = Integer.parseInt((String) requestJsonObj.get("ID"));
                    remoteds1.tag = (String) requestJsonObj.get("TAG");
                    remoteds1.manufacturer = (String) requestJsonObj.get("MANUFACTURER");
                    remoteds1.model = (String) requestJsonObj.get("MODEL");
                    remoteds1.mac = (String) requestJsonObj.get("MAC");
                    remoteds1.code = (String) requestJsonObj.get("CODE");
                    remoteds1.name = (String) requestJsonObj.get("NAME");
                    remoteds1.displays = new ConcurrentHashMap<Integer, net.pelrevex.display4.data.PreferencesDisplay>();

                    fixtureJsonArr = requestJsonObj.getJSONArray("DISPLAY");
                    for (int d = 0; d < fixtureJsonArr.length(); ++d) {
                        fixtureJsonObj = fixtureJsonArr.getJSONObject(d);

                        display1 = new net.pelrevex.display4.data.PreferencesDisplay();
                        display1.id = Integer.parseInt((String) fixtureJsonObj.get("ID"));

                        remoteds1.displays.put(display1.id, display1);
                    }
                    location.remoteds.put(remoteds1.id, remoteds1);
                }

                // iterate through controllers available at location
                location.controllers = new ConcurrentHashMap<Integer, net.pelrevex.display4.manager.PreferencesController>();
                // Controllers and sensor pads are required arrays, and every field is copied as
                // sent.
                locationJsonArr = locationJsonObj.getJSONArray("CONTROLLER");
                for (cDeploy = 0; cDeploy < locationJsonArr.length(); cDeploy++) {
                    requestJsonObj = locationJsonArr.getJSONObject(cDeploy);

                    controller1 = new net.pelrevex.display4.manager.PreferencesController();
                    controller1.id = Integer.parseInt((String) requestJsonObj.get("ID"));
                    controller1.tag = (String) requestJsonObj.get("TAG");
                    controller1.manufacturer = (String) requestJsonObj.get("MANUFACTURER");
                    controller1.model = (String) requestJsonObj.get("MODEL");
                    controller1.mac = (String) requestJsonObj.get("MAC");
                    controller1.code = (String) requestJsonObj.get("CODE");
                    controller1.name = (String) requestJsonObj.get("NAME");

                    location.controllers.put(controller1.id , controller1);
                }

                // iterate through sensor pads available at location
                location.sensorpads = new ConcurrentHashMap<Integer, net.pelrevex.display4.manager.PreferencesSensorPad>();
                locationJsonArr = locationJsonObj.getJSONArray("SENSORPAD");
                for (int spadcounter = 0; spadcounter < locationJsonArr.length(); spadcounter++) {
                    fixtureJsonObj = locationJsonArr.getJSONObject(spadcounter);

                    net.pelrevex.display4.manager.PreferencesSensorPad sp = new net.pelrevex.display4.manager.PreferencesSensorPad();
                    sp.id = Integer.parseInt((String) fixtureJsonObj.get("ID"));
                    sp.fixtureID = Integer.parseInt((String) fixtureJsonObj.get("FIXTUREID"));
                    sp.displayID = Integer.parseInt((String) fixtureJsonObj.get("DISPLAYID"));
                    sp.SCID = (String) fixtureJsonObj.get("SCID");
                    sp.ctlSCID = (String) fixtureJsonObj.get("CTLSCID");

                    location.sensorpads.put(sp.id , sp);
                }

                // The placeholder sits at option 0 and SKU key 0, and real SKUs at key n+1 for
                // array index n, so an option index equals its key. skuIndex is the first SKU with
                // a model whose brand and model match this device, e.g. a match at array index 1
                // gives 2.
                skuOptionList.add(noSkuLabel);
                location.skus = new ConcurrentHashMap<Integer, PreferencesSKU>();
                location.skus.put(0, new PreferencesSKU());
                if (locationJsonObj.has("SKU") && !locationJsonObj.isNull("SKU") && (locationJsonObj.get("SKU") instanceof JSONArray)) {
                    skuJsonArr = (JSONArray) locationJsonObj.get("SKU");
                    for (int skuU = 0; skuU < skuJsonArr.length(); ++skuU) {
                        skuJsonObj = skuJsonArr.getJSONObject(skuU);

                        sku1 = new PreferencesSKU();
                        sku1.sku = (String) skuJsonObj.get("SKU");
                        sku1.name = (String) skuJsonObj.get("NAME");
                        sku1.brand = (String) skuJsonObj.get("BRAND");
                        sku1.model = (skuJsonObj.has("MODEL") && !skuJsonObj.isNull("MODEL")) ? (String) skuJsonObj.get("MODEL") : "";

                        skuOptionList.add(sku1.sku + " - " + sku1.brand + " " + sku1.name);

                        if (skuIndex < 0 && !sku1.model.isEmpty()
                            && sku1.brand.equalsIgnoreCase(android.os.Build.MANUFACTURER)
                            && sku1.model.equalsIgnoreCase(android.os.Build.MODEL)) {
                            skuIndex = skuU + 1;
                        }

                        location.skus.put(skuU + 1, sku1);
                    }
                }

                // append QR campaign info elements
                if (locationJsonObj.has("QRCAMPAIGN") && !locationJsonObj.isNull("QRCAMPAIGN")) {
                    // QRCAMPAIGN names the fixture code and display code reserved for the QR
                    // campaign.
                    JSONObject QRCampaignJsonObj = locationJsonObj.getJSONObject("QRCAMPAIGN");

                    // store campaign data
                    PreferencesQR campQR = new PreferencesQR();
                    campQR.fixture = QRCampaignJsonObj.getString("FIXTURE");
                    campQR.display = QRCampaignJsonObj.getString("DISPLAY");

                    location.qr = campQR;
                }

                // append QR campaign ideal display set
                if (locationJsonObj.has("QRCAMPAIGN_JSON") && !locationJsonObj.isNull("QRCAMPAIGN_JSON")) {
                    // QRCAMPAIGN_JSON is parsed like PCAMPAIGN but is marked strict; below only
                    // its brand and model entries are used, to spot a compatible device already on
                    // the QR display.
                    ideal2JsonObj = locationJsonObj.getJSONObject("QRCAMPAIGN_JSON");

                    PreferencesIdeal campQR = new PreferencesIdeal();
                    campQR.strict = true;

                    // parse fixtures
                    campQR.fixtures = new ConcurrentHashMap<Integer, PreferencesIdealFixture>();
                    ideal2FixtureJsonArr = ideal2JsonObj.getJSONArray("FIXTURE");
                    for (int i = 0; i < ideal2FixtureJsonArr.length(); i++) {
                        idealFixtureJsonObj = ideal2FixtureJsonArr.getJSONObject(i);

                        PreferencesIdealFixture df = new PreferencesIdealFixture();
                        df.id = idealFixtureJsonObj.getInt("ID");
                        df.code = idealFixtureJsonObj.getString("CODE");
                        df.name = idealFixtureJsonObj.getString("NAME");
                        df.description = "";

                        // iterate through displays available in this fixture
                        df.displays = new ConcurrentHashMap<Integer, PreferencesIdealDisplay>();
                        ideal2DisplayJsonArr = idealFixtureJsonObj.getJSONArray("DISPLAY");
                        for (int j = 0; j < ideal2DisplayJsonArr.length(); j++) {
                            idealDisplayJsonObj = ideal2DisplayJsonArr.getJSONObject(j);

                            PreferencesIdealDisplay dd = new PreferencesIdealDisplay();
                            dd.id = idealDisplayJsonObj.getInt("ID");
                            dd.type = (byte)idealDisplayJsonObj.getInt("TYPE");
                            dd.tag = (String) idealDisplayJsonObj.get("TAG");
                            dd.manufacturer = (String) idealDisplayJsonObj.get("MANUFACTURER");
                            dd.model = (String) idealDisplayJsonObj.get("MODEL");
                            dd.code = (String) idealDisplayJsonObj.get("CODE");
                            dd.name = (String) idealDisplayJsonObj.get("NAME");
                            dd.modelname = "";
                            dd.description = "";

                            df.displays.put(dd.id, dd);
                        }

                        // save fixture in PreferencesIdealFixture list
                        campQR.fixtures.put(df.id, df);
                    }

                    // parse remote displays
                    campQR.remoteds = new ConcurrentHashMap<Integer, PreferencesIdealRemoteDS>();
                    ideal2RemotedJsonArr = ideal2JsonObj.getJSONArray("REMOTEDS");
                    for (int i = 0; i < ideal2RemotedJsonArr.length(); i++) {
                        idealRemotedJsonObj = ideal2RemotedJsonArr.getJSONObject(i);

                        PreferencesIdealRemoteDS rd = new PreferencesIdealRemoteDS();
                        rd.id = idealRemotedJsonObj.getInt("ID");
                        rd.tag = (String) idealRemotedJsonObj.get("TAG");
                        rd.manufacturer = (String) idealRemotedJsonObj.get("MANUFACTURER");
                        rd.model = (String) idealRemotedJsonObj.get("MODEL");
                        rd.code = (String) idealRemotedJsonObj.get("CODE");
                        rd.name = (String) idealRemotedJsonObj.get("NAME");
                        rd.description = "";

                        campQR.remoteds.put(rd.id, rd);
                    }

                    location.qrcampaign = campQR;
                }

                // append PCAMPAIGN info elements
                if (locationJsonObj.has("PCAMPAIGN") && !locationJsonObj.isNull("PCAMPAIGN")) {
                    // PCAMPAIGN lists an ideal brand and model per slot; STRICT comes from the
                    // reply and, when true, turns off the brand-based slot search below.
                    idealJsonObj = locationJsonObj.getJSONObject("PCAMPAIGN");

                    PreferencesIdeal campQR = new PreferencesIdeal();
                    campQR.strict = idealJsonObj.getBoolean("STRICT");

                    // parse fixtures
                    campQR.fixtures = new ConcurrentHashMap<Integer, PreferencesIdealFixture>();
                    idealFixtureJsonArr = idealJsonObj.getJSONArray("FIXTURE");
                    for (int i = 0; i < idealFixtureJsonArr.length(); i++) {
                        idealFixtureJsonObj = idealFixtureJsonArr.getJSONObject(i);

                        PreferencesIdealFixture df = new PreferencesIdealFixture();
                        df.id = idealFixtureJsonObj.getInt("ID");
                        df.code = idealFixtureJsonObj.getString("CODE");
                        df.name = idealFixtureJsonObj.getString("NAME");
                        df.description = "";

                        // iterate through displays available in this fixture
                        df.displays = new ConcurrentHashMap<Integer, PreferencesIdealDisplay>();
                        idealDisplayJsonArr = idealFixtureJsonObj.getJSONArray("DISPLAY");
                        for (int j = 0; j < idealDisplayJsonArr.length(); j++) {
                            idealDisplayJsonObj = idealDisplayJsonArr.getJSONObject(j);

                            PreferencesIdealDisplay dd = new PreferencesIdealDisplay();
                            dd.id = idealDisplayJsonObj.getInt("ID");
                            dd.type = (byte)idealDisplayJsonObj.getInt("TYPE");
                            dd.tag = (String) idealDisplayJsonObj.get("TAG");
                            dd.manufacturer = (String) idealDisplayJsonObj.get("MANUFACTURER");
                            dd.model = (String) idealDisplayJsonObj.get("MODEL");
                            dd.code = (String) idealDisplayJsonObj.get("CODE");
                            dd.name = (String) idealDisplayJsonObj.get("NAME");
                            dd.modelname = "";
                            dd.description = "";

                            df.displays.put(dd.id, dd);
                        }

                        // save fixture in PreferencesIdealFixture list
                        campQR.fixtures.put(df.id, df);
                    }

                    // parse remote displays
                    campQR.remoteds = new ConcurrentHashMap<Integer, PreferencesIdealRemoteDS>();
                    idealRemotedJsonArr = idealJsonObj.getJSONArray("REMOTEDS");
                    for (int i = 0; i < idealRemotedJsonArr.length(); i++) {
                        idealRemotedJsonObj = idealRemotedJsonArr.getJSONObject(i);

                        PreferencesIdealRemoteDS rd = new PreferencesIdealRemoteDS();
                        rd.id = idealRemotedJsonObj.getInt("ID");
                        rd.tag = (String) idealRemotedJsonObj.get("TAG");
                        rd.manufacturer = (String) idealRemotedJsonObj.get("MANUFACTURER");
                        rd.model = (String) idealRemotedJsonObj.get("MODEL");
                        rd.code = (String) idealRemotedJsonObj.get("CODE");
                        rd.name = (String) idealRemotedJsonObj.get("NAME");
                        rd.description = "";

                        campQR.remoteds.put(rd.id, rd);
                    }

                    location.ideal = campQR;
                }

                // store assigned DDS
                if (locationJsonObj.has("DDS") && !locationJsonObj.isNull("DDS")) {
                    // DDS and PERMISSIONS are optional; they are passed to DeviceConfig only when
                    // enrolment_update succeeds.
                    location.dds = locationJsonObj.getInt("DDS");
                }

                // store assigned DDS permissions
                if (locationJsonObj.has("PERMISSIONS") && !locationJsonObj.isNull("PERMISSIONS")) {
                    location.permissions = locationJsonObj.getString("PERMISSIONS");
                }

                // Published to the field only after parsing succeeded, so a parse failure leaves
                // the previous value until the final catch clears it.
                this.location = location;

                // enrolment_info succeeded: store e-code hash
                if (locationJsonObj.has("ECODE_HASH") && !locationJsonObj.isNull("ECODE_HASH")) {
                    // The e-code hash from enrolment_info is stored at once and cleared when
                    // absent; enrolment_update overwrites it again on success.
                    DeviceConfig.setEcodeHash(locationJsonObj.getString("ECODE_HASH"));
                } else {
                    DeviceConfig.setEcodeHash("");
                }

                // retrieve configured device information (if any)
                int oLocationId      = DeviceConfig.getLocationId();
                int oFixtureId       = DeviceConfig.getFixtureId();
                int oDisplayId       = DeviceConfig.getPositionId();

                // candidate indexes (in sorted key order) found by configuration or suffix
                int preFixtureIndex = -1, preDisplayIndex = -1;
                // selected indexes (in sorted key order)
                int selFixtureIndex = -1, selDisplayIndex = -1;
                // cFound: a display is selected for automatic enrolment
                // cEquiv: QR display already holds a device compatible with the QR campaign
                // cSlot: single fixture display matched by MAC address or blank slot
                boolean cFound = false, cEquiv = false, cSlot = false;

                // In case we are reconfiguring same deploy check for current location and devices available
                if (!deviceSelected && location.id == oLocationId) {
                    // Regular request at the enrolled location: finds the saved fixture and
                    // display by their positions in ascending id order. This only preselects and
                    // never sets cFound, so no automatic update follows from it alone.
                    fixtures2 = new ArrayList<Integer>(location.fixtures.keySet());
                    Collections.sort(fixtures2);
                    for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                        fixture2 = location.fixtures.get(fixtures2.get(cFixture));

                        // retrieve saved fixture
                        if (fixture2.id == oFixtureId) {
                            preFixtureIndex = cFixture;
                            retryCount = fixture2.id;

                            // retrieve display linked to a POSITION_ID
                            List<Integer> displays2 = new ArrayList<Integer>(fixture2.displays.keySet());
                            Collections.sort(displays2);
                            for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                                display2 = fixture2.displays.get(displays2.get(cDisplay));

                                if (cDisplay == 0)
                                    attemptCount = display2.id;

                                if (display2.id == oDisplayId) {
                                    preDisplayIndex = cDisplay;
                                    attemptCount = display2.id;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                else if (!enrolmentCode.isEmpty() && !codeSuffix.isEmpty()) {
                    // pre-selected display from provided code suffix
                    fixtures2 = new ArrayList<Integer>(location.fixtures.keySet());
                    Collections.sort(fixtures2);
                    for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                        fixture2 = location.fixtures.get(fixtures2.get(cFixture));

                        // retrieve display linked to a DISPLAY_ID
                        List<Integer> displays2 = new ArrayList<Integer>(fixture2.displays.keySet());
                        Collections.sort(displays2);
                        for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                            display2 = fixture2.displays.get(displays2.get(cDisplay));

                            // Formatting with %s gives the id's decimal text, so a suffix with
                            // leading zeros such as 042 does not match display 42.
                            if (String.format("%s", display2.id).equals(codeSuffix)) {
                                preFixtureIndex = cFixture;
                                preDisplayIndex = cDisplay;
                                cFound = true;
                                break;
                            }
                        }

                        if (cFound)
                            break;
                    }
                }

                selDisplayIndex = preDisplayIndex;

                // display marked for the QR campaign
                if (deviceSelected == false && cFound == false && DeviceConfig.isLocationConfigured() == false && location.qr != null) {
                    // Unconfigured regular device without a match: the fixture whose code equals
                    // the QR fixture code ignoring case, and in it the display whose code equals
                    // the QR display code exactly, is chosen. Only the first matching fixture is
                    // searched.
                    fixtures2 = new ArrayList<Integer>(location.fixtures.keySet());
                    Collections.sort(fixtures2);
                    for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                        fixture2 = location.fixtures.get(fixtures2.get(cFixture));

                        // retrieve fixture marked for QR campaign
                        if (fixture2.code.equalsIgnoreCase(location.qr.fixture)) {
                            // retrieve display marked for QR campaign
                            List<Integer> displays2 = new ArrayList<Integer>(fixture2.displays.keySet());
                            Collections.sort(displays2);
                            for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                                display2 = fixture2.displays.get(displays2.get(cDisplay));

                                if (display2.code.equals(location.qr.display)) {
                                    // Only a display already holding a real device is checked; if
                                    // its brand and model appear in the QR campaign, cEquiv leads
                                    // to a warning instead of silent enrolment, while a blank QR
                                    // display is enrolled without it.
                                    if (display2.mac.isEmpty() == false && display2.mac.equals("000000000000") == false && location.qrcampaign != null) {
                                        // check for compatible display mark
                                        for (PreferencesIdealFixture sO : location.qrcampaign.fixtures.values()) {
                                            for (PreferencesIdealDisplay dA : sO.displays.values()) {
                                                if (dA.manufacturer.isEmpty() || dA.model.isEmpty())
                                                    continue;
                                                if (dA.manufacturer.equalsIgnoreCase(display2.manufacturer) && dA.model.equalsIgnoreCase(display2.model)) {
                                                    cEquiv = true;
                                                    break;
                                                }
                                            }
                                            if (cEquiv == true)
                                                break;
                                        }
                                    }

                                    preFixtureIndex = cFixture;
                                    selDisplayIndex = cDisplay;
                                    cFound = true;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }

                // PCAMPAIGN ideal display set
                if (deviceSelected == false && cFound == false && DeviceConfig.isLocationConfigured() == false && location.ideal != null) {
                    // ideal fixture and display ids matching this device
                    int idealFixtureId = 0, idealDisplayId = 0;

                    // Same preconditions with a PCAMPAIGN: first records the ideal slot for this
                    // brand and model, if any, and a lower-cased map from each brand to its listed
                    // models.
                    LinkedHashMap<String, List<String>> idealModels = new LinkedHashMap<String, List<String>>();

                    // parse ideal display sets
                    for (PreferencesIdealFixture sO : location.ideal.fixtures.values()) {
                        for (PreferencesIdealDisplay dA : sO.displays.values()) {
                            if (dA.manufacturer.isEmpty() || dA.model.isEmpty())
                                continue;

                            // The first ideal display with this brand and model, ignoring case,
                            // gives the ideal ids; the map is filled from every entry with both
                            // fields set.
                            if (idealFixtureId == 0 && idealDisplayId == 0) {
                                if (dA.manufacturer.equalsIgnoreCase(android.os.Build.MANUFACTURER) && dA.model.equalsIgnoreCase(android.os.Build.MODEL)) {
                                    idealFixtureId = sO.id;
                                    idealDisplayId = dA.id;
                                }
                            }

                            // manage brand models relation
                            String modelKey = dA.model.toLowerCase(), manufKey = dA.manufacturer.toLowerCase();
                            List<String> valItems = idealModels.get(manufKey);
                            if (valItems != null) {
                                if (valItems.contains(modelKey) == false)
                                    valItems.add(modelKey);
                            }
                            else {
                                valItems = new LinkedList<String>();
                                valItems.add(modelKey);
                                idealModels.put(manufKey, valItems);
                            }
                        }
                    }

                    // Runs only when this device is listed and the campaign is not strict. If some
                    // display already holds a device of this brand and model the blank-slot choice
                    // is dropped; otherwise the first blank slot in id order is taken. Failing
                    // both, the first display whose brand and model are not in the campaign list
                    // is used.
                    if (idealFixtureId > 0 && idealDisplayId > 0 && location.ideal.strict == false) {
                        fixtures2 = new ArrayList<Integer>(location.fixtures.keySet());
                        Collections.sort(fixtures2);

                        boolean cMatched = false, cBlank = false;

                        // stop at a display already assigned to this brand and model, remember first blank MAC address slot
                        for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                            fixture2 = location.fixtures.get(fixtures2.get(cFixture));

                            // retrieve displays assigned for this fixture
                            List<Integer> displays2 = new ArrayList<Integer>(fixture2.displays.keySet());
                            Collections.sort(displays2);
                            for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                                display2 = fixture2.displays.get(displays2.get(cDisplay));

                                if (display2.mac.isEmpty() == false && display2.mac.equals("000000000000") == false
                                    && display2.manufacturer.equalsIgnoreCase(android.os.Build.MANUFACTURER)
                                    && display2.model.equalsIgnoreCase(android.os.Build.MODEL)) {
                                    cMatched = true; break;
                                }
                                // The first blank slot is kept while scanning continues, because a
                                // later display may still match this brand and model and cancel
                                // it.
                                if (cBlank == false && (display2.mac.isEmpty() || display2.mac.equals("000000000000"))) {
                                    preFixtureIndex = cFixture;
                                    selDisplayIndex = cDisplay;
                                    cBlank = true;
                                    cFound = true;
                                }
                            }
                            if (cMatched)
                                break;
                        }

                        // When matched, selFixtureIndex is not copied from preFixtureIndex, so it
                        // stays -1 unless the fallback search below sets it.
                        if (cMatched) {
                            selDisplayIndex = -1;
                            cFound = false;
                        }
                        else {
                            selFixtureIndex = preFixtureIndex;
                        }

                        // take the first display whose brand and model are not in the PCAMPAIGN list
                        if (cFound == false) {
                            for (cFixture = 0; cFixture < fixtures2.size(); ++cFixture) {
                                fixture2 = location.fixtures.get(fixtures2.get(cFixture));

                                List<Integer> displays2 = new ArrayList<Integer>(fixture2.displays.keySet());
                                Collections.sort(displays2);
                                for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                                    display2 = fixture2.displays.get(displays2.get(cDisplay));

                                    List<String> values2 = idealModels.get(display2.manufacturer.toLowerCase());
                                    // A display whose brand is absent from the map or whose model
                                    // is not listed for that brand is taken, e.g. a slot holding
                                    // another brand's device.
                                    if (values2 == null || !values2.contains(display2.model.toLowerCase())) {
                                        selFixtureIndex = cFixture;
                                        selDisplayIndex = cDisplay;
                                        cFound = true;
                                        break;
                                    }
                                }
                                if (cFound)
                                    break;
                            }
                        }
                    }
                    else {
                        // Strict campaigns and unlisted devices keep the preselected fixture; the
                        // QR and suffix cases reach the same assignment through the outer else.
                        selFixtureIndex = preFixtureIndex;
                    }
                }
                else {
                    selFixtureIndex = preFixtureIndex;
                }

                // auto select first fixture from available list
                if (selFixtureIndex < 0 && location.fixtures.size() == 1) {
                    retryCount = location.fixtures.elements().nextElement().id;
                    selFixtureIndex = 0;
                }

                // single fixture: select display by MAC address, otherwise first blank slot
                if (selDisplayIndex < 0 && location.fixtures.size() == 1) {
                    fixture1 = location.fixtures.values().iterator().next();

                    if (fixture1.displays.size() == 1) {
                        // get single available display from single available fixture
                        attemptCount = location.fixtures.elements().nextElement().displays.elements().nextElement().id;
                        selDisplayIndex = 0;
                        cFound = true;
                    }
                    else {
                        List<Integer> displays2 = new ArrayList<Integer>(fixture1.displays.keySet());
                        Collections.sort(displays2);

                        // get the MAC address in real time
                        String mac = DeviceConfig.getScid();

                        int macIndex = -1;
                        // check for available mac in the displays array
                        for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                            display1 = fixture1.displays.get(displays2.get(cDisplay));

                            // store first configurable position in case we have no saved assignment for specified MAC address
                            if (cDisplay == 0)
                                attemptCount = display1.id;

                            // in case we have a saved assignment for specified MAC address already
                            if (display1.mac.equals(mac)) {
                                attemptCount = display1.id;
                                macIndex = cDisplay;
                                cSlot = true;
                                cFound = true;
                                break;
                            }
                        }

                        if (macIndex >= 0) {
                            selDisplayIndex = macIndex;
                        }
                        else {
                            // in case we do not have a saved assignment for specified MAC address, check for first blank slot
                            for (cDisplay = 0; cDisplay < displays2.size(); ++cDisplay) {
                                display1 = fixture1.displays.get(displays2.get(cDisplay));

                                if (display1.mac.isEmpty() || display1.mac.equals("000000000000")) {
                                    attemptCount = display1.id;
                                    selDisplayIndex = cDisplay;
                                    cSlot = true;
                                    cFound = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // automatic enrolment unless the user declined it
                if (cFound && declinedAuto == false) {
                    // A QR display with a compatible device shows EnrolmentWarningDialog, and a
                    // slot found by SCID or blank shows the yes/no dialog; either answer replays
                    // validation with acceptedAuto or declinedAuto set. The else branch performs
                    // the update.
                    if (cEquiv && acceptedAuto == false) {
                        // get selected display from configured list
                        List<Integer> fixtures3 = new ArrayList<Integer>(location.fixtures.keySet());
                        Collections.sort(fixtures3);
                        fixture2 = location.fixtures.get(fixtures3.get(selFixtureIndex));

                        List<Integer> displays4 = new ArrayList<Integer>(fixture2.displays.keySet());
                        Collections.sort(displays4);
                        display2 = fixture2.displays.get(displays4.get(selDisplayIndex));

                        // display warning dialog
                        runOnUiThread(new EnrolmentWarningDialog(EnrolmentActivity.this, display2));
                    }
                    else if (cSlot && acceptedAuto == false) {
                        runOnUiThread(() -> {
                            showAutoEnrolDialog();
                        });
                    }
                    else {
                        acceptedAuto = false;

                        // wait for settings loader to fetch MAC address
                        String mac = ""; int m = 0;
                        // Polls up to 10 times, 500 ms apart, about 5 seconds in all; an interrupt
                        // ends the wait early. An empty result throws Cannot read MAC address into
                        // the final catch.
                        while (m < 10) {
                            mac = DeviceConfig.getScid();
                            if (mac != null && mac.isEmpty() == false)
                                break;
                            try {
                                Thread.sleep(500); ++m;
                            } catch (Exception e) {
                                break;
                            }
                        }

                        if (mac.isEmpty() == false) {
                            // get selected display from configured list
                            fixture2 = null;
                            // Falls back to enumeration order when an index is missing; a missing
                            // display index also replaces the fixture with the first enumerated
                            // one, so fixture2 and display2 stay within the same fixture.
                            if (selFixtureIndex >= 0) {
                                List<Integer> fixtures3 = new ArrayList<Integer>(location.fixtures.keySet());
                                Collections.sort(fixtures3);
                                fixture2 = location.fixtures.get(fixtures3.get(selFixtureIndex));
                            }
                            if (fixture2 == null)
                                fixture2 = location.fixtures.elements().nextElement();

                            display2 = null;
                            if (selDisplayIndex >= 0) {
                                List<Integer> displays4 = new ArrayList<Integer>(fixture2.displays.keySet());
                                Collections.sort(displays4);
                                display2 = fixture2.displays.get(displays4.get(selDisplayIndex));
                            }
                            if (display2 == null) {
                                fixture2 = location.fixtures.elements().nextElement();
                                display2 = fixture2.displays.elements().nextElement();
                            }

                            // create scheduled enrolment if case
                            schedScheduled = null;
                            // A scheduled request adds an entry for the display instead of
                            // overwriting it; both branches take sku and tag from the first SKU
                            // whose model and brand match this device and skip entries that throw.
                            if (deviceSelected) {
                                // append new display
                                schedScheduled = new PreferencesScheduled();
                                schedScheduled.id = 0;
                                schedScheduled.displayid = display2.id;
                                schedScheduled.type = 1;
                                schedScheduled.mac = mac;
                                schedScheduled.manufacturer = android.os.Build.MANUFACTURER;
                                schedScheduled.model = android.os.Build.MODEL;
                                schedScheduled.tag = "";
                                schedScheduled.sku = "";
                                schedScheduled.code = display2.code;
                                schedScheduled.name = display2.name;
                                if (this.location.skus.size() > 0) {
                                    for (PreferencesSKU sO : this.location.skus.values()) {
                                        try {
                                            if (sO.model.isEmpty() == false && sO.brand.equalsIgnoreCase(android.os.Build.MANUFACTURER)
                                                    && sO.model.equalsIgnoreCase(android.os.Build.MODEL)) {
                                                schedScheduled.sku = sO.sku;
                                                schedScheduled.tag = sO.name;
                                                break;
                                            }
                                        } catch (Exception e) { }
                                    }
                                }
                            }
                            else {
                                // dump device information onto display variable
                                display2.type = 1;
                                display2.mac = mac;
                                display2.manufacturer = android.os.Build.MANUFACTURER;
                                display2.model = android.os.Build.MODEL;
                                display2.tag = "";
                                display2.sku = "";
                                if (this.location.skus.size() > 0) {
                                    for (PreferencesSKU sO : this.location.skus.values()) {
                                        try {
                                            if (sO.model.isEmpty() == false && sO.brand.equalsIgnoreCase(android.os.Build.MANUFACTURER)
                                                    && sO.model.equalsIgnoreCase(android.os.Build.MODEL)) {
                                                display2.sku = sO.sku;
                                                display2.tag = sO.name;
                                                break;
                                            }
                                        } catch (Exception e) { }
                                    }
                                }
                            }

                            // replace display mac addresses existing in current location
                            for (PreferencesFixture s1 : this.location.fixtures.values()) {
                                for (net.pelrevex.display4.data.PreferencesDisplay d1 : s1.displays.values()) {
                                    if (deviceSelected == false && d1.id == display2.id)
                                        continue;
                                    if (d1.mac.isEmpty() || d1.mac.equals("000000000000") || d1.mac.equals(mac) == false)
                                        continue;

                                    s1.displays.get(d1.id).mac = "000000000000";
                                    s1.displays.get(d1.id).model = "";
                                    s1.displays.get(d1.id).manufacturer = "";
                                    s1.displays.get(d1.id).tag = "";
                                    s1.displays.get(d1.id).type = 0;
                                    s1.displays.get(d1.id).sku = "";
                                }

                                for (PreferencesDisplayDS d2 : s1.displayds.values()) {
                                    if (d2.mac.isEmpty() || d2.mac.equals("000000000000") || d2.mac.equals(mac) == false)
                                        continue;

                                    s1.displayds.remove(d2.id);
                                }

                                for (PreferencesScheduled d3 : s1.scheduled.values()) {
                                    if (schedScheduled != null && d3.displayid == schedScheduled.displayid)
                                        s1.scheduled.remove(d3.id);
                                    else if (d3.mac.isEmpty() == false && d3.mac.equals("000000000000") == false && d3.mac.equals(mac) == true)
                                        s1.scheduled.remove(d3.id);
                                }
                            }

                            // remote displays behave the same
                            for (PreferencesRemoteDS s1 : this.location.remoteds.values()) {
                                if (s1.mac.isEmpty() == false && s1.mac.equals("000000000000") == false && s1.mac.equals(mac) == true) {
                                    this.location.remoteds.get(s1.id).mac = "000000000000";
                                    this.location.remoteds.get(s1.id).model = "";
                                    this.location.remoteds.get(s1.id).manufacturer = "";
                                    this.location.remoteds.get(s1.id).tag = "";
                                }
                            }

                            // controllers behave the same
                            for (net.pelrevex.display4.manager.PreferencesController s1 : this.location.controllers.values()) {
                                if (s1.mac.isEmpty() == false && s1.mac.equals("000000000000") == false && s1.mac.equals(mac) == true) {
                                    this.location.controllers.get(s1.id).mac = "000000000000";
                                    this.location.controllers.get(s1.id).model = "";
                                    this.location.controllers.get(s1.id).manufacturer = "";
                                    this.location.controllers.get(s1.id).tag = "";
                                }
                            }

                            // append new display
                            if (deviceSelected == true)
                                this.location.fixtures.get(fixture2.id).scheduled.put(0, schedScheduled);

                            // increase version value to commit changes directly to backend
                            if (this.location.version == this.location.version_curr)
                                this.location.version_curr = this.location.version_curr + 1;

                            try {
                                // Builds the enrolment_update body with the same code, debug and
                                // scheduled flags, boot count and dds, plus the edited location
                                // with both version numbers; fixture and display codes and names
                                // are not sent.
                                if (enrolmentCode.startsWith("2"))
                                    DeviceConfig.setScDeploymentLocation("us");
                                else
                                    DeviceConfig.setScDeploymentLocation("ca");

                                PreferencesManager.getInstance();
                                PreferencesManager.resetInstance();

                                requestJsonObj = new JSONObject();
                                requestJsonObj.put("ENROLMENTCODE", enrolmentCode);
                                requestJsonObj.put("DEBUG", DeviceConfig.getDebugMode());
                                requestJsonObj.put("SCHEDULED", deviceSelected);

                                // boot counter, 0 when unavailable
                                bootCounter = 0;
                                try {
                                    bootCounter = Settings.Global.getInt(TheApp.getInstance2().getContentResolver(), Settings.Global.BOOT_COUNT);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                requestJsonObj.put("BOOTCOUNT", bootCounter);

                                requestJsonObj.put("dds", SettingsLoaderService.getStatusCode());

                                // store location in json
                                locationJsonObj = new JSONObject();
                                // VER and VERCURR travel together, so the server sees the pending
                                // version step.
                                locationJsonObj.put("VER", this.location.version);
                                locationJsonObj.put("VERCURR", this.location.version_curr);
                                locationJsonObj.put("ID", this.location.id);

                                // iterate through all fixtures
                                fixtureJsonArr = new JSONArray();
                                // Every fixture is sent with all its displays, DS displays and
                                // scheduled entries, not only the changed slot.
                                for (Map.Entry<Integer, PreferencesFixture> entry : this.location.fixtures.entrySet()) {
                                    PreferencesFixture s1 = entry.getValue();

                                    fixtureJsonObj = new JSONObject();
                                    fixtureJsonObj.put("ID", s1.id);

                                    // iterate through all displays
                                    displayJsonArr = new JSONArray();
                                    for (Map.Entry<Integer, net.pelrevex.display4.data.PreferencesDisplay> eA : s1.displays.entrySet()) {
                                        net.pelrevex.display4.data.PreferencesDisplay d1 = eA.getValue();

                                        displayJsonObj = new JSONObject();
                                        displayJsonObj.put("ID", d1.id);
                                        displayJsonObj.put("TAG", d1.tag);
                                        displayJsonObj.put("MANUFACTURER", d1.manufacturer);
                                        displayJsonObj.put("MODEL", d1.model);
                                        displayJsonObj.put("MAC", d1.mac);
                                        displayJsonObj.put("TYPE", d1.type);
                                        displayJsonObj.put("SKU", d1.sku);
                                        displayJsonObj.put("POLICY_ID", d1.policy_id);

                                        displayJsonArr.put(displayJsonObj);
                                    }
                                    fixtureJsonObj.put("DISPLAY", displayJsonArr);

                                    // iterate through all DS displays
                                    displayDSJsonArr = new JSONArray();
                                    for (Map.Entry<Integer, PreferencesDisplayDS> eA : s1.displayds.entrySet()) {
                                        displayDS1 = eA.getValue();

                                        displayDSJsonObj = new JSONObject();
                                        displayDSJsonObj.put("ID", displayDS1.id);
                                        displayDSJsonObj.put("TAG", displayDS1.tag);
                                        displayDSJsonObj.put("MANUFACTURER", displayDS1.manufacturer);
                                        displayDSJsonObj.put("MODEL", displayDS1.model);
                                        displayDSJsonObj.put("MAC", displayDS1.mac);
                                        displayDSJsonObj.put("DISPLAYID", displayDS1.displayid);

                                        displayDSJsonArr.put(displayDSJsonObj);
                                    }
                                    fixtureJsonObj.put("DISPLAYDS", displayDSJsonArr);

                                    // iterate through all scheduled entries of current fixture
                                    schedJsonArr = new JSONArray();
                                    for (Map.Entry<Integer, PreferencesScheduled> eA : s1.scheduled.entrySet()) {
                                        sched1 = eA.getValue();

                                        schedJsonObj = new JSONObject();
                                        schedJsonObj.put("ID", sched1.id);
                                        schedJsonObj.put("TAG", sched1.tag);
                                        schedJsonObj.put("MANUFACTURER", sched1.manufacturer);
                                        schedJsonObj.put("MODEL", sched1.model);
                                        schedJsonObj.put("MAC", sched1.mac);
                                        schedJsonObj.put("DISPLAYID", sched1.displayid);
                                        schedJsonObj.put("TYPE", sched1.type);
                                        schedJsonObj.put("SKU", sched1.sku);

                                        schedJsonArr.put(schedJsonObj);
                                    }
                                    fixtureJsonObj.put("SCHEDULED", schedJsonArr);

                                    // encapsulate fixture data into an array
                                    fixtureJsonArr.put(fixtureJsonObj);
                                }
                                locationJsonObj.put("FIXTURE", fixtureJsonArr);

                                // iterate through all remote displays
                                locationJsonArr = new JSONArray();
                                for (PreferencesRemoteDS s1 : this.location.remoteds.values()) {
                                    fixtureJsonObj = new JSONObject();
                                    fixtureJsonObj.put("ID", s1.id);
                                    fixtureJsonObj.put("TAG", s1.tag);
                                    fixtureJsonObj.put("MANUFACTURER", s1.manufacturer);
                                    fixtureJsonObj.put("MODEL", s1.model);
                                    fixtureJsonObj.put("MAC", s1.mac);

                                    // iterate through all existing displays
                                    displayJsonArr = new JSONArray();
                                    for (net.pelrevex.display4.data.PreferencesDisplay d1 : s1.displays.values()) {
                                        displayJsonObj = new JSONObject();
                                        displayJsonObj.put("ID", d1.id);

                                        displayJsonArr.put(displayJsonObj);
                                    }
                                    fixtureJsonObj.put("DISPLAY", displayJsonArr);

                                    // encapsulate remote display data into an array
                                    locationJsonArr.put(fixtureJsonObj);
                                }
                                locationJsonObj.put("REMOTEDS", locationJsonArr);

                                // iterate through existing controllers
                                locationJsonArr = new JSONArray();
                                for (net.pelrevex.display4.manager.PreferencesController s1 : this.location.controllers.values()) {
                                    fixtureJsonObj = new JSONObject();
                                    fixtureJsonObj.put("ID", s1.id);
                                    fixtureJsonObj.put("TAG", s1.tag);
                                    fixtureJsonObj.put("MANUFACTURER", s1.manufacturer);
                                    fixtureJsonObj.put("MODEL", s1.model);
                                    fixtureJsonObj.put("MAC", s1.mac);

                                    locationJsonArr.put(fixtureJsonObj);
                                }
                                locationJsonObj.put("CONTROLLER", locationJsonArr);

                                // iterate through existing sensor pads
                                locationJsonArr = new JSONArray();
                                for (net.pelrevex.display4.manager.PreferencesSensorPad sp : this.location.sensorpads.values()) {
                                    fixtureJsonObj = new JSONObject();
                                    fixtureJsonObj.put("ID", sp.id);
                                    fixtureJsonObj.put("DISPLAYID", sp.displayID);
                                    fixtureJsonObj.put("FIXTUREID", sp.fixtureID);
                                    fixtureJsonObj.put("SCID", sp.SCID);
                                    fixtureJsonObj.put("CTLSCID", sp.ctlSCID);

                                    locationJsonArr.put(fixtureJsonObj);
                                }
                                locationJsonObj.put("SENSORPAD", locationJsonArr);

                                locationJsonArr = new JSONArray();
                                locationJsonArr.put(locationJsonObj);
                                requestJsonObj.put("LOCATION", locationJsonArr);

                                request = requestJsonObj.toString();

                                // Statistics now go to entry 1001; clearing stat first keeps a
                                // failed lookup from counting into the enrolment_info entry.
                                stat = null;
                                try {
                                    // statistics entry of the enrolment_update API
                                    stats = PreferencesManager.getInstance().getExtraCampaigns();
                                    if((stat = stats.get(1001)) == null) {
                                        stat = new ApiStats();
                                        stat.id = 1001;
                                        stats.put(1001, stat);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                pm = PreferencesManager.getInstance();
                                int nrOfHosts = pm.getHostCount();
                                try {
                                    Log.e("ENROLL", "Calling enrolment_update API, " + nrOfHosts + " hosts");
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Hosts in order: ");
                                    for (int i = 0; i < nrOfHosts; ++i) {
                                        if (i > 0)
                                            sb.append(", ");
                                        sb.append(pm.getHost(i));
                                    }
                                    Log.e("ENROLL", sb.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // cleared so that when no host answers, the check below fails instead of reading the enrolment_info reply
                                responseJsonObj = null;
                                // Same host walk as for enrolment_info, with results counted in
                                // entry 1001.
                                for (int h = 0; h < nrOfHosts; ++h) {
                                    long tS1 = System.currentTimeMillis();

                                    // execute HTTP request
                                    String requestResult = NetworkHelper.httpPost(pm.buildUrl(h, "pelrevex/api/?_op=enrolment_update"), request.getBytes());
                                    // treat response
                                    if (requestResult == null) {
                                        if (stat != null)
                                            ++stat.emptyCount;
                                        // connectivity error
                                        try {
                                            Log.e("ENROLL", "Host " + pm.getHost(h) + " at index " + (h + 1) + " is unreachable");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        continue;
                                    }
                                    long duration1 = System.currentTimeMillis() - tS1;
                                    // responses that are not JSON count as errors
                                    try {
                                        responseJsonObj = new JSONObject(requestResult);
                                        if (stat != null) {
                                            ++stat.successCount;
                                            if (duration1 > 0) {
                                                stat.lastSuccessTime = tS1;
                                                stat.lastLatency = duration1;
                                            }
                                        }
                                        // log simple host at index messages
                                        try {
                                            Log.e("ENROLL", "Host " + pm.getHost(h) + " at index " + (h + 1) + " returned JSON response");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    catch(Exception e) {
                                        if (stat != null)
                                            ++stat.errorCount;
                                        e.printStackTrace();
                                        // log simple host at index messages
                                        try {
                                            Log.e("ENROLL", "Host " + pm.getHost(h) + " at index " + (h + 1) + " generated response error");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        continue;
                                    }
                                    break;
                                }

                                // enrolment_update succeeded: adjust settings and resume application
                                if (responseJsonObj.getBoolean("SUCCESS")) {
                                    // in case enrolment was already configured, disarm state machine service
                                    if (DeviceConfig.isLocationConfigured()) {
                                        // A configured device is disarmed, its status saved and
                                        // the screen saver stopped before the new assignment
                                        // replaces the stored one.
                                        StateMachineService.setArmed(false);

                                        DeviceConfig.saveDeviceStatus();

                                        StateMachineService.stopScreenSaver();
                                    }

                                    // store enrolment information data
                                    DeviceConfig.setHwEnrolmentCode(enrolmentCode);
                                    // The scheduled flag is persisted; onCreate reads it to decide
                                    // whether to refill and revalidate a stored code.
                                    DeviceConfig.setScheduledEnroll(deviceSelected);
                                    DeviceConfig.setDebugTime(System.currentTimeMillis());
                                    DeviceConfig.setDebugMode(true);

                                    // store location information data
                                    DeviceConfig.setLocationId(this.location.id);
                                    DeviceConfig.setLocationKey(this.location.key);
                                    DeviceConfig.setLocationCode(this.location.code);
                                    DeviceConfig.setLocationName(this.location.name);
                                    // The version the server reports wins; without VER the locally
                                    // bumped version_curr is stored.
                                    DeviceConfig.setLocationVer(responseJsonObj.optInt("VER", this.location.version_curr));

                                    // store fixture information data
                                    DeviceConfig.setFixtureId(this.location.fixtures.get(fixture2.id).id);
                                    // Ids, codes and names are read back through the location maps
                                    // using the fixture and display chosen above.
                                    DeviceConfig.setFixtureCode(this.location.fixtures.get(fixture2.id).code);
                                    DeviceConfig.setFixtureName(this.location.fixtures.get(fixture2.id).name);

                                    // store display information data
                                    DeviceConfig.setPositionId(this.location.fixtures.get(fixture2.id).displays.get(display2.id).id);
                                    DeviceConfig.setPositionSku(this.location.fixtures.get(fixture2.id).displays.get(display2.id).sku);
                                    DeviceConfig.setPositionCode(this.location.fixtures.get(fixture2.id).displays.get(display2.id).code);
                                    DeviceConfig.setPositionName(this.location.fixtures.get(fixture2.id).displays.get(display2.id).name);

                                    // assign DDS and its permissions
                                    DeviceConfig.setAssignDds(this.location.dds);
                                    // Missing permissions are stored as an empty string.
                                    DeviceConfig.setAssignPermissions((this.location.permissions != null) ? this.location.permissions : "");

                                    // store assigned e-code hash
                                    if (responseJsonObj.has("ECODE_HASH") && !responseJsonObj.isNull("ECODE_HASH")) {
                                        DeviceConfig.setEcodeHash(responseJsonObj.getString("ECODE_HASH"));
                                    } else {
                                        DeviceConfig.setEcodeHash("");
                                    }

                                    // store assigned manager hash
                                    if (responseJsonObj.has("MANAGER_HASH") && !responseJsonObj.isNull("MANAGER_HASH")) {
                                        // Without a manager hash any pending position tag is
                                        // dropped as well.
                                        DeviceConfig.setManagerHash(responseJsonObj.getString("MANAGER_HASH"));
                                    } else {
                                        DeviceConfig.setManagerHash("");
                                        DeviceConfig.setPositionTagTime(0);
                                        DeviceConfig.setPositionTag("");
                                    }

                                    // in case we performed regular enrolment operation update enrolment code accordingly
                                    if (deviceSelected == false) {
                                        // A regular enrolment clears the stored code and position
                                        // so the next start does not validate again; a scheduled
                                        // one keeps the code while the position stays as
                                        // validation stored it. The raw code becomes the assign
                                        // e-code in both cases.
                                        DeviceConfig.setEnrollmentCode("");
                                        DeviceConfig.setEPosition("");
                                    }
                                    else
                                        DeviceConfig.setEnrollmentCode(enrolmentCode);

                                    DeviceConfig.setAssignECode(enrolmentCode);

                                    // reset call times (enrolment procedure completed)
                                    DeviceConfig.setTimeBackendCall(0);
                                    DeviceConfig.setTimeStatisticsCall(0);
                                    DeviceConfig.setTimeDownuploadCall(0);
                                    DeviceConfig.setTimeStatisticsDCall(0);
                                    DeviceConfig.setTimeHeartbeatCall(0);

                                    // register a position tag set within the last 10 minutes
                                    if (DeviceConfig.getPositionTag().isEmpty() == false &&
                                            DeviceConfig.getPositionTagTime() > 0 && (System.currentTimeMillis() - DeviceConfig.getPositionTagTime()) < (10 * 60 * 1000 /* 10 min */)) {
                                        // Called with the e-code hash as payload and the location
                                        // id; the tag time is cleared only when registration
                                        // succeeds, so a failed attempt leaves the tag and its
                                        // time stored.
                                        if (enrolQrTag(DeviceConfig.getEcodeHash(), DeviceConfig.getPositionTag(), this.location.id)) {
                                            DeviceConfig.setPositionTagTime(0);
                                        }
                                    }

                                    // if provided store server TIMESTAMP
                                    if (responseJsonObj.has("TIMESTAMP") && !responseJsonObj.isNull("TIMESTAMP")) {
                                        // TIMESTAMP is in seconds and stored in milliseconds. A
                                        // configured device compares it with the local clock: a
                                        // gap of 15 minutes or more, e.g. server 10:00 against
                                        // local 10:20, either applies the server time on RDM
                                        // devices or raises the time warning; a smaller gap clears
                                        // the warning.
                                        DeviceConfig.setServerTime(responseJsonObj.getLong("TIMESTAMP") * 1000);

                                        if (DeviceConfig.isLocationConfigured()) {
                                            try {
                                                DeviceConfig.setServerTimeReceived(true);

                                                if (Math.abs(DeviceConfig.getServerTime() - System.currentTimeMillis()) >= 15 * 60 * 1000) {
                                                    // RDM devices on API level >= 28 apply the server time directly
                                                    if (DeviceConfig.getRdm() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                        StateMachineService.setRdmDelay(DeviceConfig.getServerTime());
                                                        DeviceConfig.setTimeOffset(0);

                                                        DeviceConfig.setServerTimeWarning(false);
                                                    }
                                                    else {
                                                        // toggle server time warning
                                                        DeviceConfig.setServerTimeWarning(true);
                                                    }
                                                }
                                                else
                                                    DeviceConfig.setServerTimeWarning(false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // enrolment completed: resume application
                                    runOnUiThread(new EnrolmentMainLauncher(EnrolmentActivity.this));
                                } else {
                                    // activation failed: display dialog
                                    runOnUiThread(new EnrolmentErrorDialog(EnrolmentActivity.this));
                                }
                            } catch (Exception e) {
                                // enrolment_update failed: display dialog
                                e.printStackTrace();
                                // An exception during the update clears the location and shows the
                                // update-failed task; the Cannot read MAC address exception is
                                // thrown outside this try and ends in the final catch instead.
                                this.location = null;
                                runOnUiThread(new EnrolmentUpdateFailedTask(EnrolmentActivity.this));
                            }
                        }
                        else throw new Exception("Cannot read MAC address");
                    }
                    // Each automatic branch returns here, whether it showed a dialog or ran the
                    // update.
                    return;
                }

                // Reaching the selection screen consumes a decline, so the next validation may
                // enrol automatically again.
                this.declinedAuto = false;

                // let the user select fixture, display and sku
                this.fixtureIndex = selFixtureIndex;
                this.displayIndex = selDisplayIndex;
                this.selectedDeviceIndex = skuIndex;

                runOnUiThread(new EnrolmentUiUpdateTask(this, fixturesOptionList, skuOptionList, location));
                runOnUiThread(new ScheduledEnrolmentUpdateTask(EnrolmentActivity.this));
                return;
            } else {
                // enrolment_info failed: display dialog
                runOnUiThread(new EnrolmentErrorCode2Task(EnrolmentActivity.this));
                return;
            }
        }
        catch(Exception e) {
            // Any exception, including no host answering, clears the location and the scheduled
            // flag before the code3 dialog.
            e.printStackTrace();
            this.location = null;
            deviceSelected = false;
        }

        // enrolment failed: display dialog
        runOnUiThread(new EnrolmentErrorCode3DialogTask(EnrolmentActivity.this));
    }

    /**
     * Keeps the view and listener so onDestroy can remove exactly this registration.
     */
    private void attachLayoutListener(View view) {
        observedView = view;
        layoutListener = this::onLayoutChanged;
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Runs on every global layout pass; only the name and code fields are scrolled back into view.
     */
    private void onLayoutChanged() {
        View v = getCurrentFocus();
        if (v == views.name || v == views.code) {
            scrollFocusedIntoView();
        }
    }

    private void scrollFocusedIntoView() {
        View v = getCurrentFocus();
        if (v == null) {
            return;
        }

        // Posted so the scroll request runs after the current layout pass has placed the view.
        v.post(() -> scrollRectToScreen(v));
    }

    private static void scrollRectToScreen(View v) {
        // Requests the view's whole bounds in its own coordinates, with immediate set so the
        // scroll is not animated.
        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        v.requestRectangleOnScreen(r, /*immediate=*/true);
    }

    /**
     * Scrolls so the view's bottom sits above the keyboard with an 8 dp margin; screen positions
     * make viewBottom a scroll-content coordinate. E.g. view 900 px below the scroller top,
     * scrollY 100, height 60 gives 1060; a 1200 px scroller with a 400 px keyboard shows up to
     * 900, so it scrolls by 160 plus 16 px at density 2, to 276.
     */
    private void ensureViewAbove(View v, NestedScrollView scroller, int kbHeight) {
        int[] viewLoc = new int[2];
        int[] scrollLoc = new int[2];
        v.getLocationOnScreen(viewLoc);
        scroller.getLocationOnScreen(scrollLoc);

        int viewBottom = (viewLoc[1] - scrollLoc[1]) + scroller.getScrollY() + v.getHeight();
        int visibleBottom = scroller.getScrollY() + scroller.getHeight() - kbHeight;

        if (viewBottom > visibleBottom) {
            int delta = viewBottom - visibleBottom;
            int margin = (int) (8 * getResources().getDisplayMetrics().density);
            scroller.smoothScrollTo(0, scroller.getScrollY() + delta + margin);
        }
    }

    private void applyWindowInsets(View root, NestedScrollView sv) {
        // Insets for the root view arrive in applyInsets, which also pads the scroll view for the
        // keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> applyInsets(sv, view, insets));
    }

    /**
     * Pads the root by the system bars and the scroll view's bottom by the keyboard height when it
     * is visible, 0 otherwise, so content can scroll above the keyboard. Returning CONSUMED keeps
     * child views from applying the same insets again.
     */
    private WindowInsetsCompat applyInsets(NestedScrollView sv, View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);

        if (sv != null) {
            int bottom = insets.isVisible(WindowInsetsCompat.Type.ime())
                    ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;

            sv.setPadding(sv.getPaddingLeft(),
                    sv.getPaddingTop(),
                    sv.getPaddingRight(),
                    bottom);

            if (bottom > 0) {
                View focused = getCurrentFocus();
                if (focused == views.name || focused == views.code) {
                    ensureViewAbove(focused, sv, bottom);
                }
            }
        }

        return WindowInsetsCompat.CONSUMED;
    }

    private void updateFixture(PreferencesFixture fx, int i) {
        // loadDisplays rebuilds the rows and clears the selection first, then i selects a row; an
        // index outside the list, e.g. -1, leaves none selected.
        deviceAdapter.loadDisplays(fx);
        deviceAdapter.setSelectedPosition(i);
        deviceAdapter.notifyDataSetChanged();

        fitListHeight(views.listPosition);
    }

    /**
     * Returns to the code-entry screen: drops the loaded location, the codes and the auto answers,
     * clears the stored code and position so onCreate will not validate them again, restores title
     * and layout visibility, and cancels pending arming.
     */
    private void resetState() {
        busy = false;
        if (activePopupMenu != null) {
            activePopupMenu.dismiss();
            activePopupMenu = null;
        }
        enrolmentCode = null;
        codeSuffix = null;
        deviceSelected = false;
        location = null;
        fixtureLoaded = false;
        declinedAuto = false;
        acceptedAuto = false;
        DeviceConfig.setEnrollmentCode("");
        DeviceConfig.setEPosition("");
        views.code.setText("");
        views.idTitleText.setText(R.string.ui_PelreVex_XP);
        views.titleBar.setBackgroundColor(MaterialColors.getColor(views.titleBar, R.attr.colorPrimary));
        views.idEmpty.setVisibility(View.VISIBLE);
        views.idTitleRight.setVisibility(View.GONE);
        views.linearLayout3.setVisibility(View.GONE);
        views.linearLayout4.setVisibility(View.GONE);
        views.linearLayout1.setVisibility(View.VISIBLE);
        views.linearLayout2.setVisibility(View.VISIBLE);
        StateMachineService.setPendingArm(false);
    }

    /**
     * The reverse of resetState: shows the loaded location's fixture drop-down, display list and
     * SKU drop-down with the preselected fixtureIndex, displayIndex and selectedDeviceIndex. The
     * name field is hidden when the location sets HIDETAG (fixtureLoaded), and unassign is offered
     * only at the location this device is enrolled at.
     */
    void showLocation(List<String> fixtureOptions, List<String> skuOptions, PreferencesLocation loc) {
        hideProgress();
        // busy makes back return to code entry instead of leaving the activity.
        busy = true;
        views.idTitleText.setText(loc.name);
        views.idEmpty.setVisibility(View.GONE);
        views.idTitleRight.setVisibility(View.VISIBLE);
        views.linearLayout1.setVisibility(View.GONE);
        views.linearLayout2.setVisibility(View.GONE);
        views.linearLayout3.setVisibility(View.VISIBLE);
        views.linearLayout4.setVisibility(View.VISIBLE);
        views.tvRow0First.setText(loc.name);
        views.tvRow0Second.setText(loc.code);
        views.tvRow1First.setText(Build.MANUFACTURER + " " + Build.MODEL);
        views.tvRow1Second.setText(DeviceConfig.getScid());
        views.nameLayout.setVisibility(fixtureLoaded ? View.GONE : View.VISIBLE);
        views.buttonUnassign.setVisibility(DeviceConfig.isLocationConfigured() && DeviceConfig.getLocationId() == loc.id ? View.VISIBLE : View.GONE);

        fixtureAdapter = new FixtureAdapter(this, fixtureOptions);
        views.spinnerFixture.setAdapter(fixtureAdapter);
        List<Integer> fixtureIds = new ArrayList<Integer>(loc.fixtures.keySet());
        Collections.sort(fixtureIds);
        // The fixture preselection is applied only for an index inside the list; -1 leaves the
        // field empty and the display list unchanged.
        if (fixtureIndex >= 0 && fixtureIndex < fixtureIds.size()) {
            views.spinnerFixture.setText(fixtureOptions.get(fixtureIndex), false);
            fixtureAdapter.setSelectedPosition(fixtureIndex);
            updateFixture(loc.fixtures.get(fixtureIds.get(fixtureIndex)), displayIndex);
        }
        views.spinnerSKU.setAdapter(new ArrayAdapter<String>(this, R.layout.item_fixture_list, skuOptions));
        // A missing SKU match, -1, shows the placeholder at option 0.
        views.spinnerSKU.setText(skuOptions.get(Math.max(selectedDeviceIndex, 0)), false);
        // run() fits the list height once the rows are laid out.
        views.listPosition.post(this);
    }

    /**
     * Binds the sensor pad {@code padSCID} to the display this device is enrolled on, using the
     * location data in {@code payload}. Returns whether the updated location data was applied.
     */
    public static boolean enrolQrTag(String payload, String padSCID, int mode) {
        // An empty payload is rejected before any network call.
        if (payload.isEmpty()) {
            return false;
        }

        // The stored enrolment state decides which location, fixture and display the tag is bound
        // to.
        int locationId = DeviceConfig.getLocationId();
        int fixtureId = DeviceConfig.getFixtureId();
        int displayId = DeviceConfig.getPositionId();
        int locationVersion = DeviceConfig.getLocationVer();

        LocationSync sync = new LocationSync(payload, mode);
        if (!sync.syncFromServer()) {
            return false;
        }

        for (net.pelrevex.display4.manager.PreferencesLocation location : (Collection<net.pelrevex.display4.manager.PreferencesLocation>) sync.getLocations().values()) {
            // Only the location with the stored id and version is edited; any other, including a
            // newer version, is skipped.
            if (location.version != locationVersion || location.id != locationId) {
                continue;
            }

            net.pelrevex.display4.manager.PreferencesFixture fixture = null;
            for (net.pelrevex.display4.manager.PreferencesFixture candidate : location.fixtures.values()) {
                if (candidate.id == fixtureId) {
                    fixture = candidate;
                    break;
                }
            }
            if (fixture == null) {
                return false;
            }

            PreferencesDisplay display = null;
            for (PreferencesDisplay candidate : fixture.displays.values()) {
                if (candidate.id == displayId) {
                    display = candidate;
                    break;
                }
            }
            if (display == null) {
                return false;
            }

            // Without controllers there is nothing to link the pad to.
            if (location.controllers.isEmpty()) {
                return false;
            }

            // The controller with the lowest id must be the QR pseudo-controller.
            List controllerIds = new ArrayList<>(location.controllers.keySet());
            Collections.sort(controllerIds);
            PreferencesController controller = location.controllers.get(controllerIds.get(0));
            // Builds the expected SCID from the controller id padded to ten digits, e.g. id 7
            // gives QR0000000007; a controller with any other MAC rejects the binding.
            String ctlSCID = String.format("QR%010d", controller.id);
            if (!controller.mac.equalsIgnoreCase(ctlSCID)) {
                return false;
            }

            // Same rule as the barcode path in onCreate: pads with this tag on this fixture or on
            // this display are stale, and the tag on another display of the fixture is a duplicate
            // that aborts, clears the stored tag and raises an alert.
            List<Integer> staleIds = new LinkedList<>();
            for (PreferencesSensorPad pad : location.sensorpads.values()) {
                boolean sameTag = pad.SCID.equals(padSCID) && pad.fixtureID == fixture.id;
                boolean sameDisplay = pad.fixtureID == fixture.id && pad.displayID == display.id;
                if (!sameTag && !sameDisplay) {
                    continue;
                }
                staleIds.add(pad.id);
                if (sameDisplay) {
                    continue;
                }

                // The tag is already bound to another display of this fixture.
                PreferencesManager.getInstance().removeSentLog(43, "");
                PreferencesManager.getInstance().addRealtimeLog(47, System.currentTimeMillis(), "");
                Log.e("VISION", "Tag duplicate " + padSCID);
                DeviceConfig.setPositionTagTime(0L);
                DeviceConfig.setPositionTag("");
                StateMachineService.showAlert(String.format(TheApp.getInstance()
                        .getString(R.string.qr_tag_duplicate), "D4003"));
                return false;
            }

            // Stale pads are removed and their displays' controller and pad SCIDs reset to the
            // placeholder.
            for (Integer padId : staleIds) {
                PreferencesSensorPad stale = location.sensorpads.remove(padId);
                if (stale != null && location.fixtures.containsKey(stale.fixtureID)
                        && location.fixtures.get(stale.fixtureID).displays.containsKey(stale.displayID)) {
                    PreferencesDisplay staleDisplay = location.fixtures.get(stale.fixtureID).displays
                            .get(stale.displayID);
                    staleDisplay.ctlSCID = "000000000000";
                    staleDisplay.padSCID = "000000000000";
                }
            }
            staleIds.clear();

            // Any other display of the fixture still carrying the tag is cleared too, even without
            // a pad entry.
            for (PreferencesDisplay other : fixture.displays.values()) {
                if (other.padSCID.equals(padSCID)) {
                    other.ctlSCID = "000000000000";
                    other.padSCID = "000000000000";
                }
            }

            display.ctlSCID = ctlSCID;
            display.padSCID = padSCID;

            // The new pad takes key and id 0 and links the QR controller, the tag and the enrolled
            // display.
            PreferencesSensorPad pad = new PreferencesSensorPad();
            pad.id = 0;
            pad.SCID = padSCID;
            pad.ctlSCID = ctlSCID;
            pad.fixtureID = fixture.id;
            pad.displayID = display.id;
            location.sensorpads.put(0, pad);
            // Raises version_curr to one above the version read, e.g. version 12 gives 13.
            location.version_curr = location.version + 1;

            // Syncs again with the edited tree; its result is the method's result.
            return sync.syncFromServer();
        }

        // Reached when no location has the stored id and version.
        return false;
    }

    private void showProgressAsync() {
        // Callable from worker threads; the overlay change is posted to the UI thread.
        runOnUiThread(this::showProgress);
    }

    private void showProgress() {
        // Skips a finishing or destroyed activity, since a posted call may arrive after onPause
        // has called finish().
        if (isDestroyed() || isFinishing()) {
            return;
        }

        EnrolmentBinding local = views;
        if (local == null) {
            return;
        }

        local.progressOverlay.setVisibility(View.VISIBLE);
    }

    private void hideProgressAsync() {
        runOnUiThread(this::hideProgress);
    }

    private void hideProgress() {
        // Unlike showProgress there is no finishing check, so the overlay is hidden even while the
        // activity ends.
        EnrolmentBinding local = views;
        if (local == null) {
            return;
        }

        local.progressOverlay.setVisibility(View.GONE);
    }

    /**
     * Offers automatic enrolment into the slot requestEnrolment found; it runs on the UI thread
     * and hides the overlay first.
     */
    private void showAutoEnrolDialog() {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        hideProgressAsync();

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.enrolment_auto_title);
        dialog.setMessage(getString(R.string.enrolment_auto_text));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.enrolment_auto_no),
                (di, which) -> onDeclineAuto(dialog, di, which));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.enrolment_auto_yes),
                (di, which) -> onAcceptAuto(dialog, di, which));

        dialog.show();
    }

    /**
     * Both answers re-run validation from the code field with one flag set, which requestEnrolment
     * reads on its next pass.
     */
    private void onDeclineAuto(AlertDialog dialog, DialogInterface di, int which) {
        try {
            dialog.dismiss();
            declinedAuto = true;
            onClick(views.buttonValidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAcceptAuto(AlertDialog dialog, DialogInterface di, int which) {
        try {
            dialog.dismiss();
            acceptedAuto = true;
            onClick(views.buttonValidate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDeviceDialog() {
        try {
            // Rebuilt on each call so the dialog lists every device found so far; the previous
            // dialog is dismissed first.
            dismissDialog();

            deviceDialog = buildDeviceDialog();
            deviceDialog.show();
        } catch (Exception e) {
            Timber.tag("Broadcast").d(e);
        }
    }

    private AlertDialog buildDeviceDialog() {
        // One device gives a yes/no question; several give radio buttons whose ids equal their
        // list positions.
        List<InformationDevice> devices = new ArrayList<InformationDevice>(foundDevices.values());
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        if (devices.size() == 1) {
            final InformationDevice device = devices.get(0);

            alert.setMessage(getString(R.string.nsd_device_found_desc, describeDevice(device)));
            alert.setPositiveButton(android.R.string.yes, (dialog, which) -> onDeviceChosen(device, dialog, which));
            alert.setNegativeButton(android.R.string.no, (dialog, which) -> dismissOnCancel(dialog, which));
        } else {
            alert.setTitle(getString(R.string.nsd_device_found));

            // 16 dp and 24 dp are converted to pixels with the display density.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            int hPad = (int) (24 * getResources().getDisplayMetrics().density);

            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(hPad, padding, hPad, 0);

            TextView hint = new TextView(this);
            hint.setText(getString(R.string.nsd_multiple_devices_found_desc));
            hint.setPadding(0, 0, 0, padding);
            container.addView(hint);

            RadioGroup radioGroup = new RadioGroup(this);
            radioGroup.setOrientation(RadioGroup.VERTICAL);

            for (int i = 0; i < devices.size(); i++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setId(i);
                radioButton.setText(describeDevice(devices.get(i)));
                radioGroup.addView(radioButton);
            }

            // Radio ids start at 0, so check(0) selects the first device.
            radioGroup.check(0);
            container.addView(radioGroup);

            alert.setView(container);
            alert.setPositiveButton(android.R.string.yes,
                    (dialog, which) -> onMultipleDeviceChosen(radioGroup, devices, dialog, which));
            alert.setNegativeButton(android.R.string.no,
                    (dialog, which) -> dismissMultipleDialog(dialog, which));
        }

        return alert.create();
    }

    /**
     * Formats key (name - code), key (code) without a name, or the key alone without both; e.g.
     * K1, Store and S1 give K1 (Store - S1).
     */
    private String describeDevice(InformationDevice device) {
        String name = device.getLocationName();
        String tag = device.getLocationCode();

        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(tag)) {
                return device.getLocationKey();
            }
            return device.getLocationKey() + " (" + tag + ")";
        }

        return device.getLocationKey() + " (" + name + " - " + tag + ")";
    }

    private void onDeviceChosen(InformationDevice device, DialogInterface dialog, int which) {
        // Forgets every discovered device before enrolling with the chosen one's code.
        foundDevices.clear();
        enrolDevice(device);
    }

    private static void noOp(DialogInterface dialog, int which) {
        // Intentionally ignored.
    }

    private static void dismissOnCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onMultipleDeviceChosen(RadioGroup radioGroup, List<InformationDevice> devices, DialogInterface dialog, int which) {
        // getCheckedRadioButtonId returns -1 when nothing is checked, which falls back to the
        // first device.
        int position = radioGroup.getCheckedRadioButtonId();

        if (position < 0) {
            position = 0;
        }

        InformationDevice device = devices.get(position);
        foundDevices.clear();
        enrolDevice(device);
    }

    private static void dismissMultipleDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * deviceDialog is set to null in every case, even when dismissing throws.
     */
    private void dismissDialog() {
        try {
            if ((deviceDialog != null) && deviceDialog.isShowing()) {
                deviceDialog.dismiss();
            }
        } catch (Exception e) {
            Timber.tag("Broadcast").d(e);
        } finally {
            deviceDialog = null;
        }
    }

    private void enrolDevice(InformationDevice device) {
        // Stops discovery, fills the code field with the other device's enrolment code, clears the
        // stored code and position, and validates it as if typed.
        stopDeviceSearch();

        BroadcastManager.INSTANCE.init(this);
        BroadcastManager.INSTANCE.stopNsdSearch();

        views.code.setText(device.getEnrollmentCode());
        DeviceConfig.setEnrollmentCode("");
        DeviceConfig.setEPosition("");
        onClick(views.buttonValidate);
    }

    private void restartBroadcast() {
        // Called from requestEnrolment's worker thread, so the countdown and dialog are stopped on
        // the UI thread while BroadcastManager is re-initialised here.
        runOnUiThread(EnrolmentActivity.this::cancelSearchAndDialog);

        BroadcastManager.INSTANCE.init(this);
        BroadcastManager.INSTANCE.stopNsdSearch();
    }

    private void cancelSearchAndDialog() {
        stopDeviceSearch();
        dismissDialog();
    }

    private void startDeviceSearch() {
        // Restarts the 30-second countdown shown during discovery; missing views skip it.
        if ((views.llNsdSearching == null) || (views.tvNsdSearching == null)) {
            return;
        }

        stopDeviceSearch();

        views.llNsdSearching.setVisibility(View.VISIBLE);
        views.tvNsdSearching.setText(getString(R.string.nsd_searching_devices, 30L));

        searchTimer = new CountDownTimer(30_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds, e.g. 29,400 ms left shows 30 and 1 ms shows 1.
                long seconds = (millisUntilFinished + 999) / 1000;
                views.tvNsdSearching.setText(getString(R.string.nsd_searching_devices, seconds));
            }

            @Override
            public void onFinish() {
                views.llNsdSearching.setVisibility(View.GONE);
            }
        }.start();
    }

    private void stopDeviceSearch() {
        // Can be called when no search runs; it then only hides the row.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }

        if (views.llNsdSearching != null) {
            views.llNsdSearching.setVisibility(View.GONE);
        }
    }

    private void onDeviceFound(InformationDevice device) {
        // One entry per location id: a repeat announcement is ignored unless the stored one lacked
        // a location name and the new one has it. A new or improved entry rebuilds the dialog on
        // the UI thread.
        int key = device.getLocationId();
        InformationDevice existing = (InformationDevice) foundDevices.get(Integer.valueOf(key));
        boolean newDevice = existing == null;
        boolean refresh = false;

        if (!newDevice && TextUtils.isEmpty(existing.getLocationName())
                && !TextUtils.isEmpty(device.getLocationName())) {
            refresh = true;
        }

        if (newDevice || refresh) {
            foundDevices.put(Integer.valueOf(key), device);
        }

        if (!newDevice && !refresh) {
            return;
        }

        runOnUiThread(EnrolmentActivity.this::showDeviceDialog);
    }

    public static String hashSecret(int key, String value) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // SHA-256 over the key, the value and the key again as UTF-8 text, e.g. key 15 and value
        // ABCDEFGHIJ hash 15ABCDEFGHIJ15, returned as hex. Locale.US keeps the digits ASCII
        // whatever the device locale.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(String.format(Locale.US, "%d%s%d", key, value, key).getBytes("UTF-8"));
        return HexUtils.getHex(md.digest());
    }


    private static void dismissDialog(AlertDialog dialog, DialogInterface action, int param) {
        try {
            // Dismisses the given dialog, printing any failure instead of raising it.
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissDialogAndOpenCapture(AlertDialog dialog, DialogInterface action, int param) {
        // Opens the QR scanner as a new task and clears the current one, so this activity does not
        // stay beneath it.
        try {
            dialog.dismiss();
            Intent intent = new Intent(dialog.getContext(), CaptureActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            dialog.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the selection screen; from code entry it restarts MainActivity as a
        // new task.
        if (busy) {
            resetState();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void onBackButtonClick(View view) {
        onBackPressed();
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        // Either field scrolls into view on gaining focus; the layout listener repeats this when
        // the keyboard changes the layout.
        if (hasFocus) {
            scrollFocusedIntoView();
        }
    }

    private void onSelectionFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            scrollFocusedIntoView();
        }
    }

    private void onFixtureItemClick(AdapterView<?> list, View view, int pos, long id) {
        // Highlights the picked row, then finds the fixture by its name (code) label and shows its
        // displays with the first one selected.
        try {
            if (this.location != null) {
                if (this.fixtureAdapter != null) {
                    this.fixtureAdapter.setSelectedPosition(pos);
                }
                String description = list.getItemAtPosition(pos).toString();
                Enumeration<PreferencesFixture> fixtures = this.location.fixtures.elements();
                while (fixtures.hasMoreElements()) {
                    PreferencesFixture fixture = fixtures.nextElement();
                    if (description.compareTo(fixture.name + " (" + fixture.code + ")") == 0) {
                        updateFixture(fixture, 0);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Unit handleInfoMessage(MessageTCP broadcast) {
        // Kotlin callback for broadcast replies: INFO messages carry an InformationDevice as JSON.
        // Devices at this device's own location and those without an enrolment code are ignored.
        // Returns null as the Unit value the callback type expects.
        try {
            if (broadcast.getCommand() == CommandTCP.INFO) {
                InformationDevice info = null;
                if (broadcast.getClassObject() != null) {
                    info = new Gson().fromJson(broadcast.getClassObject(), InformationDevice.class);
                }
                if (info != null && info.getLocationId() != DeviceConfig.getLocationId()) {
                    if (!TextUtils.isEmpty(info.getEnrollmentCode())) {
                        onDeviceFound(info);
                    }
                }
            }
        } catch (Exception e) {
            Timber.tag("Broadcast").e(e);
        }

        return null;
    }

    // Fit List View according devices size
    public void fitListHeight(ListView list) {

        // Sets the list's height to the sum of its measured rows plus dividers, e.g. 3 rows of 80
        // px with 2 px dividers give 244. Lists with no adapter, no rows or one row keep their
        // height.
        Adapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }
        if (adapter.getCount() <= 1) // 1 item
        {
            return;
        }
        int totalHeight = 0;
        // Rows are measured at most as wide as the list, so wrapped text adds height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
        View listItem = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing the previous row as convertView has no effect here, since the adapter
            // returns its own prebuilt views.
            listItem = adapter.getView(i, listItem, list);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight = totalHeight + listItem.getMeasuredHeight();
        }

        // Set list height
        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.height = totalHeight + list.getDividerHeight() * (adapter.getCount() - 1);
        list.setLayoutParams(params);
        list.requestLayout();
    }


    /**
     * Adapter over one fixture's displays in ascending id order. Row views are built once per
     * loadDisplays and returned from getView, so highlights set on them persist across layouts.
     */
    class DisplayListAdapter extends BaseAdapter {
        private int displayCount = 0;
        private int selectedPosition = -1;
        private PreferencesFixture fixture = null;
        /**
         * Display ids in ascending order; a list position indexes into it, and itemViews runs
         * parallel to it.
         */
        private ArrayList sortedKeys = null;
        private ArrayList itemViews = new ArrayList();
        private LayoutInflater inflater = (LayoutInflater) TheApp.getInstance2().getSystemService(LAYOUT_INFLATER_SERVICE);

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void loadDisplays(PreferencesFixture fix) {
            // Resets the selection first, so the highlight test inside the loop never matches and
            // callers set the selection afterwards. A free slot reads Empty; otherwise the first
            // line is the model name, the tag, or manufacturer plus model, in that order of
            // preference.
            selectedPosition = -1;
            fixture = fix;
            displayCount = fixture.displays.size();
            sortedKeys = new ArrayList(fixture.displays.keySet());
            Collections.sort(sortedKeys);
            itemViews.clear();
            for (int positionSaved = 0; positionSaved < displayCount; positionSaved++) {
                View item = inflater.inflate(R.layout.multiline_listview_item, null);
                LinearLayout col = (LinearLayout) item.findViewById(R.id.colDevice);
                TextView txt1 = (TextView) col.findViewById(R.id.row1);
                TextView txt2 = (TextView) col.findViewById(R.id.row2);
                TextView pos = (TextView) item.findViewById(R.id.colPosition);
                net.pelrevex.display4.data.PreferencesDisplay display = (net.pelrevex.display4.data.PreferencesDisplay) getItem(positionSaved);
                if (null != display) {
                    if (display.mac.isEmpty() || display.mac.equals("000000000000")) {
                        txt1.setText("Empty");
                        txt2.setText("");
                    } else {
                        if (null != display.modelname && !display.modelname.isEmpty()) {
                            txt1.setText(display.modelname);
                        } else if (null != display.tag && !display.tag.isEmpty()) {
                            txt1.setText(display.tag);
                        } else {
                            txt1.setText(display.manufacturer + " " + display.model);
                        }
                        txt2.setText(display.model + ", SCID: " + display.mac);
                    }
                    pos.setText(display.code);
                }
                if (positionSaved == selectedPosition) {
                    item.setBackgroundColor(getResources().getColor(R.color.focused_color_item));
                }
                itemViews.add(item);
            }
        }

        /**
         * Repaints only the old and new rows; an out-of-range index clears the selection. Returns
         * the selection now in effect.
         */
        public int setSelectedPosition(int selectedPosition) {
            if (-1 < selectedPosition && selectedPosition < displayCount) {
                if (-1 < this.selectedPosition && this.selectedPosition < displayCount) {
                    getView(this.selectedPosition, null, null).setBackgroundColor(Color.TRANSPARENT);
                }
                getView(selectedPosition, null, null).setBackgroundColor(getResources().getColor(R.color.focused_color_item));
                this.selectedPosition = selectedPosition;
            } else {
                if (-1 < this.selectedPosition && this.selectedPosition < displayCount) {
                    getView(this.selectedPosition, null, null).setBackgroundColor(Color.TRANSPARENT);
                }
                this.selectedPosition = -1;
            }
            return this.selectedPosition;
        }

        @Override
        public int getCount() {
            return displayCount;
        }

        @Override
        public Object getItem(int position) {
            if (fixture == null) {
                return null;
            }
            if (-1 < position && position < displayCount) {
                return fixture.displays.get(sortedKeys.get(position));
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            if (fixture == null) {
                return 0;
            }
            if (-1 < position && position < displayCount) {
                return (Integer) sortedKeys.get(position);
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (fixture == null) {
                return null;
            }
            if (-1 < position && position < displayCount) {
                return (View) itemViews.get(position);
            }
            return null;
        }

        private DisplayListAdapter() {
        }
    }

    // Accessors for the helper Runnables and listeners of this package.
    static PopupMenu getActivePopupMenu() { return activePopupMenu; }
    static void setActivePopupMenu(PopupMenu menu) { activePopupMenu = menu; }
    static EnrolmentBinding getBinding(EnrolmentActivity a) { return a.views; }
    static String getEnrolmentCode(EnrolmentActivity a) { return a.enrolmentCode; }
    static boolean isScheduled(EnrolmentActivity a) { return a.deviceSelected; }
    /**
     * getLocation, getEnrolmentData and getSelectedLocation return the same field, and setLocation
     * and clearPendingDisplay both overwrite it.
     */
    static PreferencesLocation getLocation(EnrolmentActivity a) { return a.location; }
    static PreferencesLocation getEnrolmentData(EnrolmentActivity a) { return a.location; }
    static PreferencesLocation getSelectedLocation(EnrolmentActivity a) { return a.location; }
    static void setLocation(EnrolmentActivity a, PreferencesLocation location) { a.location = location; }
    static void clearPendingDisplay(EnrolmentActivity a, PreferencesLocation location) { a.location = location; }
    static void showProgressFromActivity(EnrolmentActivity a) { a.showProgress(); }
    static void hideProgressFromActivity(EnrolmentActivity a) { a.hideProgress(); }
    static void hideProgressDialog(EnrolmentActivity a) { a.hideProgress(); }
    /**
     * Write the auto-enrolment answers that requestEnrolment reads on its next pass.
     */
    static void setEnrolmentConfirmed(EnrolmentActivity a, boolean value) { a.acceptedAuto = value; }
    static void setEnrolmentDeclined(EnrolmentActivity a, boolean value) { a.declinedAuto = value; }
    /** The "factory reset: yes" answer of the unassign dialogs. */
    static boolean isAutoEnrolment(EnrolmentActivity a) { return a.locationLoaded; }

    /**
     * Fixture drop-down adapter that paints the selected label's row; getView returns the
     * drop-down row style for every position.
     */
    class FixtureAdapter extends ArrayAdapter {
        private int selectedPosition = -1;

        public FixtureAdapter(Context context, List items) {
            super(context, R.layout.item_fixture_list, items);
        }

        public void setSelectedPosition(int position) {
            // notifyDataSetChanged redraws the rows so the highlight moves to the new position.
            this.selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);

            if (position == selectedPosition) {
                view.setBackgroundColor(getResources().getColor(R.color.focused_color_item));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }
    }

}
