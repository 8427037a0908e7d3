package app.networkbroadcast.ui;

import M7.b_2;

import Q7.i_2;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public final class FileLoggingTree extends t9.a_2.c_2 {
    public static final Companion companion = new Companion(null);
    public static final int LOG_BUFFER_SIZE = 8;
    private final File logFile;

    public FileLoggingTree(File logDirectory) {
        Q7.p_2.f(logDirectory, "logDirectory");
        // All output goes to this one file inside logDirectory.
        this.logFile = new File(logDirectory, "app_logs.txt");
        // A failure here is only logged. l() reopens the file on every call, so each write can
        // still fail on its own.
        try {
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }
            if (!this.logFile.exists()) {
                this.logFile.createNewFile();
            }
        } catch (IOException e) {
            t9.a_2.a.q("FileLoggingTree").c("Error creating log file: %s", e.getMessage());
        }
    }

    @Override
    protected void l(int priority, String tag, String message, Throwable throwable) {
        Q7.p_2.f(message, "message");
        // A new formatter is created per call, so no SimpleDateFormat, which is not thread-safe,
        // is ever shared.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            // Append mode keeps earlier lines, and the writer is closed before l returns.
            FileWriter fileWriter = new FileWriter(this.logFile, true);
            try {
                fileWriter.append((CharSequence) simpleDateFormat.format(Long.valueOf(System.currentTimeMillis()))).append(": ").append((CharSequence) tag).append(": ").append((CharSequence) message).append("\n");
                // When a throwable is present, its stack trace follows the message line.
                if (throwable != null) {
                    fileWriter.append((CharSequence) Log.getStackTraceString(throwable)).append("\n");
                }
                C7.s_2 unit = C7.s_2.a;
            } catch (Throwable error) {
                // Close the writer with the failure attached, then rethrow it
                try {
                    throw error;
                } catch (Throwable rethrown) {
                    b_2.a(fileWriter, error);
                    throw rethrown;
                }
            }
            b_2.a(fileWriter, null);
        } catch (IOException e) {
            t9.a_2.a.e(e, "Failed to write logs to file");
        }
    }

    public static final class Companion {
        public Companion(i_2 constructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
