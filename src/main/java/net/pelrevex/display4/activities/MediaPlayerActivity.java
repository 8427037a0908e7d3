package net.pelrevex.display4.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;

import app.network.DeviceFacade;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;

import timber.log.Timber;

/**
 * The campaign player: shows the idle page of the current campaign full screen and switches to
 * its "touched" page on interaction. The guard services read its static state.
 */
public class MediaPlayerActivity extends Activity {

    /** Between onResume and onPause. */
    public static volatile boolean inForeground = false;
    /** Between onCreate and onDestroy. */
    public static volatile boolean isActive = false;
    /** Between onCreate and onDestroy; the alarm monitor logs a player gone while armed. */
    public static volatile boolean isRunning = false;
    /** Last touch on the player. */
    public static volatile long lastEventTime = 0;
    /** Last time the guard sent an app back or home. */
    public static volatile long lastGuardActionTime = 0;
    /** Last time a guard screen sent the user home. */
    public static volatile long lastActionTime = 0;

    private WebView webView;
    private File campaignDir;
    private String shownEvent = "";

    /**
     * Local address of a campaign's web media for an event ("idle", "touched", "lifted",
     * "overlay"): {@code <dir>/<event>/index.html}, else {@code <dir>/<event>.html}, else the
     * first file named {@code <event>.*}; the index path when none exists yet.
     */
    public static String getMediaUri(File campaignDir, String event) {
        File index = new File(new File(campaignDir, event), "index.html");
        if (index.isFile()) {
            return Uri.fromFile(index).toString();
        }
        File html = new File(campaignDir, event + ".html");
        if (html.isFile()) {
            return Uri.fromFile(html).toString();
        }
        File[] files = campaignDir != null ? campaignDir.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith(event + ".")) {
                    return Uri.fromFile(f).toString();
                }
            }
        }
        return Uri.fromFile(index).toString();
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
            Timber.tag("MediaPlayerActivity").e(e, "bringToFront failed");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        isRunning = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        campaignDir = DeviceFacade.getCampaignDir(this, StateMachineService.getLastNotificationId());
        show("idle");
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        lastEventTime = System.currentTimeMillis();
        show("touched");
    }

    private void show(String event) {
        if (event.equals(shownEvent) || campaignDir == null) {
            return;
        }
        String uri = getMediaUri(campaignDir, event);
        if (new File(Uri.parse(uri).getPath()).isFile()) {
            shownEvent = event;
            webView.loadUrl(uri);
        }
    }

    @Override
    protected void onPause() {
        inForeground = false;
        shownEvent = "";
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        isRunning = false;
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
