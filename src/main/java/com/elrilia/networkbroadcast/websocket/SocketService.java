/*
 * Runs an Android service that drives one process-wide NetworkSocketClient held in a static
 * volatile field. Callers go through start(), which creates the client or hands a new config to
 * the existing one while holding a lock on the Companion, and only then starts the service;
 * onCreate stops the service if no client exists yet. Each start command calls connect(),
 * onDestroy calls disconnect(), and stop() asks Android to stop the service. Every entry point
 * catches Exception and LinkageError and logs them, so those failures from the client do not
 * propagate out of a lifecycle callback or a static call.
 */
package com.elrilia.networkbroadcast.websocket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.websocket.SocketLogger;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Service that keeps the shared {@link NetworkSocketClient} connected while it runs; it connects the
 * client on create and on every start command, and disconnects it on destroy.
 */
public final class SocketService extends Service {
    /**
     * Shared by the static start/getClient path and the service callbacks; volatile so that a
     * client set by start() on one thread is seen by the callbacks on the main thread. Nothing in
     * this class sets it back to null.
     */
    private static volatile NetworkSocketClient instance;
    public static final Companion Companion = new Companion(null);
    private final LocalBinder binder = new LocalBinder();

    /**
     * Accessors through which the Companion reads and writes instance.
     */
    public static final NetworkSocketClient access$getInstance$cp() {
        return instance;
    }

    public static final void access$setInstance$cp(NetworkSocketClient client) {
        instance = client;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a LocalBinder with no members, so binding does not expose the client; callers
        // reach it through getClient().
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Unit unit = Unit.INSTANCE;

        try {
            SocketLogger.INSTANCE.debug("SocketService created");
            NetworkSocketClient client;
            // A service started without start() has no client to drive, so it stops itself right
            // away.
            if (SocketService.instance == null) {
                SocketLogger.warn("SocketService started without SocketService.start(context, config); stopping");
                this.stopSelf();
            } else {
                client = SocketService.instance;
                if (client != null) {
                    // On the first start() both this call and onStartCommand call connect().
                    client.connect();
                }
            }
        } catch (Exception e) {
            SocketLogger.INSTANCE.error("Guarded failure in SocketService.onCreate", e);
        } catch (LinkageError e) {
            SocketLogger.INSTANCE.error("Guarded linkage failure in SocketService.onCreate", e);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Unit unit = Unit.INSTANCE;

        try {
            NetworkSocketClient client = SocketService.instance;
            if (client != null) {
                client.connect();
            }
        } catch (Exception e) {
            SocketLogger.INSTANCE.error("Guarded failure in SocketService.onStartCommand", e);
        } catch (LinkageError e) {
            SocketLogger.INSTANCE.error("Guarded linkage failure in SocketService.onStartCommand", e);
        }

        // START_STICKY asks the system to recreate the service after its process is killed; in a
        // new process the static field is null again, so onCreate then stops the service.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Unit unit = Unit.INSTANCE;

        try {
            SocketLogger.INSTANCE.debug("SocketService destroyed");
            NetworkSocketClient client = SocketService.instance;
            if (client != null) {
                // Only disconnects; the client stays in instance, so a later start() calls
                // updateConfig on it instead of creating a new one.
                client.disconnect();
            }
        } catch (Exception e) {
            SocketLogger.INSTANCE.error("Guarded failure in SocketService.onDestroy", e);
        } catch (LinkageError e) {
            SocketLogger.INSTANCE.error("Guarded linkage failure in SocketService.onDestroy", e);
        }

        super.onDestroy();
    }

    // Kotlin reads SocketService.Companion as the nested class, so it calls these.
    public static NetworkSocketClient getClient() {
        return Companion.getClient();
    }

    public static void start(Context context, SocketConfig config) {
        Companion.start(context, config);
    }

    public static void stop(Context context) {
        Companion.stop(context);
    }

    public final class LocalBinder extends Binder {
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final NetworkSocketClient getClient() {
            return SocketService.access$getInstance$cp();
        }

        public final void start(Context context, SocketConfig config) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(config, "config");
            Unit unit = Unit.INSTANCE;

            try {
                Companion companion = SocketService.Companion;
                // Locking on the Companion makes the check-and-create step atomic, so two
                // concurrent start() calls cannot create two clients, and later calls with a new
                // config update the existing client.
                synchronized (companion) {
                    NetworkSocketClient client = companion.getClient();
                    if (client == null) {
                        SocketService.access$setInstance$cp(new NetworkSocketClient(config));
                    } else {
                        client.updateConfig(config);
                    }
                }
                // Started outside the lock, after instance is set, so onCreate and onStartCommand
                // find the client.
                context.getApplicationContext()
                        .startService(new Intent(context.getApplicationContext(), SocketService.class));
            } catch (Exception e) {
                SocketLogger.INSTANCE.error("Guarded failure in SocketService.start", e);
            } catch (LinkageError e) {
                SocketLogger.INSTANCE.error("Guarded linkage failure in SocketService.start", e);
            }
        }

        public final void stop(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            Unit unit = Unit.INSTANCE;

            try {
                // Only stops the service; once nothing is bound to it, onDestroy disconnects the
                // client, and the client object itself stays in instance.
                context.getApplicationContext()
                        .stopService(new Intent(context.getApplicationContext(), SocketService.class));
            } catch (Exception e) {
                SocketLogger.INSTANCE.error("Guarded failure in SocketService.stop", e);
            } catch (LinkageError e) {
                SocketLogger.INSTANCE.error("Guarded linkage failure in SocketService.stop", e);
            }
        }
    }
}
