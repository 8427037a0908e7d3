package net.pelrevex.display4.services;

import app.device.DeviceConfig;

import app.network.LooseKeyLookup;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elrilia.networkbroadcast.BroadcastManager;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.update.AppUpdateManager;
import net.pelrevex.display4.services.update.InstallAppManager;
import net.pelrevex.display4.util.SyncOp;

import timber.log.Timber;

import android.app.NotificationChannel;
import androidx.core.app.NotificationCompat;

import app.update.TargetedUpdate;

import app.websocket.CommandListener;
import app.websocket.ServerCommand;

public class MyGcmListenerService extends FirebaseMessagingService {

    /**
     * Apply the result of the FCM token request: store the token, put the scid and the refresh time
     * as custom keys, reload the settings and reset the sync timers.
     */
    private void handleTokenResult(final Task<String> task) {
        if (!task.isSuccessful()) {
            return;
        }
        final String token = (String) task.getResult();
        DeviceConfig.setGcmRegistrationId(token);
        try {
            final String crashlyticsScid = DeviceConfig.getScid();
            if (!crashlyticsScid.isEmpty() && TheApp.getInstance2().getCrashlytics() != null) {
                TheApp.getInstance2().getCrashlytics().setCustomKey("scid", crashlyticsScid);
                TheApp.getInstance2().getCrashlytics().setCustomKey("fcm_token_refreshed", String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            Timber.tag("FCM").e(e);
        }
        try {
            startService(new Intent(this, SettingsLoaderService.class));
        } catch (Exception e) {
            Timber.tag("FCM").e(e);
        }
        try {
            DeviceConfig.setTimeBackendCall(0L);
            DeviceConfig.setTimeStatisticsCall(0L);
            DeviceConfig.setTimeDownuploadCall(0L);
            DeviceConfig.setTimeStatisticsDCall(0L);
            DeviceConfig.setTimeHeartbeatCall(0L);
        } catch (Exception e) {
            Timber.tag("FCM").e(e);
        }
    }

    private static CommandListener messageListener;

    /**
     * Run the "install_app" command and log its outcome. Called on a background thread.
     */
    private static void runInstallApp(final Map params, final String tag, final String prefix, final String transport) {
        final InstallAppManager.Outcome applied = InstallAppManager.enqueueInstall(TheApp.getInstance2(), params);
        Timber.tag(tag).i("%sCommand install_app (%s) -> %s", prefix, transport, applied);
    }

    /**
     * The WebSocket transport's per-message entry point (registered in {@link #registerWebSocketListener}):
     * hands the command and its flattened payload to {@link #executeCommand}.
     */
    private static void handleWebSocketMessage(final ServerCommand c) {
        executeCommand(TheApp.getInstance2(), c.getCommand(), toStringMap(c.getPayload()), "websocket");
    }

    /**
     * Interprets a server command. FCM passes the message data map with {@code transport="FCM"},
     * the WebSocket listener the flattened payload with {@code transport="websocket"}.
     *
     * <p>Returns {@code true} when the command was handled, {@code false} for an empty, unknown
     * or failed command.
     */
    public static boolean executeCommand(final Context ctx, String command, final Map <String, String> params, final String transport) {
        final String tag = ("FCM".equals(transport)) ? "FCM" : "networking";
        final String prefix = ("FCM".equals(transport)) ? "" : "[WebSocket] ";

        if (command == null || command.trim().isEmpty()) {
            Timber.tag(tag).i("%sCommand empty (%s)", prefix, transport);
            return false;
        }

        command = command.trim();

        try {

            if (LooseKeyLookup.matches(command, "REBOOT") == true) {

                Timber.tag(tag).i("%sCommand %s (%s) -> reboot", prefix, command, transport);
                StateMachineService.rebootRequested = true;

            } else if (LooseKeyLookup.matches(command, "VISION") == true) {

                Timber.tag(tag).i("%sCommand %s (%s) -> vision", prefix, command, transport);
                StateMachineService.visionRequestedAt = System.currentTimeMillis();

            } else if (LooseKeyLookup.matches(command, "ENROLL_REMOTE") == true) {

                Timber.tag(tag).i("%sCommand %s (%s) -> enrolled remotely", prefix, command, transport);

                final Intent intent = new Intent("net.pelrevex.PUSH_RECEIVED");
                intent.putExtra("kind", "enrolled_remote");
                ctx.sendBroadcast(intent);

                showNotification(TheApp.getInstance2(), "Device enrolled", "This device has been enroll remotely");

                resetSyncTimestamps();

            } else if (LooseKeyLookup.matches(command, "SYNC") == true) {

                // Optional "op" sub-command; without it a full sync is done.
                final String op = LooseKeyLookup.findValueByName(params, "op");
                handleSync(tag, prefix, op, transport);

            } else if (LooseKeyLookup.matches(command, "UPDATE_APP") == true) {

                handleUpdateApp(tag, prefix, params, transport);

            } else if (LooseKeyLookup.matches(command, "INSTALL_APP") == true) {

                startInstallApp(tag, prefix, params, transport);

            } else {

                Timber.tag(tag).w("%sUnknown command '%s' (%s)", prefix, command, transport);
                return false;
            }
            return true;

        } catch (Exception e) {
            Timber.tag(tag).e(e, "%sCommand '%s' failed", prefix, command);
            return false;
        }
    }

    /**
     * "install_app" is accepted over the websocket only; the install runs on its own thread.
     */
    private static void startInstallApp(final String tag, final String prefix, final Map <String, String> params, final String transport) {

        if ("websocket".equals(transport) == false) {
            Timber.tag(tag).w("%sCommand install_app (%s): only accepted over the websocket -> ignored", prefix, transport);
        } else {

            // Copy the params for the background thread.
            final Map <String, String> snapshot = new HashMap <String, String>((null == params) ? new HashMap <String, String>() : params);

            new Thread(() -> runInstallApp(snapshot, tag, prefix, transport), "cmd-install-app").start();
        }
    }

    /**
     * Run the {@code sync} command: a full sync without op, a config or heartbeat sync for a known op,
     * nothing for an unknown op.
     */
    private static void handleSync(final String tag, final String prefix, final String rawOp, final String transport) throws IOException {
        if ((null == rawOp) || rawOp.trim().isEmpty()) {
            Timber.tag(tag).i("%sCommand sync (%s) -> full sync now", prefix, transport);
            resetSyncTimestamps();
        } else {

            final SyncOp op = SyncOp.fromValue(rawOp);
            if (null == op) {
                Timber.tag(tag).w("%sCommand sync (%s): unknown op '%s' (supported: %s, %s) -> ignored", prefix, transport, rawOp, SyncOp.CONFIG
                        .getValue(), SyncOp.HEARTBEAT.getValue());
            } else {
                switch (op) {
                    case CONFIG:

                        Timber.tag(tag).i("%sCommand sync (%s) op=%s -> config sync now", prefix, transport, op.getValue());
                        DeviceConfig.setTimeBackendCall(0L);
                        break;

                    case HEARTBEAT:

                        Timber.tag(tag).i("%sCommand sync (%s) op=%s -> heartbeat now", prefix, transport, op.getValue());
                        DeviceConfig.setTimeHeartbeatCall(0L);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Run the {@code update_app} command: a targeted update when its params are present and the command
     * came over the websocket, else the normal update check. {@code force} skips working hours and armed rules.
     */
    private static void handleUpdateApp(final String tag, final String prefix, final Map <String, String> params, final String transport) throws IOException {
        final String rawForce = LooseKeyLookup.findValueByName(params, "force");
        final boolean force = (null != rawForce) && (rawForce.equalsIgnoreCase("true") || rawForce.equals("1") || rawForce.equalsIgnoreCase("yes"));
        if (force) {
            Timber.tag(tag).i("%sCommand update_app (%s): force=true -> update now, working hours / armed rules do not apply", prefix, transport);
        }

        if (TargetedUpdate.hasTargetedParams(params) == true) {

            if ("websocket".equals(transport) == false) {
                Timber.tag(tag).w("%sCommand update_app (%s): revision_url/sha256/version_code/package are only accepted over the websocket -> ignored, doing the normal update check", prefix, transport);
            } else {

                final TargetedUpdate.ParseResult parsed = TargetedUpdate.parse(params, TheApp.getInstance2().getPackageName());
                if (null == parsed.getPlan()) {
                    Timber.tag(tag).w("%sCommand update_app (%s): invalid targeted update: %s -> ignored", prefix, transport, parsed.getError());
                } else {

                    final TargetedUpdate plan = parsed.getPlan();

                    final AppUpdateManager.Outcome applied = AppUpdateManager.installTargetedUpdate(TheApp.getInstance2(), plan, force);
                    if (applied == AppUpdateManager.Outcome.DOWNLOAD_ENQUEUED) {
                        Timber.tag(tag).i("%sCommand update_app (%s) -> targeted update to versionCode=%d from %s", prefix, transport, plan.getVersionCode(), plan.getUrl());
                    } else if (applied == AppUpdateManager.Outcome.PERMISSION_MISSING) {
                        Timber.tag(tag).w("%sCommand update_app (%s): 'Install unknown apps' is not granted for this app -> saved: it runs automatically once the user allows it (notification posted)", prefix, transport);
                    } else if (applied == AppUpdateManager.Outcome.ALREADY_CURRENT) {
                        Timber.tag(tag).i("%sCommand update_app (%s): versionCode=%d is already installed -> nothing to do", prefix, transport, plan.getVersionCode());
                    } else {
                        Timber.tag(tag).w("%sCommand update_app (%s): could not start the targeted update", prefix, transport);
                    }
                }
                return;
            }
        }

        final AppUpdateManager.Outcome outcome = AppUpdateManager.startUpdate(TheApp.getInstance2(), force);
        switch (outcome) {
            case RDM_CHECK_REQUESTED:

                Timber.tag(tag).i("%sCommand update_app (%s) -> RDM checks for app updates", prefix, transport);
                break;

            case DOWNLOAD_ENQUEUED:

                Timber.tag(tag).i("%sCommand update_app (%s) -> downloading update from the Remote Config url", prefix, transport);
                break;

            case PERMISSION_MISSING:

                Timber.tag(tag).w("%sCommand update_app (%s): 'Install unknown apps' is not granted for this app -> saved: it runs automatically once the user allows it (notification posted)", prefix, transport);
                break;

            default:
                Timber.tag(tag).w("%sCommand update_app (%s): not started (%s)", prefix, transport, outcome);
                break;
        }
    }

    /**
     * Register the handler that lets the WebSocket transport action server commands;
     * guarded so repeated calls never double-register.
     */
    public static synchronized void registerWebSocketListener() {
        if (messageListener != null) return;
        messageListener = c -> handleWebSocketMessage(c);
        BroadcastManager.INSTANCE.addServerCommandListener(messageListener);
    }

    private static void showNotification(final Context context, final String title, final String text) {
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel("default_channel", "Push Channel FCM", NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_channel")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true);

        notificationManager.notify(1001, builder.build());
    }

    /**
     * Flatten a Gson payload into a {@code Map <String, String>} like the one FCM delivers.
     * Only primitive values are kept.
     */
    private static Map <String, String> toStringMap(final JsonObject payload) {
        final Map <String, String> out = new HashMap <String, String>();
        if (null != payload) {
            for (final Map.Entry <String, JsonElement> entry : payload.entrySet()) {
                if ((null != entry.getValue()) && entry.getValue().isJsonPrimitive()) {
                    out.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return out;
    }

    /** Reset the backend, statistics and up/download call times so they run again right away. */
    private static void resetSyncTimestamps() {
        DeviceConfig.setTimeBackendCall(0L);
        DeviceConfig.setTimeStatisticsCall(0L);
        DeviceConfig.setTimeDownuploadCall(0L);
        DeviceConfig.setTimeStatisticsDCall(0L);
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        Timber.tag("FCM").i("Message received --> %s", remoteMessage.getData().toString());
        Timber.tag("FCM").i("Message received --> %s", remoteMessage.getFrom());
        Timber.tag("FCM").i("Message received --> %s", remoteMessage.getMessageId());
        Timber.tag("FCM").i("Message received --> %s", remoteMessage.getMessageType());
        Timber.tag("FCM").i("Message received --> %s", remoteMessage.getSentTime());

        try {
            if (StateMachineService.isActive2() == false) {

                // start the state machine only on a device that has been set up
                if ((false == DeviceConfig.hasScid()) && (false == DeviceConfig.getSetupCompleted()) && (false == DeviceConfig.isLocationConfigured())) {
                    // nothing set up yet -> do not start the state machine
                } else if (Build.VERSION.SDK_INT < 26) {
                    startService(new Intent(this, net.pelrevex.display4.services.StateMachineService.class));
                } else {
                    startForegroundService(new Intent(this, net.pelrevex.display4.services.StateMachineService.class));
                }
            }
        } catch (Exception e) {
            Timber.tag("FCM").e(e);
        }

        try {
            // fall back to the "message" field when there is no "command"
            final Map <String, String> params = remoteMessage.getData();
            String command = LooseKeyLookup.findValueByName(params, "command");
            if (false == executeCommand(this, command == null ? LooseKeyLookup.findValueByName(params, "message") : command, params, "FCM")) {
                // not handled -> reset the sync timers
                resetSyncTimestamps();
            }
        } catch (Exception e) {
            Timber.tag("FCM").e(e);
            resetSyncTimestamps();
        }
    }

    @Override
    public void onNewToken(String token) {
        try {

            // fetch the current token and apply it
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> handleTokenResult(task));

        } catch (Exception e) {
            Timber.tag("FCM").e(e);
        }

    }

}
