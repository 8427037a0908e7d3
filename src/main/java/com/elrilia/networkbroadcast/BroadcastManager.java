/*
 * Holds process-wide static state for a request/response exchange that runs over local broadcasts.
 * sendRequest records a callback and the expected command, registers a broadcast receiver once,
 * sends through the application's server service, and schedules a main-thread timeout. The
 * receiver turns each broadcast into a MessageTCP: file requests go to the file callback, and
 * other messages go to the message callback while they match the pending command. Each timeout
 * clears the session only if no newer request has started since, then stops NSD discovery. The
 * ServerConnection wrappers catch Exception and LinkageError, log them, and return a fallback
 * value in place of the exception.
 */
package com.elrilia.networkbroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.elrilia.networkbroadcast.websocket.NetworkSocketClient;
import com.elrilia.networkbroadcast.websocket.ServerConnection;
import com.elrilia.networkbroadcast.websocket.SocketConfig;
import com.elrilia.networkbroadcast.websocket.StateListener;

import app.networkbroadcast.ui.FileTransferListener;

import functions.FaceListFunction;

import kotlin.jvm.internal.Intrinsics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import timber.log.Timber;

import app.websocket.CommandListener;
import app.websocket.SocketEventListener;
import app.websocket.SocketLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * All state lives in static fields; INSTANCE has no fields of its own, so every caller shares one
 * session.
 */
public final class BroadcastManager {
    private static Context appContext;
    private static boolean receiverRegistered;
    /**
     * Built once in the static initializer; registerReceiver registers this same object at most
     * once.
     */
    private static final BroadcastReceiver messageReceiver;
    private static FaceListFunction messageCallback;
    /**
     * Null means the receiver accepts a non-file message of any command.
     */
    private static CommandTCP pendingCommand;
    private static FaceListFunction fileCallback;
    /**
     * Increases by one on each sendRequest; each timeout compares the id it captured against this
     * value.
     */
    private static long requestCounter;
    public static final BroadcastManager INSTANCE = new BroadcastManager();
    public static final int MAX_WAIT_SECONDS = 8;

    private BroadcastManager() {
    }

    static {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(@Nullable Context context, @Nullable Intent intent) {
                // The intent's action must match the one the receiver was registered for, and the
                // message must arrive as a string extra named message.
                if (intent != null && intent.getAction() != null
                        && Intrinsics.areEqual(intent.getAction(), "com.elrilia.networkbroadcast.nds.MESSAGE_RECEIVED")) {
                    String message = intent.getStringExtra("message");
                    if (message == null) {
                        return;
                    }
                    Timber.tag("Broadcast").d("Broadcast :::: received with message: " + intent.getAction() + " " + message);
                    try {
                        // A payload that fromWireJson cannot turn into a message yields null and
                        // is dropped.
                        MessageTCP messageTCP = MessageTCP.Companion.fromWireJson(message);
                        if (messageTCP == null) {
                            return;
                        }
                        // File requests always go to the file callback; other messages only while they match the pending command
                        if (messageTCP.getCommand() == CommandTCP.REQUEST_FILE) {
                            FaceListFunction files = BroadcastManager.getFileCallback();
                            if (files != null) {
                                files.onMessage(messageTCP);
                            }
                        } else if (BroadcastManager.getPendingCommand() == null || messageTCP.getCommand() == BroadcastManager.getPendingCommand()) {
                            FaceListFunction callback = BroadcastManager.getMessageCallback();
                            if (callback != null) {
                                callback.onMessage(messageTCP);
                            }
                        }
                    } catch (Exception e) {
                        Timber.tag("Broadcast").e(e);
                    }
                }
            }
        };
        messageReceiver = broadcastReceiver;
    }

    public static final FaceListFunction getMessageCallback() {
        return messageCallback;
    }

    public static final CommandTCP getPendingCommand() {
        return pendingCommand;
    }

    public static final FaceListFunction getFileCallback() {
        return fileCallback;
    }

    /**
     * Ends any open request session. requestCounter and fileCallback are not reset.
     */
    public final void init(@NonNull Context context) {
        appContext = context.getApplicationContext();
        messageCallback = null;
        pendingCommand = null;
    }

    /**
     * This and the following ServerConnection wrappers also catch LinkageError, such as
     * NoClassDefFoundError when a class is absent at runtime; any other Error still propagates.
     */
    public final void addServerMessageListener(@NonNull final SocketEventListener listener) {
        try {
            ServerConnection.addMessageListener(listener);
        } catch (Exception e) {
            SocketLogger.INSTANCE.e("Guarded failure in " + "addServerMessageListener", e);
        } catch (LinkageError e2) {
            SocketLogger.INSTANCE.e("Guarded linkage failure in " + "addServerMessageListener", e2);
        }
    }

    public final void removeServerMessageListener(@NonNull final SocketEventListener listener) {
        try {
            ServerConnection.removeMessageListener(listener);
        } catch (Exception e) {
            SocketLogger.INSTANCE.e("Guarded failure in " + "removeServerMessageListener", e);
        } catch (LinkageError e2) {
            SocketLogger.INSTANCE.e("Guarded linkage failure in " + "removeServerMessageListener", e2);
        }
    }

    public final void addServerConnectionListener(@NonNull final StateListener listener) {
        try {
            ServerConnection.addConnectionListener(listener);
        } catch (Exception e) {
            SocketLogger.INSTANCE.e("Guarded failure in " + "addServerConnectionListener", e);
        } catch (LinkageError e2) {
            SocketLogger.INSTANCE.e("Guarded linkage failure in " + "addServerConnectionListener", e2);
        }
    }

    public final void removeServerConnectionListener(@NonNull final StateListener listener) {
        try {
            ServerConnection.removeConnectionListener(listener);
        } catch (Exception e) {
            SocketLogger.INSTANCE.e("Guarded failure in " + "removeServerConnectionListener", e);
        } catch (LinkageError e2) {
            SocketLogger.INSTANCE.e("Guarded linkage failure in " + "removeServerConnectionListener", e2);
        }
    }

    public final void addServerCommandListener(@NonNull final CommandListener listener) {
        try {
            ServerConnection.addCommandListener(listener);
        } catch (Exception e) {
            SocketLogger.INSTANCE.e("Guarded failure in " + "addServerCommandListener", e);
        } catch (LinkageError e2) {
            SocketLogger.INSTANCE.e("Guarded linkage failure in " + "addServerCommandListener", e2);
        }
    }

    /**
     * Returns false when the start throws, so callers cannot tell a failure from a refused start.
     */
    public final boolean startServerConnection(@NonNull final Context context, @NonNull final SocketConfig config) {
        try {
            return ServerConnection.start(context, config);
        } catch (Exception e) {
            SocketLogger.INSTANCE.e("Guarded failure in " + "startServerConnection", e);
            return false;
        } catch (LinkageError e2) {
            SocketLogger.INSTANCE.e("Guarded linkage failure in " + "startServerConnection", e2);
            return false;
        }
    }

    public final void stopServerConnection(@NonNull final Context context) {
        try {
            ServerConnection.stop(context);
        } catch (Exception e) {
            SocketLogger.INSTANCE.e("Guarded failure in " + "stopServerConnection", e);
        } catch (LinkageError e2) {
            SocketLogger.INSTANCE.e("Guarded linkage failure in " + "stopServerConnection", e2);
        }
    }

    /**
     * A failure reports DISCONNECTED in place of an exception.
     */
    @Nullable
    public final NetworkSocketClient.State serverConnectionState() {
        try {
            return ServerConnection.getState();
        } catch (Exception e) {
            SocketLogger.INSTANCE.e("Guarded failure in " + "serverConnectionState", e);
            return NetworkSocketClient.State.DISCONNECTED;
        } catch (LinkageError e2) {
            SocketLogger.INSTANCE.e("Guarded linkage failure in " + "serverConnectionState", e2);
            return NetworkSocketClient.State.DISCONNECTED;
        }
    }

    /**
     * A failure reads as false, which means it has not given up.
     */
    public final boolean serverConnectionGaveUp() {
        try {
            return ServerConnection.getHasGivenUp();
        } catch (Exception e) {
            SocketLogger.INSTANCE.e("Guarded failure in " + "serverConnectionGaveUp", e);
            return false;
        } catch (LinkageError e2) {
            SocketLogger.INSTANCE.e("Guarded linkage failure in " + "serverConnectionGaveUp", e2);
            return false;
        }
    }

    /**
     * Returns null both when no error is recorded and when reading the error fails.
     */
    @Nullable
    public final String serverConnectionError() {
        try {
            return ServerConnection.getLastError();
        } catch (Exception e) {
            SocketLogger.INSTANCE.e("Guarded failure in " + "serverConnectionError", e);
            return null;
        } catch (LinkageError e2) {
            SocketLogger.INSTANCE.e("Guarded linkage failure in " + "serverConnectionError", e2);
            return null;
        }
    }

    private final void registerReceiver(Context context) {
        // The flag is set only after registration succeeds, so a failed attempt is tried again on
        // the next call.
        if (receiverRegistered) {
            return;
        }
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("com.elrilia.networkbroadcast.nds.MESSAGE_RECEIVED"));
            receiverRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one session is open at a time, because a new call replaces the previous callback and
     * pending command. The receiver is registered before the message is sent, so a quick reply is
     * not missed. maxWait is in seconds; for example, 5 becomes a delay of 5000 ms.
     */
    public final void sendRequest(@NonNull Context context, @NonNull final MessageTCP messageTCP, final long maxWait, @NonNull FaceListFunction callback) {
        final long myId = requestCounter + 1;
        requestCounter = myId;
        messageCallback = callback;
        pendingCommand = messageTCP.getCommand();
        registerReceiver(context);
        BroadcastApplication.Companion.get().sendToServer(messageTCP);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                // myId is captured when the request is sent, so this timer can only close its own
                // session.
                BroadcastManager.closeRequestWindow(myId, maxWait, messageTCP);
            }
        }, maxWait * 1000);
    }

    // Closes the session only if no newer request was started in the meantime.
    private static final void closeRequestWindow(long requestId, long maxWait, MessageTCP messageTCP) {
        // Example: request 1 at t=0 and request 2 at t=3, both with maxWait 5. At t=5 the counter
        // reads 2, so nothing happens; at t=8 request 2's window closes.
        if (requestId == requestCounter) {
            Timber.tag("Broadcast").d("findResponsesFor() window elapsed after " + maxWait + "s, closing session");
            messageCallback = null;
            pendingCommand = null;
            BroadcastApplication.InstanceAccessor accessor = BroadcastApplication.Companion;
            NSDService nsdService = accessor.get().getNsdService();
            if (nsdService != null) {
                nsdService.stopDiscovery();
            }
            ClientService clientService = accessor.get().getClientService();
            List<MessageTCP> messageHistory = clientService != null ? clientService.getMessageHistory() : null;
            if (messageHistory != null) {
                // List.remove uses equals, so this removes the first history entry equal to the
                // sent request.
                messageHistory.remove(messageTCP);
            }
        }
    }

    /**
     * Unlike sendRequest, maxWait here is in milliseconds, with 6000 used when it is null.
     */
    public final void requestFileAndWait(@NonNull final AuxRequestFile file, @NonNull final FileTransferListener callback, @Nullable Long maxWait) {
        BroadcastApplication.Companion.get().requestFile(file, callback);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                BroadcastManager.checkPendingFileRequests(file, callback);
            }
        }, maxWait != null ? maxWait.longValue() : 6000L);
    }

    // Resends queued file requests for the same file and drops them from the client's history.
    private static final void checkPendingFileRequests(AuxRequestFile auxRequestFile, FileTransferListener fileTransferListener) {
        ClientService clientService = BroadcastApplication.Companion.get().getClientService();
        List<MessageTCP> messageHistory = clientService != null ? clientService.getMessageHistory() : null;
        Timber.tag("Broadcast").d("Time finished to find file " + auxRequestFile + " " + messageHistory);
        boolean foundFile = false;
        if (messageHistory != null) {
            // Matches are collected first and removed after the loop, so messageHistory is not
            // changed while it is being iterated.
            List<MessageTCP> messagesToDelete = new ArrayList<>();
            for (MessageTCP pending : messageHistory) {
                Timber.tag("Broadcast").d("Checking previous messages waiting " + pending);
                if (pending != null) {
                    try {
                        if (pending.getCommand() == CommandTCP.REQUEST_FILE) {
                            AuxRequestFile requestedFile = null;
                            try {
                                // A payload that cannot be parsed leaves requestedFile null, and
                                // it then compares as a null file name.
                                requestedFile = new Gson().fromJson(String.valueOf(pending.getClassObject()), AuxRequestFile.class);
                            } catch (Exception e) {
                            }
                            if (Intrinsics.areEqual(requestedFile != null ? requestedFile.getFile() : null, auxRequestFile.getFile())) {
                                Timber.tag("Broadcast").d("Message waiting found");
                                foundFile = true;
                                messagesToDelete.add(pending);
                                ServerService serverService = BroadcastApplication.Companion.get().getServerService();
                                if (serverService != null) {
                                    // Each matching queued request is sent again through the
                                    // server service, even when it was already sent.
                                    serverService.sendMessage(pending);
                                }
                            }
                        }
                    } catch (Exception e2) {
                        Timber.tag("Broadcast").e(e2);
                    }
                }
            }
            for (MessageTCP handled : messagesToDelete) {
                messageHistory.remove(handled);
            }
        }
        // onStart fires only when at least one queued request matched; otherwise the listener is
        // not notified.
        if (foundFile) {
            fileTransferListener.onStart();
            int size = messageHistory != null ? messageHistory.size() : 0;
            // Checked after the removals. Example: with 3 queued messages and 2 matches, 1
            // remains, so discovery stops.
            if (size <= 1) {
                NSDService nsdService = BroadcastApplication.Companion.get().getNsdService();
                if (nsdService != null) {
                    nsdService.stopDiscovery();
                }
            }
        }
    }

    /**
     * Discovery is stopped 10 seconds after the relay whatever the outcome, even when no server
     * service sent anything.
     */
    public final void relayMessage(@NonNull MessageTCP message) {
        BroadcastApplication.Companion.get().sendMessage(message);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                BroadcastManager.stopDiscoveryAfterRelay();
            }
        }, 10000L);
    }

    private static final void stopDiscoveryAfterRelay() {
        NSDService nsdService = BroadcastApplication.Companion.get().getNsdService();
        if (nsdService != null) {
            nsdService.stopDiscovery();
        }
    }

    /**
     * Each call replaces the previous file callback; the receiver is registered first if it is not
     * registered yet.
     */
    public final void registerFileCallback(@NonNull Context context, @NonNull FaceListFunction callback) {
        registerReceiver(context);
        fileCallback = callback;
    }

    /**
     * Does nothing when the NSD service is not bound.
     */
    public final void stopNsdSearch() {
        NSDService nsdService = BroadcastApplication.Companion.get().getNsdService();
        if (nsdService != null) {
            nsdService.stopDiscovery();
        }
    }
}
