package app.update;

import java.util.Map;

import app.network.LooseKeyLookup;
import model.DeviceInfo;
import net.pelrevex.display4.services.update.AppUpdatePolicy;

/**
 * An {@code update_app} command aimed at one APK: {@code revision_url}, {@code sha256},
 * {@code version_code} and optionally {@code package} (defaults to this app).
 */
public class TargetedUpdate extends DeviceInfo {

    public TargetedUpdate(String url, String sha256, long versionCode, String packageName) {
        super(url, sha256, versionCode, packageName);
    }

    /** Whether the command carries any of the targeted-update parameters. */
    public static boolean hasTargetedParams(Map<String, String> params) {
        return !isBlank(value(params, "revision_url")) || !isBlank(value(params, "sha256"))
                || !isBlank(value(params, "version_code")) || !isBlank(value(params, "package"));
    }

    /** Checks every parameter; the result holds either the plan or the reason it was refused. */
    public static ParseResult parse(Map<String, String> params, String ownPackage) {
        String url = value(params, "revision_url");
        if (isBlank(url)) {
            return ParseResult.error("revision_url is missing");
        }
        url = url.trim();
        if (!AppUpdatePolicy.isHttpsUrl(url)) {
            return ParseResult.error("revision_url is not an https URL");
        }
        String sha = value(params, "sha256");
        if (AppUpdatePolicy.parseDigest(sha) == null) {
            return ParseResult.error("sha256 is missing or is not a SHA-256 digest (64 hex or Base64)");
        }
        String rawCode = value(params, "version_code");
        long versionCode;
        try {
            versionCode = Long.parseLong(rawCode == null ? "" : rawCode.trim());
        } catch (NumberFormatException e) {
            return ParseResult.error("version_code is missing or not a number");
        }
        if (versionCode <= 0) {
            return ParseResult.error("version_code must be positive");
        }
        String pkg = value(params, "package");
        pkg = isBlank(pkg) ? ownPackage : pkg.trim();
        if (!AppUpdatePolicy.isOwnPackage(pkg, ownPackage)) {
            return ParseResult.error("package " + pkg + " is not this app (" + ownPackage + ")");
        }
        return new ParseResult(new TargetedUpdate(url, sha.trim(), versionCode, pkg), null);
    }

    private static String value(Map<String, String> params, String key) {
        try {
            return LooseKeyLookup.findValueByName(params, key);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static final class ParseResult {
        private final TargetedUpdate plan;
        private final String error;

        ParseResult(TargetedUpdate plan, String error) {
            this.plan = plan;
            this.error = error;
        }

        static ParseResult error(String error) {
            return new ParseResult(null, error);
        }

        /** The accepted update, null when refused. */
        public TargetedUpdate getPlan() {
            return plan;
        }

        public String getError() {
            return error;
        }
    }
}
