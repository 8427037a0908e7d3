/*
 * Binds a MediaPlayerAuxDisplay value to the visibility of one VideoView and one WebView, and
 * holds a MediaPlayerActivity reference. The constructor maps 26 view slots from the inflated
 * hierarchy, passes them to MediaPlayerBinding, and calls markDirty so the first rebind runs.
 * setDisplay, or setVariable with id 7, sets a dirty bit and requests a rebind. executeBindings
 * then reads and clears the bits under the lock, shows the video view only for VIDEO_IDLE, and
 * shows the web view only for WEBVIEW_IDLE.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.camera.view.PreviewView;

import app.network.ViewUtils;

import net.pelrevex.display4.R;
import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.CameraSourcePreview;
import net.pelrevex.display4.core.CustomFrameLayout;
import net.pelrevex.display4.core.GraphicOverlay;
import net.pelrevex.display4.util.MediaPlayerAuxDisplay;

public class MediaPlayerActivityBindingImpl extends MediaPlayerBinding {

    /**
     * Maps each view id to its slot in the array that mapBindings fills. Slots 0, 1 and 2 have no
     * entry here; the constructor reads them as the root CustomFrameLayout, a VideoView and a
     * WebView.
     */
    private static final SparseIntArray viewIndexes = new SparseIntArray();
    static {
        viewIndexes.put(R.id.frameLayout, 3);
        viewIndexes.put(R.id.appMissing, 4);
        viewIndexes.put(R.id.videoViewLifted, 5);
        viewIndexes.put(R.id.videoViewTouched, 6);
        viewIndexes.put(R.id.videoViewAlarm, 7);
        viewIndexes.put(R.id.videoViewIntro, 8);
        viewIndexes.put(R.id.pictureViewIdle, 9);
        viewIndexes.put(R.id.pictureViewLifted, 10);
        viewIndexes.put(R.id.pictureViewTouched, 11);
        viewIndexes.put(R.id.pictureViewAlarm, 12);
        viewIndexes.put(R.id.pictureViewSmartPower, 13);
        viewIndexes.put(R.id.llViewSmartPower, 14);
        viewIndexes.put(R.id.tvViewSmartPower, 15);
        viewIndexes.put(R.id.cameraSurface, 16);
        viewIndexes.put(R.id.llViewVision, 17);
        viewIndexes.put(R.id.vision, 18);
        viewIndexes.put(R.id.visionOverlay, 19);
        viewIndexes.put(R.id.pictureViewVision, 20);
        viewIndexes.put(R.id.webViewLifted, 21);
        viewIndexes.put(R.id.webViewTouched, 22);
        viewIndexes.put(R.id.webViewChatHead, 23);
        viewIndexes.put(R.id.webViewHidden, 24);
        viewIndexes.put(R.id.webBackButton, 25);
    }
    // views
    private final CustomFrameLayout rootLayout;
    /**
     * Bit 0x2 means the display changed and bit 0x4 means everything must be rebound. The starting
     * value of -1 is replaced by 0x4 when the constructor calls markDirty.
     */
    private long dirtyFlags = -1L;

    public MediaPlayerActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 26, null, viewIndexes));
    }
    private MediaPlayerActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[4]
            , (PreviewView) bindings[16]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[20]
            , (android.widget.TextView) bindings[15]
            , (android.widget.VideoView) bindings[7]
            , (android.widget.VideoView) bindings[1]
            , (android.widget.VideoView) bindings[8]
            , (android.widget.VideoView) bindings[5]
            , (android.widget.VideoView) bindings[6]
            , (CameraSourcePreview) bindings[18]
            , (GraphicOverlay) bindings[19]
            , (android.widget.ImageView) bindings[25]
            , (android.webkit.WebView) bindings[23]
            , (android.webkit.WebView) bindings[24]
            , (android.webkit.WebView) bindings[2]
            , (android.webkit.WebView) bindings[21]
            , (android.webkit.WebView) bindings[22]
            );
        this.rootLayout = (CustomFrameLayout) bindings[0];
        // The tags of the root and of the two bound views are cleared here, so later code that
        // reads these tags gets null.
        this.rootLayout.setTag(null);
        this.videoView2.setTag(null);
        this.webView3.setTag(null);
        setRootTag(root);
        markDirty();
    }

    /**
     * Stores the activity without setting a dirty bit or requesting a rebind, so changing the
     * activity alone changes no view.
     */
    @Override
    public void setActivity(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setDisplay(MediaPlayerAuxDisplay display) {
        this.display = display;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    /**
     * Assigns 0x4 instead of ORing it in, which drops any pending 0x2. Nothing is lost, because
     * 0x4 alone also passes the 0x6 test in executeBindings.
     */
    public void markDirty() {
        synchronized (this) {
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public void invalidateAll() {
        markDirty();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 5 is the activity and 7 the display, as setDisplay notifies.
        if (variableId == 5) {
            setActivity((MediaPlayerActivity) variable);
            return true;
        }
        if (variableId == 7) {
            setDisplay((MediaPlayerAuxDisplay) variable);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared in one locked step. A setDisplay call made during this
        // pass therefore sets a fresh bit and schedules another pass, instead of being wiped.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean isVideo = false;
        MediaPlayerAuxDisplay display = this.display;
        boolean isWeb = false;

        // Example: after setDisplay(WEBVIEW_IDLE) the flags are 0x2, so 0x2 & 0x6 is nonzero,
        // isVideo is false and isWeb is true. With a null display, both stay false and false is
        // passed for both views.
        if ((dirtyFlags & 0x6L) != 0) {

                // read display == VIDEO_IDLE
                isVideo = (display) == (MediaPlayerAuxDisplay.VIDEO_IDLE);
                // read display == WEBVIEW_IDLE
                isWeb = (display) == (MediaPlayerAuxDisplay.WEBVIEW_IDLE);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            ViewUtils.setVisible(this.videoView2, isVideo);
            ViewUtils.setVisible(this.webView3, isWeb);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The binding observes no fields (its local field count is 0), so no field change ever
     * triggers a rebind here.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


}
