/*
 * Static helpers for an Android display app. DeviceHelper derives and caches a device identifier,
 * queries installed packages and screen size, and starts home, app or activity intents.
 * ProvisionHelper checks on a background thread whether the server lists this device model as
 * provisionable and shows the setup wizard if it does not; it also holds small string and sleep
 * utilities. getDeviceHash is built on getDeviceIdentifier, which picks a source by API level and
 * an RDM flag, and it stores the SHA-256 result through DeviceConfig so later calls skip the work.
 * Many methods catch exceptions and fall back to a neutral result instead of throwing.
 */
package app.network;

import app.device.DeviceConfig;

import app.campaign.PreferencesManager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.WindowManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.pelrevex.display4.activities.SetupWizActivity;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class DeviceUtils {
    /**
     * Formats epoch milliseconds as day-month-year with a 24-hour clock in the default time zone;
     * for example, 0 under UTC gives 01-01-1970 00:00:00.
     */
    public static String formatTimestamp(long timestamp) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp);
        return DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
    }

    public static abstract class DeviceHelper {
        /**
         * Filled by the first getScreenSize call and then returned as the same Point, so later
         * calls ignore their Context and any later change to the display.
         */
        private static Point screenSize;

        public static void setUnspecifiedOrientation(Activity activity) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        /**
         * Returns the class name of the package's launcher activity. It returns "" when there is
         * no launch intent, because the null intent throws and the exception is caught, or when
         * the lookup fails.
         */
        public static String getLauncherActivity(String pkg) {
            try {
                Intent intent = TheApp.getInstance2().getPackageManager().getLaunchIntentForPackage(pkg);
                ComponentName cn = intent.getComponent();
                String className = cn.getClassName();
                return className;
            } catch (Exception ex) {

            }
            return "";
        }

        /**
         * Prefers the uid already stored in DeviceConfig. Otherwise it hashes the device
         * identifier with SHA-256 into 64 uppercase hex characters and stores the result, so the
         * value stays fixed once computed. It returns null, storing nothing, when no identifier is
         * available or hashing fails.
         */
        public static String getDeviceHash() {
            String uid = DeviceConfig.getUid();
            if (!uid.isEmpty())
                return uid;
            // getDeviceIdentifier returns "" on several paths, so the emptiness check is what
            // sends those cases to null.
            String id = DeviceUtils.DeviceHelper.getDeviceIdentifier(TheApp.getInstance2());
            if (id != null && !id.isEmpty()) {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.update(id.getBytes());
                    final byte[] resultByte = digest.digest();

                    final StringBuffer sb = new StringBuffer(2 * resultByte.length);
                    for (int i = 0; i < resultByte.length; i++) {
                        // The high nibble comes first, then the low nibble, so byte 0x3C becomes
                        // "3C".
                        sb.append("0123456789ABCDEF".charAt((resultByte[i] & 0xf0) >>> 4));
                        sb.append("0123456789ABCDEF".charAt(resultByte[i] & 0x0f));
                    }

                    uid = sb.toString();
                    DeviceConfig.setUid(uid);
                    return uid;
                } catch (Exception ex) {

                }
            }
            return null;
        }

        /**
         * Scans the whole installed list rather than asking for one package. It uses versionCode
         * below API 28 and the long version code from 28 on. It returns 0 when the package is
         * absent or the query throws.
         */
        public static long getPackageVersionCode(Context context, String packageName) {
            try {
                List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(packageName)) {
                        return Build.VERSION.SDK_INT < 28 ? packageInfo.versionCode : packageInfo.getLongVersionCode();
                    }
                }
            } catch (Exception ex) {
            }
            return 0;
        }

        public static Point getScreenSize(Context context) {
            // Measured only once; a device rotated after the first call still gets the first width
            // and height.
            if (screenSize == null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                screenSize = new Point();
                screenSize.x = display.getWidth();
                screenSize.y = display.getHeight();
            }
            return screenSize;
        }

        public static String getAppVersion(Context context) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Produces text such as "2.4.1 (241)", the versionName followed by the versionCode
                // in parentheses, and "" if the package info cannot be read.
                return pInfo.versionName + " (" + pInfo.versionCode + ")";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }

        /**
         * Every non-empty result is 12 characters. With the RDM flag on API 24+, it uses the RDM
         * serial (colons removed, uppercased) or an IMEI-derived code. Without the flag on API
         * 23–28, it uses an IMEI-derived code. Below API 23, it uses the Wi-Fi MAC address without
         * colons. A path that yields nothing falls through to a code built from ANDROID_ID, and ""
         * comes back only if that fallback throws.
         */
        public static String getDeviceIdentifier(Context context) {

            String device_id = null;
            if (DeviceConfig.getRdm() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                device_id = StateMachineService.getRdmSerial();
                if (device_id != null) {
                    device_id = device_id.replace(":", "");
                    device_id = device_id.toUpperCase();
                }
                // A cleaned serial of any length other than 12 skips this block and goes straight
                // to the ANDROID_ID fallback. A 12-character serial is kept unless an IMEI code
                // replaces it on API 28 and below.
                if (device_id == null || device_id.length() == 12) {
                    if (Build.VERSION.SDK_INT <= 28) {
                        try {
                            TelephonyManager mTelephonyManager = (TelephonyManager) TheApp.getInstance2().getSystemService(Context.TELEPHONY_SERVICE);

                            if (Build.VERSION.SDK_INT >= 26) {
                                // The IMEI is queried only while DeviceConfig holds none, so once
                                // one is stored, later calls skip the telephony service.
                                if (DeviceConfig.getImei1().isEmpty())
                                {
                                    String mImei1 = mTelephonyManager.getImei(0); // Requires Permission.READ_PHONE_STATE
                                    if (mImei1 != null && !mImei1.isEmpty())
                                        DeviceConfig.setImei1IfEmpty(mImei1);
                                }
                            }
                            else if (Build.VERSION.SDK_INT >= 23) {
                                if (DeviceConfig.getImei1().isEmpty())
                                {
                                    String mImei1 = mTelephonyManager.getDeviceId(0); // Requires Permission.READ_PHONE_STATE
                                    if (mImei1 != null && !mImei1.isEmpty())
                                        DeviceConfig.setImei1IfEmpty(mImei1);
                                }
                            } else {
                                if (DeviceConfig.getImei1().isEmpty())
                                {
                                    String mImei1 = mTelephonyManager.getDeviceId(); // Requires Permission.READ_PHONE_STATE
                                    if (mImei1 != null && !mImei1.isEmpty())
                                        DeviceConfig.setImei1IfEmpty(mImei1);
                                }
                            }

                            if (!DeviceConfig.getImei1().isEmpty()) {
                                // Left-pads with 16 zeros and keeps the last 16 characters, so a
                                // 15-digit IMEI becomes "0" followed by its digits. A longer value
                                // loses its leading characters.
                                String data = "0000000000000000" + DeviceConfig.getImei1();
                                int l = data.length();
                                if (l > 16) {
                                    l -= 16;
                                    data = data.substring(l);
                                    l = 16;
                                }
                                if (l > 0) {
                                    int i;

                                    // Reads the digits as a base-10 integer. A non-digit character
                                    // throws, the catch leaves device_id unchanged, and the check
                                    // below then decides between the serial and the fallback.
                                    BigInteger hash = new BigInteger(data, 10);
                                    BigInteger div = new BigInteger("41");
                                    StringBuilder txt = new StringBuilder(12);
                                    // Emits 12 base-41 digits from the 41-character alphabet,
                                    // least significant first; the reverse then puts the most
                                    // significant first. For example, a value of 42 gives
                                    // remainders 1, 1 and then ten zeros, which reverse to
                                    // 000000000011. Since 41^12 is about 2.26e19, any 16-digit
                                    // decimal fits with no digits lost.
                                    for (i = 0; i < 12; ++i) {
                                        BigInteger[] mod_res = hash.divideAndRemainder(div);
                                        hash = mod_res[0];
                                        txt.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-[]#".charAt(mod_res[1].intValue()));
                                    }
                                    device_id = txt.reverse().toString();
                                }
                            }
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                    // Returns the IMEI code or the 12-character serial. When both are missing, the
                    // ANDROID_ID fallback below runs.
                    if (device_id != null) return device_id;
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Non-RDM devices on API 23 to 28 try the IMEI. On newer releases nothing happens
                // here, and control goes to the ANDROID_ID fallback.
                if (Build.VERSION.SDK_INT <= 28) {
                    try {
                        TelephonyManager mTelephonyManager = (TelephonyManager) TheApp.getInstance2().getSystemService(Context.TELEPHONY_SERVICE);
                        // API 26+ reads slot 0 with getImei, while API 23–25 uses getDeviceId(0);
                        // both calls need the phone-state permission, and a refusal throws into
                        // the catch.
                        if (Build.VERSION.SDK_INT >= 26) {
                            if (DeviceConfig.getImei1().isEmpty())
                            {
                                String mImei1 = mTelephonyManager.getImei(0); // Requires Permission.READ_PHONE_STATE
                                if (mImei1 != null && !mImei1.isEmpty())
                                    DeviceConfig.setImei1IfEmpty(mImei1);
                            }
                        }
                        else if (Build.VERSION.SDK_INT >= 23)
                        {
                            if (DeviceConfig.getImei1().isEmpty())
                            {
                                String mImei1 = mTelephonyManager.getDeviceId(0); // Requires Permission.READ_PHONE_STATE
                                if (mImei1 != null && !mImei1.isEmpty())
                                    DeviceConfig.setImei1IfEmpty(mImei1);
                            }
                        }
                        else
                        {
                            if (DeviceConfig.getImei1().isEmpty())
                            {
                                String mImei1 = mTelephonyManager.getDeviceId(); // Requires Permission.READ_PHONE_STATE
                                if (mImei1 != null && !mImei1.isEmpty())
                                    DeviceConfig.setImei1IfEmpty(mImei1);
                            }
                        }

                        if (!DeviceConfig.getImei1().isEmpty()) {
                            String data = "0000000000000000" + DeviceConfig.getImei1();
                            int l = data.length();
                            if (l > 16) {
                                l -= 16;
                                data = data.substring(l);
                                l = 16;
                            }
                            if (l > 0) {
                                int i;

                                BigInteger hash = new BigInteger(data, 10);
                                BigInteger div = new BigInteger("41");
                                StringBuilder txt = new StringBuilder(12);
                                for (i = 0; i < 12; ++i) {
                                    BigInteger[] mod_res = hash.divideAndRemainder(div);
                                    hash = mod_res[0];
                                    txt.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-[]#".charAt(mod_res[1].intValue()));
                                }
                                device_id = txt.reverse().toString();
                                // Returns here only when an IMEI is stored; otherwise execution
                                // continues to the ANDROID_ID fallback.
                                return device_id;
                            }
                        }
                    }
                    catch (Exception ex)
                    {

                    }
                }
            }
            else
            {
                try {
                    WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    // Below API 23 the Wi-Fi MAC address is used. Only a 12-character result is
                    // returned; anything else, or an exception, moves on to ANDROID_ID.
                    device_id = wifiMan.getConnectionInfo().getMacAddress();
                    device_id = device_id.replace(":", "");
                    device_id = device_id.toUpperCase();
                    if (device_id.length() == 12)
                        return device_id;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try
            {
                // Treats ANDROID_ID as hex. It is padded and cut to 16 characters like the IMEI,
                // then packed into 8 bytes, two hex digits at a time.
                String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String data = "0000000000000000" + android_id;
                int l = data.length();
                if (l > 16) {
                    l -= 16;
                    data = data.substring(l);
                    l = 16;
                }

                if (l <= 0) return "";
                final byte[] bytes = new byte[l / 2];
                for (int i = 0; i < l; i += 2) {
                    // Example: the pair "3f" gives (3 << 4) + 15 = 63.
                    bytes[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character.digit(data.charAt(i + 1), 16));
                }
                // Signum 1 reads the 8 bytes as an unsigned value of at most 2^64 - 1. That is
                // still below 41^12, so the 12 base-41 digits hold it fully.
                BigInteger hash = new BigInteger(1, bytes);
                BigInteger div = new BigInteger("41");
                StringBuilder txt = new StringBuilder(12);
                for (int i = 0; i < 12; ++i) {
                    BigInteger[] mod_res = hash.divideAndRemainder(div);
                    hash = mod_res[0];
                    txt.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-[]#".charAt(mod_res[1].intValue()));
                }
                device_id = txt.reverse().toString();
                return device_id;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return "";
        }

        /**
         * Looks the package up directly by name. A missing package makes getPackageInfo throw,
         * which maps to false.
         */
        public static boolean isPackageAvailable(Context context, String packageName) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return pi != null;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Gives the same answer as isPackageAvailable, but by scanning every installed package; it
         * returns false on any error.
         */
        public static boolean isPackageInstalled(Context context, String packageName) {
            try {
                List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(packageName)) {
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
            return false;
        }

        public static void goHome(Context context) {
            try {
                // Uses a MAIN intent with the HOME category plus NEW_TASK, which lets a
                // non-Activity Context start the launcher.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static boolean launchApp(String packageName, Context context) {
            try {
                // getLaunchIntentForPackage returns null for a package with no launcher entry. The
                // resulting exception is caught, and false is returned.
                Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        public static boolean launchActivity(String packageName, String className, Context context) {
            try {
                // With no class name given, it falls back to the package's launcher activity. If
                // that also comes back "", the intent names only the package and ACTION_MAIN.
                if (className == null || className.isEmpty()) {
                    className = getLauncherActivity(packageName);
                }
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setPackage(packageName);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (className != null && !className.isEmpty()) {
                    i.setClassName(packageName, className);
                }
                context.startActivity(i);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Provisioning checks plus small utilities; the model check runs off the calling thread, and
     * its outcome can open the setup wizard.
     */
    public static abstract class ProvisionHelper {
        public static void checkModelProvisioned() {
            try {
                // The HTTP call runs on its own thread, so the caller returns at once and the
                // result arrives only through DeviceConfig or the wizard.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("scid", DeviceConfig.getScid());

                            // Sends {"scid": ...} as the POST body to the provisioning endpoint,
                            // on a URL built by PreferencesManager.
                            String res = NetworkHelper.httpPost(PreferencesManager.getInstance().buildRandomUrl("displaycore/api/?_op=get_provisioned"), json.toString().getBytes());
                            JSONObject obj = new JSONObject(res);
                            // A missing SUCCESS key or unparsable reply throws, is logged, and
                            // leaves the wizard unshown.
                            boolean enabled = obj.getBoolean("SUCCESS");
                            if (enabled) {
                                JSONArray allowed_models = obj.getJSONArray("MODELS");
                                Timber.d("My MODEL %s", Build.MODEL);
                                for (int i = 0; i < allowed_models.length(); i++) {
                                    // Compares case-insensitively against each listed model. On
                                    // the first match it marks the device provisionable and
                                    // returns before the wizard can open.
                                    if (Build.MODEL.equalsIgnoreCase(allowed_models.getString(i))) {
                                        DeviceConfig.setScModelProvisionable(true);
                                        return;
                                    }
                                }
                            }
                            // Reached when SUCCESS is false or no listed model matches.
                            showSetupWizard();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns null for null input. Otherwise it gives two uppercase hex characters per byte,
         * so {0x0A, 0xFF} becomes "0AFF".
         */
        public static String toHex(byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            final StringBuilder sb = new StringBuilder(2 * bytes.length);
            for (byte aByte : bytes) {
                sb.append("0123456789ABCDEF".charAt((aByte & 0xf0) >> 4));
                sb.append("0123456789ABCDEF".charAt(aByte & 0x0f));
            }
            return sb.toString();
        }

        /**
         * Reads "policy_id" from the app's managed restrictions bundle, giving "" when the key is
         * absent or the service call throws.
         */
        public static String getPolicyId() {
            String policyId = "";
            try {
                RestrictionsManager restrictionsManager = (RestrictionsManager) TheApp.getInstance2().getSystemService(Context.RESTRICTIONS_SERVICE);
                BaseBundle bundle = restrictionsManager.getApplicationRestrictions();
                if (bundle.containsKey("policy_id"))
                {
                    policyId = bundle.getString("policy_id");
                }
            } catch (Exception ex) {
            }
            return policyId;
        }

        public static void showSetupWizard() {
            // Opens the wizard only for a device not marked provisionable and only after the terms
            // question has been asked.
            if (DeviceConfig.getScModelProvisionable() || !DeviceConfig.getTermsAsked()) return;
            Intent intentData = new Intent();
            intentData.setClass(TheApp.getInstance2(), SetupWizActivity.class);
            // NEW_TASK lets the application context start an activity, and CLEAR_TASK makes the
            // wizard the only activity in its task.
            intentData.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Records that provisioning was asked before the activity is started.
            DeviceConfig.setProvisionAsked(true);
            TheApp.getInstance2().startActivity(intentData);
        }

        /**
         * Replaces every character before the first '-' with '*', so "AB12-XYZ" becomes
         * "****-XYZ". Text without a dash is returned unchanged, and a null argument throws.
         */
        public static String maskPrefix(String s) {
            int idx = s.indexOf('-');
            if (idx == -1) return s;
            String prefix = "";
            for (int c = 0; c < idx; c++) {
                prefix += "*";
            }
            return prefix + s.substring(idx);
        }

        public static void sleepQuietly(long millis) {
            try {
                // An interrupt ends the sleep early; the exception is printed, not rethrown, so
                // the caller just continues.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
