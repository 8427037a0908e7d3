package net.pelrevex.display4.services.update;

import android.content.Context;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Map;

import kotlin.text.StringsKt;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;

import androidx.work.Constraints;

import timber.log.Timber;

/**
 * Checks an {@code install_app} command and, if it passes, enqueues an {@link InstallAppWorker}.
 */
public final class InstallAppManager {

    public static final InstallAppManager INSTANCE = new InstallAppManager();

    private InstallAppManager() {
    }

    public enum Outcome {
        /** Accepted and handed to WorkManager (one unique work per package). */
        ENQUEUED,
        /** Unknown, disabled, expired or wrong key. */
        KEY_REJECTED,
        /** The command could not be parsed into an install request. */
        INVALID,
        /** Valid, but the target package is in the Remote Config block list. */
        BLOCKED,
        /** RDM v1 is missing, not bound, or this device is not the Device Owner — no fallback. */
        RDM_NOT_AVAILABLE,
        /** Unexpected failure. */
        ERROR
    }

    /** Reads a trimmed Remote Config string; "" if it cannot be read. */
    private String readConfig(String key) {
        try {
            return StringsKt.trim((CharSequence) TheApp.Companion.getInstance().getRemoteConfig().getString(key)).toString();
        } catch (Exception ex) {
            Timber.tag("APP-Install").e(ex, "Could not read %s from Remote Config", key);
            return "";
        }
    }

    /**
     * Checks run in the order parse, key, block list, RDM. The first failure returns its Outcome
     * and skips the later checks, so the RDM check, which can wait, runs only for otherwise
     * accepted commands. Any exception yields ERROR.
     */
    public static Outcome enqueueInstall(Context context, Map data) {
        try {
            InstallAppPolicy.ParsedCommand parsed = InstallAppPolicy.parse(data);
            InstallAppPolicy.InstallRequest request = parsed.getRequest();
            if (request == null) {
                Timber.tag("APP-Install").i("install_app rejected: invalid command: %s", parsed.getError());
                return Outcome.INVALID;
            }

            String idKey = InstallAppPolicy.idKey(data);
            String signature = InstallAppPolicy.signature(data);
            // The current time is passed for the expiry check. A null result means rejected;
            // otherwise the accepted key id is returned and used in the log.
            String keyId = InstallAppPolicy.validateKey(
                    idKey,
                    signature,
                    INSTANCE.readConfig("install_app_keys"),
                    System.currentTimeMillis());
            if (keyId == null) {
                Timber.tag("APP-Install").i(
                        "install_app rejected: unknown, disabled, expired or wrong key (id_key=%s, package=%s)",
                        idKey == null ? "-" : idKey,
                        request.getPackageName());
                return Outcome.KEY_REJECTED;
            }

            if (InstallAppPolicy.isBlocked(request.getPackageName(), INSTANCE.readConfig("install_app_blocked_packages"))) {
                Timber.tag("APP-Install").i("install_app rejected: %s is in %s", request.getPackageName(), "install_app_blocked_packages");
                return Outcome.BLOCKED;
            }

            boolean ready = INSTANCE.isRdmAvailable();
            if (!ready) {
                Timber.tag("APP-Install").i(
                        "install_app not started: RDM v1 is not installed/bound as Device Owner (no fallback to the on-screen installer)");
                return Outcome.RDM_NOT_AVAILABLE;
            }

            Data workData = new Data.Builder()
                    .put("url", request.getUrl())
                    .put("package", request.getPackageName())
                    .put("versionCode", request.getVersionCode() != null ? request.getVersionCode() : -1L)
                    .build();
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(InstallAppWorker.class)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInputData(workData)
                    .build();

            // One unique work per package; a second request for the same package is kept out while one is pending.
            WorkManager.getInstance(context).enqueueUniqueWork("InstallApp_" + request.getPackageName(), ExistingWorkPolicy.KEEP, workRequest);
            // ENQUEUED is also returned when KEEP drops this request because one for the same
            // package is still pending.
            Timber.tag("APP-Install").d("install_app accepted: id_key=%s package=%s versionCode=%s",
                    keyId, request.getPackageName(), request.getVersionCode() != null ? request.getVersionCode() : "any");
            return Outcome.ENQUEUED;
        } catch (Exception ex) {
            Timber.tag("APP-Install").e(ex, "install_app failed to start");
            return Outcome.ERROR;
        }
    }

    /**
     * Whether RDM v1 is capable, bound and Device Owner. Off the main thread, waits for the bind
     * first if RDM is not bound yet.
     */
    public boolean isRdmAvailable() {
        // Waits only off the main thread and only while RDM is not bound, passing 5000 ms to
        // waitMillis; on the main thread the current state is used as is.
        if (!StateMachineService.isRdmConnected() && Looper.myLooper() != Looper.getMainLooper()) {
            StateMachineService.waitMillis(5000);
        }
        boolean v1 = StateMachineService.isRdmCapable();
        // Read again after the possible wait.
        boolean bound = StateMachineService.isRdmConnected();
        // Device Owner is checked only when bound; either of the two checks is enough.
        boolean deviceOwner = bound && (StateMachineService.isDeviceOwner(TheApp.Companion.getInstance())
                || StateMachineService.isDeviceOwnerSet());
        // Logs all three flags so the failing one is visible.
        if (!v1 || !bound || !deviceOwner) {
            Timber.tag("APP-Install").i(
                    "RDM is not usable for installs: capable(v1>=151)=%b bound=%b deviceOwner=%b",
                    v1, bound, deviceOwner);
        }
        return v1 && bound && deviceOwner;
    }
}
