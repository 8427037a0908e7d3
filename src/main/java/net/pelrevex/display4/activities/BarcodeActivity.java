/*
 * Runs a camera preview with a barcode detector and sends each detection to the subclass's run()
 * on MainActivity.handler. onCreate builds the detector and camera source, onResume marks the
 * instance active and starts the preview, and onPause stops and releases the camera and then
 * finishes. A failure to build or start schedules retryRunnable one second later. The retry tries
 * both steps again and, if the camera is still not started five seconds after the last resume,
 * sends the user back to MainActivity.
 */
package net.pelrevex.display4.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import app.base.BaseActivity;
import app.device.CameraConfig;
import app.device.DeviceConfig;

import net.pelrevex.display4.R;
import net.pelrevex.display4.core.CameraSourcePreview;
import net.pelrevex.display4.core.FaceTracker;
import net.pelrevex.display4.core.FaceTrackerFactory;
import net.pelrevex.display4.core.GraphicOverlay;
import net.pelrevex.display4.core.TheApp;

// Camera screen that scans barcodes; subclasses handle each detection in run().
public abstract class BarcodeActivity extends BaseActivity implements FaceTracker.FaceListener, Runnable {

    /**
     * Set in onResume, and retryRunnable measures its five-second give-up window from it.
     */
    private long lastDetectionTime;
    /**
     * Non-null only between onResume and onPause, so a retry that fires after a pause does
     * nothing.
     */
    private BarcodeActivity activeInstance;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    private CameraConfig cameraSource;
    /**
     * Set once preview.start succeeds, after which retryRunnable skips both the restart and the
     * give-up check.
     */
    private boolean cameraStarted;
    /**
     * Written by onFaceChanged and read by run(); it is volatile so the handler's thread sees the
     * newest value.
     */
    protected volatile Barcode latestDetection;

    //handles failed creating of barcode scanner
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Rebuilds only when the last attempt left no camera source; a detector that is
                // not yet operational leaves it null, so only this step runs again.
                if (activeInstance != null && cameraSource == null) {
                    activeInstance.createCameraSource();
                }
                if (activeInstance != null && cameraSource != null && !cameraStarted) {
                    activeInstance.startPreview();
                }

                // Example: the activity resumes at t=0 and the detector never becomes operational,
                // so retries run about once a second, and the first one at t=5001 or later finds
                // no started camera and gives up. A clock that has moved behind lastDetectionTime
                // also makes it give up at once.
                long nextCheck = System.currentTimeMillis();

                //handle time backwards
                if(activeInstance != null &&
                        !cameraStarted &&
                        ((lastDetectionTime > nextCheck) || (nextCheck - lastDetectionTime > 5000))) {
                    // Cancels the retry that createCameraSource or startPreview just queued in
                    // this same run, so nothing fires after the activity finishes.
                    MainActivity.handler.removeCallbacks(retryRunnable);
                    Toast.makeText(activeInstance, activeInstance.getString(R.string.toast_barcode_detector), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(activeInstance, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK clears the existing task before MainActivity
                    // starts, so this screen is not left beneath it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activeInstance.startActivity(intent);
                    activeInstance.finish();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    /**
     * Creates the barcode detector and the camera source, using a high preview
     * resolution so that small barcodes can be read. Schedules a retry if that fails.
     */
    private void createCameraSource() {
        try {
            Context context = getApplicationContext();

            // A barcode detector for QR codes
            BarcodeDetector imageConfig =
                    new BarcodeDetector.Builder(context)
                            .setBarcodeFormats(256)
                            .build();

            // We tell the processor what class to create for barcode tracking
            FaceTrackerFactory factory = new FaceTrackerFactory(graphicOverlay, this);
            // This activity is passed to the factory as the FaceListener, the interface that
            // onFaceChanged implements.
            imageConfig.setProcessor(
                    new MultiProcessor.Builder<>(factory)
                            .build());

            // A detector that is not operational is released rather than kept, and cameraSource
            // stays null so the retry builds everything again.
            if (!imageConfig.isOperational()) {
                imageConfig.release();
                MainActivity.handler.removeCallbacks(retryRunnable);
                // Calling removeCallbacks before postDelayed keeps at most one retryRunnable
                // pending on the handler, however many failures schedule it.
                MainActivity.handler.postDelayed(retryRunnable, 1000);
                return;
            }

            // Preview at 1600x1024 so that barcodes can be picked up at a distance.
            this.cameraSource = new CameraConfig.Builder(getApplicationContext(), imageConfig)
                    .setCameraId(0)
                    .setPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f)
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    .setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF)
                    .build();
        } catch (Exception ex) {
            ex.printStackTrace();

            MainActivity.handler.removeCallbacks(retryRunnable);
            MainActivity.handler.postDelayed(retryRunnable, 1000);
        }
    }

    /**
     * Starts or restarts the camera source, if it exists; otherwise schedules a retry.
     */
    private void startPreview() {
        boolean error = false;
        // With no Play services or no camera source there is nothing to start, so this counts as
        // an error and queues a retry.
        if (TheApp.getInstance2().isPlayServicesAvailable() && this.cameraSource != null) {
            try {
                this.preview.start(cameraSource, this.graphicOverlay);
                cameraStarted = true;
            } catch (IOException e) {
                Log.e("Barcode-reader", "Unable to start camera source.", e);
                // A source that failed to start is released and dropped, so the next retry builds
                // a new one in createCameraSource.
                this.cameraSource.release();
                cameraSource = null;
                error = true;
            }
        } else {
            error = true;
        }

        if(error) {
            MainActivity.handler.removeCallbacks(retryRunnable);
            MainActivity.handler.postDelayed(retryRunnable, 1000);
        }
    }

    /**
     * Called by the tracker when a barcode is detected.
     *
     * @param detectedFace - barcode detected by the tracker
     *
     */
    @Override
    public void onFaceChanged(final Barcode detectedFace) {
        // hand the detection to run() on the handler's thread
        latestDetection = detectedFace;
        try {

            // Each detection posts run() once. A run that executes after later detections have
            // arrived reads the newest value, not the one that posted it.
            MainActivity.handler.post(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed () {
        // Starts MainActivity without calling super; leaving this screen then triggers onPause,
        // which finishes it.
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, this, BarcodeActivity.class, false);
    }

    //==============================================================================================
    // Activity Methods
    //==============================================================================================

    /**
     * Initializes the UI and initiates the creation of a barcode detector.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_barcode_reader);

        // The shared handler is created here, on the thread running onCreate, if no other screen
        // has created it yet.
        if (MainActivity.handler == null) {
            MainActivity.handler = new Handler();
        }

        this.preview = (CameraSourcePreview) findViewById(R.id.preview);
        this.graphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        cameraStarted = false;
        try {
            createCameraSource();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //log firebase event
        try {
            if (TheApp.getInstance2().isPlayServicesAvailable() && TheApp.getInstance2().getFirebaseAnalytics() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "Barcode");
                bundle.putString("screen_class", this.getClass().getSimpleName());
                bundle.putString("scid", DeviceConfig.getScid());
                TheApp.getInstance2().getFirebaseAnalytics().logEvent("screen_view", bundle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        activeInstance = this;
        // Restarts the give-up window on every resume.
        lastDetectionTime = System.currentTimeMillis();
        try {
            startPreview();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing this first makes any retry still in the queue do nothing.
        activeInstance = null;
        if (this.cameraSource != null) {
            try {
                this.preview.stop();
                if (this.cameraSource != null) {
                    this.preview.release();
                    this.cameraSource = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The activity finishes on every pause, so each return to this screen runs onCreate again.
        this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
