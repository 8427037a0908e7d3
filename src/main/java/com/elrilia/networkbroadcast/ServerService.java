/*
 * Bound Android service that owns one ServerManager, starting it in onCreate and stopping it in
 * onDestroy, and exposes its send, file-request and lookup calls to bound components. Each string
 * the manager receives goes to forwardMessage, which rebroadcasts it inside this app as an
 * explicit intent to NDSReceiver, with the text in the message extra.
 */
package com.elrilia.networkbroadcast;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.networkbroadcast.ui.FileTransferListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

public final class ServerService extends Service {

   /**
    * Created together with the service instance, so a single manager serves all bindings for the
    * service's lifetime.
    */
   private final ServerManager serverManager = new ServerManager();
   private boolean initialized;
   @NotNull
   private final ServerBinder binder = new ServerBinder();

   public final void sendMessage(@NotNull MessageTCP message) {
      Intrinsics.checkNotNullParameter(message, "message");

      serverManager.removeMessage(message);
   }

   public final int getClientCount() {
      return serverManager.getPort();
   }

   public final void sendToClient(@NotNull MessageTCP message) {
      Intrinsics.checkNotNullParameter(message, "message");

      serverManager.sendToAll(message);
   }

   public final void requestFile(@NotNull AuxRequestFile file, @NotNull FileTransferListener callback) {
      Intrinsics.checkNotNullParameter(file, "file");
      Intrinsics.checkNotNullParameter(callback, "callback");

      serverManager.requestFile(file, callback);
   }

   public final void sendInternal(@NotNull MessageTCP message) {
      Intrinsics.checkNotNullParameter(message, "message");

      serverManager.findResponse(message);
   }

   public final void sendToHost(@NotNull MessageTCP message, @NotNull String host, int port) {
      Intrinsics.checkNotNullParameter(message, "message");
      Intrinsics.checkNotNullParameter(host, "host");

      serverManager.sendToHost(message, host, port);
   }

   public final class ServerBinder extends Binder {
      @NotNull
      public final ServerService getService() {
         return ServerService.this;
      }
   }

   @Nullable
   @Override
   public IBinder onBind(@Nullable Intent intent) {
      // initialized only changes which line is logged; the same binder is returned on every bind.
      if (initialized == false) {
         initialized = true;
         Timber.Forest.tag("Broadcast").d("Service initialized once");
      } else {
         Timber.Forest.tag("Broadcast").d("Service already initialized");
      }
      return binder;
   }

   @Override
   public boolean onUnbind(@Nullable Intent intent) {
      Timber.Forest.tag("Broadcast").d("Client unbound");
      // The superclass returns false, so onRebind is not called when clients bind again.
      return super.onUnbind(intent);
   }

   @Override
   public void onCreate() {
      super.onCreate();

      Timber.Forest.tag("Broadcast").d("Starting ServerService");

      // The listener starts once per service creation; the lambda passes this in because
      // forwardMessage is static.
      serverManager.start3((message) -> {
            return forwardMessage(this, (String) message);
         }
      );
   }

   private static Unit forwardMessage(ServerService service, String outerMessage) {
      Intrinsics.checkNotNullParameter(outerMessage, "message");

      Timber.Forest.tag("Broadcast").d("Broadcast :::<- message received at central server ready to distribute as internal message : " + outerMessage);

      Intent intent = new Intent(service.getApplicationContext(), NDSReceiver.class);
      // Setting both the package and the target class keeps the broadcast inside this application.
      intent.setPackage(BroadcastApplication.Companion.get().getPackageName());
      intent.setAction("com.elrilia.networkbroadcast.nds.MESSAGE_BROADCAST");
      intent.putExtra("message", outerMessage);
      service.sendBroadcast(intent);

      return Unit.INSTANCE;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Timber.Forest.tag("Broadcast").e("server listener will be stop");
      // Stops the listener started in onCreate, pairing the two lifecycle calls.
      serverManager.stop();
   }
}
