package app.network;

import app.device.DeviceConfig;

import android.content.Context;
import android.os.SystemClock;

import com.elrilia.networkbroadcast.BroadcastManager;
import com.elrilia.networkbroadcast.websocket.NetworkSocketClient;
import com.elrilia.networkbroadcast.websocket.SocketConfig;
import com.elrilia.networkbroadcast.websocket.SocketEnvironment;

import kotlin.text.StringsKt;

import net.pelrevex.display4.core.TheApp;

import timber.log.Timber;

/**
 * Single point of control for the device's WebSocket connection.
 *
 * The NetworkBroadcast library opens the socket and reconnects on its own.
 * This class only decides WHETHER to connect (Remote Config switch, device
 * enrollment), WITH WHAT (URL + key), and WHEN (throttling, rate limiting,
 * give-up-and-retry-later).
 *
 * Connection settings are read from Remote Config every time they are needed,
 * falling back to the values stored in the app settings.
 */
public final class WebSocketManager {

    // Below this gap between two syncs, we skip all work — cheap early-out.
    private static final long SYNC_THROTTLE_MS = 5_000;

    // Once the library has given up reconnecting, wait at least this long
    // before trying again automatically.
    private static final long GIVE_UP_COOLDOWN_MS = 30 * 60_000L;

    // After calling connect ourselves, don't call it again for at least this long
    // (prevents re-calling the connect method while a connection is in progress).
    private static final long CONNECT_ATTEMPT_COOLDOWN_MS = 60_000L;

    // Which server to point at.
    private static final SocketEnvironment environment = SocketEnvironment.PROD;

    // Why the last attempt didn't connect (conditions weren't met). null = no
    // error to report.
    private static volatile String statusMessage;

    // SystemClock.elapsedRealtime() stamp for the last sync; throttles frequent syncs.
    private static volatile long lastSyncTime;
    // SystemClock.elapsedRealtime() stamp of the last real connection attempt;
    // rate-limits how often we auto-start.
    private static volatile long lastConnectAttempt;
    // SystemClock.elapsedRealtime() stamp when the library was first seen to
    // have given up. 0 = not currently cooling down.
    private static volatile long giveUpTime;
    // true = someone explicitly called stop(); suppresses auto-starting until
    // start() is called or the device is no longer enrolled.
    private static volatile boolean manuallyStopped;
    // true = the automatic sync started the connection; lets us
    // stop it again later when it's no longer needed.
    private static volatile boolean autoConnected;

    // Singleton instance.
    public static final WebSocketManager instance = new WebSocketManager();

    /**
     * Private so the eagerly created instance is the only one. The static methods reach connect(),
     * getUrl() and getKey() through it.
     */
    private WebSocketManager() {
    }

    // --- Build the config the socket library needs -------------------------

    /**
     * Assemble the config object the socket library needs to open a connection.
     */
    public static SocketConfig buildClient(Context context) {
        // Uses the application context only, so the config never holds the caller's Activity. URL
        // and key are read fresh on every build, so a Remote Config change applies to the next
        // connection.
        return new SocketConfig.Builder(context.getApplicationContext())
                .setEnvironment(environment)
                .setDeviceId(getScid())
                .setLocationKey(DeviceConfig.getLocationKey())
                .setEnableHttpLogging(false)
                .setBaseUrlOverride(instance.getUrl())
                .setApiKeyOverride(instance.getKey())
                // Minutes -> seconds for the library's timeout setting.
                .setConnectTimeoutSec(DeviceConfig.getConnectTimeoutMinutes() * 60L)
                .build();
    }

    // --- Gates -------------------------------------------------------------

    /**
     * Check the conditions that allow the device to bring up the WebSocket connection.
     */
    private boolean canConnect() {
        // The switch is checked first, so when it is off the status names that reason even if URL
        // and key are also missing.
        if (!isWebSocketsEnabled()) {
            statusMessage = "WebSockets are disabled (websockets_enabled = false in Remote Config)";
            return false;
        }
        // Both values come back trimmed, so a URL or key of only whitespace counts as not
        // configured.
        if (getUrl().isEmpty() || getKey().isEmpty()) {
            statusMessage = "WebSocket URL or key not configured";
            return false;
        }
        // Clearing the message lets getStatusMessage() fall back to the library's own error.
        statusMessage = null;
        return true;
    }

    // Device identity
    /** Stable device ID we use for the socket connection. Never null. */
    public static String getScid() {
        String scid = DeviceConfig.getScid();
        return (scid == null) ? "" : scid;
    }

    /** Name of the environment the socket points at. */
    public static String getEnvironmentName() {
        return environment.name();
    }

    // --- The one real action ----------------------------------------------

    /**
     * Open the socket connection if the preconditions hold.
     * Called by start() and by syncWithEnrollment().
     */
    private boolean connect(Context context) {
        // Refuse unless the enable flag is on and the address + key are known.
        if (!canConnect()) {
            // Log why we're not starting.
            Timber.tag("networking").w("[WebSocket] Not starting: " + statusMessage);
            return false;
        }
        // Returns the library's result. syncWithEnrollment stores it in autoConnected, so after a
        // false here a later disable or unenrollment won't call stop.
        return BroadcastManager.INSTANCE.startServerConnection(context.getApplicationContext(), buildClient(context));
    }

    // --- Auto-connecting logic ----------------------------

    /**
     * Maintenance pass: bring the socket into line with the Remote Config
     * switch and the device's enrollment status. Cheap to call often; it
     * does work at most every 5 seconds.
     */
    public static void syncWithEnrollment(Context context) {
        try {
            // A pass done within the last 5 seconds does nothing per the throttle.
            long now = SystemClock.elapsedRealtime();
            // elapsedRealtime only moves forward, so changes to the wall clock can't stall or rush
            // the throttle. Example: passes at 10,000 and 13,000 ms; the second returns here
            // because 3,000 < 5,000.
            if (now - lastSyncTime < SYNC_THROTTLE_MS) return;
            // Stamped before any work, so a pass that throws still counts toward the throttle.
            lastSyncTime = now;

            // Checked before enrollment, so the disabled branch runs whether or not the device is
            // enrolled.
            if (!isWebSocketsEnabled()) {
                // Switched off remotely: if we started the connection, take it down.
                if (autoConnected) {
                    // Only a connection this class auto-started is torn down. start() never sets
                    // autoConnected, so a connection opened by the user keeps running.
                    Timber.tag("networking").i("[WebSocket] Disabled by Remote Config -> disconnecting");
                    autoConnected = false;
                    BroadcastManager.INSTANCE.stopServerConnection(context.getApplicationContext());
                }
                return;
            }

            if (DeviceConfig.isLocationConfigured()) {
                // An explicit stop() suppresses auto-connecting.
                if (manuallyStopped) return;
                // Only act when the library is fully disconnected.
                if (BroadcastManager.INSTANCE.serverConnectionState() != NetworkSocketClient.State.DISCONNECTED) return;

                // The library gave up reconnecting: wait out the cooldown
                // before trying again.
                if (BroadcastManager.INSTANCE.serverConnectionGaveUp()) {
                    // The first pass that sees the give-up only records the time. The next attempt
                    // therefore comes no sooner than 30 min (1,800,000 ms) later.
                    if (giveUpTime == 0) {
                        giveUpTime = now;
                        Timber.tag("networking").w("[WebSocket] Gave up reconnecting; next automatic attempt in 30 min");
                        return;
                    }
                    if (now - giveUpTime < GIVE_UP_COOLDOWN_MS) return;
                }
                // Reached when the library no longer reports giving up or the cooldown has passed.
                // Resetting lets a later give-up start a fresh cooldown.
                giveUpTime = 0;

                // Rate-limit our own connect attempts.
                if (lastConnectAttempt != 0 && now - lastConnectAttempt < CONNECT_ATTEMPT_COOLDOWN_MS) return;
                // A value of 0 means no attempt since the last unenrollment, so the first attempt
                // isn't held back. It is stamped before connecting, so a failed connect still
                // waits 60,000 ms.
                lastConnectAttempt = now;

                // The device is enrolled: auto connect, if we can.
                Timber.tag("networking").i("[WebSocket] Device is enrolled -> auto connecting");
                // The DISCONNECTED check above means a connect that is still in progress is never
                // started a second time.
                autoConnected = instance.connect(context);
            } else {
                // Not enrolled: reset the flags and drop a connection we started.
                manuallyStopped = false;
                // Reset here so a later re-enrollment auto-connects on its first eligible pass,
                // even after an earlier stop().
                lastConnectAttempt = 0;

                if (autoConnected) {
                    Timber.tag("networking").i("[WebSocket] Device is no longer enrolled -> disconnecting");
                    autoConnected = false;
                    BroadcastManager.INSTANCE.stopServerConnection(context.getApplicationContext());
                }
            }

        } catch (Exception e) {
            // Logged, not rethrown, so a caller that runs this repeatedly keeps working after one
            // bad pass.
            Timber.tag("networking").e(e, "[WebSocket] syncWithEnrollment failed");
        }
    }

    /**
     * User-initiated start: clears the manual stop so that the automatic
     * logic may reconnect later, then connects.
     */
    public static boolean start(Context context) {
        // The flag is cleared first, so auto-connecting is enabled again even if this connect
        // fails.
        manuallyStopped = false;
        return instance.connect(context);
    }

    /**
     * User-initiated stop: disconnects and sets manuallyStopped, so the
     * automatic logic won't reconnect while the device stays enrolled.
     */
    public static void stop(Context context) {
        // autoConnected is cleared as well, so a later disable or unenroll pass won't stop the
        // connection a second time.
        manuallyStopped = true;
        autoConnected = false;
        BroadcastManager.INSTANCE.stopServerConnection(context.getApplicationContext());
    }

    // --- Remote Config: the switchboard -----------------------------------

    /**
     * Read the WebSocket kill-switch (remote boolean flag) from TheApp.getInstance().getRemoteConfig().
     * Default false (fail closed): if Remote Config can't be read,
     * the socket stays OFF rather than silently coming on.
     */
    public static boolean isWebSocketsEnabled() {
        try {
            return TheApp.getInstance().getRemoteConfig().getBoolean("websockets_enabled");
        } catch (Exception e) {
            // Couldn't read the flag — stay OFF (fail closed) and say why.
            Timber.tag("networking").e(e, "[WebSocket] Could not read websockets_enabled from Remote Config");
            return false;
        }
    }

    /**
     * Why we didn't connect the last time, in words a human can read; falls
     * back to the connection library's own error when there's no reason
     * to report.
     */
    public static String getStatusMessage() {
        return statusMessage != null ? statusMessage : BroadcastManager.INSTANCE.serverConnectionError();
    }

    /**
     * The WebSocket API key from Remote Config.
     * Trimmed; empty string if missing/unreadable.
     */
    private String getRemoteKey() {
        try {
            // A value of only whitespace trims to "", which getKey() treats as missing.
            return StringsKt.trim(TheApp.getInstance().getRemoteConfig().getString("websockets_key")).toString();
        } catch (Exception e) {
            Timber.tag("networking").e(e, "[WebSocket] Could not read websockets_key from Remote Config");
            return "";
        }
    }

    /**
     * The WebSocket server URL from Remote Config.
     * Trimmed; empty string if missing/unreadable.
     */
    private String getRemoteUrl() {
        try {
            return StringsKt.trim(TheApp.getInstance().getRemoteConfig().getString("websockets_url")).toString();
        } catch (Exception e) {
            Timber.tag("networking").e(e, "[WebSocket] Could not read websockets_url from Remote Config");
            return "";
        }
    }

    /**
     * Remote Config key if present, else use what was found in the app settings.
     */
    private String getKey() {
        // A non-empty remote key wins. A null stored key counts as "".
        String key = getRemoteKey();
        if (key.isEmpty()) {
            String stored = DeviceConfig.getWebsocketsKey();
            key = StringsKt.trim(stored == null ? "" : stored).toString();
        }
        return key;
    }

    /**
     * Remote Config URL if present, else use what was found in the app settings.
     */
    private String getUrl() {
        // A non-empty remote URL wins. A null stored URL counts as "".
        String url = getRemoteUrl();
        if (url.isEmpty()) {
            String stored = DeviceConfig.getWebsocketsUrl();
            url = StringsKt.trim(stored == null ? "" : stored).toString();
        }
        return url;
    }
}
