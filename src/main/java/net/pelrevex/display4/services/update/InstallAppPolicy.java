package net.pelrevex.display4.services.update;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import app.network.LooseKeyLookup;

/**
 * Rules for the remote {@code install_app} command, kept free of Android types.
 *
 * <p>A command is authorised by a key: {@code id_key} names an entry of the Remote Config value
 * {@code install_app_keys} and {@code signature} is the key's secret. The config never holds
 * secrets, only their SHA-256 (hex), with an expiry and an on/off flag:
 * <pre>
 * [{"id":"ops-2025","sha256":"&lt;64 hex&gt;","expires":"2025-12-31T23:59:59Z","enabled":true}]
 * </pre>
 * ({@code expires} may also be epoch milliseconds; an object keyed by id works too.) An empty or
 * unreadable config, an unknown, disabled or expired id, a missing expiry or a wrong secret all
 * refuse the command.
 */
public final class InstallAppPolicy {

    public static final InstallAppPolicy INSTANCE = new InstallAppPolicy();

    private InstallAppPolicy() {
    }

    public enum Decision {
        /** Not installed, or the file is newer. */
        INSTALL,
        /** The same versionCode is installed. */
        ALREADY_INSTALLED,
        /** A newer versionCode is installed. */
        DOWNGRADE_BLOCKED
    }

    /** What an {@code install_app} command asks for. */
    public static final class InstallRequest {
        private final String url;
        private final String packageName;
        private final Long versionCode;

        InstallRequest(String url, String packageName, Long versionCode) {
            this.url = url;
            this.packageName = packageName;
            this.versionCode = versionCode;
        }

        public String getUrl() {
            return url;
        }

        public String getPackageName() {
            return packageName;
        }

        /** The versionCode the file must have, null when any version is accepted. */
        public Long getVersionCode() {
            return versionCode;
        }
    }

    /** Either a request or the reason the command could not be read. */
    public static final class ParsedCommand {
        private final InstallRequest request;
        private final String error;

        ParsedCommand(InstallRequest request, String error) {
            this.request = request;
            this.error = error;
        }

        public InstallRequest getRequest() {
            return request;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Reads {@code url} (https only), {@code package} (a valid package name) and the optional
     * {@code version_code} (positive).
     */
    public static ParsedCommand parse(Map data) {
        String url = value(data, "url");
        if (url == null || url.trim().isEmpty()) {
            return new ParsedCommand(null, "url is missing");
        }
        url = url.trim();
        if (!AppUpdatePolicy.isHttpsUrl(url)) {
            return new ParsedCommand(null, "url is not an https URL");
        }
        String pkg = value(data, "package");
        if (pkg == null || !pkg.trim().matches("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")) {
            return new ParsedCommand(null, "package is missing or not a package name");
        }
        pkg = pkg.trim();
        Long versionCode = null;
        String rawCode = value(data, "version_code");
        if (rawCode != null && !rawCode.trim().isEmpty()) {
            try {
                versionCode = Long.parseLong(rawCode.trim());
            } catch (NumberFormatException e) {
                return new ParsedCommand(null, "version_code is not a number");
            }
            if (versionCode <= 0) {
                return new ParsedCommand(null, "version_code must be positive");
            }
        }
        return new ParsedCommand(new InstallRequest(url, pkg, versionCode), null);
    }

    public static String idKey(Map data) {
        return value(data, "id_key");
    }

    public static String signature(Map data) {
        return value(data, "signature");
    }

    /**
     * @return the id of the accepted key, or {@code null} when the key is unknown, disabled,
     * expired, has no expiry, or the secret does not match
     */
    public static String validateKey(String idKey, String signature, String keysConfig, long nowMillis) {
        if (idKey == null || idKey.trim().isEmpty() || signature == null || signature.isEmpty()
                || keysConfig == null || keysConfig.trim().isEmpty()) {
            return null;
        }
        String id = idKey.trim();
        try {
            JSONObject entry = findKey(keysConfig.trim(), id);
            if (entry == null || !entry.optBoolean("enabled", true)) {
                return null;
            }
            long expires = expiryMillis(entry.opt("expires"));
            if (expires <= 0 || nowMillis >= expires) {
                return null;
            }
            String expected = entry.optString("sha256", "").trim();
            if (!expected.matches("^[0-9a-fA-F]{64}$")) {
                return null;
            }
            byte[] actual = MessageDigest.getInstance("SHA-256").digest(signature.getBytes(StandardCharsets.UTF_8));
            byte[] wanted = new byte[32];
            for (int i = 0; i < 32; i++) {
                wanted[i] = (byte) Integer.parseInt(expected.substring(i * 2, i * 2 + 2), 16);
            }
            return MessageDigest.isEqual(actual, wanted) ? id : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject findKey(String config, String id) throws Exception {
        if (config.startsWith("[")) {
            JSONArray keys = new JSONArray(config);
            for (int i = 0; i < keys.length(); i++) {
                JSONObject entry = keys.optJSONObject(i);
                if (entry != null && id.equals(entry.optString("id"))) {
                    return entry;
                }
            }
            return null;
        }
        JSONObject keys = new JSONObject(config);
        Iterator<String> names = keys.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (id.equals(name)) {
                return keys.optJSONObject(name);
            }
        }
        return null;
    }

    /** Epoch ms from a number or an ISO-8601 UTC date/time; 0 when absent or unreadable. */
    private static long expiryMillis(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (!(value instanceof String)) {
            return 0L;
        }
        String s = ((String) value).trim();
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                long t = format.parse(s).getTime();
                // A bare date is valid through the end of that day.
                return pattern.length() == 10 ? t + 86_400_000L : t;
            } catch (ParseException e) {
                // try the next form
            }
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Whether the package is in the ',', ';' or blank separated block list. */
    public static boolean isBlocked(String packageName, String blockedConfig) {
        if (packageName == null || blockedConfig == null) {
            return false;
        }
        for (String entry : blockedConfig.split("[,;\\s]+")) {
            if (!entry.isEmpty() && entry.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /** @param installedVersion null when the package is not installed */
    public static Decision decide(long fileVersion, Long installedVersion) {
        if (installedVersion == null || fileVersion > installedVersion) {
            return Decision.INSTALL;
        }
        return fileVersion == installedVersion ? Decision.ALREADY_INSTALLED : Decision.DOWNGRADE_BLOCKED;
    }

    /**
     * A file with no readable signer never passes. When the package is installed
     * ({@code installed} not null) the file must share a signing certificate with it.
     */
    public static boolean sameSigners(Set<String> installed, Set<String> file) {
        if (file == null || file.isEmpty()) {
            return false;
        }
        if (installed == null) {
            return true;
        }
        for (String cert : installed) {
            if (file.contains(cert)) {
                return true;
            }
        }
        return false;
    }

    private static String value(Map data, String key) {
        try {
            return LooseKeyLookup.findValueByName(data, key);
        } catch (Exception e) {
            return null;
        }
    }
}
