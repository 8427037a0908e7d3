/*
 * Bound Android service that wraps the shared NsdBroadcaster instance for network service
 * discovery. resolveService announces this device on a port. addListener first replays the
 * services already found to the new listener and then starts discovery. Discovery results pass
 * through handleServiceFound, which keeps one entry per service name and notifies every registered
 * listener of new ones. stopDiscovery drops all listeners but keeps the found list, and onDestroy
 * stops discovery and then tears the broadcaster down.
 */
package com.elrilia.networkbroadcast;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.IBinder;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NSDService extends Service {

   @NotNull
   private final NsdBinder binder;

   /**
    * Holds the services seen so far, at most one per service name; copy-on-write lets the replay
    * in addListener run while discovery appends.
    */
   private final List<NsdServiceInfo> foundServices;
   @NotNull
   private final List<Function1> listeners;

   public NSDService() {
      this.binder = new NsdBinder();
      this.foundServices = new CopyOnWriteArrayList();
      this.listeners = new CopyOnWriteArrayList<>();
   }

   /**
    * Compares by service name only, so a service announced again under the same name with a new
    * host or port counts as already known.
    */
   private boolean containsService(NsdServiceInfo serviceInfo) {
      Iterable iterable = this.foundServices;
      if ((iterable instanceof Collection) && ((Collection) iterable).isEmpty()) {
         return false;
      }
      Iterator it = iterable.iterator();
      while (it.hasNext()) {
         if (Intrinsics.areEqual(((NsdServiceInfo) it.next()).getServiceName(), serviceInfo.getServiceName())) {
            return true;
         }
      }
      return false;
   }

   /**
    * static synchronized locks on the NSDService class, so two threads cannot both pass the check
    * below and add the same name, even across service instances.
    */
   private static synchronized Unit handleServiceFound(NSDService service, NsdServiceInfo serviceInfo) {
      Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");

      if (!service.containsService(serviceInfo)) {
         service.foundServices.add(serviceInfo);
         // Listeners run on the calling discovery thread while the class lock is held.
         Iterator it = service.listeners.iterator();
         while (it.hasNext()) {
            ((Function1) it.next()).invoke(serviceInfo);
         }
      }

      return Unit.INSTANCE;
   }

   /**
    * Registers this device for network service discovery.
    *
    * @param port The TCP port announced to discovering peers.
    */
   public final void resolveService(int port) {
      NsdBroadcaster.Companion companion = NsdBroadcaster.Companion;
      Context applicationContext = getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
      NsdBroadcaster nsdBroadcaster = companion.getInstance(applicationContext);
      nsdBroadcaster.registerService(port);
   }

   public final void addListener(@NotNull Function1<? super NsdServiceInfo, Unit> listener) {
      Intrinsics.checkNotNullParameter(listener, "onServiceFound");

      // New listeners first receive each service already found, so a late subscriber still sees
      // earlier results.
      Iterator it = this.foundServices.iterator();
      while (it.hasNext()) {
         listener.invoke((NsdServiceInfo) it.next());
      }

      this.listeners.add(listener);

      NsdBroadcaster.Companion companion = NsdBroadcaster.Companion;
      Context applicationContext = getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
      NsdBroadcaster nsdBroadcaster = companion.getInstance(applicationContext);
      // Discovery is started on every addListener call. Each found service goes through
      // handleServiceFound rather than straight to this listener, which filters out names already
      // seen.
      nsdBroadcaster.startDiscovery(
         serviceInfo -> {
            return handleServiceFound(this, (NsdServiceInfo) serviceInfo);
         }
      );
   }

   public final void stopDiscovery() {
      // Clearing listeners stops notifications, but foundServices is kept, so a later addListener
      // replays earlier results.
      this.listeners.clear();

      NsdBroadcaster.Companion companion = NsdBroadcaster.Companion;
      Context applicationContext = getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
      companion.getInstance(applicationContext).stopDiscovery();
   }

   public final void tearDown() {
      NsdBroadcaster.Companion companion = NsdBroadcaster.Companion;
      Context applicationContext = getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
      companion.getInstance(applicationContext).tearDown();
   }

   @Nullable
   public IBinder onBind(@Nullable Intent intent) {
      return binder;
   }

   public void onDestroy() {
      super.onDestroy();
      stopDiscovery();
      tearDown();
   }

   public final class NsdBinder extends Binder {
      @NotNull
      public final NSDService getService() {
         return NSDService.this;
      }
   }
}
