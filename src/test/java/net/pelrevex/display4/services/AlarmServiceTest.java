package net.pelrevex.display4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.BatteryManager;

import app.device.DeviceConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.core.TheApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

import stubs.backend.BackendServer;

/** The alarm monitor as the state machine starts it, with the charger and the siren. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class, shadows = AlarmServiceTest.AssetSoundPool.class)
public class AlarmServiceTest {

    /** Robolectric's SoundPool, also taking sounds from asset files (named by their offset). */
    @Implements(SoundPool.class)
    public static class AssetSoundPool extends ShadowSoundPool {
        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) {
            return load("asset@" + afd.getStartOffset(), priority);
        }
    }

    private BackendServer backend;
    private ServiceController<AlarmService> service;

    @Before
    public void startBackend() throws Exception {
        backend = HostedTheApp.startBackend(new File("stubs/backend/backend-data.json"));
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        HostedTheApp.stopBackend(backend);
    }

    private static void plugged(int type) {
        TheApp.getInstance().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, type));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    }

    @Test
    public void unpluggingRaisesThePowerAlarmAfterItsDelayAndPluggingBackClearsIt() throws Exception {
        DeviceConfig.setEventPowerRemoval(true);
        DeviceConfig.setAlarmDelay(3);
        DeviceConfig.setSirenSoundEnabled(true);
        DeviceConfig.setSirenSoundTone(1);
        DeviceConfig.setSirenTimeout(60);
        StateMachineService.setArmed(true);
        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        service = Robolectric.buildService(AlarmService.class, new Intent()).create().startCommand(0, 1);
        Thread.sleep(11_000); // the monitor's ramp-up

        // Unplugged for less than the delay, then plugged back: the delay starts over.
        plugged(0);
        Thread.sleep(1_000);
        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        Thread.sleep(4_000);
        plugged(0);
        Thread.sleep(1_500);
        assertFalse(AlarmService.powerRemovalAlarm);

        waitFor(() -> AlarmService.powerRemovalAlarm);
        assertTrue(AlarmService.powerRemovalAlarm);
        waitFor(() -> AlarmService.alarmActive);
        assertTrue(StateMachineService.isAlarmFiring());
        waitFor(() -> !backend.getState().getClientAlerts().isEmpty());
        assertEquals("PowerRemoval", backend.getState().getClientAlerts().get(0).get("EventType").getAsString());
        Field pool = AlarmService.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = Shadow.extract(pool.get(null));
        String secondTone = "asset@" + TheApp.getInstance().getAssets().openFd("second_tone.wav").getStartOffset();
        waitFor(() -> sounds.wasPathPlayed(secondTone));
        assertTrue(sounds.wasPathPlayed(secondTone));

        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        waitFor(() -> !AlarmService.alarmActive);
        assertFalse(AlarmService.powerRemovalAlarm);
        assertFalse(StateMachineService.isAlarmFiring());
    }
}
