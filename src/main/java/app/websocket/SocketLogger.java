/*
 * Logging front end for the socket code, writing through Timber under the networking tag with a
 * [WebSocket] prefix. sanitize masks values that look secret and caps the length. The log methods
 * do not call sanitize, so text must be passed through it first for masking to apply.
 */
package app.websocket;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import timber.log.Timber;

public final class SocketLogger {
    public static final int $stable = 8;
    public static final SocketLogger INSTANCE = new SocketLogger();
    // Matches JSON string values of key, token, password and secret fields (but not "id_key").
    private static final Regex SENSITIVE_PATTERN = new Regex("(\"(?!id_key\")[A-Za-z0-9]*[_]?(?:[Kk]ey|token|password|secret)\"\\s*:\\s*)\"(?:[^\"\\\\]|\\\\.)*\"", RegexOption.IGNORE_CASE);

    private SocketLogger() {
    }

    /**
     * Keeps group 1, which is the quoted key with its colon and spacing, and replaces the whole
     * quoted value. For example, "apiKey": "ab\"c" becomes "apiKey": "***", because escaped quotes
     * are allowed inside the value.
     */
    private static final CharSequence maskSensitiveValue(MatchResult matchResult) {
        Intrinsics.checkNotNullParameter(matchResult, "it");
        return ((String) matchResult.getGroupValues().get(1)) + "\"***\"";
    }

    /**
     * Bit 2 of the mask marks an omitted throwable, which becomes null, so error then logs at
     * warning level.
     */
    public static /* synthetic */ void error$default(SocketLogger socketLogger, String str, Throwable th, int i, Object obj) {
        if ((i & 2) != 0) {
            th = null;
        }
        socketLogger.error(str, th);
    }

    public static String sanitize(String str) {
        if (str == null) {
            return "null";
        }
        String replace = SENSITIVE_PATTERN.replace((CharSequence) str, matchResult -> maskSensitiveValue(matchResult));
        // Masked text longer than 400 chars is cut to its first 400 and tagged with the count
        // dropped, so 450 chars gives 400 chars followed by …(+50 chars).
        if (replace.length() <= 400) {
            return replace;
        }
        return StringsKt.take(replace, 400) + "\u2026(+" + (replace.length() - 400) + " chars)";
    }

    public static void info(String str) {
        Intrinsics.checkNotNullParameter(str, "msg");
        Timber.tag("networking").i("[WebSocket] " + str);
    }

    public static void debug(String str) {
        Intrinsics.checkNotNullParameter(str, "msg");
        Timber.tag("networking").d("[WebSocket] " + str);
    }

    public static void error(String str, Throwable th) {
        Intrinsics.checkNotNullParameter(str, "msg");
        // Without a throwable the message is logged at warning level, not error, and has no stack
        // trace.
        if (th != null) {
            Timber.tag("networking").e(th, "[WebSocket] " + str);
            return;
        }
        Timber.tag("networking").w("[WebSocket] " + str);
    }

    public static void warn(String str) {
        Intrinsics.checkNotNullParameter(str, "msg");
        Timber.tag("networking").w("[WebSocket] " + str);
    }

    // The short name BroadcastManager logs its guarded failures with.
    public static void e(String str, Throwable th) {
        error(str, th);
    }
}
