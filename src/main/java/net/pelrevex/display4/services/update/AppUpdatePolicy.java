package net.pelrevex.display4.services.update;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Set;

import kotlin.text.StringsKt;

/**
 * Update policy checks, kept free of Android types.
 */
public final class AppUpdatePolicy {

    public static final AppUpdatePolicy INSTANCE = new AppUpdatePolicy();

    private AppUpdatePolicy() {
    }

    /**
     * @param serverVersion        the offered version
     * @param currentVersion       the version it is compared against
     * @param deviceVersionIsKnown when false, a version that is not newer is simply {@link Decision#NOT_NEWER}
     */
    public static Decision decide(long serverVersion, long currentVersion, boolean deviceVersionIsKnown) {
        // Examples: decide(6, 5, any) is INSTALL; decide(5, 5, true) is ALREADY_CURRENT; decide(4,
        // 5, true) is DOWNGRADE_BLOCKED; decide(4, 5, false) is NOT_NEWER.
        if (serverVersion > currentVersion) {
            return Decision.INSTALL;
        }
        if (!deviceVersionIsKnown) {
            return Decision.NOT_NEWER;
        }
        return serverVersion == currentVersion ? Decision.ALREADY_CURRENT : Decision.DOWNGRADE_BLOCKED;
    }

    public static boolean isOwnPackage(String packageName, String ownPackage) {
        // Exact, case-sensitive match; a null or blank name never matches.
        return packageName != null && !StringsKt.isBlank(packageName) && packageName.equals(ownPackage);
    }

    public static boolean isHttpsUrl(String url) {
        if (url == null) {
            return false;
        }
        String trimmed = StringsKt.trim((CharSequence) url).toString();
        if (trimmed.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(trimmed);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !StringsKt.isBlank(uri.getHost());
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Parses a SHA-256 digest given either as 64 hex digits or as Base64 (standard or URL-safe
     * alphabet, with or without padding) that decodes to exactly 32 bytes.
     *
     * @return the 32-byte digest, or {@code null} if {@code configured} is in neither form
     */
    public static byte[] parseDigest(String configured) {
        if (configured == null) {
            return null;
        }
        String trimmed = StringsKt.trim((CharSequence) configured).toString();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Hex is tried first: 64 hex digits give 32 bytes, two digits per byte.
        if (trimmed.matches("^[0-9a-fA-F]{64}$")) {
            byte[] bytes = new byte[32];
            for (int i = 0; i < bytes.length; i++) {
                // Values 128 to 255 wrap to negative bytes with the same bit pattern.
                bytes[i] = (byte) Integer.parseInt(trimmed.substring(i * 2, i * 2 + 2), 16);
            }
            return bytes;
        }
        // 43 Base64 characters carry 258 bits, giving 32 bytes with 2 bits dropped; 44 characters
        // ending in one '=' decode the same.
        byte[] base64 = INSTANCE.decodeBase64(trimmed);
        if (base64 != null && base64.length == 32) {
            return base64;
        }
        return null;
    }

    /**
     * Constant-time comparison between {@code actual} and whatever {@code configured} parses to
     * (see {@link #parseDigest}); returns {@code false} if {@code configured} does not parse.
     */
    public static boolean digestMatches(String configured, byte[] actual) {
        byte[] expected = parseDigest(configured);
        if (expected == null) {
            return false;
        }
        // The time taken does not depend on where the arrays differ; arrays of different lengths
        // give false.
        return MessageDigest.isEqual(expected, actual);
    }

    private byte[] decodeBase64(String s) {
        // Decodes standard or URL-safe Base64, padding optional; null on any character outside the alphabet.
        String normalized = StringsKt.trimEnd(StringsKt.trim((CharSequence) s).toString(), '=').replace('-', '+').replace('_', '/');
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < normalized.length(); i++) {
            int value = alphabet.indexOf(normalized.charAt(i));
            if (value < 0) {
                return null;
            }
            // Only the low bits of buffer are read, so bits shifted out of the top are never
            // needed. Fewer than 8 leftover bits at the end are dropped without a check.
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    /**
     * Whether any installed package is also in the downloaded set. Returns {@code false} when
     * either set is empty: certificates that cannot be read never match.
     */
    public static boolean containsAny(Set<String> installed, Set<String> downloaded) {
        if (installed.isEmpty() || downloaded.isEmpty()) {
            return false;
        }
        for (String pkg : installed) {
            if (downloaded.contains(pkg)) {
                return true;
            }
        }
        return false;
    }

    public enum Decision {
        /** The offered version is newer than the current version. */
        INSTALL,
        /** The offered version is not newer than the current version. */
        NOT_NEWER,
        /** The offered version equals the current version. */
        ALREADY_CURRENT,
        /** The offered version is older than the current version -> would be a downgrade, blocked. */
        DOWNGRADE_BLOCKED
    }
}
