package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.device.DeviceConfig;
import app.device.PreferenceCache;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.lang.reflect.Field;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.R;
import net.pelrevex.display4.core.CameraSourcePreview;
import net.pelrevex.display4.core.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * The code scanner: a camera frame goes to the QR detector, whose tracker hands the code to the
 * activity's handler. Play services, its vision module and the camera are the device's: Play
 * services is reported present, the detector reads the code the test shows it, and Robolectric's
 * camera delivers the frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class, shadows = {ScannerTest.PlayServicesPresent.class, ScannerTest.VisionModule.class})
public class ScannerTest {

    /** Play services as a device that has it answers. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    /** The vision module: reads {@link #code} in every frame. */
    @Implements(BarcodeDetector.class)
    public static class VisionModule {
        static volatile String code;

        @Implementation
        protected boolean isOperational() {
            return true;
        }

        @Implementation
        protected SparseArray<Barcode> detect(Frame frame) {
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.rawValue = code;
            barcode.displayValue = code;
            SparseArray<Barcode> found = new SparseArray<>();
            found.put(1, barcode);
            return found;
        }

        @Implementation
        protected void release() {
        }
    }

    @Test
    public void scannedPositionTagReachesItsHandler() throws Exception {
        VisionModule.code = "PT0000000042";
        GPTagActivity activity = scan();

        assertEquals("PT0000000042", DeviceConfig.getPositionTag());
        assertTrue(DeviceConfig.getPositionTagTime() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void codeOfAnotherLengthLeavesTheTagUnsetAndTheScannerOpen() throws Exception {
        VisionModule.code = "PT42";
        GPTagActivity activity = scan();

        assertEquals("PT42", activity.latestDetection.displayValue);
        assertEquals("", DeviceConfig.getPositionTag());
        assertFalse(activity.isFinishing());
    }

    /** Opens the tag scanner, starts its camera on the preview surface and shows it one frame. */
    private static GPTagActivity scan() throws Exception {
        PreferenceCache.clear(TheApp.getInstance());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        GPTagActivity activity = Robolectric.buildActivity(GPTagActivity.class).setup().get();
        // The preview's surface comes up: the camera starts on it.
        CameraSourcePreview preview = activity.findViewById(R.id.preview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = (Camera) field(field(activity, BarcodeActivity.class, "cameraSource"), app.device.CameraConfig.class, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        for (int i = 0; i < 100 && activity.latestDetection == null; i++) Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
