package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.device.DeviceConfig;

import java.io.File;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.services.StateMachineService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;

/** The PIN screen over an armed device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class UnlockActivityTest {

    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void enter(AlertDialog dialog, String pin) {
        field(dialog.getWindow().getDecorView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wrongPinIsRefusedAndTheStoredOneOpensTheMainScreen() throws Exception {
        BackendServer backend = HostedTheApp.startBackend(new File("stubs/backend/backend-data.json"));
        try {
            DeviceConfig.setPin("4821");
            StateMachineService.setArmed(true);
            UnlockActivity activity = Robolectric.buildActivity(UnlockActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

            enter(dialog, "1234");
            assertTrue(dialog.isShowing());
            assertTrue(StateMachineService.isArmed());
            assertNull(shadowOf(activity).getNextStartedActivity());

            enter(dialog, "4821");
            assertFalse(StateMachineService.isArmed());
            Intent main = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, main.getFlags());
            for (int i = 0; i < 100 && backend.getState().getClientAlerts().isEmpty(); i++) Thread.sleep(100);
            assertEquals("PinEnterSuccess", backend.getState().getClientAlerts().get(0).get("EventType").getAsString());
        } finally {
            HostedTheApp.stopBackend(backend);
        }
    }
}
