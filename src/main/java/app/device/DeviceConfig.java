package app.device;

import app.campaign.CampaignSelection;
import app.campaign.CampaignSelector;
import app.campaign.PreferencesManager;

import app.network.DeviceFacade;
import app.network.DeviceUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Iterator;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.SensorService;
import net.pelrevex.display4.services.StateMachineService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Static facade over PreferenceCache that always uses TheApp.getInstance2() as the context. Every
 * getter supplies its own default for when the key has never been stored. The class is abstract
 * and has only static members, so it is never instantiated.
 */
public abstract class DeviceConfig {

    /**
     * Stores the raw text only if it parses as a JSON object with at least one key. "{}",
     * malformed text, a JSON array or null all return false and keep the previous value. The text
     * is stored exactly as given, not re-serialized.
     */
    public static boolean trySaveConfigJsonCn(String value) {
        try {
            JSONObject object = new JSONObject(value);
            Iterator<String> i = object.keys();
            // An empty object is rejected, so a blank payload never replaces a stored config.
            if(i.hasNext()) {
                DeviceConfig.setConfigJsonCn(value);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same rule as trySaveConfigJsonCn, for the C slot read by applyQrConfig.
     */
    public static boolean trySaveConfigJsonC(String value) {
        try {
            JSONObject object = new JSONObject(value);
            Iterator<String> i = object.keys();
            if(i.hasNext()) {
                DeviceConfig.setConfigJsonC(value);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same rule as trySaveConfigJsonCn, for the Dn slot read by applyDeviceConfig when the special
     * list is empty.
     */
    public static boolean trySaveConfigJsonDn(String value) {
        try {
            JSONObject object = new JSONObject(value);
            Iterator<String> i = object.keys();
            if(i.hasNext()) {
                DeviceConfig.setConfigJsonDn(value);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same rule as trySaveConfigJsonCn, for the D slot read by applyDeviceConfig when the special
     * list is non-empty.
     */
    public static boolean trySaveConfigJsonD(String value) {
        try {
            JSONObject object = new JSONObject(value);
            Iterator<String> i = object.keys();
            if(i.hasNext()) {
                DeviceConfig.setConfigJsonD(value);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns the stored SCID, deriving and storing it on first use. Returns "" when no identifier
     * can be derived or anything throws. In that case nothing is stored, so the next call tries
     * again.
     */
    public static String getScid() {
        String scid;
        try {

            String scidTmp = PreferenceCache.getString("SCID", TheApp.getInstance2(), "");
            // Once an SCID is stored it is returned here and the analytics block below is skipped.
            // So the analytics identity is set only on the call that first derives the SCID.
            if (scidTmp != null && !scidTmp.isEmpty()) {
                return scidTmp;
            }

            scid = DeviceUtils.DeviceHelper.getDeviceIdentifier(TheApp.getInstance2());
            if (scid == null) return "";
            if (scid.isEmpty()) return "";

            // Stored before analytics are touched, so an analytics failure cannot lose the
            // identifier.
            PreferenceCache.putString("SCID", scid, TheApp.getInstance2());

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        try {

            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();

                if(firebaseAnalytics != null) {
                    firebaseAnalytics.setUserId(scid);
                    firebaseAnalytics.setUserProperty("scid", scid);
                }

                if(firebaseCrashlytics != null) {
                    firebaseCrashlytics.setUserId(scid);
                    firebaseCrashlytics.setCustomKey("scid", scid);
                }

            }

        } catch (Exception ex) {
            // analytics failures are ignored
        }
        return scid;
    }

    /**
     * Looks only at the stored value and never derives one, unlike getScid. Returns false for an
     * empty value or on any error.
     */
    public static boolean hasScid() {
        try {
            String scidTmp = PreferenceCache.getString("SCID", TheApp.getInstance2(), "");
            return (scidTmp != null && !scidTmp.isEmpty());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Clears all preferences while keeping the device identity and onboarding flags
    public static void resetPreferences() {
        // Every kept value must be read before the clear below. getScid may derive and store an
        // SCID at this point, so a device that had none still ends up keeping one.
        String scid = getScid();
        boolean rdm = getRdm();
        boolean rdmv2 = getRdmv2();
        boolean adminAsked = getAdminAsked();
        boolean accessibilityOnce = getAccessibilityOnce();
        boolean usagestatsOnce = getUsagestatsOnce();
        boolean debugMode = getDebugMode();
        boolean termsAsked = getTermsAsked();
        boolean launcherMode = getLauncherMode();
        boolean launcherAsked = getLauncherAsked();
        boolean retailmodeAsked = getRetailmodeAsked();
        boolean huaweimodeAsked = getHuaweimodeAsked();
        boolean personalInfoAsked = getPersonalInfoAsked();
        boolean provisionAsked = getProvisionAsked();
        boolean xiaomiAutostartAsked = getXiaomiAutostartAsked();
        boolean xiaomiBatterySaverAsked = getXiaomiBatterySaverAsked();
        boolean xiaomiOtherAsked = getXiaomiOtherAsked();
        int huaweiRmCount = getHuaweiRmCount();
        boolean setupCompleted = getSetupCompleted();
        String gcmRegistrationId = getGcmRegistrationId();
        String deploymentLocation = getScDeploymentLocation();
        // Everything not written back below is lost. That includes INITIALIZED, BASIC_ASKED, the
        // enrollment code, the location, fixture and position data, the stored config JSON and
        // versions, the PIN, and every *_ONCE flag except accessibility and usage stats.
        PreferenceCache.clear(TheApp.getInstance2());
        // An empty SCID is not written back, so hasScid reports false after the reset.
        if (!scid.isEmpty()) {
            PreferenceCache.putString("SCID", scid, TheApp.getInstance2());
        }
        setRdm(rdm);
        setRdmv2(rdmv2);
        setAdminAsked(adminAsked);
        setAccessibilityOnce(accessibilityOnce);
        setUsagestatsOnce(usagestatsOnce);
        // The debug timer restarts at the moment of the reset when debug mode was on, and is 0
        // otherwise. DEBUG_MODE that was never stored reads as true, so such a device comes out of
        // the reset with debug mode on and a fresh timestamp.
        setDebugTime(debugMode ? System.currentTimeMillis() : 0L);
        setDebugMode(debugMode);
        setTermsAsked(termsAsked);
        setLauncherMode(launcherMode);
        setLauncherAsked(launcherAsked);
        setRetailmodeAsked(retailmodeAsked);
        setHuaweimodeAsked(huaweimodeAsked);
        setHuaweiRmCount(huaweiRmCount);
        setPersonalInfoAsked(personalInfoAsked);
        setProvisionAsked(provisionAsked);
        setXiaomiAutostartAsked(xiaomiAutostartAsked);
        setXiaomiBatterySaverAsked(xiaomiBatterySaverAsked);
        setXiaomiOtherAsked(xiaomiOtherAsked);
        setSetupCompleted(setupCompleted);
        // An empty registration id is not written, so the key stays absent rather than holding "".
        if (!gcmRegistrationId.isEmpty()) {
            setGcmRegistrationId(gcmRegistrationId);
        }
        // Always written back. A device that only had the "ca" default now stores "ca" explicitly.
        setScDeploymentLocation(deploymentLocation);
        // The campaign preferences are reset only after the local values are restored, the primary
        // store before the secondary one.
        PreferencesManager.getInstance().reset(null, TheApp.getInstance2());
        PreferencesManager.getInstance().resetSecondary(null, TheApp.getInstance2());
    }

    /**
     * Records the device status as it is now under DEVICE_STATUS, a JSON object: brand and model,
     * scid, network (DeviceFacade's SSID label and the Wi-Fi IP), location, fixture and position,
     * and the campaign playing (the scheduled one, else the default, else -1). Callers save it
     * after disarming and before an enrolment overwrites the location fields.
     */
    public static void saveDeviceStatus() {
        try {
            JSONObject status = new JSONObject();
            status.put("time", System.currentTimeMillis());
            status.put("brand", Build.MANUFACTURER);
            status.put("model", Build.MODEL);
            status.put("scid", getScid());
            try {
                status.put("network", DeviceFacade.Companion.getNetworkLabel());
                status.put("ip", DeviceFacade.Companion.getWifiIp());
            } catch (Exception e) {
                Timber.e(e);
            }
            status.put("locationKey", getLocationKey());
            status.put("locationId", getLocationId());
            status.put("fixtureId", getFixtureId());
            status.put("positionId", getPositionId());
            CampaignSelection selection = new CampaignSelector().selectCampaign();
            int campaignId = -1;
            if (selection != null && selection.getScheduledCampaign() != null) {
                campaignId = selection.getScheduledCampaign().getID();
            } else if (selection != null && selection.getDefaultCampaign() != null) {
                campaignId = selection.getDefaultCampaign().getID();
            }
            status.put("campaignId", campaignId);
            PreferenceCache.putString("DEVICE_STATUS", status.toString(), TheApp.getInstance2());
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static boolean getInitialized() {
        // Not kept by resetPreferences, so it reads false after a reset.
        return PreferenceCache.getBoolean("INITIALIZED", TheApp.getInstance2(), false);
    }

    public static void setInitialized(boolean flag) {
        PreferenceCache.putBoolean("INITIALIZED", flag, TheApp.getInstance2());
    }

    public static boolean getSetupCompleted() {
        // Kept across resetPreferences.
        return PreferenceCache.getBoolean("SETUP_COMPLETED", TheApp.getInstance2(), false);
    }

    public static void setSetupCompleted(boolean flag) {
        PreferenceCache.putBoolean("SETUP_COMPLETED", flag, TheApp.getInstance2());
    }

    public static boolean getPersonalInfoAsked() {
        return PreferenceCache.getBoolean("PERSONAL_INFO_ASKED", TheApp.getInstance2(), false);
    }

    public static void setPersonalInfoAsked(boolean flag) {
        PreferenceCache.putBoolean("PERSONAL_INFO_ASKED", flag, TheApp.getInstance2());
    }

    public static boolean getRetailmodeAsked() {
        return PreferenceCache.getBoolean("RETAILMODE_ASKED", TheApp.getInstance2(), false);
    }

    public static void setRetailmodeAsked(boolean flag) {
        PreferenceCache.putBoolean("RETAILMODE_ASKED", flag, TheApp.getInstance2());
    }

    public static boolean getProvisionAsked() {
        return PreferenceCache.getBoolean("PROVISION_ASKED", TheApp.getInstance2(), false);
    }

    public static void setProvisionAsked(boolean flag) {
        PreferenceCache.putBoolean("PROVISION_ASKED", flag, TheApp.getInstance2());
    }



    public static boolean getTalkback() {
        return PreferenceCache.getBoolean("TALKBACK", TheApp.getInstance2(), false);
    }

    public static void setTalkback(boolean flag) {
        PreferenceCache.putBoolean("TALKBACK", flag, TheApp.getInstance2());
    }

    public static boolean getScModelProvisionable() {
        return PreferenceCache.getBoolean("SC_MODEL_PROVISIONABLE", TheApp.getInstance2(), false);
    }

    public static void setScModelProvisionable(boolean flag) {
        PreferenceCache.putBoolean("SC_MODEL_PROVISIONABLE", flag, TheApp.getInstance2());
    }

    public static String getUid() {
        return PreferenceCache.getString("UID", TheApp.getInstance2(), "");
    }

    public static void setUid(String value) {
        PreferenceCache.putString("UID", value, TheApp.getInstance2());
    }

    public static String getScDeploymentLocation() {
        // Defaults to "ca". resetPreferences writes the current value back.
        return PreferenceCache.getString("SC_DEPLOYMENT_LOCATION", TheApp.getInstance2(), "ca");
    }

    public static void setScDeploymentLocation(String value) {
        PreferenceCache.putString("SC_DEPLOYMENT_LOCATION", value, TheApp.getInstance2());
    }

    public static void setPin(String value) {
        PreferenceCache.putString("pin", value, TheApp.getInstance2());
    }

    public static String getPin() {
        // Defaults to "1234" whenever no PIN is stored, including right after resetPreferences,
        // which does not keep the PIN.
        return PreferenceCache.getString("pin", TheApp.getInstance2(), "1234");
    }

    public static String getOemPackages() {
        return PreferenceCache.getString("OEM_PACKAGES", TheApp.getInstance2(), "");
    }

    public static void setOemPackages(String value) {
        PreferenceCache.putString("OEM_PACKAGES", value, TheApp.getInstance2());
    }

    public static int getCountBackendCall() {
        return PreferenceCache.getInt("COUNT_BACKEND_CALL", TheApp.getInstance2(), 0);
    }

    public static void setCountBackendCall(int value) {
        PreferenceCache.putInt("COUNT_BACKEND_CALL", value, TheApp.getInstance2());
    }

    public static long getTimeBackendCall() {
        return PreferenceCache.getLong("TIME_BACKEND_CALL", TheApp.getInstance2(), 0L);
    }

    public static void setTimeBackendCall(long value) {
        PreferenceCache.putLong("TIME_BACKEND_CALL", value, TheApp.getInstance2());
    }

    public static int getCountDownuploadCall() {
        return PreferenceCache.getInt("COUNT_DOWNUPLOAD_CALL", TheApp.getInstance2(), 0);
    }

    public static void setCountDownuploadCall(int value) {
        PreferenceCache.putInt("COUNT_DOWNUPLOAD_CALL", value, TheApp.getInstance2());
    }

    public static long getTimeDownuploadCall() {
        return PreferenceCache.getLong("TIME_DOWNUPLOAD_CALL", TheApp.getInstance2(), 0L);
    }

    public static void setTimeDownuploadCall(long value) {
        PreferenceCache.putLong("TIME_DOWNUPLOAD_CALL", value, TheApp.getInstance2());
    }

    public static int getCountStatisticsCall() {
        return PreferenceCache.getInt("COUNT_STATISTICS_CALL", TheApp.getInstance2(), 0);
    }

    public static void setCountStatisticsCall(int value) {
        PreferenceCache.putInt("COUNT_STATISTICS_CALL", value, TheApp.getInstance2());
    }

    public static long getTimeStatisticsCall() {
        return PreferenceCache.getLong("TIME_STATISTICS_CALL", TheApp.getInstance2(), 0L);
    }

    public static void setTimeStatisticsCall(long value) {
        PreferenceCache.putLong("TIME_STATISTICS_CALL", value, TheApp.getInstance2());
    }

    public static int getCountStatisticsDCall() {
        return PreferenceCache.getInt("COUNT_STATISTICS_D_CALL", TheApp.getInstance2(), 0);
    }

    public static void setCountStatisticsDCall(int value) {
        PreferenceCache.putInt("COUNT_STATISTICS_D_CALL", value, TheApp.getInstance2());
    }

    public static long getTimeStatisticsDCall() {
        return PreferenceCache.getLong("TIME_STATISTICS_D_CALL", TheApp.getInstance2(), 0L);
    }

    public static void setTimeStatisticsDCall(long value) {
        PreferenceCache.putLong("TIME_STATISTICS_D_CALL", value, TheApp.getInstance2());
    }

    public static long getTimeOffset() {
        return PreferenceCache.getLong("TIME_OFFSET", TheApp.getInstance2(), 0L);
    }

    public static void setTimeOffset(long value) {
        PreferenceCache.putLong("TIME_OFFSET", value, TheApp.getInstance2());
    }

    public static int getTimezoneOffset() {
        return PreferenceCache.getInt("TIMEZONE_OFFSET", TheApp.getInstance2(), 0);
    }

    public static void setTimezoneOffset(int value) {
        PreferenceCache.putInt("TIMEZONE_OFFSET", value, TheApp.getInstance2());
    }

    public static boolean getTimezoneReceived() {
        return PreferenceCache.getBoolean("TIMEZONE_RECEIVED", TheApp.getInstance2(), false);
    }

    public static void setTimezoneReceived(boolean value) {
        PreferenceCache.putBoolean("TIMEZONE_RECEIVED", value, TheApp.getInstance2());
    }

    public static long getTimeWifiOff() {
        return PreferenceCache.getLong("TIME_WIFI_OFF", TheApp.getInstance2(), 0L);
    }

    public static void setTimeWifiOff(long value) {
        PreferenceCache.putLong("TIME_WIFI_OFF", value, TheApp.getInstance2());
    }


    public static String getImei1() {
        return PreferenceCache.getString("IMEI1", TheApp.getInstance2(), "");
    }

    /**
     * The first non-empty IMEI wins and later calls never overwrite it. Passing "" while nothing
     * is stored leaves it empty, so a later call can still set it. IMEI2, by contrast, is
     * overwritten on every call.
     */
    public static void setImei1IfEmpty(String value) {
        String stored = getImei1();
        if ("".equals(stored)) {
            PreferenceCache.putString("IMEI1", value, TheApp.getInstance2());
        }
    }

    public static String getImei2() {
        return PreferenceCache.getString("IMEI2", TheApp.getInstance2(), "");
    }

    public static void setImei2(String value) {
        PreferenceCache.putString("IMEI2", value, TheApp.getInstance2());
    }


    public static boolean getBasicAsked() {
        return PreferenceCache.getBoolean("BASIC_ASKED", TheApp.getInstance2(), false);
    }

    public static void setBasicAsked(boolean flag) {
        PreferenceCache.putBoolean("BASIC_ASKED", flag, TheApp.getInstance2());
    }

    public static boolean getDebugMode() {
        // Defaults to true when never stored, so a fresh or reset device starts in debug mode.
        return PreferenceCache.getBoolean("DEBUG_MODE", TheApp.getInstance2(), true);
    }

    public static long getDebugTime() {
        return PreferenceCache.getLong("DEBUG_TIME", TheApp.getInstance2(), 0L);
    }

    public static void setDebugMode(boolean flag) {
        PreferenceCache.putBoolean("DEBUG_MODE", flag, TheApp.getInstance2());
    }

    public static void setDebugTime(long value) {
        PreferenceCache.putLong("DEBUG_TIME", value, TheApp.getInstance2());
    }

    public static long getDayMark() {
        return PreferenceCache.getLong("DAY_MARK", TheApp.getInstance2(), 0L);
    }

    public static void setDayMark(long value) {
        PreferenceCache.putLong("DAY_MARK", value, TheApp.getInstance2());
    }

    public static void setLogLastBattery(long value) {
        PreferenceCache.putLong("LOG_LAST_BATTERY", value, TheApp.getInstance2());
    }

    public static long getLogLastBattery() {
        return PreferenceCache.getLong("LOG_LAST_BATTERY", TheApp.getInstance2(), 0L);
    }

    public static void setLogLastInteraction(long value) {
        PreferenceCache.putLong("LOG_LAST_INTERACTION", value, TheApp.getInstance2());
    }

    public static long getLogLastInteraction() {
        return PreferenceCache.getLong("LOG_LAST_INTERACTION", TheApp.getInstance2(), 0L);
    }

    public static int getStatusBatteryPlugged() {
        return PreferenceCache.getInt("status_battery_plugged", TheApp.getInstance2(), 0);
    }

    public static void setStatusBatteryPlugged(int value) {
        PreferenceCache.putInt("status_battery_plugged", value, TheApp.getInstance2());
    }

    public static long getTimeHeartbeatCall() {
        return PreferenceCache.getLong("TIME_HEARTBEAT_CALL", TheApp.getInstance2(), 0L);
    }

    public static void setTimeHeartbeatCall(long value) {
        PreferenceCache.putLong("TIME_HEARTBEAT_CALL", value, TheApp.getInstance2());
    }

    public static boolean getAccessibilityOnce() {
        return PreferenceCache.getBoolean("ACCESSIBILITY_ONCE", TheApp.getInstance2(), false);
    }

    public static void setAccessibilityOnce(boolean flag) {
        PreferenceCache.putBoolean("ACCESSIBILITY_ONCE", flag, TheApp.getInstance2());
    }

    public static boolean getAdminAsked() {
        return PreferenceCache.getBoolean("ADMIN_ASKED", TheApp.getInstance2(), false);
    }

    public static void setAdminAsked(boolean flag) {
        PreferenceCache.putBoolean("ADMIN_ASKED", flag, TheApp.getInstance2());
    }

    public static boolean getBatteryOnce() {
        return PreferenceCache.getBoolean("BATTERY_ONCE", TheApp.getInstance2(), false);
    }

    public static void setBatteryOnce(boolean flag) {
        PreferenceCache.putBoolean("BATTERY_ONCE", flag, TheApp.getInstance2());
    }

    public static boolean getGppOnce() {
        return PreferenceCache.getBoolean("GPP_ONCE", TheApp.getInstance2(), false);
    }

    public static void setGppOnce(boolean flag) {
        PreferenceCache.putBoolean("GPP_ONCE", flag, TheApp.getInstance2());
    }

    public static boolean getGplayOnce() {
        return PreferenceCache.getBoolean("GPLAY_ONCE", TheApp.getInstance2(), false);
    }

    public static void setGplayOnce(boolean flag) {
        PreferenceCache.putBoolean("GPLAY_ONCE", flag, TheApp.getInstance2());
    }

    public static boolean getUsagestatsOnce() {
        return PreferenceCache.getBoolean("USAGESTATS_ONCE", TheApp.getInstance2(), false);
    }

    public static void setUsagestatsOnce(boolean flag) {
        PreferenceCache.putBoolean("USAGESTATS_ONCE", flag, TheApp.getInstance2());
    }

    public static boolean getLocationBackgroundOnce() {
        return PreferenceCache.getBoolean("LOCATION_BACKGROUND_ONCE", TheApp.getInstance2(), false);
    }

    public static void setLocationBackgroundOnce(boolean flag) {
        PreferenceCache.putBoolean("LOCATION_BACKGROUND_ONCE", flag, TheApp.getInstance2());
    }

    public static boolean getLocationServicesOnce() {
        return PreferenceCache.getBoolean("LOCATION_SERVICES_ONCE", TheApp.getInstance2(), false);
    }

    public static void setLocationServicesOnce(boolean flag) {
        PreferenceCache.putBoolean("LOCATION_SERVICES_ONCE", flag, TheApp.getInstance2());
    }

    public static boolean getGooglePlayServicesOnce() {
        return PreferenceCache.getBoolean("GOOGLE_PLAY_SERVICES_ONCE", TheApp.getInstance2(), false);
    }

    public static void setGooglePlayServicesOnce(boolean flag) {
        PreferenceCache.putBoolean("GOOGLE_PLAY_SERVICES_ONCE", flag, TheApp.getInstance2());
    }

    public static boolean getManageAllFilesOnce() {
        return PreferenceCache.getBoolean("MANAGE_ALL_FILES_ONCE", TheApp.getInstance2(), false);
    }

    public static void setManageAllFilesOnce(boolean flag) {
        PreferenceCache.putBoolean("MANAGE_ALL_FILES_ONCE", flag, TheApp.getInstance2());
    }

    public static int getAccessibilityCount() {
        return PreferenceCache.getInt("ACCESSIBILITY_COUNT", TheApp.getInstance2(), 0);
    }

    public static void setAccessibilityCount(int value) {
        PreferenceCache.putInt("ACCESSIBILITY_COUNT", value, TheApp.getInstance2());
    }

    public static boolean getTermsAsked() {
        return PreferenceCache.getBoolean("TERMS_ASKED", TheApp.getInstance2(), false);
    }

    public static void setTermsAsked(boolean flag) {
        PreferenceCache.putBoolean("TERMS_ASKED", flag, TheApp.getInstance2());
    }

    public static boolean getAlarm() {
        return PreferenceCache.getBoolean("ALARM", TheApp.getInstance2(), false);
    }

    public static void setAlarm(boolean isNotAlarm) {
        PreferenceCache.putBoolean("ALARM", isNotAlarm, TheApp.getInstance2());
    }

    public static boolean getArm() {
        return PreferenceCache.getBoolean("ARM", TheApp.getInstance2(), false);
    }

    public static void setArm(boolean isArm) {
        PreferenceCache.putBoolean("ARM", isArm, TheApp.getInstance2());
    }

    public static String getEnrollmentCode() {
        return PreferenceCache.getString("E_CODE", TheApp.getInstance2(), "");
    }

    /**
     * An empty code is still stored; the warning only records that it was cleared. A null value
     * throws before anything is stored. Every save is logged with the code at debug level.
     */
    public static void setEnrollmentCode(String value) {

        if(value.isEmpty()) {
            Timber.tag("override").w("some is cleaning teh enrollemnt code ");
        }

        Timber.tag("persist").d("Saving E_CODE -> %s", value);
        PreferenceCache.putString("E_CODE", value, TheApp.getInstance2());
    }


    public static String getHwEnrolmentCode() {
        return PreferenceCache.getSecondaryString("hwEnrolmentCode", TheApp.getInstance2(), "");
    }

    /**
     * Kept in the secondary store and read back with getSecondaryString, not getString. Only the part
     * before the first slash is kept; for example, "AB12/7" becomes "AB12".
     */
    public static void setHwEnrolmentCode(String value) {
        PreferenceCache.putSecondaryString("hwEnrolmentCode", stripAfterSlash(value), TheApp.getInstance2());
    }

    public static String getEPosition() {
        return PreferenceCache.getString("E_POSITION", TheApp.getInstance2(), "");
    }

    /**
     * Same behaviour as setEnrollmentCode, for E_POSITION. The warning text is shared with the
     * enrollment code.
     */
    public static void setEPosition(String value) {

        if(value.isEmpty()) {
            Timber.tag("override").w("some is cleaning teh enrollemnt code ");
        }

        Timber.tag("persist").d("Saving E_POSITION -> %s", value);
        PreferenceCache.putString("E_POSITION", value, TheApp.getInstance2());
    }

    public static boolean getLauncherMode() {
        return PreferenceCache.getBoolean("LAUNCHER_MODE", TheApp.getInstance2(), false);
    }

    public static void setLauncherMode(boolean isLauncherMode) {
        PreferenceCache.putBoolean("LAUNCHER_MODE", isLauncherMode, TheApp.getInstance2());
    }

    public static boolean getRdm() {
        return PreferenceCache.getBoolean("RDM", TheApp.getInstance2(), false);
    }

    public static void setRdm(boolean isRdm) {
        PreferenceCache.putBoolean("RDM", isRdm, TheApp.getInstance2());
    }

    public static boolean getRdmv2() {
        return PreferenceCache.getBoolean("RDMv2", TheApp.getInstance2(), false);
    }

    public static void setRdmv2(boolean isRdmv2) {
        PreferenceCache.putBoolean("RDMv2", isRdmv2, TheApp.getInstance2());
    }

    public static boolean getLauncherAsked() {
        return PreferenceCache.getBoolean("LAUNCHER_ASKED", TheApp.getInstance2(), false);
    }

    public static void setLauncherAsked(boolean flag) {
        PreferenceCache.putBoolean("LAUNCHER_ASKED", flag, TheApp.getInstance2());
    }

    public static String getLauncherPackage() {
        return PreferenceCache.getString("LAUNCHER_PACKAGE", TheApp.getInstance2(), "");
    }

    public static void setLauncherPackage(String value) {
        PreferenceCache.putString("LAUNCHER_PACKAGE", value, TheApp.getInstance2());
    }

    public static boolean getHuaweimodeAsked() {
        return PreferenceCache.getBoolean("HUAWEIMODE_ASKED", TheApp.getInstance2(), false);
    }

    public static void setHuaweimodeAsked(boolean flag) {
        PreferenceCache.putBoolean("HUAWEIMODE_ASKED", flag, TheApp.getInstance2());
    }

    public static int getHuaweiRmCount() {
        // Kept across resetPreferences.
        return PreferenceCache.getInt("HUAWEI_RM_COUNT", TheApp.getInstance2(), 0);
    }

    public static void setHuaweiRmCount(int value) {
        PreferenceCache.putInt("HUAWEI_RM_COUNT", value, TheApp.getInstance2());
    }

    public static boolean getXiaomiAutostartAsked() {
        return PreferenceCache.getBoolean("XIAOMI_AUTOSTART_ASKED", TheApp.getInstance2(), false);
    }

    public static void setXiaomiAutostartAsked(boolean flag) {
        PreferenceCache.putBoolean("XIAOMI_AUTOSTART_ASKED", flag, TheApp.getInstance2());
    }

    public static boolean getXiaomiBatterySaverAsked() {
        return PreferenceCache.getBoolean("XIAOMI_BATTERY_SAVER_ASKED", TheApp.getInstance2(), false);
    }

    public static void setXiaomiBatterySaverAsked(boolean flag) {
        PreferenceCache.putBoolean("XIAOMI_BATTERY_SAVER_ASKED", flag, TheApp.getInstance2());
    }

    public static boolean getXiaomiOtherAsked() {
        return PreferenceCache.getBoolean("XIAOMI_OTHER_ASKED", TheApp.getInstance2(), false);
    }

    public static void setXiaomiOtherAsked(boolean flag) {
        PreferenceCache.putBoolean("XIAOMI_OTHER_ASKED", flag, TheApp.getInstance2());
    }

    public static String getGcmRegistrationId() {
        return PreferenceCache.getString("GCMRegistrationID", TheApp.getInstance2(), "");
    }

    public static void setGcmRegistrationId(String value) {
        PreferenceCache.putString("GCMRegistrationID", value, TheApp.getInstance2());
    }

    public static void setAppGuardMode(boolean isAppGuardMode) {
        PreferenceCache.putBoolean("appGuardMode", isAppGuardMode, TheApp.getInstance2());
    }

    public static boolean getAppGuardLockedSettings() {
        return PreferenceCache.getBoolean("appGuardLockedSettings", TheApp.getInstance2(), false);
    }

    public static void setAppGuardLockedSettings(boolean isAppGuardLockedSettings) {
        PreferenceCache.putBoolean("appGuardLockedSettings", isAppGuardLockedSettings, TheApp.getInstance2());
    }

    public static boolean getAppGuardLockedGooglePlay() {
        return PreferenceCache.getBoolean("appGuardLockedGooglePlay", TheApp.getInstance2(), false);
    }

    public static void setAppGuardLockedGooglePlay(boolean isAppGuardLockedGooglePlay) {
        PreferenceCache.putBoolean("appGuardLockedGooglePlay", isAppGuardLockedGooglePlay, TheApp.getInstance2());
    }

    public static String getAglApplications() {
        return PreferenceCache.getString("AGL_APPLICATIONS", TheApp.getInstance2(), "");
    }

    public static void setAglApplications(String aglApplications) {
        PreferenceCache.putString("AGL_APPLICATIONS", aglApplications, TheApp.getInstance2());
    }

    public static String getAglSettings() {
        // The default is a semicolon-separated list. It stays in use until applyDeviceConfig
        // receives a non-empty AGL_SETTINGS.
        return PreferenceCache.getString("AGL_SETTINGS", TheApp.getInstance2(), "com.android.settings;com.lge.settings.easy;com.sec.android.app.controlpanel;com.samsung.android.sm;com.samsung.android.lool");
    }

    public static void setAglSettings(String aglSettings) {
        PreferenceCache.putString("AGL_SETTINGS", aglSettings, TheApp.getInstance2());
    }

    public static String getAglGooglePlay() {
        // Default list in the same semicolon-separated form. Only a non-empty AGL_GOOGLE_PLAY
        // replaces it.
        return PreferenceCache.getString("AGL_GOOGLE_PLAY", TheApp.getInstance2(), "com.android.vending;com.android.packageinstaller;com.google.android.packageinstaller/!com.android.packageinstaller.permission.ui.GrantPermissionsActivity");
    }

    public static void setAglGooglePlay(String aglGooglePlay) {
        PreferenceCache.putString("AGL_GOOGLE_PLAY", aglGooglePlay, TheApp.getInstance2());
    }

    public static String getAglActionBack() {
        // Default list in the same semicolon-separated form. Only a non-empty AGL_ACTION_BACK
        // replaces it.
        return PreferenceCache.getString("AGL_ACTION_BACK", TheApp.getInstance2(), "com.huawei.systemmanager/android.app.AlertDialog;com.samsung.android.sm/android.app.AlertDialog");
    }

    public static void setAglActionBack(String aglActionBack) {
        PreferenceCache.putString("AGL_ACTION_BACK", aglActionBack, TheApp.getInstance2());
    }

    public static String getAglActionHome() {
        // Only a non-empty AGL_ACTION_HOME replaces this default.
        return PreferenceCache.getString("AGL_ACTION_HOME", TheApp.getInstance2(), "com.android.settings/com.android.settings.Settings$AppDrawOverlaySettingsActivity");
    }

    public static void setAglActionHome(String aglActionHome) {
        PreferenceCache.putString("AGL_ACTION_HOME", aglActionHome, TheApp.getInstance2());
    }


    public static boolean getKeepWiFiAlways() {
        // Defaults to true when never stored.
        return PreferenceCache.getBoolean("keepWiFiAlways", TheApp.getInstance2(), true);
    }

    public static void setKeepWiFiAlways(boolean isKeepWiFiAlways) {
        PreferenceCache.putBoolean("keepWiFiAlways", isKeepWiFiAlways, TheApp.getInstance2());
    }

    public static boolean getAutoArmMode() {
        // Defaults to true when never stored.
        return PreferenceCache.getBoolean("autoArmMode", TheApp.getInstance2(), true);
    }

    public static void setAutoArmMode(boolean isAutoArmMode) {
        PreferenceCache.putBoolean("autoArmMode", isAutoArmMode, TheApp.getInstance2());
    }

    public static int getAutoArmDelay() {
        // The default of 120 is also the lowest value applyDeviceConfig accepts.
        return PreferenceCache.getInt("autoArmDelay", TheApp.getInstance2(), 120);
    }

    public static void setAutoArmDelay(int autoArmDelay) {
        PreferenceCache.putInt("autoArmDelay", autoArmDelay, TheApp.getInstance2());
    }

    public static boolean getEventHeadphonesRemoval() {
        return PreferenceCache.getBoolean("eventHeadphonesRemoval", TheApp.getInstance2(), false);
    }

    public static void setEventHeadphonesRemoval(boolean isEventHeadphonesRemoval) {
        PreferenceCache.putBoolean("eventHeadphonesRemoval", isEventHeadphonesRemoval, TheApp.getInstance2());
    }

    public static boolean getEventSimRemoval() {
        return PreferenceCache.getBoolean("eventSimRemoval", TheApp.getInstance2(), false);
    }

    public static void setEventSimRemoval(boolean isEventSimRemoval) {
        PreferenceCache.putBoolean("eventSimRemoval", isEventSimRemoval, TheApp.getInstance2());
    }

    public static boolean getEventLostWifi() {
        return PreferenceCache.getBoolean("eventLostWiFi", TheApp.getInstance2(), false);
    }

    public static void setEventLostWifi(boolean isEventLostWifi) {
        PreferenceCache.putBoolean("eventLostWiFi", isEventLostWifi, TheApp.getInstance2());
    }

    public static boolean getEventPowerRemoval() {
        return PreferenceCache.getBoolean("eventPowerRemoval", TheApp.getInstance2(), false);
    }

    public static void setEventPowerRemoval(boolean isEventPowerRemoval) {
        PreferenceCache.putBoolean("eventPowerRemoval", isEventPowerRemoval, TheApp.getInstance2());
    }

    public static boolean getEventWarningPower() {
        return PreferenceCache.getBoolean("eventWarningPower", TheApp.getInstance2(), false);
    }

    public static void setEventWarningPower(boolean isEventWarningPower) {
        PreferenceCache.putBoolean("eventWarningPower", isEventWarningPower, TheApp.getInstance2());
    }

    public static int getEventWarningPowerN() {
        return PreferenceCache.getInt("eventWarningPowerN", TheApp.getInstance2(), 0);
    }

    public static void setEventWarningPowerN(int n) {
        PreferenceCache.putInt("eventWarningPowerN", n, TheApp.getInstance2());
    }

    public static int getEventWarningPowerX() {
        return PreferenceCache.getInt("eventWarningPowerX", TheApp.getInstance2(), 0);
    }

    public static void setEventWarningPowerX(int x) {
        PreferenceCache.putInt("eventWarningPowerX", x, TheApp.getInstance2());
    }

    public static boolean getNomedia() {
        return PreferenceCache.getBoolean("nomedia", TheApp.getInstance2(), false);
    }

    public static void setNomedia(boolean isNomedia) {
        PreferenceCache.putBoolean("nomedia", isNomedia, TheApp.getInstance2());
    }

    public static boolean getSmartBrightness() {
        return PreferenceCache.getBoolean("smartBrightness", TheApp.getInstance2(), false);
    }

    public static void setSmartBrightness(boolean isSmartBrightness) {
        PreferenceCache.putBoolean("smartBrightness", isSmartBrightness, TheApp.getInstance2());
    }

    public static void setSoftwareRender(boolean isSoftwareRender) {
        PreferenceCache.putBoolean("softwareRender", isSoftwareRender, TheApp.getInstance2());
    }

    public static boolean getReturnHead() {
        // Defaults to true when never stored.
        return PreferenceCache.getBoolean("returnHead", TheApp.getInstance2(), true);
    }

    public static void setReturnHead(boolean isReturnHead) {
        PreferenceCache.putBoolean("returnHead", isReturnHead, TheApp.getInstance2());
    }

    public static boolean getSirenVibration() {
        return PreferenceCache.getBoolean("sirenVibration", TheApp.getInstance2(), false);
    }

    public static void setSirenVibration(boolean isSirenVibration) {
        PreferenceCache.putBoolean("sirenVibration", isSirenVibration, TheApp.getInstance2());
    }

    public static boolean getSirenSoundEnabled() {
        return PreferenceCache.getBoolean("sirenSoundEnabled", TheApp.getInstance2(), false);
    }

    public static void setSirenSoundEnabled(boolean isSirenSoundEnabled) {
        PreferenceCache.putBoolean("sirenSoundEnabled", isSirenSoundEnabled, TheApp.getInstance2());
    }

    public static int getSirenSoundTone() {
        return PreferenceCache.getInt("sirenSoundTone", TheApp.getInstance2(), 0);
    }

    /**
     * Holds 0..4 when set by applyDeviceConfig.
     */
    public static void setSirenSoundTone(int sirenSoundTone) {
        PreferenceCache.putInt("sirenSoundTone", sirenSoundTone, TheApp.getInstance2());
    }

    public static int getAlarmDelay() {
        return PreferenceCache.getInt("alarmDelay", TheApp.getInstance2(), 0);
    }

    public static void setAlarmDelay(int alarmDelay) {
        PreferenceCache.putInt("alarmDelay", alarmDelay, TheApp.getInstance2());
    }

    public static int getSirenTimeout() {
        return PreferenceCache.getInt("sirenTimeout", TheApp.getInstance2(), 0);
    }

    public static void setSirenTimeout(int sirenTimeout) {
        PreferenceCache.putInt("sirenTimeout", sirenTimeout, TheApp.getInstance2());
    }

    public static int getScreenBrightness() {
        // applyDeviceConfig keeps this within 1..100.
        return PreferenceCache.getInt("screenBrightness", TheApp.getInstance2(), 100);
    }

    public static void setScreenBrightness(int screenBrightness) {
        PreferenceCache.putInt("screenBrightness", screenBrightness, TheApp.getInstance2());
    }

    public static int getScreenBrightnessAdjust() {
        // Logs on every read, so frequent callers produce a log line each time.
        Timber.tag("brightness").d("getScreenBrightnessAdjust");
        return PreferenceCache.getInt("screenBrightnessAdjust", TheApp.getInstance2(), 100);
    }

    public static void setScreenBrightnessAdjust(int screenBrightness) {
        PreferenceCache.putInt("screenBrightnessAdjust", screenBrightness, TheApp.getInstance2());
    }

    public static boolean getEmailSend() {
        // Defaults to true when never stored.
        return PreferenceCache.getBoolean("emailSend", TheApp.getInstance2(), true);
    }

    public static void setEmailSend(boolean isEmailSend) {
        PreferenceCache.putBoolean("emailSend", isEmailSend, TheApp.getInstance2());
    }

    public static int getEmailFreq() {
        return PreferenceCache.getInt("emailFreq", TheApp.getInstance2(), 120);
    }

    public static void setEmailFreq(int emailFreq) {
        PreferenceCache.putInt("emailFreq", emailFreq, TheApp.getInstance2());
    }

    public static String getEmailAddress1() {
        return PreferenceCache.getString("emailAddress1", TheApp.getInstance2(), "");
    }

    public static void setEmailAddress1(String value) {
        PreferenceCache.putString("emailAddress1", value, TheApp.getInstance2());
    }

    public static String getEmailAddress2() {
        return PreferenceCache.getString("emailAddress2", TheApp.getInstance2(), "");
    }

    public static void setEmailAddress2(String value) {
        PreferenceCache.putString("emailAddress2", value, TheApp.getInstance2());
    }

    public static String getEmailAddress3() {
        return PreferenceCache.getString("emailAddress3", TheApp.getInstance2(), "");
    }

    public static void setEmailAddress3(String value) {
        PreferenceCache.putString("emailAddress3", value, TheApp.getInstance2());
    }

    public static String getEmailAddress4() {
        return PreferenceCache.getString("emailAddress4", TheApp.getInstance2(), "");
    }

    public static void setEmailAddress4(String value) {
        PreferenceCache.putString("emailAddress4", value, TheApp.getInstance2());
    }

    public static String getEmailAddress5() {
        return PreferenceCache.getString("emailAddress5", TheApp.getInstance2(), "");
    }

    public static void setEmailAddress5(String value) {
        PreferenceCache.putString("emailAddress5", value, TheApp.getInstance2());
    }


    public static String getWiperService() {
        return PreferenceCache.getString("wiperService", TheApp.getInstance2(), "");
    }

    public static void setWiperService(String value) {
        PreferenceCache.putString("wiperService", value, TheApp.getInstance2());
    }

    public static boolean getSmsSend() {
        // Defaults to true when never stored.
        return PreferenceCache.getBoolean("smsSend", TheApp.getInstance2(), true);
    }

    public static void setSmsSend(boolean isSmsSend) {
        PreferenceCache.putBoolean("smsSend", isSmsSend, TheApp.getInstance2());
    }

    public static void setSmsFreq(int smsFreq) {
        PreferenceCache.putInt("smsFreq", smsFreq, TheApp.getInstance2());
    }

    public static void setSmsNumber1(String value) {
        PreferenceCache.putString("smsNumber1", value, TheApp.getInstance2());
    }

    public static void setSmsNumber2(String value) {
        PreferenceCache.putString("smsNumber2", value, TheApp.getInstance2());
    }

    public static void setSmsNumber3(String value) {
        PreferenceCache.putString("smsNumber3", value, TheApp.getInstance2());
    }

    public static void setSmsNumber4(String value) {
        PreferenceCache.putString("smsNumber4", value, TheApp.getInstance2());
    }

    public static void setSmsNumber5(String value) {
        PreferenceCache.putString("smsNumber5", value, TheApp.getInstance2());
    }

    public static void setKiosk(boolean isKiosk) {
        PreferenceCache.putBoolean("kiosk", isKiosk, TheApp.getInstance2());
    }

    public static boolean getWifiHotspot() {
        return PreferenceCache.getBoolean("WiFiHotspot", TheApp.getInstance2(), false);
    }

    public static void setWifiHotspot(boolean isWifiHotspot) {
        PreferenceCache.putBoolean("WiFiHotspot", isWifiHotspot, TheApp.getInstance2());
    }

    public static int getIdleTimeout() {
        // The default of 10 is the lower bound of the 10..180 range applyDeviceConfig accepts.
        return PreferenceCache.getInt("idleTimeout", TheApp.getInstance2(), 10);
    }

    public static void setIdleTimeout(int idleTimeout) {
        PreferenceCache.putInt("idleTimeout", idleTimeout, TheApp.getInstance2());
    }

    public static boolean getIdleToast() {
        return PreferenceCache.getBoolean("idle_toast", TheApp.getInstance2(), false);
    }

    public static void setIdleToast(boolean idleToast) {
        PreferenceCache.putBoolean("idle_toast", idleToast, TheApp.getInstance2());
    }

    public static int getBroadcastFrequency() {
        // Stored as received, with no range check.
        return PreferenceCache.getInt("broadcastFrequency", TheApp.getInstance2(), 10000);
    }

    public static void setBroadcastFrequency(int value) {
        PreferenceCache.putInt("broadcastFrequency", value, TheApp.getInstance2());
    }


    /**
     * True only when the location key is non-empty and the position, location and fixture ids are
     * all at least 1. The 0 defaults mean unset. Any error reads as not configured.
     */
    public static boolean isLocationConfigured() {

        try {

            String locationKey = DeviceConfig.getLocationKey();
            int positionId = DeviceConfig.getPositionId();
            int locationId = DeviceConfig.getLocationId();
            int fixtureId = DeviceConfig.getFixtureId();

            boolean b1 = !(TextUtils.isEmpty(locationKey));
            boolean b2 = !(positionId < 1);
            boolean b3 = !(locationId < 1);
            boolean b4 = !(fixtureId < 1);

            return b1 && b2 && b3 && b4;

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return false;

    }


    // Merges the "config" of the first "modelConfig" entry matching this device into the object
    private static JSONObject parseModelConfig(String value) throws JSONException {
        JSONObject result;
        try {
            result = new JSONObject(value);
            if(result.has("modelConfig") && !result.isNull("modelConfig")) {
                // "modelConfig" is read with getString and then parsed again. So it may arrive
                // either as a real JSON array or as a string holding array text. Either way, each
                // entry must be a JSON object.
                JSONArray array = new JSONArray(result.getString("modelConfig"));
                for(int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Every entry needs a "manufacturer". An entry without one throws, which drops
                    // into the fallback below, and the config is then returned with no model
                    // overrides at all. The match against Build.MANUFACTURER ignores case.
                    String testManufacturer = obj.getString("manufacturer");
                    if(testManufacturer.equalsIgnoreCase(Build.MANUFACTURER)) {
                        String testModel = null;
                        // An absent, null or empty "model" matches every model of that
                        // manufacturer. A non-empty one must equal Build.MODEL, ignoring case, or
                        // the entry is skipped.
                        if(obj.has("model") && !obj.isNull("model")) {
                            testModel = obj.getString("model");
                            if(!testModel.isEmpty() && !testModel.equalsIgnoreCase(Build.MODEL)) continue;
                        }

                        String testScid = null;
                        // "SCID" follows the same rule: absent, null or empty matches any device.
                        // The check calls getScid, which can derive and store the identifier as a
                        // side effect.
                        if(obj.has("SCID") && !obj.isNull("SCID")) {
                            testScid = obj.getString("SCID");
                            if(!testScid.isEmpty() && !testScid.equalsIgnoreCase(DeviceConfig.getScid())) continue;
                        }

                        // Keys in the entry's "config" overwrite top-level keys of the same name.
                        // For example, top-level {"idleTimeout":30} plus entry config
                        // {"idleTimeout":60} gives 60.
                        JSONObject pieceConfig = obj.getJSONObject("config");
                        Iterator<String> iterator = pieceConfig.keys();
                        while(iterator.hasNext()) {
                            String key = iterator.next();
                            result.put(key, pieceConfig.get(key));
                        }
                        // Only the first matching entry is merged. Later entries are ignored even
                        // if they are more specific, so an entry with a model or SCID must come
                        // before a manufacturer-only one to take effect.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the partly merged object is thrown away and the raw text is parsed
            // again. If the text is not a JSON object, this second parse throws out to the caller,
            // which is why the method declares JSONException.
            result = new JSONObject(value);
        }
        return result;
    }

    public static boolean applyDeviceConfig() {
        try {

            // A non-empty DeviceRegistry special list selects the D config, otherwise the Dn
            // config. The same choice is recorded with setConfigManMode at the end.
            final boolean special = DeviceRegistry.getInstance().specialSize() > 0;

            // Both stored strings default to "{}". Before anything has been saved, this applies no
            // values but still records the mode, marks the config dirty and returns true.
            String value = special ? getConfigJsonD() : getConfigJsonDn();
            JSONObject object = parseModelConfig(value);

            Timber.d("--> Setting device configuration : %s", object.toString());

            {
                // Each key is applied only when it is present and not JSON null. An absent key
                // leaves the stored value as it was; it does not reset it to the getter's default.
                if (object.has("pin") && !object.isNull("pin")) {
                    String v = object.getString("pin");
                    // PINs shorter than 4 characters are ignored and the previous PIN stays. The
                    // state machine is notified only when a PIN is actually stored.
                    if (v.length() >= 4) {
                        setPin(v);
                        StateMachineService.onPinChanged();
                    }
                }
                if (object.has("appGuardMode") && !object.isNull("appGuardMode")) {
                    setAppGuardMode(object.getBoolean("appGuardMode"));
                }
                if (object.has("appGuardLockedSettings") && !object.isNull("appGuardLockedSettings")) {
                    setAppGuardLockedSettings(object.getBoolean("appGuardLockedSettings"));
                }
                if (object.has("appGuardLockedGooglePlay") && !object.isNull("appGuardLockedGooglePlay")) {
                    setAppGuardLockedGooglePlay(object.getBoolean("appGuardLockedGooglePlay"));
                }
                if (object.has("AGL_APPLICATIONS") && !object.isNull("AGL_APPLICATIONS")) {
                    // Unlike the four AGL_* lists below, an empty AGL_APPLICATIONS string is
                    // stored as is.
                    setAglApplications(object.getString("AGL_APPLICATIONS"));
                }
                if (object.has("AGL_SETTINGS") && !object.isNull("AGL_SETTINGS")) {
                    String value2 = object.getString("AGL_SETTINGS");
                    // An empty string is ignored here, so the stored or built-in default list
                    // stays in force. The same holds for AGL_GOOGLE_PLAY, AGL_ACTION_BACK and
                    // AGL_ACTION_HOME.
                    if(!value2.isEmpty()) {
                        setAglSettings(object.getString("AGL_SETTINGS"));
                    }
                }
                if (object.has("AGL_GOOGLE_PLAY") && !object.isNull("AGL_GOOGLE_PLAY")) {
                    String value2 = object.getString("AGL_GOOGLE_PLAY");
                    if(!value2.isEmpty()) {
                        setAglGooglePlay(object.getString("AGL_GOOGLE_PLAY"));
                    }
                }
                if (object.has("AGL_ACTION_BACK") && !object.isNull("AGL_ACTION_BACK")) {
                    String value2 = object.getString("AGL_ACTION_BACK");
                    if(!value2.isEmpty()) {
                        setAglActionBack(object.getString("AGL_ACTION_BACK"));
                    }
                }
                if (object.has("AGL_ACTION_HOME") && !object.isNull("AGL_ACTION_HOME")) {
                    String value2 = object.getString("AGL_ACTION_HOME");
                    if(!value2.isEmpty()) {
                        setAglActionHome(object.getString("AGL_ACTION_HOME"));
                    }
                }
                if (object.has("keepWiFiAlways") && !object.isNull("keepWiFiAlways")) {
                    setKeepWiFiAlways(object.getBoolean("keepWiFiAlways"));
                }
                if (object.has("autoArmMode") && !object.isNull("autoArmMode")) {
                    setAutoArmMode(object.getBoolean("autoArmMode"));
                }
                if (object.has("autoArmDelay") && !object.isNull("autoArmDelay")) {
                    int s = object.getInt("autoArmDelay");
                    // Delays under 120 are dropped and the stored value is kept, so the delay
                    // never falls below the getter's default of 120.
                    if (s >= 120) {
                        setAutoArmDelay(s);
                    }
                }
                if (object.has("eventHeadphonesRemoval") && !object.isNull("eventHeadphonesRemoval")) {
                    setEventHeadphonesRemoval(object.getBoolean("eventHeadphonesRemoval"));
                }
                if (object.has("eventSimRemoval") && !object.isNull("eventSimRemoval")) {
                    setEventSimRemoval(object.getBoolean("eventSimRemoval"));
                }
                if (object.has("eventLostWiFi") && !object.isNull("eventLostWiFi")) {
                    setEventLostWifi(object.getBoolean("eventLostWiFi"));
                }
                if (object.has("eventPowerRemoval") && !object.isNull("eventPowerRemoval")) {
                    setEventPowerRemoval(object.getBoolean("eventPowerRemoval"));
                }
                if (object.has("eventWarningPower") && !object.isNull("eventWarningPower")) {
                    setEventWarningPower(object.getBoolean("eventWarningPower"));
                }
                if (object.has("eventWarningPowerN") && !object.isNull("eventWarningPowerN")) {
                    setEventWarningPowerN(object.getInt("eventWarningPowerN"));
                }
                if (object.has("eventWarningPowerX") && !object.isNull("eventWarningPowerX")) {
                    setEventWarningPowerX(object.getInt("eventWarningPowerX"));
                }
                if (object.has("sirenVibration") && !object.isNull("sirenVibration")) {
                    setSirenVibration(object.getBoolean("sirenVibration"));
                }
                if (object.has("sirenSoundEnabled") && !object.isNull("sirenSoundEnabled")) {
                    setSirenSoundEnabled(object.getBoolean("sirenSoundEnabled"));
                }
                if (object.has("sirenTimeout") && !object.isNull("sirenTimeout")) {
                    setSirenTimeout(object.getInt("sirenTimeout"));
                }
                if (object.has("alarmDelay") && !object.isNull("alarmDelay")) {
                    setAlarmDelay(object.getInt("alarmDelay"));
                }
                if (object.has("screenBrightness") && !object.isNull("screenBrightness")) {
                    int percent = object.getInt("screenBrightness");
                    // Clamped to 1..100; for example, 150 becomes 100, and 0 or -5 becomes 1.
                    if (percent > 100) {
                        percent = 100;
                    } else if (percent < 1) {
                        percent = 1;
                    }
                    setScreenBrightness(percent);
                    // Setting a new base brightness always zeroes the stored adjustment. The
                    // adjustment's own default is 100 only while nothing has been stored.
                    setScreenBrightnessAdjust(0);
                }
                if (object.has("sirenSoundTone") && !object.isNull("sirenSoundTone")) {
                    String tone = object.getString("sirenSoundTone");
                    // Tone names map to indices 0 to 4 in the order checked; the fifth index is
                    // matched by the exact string "fifth". An unknown name resets the tone to 0
                    // rather than keeping the old one.
                    if (tone.equals("first_tone")) {
                        setSirenSoundTone(0);
                    } else if (tone.equals("second_tone")) {
                        setSirenSoundTone(1);
                    } else if (tone.equals("third_tone")) {
                        setSirenSoundTone(2);
                    } else if (tone.equals("fourth_tone")) {
                        setSirenSoundTone(3);
                    } else if (tone.equals("fifth")) {
                        setSirenSoundTone(4);
                    } else {
                        setSirenSoundTone(0);
                    }
                }
                if (object.has("emailSend") && !object.isNull("emailSend")) {
                    setEmailSend(object.getBoolean("emailSend"));
                }
                if (object.has("emailFreq") && !object.isNull("emailFreq")) {
                    setEmailFreq(object.getInt("emailFreq"));
                }
                if (object.has("emailAddress1") && !object.isNull("emailAddress1")) {
                    setEmailAddress1(object.getString("emailAddress1"));
                }
                if (object.has("emailAddress2") && !object.isNull("emailAddress2")) {
                    setEmailAddress2(object.getString("emailAddress2"));
                }
                if (object.has("emailAddress3") && !object.isNull("emailAddress3")) {
                    setEmailAddress3(object.getString("emailAddress3"));
                }
                if (object.has("emailAddress4") && !object.isNull("emailAddress4")) {
                    setEmailAddress4(object.getString("emailAddress4"));
                }
                if (object.has("emailAddress5") && !object.isNull("emailAddress5")) {
                    setEmailAddress5(object.getString("emailAddress5"));
                }
                if (object.has("wiperService") && !object.isNull("wiperService")) {
                    setWiperService(object.getString("wiperService"));
                }
                if (object.has("smsSend") && !object.isNull("smsSend")) {
                    setSmsSend(object.getBoolean("smsSend"));
                }
                if (object.has("smsFreq") && !object.isNull("smsFreq")) {
                    setSmsFreq(object.getInt("smsFreq"));
                }
                if (object.has("smsNumber1") && !object.isNull("smsNumber1")) {
                    setSmsNumber1(object.getString("smsNumber1"));
                }
                if (object.has("smsNumber2") && !object.isNull("smsNumber2")) {
                    setSmsNumber2(object.getString("smsNumber2"));
                }
                if (object.has("smsNumber3") && !object.isNull("smsNumber3")) {
                    setSmsNumber3(object.getString("smsNumber3"));
                }
                if (object.has("smsNumber4") && !object.isNull("smsNumber4")) {
                    setSmsNumber4(object.getString("smsNumber4"));
                }
                if (object.has("smsNumber5") && !object.isNull("smsNumber5")) {
                    setSmsNumber5(object.getString("smsNumber5"));
                }
                if (object.has("kiosk") && !object.isNull("kiosk")) {
                    setKiosk(object.getBoolean("kiosk"));
                }
                if (object.has("WiFiHotspot") && !object.isNull("WiFiHotspot")) {
                    setWifiHotspot(object.getBoolean("WiFiHotspot"));
                }
                if (object.has("idleTimeout") && !object.isNull("idleTimeout")) {
                    int v = object.getInt("idleTimeout");
                    // Values outside 10..180 are ignored and the stored timeout is kept. 10 is
                    // also the getter's default.
                    if (v >= 10 && v <= 180) {
                        setIdleTimeout(v);
                    }
                }
                if (object.has("broadcastFrequency") && !object.isNull("broadcastFrequency")) {
                    setBroadcastFrequency(object.getInt("broadcastFrequency"));
                }
                // Records which of the two sources was applied. As a side effect it also pushes a
                // position key to analytics.
                setConfigManMode(special);

                // Set last, after every value has been stored, so code that checks the flag sees
                // the complete new configuration.
                StateMachineService.isConfigDirty = true;
            }
            return true;
        } catch (Exception e) {
            // A value of the wrong type stops the whole apply and returns false, for example
            // "autoArmMode":"yes" or a non-numeric "idleTimeout". Keys applied before it stay
            // stored and later keys are skipped. setConfigManMode and the dirty flag are not
            // touched in that case.
            Timber.e(e);
        }
        return false;
    }

    /**
     * Applies a config string supplied by the caller, after the same model merge as
     * applyDeviceConfig, but does not set the dirty flag. A wrongly typed value stops at that key
     * and returns false; keys before it remain stored.
     */
    public static boolean applyRemoteConfig(String value) {
        try {
            JSONObject object = parseModelConfig(value);
            if (object.has("screenOrientation") && !object.isNull("screenOrientation")) {
                setScreenOrientation(object.getInt("screenOrientation"));
            }
            if (object.has("syncApiSrv") && !object.isNull("syncApiSrv")) {
                setSyncApiSrv(object.getString("syncApiSrv"));
            }
            if (object.has("unlockType") && !object.isNull("unlockType")) {
                setUnlockType(object.getInt("unlockType"));
            }
            if (object.has("smartBrightness") && !object.isNull("smartBrightness")) {
                setSmartBrightness(object.getBoolean("smartBrightness"));
            }
            if (object.has("touchEnabled") && !object.isNull("touchEnabled")) {
                setTouchEnabled(object.getBoolean("touchEnabled"));
            }
            if (object.has("softwareRender") && !object.isNull("softwareRender")) {
                setSoftwareRender(object.getBoolean("softwareRender"));
            }
            if (object.has("screenRotation") && !object.isNull("screenRotation")) {
                setScreenRotation(object.getInt("screenRotation"));
            }
            if (object.has("scheduleInterval") && !object.isNull("scheduleInterval")) {
                int v = object.getInt("scheduleInterval");
                // The interval arrives in minutes and is stored in milliseconds. 0 is allowed;
                // otherwise only 10..1440 is accepted, and anything else keeps the stored value.
                // For example, 15 becomes 900000 and 1440 becomes 86400000, well inside int range.
                if (v == 0 || (v >= 10 && v <= 1440)) {
                    setScheduleInterval(v * 60000);
                }
            }
            if (object.has("scheduleSession") && !object.isNull("scheduleSession")) {
                setScheduleSession(object.getBoolean("scheduleSession"));
            }
            if (object.has("screenDim") && !object.isNull("screenDim")) {
                setScreenDim(object.getBoolean("screenDim"));
            }
            if (object.has("screenOff") && !object.isNull("screenOff")) {
                setScreenOff(object.getBoolean("screenOff"));
            }
            if (object.has("hwAcceleration") && !object.isNull("hwAcceleration")) {
                setHwAcceleration(object.getInt("hwAcceleration"));
            }
            if (object.has("introFlash") && !object.isNull("introFlash")) {
                setIntroFlash(object.getInt("introFlash"));
            }
            if (object.has("returnHead") && !object.isNull("returnHead")) {
                setReturnHead(object.getBoolean("returnHead"));
            }

            if (object.has("customwifi") && !object.isNull("customwifi")) {
                setCustomwifi(object.getBoolean("customwifi"));
            }
            if (object.has("ssidname") && !object.isNull("ssidname")) {
                setSsidname(object.getString("ssidname"));
            }
            if (object.has("ssidpassword") && !object.isNull("ssidpassword")) {
                setSsidpassword(object.getString("ssidpassword"));
            }
            if (object.has("ssidhidden") && !object.isNull("ssidhidden")) {
                setSsidhidden(object.getBoolean("ssidhidden"));
            }
            if (object.has("ssidgatewayip") && !object.isNull("ssidgatewayip")) {
                setSsidgatewayip(object.getString("ssidgatewayip"));
            }
            if (object.has("ssidstartip") && !object.isNull("ssidstartip")) {
                setSsidstartip(object.getString("ssidstartip"));
            }
            if (object.has("ssidsuffix") && !object.isNull("ssidsuffix")) {
                setSsidsuffix(object.getInt("ssidsuffix"));
            }
            if (object.has("ssiddns1") && !object.isNull("ssiddns1")) {
                setSsiddns1(object.getString("ssiddns1"));
            }
            if (object.has("ssiddns2") && !object.isNull("ssiddns2")) {
                setSsiddns2(object.getString("ssiddns2"));
            }
            if (object.has("ssidiplist") && !object.isNull("ssidiplist")) {
                // "ssidiplist" must be a real JSON array, not a string holding one. It is stored
                // as its JSON text, matching the getter's "[]" default.
                setSsidiplist(object.getJSONArray("ssidiplist").toString());
            }

            if (object.has("api_freq_wt") && !object.isNull("api_freq_wt")) {
                setApiFreqWt(object.getInt("api_freq_wt"));
            }
            if (object.has("api_freq_heartbeat") && !object.isNull("api_freq_heartbeat")) {
                setApiFreqHeartbeat(object.getInt("api_freq_heartbeat"));
            }
            if (object.has("api_freq_outwt") && !object.isNull("api_freq_outwt")) {
                setApiFreqOutwt(object.getInt("api_freq_outwt"));
            }
            if (object.has("HTML5video") && !object.isNull("HTML5video")) {
                setHtml5video(object.getInt("HTML5video"));
            }

            if (object.has("introInterval") && !object.isNull("introInterval")) {
                int v = object.getInt("introInterval");
                // Only 1..59 is accepted; other values keep the stored interval, whose default is
                // 1.
                if (v >= 1 && v <= 59) {
                    setIntroInterval(v);
                }
            }

            if (object.has("idle_toast") && !object.isNull("idle_toast")) {
                setIdleToast(object.getBoolean("idle_toast"));
            }
            if (object.has("nomedia") && !object.isNull("nomedia")) {
                setNomedia(object.getBoolean("nomedia"));
            }

            if (object.has("faceDetection") && !object.isNull("faceDetection")) {
                setFaceDetection(object.getInt("faceDetection"));
            }
            if (object.has("proximityDetection") && !object.isNull("proximityDetection")) {
                // The sensor service is restarted only when the value changes, so resending the
                // same config does not restart it.
                if (object.getInt("proximityDetection") != getProximityDetection()) {
                    setProximityDetection(object.getInt("proximityDetection"));
                    // A failed restart is only printed. The new value stays stored and the
                    // remaining keys are still applied.
                    try {
                        Context c = TheApp.getInstance2();
                        c.stopService(new Intent(c, SensorService.class));
                        c.startService(new Intent(c, SensorService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (object.has("workTimeOffset") && !object.isNull("workTimeOffset")) {
                setWorkTimeOffset(object.getInt("workTimeOffset"));
            }

            if (object.has("showSwapQR") && !object.isNull("showSwapQR")) {
                setShowSwapQr(object.getBoolean("showSwapQR"));
            }

            if (object.has("navBarExclude") && !object.isNull("navBarExclude")) {
                setNavBarExclude(object.getString("navBarExclude"));
            }

            if (object.has("websocketsURL") && !object.isNull("websocketsURL")) {
                setWebsocketsUrl(object.getString("websocketsURL"));
            }

            if (object.has("websocketsKey") && !object.isNull("websocketsKey")) {
                setWebsocketsKey(object.getString("websocketsKey"));
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public static boolean applyQrConfig() {

        try {
            // Same source choice as applyDeviceConfig: C when the special list is non-empty,
            // otherwise Cn.
            String value = DeviceRegistry.getInstance().specialSize() > 0 ? getConfigJsonC() : getConfigJsonCn();
            JSONObject object = parseModelConfig(value);

            if (object.has("QR_swap") && !object.isNull("QR_swap")) {
                setQrSwap(object.getBoolean("QR_swap"));
            }
            if (object.has("QR_timeout") && !object.isNull("QR_timeout")) {
                // QR_timeout is stored without a range check.
                int v = object.getInt("QR_timeout");
                setQrTimeout(v);
            }

            return true;

        } catch (Exception e) {

            e.printStackTrace();

        }

        return false;

    }

    public static String getNavBarExclude() {
        String value = PreferenceCache.getString("navBarExclude", TheApp.getInstance2(), "gestures");
        // A stored empty string is treated like no value and also yields "gestures".
        if(TextUtils.isEmpty(value)) value = "gestures";
        return value;
    }

    public static void setNavBarExclude(String value) {
        PreferenceCache.putString("navBarExclude", value, TheApp.getInstance2());
    }

    public static void setAssignECode(String value) {
        PreferenceCache.putString("ASSIGN_E_CODE", value, TheApp.getInstance2());
    }

    public static String getAssignECode() {
        return PreferenceCache.getString("ASSIGN_E_CODE", TheApp.getInstance2(), "");
    }

    public static void setAssignDds(int dds) {
        PreferenceCache.putInt("ASSIGN_DDS", dds, TheApp.getInstance2());
    }



    public static void setAssignPermissions(String permissions) {
        PreferenceCache.putString("ASSIGN_PERMISSIONS", permissions, TheApp.getInstance2());
    }

    /**
     * Returns the text before the first slash, or the input unchanged when it has no slash or is
     * null. For example, "a/b/c" gives "a" and "/abc" gives "".
     */
    public static String stripAfterSlash(String value) {
        if(value != null && value.contains("/")) {
            String[] ar = value.split("/");
            return ar[0];
        }
        return value;
    }

    public static String getManagerHash() {
        return PreferenceCache.getString("MANAGER_HASH", TheApp.getInstance2(), "");
    }

    public static void setManagerHash(String value) {
        PreferenceCache.putString("MANAGER_HASH", value, TheApp.getInstance2());
    }


    public static String getSyncApiSrv() {
        return PreferenceCache.getString("syncApiSrv", TheApp.getInstance2(), "");
    }

    public static void setSyncApiSrv(String syncApiSrv) {
        PreferenceCache.putString("syncApiSrv", syncApiSrv, TheApp.getInstance2());
    }


    public static void setScheduleSession(boolean isScheduleSession) {
        PreferenceCache.putBoolean("scheduleSession", isScheduleSession, TheApp.getInstance2());
    }

    /**
     * Takes milliseconds; applyRemoteConfig converts from minutes before calling this.
     */
    public static void setScheduleInterval(int scheduleInterval) {
        PreferenceCache.putInt("scheduleInterval", scheduleInterval, TheApp.getInstance2());
    }

    public static boolean getScheduledEnroll() {
        return PreferenceCache.getBoolean("SCHEDULED_ENROLL", TheApp.getInstance2(), false);
    }

    public static void setScheduledEnroll(boolean scheduledEnroll) {
        PreferenceCache.putBoolean("SCHEDULED_ENROLL", scheduledEnroll, TheApp.getInstance2());
    }

    public static int getApiFreqWt() {
        return PreferenceCache.getInt("api_freq_wt", TheApp.getInstance2(), 10);
    }

    public static void setApiFreqWt(int i) {
        PreferenceCache.putInt("api_freq_wt", i, TheApp.getInstance2());
    }

    public static int getApiFreqHeartbeat() {
        return PreferenceCache.getInt("api_freq_heartbeat", TheApp.getInstance2(), 10);
    }

    public static void setApiFreqHeartbeat(int i) {
        PreferenceCache.putInt("api_freq_heartbeat", i, TheApp.getInstance2());
    }

    public static int getApiFreqOutwt() {
        return PreferenceCache.getInt("api_freq_outwt", TheApp.getInstance2(), 10);
    }

    public static void setApiFreqOutwt(int i) {
        PreferenceCache.putInt("api_freq_outwt", i, TheApp.getInstance2());
    }

    public static int getOverlayWindowCount() {
        return PreferenceCache.getInt("OVERLAY_WINDOW_COUNT", TheApp.getInstance2(), 0);
    }

    public static void setOverlayWindowCount(int i) {
        PreferenceCache.putInt("OVERLAY_WINDOW_COUNT", i, TheApp.getInstance2());
    }



    public static boolean getCustomwifi() {
        return PreferenceCache.getBoolean("customwifi", TheApp.getInstance2(), false);
    }

    public static void setCustomwifi(boolean status) {
        PreferenceCache.putBoolean("customwifi", status, TheApp.getInstance2());
    }

    public static String getSsidname() {
        return PreferenceCache.getString("ssidname", TheApp.getInstance2(), "");
    }

    public static void setSsidname(String name) {
        PreferenceCache.putString("ssidname", name, TheApp.getInstance2());
    }

    public static String getSsidpassword() {
        return PreferenceCache.getString("ssidpassword", TheApp.getInstance2(), "");
    }

    public static void setSsidpassword(String name) {
        PreferenceCache.putString("ssidpassword", name, TheApp.getInstance2());
    }

    public static boolean getSsidhidden() {
        return PreferenceCache.getBoolean("ssidhidden", TheApp.getInstance2(), false);
    }

    public static void setSsidhidden(boolean status) {
        PreferenceCache.putBoolean("ssidhidden", status, TheApp.getInstance2());
    }

    public static String getSsidgatewayip() {
        return PreferenceCache.getString("ssidgatewayip", TheApp.getInstance2(), "192.168.0.1");
    }

    public static void setSsidgatewayip(String name) {
        PreferenceCache.putString("ssidgatewayip", name, TheApp.getInstance2());
    }

    public static String getSsidstartip() {
        return PreferenceCache.getString("ssidstartip", TheApp.getInstance2(), "192.168.0.100");
    }

    public static void setSsidstartip(String name) {
        PreferenceCache.putString("ssidstartip", name, TheApp.getInstance2());
    }

    public static int getSsidsuffix() {
        return PreferenceCache.getInt("ssidsuffix", TheApp.getInstance2(), 24);
    }

    public static void setSsidsuffix(int name) {
        PreferenceCache.putInt("ssidsuffix", name, TheApp.getInstance2());
    }

    public static String getSsiddns1() {
        return PreferenceCache.getString("ssiddns1", TheApp.getInstance2(), "8.8.8.8");
    }

    public static void setSsiddns1(String name) {
        PreferenceCache.putString("ssiddns1", name, TheApp.getInstance2());
    }

    public static String getSsiddns2() {
        return PreferenceCache.getString("ssiddns2", TheApp.getInstance2(), "8.8.4.4");
    }

    public static void setSsiddns2(String name) {
        PreferenceCache.putString("ssiddns2", name, TheApp.getInstance2());
    }

    public static String getSsidiplist() {
        // JSON array text; defaults to an empty array.
        return PreferenceCache.getString("ssidiplist", TheApp.getInstance2(), "[]");
    }

    public static void setSsidiplist(String value) {
        PreferenceCache.putString("ssidiplist", value, TheApp.getInstance2());
    }


    public static int getPositionId() {
        return PreferenceCache.getInt("POSITION_ID", TheApp.getInstance2(), 0);
    }

    /**
     * The value is stored before analytics are updated. An analytics error is only logged and does
     * not undo the write. The other location, fixture and position setters below follow the same
     * pattern.
     */
    public static void setPositionId(int value) {
        PreferenceCache.putInt("POSITION_ID", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("position_id", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("position_id", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static String getPositionCode() {
        return PreferenceCache.getString("POSITION_CODE", TheApp.getInstance2(), "");
    }

    /**
     * Same pattern as setPositionId; String.valueOf turns a null code into "null" for analytics.
     */
    public static void setPositionCode(String value) {
        PreferenceCache.putString("POSITION_CODE", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("position_code", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("position_code", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static String getPositionName() {
        return PreferenceCache.getString("POSITION_NAME", TheApp.getInstance2(), "");
    }

    public static void setPositionName(String value) {
        PreferenceCache.putString("POSITION_NAME", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("position_name", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("position_name", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static String getPositionTag() {
        return PreferenceCache.getString("POSITION_TAG", TheApp.getInstance2(), "");
    }

    public static void setPositionTag(String value) {
        PreferenceCache.putString("POSITION_TAG", value, TheApp.getInstance2());
    }

    public static long getPositionTagTime() {
        return PreferenceCache.getLong("POSITION_TAG_TIME", TheApp.getInstance2(), 0L);
    }

    public static void setPositionTagTime(long value) {
        PreferenceCache.putLong("POSITION_TAG_TIME", value, TheApp.getInstance2());
    }

    /**
     * Cached like the SCID: a stored value is returned directly, otherwise the value from
     * ProvisionHelper is stored and returned. An empty result is not stored, so the lookup repeats
     * on every call. Errors give "".
     */
    public static String getPolicyId() {
        try {
            String scidTmp = PreferenceCache.getString("POLICY_ID", TheApp.getInstance2(), "");
            if (scidTmp != null && !scidTmp.isEmpty()) {
                return scidTmp;
            }
            scidTmp = DeviceUtils.ProvisionHelper.getPolicyId();
            if (scidTmp != null && !scidTmp.isEmpty()) {
                PreferenceCache.putString("POLICY_ID", scidTmp, TheApp.getInstance2());
                return scidTmp;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getEcodeHash() {
        return PreferenceCache.getString("ECODE_HASH", TheApp.getInstance2(), "");
    }

    public static void setEcodeHash(String value) {
        PreferenceCache.putString("ECODE_HASH", value, TheApp.getInstance2());
    }

    public static String getPositionSku() {
        return PreferenceCache.getString("POSITION_SKU", TheApp.getInstance2(), "");
    }

    public static void setPositionSku(String value) {
        PreferenceCache.putString("POSITION_SKU", value, TheApp.getInstance2());
    }

    public static void setPricetagVer(String value) {
        PreferenceCache.putString("PRICETAG_VER", value, TheApp.getInstance2());
    }

    public static int getLocationId() {
        return PreferenceCache.getInt("LOCATION_ID", TheApp.getInstance2(), 0);
    }

    public static void setLocationId(int value) {
        PreferenceCache.putInt("LOCATION_ID", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("location_id", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("location_id", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static boolean getConfigManMode() {
        return PreferenceCache.getBoolean("CONFIG_MAN_MODE", TheApp.getInstance2(), false);
    }

    public static void setConfigManMode(boolean value) {
        PreferenceCache.putBoolean("CONFIG_MAN_MODE", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {
                // position_key joins the location key, fixture code and position code with "-",
                // for example "K1-F2-P3". With nothing stored it is "--".
                StringBuffer sb = new StringBuffer();
                sb.append(DeviceConfig.getLocationKey()).append("-");
                sb.append(DeviceConfig.getFixtureCode()).append("-");
                sb.append(DeviceConfig.getPositionCode());

                if(TheApp.getInstance2().getFirebaseAnalytics() != null) {
                TheApp.getInstance2().getFirebaseAnalytics().setUserProperty("position_key", sb.toString());
                }

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static String getLocationCode() {
        return PreferenceCache.getString("LOCATION_CODE", TheApp.getInstance2(), "");
    }

    public static void setLocationCode(String value) {
        PreferenceCache.putString("LOCATION_CODE", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("location_code", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("location_code", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static String getLocationKey() {
        return PreferenceCache.getString("LOCATION_KEY", TheApp.getInstance2(), "");
    }

    public static void setLocationKey(String value) {
        PreferenceCache.putString("LOCATION_KEY", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("location_key", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("location_key", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static String getLocationName() {
        return PreferenceCache.getString("LOCATION_NAME", TheApp.getInstance2(), "");
    }

    public static void setLocationName(String value) {
        PreferenceCache.putString("LOCATION_NAME", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("location_name", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("location_name", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static int getLocationVer() {
        return PreferenceCache.getInt("LOCATION_VER", TheApp.getInstance2(), 0);
    }

    public static void setLocationVer(int value) {
        PreferenceCache.putInt("LOCATION_VER", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("location_ver", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("location_ver", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static int getFixtureId() {
        return PreferenceCache.getInt("FIXTURE_ID", TheApp.getInstance2(), 0);
    }

    public static void setFixtureId(int value) {
        PreferenceCache.putInt("FIXTURE_ID", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("fixture_id", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("fixture_id", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static String getFixtureCode() {
        return PreferenceCache.getString("FIXTURE_CODE", TheApp.getInstance2(), "");
    }

    public static void setFixtureCode(String value) {
        PreferenceCache.putString("FIXTURE_CODE", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("fixture_code", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("fixture_code", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    public static String getFixtureName() {
        return PreferenceCache.getString("FIXTURE_NAME", TheApp.getInstance2(), "");
    }

    public static void setFixtureName(String value) {
        PreferenceCache.putString("FIXTURE_NAME", value, TheApp.getInstance2());
        try {
            if(TheApp.getInstance2().isPlayServicesAvailable()) {

                FirebaseAnalytics firebaseAnalytics = TheApp.getInstance2().getFirebaseAnalytics();
                firebaseAnalytics.setUserProperty("fixture_name", String.valueOf(value));

                FirebaseCrashlytics firebaseCrashlytics = TheApp.getInstance2().getCrashlytics();
                firebaseCrashlytics.setCustomKey("fixture_name", String.valueOf(value));

            }
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }


    public static void setUnlockType(int value) {
        PreferenceCache.putInt("unlockType", value, TheApp.getInstance2());
    }

    public static String getConfigJsonC() {
        // The "{}" default parses to an empty object, so applying before anything is saved changes
        // no settings.
        return PreferenceCache.getString("CONFIG_JSON_C", TheApp.getInstance2(), "{}");
    }

    public static void setConfigJsonC(String value) {
        PreferenceCache.putString("CONFIG_JSON_C", value, TheApp.getInstance2());
    }

    public static int getConfigVerC() {
        return PreferenceCache.getInt("CONFIG_VER_C", TheApp.getInstance2(), 0);
    }

    public static void setConfigVerC(int value) {
        PreferenceCache.putInt("CONFIG_VER_C", value, TheApp.getInstance2());
    }

    public static String getConfigJsonCn() {
        // Same "{}" default as getConfigJsonC.
        return PreferenceCache.getString("CONFIG_JSON_CN", TheApp.getInstance2(), "{}");
    }

    public static void setConfigJsonCn(String value) {
        PreferenceCache.putString("CONFIG_JSON_CN", value, TheApp.getInstance2());
    }

    public static int getConfigVerCn() {
        return PreferenceCache.getInt("CONFIG_VER_CN", TheApp.getInstance2(), 0);
    }

    public static void setConfigVerCn(int value) {
        PreferenceCache.putInt("CONFIG_VER_CN", value, TheApp.getInstance2());
    }

    public static String getConfigJsonD() {
        // Same "{}" default as getConfigJsonC.
        return PreferenceCache.getString("CONFIG_JSON_D", TheApp.getInstance2(), "{}");
    }

    public static void setConfigJsonD(String value) {
        PreferenceCache.putString("CONFIG_JSON_D", value, TheApp.getInstance2());
    }

    public static int getConfigVerD() {
        return PreferenceCache.getInt("CONFIG_VER_D", TheApp.getInstance2(), 0);
    }

    public static void setConfigVerD(int value) {
        PreferenceCache.putInt("CONFIG_VER_D", value, TheApp.getInstance2());
    }

    public static String getConfigJsonDn() {
        // Same "{}" default as getConfigJsonC.
        return PreferenceCache.getString("CONFIG_JSON_DN", TheApp.getInstance2(), "{}");
    }

    public static void setConfigJsonDn(String value) {
        PreferenceCache.putString("CONFIG_JSON_DN", value, TheApp.getInstance2());
    }

    public static int getConfigVerDn() {
        return PreferenceCache.getInt("CONFIG_VER_DN", TheApp.getInstance2(), 0);
    }

    public static void setConfigVerDn(int value) {
        PreferenceCache.putInt("CONFIG_VER_DN", value, TheApp.getInstance2());
    }

    public static int getConfigVerDds() {
        return PreferenceCache.getInt("CONFIG_VER_DDS", TheApp.getInstance2(), 0);
    }

    public static void setConfigVerDds(int value) {
        PreferenceCache.putInt("CONFIG_VER_DDS", value, TheApp.getInstance2());
    }

    public static boolean getQrSwap() {
        return PreferenceCache.getBoolean("QR_swap", TheApp.getInstance2(), false);
    }

    /**
     * Whether scanning another position's QR tag moves this device there (swapping the previous
     * occupant into this device's slot): the config's QR_swap.
     */
    public static boolean canMoveDevice() {
        return getQrSwap();
    }

    public static void setQrSwap(boolean value) {
        PreferenceCache.putBoolean("QR_swap", value, TheApp.getInstance2());
    }

    public static int getQrTimeout() {
        // Defaults to 30. applyQrConfig stores any received value unchecked.
        return PreferenceCache.getInt("QR_timeout", TheApp.getInstance2(), 30);
    }

    public static void setQrTimeout(int value) {
        PreferenceCache.putInt("QR_timeout", value, TheApp.getInstance2());
    }

    public static boolean getUpdateIdle() {
        // Defaults to true when never stored.
        return PreferenceCache.getBoolean("UPDATE_IDLE", TheApp.getInstance2(), true);
    }

    public static void setUpdateIdle(boolean value) {
        PreferenceCache.putBoolean("UPDATE_IDLE", value, TheApp.getInstance2());
    }

    public static int getFaceDetection() {
        return PreferenceCache.getInt("faceDetection", TheApp.getInstance2(), 0);
    }

    public static void setFaceDetection(int value) {
        PreferenceCache.putInt("faceDetection", value, TheApp.getInstance2());
    }

    public static int getProximityDetection() {
        return PreferenceCache.getInt("proximityDetection", TheApp.getInstance2(), 0);
    }

    public static void setProximityDetection(int value) {
        PreferenceCache.putInt("proximityDetection", value, TheApp.getInstance2());
    }

    public static int getHwAcceleration() {
        return PreferenceCache.getInt("hwAcceleration", TheApp.getInstance2(), 0);
    }

    public static void setHwAcceleration(int value) {
        PreferenceCache.putInt("hwAcceleration", value, TheApp.getInstance2());
    }

    public static int getIntroFlash() {
        return PreferenceCache.getInt("introFlash", TheApp.getInstance2(), 0);
    }

    public static void setIntroFlash(int value) {
        PreferenceCache.putInt("introFlash", value, TheApp.getInstance2());
    }

    public static int getIntroInterval() {
        // Within 1..59 when set by applyRemoteConfig. 1 when never set.
        return PreferenceCache.getInt("introInterval", TheApp.getInstance2(), 1);
    }

    public static void setIntroInterval(int value) {
        PreferenceCache.putInt("introInterval", value, TheApp.getInstance2());
    }

    public static int getHtml5video() {
        return PreferenceCache.getInt("HTML5video", TheApp.getInstance2(), 0);
    }

    public static void setHtml5video(int value) {
        PreferenceCache.putInt("HTML5video", value, TheApp.getInstance2());
    }

    public static long getServerTime() {
        return PreferenceCache.getLong("SERVER_TIME", TheApp.getInstance2(), 0L);
    }

    public static void setServerTime(long value) {
        PreferenceCache.putLong("SERVER_TIME", value, TheApp.getInstance2());
    }

    public static boolean getServerTimeReceived() {
        return PreferenceCache.getBoolean("SERVER_TIME_RECEIVED", TheApp.getInstance2(), false);
    }

    public static void setServerTimeReceived(boolean value) {
        PreferenceCache.putBoolean("SERVER_TIME_RECEIVED", value, TheApp.getInstance2());
    }

    public static boolean getServerTimeWarning() {
        return PreferenceCache.getBoolean("SERVER_TIME_WARNING", TheApp.getInstance2(), false);
    }

    public static void setServerTimeWarning(boolean value) {
        PreferenceCache.putBoolean("SERVER_TIME_WARNING", value, TheApp.getInstance2());
    }


    public static int getScheduleInterval() {
        // Milliseconds, as written by applyRemoteConfig. 0 when never set.
        return PreferenceCache.getInt("scheduleInterval", TheApp.getInstance2(), 0);
    }

    public static boolean getScreenDim() {
        return PreferenceCache.getBoolean("screenDim", TheApp.getInstance2(), false);
    }

    public static void setScreenDim(boolean value) {
        PreferenceCache.putBoolean("screenDim", value, TheApp.getInstance2());
    }

    public static boolean getScreenOff() {
        return PreferenceCache.getBoolean("screenOff", TheApp.getInstance2(), false);
    }

    public static void setScreenOff(boolean value) {
        PreferenceCache.putBoolean("screenOff", value, TheApp.getInstance2());
    }

    public static void setScreenOrientation(int value) {
        PreferenceCache.putInt("screenOrientation", value, TheApp.getInstance2());
    }

    public static void setScreenRotation(int value) {
        PreferenceCache.putInt("screenRotation", value, TheApp.getInstance2());
    }

    public static void setTouchEnabled(boolean value) {
        PreferenceCache.putBoolean("touchEnabled", value, TheApp.getInstance2());
    }


    public static long getVisionInit() {
        return PreferenceCache.getLong("VISION_INIT", TheApp.getInstance2(), 0L);
    }

    public static void setVisionInit(long value) {
        PreferenceCache.putLong("VISION_INIT", value, TheApp.getInstance2());
    }

    public static long getRebootTime() {
        return PreferenceCache.getLong("REBOOT_TIME", TheApp.getInstance2(), 0L);
    }

    public static void setRebootTime(long value) {
        PreferenceCache.putLong("REBOOT_TIME", value, TheApp.getInstance2());
    }

    public static int getRebootTimesCounter() {
        return PreferenceCache.getInt("reboot_times_counter", TheApp.getInstance2(), 0);
    }

    public static void incrementRebootTimesCounter() {
        // Starts from 0 when nothing is stored, so the first call stores 1. resetPreferences does
        // not keep this counter.
        PreferenceCache.putInt("reboot_times_counter", getRebootTimesCounter() + 1, TheApp.getInstance2());
    }

    public static String getWebsocketsUrl() {
        return PreferenceCache.getString("websocketsURL", TheApp.getInstance2(), "");
    }

    public static void setWebsocketsUrl(String value) {
        PreferenceCache.putString("websocketsURL", value, TheApp.getInstance2());
    }

    public static String getWebsocketsKey() {
        return PreferenceCache.getString("websocketsKey", TheApp.getInstance2(), "");
    }

    public static void setWebsocketsKey(String value) {
        PreferenceCache.putString("websocketsKey", value, TheApp.getInstance2());
    }

    /** Stored like the other websocket settings; one minute, the socket library's own interval, until set. */
    public static long getConnectTimeoutMinutes() {
        return PreferenceCache.getLong("websocketsConnectTimeoutMinutes", TheApp.getInstance2(), 1L);
    }

    public static boolean getShowSwapQr() {
        return PreferenceCache.getBoolean("showSwapQR", TheApp.getInstance2(), false);
    }

    public static void setShowSwapQr(boolean value) {
        PreferenceCache.putBoolean("showSwapQR", value, TheApp.getInstance2());
    }

    public static int getWorkTimeOffset() {
        return PreferenceCache.getInt("workTimeOffset", TheApp.getInstance2(), 0);
    }

    public static void setWorkTimeOffset(int value) {
        PreferenceCache.putInt("workTimeOffset", value, TheApp.getInstance2());
    }

}
