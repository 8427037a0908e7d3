/*
 * Bound Android service that sends MessageTCP messages through a ClientManager it creates on the
 * first dispatch call. dispatch opens a connection to a host and port with an optional file and
 * logs the outcome through two callbacks. sendMessage then pushes messages over that manager and
 * keeps the ones that need a response in a thread-safe history. Until dispatch has run the manager
 * is null, so sendMessage only records history and getSessions returns null. onDestroy calls
 * killAll on the manager.
 */
package com.elrilia.networkbroadcast;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

public final class ClientService extends Service {

   @NotNull
   private final ClientBinder binder;
   @NotNull
   private final List<MessageTCP> messageHistory;
   @Nullable
   private ClientManager clientManager;

   public ClientService() {
      binder = new ClientBinder();
      // Copy-on-write lets callers iterate the list returned by getMessageHistory while
      // sendMessage appends from another thread.
      messageHistory = new CopyOnWriteArrayList();
   }

   // Binder that gives bound clients a reference to this service
   public final class ClientBinder extends Binder {
      @NotNull
      public final ClientService getService() {
         return ClientService.this;
      }
   }

   @Override
   public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
      // START_STICKY asks the system to recreate the service after it is killed, calling this
      // again with a null intent.
      return START_STICKY;
   }

   public final void sendMessage(@NotNull MessageTCP message, boolean isNeededResponse) {
      Intrinsics.checkNotNullParameter(message, "message");

      if (isNeededResponse) {
         messageHistory.add(message);
      }
      ClientManager clientManager = this.clientManager;
      if (clientManager != null) {
         clientManager.broadcast(message);
      }
   }

   /**
    * When bit 8 of mask is set the file argument is dropped, so mask 8 sends the message with no
    * file.
    */
   public static void dispatchDefault(ClientService service, String ip, int port, MessageTCP message, File file, int mask, Object marker) {
      if ((mask & 8) != 0) {
         file = null;
      }
      service.dispatch(ip, port, message, file);
   }

   public final void dispatch(@Nullable String ip, int port, @Nullable MessageTCP message,
                              @Nullable File fileToTransfer) {
      // The manager is created once and then reused, so later connections go through the same
      // manager that sendMessage and getSessions read.
      if (clientManager == null) {
         clientManager = new ClientManager();
      }
      ClientManager clientManager = this.clientManager;
      if (clientManager != null) {
         clientManager.connect(ip, port, message, fileToTransfer,
               ClientService::logDelivered, ClientService::logFailure);
      }
   }

   /**
    * Returns Unit so it can be passed where connect expects a Kotlin function; it only logs the
    * delivered destination.
    */
   private static Unit logDelivered(String delivered) {
      Intrinsics.checkNotNullParameter(delivered, "messageDelivered");
      Timber.Forest.tag("Broadcast").d("Broadcast ::: Message delivered on the " +
            "destination : %s", delivered);
      return Unit.INSTANCE;
   }

   private static Unit logFailure(Exception failIOError) {
      Intrinsics.checkNotNullParameter(failIOError, "error");
      Timber.Forest.tag("Broadcast")
            .e("Broadcast ::: Message not delivered on the destination : %s",
                  failIOError.getLocalizedMessage());
      return Unit.INSTANCE;
   }

   @Nullable
   public final ConcurrentHashMap getSessions() {
      ClientManager clientManager = this.clientManager;
      if (clientManager != null) {
         return clientManager.getThreads();
      }
      return null;
   }

   @NotNull
   public final List<MessageTCP> getMessageHistory() {
      return messageHistory;
   }

   @Nullable
   @Override
   public IBinder onBind(@Nullable Intent intent) {
      return binder;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Timber.Forest.tag("Broadcast").i("Broadcast ::: destroy Client Service");
      try {
         ClientManager clientManager = this.clientManager;
         if (clientManager != null) {
            Intrinsics.checkNotNull(clientManager);
            // Exceptions while shutting the manager down are logged rather than rethrown, so the
            // service's teardown still finishes.
            clientManager.killAll();
         }
      } catch (Exception exc){
         Timber.Forest.tag("Broadcast").e(exc);
      }
   }
}
