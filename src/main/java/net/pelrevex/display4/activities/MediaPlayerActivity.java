package net.pelrevex.display4.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import com.google.common.util.concurrent.ListenableFuture;

import app.campaign.CampaignSelection;
import app.campaign.CampaignSelector;
import app.campaign.PreferencesManager;
import app.databinding.MediaPlayerBinding;
import app.device.DeviceConfig;
import app.facedata.FaceCollection;
import app.network.CampaignReporter;
import app.network.DeviceFacade;
import app.network.WebBridge;
import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.services.SensorService;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.display4.util.EventCampaignCatalog;
import net.pelrevex.display4.util.FaceDetectionHelperAnalyzer;
import net.pelrevex.display4.util.MediaPlayerAuxDisplay;
import kotlin.Unit;
import tracking.TrackedFace;
import util.PackageUtil;

import timber.log.Timber;

/**
 * The campaign player, the kiosk content screen. Once a second it asks CampaignSelector for the
 * campaign to play (the scheduled one, else the default) and shows, once that campaign's media is
 * downloaded, its media for the current state: the alarm or smart-power screen as the state
 * machine says, the touched media after a touch, the lifted media after SensorService saw
 * activity, else the idle media; each as the campaign's action for it says (video, picture, local
 * web page, remote URL or another app). A campaign's intro video plays first, as IntroMode tracks.
 * The guard services read its static state; WebBridge, the web views' JavaScript interface, its
 * instance state.
 */
public class MediaPlayerActivity extends AppCompatActivity {

    private static final String TAG = "MediaPlayer";

    /** How long touched or lifted media stays before the idle media returns. */
    private static final long INTERACTION_TIMEOUT = 30_000L;

    /** The intro video: RESET none, PREPARED one waits to play, PREPARING/SHOWING playing, ERROR failed. */
    public enum IntroMode { RESET, PREPARED, PREPARING, SHOWING, ERROR }

    /** Receives what the vision camera's frames show: faces newly seen and faces gone. */
    public interface FaceSessionListener {
        void onFaceSessions(List<?> started, List<?> ended);
    }

    /** Between onResume and onPause. */
    public static volatile boolean inForeground = false;
    /** Between onStart and onStop. */
    public static volatile boolean isRunning = false;
    /** Between onCreate and onDestroy. */
    public static volatile boolean isActive = false;
    /** Between onResume and onPause; WebBridge.showhome acts only then. */
    public static volatile boolean activityVisible = false;
    /** Last touch on the player. */
    public static volatile long lastEventTime = 0;
    /** Last time the guard sent an app back or home. */
    public static volatile long lastGuardActionTime = 0;
    /** Last time a guard screen or a page sent the user home or to another app. */
    public static volatile long lastActionTime = 0;
    /** Last time a page sent the user home or to another app. */
    public static volatile long lastHomeTime = 0;
    /** Width of the player's root view, as CustomFrameLayout reports it. */
    public static volatile int errorCount = 0;
    /** Height of the player's root view, as CustomFrameLayout reports it. */
    public static volatile int screenHeight = 0;
    /** Set when the root view's size changed; the media is laid out again. */
    public static volatile boolean configChangedFlag = false;
    /** The main-thread handler the bridge posts its view work to. */
    public static Handler mainHandler;
    /** Re-evaluates what the player shows. */
    public static Runnable refreshRunnable;
    /** The action of the media shown ("video", "picture", "web", "url", "app"). */
    public static volatile String actionCampaignCode = "";
    /** A page the bridge asked to show once in the idle web view (path under the media folder). */
    public static volatile String contentOrigin = "";
    /** Price tag id a page reported. */
    public static volatile String currentUrl3 = "";
    /** File name of the intro video a page asked to play. */
    public static volatile String introName = "";
    /** Set by the bridge: show contentOrigin on the next pass. */
    public static volatile boolean showPlaylistOnce = false;
    public static volatile IntroMode introMode = IntroMode.RESET;

    /** Campaign id of the media shown, 0 for none. */
    public volatile int activeMediaId = 0;
    /** "idle", "lifted", "touched", "alarm" or "smartpower". */
    public volatile String currentState = "idle";
    /** The action of the media shown, or the price tag slide a page reported. */
    public volatile String currentMediaType = "";
    /** A page reported a new price tag or slide. */
    public volatile boolean priceTagChanged = false;
    /** When a page set a one-time interaction timeout (setIdleTimeoutOnce). */
    public volatile long elapsedTime = 0;
    /** That one-time timeout in ms, 0 for none. */
    public volatile long lastElapsed = 0;
    /** The folder of the campaign shown. */
    public volatile File mediaRootDir;
    /** Analyzer of the vision camera's frames, null while vision is off. */
    ImageAnalysis.Analyzer faceAnalyzer;
    /** What the vision camera's ImageAnalysis hands its frames to, null while vision is off. */
    FrameAnalyzer frameAnalyzer;

    private MediaPlayerBinding binding;
    private CampaignPreferencesV4 campaign;
    private CampaignPreferencesV4 defaultCampaign;
    /** Campaign id and state of what is on screen. */
    private String shown = "";
    private long touchedAt = 0;

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("updatePlayerActivity".equals(intent.getStringExtra("message"))) {
                shown = "";
                refresh();
            }
        }
    };

    /**
     * Local address of a campaign's web media for an event ("idle", "touched", "lifted",
     * "overlay"): the index DeviceFacade.findWebIndex finds, else web/sc-event-index.html.
     */
    public static String getMediaUri(File campaignDir, String event) {
        File index = campaignDir != null ? DeviceFacade.findWebIndex(campaignDir, event) : null;
        return Uri.fromFile(index != null ? index : new File(campaignDir, "web/sc-" + event + "-index.html")).toString();
    }

    /**
     * Largest power-of-two sample size that keeps both sides of the decoded image at least the
     * requested size (the BitmapFactory downsampling rule).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** Brings the player (back) to the front from any context. */
    public static void bringToFront() {
        try {
            Intent intent = new Intent(TheApp.getInstance(), MediaPlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            TheApp.getInstance().startActivity(intent);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "bringToFront failed");
        }
    }

    /**
     * One frame of the vision camera: handed to the player's face analyzer, which reports to
     * listener; closed here when vision is off, so the camera delivers the next one.
     */
    public static void analyzeFrame(MediaPlayerActivity activity, FaceSessionListener listener, ImageProxy image) {
        ImageAnalysis.Analyzer analyzer = activity != null && !activity.isFinishing() ? activity.faceAnalyzer : null;
        if (analyzer == null || listener == null) {
            image.close();
            return;
        }
        analyzer.analyze(image);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        isRunning = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_media_player);
        binding.setActivity(this);
        mainHandler = new Handler(Looper.getMainLooper());
        refreshRunnable = this::refresh;
        for (WebView web : new WebView[]{binding.webView1, binding.webView2, binding.webView3, binding.webView4, binding.webView5}) {
            setUpWebView(web);
        }
        binding.videoView3.setOnCompletionListener(mp -> endIntro(IntroMode.RESET));
        binding.videoView3.setOnErrorListener((mp, what, extra) -> {
            endIntro(IntroMode.ERROR);
            return true;
        });
        if (DeviceConfig.getFaceDetection() > 0) {
            startVision();
        }
    }

    /**
     * Vision on: the front camera's frames go through FrameAnalyzer and analyzeFrame to the face
     * analyzer; the sessions it ends are stored as face records. Without a camera nothing is bound.
     */
    private void startVision() {
        FaceCollectionViewModel faces = new ViewModelProvider(this,
                new FaceCollectionViewModelFactory(TheApp.getInstance().getFaceCollectionRepository())).get(FaceCollectionViewModel.class);
        FaceSessionListener listener = (started, ended) -> storeFaceSessions(faces, ended);
        faceAnalyzer = new FaceDetectionHelperAnalyzer((started, ended) -> {
            listener.onFaceSessions(started, ended);
            return Unit.INSTANCE;
        });
        frameAnalyzer = new FrameAnalyzer(this, listener);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return;
        }
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(this);
        provider.addListener(() -> {
            try {
                ImageAnalysis analysis = new ImageAnalysis.Builder().build();
                analysis.setAnalyzer(Executors.newSingleThreadExecutor(), frameAnalyzer);
                provider.get().bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, analysis);
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Vision camera not bound");
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /** Each ended face session becomes a record of the campaign and event (idle, lifted, touched) on screen. */
    private void storeFaceSessions(FaceCollectionViewModel faces, List<?> ended) {
        for (EventCampaignCatalog event : EventCampaignCatalog.values()) {
            if (!event.name().equalsIgnoreCase(currentState)) {
                continue;
            }
            for (Object session : ended) {
                TrackedFace face = (TrackedFace) session;
                faces.insert(new FaceCollection(0, face.getStartTime(), (int) face.getDuration(), null, face.getDataId(),
                        activeMediaId, null, event.getId(), face.getEmotion().getFirst(), face.getEmotion().getSecond(),
                        DeviceConfig.getScid(), DeviceConfig.getLocationId(), DeviceConfig.getFixtureId(), DeviceConfig.getPositionId(), false));
            }
        }
    }

    private void setUpWebView(WebView web) {
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        WebBridge bridge = new WebBridge(this, web);
        web.addJavascriptInterface(bridge, "Android");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                bridge.dispatchPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                bridge.interceptRequest(view, request);
                return null;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        activityVisible = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, new IntentFilter("BROADCAST_PLAYER"));
        shown = "";
        refresh();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        lastEventTime = System.currentTimeMillis();
        CampaignPreferencesV4 c = campaign;
        if (c != null && c.isTouchEnabled()) {
            touchedAt = lastEventTime;
            CampaignReporter.enqueueTap(c.getID(), c.getIdlePlayListVersion());
            refresh();
        }
    }

    /** One pass: shows what the campaign and the state call for, then runs again in a second. */
    private void refresh() {
        if (mainHandler == null) {
            return;
        }
        mainHandler.removeCallbacks(refreshRunnable);
        if (!inForeground || isFinishing()) {
            return;
        }
        try {
            update();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Player pass failed");
        }
        mainHandler.postDelayed(refreshRunnable, 1000);
    }

    private void update() {
        CampaignSelection selection = new CampaignSelector().selectCampaign();
        CampaignPreferencesV4 c = selection == null ? null
                : selection.getScheduledCampaign() != null ? selection.getScheduledCampaign() : selection.getDefaultCampaign();
        CampaignMediaPreferencesV4 media = c == null ? null : PreferencesManager.getInstance().getMediaForCampaign(this, c);
        if (c == null || media == null || !media.isDownloaded()) {
            if (!"none".equals(shown)) {
                hideAll();
                binding.statusText.setVisibility(View.VISIBLE);
                campaign = null;
                activeMediaId = 0;
                shown = "none";
            }
            return;
        }
        defaultCampaign = selection.getDefaultCampaign();
        if (campaign == null || campaign.getID() != c.getID()) {
            campaign = c;
            activeMediaId = c.getID();
            mediaRootDir = DeviceFacade.getCampaignDir(this, c.getID());
            shown = "";
            CampaignReporter.enqueueStart(c.getID(), c.getIdlePlayListVersion());
            boolean hasIntro = "video".equals(c.getIntroAction()) && DeviceFacade.findVideoFile(mediaRootDir, "intro", orientation()) != null;
            introMode = hasIntro ? IntroMode.PREPARED : IntroMode.RESET;
        }
        if (introMode == IntroMode.PREPARED) {
            playIntro(DeviceFacade.findVideoFile(mediaRootDir, "intro", orientation()));
        }
        if (introMode == IntroMode.PREPARING || introMode == IntroMode.SHOWING) {
            return;
        }
        if (introMode == IntroMode.ERROR) {
            introMode = IntroMode.RESET;
        }
        if (priceTagChanged) {
            priceTagChanged = false;
            CampaignReporter.enqueueView(c.getID(), c.getIdlePlayListVersion());
        }
        String state = stateNow(c);
        String key = c.getID() + "/" + state;
        if (key.equals(shown) && !configChangedFlag && !showPlaylistOnce) {
            return;
        }
        configChangedFlag = false;
        show(c, state);
        shown = key;
        CampaignReporter.sendReports();
    }

    /** The state the player is in now, from the state machine, the last touch and the light sensor. */
    private String stateNow(CampaignPreferencesV4 c) {
        if (StateMachineService.isAlarmed()) {
            return "alarm";
        }
        if (StateMachineService.isGuardActive()) {
            return "smartpower";
        }
        long now = System.currentTimeMillis();
        // A page's one-time timeout replaces the default one, counted from when it was set.
        long timeout = lastElapsed > 0 ? lastElapsed : INTERACTION_TIMEOUT;
        long from = lastElapsed > 0 ? elapsedTime : 0;
        if (touchedAt > 0 && now - Math.max(touchedAt, from) < timeout) {
            return "touched";
        }
        long lift = SensorService.getLightActiveTime();
        String liftAction = c.getLiftAction();
        if (lift > 0 && now - Math.max(lift, from) < timeout && !liftAction.isEmpty() && !"disabled".equals(liftAction)) {
            return "lifted";
        }
        touchedAt = 0;
        lastElapsed = 0;
        return "idle";
    }

    private String orientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
    }

    private void show(CampaignPreferencesV4 c, String state) {
        hideAll();
        currentState = state;
        String orientation = orientation();
        if ("alarm".equals(state)) {
            File video = DeviceFacade.findVideoFile(mediaRootDir, "alarmscr", orientation);
            if (video != null && video.isFile()) {
                playVideo(binding.videoView1, video, true, c);
            } else {
                showPicture(binding.imageView1, DeviceFacade.findImageFile(mediaRootDir, "alarmscr", orientation));
            }
            return;
        }
        if ("smartpower".equals(state)) {
            binding.controlsLayout.setVisibility(View.VISIBLE);
            showPicture(binding.imageView4, DeviceFacade.findImageFile(mediaRootDir, "smartpowerscr", orientation));
            binding.timeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            return;
        }
        // Touched media can be the lifted media; idle media can be the default campaign's.
        String event = "touched".equals(state) && c.isTouchedSameAsLifted() ? "lifted" : state;
        CampaignPreferencesV4 source = c;
        File dir = mediaRootDir;
        String action = "idle".equals(event) ? c.getIdleAction() : "lifted".equals(event) ? c.getLiftAction() : c.getTouchAction();
        if ("idle".equals(event) && "default".equals(action) && defaultCampaign != null) {
            source = defaultCampaign;
            dir = DeviceFacade.getCampaignDir(this, source.getID());
            action = source.getIdleAction();
        }
        actionCampaignCode = action;
        currentMediaType = action;
        boolean idle = "idle".equals(state);
        VideoView video = idle ? binding.videoView2 : "lifted".equals(state) ? binding.videoView4 : binding.videoView5;
        WebView web = idle ? binding.webView3 : "lifted".equals(state) ? binding.webView4 : binding.webView5;
        ImageView picture = idle ? binding.imageView2 : "lifted".equals(state) ? binding.imageView3 : binding.imageView5;
        boolean ok = false;
        switch (action) {
            case "video": {
                File file = DeviceFacade.findVideoFile(dir, event, orientation);
                if (file != null) {
                    setIdleDisplay(idle ? MediaPlayerAuxDisplay.VIDEO_IDLE : null);
                    ok = playVideo(video, file, idle || c.isResumeIdleVideo(), source);
                }
                break;
            }
            case "picture":
            case "image":
                ok = showPicture(picture, DeviceFacade.findImageFile(dir, event, orientation));
                break;
            case "web":
            case "url": {
                String url;
                if ("web".equals(action)) {
                    File index = DeviceFacade.findWebIndex(dir, event);
                    url = index != null ? Uri.fromFile(index).toString() : null;
                } else {
                    url = "idle".equals(event) ? source.getIdleURL() : "lifted".equals(event) ? source.getLiftURL() : source.getTouchURL();
                }
                if (showPlaylistOnce && idle) {
                    showPlaylistOnce = false;
                    url = Uri.fromFile(new File(contentOrigin)).toString();
                }
                if (url != null && !url.isEmpty()) {
                    setIdleDisplay(idle ? MediaPlayerAuxDisplay.WEBVIEW_IDLE : null);
                    web.setVisibility(View.VISIBLE);
                    web.loadUrl(CampaignSelector.buildUrlForCampaign(url, source));
                    ok = true;
                }
                break;
            }
            case "app":
                lastHomeTime = lastActionTime = System.currentTimeMillis();
                ok = PackageUtil.openApp("lifted".equals(event) ? c.getLiftAPP() : c.getTouchAPP(), this);
                break;
            default:
                break;
        }
        if (!ok && idle) {
            binding.statusText.setVisibility(View.VISIBLE);
        }
    }

    private void setIdleDisplay(MediaPlayerAuxDisplay display) {
        binding.setDisplay(display);
        binding.executePendingBindings();
    }

    private boolean playVideo(VideoView video, File file, boolean loop, CampaignPreferencesV4 c) {
        video.setVisibility(View.VISIBLE);
        video.setOnPreparedListener(mp -> {
            mp.setLooping(loop);
            if (!c.isEnableMediaAudio()) {
                mp.setVolume(0f, 0f);
            }
        });
        video.setVideoPath(file.getAbsolutePath());
        video.start();
        return true;
    }

    private boolean showPicture(ImageView view, File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(file, options);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        options.inSampleSize = calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(file, options);
        if (bitmap == null) {
            return false;
        }
        view.setImageBitmap(bitmap);
        view.setVisibility(View.VISIBLE);
        return true;
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Timber.tag(TAG).e(e, "Cannot read %s", file);
            return null;
        }
    }

    private void playIntro(File file) {
        introMode = IntroMode.PREPARING;
        introName = file.getName();
        binding.videoView3.setVisibility(View.VISIBLE);
        binding.videoView3.setVideoPath(file.getAbsolutePath());
        binding.videoView3.start();
        introMode = IntroMode.SHOWING;
    }

    private void endIntro(IntroMode mode) {
        clearVideoView(binding.videoView3);
        introMode = mode;
        shown = "";
        refresh();
    }

    /** Stops a video view and hides it. */
    public void clearVideoView(VideoView video) {
        video.stopPlayback();
        video.setVisibility(View.GONE);
    }

    private void hideAll() {
        for (VideoView video : new VideoView[]{binding.videoView1, binding.videoView2, binding.videoView4, binding.videoView5}) {
            if (video.getVisibility() == View.VISIBLE) {
                clearVideoView(video);
            }
        }
        for (View view : new View[]{binding.webView4, binding.webView5, binding.imageView1, binding.imageView2,
                binding.imageView3, binding.imageView5, binding.controlsLayout, binding.statusText}) {
            view.setVisibility(View.GONE);
        }
        setIdleDisplay(null);
    }

    @Override
    protected void onPause() {
        inForeground = false;
        activityVisible = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        if (mainHandler != null) {
            mainHandler.removeCallbacks(refreshRunnable);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        isRunning = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        if (binding != null) {
            for (WebView web : new WebView[]{binding.webView1, binding.webView2, binding.webView3, binding.webView4, binding.webView5}) {
                web.destroy();
            }
        }
        super.onDestroy();
    }
}
