package logging;

import timber.log.Timber;

/**
 * The tagged log of the JavaScript bridge: TheLog.tag(t).log(format, args) and .error(throwable),
 * written through Timber.
 */
public final class TheLog {
    private final String tag;

    private TheLog(String tag) {
        this.tag = tag;
    }

    public static TheLog tag(String tag) {
        return new TheLog(tag);
    }

    public void log(String format, Object... args) {
        Timber.tag(tag).d(format, args);
    }

    public void error(Throwable t) {
        Timber.tag(tag).e(t);
    }
}
