package net.pelrevex.display4.activities;

import app.base.BaseActivity;

import app.campaign.PreferencesManager;

import app.databinding.EnrolmentBinding;

import app.device.DeviceConfig;

import app.sync.LocationSync;

import util.Encoders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.color.MaterialColors;
import com.elrilia.networkbroadcast.BroadcastManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.InformationDevice;
import net.pelrevex.display4.data.PreferencesFixture;
import net.pelrevex.display4.data.PreferencesLocation;
import net.pelrevex.display4.manager.PreferencesController;
import net.pelrevex.display4.manager.PreferencesDisplay;
import net.pelrevex.display4.manager.PreferencesSensorPad;
import net.pelrevex.display4.services.StateMachineService;

import timber.log.Timber;

public class EnrolmentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, Runnable {
    private static PopupMenu activePopupMenu;
    private static String noSkuLabel = "No SKU selected";
    private View observedView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private EnrolmentBinding views;
    private FixtureAdapter fixtureAdapter;
    private boolean enabled = false;
    private String enrolmentCode = null;
    private String codeSuffix = null;
    private boolean deviceSelected = false;
    private PreferencesLocation location = null;
    private boolean autoMode = false;
    private boolean connected = false;
    private boolean locationLoaded = false;
    private boolean fixtureLoaded = false;
    private boolean pairingActive = false;
    private boolean declinedAuto = false;
    private boolean acceptedAuto = false;
    private boolean busy = false;
    private int fixtureIndex = -1;
    private int displayIndex = -1;
    private int retryCount = 0;
    private int attemptCount = 0;
    private int selectedDeviceIndex = -1;
    private final LinkedHashMap foundDevices = new LinkedHashMap<Integer, InformationDevice>();
    private AlertDialog deviceDialog = null;
    private CountDownTimer searchTimer = null;
    private DisplayListAdapter deviceAdapter = new DisplayListAdapter();

    private void attachLayoutListener(View view) {
        observedView = view;
        layoutListener = this::onLayoutChanged;
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Global layout fires often, so re-scrolling is limited to the name and code fields.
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

        // Posted so the rectangle request runs after the current layout pass.
        v.post(() -> scrollRectToScreen(v));
    }

    private static void scrollRectToScreen(View v) {
        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        v.requestRectangleOnScreen(r, /*immediate=*/true);
    }

    private void ensureViewAbove(View v, NestedScrollView scroller, int kbHeight) {
        int[] viewLoc = new int[2];
        int[] scrollLoc = new int[2];
        v.getLocationOnScreen(viewLoc);
        scroller.getLocationOnScreen(scrollLoc);

        // This is the view's bottom in scroll-content coordinates: its on-screen offset from the
        // scroller, plus scrollY, plus its height.
        int viewBottom = (viewLoc[1] - scrollLoc[1]) + scroller.getScrollY() + v.getHeight();
        // Bottom of the content area still visible above the keyboard. For example, scrollY 100,
        // height 800 and keyboard 300 give 600, so a view bottom of 700 gives delta 100.
        int visibleBottom = scroller.getScrollY() + scroller.getHeight() - kbHeight;

        if (viewBottom > visibleBottom) {
            int delta = viewBottom - visibleBottom;
            // An 8dp gap below the field. At density 2 it adds 16, so the example scrolls to 216.
            int margin = (int) (8 * getResources().getDisplayMetrics().density);
            scroller.smoothScrollTo(0, scroller.getScrollY() + delta + margin);
        }
    }

    private void applyWindowInsets(View root, NestedScrollView sv) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> applyInsets(sv, view, insets));
    }

    private WindowInsetsCompat applyInsets(NestedScrollView sv, View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);

        if (sv != null) {
            // Uses the keyboard inset only while the keyboard is visible. Otherwise the padding
            // drops to 0, which removes the bottom padding when the keyboard hides.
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

        // Consumed here, so child views do not get the bars and keyboard insets applied a second
        // time.
        return WindowInsetsCompat.CONSUMED;
    }

    private void updateFixture(PreferencesFixture fx, int i) {
        deviceAdapter.loadDisplays(fx);
        deviceAdapter.setSelectedPosition(i);
        deviceAdapter.notifyDataSetChanged();

        // The height is fitted only after the new displays are loaded and the adapter is notified.
        fitListHeight(views.fixtureList);
    }

    private void resetState() {
        busy = false;
        // The popup field is static, so one instance can dismiss a menu opened by another.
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
        // autoMode, connected, locationLoaded, the indexes and the counters are not reset here.
        StateMachineService.setPendingArm(false);
    }

    /**
     * Binds the sensor pad {@code padSCID} to the display this device is enrolled on, using the
     * location data in {@code payload}. Returns whether the updated location data was applied.
     */
    public static boolean enrolQrTag(String payload, String padSCID, int mode) {
        if (payload.isEmpty()) {
            return false;
        }

        // The enrolled ids are read before any update, and the location must match them.
        int locationId = DeviceConfig.getLocationId();
        int fixtureId = DeviceConfig.getFixtureId();
        int displayId = DeviceConfig.getDisplayId();
        int locationVersion = DeviceConfig.getLocationVersion();

        LocationSync sync = new LocationSync(payload, mode);
        if (!sync.update()) {
            return false;
        }

        // Only the location whose id and version both match the stored values is used. The first
        // match always returns, so later locations are never looked at.
        for (net.pelrevex.display4.manager.PreferencesLocation location : (Collection<net.pelrevex.display4.manager.PreferencesLocation>) sync.getLocations().values()) {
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

            if (location.controllers.isEmpty()) {
                return false;
            }

            // The controller with the lowest id must be the QR pseudo-controller.
            List controllerIds = new ArrayList<>(location.controllers.keySet());
            // Ascending sort, so get(0) is the lowest controller id.
            Collections.sort(controllerIds);
            PreferencesController controller = location.controllers.get(controllerIds.get(0));
            // Id 42 gives "QR0000000042": the id is zero-padded to ten digits.
            String ctlSCID = String.format("QR%010d", controller.id);
            // The comparison ignores case, so "qr0000000042" also matches.
            if (!controller.mac.equalsIgnoreCase(ctlSCID)) {
                return false;
            }

            List<Integer> staleIds = new LinkedList<>();
            for (PreferencesSensorPad pad : location.sensorpads.values()) {
                // A pad is stale when it carries this tag on this fixture or sits on the target
                // display. A pad with both holds the same binding again and is replaced rather
                // than reported.
                boolean sameTag = pad.SCID.equals(padSCID) && pad.fixtureID == fixture.id;
                boolean sameDisplay = pad.fixtureID == fixture.id && pad.displayID == display.id;
                if (!sameTag && !sameDisplay) {
                    continue;
                }
                staleIds.add(pad.id);
                // A match on the tag alone means the tag is bound to another display of this
                // fixture. The method then returns before any stale pad is removed, so the
                // location data is left unchanged.
                if (sameDisplay) {
                    continue;
                }

                // The tag is already bound to another display of this fixture.
                PreferencesManager.getInstance().putString(43, "");
                // Clears the pending tag and shows alert D4003, then returns false without a
                // second update().
                PreferencesManager.getInstance().putLong(47, System.currentTimeMillis(), "");
                Log.e("VISION", "Tag duplicate " + padSCID);
                DeviceConfig.setPendingTagTime(0L);
                DeviceConfig.setPendingTag("");
                StateMachineService.showAlert(String.format(TheApp.getInstance()
                        .getString(R.string.qr_tag_duplicate), "D4003"));
                return false;
            }

            // Removal happens only after the loop, once no duplicate was found. Each removed pad's
            // display is reset to twelve zeros only when its fixture and display still exist.
            for (Integer padId : staleIds) {
                PreferencesSensorPad stale = location.sensorpads.remove(padId);
                if (stale != null && location.fixtures.contains(stale.fixtureID)
                        && location.fixtures.get(stale.fixtureID).displays.contains(stale.displayID)) {
                    PreferencesDisplay staleDisplay = location.fixtures.get(stale.fixtureID).displays
                            .get(stale.displayID);
                    staleDisplay.ctlSCID = "000000000000";
                    staleDisplay.padSCID = "000000000000";
                }
            }
            staleIds.clear();

            // This also unbinds any display in the fixture that still holds this tag without a
            // matching sensor pad entry.
            for (PreferencesDisplay other : fixture.displays.values()) {
                if (other.padSCID.equals(padSCID)) {
                    other.ctlSCID = "000000000000";
                    other.padSCID = "000000000000";
                }
            }

            display.ctlSCID = ctlSCID;
            display.padSCID = padSCID;

            // The new pad always takes id 0 and key 0, so it overwrites any pad stored under key
            // 0.
            PreferencesSensorPad pad = new PreferencesSensorPad();
            pad.id = 0;
            pad.SCID = padSCID;
            pad.ctlSCID = ctlSCID;
            pad.fixtureID = fixture.id;
            pad.displayID = display.id;
            location.sensorpads.put(0, pad);
            // Raises version_curr to one above the version read, e.g. version 12 gives 12.
            location.version_curr = location.version + 1;

            // The result of this second update() is returned, so true needs both updates to
            // succeed.
            return sync.update();
        }

        // No location matched both id and version.
        return false;
    }

    private void showProgressAsync() {
        runOnUiThread(this::showProgress);
    }

    private void showProgress() {
        // hideProgress has no such check, so hiding still runs while the activity is finishing.
        if (isDestroyed() || isFinishing()) {
            return;
        }

        // views is read once into a local so the null check and the use see the same binding.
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
        EnrolmentBinding local = views;
        if (local == null) {
            return;
        }

        local.progressOverlay.setVisibility(View.GONE);
    }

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

    private void onDeclineAuto(AlertDialog dialog, DialogInterface di, int which) {
        try {
            dialog.dismiss();
            // Sets the choice flag and re-runs validation. resetState clears both flags.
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
            dismissDialog();

            deviceDialog = buildDeviceDialog();
            deviceDialog.show();
        } catch (Exception e) {
            Timber.tag("Broadcast").d(e);
        }
    }

    private AlertDialog buildDeviceDialog() {
        // Snapshot in discovery order, taken when the dialog is built. Devices found later show up
        // only in the next dialog.
        List<InformationDevice> devices = new ArrayList<InformationDevice>(foundDevices.values());
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        if (devices.size() == 1) {
            final InformationDevice device = devices.get(0);

            alert.setMessage(getString(R.string.nsd_device_found_desc, describeDevice(device)));
            alert.setPositiveButton(android.R.string.yes, (dialog, which) -> onDeviceChosen(device, dialog, which));
            alert.setNegativeButton(android.R.string.no, (dialog, which) -> dismissOnCancel(dialog, which));
        } else {
            alert.setTitle(getString(R.string.nsd_device_found));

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

            // Each radio button's id equals its index in devices. getCheckedRadioButtonId() then
            // maps straight back to the list.
            for (int i = 0; i < devices.size(); i++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setId(i);
                radioButton.setText(describeDevice(devices.get(i)));
                radioGroup.addView(radioButton);
            }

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

    private String describeDevice(InformationDevice device) {
        String name = device.getLocationName();
        String tag = device.getLocationCode();

        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(tag)) {
                return device.getLocationKey();
            }
            return device.getLocationKey() + " (" + tag + ")";
        }

        // Gives "key (name - tag)", or "key (name - )" when only the name is set.
        return device.getLocationKey() + " (" + name + " - " + tag + ")";
    }

    private void onDeviceChosen(InformationDevice device, DialogInterface dialog, int which) {
        // Clearing the map makes later announcements count as new again.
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
        int position = radioGroup.getCheckedRadioButtonId();

        // -1 means nothing is checked, and this falls back to the first device.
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

    private void dismissDialog() {
        try {
            if ((deviceDialog != null) && deviceDialog.isShowing()) {
                deviceDialog.dismiss();
            }
        } catch (Exception e) {
            Timber.tag("Broadcast").d(e);
        } finally {
            // Cleared in finally, so the reference is dropped even if dismiss throws.
            deviceDialog = null;
        }
    }

    private void enrolDevice(InformationDevice device) {
        // Stops the countdown and the NSD search before validating. The stored code and position
        // are cleared so validation starts from the code placed in the field.
        stopDeviceSearch();

        BroadcastManager.INSTANCE.init(this);
        BroadcastManager.INSTANCE.stopNsdSearch();

        views.code.setText(device.getEnrollmentCode());
        DeviceConfig.setEnrollmentCode("");
        DeviceConfig.setEPosition("");
        onClick(views.buttonValidate);
    }

    private void restartBroadcast() {
        // Only the UI work is posted to the UI thread. The NSD stop runs on the calling thread.
        runOnUiThread(EnrolmentActivity.this::cancelSearchAndDialog);

        BroadcastManager.INSTANCE.init(this);
        BroadcastManager.INSTANCE.stopNsdSearch();
    }

    private void cancelSearchAndDialog() {
        stopDeviceSearch();
        dismissDialog();
    }

    private void startDeviceSearch() {
        if ((views.llNsdSearching == null) || (views.tvNsdSearching == null)) {
            return;
        }

        // Cancels any earlier countdown, so only one timer updates the label.
        stopDeviceSearch();

        views.llNsdSearching.setVisibility(View.VISIBLE);
        views.tvNsdSearching.setText(getString(R.string.nsd_searching_devices, 30L));

        searchTimer = new CountDownTimer(30_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds, e.g. 29,001 ms shows 30 and 1 ms shows 1.
                long seconds = (millisUntilFinished + 999) / 1000;
                views.tvNsdSearching.setText(getString(R.string.nsd_searching_devices, seconds));
            }

            @Override
            public void onFinish() {
                // Hides only the indicator and does not stop the NSD search.
                views.llNsdSearching.setVisibility(View.GONE);
            }
        }.start();
    }

    private void stopDeviceSearch() {
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }

        if (views.llNsdSearching != null) {
            views.llNsdSearching.setVisibility(View.GONE);
        }
    }

    private void onDeviceFound(InformationDevice device) {
        int key = device.getLocationId();
        // Devices are keyed by location id. A repeat is ignored unless the earlier entry had no
        // name and this one has one.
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

        // Each new or refreshed device rebuilds the dialog on the UI thread, and showDeviceDialog
        // dismisses the previous dialog first.
        runOnUiThread(EnrolmentActivity.this::showDeviceDialog);
    }

    public static String hashSecret(int key, String value) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Hashes the key, the value, then the key again, as UTF-8 text. Key 7 with value "ab"
        // hashes "7ab7", and the result is hex-encoded SHA-256.
        md.update(String.format("%d%s%d", key, value, key).getBytes("UTF-8"));
        return Encoders.HexUtils.toHex(md.digest());
    }

    class FixtureAdapter extends ArrayAdapter {
        private int selectedPosition = -1;

        public FixtureAdapter(Context context, List items) {
            super(context, R.layout.item_fixture_list, items);
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows use the drop-down view. The selected position is tinted, and every other row is
            // reset to transparent because recycled views keep their old colour.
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
