package net.pelrevex.display4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.core.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The state machine starts the alarm monitor and the LAN control; the watchdog brings it back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class ServiceWatchdogTest {

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(TheApp.getInstance()).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getShortClassName());
        }
        return names;
    }

    private static WorkInfo.State restarter() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(TheApp.getInstance()).getWorkInfosForUniqueWork("StateMachineRestarter").get();
        assertEquals(1, work.size());
        return work.get(0).getState();
    }

    @Test
    public void stateMachineStartsTheGuardServicesAndTheWatchdogRestartsIt() throws Exception {
        ServiceController<StateMachineService> machine = Robolectric.buildService(StateMachineService.class, new Intent()).create().startCommand(0, 1);
        assertTrue(startedServices().containsAll(List.of(".services.AlarmService", ".services.TCPCommandService", ".services.UDPReceiverService")));

        machine.destroy();
        assertEquals(WorkInfo.State.ENQUEUED, restarter());

        // Robolectric leaves the app's process name unset, so WorkManager does not run work here:
        // the scheduled worker is run as WorkManager would, with the app's task executor.
        TheApp app = TheApp.getInstance();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(), new WorkerParameters.RuntimeExtras(),
                0, 0, Runnable::run, WorkManagerImpl.getInstance(app).getWorkTaskExecutor(), WorkerFactory.getDefaultWorkerFactory(), null, null);
        assertEquals(ListenableWorker.Result.success(), new ServiceWatchdog(app, params).startWork().get(10, TimeUnit.SECONDS));
        assertTrue(startedServices().containsAll(List.of(".services.StateMachineService", ".services.SettingsLoaderService")));
    }
}
