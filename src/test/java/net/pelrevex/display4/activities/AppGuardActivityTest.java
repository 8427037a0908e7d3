package net.pelrevex.display4.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import app.device.DeviceConfig;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.core.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The guard screen that AppGuardService shows, with the front camera's preview. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
public class AppGuardActivityTest {

    @Test
    public void aCameraThatOpensAfterTheGuardLeftIsClosed() {
        DeviceConfig.setFaceDetection(1);
        shadowOf(TheApp.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(TheApp.getInstance().getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        // The guard leaves (pausing finishes it) before the camera's open callback has run.
        ActivityController<AppGuardActivity> guard = Robolectric.buildActivity(AppGuardActivity.class).create().start().resume();
        guard.pause();
        assertTrue(guard.get().isFinishing());
        ShadowLooper.idleMainLooper();

        CameraDevice camera = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertNotNull(camera);
        assertThrows(Exception.class, () -> camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }
}
