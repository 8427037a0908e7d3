package app.io;

import kotlin.ExceptionsKt;

/**
 * Closes the given closeable without ever losing cause: a close failure either propagates or is
 * handed off with cause, and null is ignored.
 */
public abstract class Closeables {
    public static final void closeAndSuppress(AutoCloseable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeException) {
                    // A close failure is handed to addSuppressed together with cause and is not rethrown
                    // here.
                    ExceptionsKt.addSuppressed(cause, closeException);
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions from close escape without being declared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
