package net.pelrevex.display4.services;

import kotlin.coroutines.Continuation;

import timber.log.Timber;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.CoroutineWorker;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ServiceWatchdog extends CoroutineWorker {

    public static final Scheduler SCHEDULER = new Scheduler();

    public ServiceWatchdog(final Context context, final WorkerParameters params) { super(context, params); }

    @Override public Object doWork(final Continuation<? super ListenableWorker.Result> c) {

        final Context ctx = getApplicationContext();

        Timber.tag("watchdog").i("Resurrecting background services...");

        boolean allStarted = true;

        List <String> serviceNames = Arrays.asList(new String[] {"net.pelrevex.display4.services.StateMachineService", "net.pelrevex.display4.services.SettingsLoaderService"});

        for (final String name : serviceNames) {
            try {
                final Class <?> serviceClass = Class.forName(name);
                final Intent intent = new Intent(ctx, serviceClass);

                Timber.tag("watchdog").i("Resurrecting service " + name);

                if ((Build.VERSION.SDK_INT >= 26) && serviceClass == StateMachineService.class) {
                    getApplicationContext().startForegroundService(intent);
                } else {
                    getApplicationContext().startService(intent);
                }
            } catch (Exception e) {
                Timber.tag("watchdog").e("Failed to start " + name + ": " + e.getMessage());
                allStarted = false;
            }
        }

        final ListenableWorker.Result result = allStarted ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();

        return result;
    }

    public static final class Scheduler {

        private Scheduler() {}

        public void schedule(final Context context, long delaySeconds) {

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ServiceWatchdog.class)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1L, TimeUnit.MINUTES)
            .build();

            Timber.tag("watchdog").i("Scheduling timer");

            WorkManager.getInstance(context).enqueueUniqueWork("StateMachineRestarter", ExistingWorkPolicy.REPLACE, request);
        }
    }
}
