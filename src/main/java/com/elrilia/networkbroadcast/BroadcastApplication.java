/*
 * Runs the app's process-wide setup: it plants Timber logging trees and publishes itself as a
 * static instance. It then binds the server and client services, and binds the NSD service only
 * after the server has connected. The three bound flags and the service references change only
 * inside the ServiceConnection callbacks, and onTerminate reads the flags to decide which
 * connections to unbind. The send and file-request methods forward to the server service and
 * quietly do nothing while it is not connected. collectLogFiles gathers the debug log files,
 * copying them into the cache directory where it can.
 */
package com.elrilia.networkbroadcast;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.collections.CollectionsKt;

import app.networkbroadcast.ui.FileLoggingTree;
import app.networkbroadcast.ui.FileTransferListener;
import app.networkbroadcast.ui.MessageListener;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, so a subclass supplies the debug flag, logging flag and directories through one of the
 * constructors.
 */
public abstract class BroadcastApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance, getSingleton and Companion.get return null until the
     * framework has created the application.
     */
    private static BroadcastApplication instance;
    /**
     * These flags turn true only when a connection callback runs, not when bindService is called;
     * bindServer, bindClient and onTerminate all read them.
     */
    private boolean serverBound;
    private boolean nsdBound;
    private boolean clientBound;
    private ServerService serverService;
    private NSDService nsdService;
    private ClientService clientService;
    private File shareDir;
    private boolean debugMode;
    private boolean loggingEnabled;
    private MessageListener serverCallback;
    /**
     * Assigned only when both debugMode and loggingEnabled are true; otherwise it stays null.
     */
    private File logDir;
    private File baseDir;
    public static final InstanceAccessor Companion = new InstanceAccessor(null);
    public static final int BUFFER_SIZE = 8;
    private final ServiceConnection serverConnection;
    private final ServiceConnection nsdConnection;
    private final ServiceConnection clientConnection;

    public static final class InstanceAccessor {
        private InstanceAccessor() {
        }

        @NonNull
        public final BroadcastApplication get() {
            return BroadcastApplication.getInstance();
        }

        /**
         * The marker is ignored; this overload only delegates to the private constructor.
         */
        public InstanceAccessor(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static BroadcastApplication getInstance() {
        return instance;
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The result arrives asynchronously
     * in serverConnection, which is where serverBound is set.
     */
    private final void bindServer() {
        Timber.tag("Broadcast").d("Initialize module ServerService " + serverBound);
        if (!serverBound) {
            bindService(new Intent(getApplicationContext(), ServerService.class), serverConnection, BIND_AUTO_CREATE);
        } else {
            Timber.tag("Broadcast").d("Initialize module ServerService before");
        }
    }

    /**
     * Same as bindServer but without logging; clientConnection sets clientBound once the binder
     * arrives.
     */
    private final void bindClient() {
        if (!clientBound) {
            bindService(new Intent(getApplicationContext(), ClientService.class), clientConnection, BIND_AUTO_CREATE);
        }
    }

    @NonNull
    public static BroadcastApplication getSingleton() {
        return Companion.get();
    }

    /**
     * The connections are built here as final fields so that the same instances reach both
     * bindService and unbindService.
     */
    protected BroadcastApplication(boolean debugMode, boolean loggingEnabled, File baseDir, File shareDir) {
        this.debugMode = debugMode;
        this.loggingEnabled = loggingEnabled;
        this.baseDir = baseDir;
        this.shareDir = shareDir;
        this.serverConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(@NonNull ComponentName name, @NonNull IBinder service) {
                // Any other binder type is only logged, which leaves serverService null and
                // serverBound false.
                if (service instanceof ServerService.ServerBinder) {
                    try {
                        Timber.tag("Broadcast").d("ServerService connected");
                        BroadcastApplication.this.setServerService(((ServerService.ServerBinder) service).getService());
                        BroadcastApplication.this.serverBound = true;
                        // NSD registration needs the running server, so it is bound only after it
                        if (!BroadcastApplication.this.nsdBound) {
                            Intent intent = new Intent(BroadcastApplication.this.getApplicationContext(), (Class<?>) NSDService.class);
                            BroadcastApplication.this.bindService(intent, BroadcastApplication.this.nsdConnection, BIND_AUTO_CREATE);
                        }
                    } catch (Exception e) {
                        Timber.tag("Broadcast").e(e);
                    }
                } else {
                    Timber.tag("Broadcast").w("Service binding failed: Invalid binder instance.");
                }
            }

            @Override
            public void onServiceDisconnected(@NonNull ComponentName name) {
                // The NSD service is torn down, but nsdBound and the NSD binding are left as they
                // are.
                BroadcastApplication.this.setServerService(null);
                BroadcastApplication.this.serverBound = false;
                NSDService nsdService = BroadcastApplication.this.getNsdService();
                if (nsdService != null) {
                    nsdService.tearDown();
                }
            }
        };
        this.nsdConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(@NonNull ComponentName name, @NonNull IBinder service) {
                // The service is cast without a type check. resolveService reads the server's
                // client count, which depends on serverService having been set before this binding
                // was requested.
                NSDService.NsdBinder binder = (NSDService.NsdBinder) service;
                BroadcastApplication.this.setNsdService(binder.getService());
                BroadcastApplication.this.nsdBound = true;
                NSDService nsdService = BroadcastApplication.this.getNsdService();
                ServerService serverService = BroadcastApplication.this.getServerService();
                nsdService.resolveService(serverService.getClientCount());
            }

            @Override
            public void onServiceDisconnected(@NonNull ComponentName name) {
                BroadcastApplication.this.setNsdService(null);
                BroadcastApplication.this.nsdBound = false;
            }
        };
        this.clientConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(@NonNull ComponentName name, @NonNull IBinder service) {
                // A binder of another type stores a null service, yet clientBound still becomes
                // true.
                BroadcastApplication.this.setClientService(service instanceof ClientService.ClientBinder ? ((ClientService.ClientBinder) service).getService() : null);
                BroadcastApplication.this.clientBound = true;
            }

            @Override
            public void onServiceDisconnected(@NonNull ComponentName name) {
                BroadcastApplication.this.setClientService(null);
                BroadcastApplication.this.clientBound = false;
            }
        };
    }

    // Default-argument constructor: each set bit of mask replaces the matching argument with its default.
    public BroadcastApplication(boolean debugMode, boolean loggingEnabled, File baseDir, File shareDir, int mask, DefaultConstructorMarker marker) {
        // Example: mask 5 has bits 1 and 4 set, so debugMode becomes false and baseDir null, while
        // loggingEnabled and shareDir keep the values passed in.
        this((mask & 1) != 0 ? false : debugMode, (mask & 2) != 0 ? false : loggingEnabled, (mask & 4) != 0 ? null : baseDir, (mask & 8) != 0 ? null : shareDir);
    }

    @Nullable
    public final File getShareDir() {
        return this.shareDir;
    }

    @Nullable
    public final NSDService getNsdService() {
        return this.nsdService;
    }

    @Nullable
    public final ServerService getServerService() {
        return this.serverService;
    }

    public final void setServerService(@Nullable ServerService serverService) {
        this.serverService = serverService;
    }

    public final void setNsdService(@Nullable NSDService nSDService) {
        this.nsdService = nSDService;
    }

    /**
     * After a disconnect the flags are false again, so calling this rebinds; a service whose flag
     * is still true is skipped.
     */
    public final void bindServices() {
        bindServer();
        bindClient();
    }

    public final void setServerCallback(@NonNull MessageListener callback) {
        this.serverCallback = callback;
    }

    @Nullable
    public final MessageListener getServerCallback() {
        return this.serverCallback;
    }

    @Nullable
    public final ClientService getClientService() {
        return this.clientService;
    }

    public final void setClientService(@Nullable ClientService clientService) {
        this.clientService = clientService;
    }

    public final void setShareDir(@Nullable File file) {
        this.shareDir = file;
    }

    @Nullable
    public final File getBaseDir() {
        return this.baseDir;
    }

    public final void setBaseDir(@Nullable File file) {
        this.baseDir = file;
    }

    /**
     * When no server service is connected, this method and the three below drop the request
     * without any error or callback.
     */
    public final void sendMessage(@NonNull MessageTCP messageTCP) {
        ServerService serverService = this.serverService;
        if (serverService != null) {
            serverService.sendToClient(messageTCP);
        }
    }

    public final void sendMessageTo(@NonNull MessageTCP messageTCP, @NonNull String host, int port) {
        ServerService serverService = this.serverService;
        if (serverService != null) {
            serverService.sendToHost(messageTCP, host, port);
        }
    }

    public final void sendToServer(@NonNull MessageTCP messageTCP) {
        ServerService serverService = this.serverService;
        if (serverService != null) {
            serverService.sendInternal(messageTCP);
        }
    }

    /**
     * If the server is missing, the callback is never invoked.
     */
    public final void requestFile(@NonNull AuxRequestFile file, @NonNull FileTransferListener callback) {
        ServerService serverService = this.serverService;
        if (serverService != null) {
            serverService.requestFile(file, callback);
        }
    }

    public void onCreate() {
        super.onCreate();
        // A failure while setting up logging is caught, so the instance is still published and the
        // services still bound.
        try {
            if (this.debugMode) {
                Timber.plant(new Timber.DebugTree());
                // File logging is nested under debugMode, so loggingEnabled alone plants nothing.
                if (this.loggingEnabled) {
                    File file = this.baseDir;
                    if (file == null) {
                        // Falls back to the app's internal files directory when no baseDir was
                        // given.
                        file = getFilesDir();
                    }
                    this.logDir = file;
                    Timber.plant(new FileLoggingTree(new File(this.logDir, "logs_debug")));
                }
            }
        } catch (Exception e) {
            Timber.tag("Broadcast").e(e);
        }
        // Set before binding, so code reached from the connection callbacks through Companion.get
        // finds the instance.
        instance = this;
        bindServer();
        bindClient();
    }

    public void onTerminate() {
        super.onTerminate();
        // Android throws IllegalArgumentException when unbinding a connection that is not bound,
        // so each unbind happens only while its flag is set.
        if (this.serverBound) {
            unbindService(this.serverConnection);
            this.serverBound = false;
        }
        if (this.nsdBound) {
            unbindService(this.nsdConnection);
            this.nsdBound = false;
        }
        if (this.clientBound) {
            unbindService(this.clientConnection);
            this.clientBound = false;
        }
    }

    // Copies the debug logs into a fresh cache folder; a log that cannot be copied is returned as is.
    @NonNull
    public final List<File> collectLogFiles() {
        File[] logFiles = new File(this.logDir, "logs_debug").listFiles();
        // listFiles returns null when the folder is missing or is not a directory, and in that
        // case no copy folder is created.
        if (logFiles == null) {
            return CollectionsKt.emptyList();
        }
        List<File> safeLogs = new ArrayList<>();
        for (File it : logFiles) {
            // Only regular files are kept; subfolders are skipped.
            if (it.isFile()) {
                safeLogs.add(it);
            }
        }
        File tempDir = new File(getCacheDir(), "logs_to_share");
        // The folder is wiped and recreated on each call, so copies from an earlier call never
        // stay in it.
        if (tempDir.exists()) {
            FilesKt.deleteRecursively(tempDir);
        }
        tempDir.mkdirs();
        // collectionSizeOrDefault only sizes the list; it is the list size here, or 10 when the
        // size is unknown.
        List<File> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(safeLogs, 10));
        for (File original : safeLogs) {
            File shared = original;
            // Example: a log named app.log is copied to logs_to_share/copy_app.log.
            File copy = new File(tempDir, "copy_" + original.getName());
            try {
                FileInputStream input = new FileInputStream(original);
                try {
                    FileOutputStream output = new FileOutputStream(copy);
                    try {
                        ByteStreamsKt.copyTo(input, output, 8192);
                    } catch (Throwable th) {
                        // closeFinally closes the stream and adds any close failure as a
                        // suppressed exception to th, the same way try-with-resources does.
                        CloseableKt.closeFinally(output, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(output, null);
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(input, th2);
                    throw th2;
                }
                CloseableKt.closeFinally(input, null);
                // Reached only after both streams have closed without an exception; a partial copy
                // still leaves the original in the result.
                shared = copy;
            } catch (Exception e) {
                Timber.e(e, "Error al copiar log: " + original.getName());
            }
            result.add(shared);
        }
        return result;
    }
}
