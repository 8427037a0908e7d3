/*
 * Exposes methods to JavaScript in the player's WebView and passes each call on to page-owned
 * preferences, cookies, the visible or hidden WebView, the intro video view, price-tag records or
 * the player activity's shared static state. Bridge calls arrive off the UI thread, so work on
 * views is queued to the activity's UI thread or to the player's main handler, and many calls log
 * and swallow their own errors. Pages register URL-prefix scripts through setPageFinished and
 * setInterceptRequest, and dispatchPageFinished and interceptRequest later run the matching ones
 * in the given view. Price-tag records are loaded, edited and saved as a whole map on each call,
 * and the display cutout is cached once found.
 */
package app.network;

import app.campaign.PreferencesManager;
import app.device.DeviceConfig;
import app.device.PreferenceCache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevex.display4.R;
import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.PreferencesPriceTag;
import net.pelrevex.display4.services.SensorService;
import net.pelrevex.display4.services.StateMachineService;
import logging.TheLog;
import util.PackageUtil;

public class WebBridge {

    private MediaPlayerActivity activity;
    private WebView webView;

    /**
     * Maps a URL prefix to a script for dispatchPageFinished. Bridge calls write it and
     * dispatchPageFinished reads it, possibly on different threads, so a concurrent map is used.
     */
    private ConcurrentHashMap<String, String> pageFinishedScripts = new ConcurrentHashMap<>();
    /**
     * Uses the same prefix-to-script scheme as pageFinishedScripts, read by interceptRequest for
     * each request URL.
     */
    private ConcurrentHashMap<String, String> interceptScripts = new ConcurrentHashMap<>();

    /**
     * Cutout shared by the four getSafeInset methods. It stays null until a lookup returns a
     * cutout, so on devices without one every call repeats the lookup.
     */
    private DisplayCutout cutout;

    public WebBridge(MediaPlayerActivity a, WebView w)
    {
        activity = a;
        webView = w;
    }

    @JavascriptInterface
    public void write(String key, String value) {
        try
        {
            TheLog.tag("JAVASCRIPT").log("write: %s", key);

            // Keys over 50 characters and values over 1024 are dropped without notice. A null key
            // or value throws here and is only logged.
            if (key.length() > 50) return;
            if (value.length() > 1024) return;

            // The JAVASCRIPT_ prefix keeps page-written entries apart from other keys in the same
            // cache. read adds the same prefix, so write("a", v) followed by read("a") returns v.
            PreferenceCache.putString("JAVASCRIPT_"+key, value, activity);
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
        }
    }

    @JavascriptInterface
    public String read(String key) {
        try
        {
            TheLog.tag("JAVASCRIPT").log("read: %s", key);

            // Applies the same 50-character limit as write, so a key that write would refuse reads
            // as empty. Unknown keys also give the empty default.
            if (key.length() > 50) return "";

            return PreferenceCache.getString("JAVASCRIPT_"+key, activity, "");
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
            return "";
        }
    }

    @JavascriptInterface
    public boolean playVideo(String filename) {
        try {
            TheLog.tag("JAVASCRIPT").log("playVideo: %s", filename);

            if (filename==null) return false;
            if (filename.isEmpty()) return false;

            // The intro view must exist and the intro must be RESET or PREPARED. Any other state,
            // such as a video already preparing or showing, marks the intro ERROR and refuses the
            // new file.
            if (activity.findViewById(R.id.videoViewIntro)== null || (MediaPlayerActivity.introMode !=MediaPlayerActivity.IntroMode.RESET && MediaPlayerActivity.introMode !=MediaPlayerActivity.IntroMode.PREPARED)) {
                MediaPlayerActivity.introMode = MediaPlayerActivity.IntroMode.ERROR;
                return false;
            }
            VideoView videoView = activity.findViewById(R.id.videoViewIntro);
            MediaPlayerActivity.introName = filename;
            MediaPlayerActivity.introMode = MediaPlayerActivity.IntroMode.RESET;
            // The filename is resolved against the media root, so "intro.mp4" plays
            // mediaRootDir/intro.mp4.
            String videoPath = new File(activity.mediaRootDir, filename).getAbsolutePath();
            // PREPARING is set before the UI work is queued, so a second playVideo that arrives
            // before that work runs is refused by the state check above.
            MediaPlayerActivity.introMode = MediaPlayerActivity.IntroMode.PREPARING;

            // The views are touched on the UI thread; JavaScript calls arrive on the bridge's own.
            activity.runOnUiThread(() -> {
            // Any earlier playback is stopped and the view cleared so the new URI starts on a
            // fresh view. A failure in either step is logged and does not stop the new video.
            try {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
            } catch (Exception e) {
                TheLog.tag("JAVASCRIPT").error(e);
            }

            try {
                activity.clearVideoView(videoView);
            } catch (Exception e) {
                TheLog.tag("JAVASCRIPT").error(e);
            }

            videoView.setVideoURI(Uri.parse(videoPath));

            videoView.setVisibility(View.VISIBLE);
            videoView.start();

            MediaPlayerActivity.introMode = MediaPlayerActivity.IntroMode.SHOWING;
            });
            // Removing any pending refresh before posting one with no delay leaves a single
            // refresh queued to run as soon as the handler gets to it, instead of stacking
            // duplicates.
            if (MediaPlayerActivity.mainHandler !=null) {
                MediaPlayerActivity.mainHandler.removeCallbacks(MediaPlayerActivity.refreshRunnable);
                MediaPlayerActivity.mainHandler.postDelayed(MediaPlayerActivity.refreshRunnable, 0);
            }
        }
        catch (Exception e)
        {
            // A failure while queuing marks the intro ERROR. ERROR is neither RESET nor PREPARED,
            // so later playVideo calls are refused while it stays set.
            TheLog.tag("JAVASCRIPT").error(e);
            MediaPlayerActivity.introMode = MediaPlayerActivity.IntroMode.ERROR;
            return false;
        }
        // True means the video was queued. SHOWING is only set later, on the UI thread, after
        // start().
        return true;
    }

    @JavascriptInterface
    public void setPageFinished(String pattern, String data) {
        TheLog.tag("JAVASCRIPT").log("setPageFinished : %s", pattern+" : "+data);

        // A null pattern is ignored and null data unregisters the pattern, because
        // ConcurrentHashMap accepts no null keys or values. Registering the same pattern again
        // replaces its script.
        if (pattern==null) return;

        try {
            if (data==null) {
                pageFinishedScripts.remove(pattern);
            } else {
                pageFinishedScripts.put(pattern, data);
            }
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
        }
    }

    @JavascriptInterface
    public void setInterceptRequest(String pattern, String data) {
        TheLog.tag("JAVASCRIPT").log("setInterceptRequest : %s", pattern+" : "+data);

        // Follows the same rules as setPageFinished: a null pattern is ignored, null data
        // unregisters, and a repeated pattern overwrites.
        if (pattern==null) return;

        try {
            if (data==null) {
                interceptScripts.remove(pattern);
            } else {
                interceptScripts.put(pattern, data);
            }
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
        }
    }

    private static void runPageFinishedScript(WebView webView, Map.Entry<String, String> entry)
    {
        try
        {
            // Loading a javascript: URL evaluates the script in the view's current page. Errors
            // are only logged.
            webView.loadUrl("javascript:" + entry.getValue());
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e); // jen log
        }
    }

    private static void runInterceptScript(WebView webView, Map.Entry<String, String> entry)
    {
        try
        {
            webView.loadUrl("javascript:" + entry.getValue());
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e); // jen log
        }
    }

    // runs every registered script whose URL prefix matches the request
    public void interceptRequest(WebView v, WebResourceRequest request) {
        try {
            String url = request.getUrl().toString();
            // Iteration over a ConcurrentHashMap is weakly consistent, so patterns added or
            // removed by concurrent bridge calls do not throw here. Such changes may or may not be
            // seen in this pass.
            Iterator it = interceptScripts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String key = (String) pair.getKey();
                // Matching is a plain case-sensitive prefix test, so every pattern the URL starts
                // with fires, not only the longest one. For example, the pattern "abc" fires for
                // both "abc" and "abcdef".
                if (!url.startsWith(key)) {
                    continue;
                }
                // Each match is posted to the main handler rather than run here, so loadUrl runs
                // on the handler's thread instead of the caller's.
                MediaPlayerActivity.mainHandler.postDelayed(() -> runInterceptScript(v, pair), 0);
            }
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
        }
    }


    // runs every registered script whose URL prefix matches the finished page
    public void dispatchPageFinished(WebView v, String url) {
        try {

            // Works like interceptRequest, but over pageFinishedScripts and the finished page's
            // URL. A null url throws once any pattern is registered, and the error is only logged.
            Iterator it = pageFinishedScripts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String key = (String) pair.getKey();
                if (!url.startsWith(key)) {
                    continue;
                }

                MediaPlayerActivity.mainHandler.postDelayed(() -> runPageFinishedScript(v, pair), 0);
            }
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e); // jen log
        }
    }

    @JavascriptInterface
    public String getCookie(String url) {
        TheLog.tag("JAVASCRIPT").log("getCookie");

        try
        {
            // Returns the cookie string that CookieManager holds for the URL, or null when it has
            // none or the lookup fails.
            return CookieManager.getInstance().getCookie(url);
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
            return null;
        }
    }

    @JavascriptInterface
    public void setPriceTagID(String id)
    {
        TheLog.tag("JAVASCRIPT").log("setPriceTagID : %s", id);
        try {
            if (id == null) return;
            // The ID is accepted only while the campaign code is "web" or "url"; in other modes
            // the call does nothing. It sets currentUrl3, raises the activity's priceTagChanged
            // flag and stores the ID through DeviceConfig.
            if (MediaPlayerActivity.actionCampaignCode.equals("web") || MediaPlayerActivity.actionCampaignCode.equals("url")) {
                MediaPlayerActivity.currentUrl3 = id;
                activity.priceTagChanged = true;
                DeviceConfig.setPricetagVer(id);
            }
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
        }
    }

    @JavascriptInterface
    public void setPriceTagSlide(String s)
    {
        TheLog.tag("JAVASCRIPT").log("setPriceTagSlide : %s", s);

        try {
            if (s == null) return;
            // Uses the same campaign-code gate as setPriceTagID; the string becomes the activity's
            // current media type.
            if (MediaPlayerActivity.actionCampaignCode.equals("web") || MediaPlayerActivity.actionCampaignCode.equals("url")) {
                activity.currentMediaType = s;
                activity.priceTagChanged = true;
            }
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
        }
    }

    @JavascriptInterface
    public boolean getInWorkTime()
    {
        TheLog.tag("JAVASCRIPT").log("getInWorkTime");

        return StateMachineService.isWorkTime();
    }

    @JavascriptInterface
    public void setIdleTimeoutOnce(long milis)
    {
        try {
            TheLog.tag("JAVASCRIPT").log("setIdleTimeoutOnce: %s", milis);
            // Clamps the value to 0..600000 ms (ten minutes): 900000 becomes 600000 and -5 becomes
            // 0. A positive value also stamps the start time into elapsedTime, while zero only
            // sets lastElapsed and keeps the old start time.
            if (milis > 10 * 60 * 1000) milis = 10 * 60 * 1000;
            if (milis < 0) milis = 0;
            activity.lastElapsed = milis;
            if (milis > 0) {
                activity.elapsedTime = System.currentTimeMillis();
            }
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
        }
    }

    @JavascriptInterface
    public void setPriceTagURL(String id, String url, String onUpdate)
    {
        TheLog.tag("JAVASCRIPT").log("setPriceTagURL : %s", id);
        if (id==null || id.isEmpty()) return;
        if (url==null || url.isEmpty()) return;
        // The whole price-tag map is loaded, changed and saved back on each call. A missing store
        // starts from an empty map.
        ConcurrentHashMap<String, PreferencesPriceTag> pricetagData = PreferencesManager.getInstance().loadPricetags(activity);
        if (pricetagData==null) pricetagData = new ConcurrentHashMap<String, PreferencesPriceTag>();

        if (pricetagData.containsKey(id)) {
            // For a known ID, a null onUpdate leaves the record untouched. Otherwise url and
            // callback are replaced while ver and data keep their stored values, so an empty
            // onUpdate clears the callback.
            if (onUpdate==null) return;

            PreferencesPriceTag item = pricetagData.get(id);
            item.url = url;
            item.callback = onUpdate;
            PreferencesManager.getInstance().savePricetags(pricetagData, activity);
        } else {
            // A new ID starts at ver 0 with empty data and notify off. A null or empty onUpdate is
            // stored as an empty callback.
            PreferencesPriceTag item = new PreferencesPriceTag();
            item.ver = 0;
            item.url = url;
            item.data = "";
            item.notify = false;
            item.callback = onUpdate == null||onUpdate.isEmpty()?"":onUpdate;
            pricetagData.put(id, item);
            PreferencesManager.getInstance().savePricetags(pricetagData, activity);
        }
    }

    @JavascriptInterface
    public void resetPriceTag()
    {
        TheLog.tag("JAVASCRIPT").log("resetPriceTag");
        // Saving an empty map drops every registered price tag at once.
        ConcurrentHashMap<String, PreferencesPriceTag> pricetagData = new ConcurrentHashMap<String, PreferencesPriceTag>();
        PreferencesManager.getInstance().savePricetags(pricetagData, activity);
    }

    @JavascriptInterface
    public String getPriceTagData(String id)
    {
        TheLog.tag("JAVASCRIPT").log("getPriceTagData : %s", id);

        ConcurrentHashMap<String, PreferencesPriceTag> pricetagData = PreferencesManager.getInstance().loadPricetags(activity);
        // Null, empty or unknown IDs read as an empty string. getPriceTagDataID gives 0 in the
        // same cases, which is also the ver a new record starts with.
        if (id==null || id.isEmpty() || pricetagData==null || !pricetagData.containsKey(id)) return "";
        return pricetagData.get(id).data;
    }

    @JavascriptInterface
    public long getPriceTagDataID(String id)
    {
        TheLog.tag("JAVASCRIPT").log("getPriceTagDataID : %s", id);

        ConcurrentHashMap<String, PreferencesPriceTag> pricetagData = PreferencesManager.getInstance().loadPricetags(activity);
        if (id==null || id.isEmpty() || pricetagData==null || !pricetagData.containsKey(id)) return 0;
        return pricetagData.get(id).ver;
    }

    @JavascriptInterface
    public void startTalkback()
    {
        TheLog.tag("JAVASCRIPT").log("startTalkback");

        DeviceConfig.setTalkback(true);
    }

    @JavascriptInterface
    public boolean setCookie(String url, String cookie)
    {
        TheLog.tag("JAVASCRIPT").log("setCookie: %s", url);

        try
        {
            CookieManager.getInstance().setCookie(url, cookie);
            return true;
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
            return false;
        }
    }

    @JavascriptInterface
    public boolean getDebug()
    {
        TheLog.tag("JAVASCRIPT").log("getDebug");

        return DeviceConfig.getDebugMode();
    }

    @JavascriptInterface
    public long getAPIFreqOutWT()
    {
        TheLog.tag("JAVASCRIPT").log("getAPIFreqOutWT");

        return DeviceConfig.getApiFreqOutwt();
    }

    @JavascriptInterface
    public long getAPIFreqWT()
    {
        TheLog.tag("JAVASCRIPT").log("getAPIFreqWT");

        return DeviceConfig.getApiFreqWt();
    }

    @JavascriptInterface
    public void logscreen(String data)
    {
        TheLog.tag("JAVASCRIPT").log("logscreen: %s", data);

        // Events are recorded only while a media item is active, meaning an ID above 0. The
        // current state picks the code: touched 18, lifted 19, idle 17. Any other state records
        // nothing, and a null payload is stored as an empty string.
        if (activity.activeMediaId > 0) {
            switch (activity.currentState) {
                case "touched" -> TheApp.getInstance().getEventLog().add(System.currentTimeMillis(), activity.activeMediaId, 18, data==null?"":data);
                case "lifted" -> TheApp.getInstance().getEventLog().add(System.currentTimeMillis(), activity.activeMediaId, 19, data==null?"":data);
                case "idle" -> TheApp.getInstance().getEventLog().add(System.currentTimeMillis(), activity.activeMediaId, 17, data==null?"":data);
            }
        }
    }

    @JavascriptInterface
    public void logbutton(String data)
    {
        TheLog.tag("JAVASCRIPT").log("logbutton: %s", data);

        // Uses the same scheme as logscreen with different codes: touched 21, lifted 22, idle 20.
        if (activity.activeMediaId > 0) {
            switch (activity.currentState) {
                case "touched" -> TheApp.getInstance().getEventLog().add(System.currentTimeMillis(), activity.activeMediaId, 21, data==null?"":data);
                case "lifted" -> TheApp.getInstance().getEventLog().add(System.currentTimeMillis(), activity.activeMediaId, 22, data==null?"":data);
                case "idle" -> TheApp.getInstance().getEventLog().add(System.currentTimeMillis(), activity.activeMediaId, 20, data==null?"":data);
            }
        }
    }

    @JavascriptInterface
    public void logError(String data)
    {
        // no-op
    }

    @JavascriptInterface
    public void clearCookies()
    {
        TheLog.tag("JAVASCRIPT").log("clearCookies");


        // CookieManager is driven from the UI thread here. Both removals are asynchronous and are
        // called with null callbacks, so no completion is reported.
        activity.runOnUiThread(() -> {
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush(); // Make the changes persistent
        });
    }

    @JavascriptInterface
    public void clearCache()
    {
        TheLog.tag("JAVASCRIPT").log("clearCache");

        activity.runOnUiThread(() -> {
            // Passing true also deletes disk-cached files, not only the in-memory cache. Clearing
            // history stops back navigation into pages from before the clear.
            webView.clearCache(true);
            webView.clearHistory();
        });
    }

    @JavascriptInterface
    public void clearCookiesAndLoad(String url)
    {
        TheLog.tag("JAVASCRIPT").log("clearCookiesAndLoad: %s", url);

        // Every clear is requested in the same UI task before loadUrl, so the load is issued only
        // after all of them have been started.
        activity.runOnUiThread(() -> {
            // Clear all the cookies
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush(); // Make the changes persistent

            // Clear cache
            webView.clearCache(true);
            webView.clearHistory();

            webView.loadUrl(url);
        });
    }

    @JavascriptInterface
    public void loadRemoveCache(String url)
    {
        TheLog.tag("JAVASCRIPT").log("loadRemoveCache: %s", url);

        activity.runOnUiThread(() -> {
            // Clear cache
            webView.clearCache(true);
            webView.clearHistory();

            // loadURL posts the load to the main handler again, so it runs in a later message than
            // the cache clear above.
            loadURL(url);
        });
    }

    @JavascriptInterface
    public boolean openurl_background(String url)
    {
        TheLog.tag("JAVASCRIPT").log("openurl_background: %s", url);

        try
        {
            // Posting only queues the load into the hidden WebView, so true means queued, not
            // loaded. A failure inside the posted block is logged and does not change the returned
            // value.
            MediaPlayerActivity.mainHandler.postDelayed(() -> {
                try {
                    WebView webView2 = activity.findViewById(R.id.webViewHidden);
                    webView2.loadUrl(url);
                }
                catch (Exception e)
                {
                    TheLog.tag("JAVASCRIPT").error(e);
                }

            }, 0);
            return true;
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
            return false;
        }
    }

    @JavascriptInterface
    public void loadURL(String url)
    {
        try
        {
            TheLog.tag("JAVASCRIPT").log("loadURL: %s", url);
            // Posting moves the loadUrl call off the JavaScript bridge thread. A null mainHandler
            // throws here and is logged.
            MediaPlayerActivity.mainHandler.postDelayed(() -> loadUrlOnView(webView, url), 0);
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
        }
    }

    private static void loadUrlOnView(WebView webView, String url)
    {
        try
        {
            webView.loadUrl(url);
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
        }
    }

    @JavascriptInterface
    public boolean openapp(String packageName)
    {
        TheLog.tag("JAVASCRIPT").log("openapp: %s", packageName);

        // Both timestamps are reset and the light sensor is marked active before launching, the
        // same bookkeeping done by openapp_withactivity and showhome.
        MediaPlayerActivity.lastHomeTime = MediaPlayerActivity.lastActionTime =System.currentTimeMillis();
        SensorService.markLightActive();

        return PackageUtil.openApp(packageName, TheApp.getInstance());
    }

    @JavascriptInterface
    public void playVideoPlaylistNoRefresh(String name)
    {
        TheLog.tag("JAVASCRIPT").log("playVideoPlaylistNoRefresh: %s", name);

        // Points contentOrigin at the named entry under the media root, sets showPlaylistOnce, and
        // then queues the same single immediate refresh as playVideo.
        MediaPlayerActivity.contentOrigin = activity.mediaRootDir.getAbsolutePath()+"/"+name;
        MediaPlayerActivity.showPlaylistOnce = true;
        if (MediaPlayerActivity.mainHandler !=null) {
            MediaPlayerActivity.mainHandler.removeCallbacks(MediaPlayerActivity.refreshRunnable);
            MediaPlayerActivity.mainHandler.postDelayed(MediaPlayerActivity.refreshRunnable, 0);
        }
    }

    @JavascriptInterface
    public boolean isPackageInstalled(String packageName)
    {
        TheLog.tag("JAVASCRIPT").log("isPackageInstalled: %s", packageName);

        // The fallback check runs only when the first check reports the package as missing.
        return PackageUtil.isPackageInstalled(TheApp.getInstance(), packageName) || PackageUtil.isPackageInstalledFallback(TheApp.getInstance(), packageName);
    }

    @JavascriptInterface
    public String getPackageActivity(String packageName)
    {
        TheLog.tag("JAVASCRIPT").log("getPackageActivity: %s", packageName);

        return PackageUtil.getPackageActivity(packageName);
    }

    /**
     * The parameter named activity shadows the field, so inside this method it is the
     * activity-name string passed to PackageUtil, not the player activity.
     */
    @JavascriptInterface
    public boolean openapp_withactivity(String packageName, String activity)
    {
        TheLog.tag("JAVASCRIPT").log("openapp_withactivity: %s", packageName);

        MediaPlayerActivity.lastHomeTime = MediaPlayerActivity.lastActionTime =System.currentTimeMillis();
        SensorService.markLightActive();
        return PackageUtil.openAppWithActivity(packageName, activity, TheApp.getInstance());
    }

    @JavascriptInterface
    public int getVersionCode() {
        TheLog.tag("JAVASCRIPT").log("getVersionCode");

        try
        {
            Context context = TheApp.getInstance();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // versionCode is read as an int. Any failure, such as a package lookup error, gives 0.
            return info.versionCode;
        }
        catch (Exception e)
        {
            TheLog.tag("JAVASCRIPT").error(e);
            return 0;
        }
    }

    @JavascriptInterface
    public void showhome()
    {
        TheLog.tag("JAVASCRIPT").log("showhome");

        // Going home is skipped while the player activity is not visible.
        if (MediaPlayerActivity.activityVisible) {
            MediaPlayerActivity.lastHomeTime = MediaPlayerActivity.lastActionTime =System.currentTimeMillis();
            SensorService.markLightActive();
            PackageUtil.showHome(activity);
        }
    }

    @JavascriptInterface
    public long getLastTimeSlot(long slotSize) {
        TheLog.tag("JAVASCRIPT").log("getLastTimeSlot : %s", slotSize);

        return TheApp.getLastTimeSlot(slotSize);
    }

    @JavascriptInterface
    public int getSafeInsetLeft()
    {
        TheLog.tag("JAVASCRIPT").log("getSafeInsetLeft");

        // Display cutouts exist from Android P (API 28), so older releases get 0.
        // getRootWindowInsets can be null before the view is attached; that throws, is logged, and
        // leaves the cache empty so the next call retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (cutout == null) {
                try {
                    cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                }
                catch (Exception e)
                {
                    TheLog.tag("JAVASCRIPT").error(e);
                }
            }
            if (cutout == null) return 0;
            try {
                return cutout.getSafeInsetLeft();
            }
            catch (Exception e)
            {
                TheLog.tag("JAVASCRIPT").error(e);
            }
        }
        return 0;
    }

    @JavascriptInterface
    public int getSafeInsetRight()
    {
        TheLog.tag("JAVASCRIPT").log("getSafeInsetRight");

        // Uses the same lookup and caching as getSafeInsetLeft, returning the right inset in
        // pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (cutout == null) {
                try {
                    cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                }
                catch (Exception e)
                {
                    TheLog.tag("JAVASCRIPT").error(e);
                }
            }
            if (cutout == null) return 0;
            try {
                return cutout.getSafeInsetRight();
            }
            catch (Exception e)
            {
                TheLog.tag("JAVASCRIPT").error(e);
            }
        }
        return 0;
    }

    @JavascriptInterface
    public int getSafeInsetBottom()
    {
        TheLog.tag("JAVASCRIPT").log("getSafeInsetBottom");

        // Uses the same lookup and caching as getSafeInsetLeft, returning the bottom inset in
        // pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (cutout == null) {
                try {
                    cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                }
                catch (Exception e)
                {
                    TheLog.tag("JAVASCRIPT").error(e);
                }
            }

            if (cutout == null) return 0;

            try
            {
                return cutout.getSafeInsetBottom();
            }
            catch (Exception e)
            {
                TheLog.tag("JAVASCRIPT").error(e);
            }
        }
        return 0;
    }

    @JavascriptInterface
    public int getSafeInsetTop()
    {
        TheLog.tag("JAVASCRIPT").log("getSafeInsetTop");

        // Uses the same lookup and caching as getSafeInsetLeft, returning the top inset in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (cutout == null) {
                try {
                    cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                }
                catch (Exception e)
                {
                    TheLog.tag("JAVASCRIPT").error(e);
                }
            }
            if (cutout == null) return 0;
            try
            {
                return cutout.getSafeInsetTop();
            }
            catch (Exception e)
            {
                TheLog.tag("JAVASCRIPT").error(e);
            }
        }
        return 0;
    }
}
