package net.pelrevex.display4.activities;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.base.BaseActivity;
import app.databinding.ActivitySetupWizBinding;
import app.device.DeviceConfig;
import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.receivers.AdminModeReceiver;
import net.pelrevex.display4.services.ForegroundActivityService;
import net.pelrevex.display4.services.StateMachineService;

import timber.log.Timber;

/**
 * First-run setup wizard on its binding (activity_setupwiz): one card a step, in the layout's
 * order, one at a time. A step's button opens the system settings screen or the permission request
 * its name says, and skip moves on. A step already satisfied, or asked before, is passed over;
 * after the last one the setup is recorded as done (isSetupDone) and the state machine starts.
 */
public class SetupWizActivity extends BaseActivity {

    private static final int REQUEST_PERMISSIONS = 1;

    private ActivitySetupWizBinding binding;
    private final List<Step> steps = new ArrayList<>();

    /** Whether the setup wizard has been completed on this device. */
    public static boolean isSetupDone() {
        return DeviceConfig.getSetupCompleted();
    }

    /** Whether wake locks hold: from Android 6 only while battery optimisation leaves the app out. */
    public static boolean canHoldWakeLocks(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** One step: its card, whether it needs nothing more, and what its answer records. */
    private static final class Step {
        final View card;
        final boolean applies;
        final BooleanSupplier done;
        final Runnable record;
        boolean asked;

        Step(View card, boolean applies, BooleanSupplier done, Runnable record) {
            this.card = card;
            this.applies = applies;
            this.done = done;
            this.record = record;
        }

        boolean pending() {
            return applies && !asked && !done.getAsBoolean();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isSetupDone()) {
            complete();
            return;
        }
        binding = ActivitySetupWizBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.setActivity(this);
        binding.setTitle(getString(R.string.setup_title));
        String pkg = "package:" + getPackageName();
        boolean xiaomi = Build.MANUFACTURER.equalsIgnoreCase("xiaomi");

        Step step = add(binding.optionLayout16, true, DeviceConfig::getPersonalInfoAsked, () -> DeviceConfig.setPersonalInfoAsked(true));
        action(step, binding.optionButton33, null);
        step = add(binding.optionLayout1, true, DeviceConfig::getGppOnce, () -> DeviceConfig.setGppOnce(true));
        action(step, binding.optionButton20, new Intent("com.google.android.gms.settings.VERIFY_APPS_SETTINGS"));
        binding.optionButton21.setOnClickListener(v -> binding.setMessage(getString(R.string.setup_play_protect_info)));
        skip(step, binding.optionButton22);
        step = add(binding.optionLayout12, true, () -> granted(Manifest.permission.ACCESS_FINE_LOCATION), () -> { });
        ask(step, binding.optionButton27, Manifest.permission.ACCESS_FINE_LOCATION);
        step = add(binding.optionLayout5, true, () -> granted(Manifest.permission.READ_CONTACTS), () -> { });
        ask(step, binding.optionButton9, Manifest.permission.READ_CONTACTS);
        skip(step, binding.optionButton10);
        step = add(binding.optionLayout14, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
                () -> DeviceConfig.getManageAllFilesOnce() || Environment.isExternalStorageManager(), () -> DeviceConfig.setManageAllFilesOnce(true));
        action(step, binding.optionButton30, new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse(pkg)));
        skip(step, binding.optionButton44);
        step = add(binding.optionLayout8, true, DeviceConfig::getGplayOnce, () -> DeviceConfig.setGplayOnce(true));
        action(step, binding.optionButton15, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.android.vending")));
        skip(step, binding.optionButton19);
        step = add(binding.optionLayout9, true, () -> DeviceConfig.getGooglePlayServicesOnce() || TheApp.getInstance().isPlayServicesAvailable(),
                () -> DeviceConfig.setGooglePlayServicesOnce(true));
        action(step, binding.optionButton16, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.google.android.gms")));
        action(step, binding.optionButton17, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse(pkg)));
        skip(step, binding.optionButton18);
        step = add(binding.optionLayout3, true, () -> DeviceConfig.getAdminAsked() || AdminModeReceiver.isAdminActive(this), () -> DeviceConfig.setAdminAsked(true));
        action(step, binding.optionButton3, new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminModeReceiver.class)));
        skip(step, binding.optionButton4);
        step = add(binding.optionLayout2, true, DeviceConfig::getAccessibilityOnce, () -> DeviceConfig.setAccessibilityOnce(true));
        action(step, binding.optionButton1, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        skip(step, binding.optionButton2);
        step = add(binding.optionLayout18, true, DeviceConfig::getUsagestatsOnce, () -> DeviceConfig.setUsagestatsOnce(true));
        action(step, binding.optionButton37, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        skip(step, binding.optionButton38);
        step = add(binding.optionLayout4, true, () -> DeviceConfig.getBatteryOnce() || canHoldWakeLocks(this), () -> DeviceConfig.setBatteryOnce(true));
        action(step, binding.optionButton5, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse(pkg)));
        skip(step, binding.optionButton8);
        step = add(binding.optionLayout21, xiaomi, DeviceConfig::getXiaomiBatterySaverAsked, () -> DeviceConfig.setXiaomiBatterySaverAsked(true));
        action(step, binding.optionButton6, new Intent().setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
                .putExtra("package_name", getPackageName()).putExtra("package_label", getString(R.string.app_name)));
        skip(step, binding.optionButton7);
        step = add(binding.optionLayout20, xiaomi, DeviceConfig::getXiaomiAutostartAsked, () -> DeviceConfig.setXiaomiAutostartAsked(true));
        action(step, binding.optionButton40, new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));
        skip(step, binding.optionButton41);
        step = add(binding.optionLayout22, xiaomi, DeviceConfig::getXiaomiOtherAsked, () -> DeviceConfig.setXiaomiOtherAsked(true));
        action(step, binding.optionButton42, new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", getPackageName()));
        skip(step, binding.optionButton43);
        // Retail mode and the planogram app: the tree names neither the app nor where the step
        // leads, so these two cards are not shown (optionLayout17, optionLayout7).
        step = add(binding.optionLayout10, Build.MANUFACTURER.equalsIgnoreCase("huawei"), DeviceConfig::getHuaweimodeAsked, () -> DeviceConfig.setHuaweimodeAsked(true));
        action(step, binding.optionButton23, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.huawei.retaildemo")));
        skip(step, binding.optionButton24);
        step = add(binding.optionLayout15, true, () -> Settings.canDrawOverlays(this), () -> { });
        action(step, binding.optionButton31, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(pkg)));
        skip(step, binding.optionButton32);
        step = add(binding.optionLayout19, true, () -> Settings.System.canWrite(this), () -> { });
        action(step, binding.optionButton39, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse(pkg)));
        step = add(binding.optionLayout11, true, () -> getPackageManager().canRequestPackageInstalls(), () -> { });
        action(step, binding.optionButton25, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse(pkg)));
        skip(step, binding.optionButton26);
        step = add(binding.optionLayout13, true, () -> DeviceConfig.getLocationServicesOnce() || locationEnabled(), () -> DeviceConfig.setLocationServicesOnce(true));
        action(step, binding.optionButton28, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        skip(step, binding.optionButton29);
        step = add(binding.optionLayout6, true, () -> Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1, () -> { });
        action(step, binding.optionButton11, new Intent(Settings.ACTION_DATE_SETTINGS));
        skip(step, binding.optionButton12);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (binding != null) {
            showNext();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // A refused permission only switches its feature off (location, accounts): move on.
            showNext();
        }
    }

    private Step add(View card, boolean applies, BooleanSupplier done, Runnable record) {
        Step step = new Step(card, applies, done, record);
        steps.add(step);
        return step;
    }

    /** The step's button: records the answer, opens the screen (if any) and moves on. */
    private void action(Step step, View button, Intent screen) {
        button.setOnClickListener(v -> {
            step.asked = true;
            step.record.run();
            if (screen != null) {
                try {
                    startActivity(screen);
                } catch (Exception e) {
                    // Not every device has every settings screen.
                    Timber.tag("SetupWiz").w(e, "No screen for %s", screen);
                }
            }
            showNext();
        });
    }

    private void skip(Step step, View button) {
        button.setOnClickListener(v -> {
            step.asked = true;
            step.record.run();
            showNext();
        });
    }

    /** A permission step's button: the system's permission request; its answer moves on. */
    private void ask(Step step, View button, String permission) {
        button.setOnClickListener(v -> {
            step.asked = true;
            requestPermissions(new String[]{permission}, REQUEST_PERMISSIONS);
        });
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean locationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isLocationEnabled();
    }

    /** Shows the first pending step's card alone, or ends the wizard when none is left. */
    private void showNext() {
        Step next = null;
        int number = 0;
        int count = 0;
        for (Step step : steps) {
            if (step.applies) {
                count++;
            }
            if (next == null && step.pending()) {
                next = step;
                number = count;
            }
        }
        for (Step step : steps) {
            step.card.setVisibility(step == next ? View.VISIBLE : View.GONE);
        }
        if (next == null) {
            complete();
            return;
        }
        binding.setSubtitle(getString(R.string.setup_step, number, count));
        if (next.card != binding.optionLayout1) {
            binding.setMessage(null);
        }
    }

    private void complete() {
        DeviceConfig.setSetupCompleted(true);
        ForegroundActivityService.setupCompleted = true;
        if (!StateMachineService.isActive2()) {
            startForegroundService(new Intent(this, StateMachineService.class));
        }
        finish();
    }
}
