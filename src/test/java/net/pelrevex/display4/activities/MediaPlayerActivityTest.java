package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import app.campaign.MediaItem;
import app.campaign.PreferencesManager;
import app.device.DeviceConfig;
import app.network.DeviceFacade;
import app.network.WebBridge;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.pelrevex.display4.HostedTheApp;
import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.MediaPlayListElementsKt;
import net.pelrevex.display4.services.StateMachineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;

/** The campaign player against the backend stand-in: download, idle and touched media, the JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedTheApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPlayerActivityTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = HostedTheApp.startBackend(new File("stubs/backend/backend-data.json"));
    }

    @After
    public void stopBackend() {
        HostedTheApp.stopBackend(backend);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    @Test
    public void assignedCampaignIsDownloadedShownAndATouchShowsItsTouchedMediaAndIsReported() throws Exception {
        // The campaign's package: an idle picture and a touched web page, served by the stand-in.
        Bitmap picture = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(21, 101, 192));
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(28);
        new Canvas(picture).drawText("Campaign 501: idle", 24, 110, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(backend.getFilesDir(), "c501.zip")))) {
            for (String orientation : new String[]{"portrait", "landscape"}) {
                zip.putNextEntry(new ZipEntry("picture/sc-idle-" + orientation + ".png"));
                zip.write(png.toByteArray());
            }
            zip.putNextEntry(new ZipEntry("web/sc-touched-index.html"));
            zip.write("<html><body>Touched</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        new File(backend.getFilesDir(), "c501.zip").deleteOnExit();
        JsonObject campaign = new JsonObject();
        campaign.addProperty("CampaignID", 501);
        campaign.addProperty("Active", true);
        campaign.addProperty("DefaultCampaign", true);
        campaign.addProperty("IdleAction", "picture");
        campaign.addProperty("TouchAction", "web");
        campaign.addProperty("TouchEnabled", true);
        campaign.addProperty("ScheduleFrom", "2020-01-01 00:00:00");
        campaign.addProperty("ScheduleTo", "2099-12-31 23:59:59");
        campaign.addProperty("LastEdit", "2024-05-01 10:00:00");
        campaign.addProperty("MediaServerURL", backend.getBaseUrl() + "files/c501.zip");
        backend.getState().assignCampaign("LOC101KEY", campaign);
        DeviceConfig.setLocationKey("LOC101KEY");
        DeviceConfig.setTimeDownuploadCall(0);

        // The state machine's loop makes the campaign call and downloads the package.
        ServiceController<StateMachineService> machine = Robolectric.buildService(StateMachineService.class).create().startCommand(0, 1);
        try {
            waitFor(() -> {
                var media = PreferencesManager.getInstance().getMediaCampaigns(TheApp.getInstance()).get(501);
                return media != null && ((net.pelrevex.display4.data.CampaignMediaPreferencesV4) media).isDownloaded();
            });
        } finally {
            machine.destroy();
        }
        assertEquals(1, backend.getState().getRequests("campaign_info").size());

        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(501, player.activeMediaId);
        assertEquals("idle", player.currentState);
        assertEquals(View.VISIBLE, player.findViewById(R.id.pictureViewIdle).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.appMissing).getVisibility());
        savePicture(player);

        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("touched", player.currentState);
        WebView touched = player.findViewById(R.id.webViewTouched);
        assertEquals(View.VISIBLE, touched.getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.pictureViewIdle).getVisibility());
        String url = shadowOf(touched).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:") && url.contains("web/sc-touched-index.html") && url.contains("_campaignid=501"));

        // The start and the touch reach the stand-in's campaign reports.
        waitFor(() -> backend.getState().getCampaignReports().size() >= 2);
        assertEquals(0, backend.getState().getCampaignReports().get(0).get("action").getAsInt());
        assertEquals(2, backend.getState().getCampaignReports().get(1).get("action").getAsInt());
        assertEquals(501, backend.getState().getCampaignReports().get(1).get("campaignid").getAsInt());
    }

    @Test
    public void javascriptPlayVideoPlaysTheIntroVideoOnTheUiThread() throws Exception {
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        MediaPlayerActivity.introMode = MediaPlayerActivity.IntroMode.RESET;
        player.mediaRootDir = new File(TheApp.getInstance().getFilesDir(), "campaign");
        WebBridge bridge = (WebBridge) shadowOf((WebView) player.findViewById(R.id.webViewTouched)).getJavascriptInterface("Android");

        // JavaScript calls arrive on the bridge's own thread.
        AtomicBoolean result = new AtomicBoolean();
        Thread js = new Thread(() -> result.set(bridge.playVideo("intro.mp4")));
        js.start();
        js.join();
        ShadowLooper.idleMainLooper();

        assertTrue(result.get());
        VideoView intro = player.findViewById(R.id.videoViewIntro);
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertEquals(new File(player.mediaRootDir, "intro.mp4").getAbsolutePath(), shadowOf(intro).getVideoURIString());
        assertEquals(MediaPlayerActivity.IntroMode.SHOWING, MediaPlayerActivity.introMode);
        assertEquals("intro.mp4", MediaPlayerActivity.introName);
    }

    /** The player's picture, for the README. */
    private static void savePicture(MediaPlayerActivity player) throws Exception {
        View root = player.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "MediaPlayerActivity.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void idlePlaylistPageDropsTheTemplateSlideOfAFileMissingOnDisk() throws Exception {
        new File(DeviceFacade.getCampaignDir(TheApp.getInstance(), 77), "web").mkdirs();
        String template = "<html><body><div class=\"swiper-wrapper\">"
                + "<div class=\"swiper-slide\"><video><source src=\"playlist/gone.mp4\"></video></div>"
                + "<div class=\"swiper-slide\"><img src=\"playlist/kept.png\"></div></div></body></html>";
        File page = MediaPlayListElementsKt.writePlaylistIndexHtml(
                List.of(new MediaItem("1", "gone.mp4", "video", "https://example.invalid/gone.mp4", "5")), 77, template);
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        assertFalse(html, html.contains("gone.mp4"));
        assertTrue(html, html.contains("playlist/kept.png"));
    }
}
