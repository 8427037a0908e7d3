/*
 * Timber tree that appends each log call it receives as a timestamped line to app_logs.txt in a
 * given directory. The constructor creates the directory and the file if they are absent. log
 * opens the file in append mode on every call, writes the time, tag and message, adds the stack
 * trace when a throwable is given, and then closes the file. Write failures go to Android's Log
 * rather than back through Timber.
 */
package app.networkbroadcast.ui;

import kotlin.Unit;
import kotlin.io.CloseableKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

import timber.log.Timber;

public final class FileLoggingTree extends Timber.Tree {
    public static final Companion companion = new Companion(null);
    public static final int LOG_BUFFER_SIZE = 8;
    private final File logFile;

    public FileLoggingTree(File logDirectory) {
        Intrinsics.checkNotNullParameter(logDirectory, "logDirectory");
        this.logFile = new File(logDirectory, "app_logs.txt");
        // A failure here is only logged. log() reopens the file on every call, so each write can
        // still fail on its own.
        try {
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }
            if (!this.logFile.exists()) {
                this.logFile.createNewFile();
            }
        } catch (IOException e) {
            Timber.tag("FileLoggingTree").e("Error creating log file: %s", e.getMessage());
        }
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        Intrinsics.checkNotNullParameter(message, "message");
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads; the pattern gives day/month/year followed by 24-hour time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            // Append mode keeps earlier lines, and the writer is closed before log returns.
            FileWriter fileWriter = new FileWriter(this.logFile, true);
            try {
                // tag may be null for untagged calls, and Writer.append then writes the text null
                // in its place.
                fileWriter.append((CharSequence) simpleDateFormat.format(Long.valueOf(System.currentTimeMillis()))).append(": ").append((CharSequence) tag).append(": ").append((CharSequence) message).append("\n");
                if (throwable != null) {
                    fileWriter.append((CharSequence) Log.getStackTraceString(throwable)).append("\n");
                }
                Unit unit = Unit.INSTANCE;
            } catch (Throwable error) {
                // Close the writer with the failure attached, then rethrow it
                try {
                    throw error;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(fileWriter, error);
                    throw rethrown;
                }
            }
            CloseableKt.closeFinally(fileWriter, null);
        } catch (IOException e) {
            // Only IOException is caught here; any other error from the write reaches the Timber
            // caller.
            Log.e("FileLoggingTree", "Failed to write logs to file", e);
        }
    }

    /**
     * Companion has no members; the marker constructor only delegates to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
