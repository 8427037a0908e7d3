/*
 * Shows a full-screen guard that counts down five seconds and then calls goHome, unless a hidden
 * touch pattern first opens a PIN dialog. The backdrop comes from a campaign image file when one
 * decodes, otherwise from a built-in drawable. On qualifying devices with face detection
 * configured, a preview from a front-preferred camera runs on a surface view. onResume opens the
 * camera and starts a one-second countdown runnable on a shared static handler. onPause releases
 * the camera and finishes, so each visit gets a fresh instance.
 */
package net.pelrevex.display4.activities;

import app.base.BaseActivity;
import camera.CameraController;
import app.device.DeviceConfig;
import app.network.DeviceFacade;
import app.network.DeviceUtils;
import app.network.NetworkHelper;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.Arrays;

import net.pelrevex.display4.R;
import net.pelrevex.display4.core.CustomSurfaceView;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;

public class AppGuardActivity extends BaseActivity {

    /**
     * Set in onResume and cleared in onPause; the countdown runnable reads it through getInstance
     * and stops rescheduling once it is null.
     */
    private static AppGuardActivity current = null;
    /**
     * Static and created only on the first onCreate, so every instance posts its countdown to the
     * same handler.
     */
    private static Handler handler = null;
    /**
     * Absolute wall-clock deadline, reset to now plus 5000 ms on each onResume.
     */
    private long timeoutMillis = 0;
    private TextView timeoutTextView = null;
    /**
     * Non-null while the PIN dialog is open. During that time dispatchTouchEvent skips gesture
     * tracking and the countdown switches to the 20-second dialog limit. Only onPinCancel clears
     * it.
     */
    private CameraController pinDialog = null;
    /**
     * Set to the touch time when the dialog opens and zeroed by onPinCancel.
     */
    private long pinPromptTime = 0;

    // Gesture tracking variables
    private int gestureStep = 0;
    /**
     * Counts quick taps in the bottom-right corner, and five open the PIN dialog. gestureStep
     * above tracks the four-corner pattern from 0 to 4, and any touch that breaks either sequence
     * resets both.
     */
    private int tapCount = 0;
    /**
     * Reference point for the tap distance check: the first tap's release sets it, then each later
     * press moves it.
     */
    private int touchStartX = 0;
    private int touchStartY = 0;
    /**
     * Time of the last accepted step or tap. A value of 0 means no sequence is running, which lets
     * a top-left touch start one whatever its age.
     */
    private long lastGestureTime = 0;

    // Camera2 variables for new devices
    private CameraDevice cameraDevice = null;
    private CameraCaptureSession captureSession = null;
    private Surface previewSurface = null;
    /**
     * These Camera2 objects are filled in later by callbacks. A non-null captureRequestBuilder
     * marks that a session was already requested, so initCamera3 does not build a second one.
     */
    private CaptureRequest.Builder captureRequestBuilder = null;
    private CustomSurfaceView cameraView = null;

    /**
     * Locks the activity to the orientation it currently shows, using the display rotation to pick
     * normal or reverse. For example, landscape at ROTATION_270 gives reverse landscape, and
     * portrait at ROTATION_180 gives reverse portrait. Any other configuration leaves -1, which is
     * SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private static void applyOrientation(Activity activity) {
        int deviceRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int configOrientation = activity.getResources().getConfiguration().orientation;

        int orientation = -1;

        if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((deviceRotation == Surface.ROTATION_0) || (deviceRotation == Surface.ROTATION_90))
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if ((deviceRotation == Surface.ROTATION_0) || (deviceRotation == Surface.ROTATION_270))
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }
        activity.setRequestedOrientation(orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, AppGuardActivity.this, AppGuardActivity.class, false);
    }

    @Override
    public void onBackPressed() {
        // Disable back key - do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int orientation = getResources().getConfiguration().orientation;
        // The layout follows the orientation at creation time: portrait gets the portrait layout,
        // and anything else gets the landscape one.
        setContentView((orientation == Configuration.ORIENTATION_PORTRAIT) ? R.layout.activity_appguard : R.layout.activity_appguard_landscape);

        // Keeps the screen on, turns it on, and lets the guard show over and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                0x00400000);

        if (handler == null) {
            handler = new Handler();
        }

        // Called after the layout is set, so rotation is frozen to the layout just chosen.
        applyOrientation(AppGuardActivity.this);

        timeoutTextView = findViewById(R.id.tvMessageTimeOut);

        ImageView imgView = findViewById(R.id.imageView);
        boolean showDefaultImage = true;

        try {
            // Looks in the campaign folder of the last notification for an image named for this
            // screen and the current orientation. Any failure in this block falls through to the
            // built-in image.
            File fr = DeviceFacade.findImageFile(
                    DeviceFacade.getCampaignDir(AppGuardActivity.this, StateMachineService.getLastNotificationId()),
                    "appguardscr",
                    (orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape"
            );

            FileInputStream stream = null;
            FileDescriptor fd = null;

            try {
                if (fr != null) {
                    stream = new FileInputStream(fr);
                    fd = stream.getFD();
                }
            } catch (Exception e) {
                e.printStackTrace();
                fd = null;
            }

            if ((stream != null) && (fd != null)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image size into options, so inSampleSize can be
                // chosen against the display's pixel size before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                options.inJustDecodeBounds = false;

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                options.inSampleSize = MediaPlayerActivity.calculateInSampleSize(options, displayMetrics.widthPixels, displayMetrics.heightPixels);

                Bitmap bmp = BitmapFactory.decodeFileDescriptor(fd, null, options);
                imgView.setImageBitmap(bmp);

                // Cleared only after a bitmap is set. If fr is null or opening fails, stream or fd
                // stays null and the default drawable is used.
                showDefaultImage = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (showDefaultImage) {
            // The plain drawables are used only when face detection is on and the device test
            // holds, the same test that decides below whether the preview is shown. Otherwise the
            // _f variants are used.
            if (DeviceConfig.getFaceDetection() > 0) {
                // True on Android 8 and later for any maker, and on Android 7.x unless the
                // manufacturer is motorola (case-insensitive). For example, a motorola device on
                // API 25 fails and one on API 26 passes.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("motorola")) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                    imgView.setImageResource((orientation == Configuration.ORIENTATION_PORTRAIT) ? R.drawable.appguard_portrait : R.drawable.appguard_landscape);
                } else {
                    imgView.setImageResource((orientation == Configuration.ORIENTATION_PORTRAIT) ? R.drawable.appguard_portrait_f : R.drawable.appguard_landscape_f);
                }
            } else {
                imgView.setImageResource((orientation == Configuration.ORIENTATION_PORTRAIT) ? R.drawable.appguard_portrait_f : R.drawable.appguard_landscape_f);
            }
        }

        // Setup camera surface - use different approaches based on Android version
        cameraView = findViewById(R.id.cameraSurface);

        // The callback only records the surface; the camera itself is opened from onResume, and
        // the session starts once both exist.
        if (DeviceConfig.getFaceDetection() > 0) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("motorola")) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                // Use Camera2 API for newer Android versions
                cameraView.setVisibility(View.VISIBLE);

                // Setup surface for Camera2 API
                cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        // Whichever arrives second, surface creation or camera opening, triggers
                        // session setup, so each side checks for the other.
                        previewSurface = holder.getSurface();
                        if (cameraDevice != null) {
                            retryCameraInit(AppGuardActivity.this);
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        // Clearing the surface stops initCamera3 from building a session on a
                        // surface that no longer exists.
                        previewSurface = null;
                    }
                });

                // Note: the camera itself is opened in onResume()
            } else {
                cameraView.setVisibility(View.GONE);
            }
        } else {
            cameraView.setVisibility(View.GONE);
        }
    }


    /**
     * Tears down in the reverse order of setup: stop repeating capture, close the session, then
     * close the device. Each step has its own try, so one failure does not leave later resources
     * open. Clearing the builder lets a later initCamera3 request a new session.
     */
    private void releaseCamera() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("motorola")) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            if (captureSession != null) {
                try {
                    captureSession.stopRepeating();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    captureSession.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                captureSession = null;
            }

            if (cameraDevice != null) {
                try {
                    cameraDevice.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cameraDevice = null;
            }

            if (previewSurface != null) {
                previewSurface = null;
            }

            if (captureRequestBuilder != null) {
                captureRequestBuilder = null;
            }
        }
    }

    /**
     * Runs in two phases. If no device is open, it asks CameraManager to open one, which completes
     * later in onOpened. Then, only if a device and a surface both exist and no builder exists
     * yet, it builds a preview request and asks for a session. Because opening is asynchronous,
     * the second phase usually runs on a later call, through retryCameraInit from onOpened or
     * surfaceCreated.
     */
    private void initCamera3() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("motorola")) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            // A face-detection value below 1 disables the camera entirely.
            if (DeviceConfig.getFaceDetection() < 1) {
                return;
            }

            if (cameraDevice == null) {
                try {

                    CameraManager manager = (CameraManager)TheApp.getInstance2().getSystemService(Context.CAMERA_SERVICE);
                    String cameraId = null;

                    // Find the front camera
                    String[] cameraIds = manager.getCameraIdList();
                    // Picks the first front-facing camera, or else the first listed id. With no
                    // cameras, cameraId stays null and nothing is opened.
                    if (cameraIds.length > 0) {
                        for (String id : cameraIds) {
                            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                            // Prefer front camera
                            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                                cameraId = id;
                                break;
                            }
                        }
                        // If no front camera found, use first available
                        if (cameraId == null) {
                            cameraId = cameraIds[0];
                        }
                    }

                    if (cameraId != null) {
                        // Without the CAMERA permission, nothing is opened and no error is
                        // reported.
                        if (ContextCompat.checkSelfPermission(TheApp.getInstance2(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                            // The null handler delivers callbacks on the calling thread's looper,
                            // the same thread that reads and writes these fields.
                            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                                @Override
                                public void onOpened(CameraDevice camera) {
                                    // Opened after onPause released the camera and finished
                                    // the guard: nothing will release it later.
                                    if (isFinishing()) {
                                        camera.close();
                                        return;
                                    }
                                    cameraDevice = camera;
                                    // If surface is already available, setup immediately
                                    if (previewSurface != null) {
                                        retryCameraInit(AppGuardActivity.this);
                                    }
                                }

                                @Override
                                public void onDisconnected(CameraDevice camera) {
                                }

                                @Override
                                public void onError(CameraDevice camera, int error) {
                                    // Clearing the field lets the next initCamera3 try to open the
                                    // camera again.
                                    cameraDevice = null;
                                }
                            }, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Try to setup capture session if both camera and surface are ready
            if (cameraDevice != null && previewSurface != null && captureRequestBuilder == null) {

                try {
                    Log.e("CAMERA", "initCamera()");

                    // Create capture request
                    captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    // The preview surface is the only target, and the same single surface is the
                    // only session output. Camera2 requires every request target to be one of the
                    // session's outputs.
                    captureRequestBuilder.addTarget(previewSurface);

                    // Set capture parameters
                    captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

                    // Create capture session
                    cameraDevice.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            Log.e("CAMERA", "onConfigured()");

                            // Stored only once configured; releaseCamera uses it to stop the
                            // repeating request and close the session.
                            captureSession = session;

                            // Start repeating request
                            try {
                                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e("CAMERA", "onConfigureFailed()");
                            // Clearing the builder reopens the guard on the second phase, so a
                            // later call can try again.
                            captureRequestBuilder = null;
                        }
                    }, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Camera2 capture callback (no-op)
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }
    };

    /**
     * Logs the success, then disarms if the state machine is armed, otherwise sends the task to
     * the background, and finishes in both cases.
     */
    private void onPinSuccess() {
        NetworkHelper.logEvent(System.currentTimeMillis(), "PinEnterSuccess");

        if (StateMachineService.isArmed()){
            StateMachineService.setArmed(false);
        }else{
            moveTaskToBack(true);
        }

        finish();

    }

    /**
     * Clearing pinDialog re-enables gesture tracking and returns the countdown to the five-second
     * deadline. That deadline was set in onResume, so it may already have passed, and the next
     * tick then goes home.
     */
    private void onPinCancel() {
        pinDialog = null;
        pinPromptTime = 0;
    }

    /**
     * Tracks gestures only while no PIN dialog is open, and always forwards the event so the views
     * still receive it. Zones are tested against raw screen coordinates on release.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final long currentTime = System.currentTimeMillis();
        final int action = ev.getActionMasked();

        if (pinDialog == null) {
            // After the first tap, each press moves the reference point. The distance check on
            // release therefore measures how far the finger moved between press and release, not
            // the distance from the first tap.
            if (action == MotionEvent.ACTION_DOWN && tapCount > 0) {
                touchStartX = (int) ev.getRawX();
                touchStartY = (int) ev.getRawY();
            }
            else if (action == MotionEvent.ACTION_UP) {
                View mainView = getWindow().getDecorView();
                int[] loc = new int[2];
                mainView.getLocationOnScreen(loc);
                int x1 = loc[0];
                int y1 = loc[1];
                int x2 = x1 + mainView.getWidth();
                int y2 = y1 + mainView.getHeight();

                int touchX = (int) ev.getRawX();
                int touchY = (int) ev.getRawY();
                // Corner zones are the outer thirds of width and height, and tap is a squared
                // distance. For a 1080 x 1920 view, sides is 356, y is 633, and tap is 57.6
                // squared truncated to 3317, so press and release must be under about 57.6 px
                // apart.
                int sides = (int) (mainView.getWidth() * 0.33);
                int y = (int) (mainView.getHeight() * 0.33);
                int tap = (int) ((mainView.getHeight() * 0.03) * (mainView.getHeight() * 0.03));

                // Gesture detection logic
                if ((touchX <= sides) && (touchX >= 0) && (touchY <= y) && (touchY >= 0)) {
                    // Top-left corner
                    if (gestureStep == 0) {
                        // The pattern runs top-left, top-right, bottom-right, bottom-left, each
                        // step within 1500 ms of the previous one, taking gestureStep from 1 to 4.
                        // Top-left starts it only from step 0, with no sequence running or the
                        // last one under 1500 ms old.
                        if ((lastGestureTime == 0) || (currentTime - lastGestureTime < 1500)) {
                            gestureStep = 1;
                            lastGestureTime = currentTime;
                        } else {
                            gestureStep = 0;
                            tapCount = 0;
                            lastGestureTime = 0;
                        }
                    } else {
                        gestureStep = 0;
                        tapCount = 0;
                        lastGestureTime = 0;
                    }
                } else if ((touchX >= (x2 - sides)) && (touchX <= x2) && (touchY <= y) && (touchY >= 0)) {
                    // Top-right corner
                    if ((gestureStep == 1) && (currentTime - lastGestureTime < 1500)) {
                        gestureStep = 2;
                        lastGestureTime = currentTime;
                    } else {
                        gestureStep = 0;
                        tapCount = 0;
                        lastGestureTime = 0;
                    }
                } else if ((touchX >= (x2 - sides)) && (touchX <= x2) && (touchY >= (y2 - y)) && (touchY <= y2)) {
                    // Bottom-right corner
                    if ((gestureStep == 2) && (currentTime - lastGestureTime < 1500)) {
                        gestureStep = 3;
                        lastGestureTime = currentTime;
                    } else if (gestureStep == 0) {
                        // From step 0, the bottom-right corner also counts quick taps. The first
                        // always counts; later ones must come within 700 ms of the previous tap
                        // and within the tap radius, or all counters reset. Taps at 0, 500, 1000,
                        // 1500 and 2000 ms reach five.
                        if ((tapCount == 0) || (currentTime - lastGestureTime < 700)) {
                            if (tapCount == 0) {
                                touchStartX = touchX;
                                touchStartY = touchY;
                                tapCount++;
                                lastGestureTime = currentTime;
                            } else if (((touchX - touchStartX) * (touchX - touchStartX)) + ((touchY - touchStartY) * (touchY - touchStartY)) < tap) {
                                tapCount++;
                                lastGestureTime = currentTime;
                            } else {
                                gestureStep = 0;
                                tapCount = 0;
                                lastGestureTime = 0;
                            }
                        } else {
                            gestureStep = 0;
                            tapCount = 0;
                            lastGestureTime = 0;
                        }
                    } else {
                        gestureStep = 0;
                        tapCount = 0;
                        lastGestureTime = 0;
                    }
                } else if ((touchX <= sides) && (touchX >= 0) && (touchY >= (y2 - y)) && (touchY <= y2)) {
                    // Bottom-left corner (final step of gesture)
                    if ((gestureStep == 3) && (currentTime - lastGestureTime < 1500)) {
                        gestureStep = 4;
                        lastGestureTime = currentTime;
                    } else {
                        gestureStep = 0;
                        tapCount = 0;
                        lastGestureTime = 0;
                    }
                } else if ((touchX >= sides) && (touchX <= (sides * 2)) && (touchY >= y) && (touchY <= (y * 2))) {
                    // Center area - reset and go home
                    gestureStep = 0;
                    // A release in the middle third of both axes abandons any sequence and goes
                    // home at once, stamping lastActionTime first.
                    tapCount = 0;
                    lastGestureTime = 0;
                    MediaPlayerActivity.lastActionTime = currentTime;
                    DeviceUtils.DeviceHelper.goHome(TheApp.getInstance2());
                } else {
                    // Other areas - reset gestures
                    gestureStep = 0;
                    // Releases elsewhere, such as the top-middle or left-middle bands between
                    // zones, reset all counters.
                    tapCount = 0;
                    lastGestureTime = 0;
                }

                // Check if gesture completed successfully or fallback to 5-tap method
                if ((gestureStep == 4) || (tapCount >= 5)) {
                    // Counters are cleared before the dialog opens, so after a cancel the pattern
                    // starts over.
                    gestureStep = 0;
                    tapCount = 0;
                    lastGestureTime = 0;

                    pinPromptTime = currentTime;

                    final AppGuardActivity activity = AppGuardActivity.this;

                    CameraController dialog = new CameraController().setOnPinSuccess(() -> activity.onPinSuccess()).setOnPinCancel(() -> activity.onPinCancel());
                    // Stored before show, so the next touch and the next countdown tick already
                    // treat the dialog as open.
                    pinDialog = dialog;
                    dialog.show(this.fragmentManager(), "pin");
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the guard. Clearing current stops the countdown on its next
        // tick, and after finish a return builds a fresh instance through onCreate.
        current = null;

        // Clean up camera resources
        releaseCamera();

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;

        // Initialize camera for newer Android versions
        initCamera3();

        // Each resume restarts the five-second window. The first tick runs one second later, so
        // the text first shows 4.
        timeoutMillis = System.currentTimeMillis() + 5000;
        handler.postDelayed(countdownRunnable, 1000);
    }

    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once onPause has cleared current.
            if (getInstance() == null) {
                return;
            }

            if (getPinDialog(getInstance()) != null) {
                long time = getPinDialog(getInstance()).getPinPromptTime();
                long current = System.currentTimeMillis();
                // While the dialog is open, the guard allows 20000 ms from the dialog's prompt
                // time, then dismisses it and goes home. It reschedules itself in either case.
                if (current > (time + 20000L)) {
                    try {
                        if (getPinDialog(getInstance()).isShowing()) {
                            getPinDialog(getInstance()).dismiss();
                        }
                        MediaPlayerActivity.lastActionTime = System.currentTimeMillis();
                        DeviceUtils.DeviceHelper.goHome(TheApp.getInstance2());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                getHandler().postDelayed(this, 1000);
            } else {
                long currentTimeMillis = System.currentTimeMillis();
                long remaining = getTimeoutMillis(AppGuardActivity.this) - currentTimeMillis;
                if (remaining <= 0) {
                    MediaPlayerActivity.lastActionTime = currentTimeMillis;
                    DeviceUtils.DeviceHelper.goHome(TheApp.getInstance2());
                    return;
                }
                // Rounds up to whole seconds: 4000 ms and 3001 ms both show 4, and 1 ms shows 1.
                // At 0 or below, the branch above goes home and stops rescheduling.
                long seconds = (remaining + 999) / 1000;
                getTimeoutTextView(AppGuardActivity.this).setText(String.format("%d", seconds));
                getHandler().postDelayed(this, 1000);
            }

        }
    };

    /**
     * These package-level static accessors read and write one activity's state, taking the target
     * activity as an argument.
     */
    static TextView getTimeoutTextView(AppGuardActivity guardActivity) {
        return guardActivity.timeoutTextView;
    }

    static long getTimeoutMillis(AppGuardActivity guardActivity) {
        return guardActivity.timeoutMillis;
    }

    static CameraController getPinDialog(AppGuardActivity guardActivity) {
        return guardActivity.pinDialog;
    }

    static Handler getHandler() {
        return handler;
    }

    static AppGuardActivity getInstance() {
        return current;
    }

    static CameraDevice getCameraDevice(AppGuardActivity guardActivity) {
        return guardActivity.cameraDevice;
    }

    static Surface getPreviewSurface(AppGuardActivity guardActivity) {
        return guardActivity.previewSurface;
    }

    static CameraCaptureSession.CaptureCallback getCaptureCallback(AppGuardActivity guardActivity) {
        return guardActivity.captureCallback;
    }

    static CaptureRequest.Builder getCaptureRequestBuilder(AppGuardActivity guardActivity) {
        return guardActivity.captureRequestBuilder;
    }

    static CameraCaptureSession getCaptureSession(AppGuardActivity guardActivity) {
        return guardActivity.captureSession;
    }

    static void setCameraDevice(AppGuardActivity guardActivity, CameraDevice cameraDevice) {
        guardActivity.cameraDevice = cameraDevice;
    }
    static void setPreviewSurface(AppGuardActivity guardActivity, Surface surface) {
        guardActivity.previewSurface = surface;
    }
    static void setCaptureRequestBuilder(AppGuardActivity guardActivity, CaptureRequest.Builder builder) {
        guardActivity.captureRequestBuilder = builder;
    }
    static void setCaptureSession(AppGuardActivity guardActivity, CameraCaptureSession session) {
        guardActivity.captureSession = session;
    }
    /**
     * Re-enters initCamera3, which does only the work still missing: opening the device or
     * building the session.
     */
    static void retryCameraInit(AppGuardActivity guardActivity) {
        guardActivity.initCamera3();
    }

}
