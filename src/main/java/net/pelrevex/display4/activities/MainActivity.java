package net.pelrevex.display4.activities;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import app.databinding.MainActivityBinding;
import app.device.DeviceConfig;

import net.pelrevex.display4.R;
import net.pelrevex.display4.receivers.AdminModeReceiver;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.display4.services.update.AppUpdateManager;

import timber.log.Timber;

/**
 * The launcher and status dashboard: the device, its location, campaigns, downloads, admin mode
 * and cloud socket, from MainViewModel through MainActivityBinding. Every other screen returns
 * here.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /** Main-thread handler shared by the screens of the app (posts, delays, retries). */
    public static Handler handler = new Handler(Looper.getMainLooper());

    private static final int MENU_REFRESH = 1;
    private static final int MENU_SYNC = 2;
    private static final int MENU_CAMPAIGNS = 3;
    private static final int MENU_ENROL = 4;
    private static final int MENU_ADMIN = 5;

    /** Hides the cloud socket row; read by the binding. True while no socket URL is configured. */
    public boolean webSocketHidden;

    private MainActivityBinding binding;
    private MainViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webSocketHidden = TextUtils.isEmpty(DeviceConfig.getWebsocketsUrl());
        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        binding.setLifecycleOwner(this);
        binding.setActivity(this);
        binding.setViewModel(viewModel);
        handleIntent(getIntent());
        // First run: the terms come first while they have not been asked.
        if (!DeviceConfig.getTermsAsked()) {
            startActivity(new Intent(this, TermsActivity.class));
        }
    }

    /** Reached again from UnlockActivity (SINGLE_TOP|REORDER_TO_FRONT) and TermsActivity. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        viewModel.registerPreferenceListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
        // A saved update command waits for the "install unknown apps" grant, given in settings.
        AppUpdateManager.resumePendingUpdate(this);
    }

    @Override
    protected void onStop() {
        viewModel.unregisterPreferenceListener(this);
        super.onStop();
    }

    /** "rdm" = "2" (TermsActivity, when the RDM v2 agent is installed) or "1" sets the RDM mode. */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String rdm = intent.getStringExtra("rdm");
        if ("2".equals(rdm)) {
            DeviceConfig.setRdmv2(true);
        } else if ("1".equals(rdm)) {
            DeviceConfig.setRdm(true);
        }
    }

    /** Rebinds every row, so the values that are not observed (webSocketHidden) follow too. */
    private void refresh() {
        webSocketHidden = TextUtils.isEmpty(DeviceConfig.getWebsocketsUrl());
        if (binding != null) {
            binding.invalidateAll();
        }
    }

    /** Menu button: refresh the dashboard. */
    public void onActionClick() {
        Timber.tag(TAG).d("onActionClick");
        refresh();
    }

    /** Toolbar button: the pop-up menu with the dashboard's actions. */
    public void displayPopMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH, R.string.main_refresh);
        menu.add(Menu.NONE, MENU_SYNC, MENU_SYNC, R.string.main_sync_now);
        menu.add(Menu.NONE, MENU_CAMPAIGNS, MENU_CAMPAIGNS, R.string.main_campaigns);
        menu.add(Menu.NONE, MENU_ENROL, MENU_ENROL, R.string.main_enrol);
        menu.add(Menu.NONE, MENU_ADMIN, MENU_ADMIN, R.string.ui_AdminMode);
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case MENU_REFRESH:
                    onFooterClick();
                    return true;
                case MENU_SYNC:
                    onCallAPIs(view);
                    return true;
                case MENU_CAMPAIGNS:
                    openDetailCampaigns(view);
                    return true;
                case MENU_ENROL:
                    openEnrollmentActivity(view);
                    return true;
                case MENU_ADMIN:
                    onDeviceAdminClick(view);
                    return true;
                default:
                    return false;
            }
        });
        popup.show();
    }

    /** Footer "refresh". */
    public void onFooterClick() {
        Timber.tag(TAG).d("onFooterClick");
        refresh();
    }

    /** Enrol row and enrol button: the enrolment screen. */
    public void openEnrollmentActivity(View view) {
        Intent intent = new Intent(this, EnrolmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /** Next-sync row: run the server calls now (the state machine syncs once its last call is old). */
    public void onCallAPIs(View view) {
        Timber.tag(TAG).d("onCallAPIs");
        DeviceConfig.setTimeBackendCall(0L);
        try {
            startService(new Intent(this, StateMachineService.class));
        } catch (Exception e) {
            Timber.e(e);
        }
        refresh();
    }

    /** Campaign row: the campaign details. */
    public void openDetailCampaigns(View view) {
        startActivity(new Intent(this, DetailCampaignsActivity.class));
    }

    /** Admin row: asks the user to make the app a device admin, unless it already is. */
    public void onDeviceAdminClick(View view) {
        if (AdminModeReceiver.isAdminActive(this)) {
            refresh();
            return;
        }
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, AdminModeReceiver.class));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /** Cloud socket row: the socket log screen. */
    public void onWebSocketClick(View view) {
        startActivity(new Intent(this, WebSocketActivity.class));
    }
}
