package app.databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.pelrevex.display4.R;

/**
 * Binds the setup wizard layout. Only the four text views in slots 1 to 4 follow string fields.
 * The other views are captured by slot and handed to the base class.
 */
public class SetupWizBindingImpl extends ActivitySetupWizBinding  {

    /**
     * Maps a layout view id to its slot in the bindings array. Slots 5 to 75 come from this table.
     * Slot 0 is the root and slots 1 to 4 are the expression-bound text views, so none of those
     * slots may appear here.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appBarLayout, 5);
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(R.id.llPersonalInfo, 7);
        sViewsWithIds.put(R.id.buttonPersonalInfoAgree, 8);
        sViewsWithIds.put(R.id.card_google_play, 9);
        sViewsWithIds.put(R.id.textGooglePlayProtectTitle, 10);
        sViewsWithIds.put(R.id.buttonGooglePlayInfo, 11);
        sViewsWithIds.put(R.id.buttonGooglePlaySkip, 12);
        sViewsWithIds.put(R.id.buttonGooglePlay, 13);
        sViewsWithIds.put(R.id.llLocationPermission, 14);
        sViewsWithIds.put(R.id.buttonLocationAgree, 15);
        sViewsWithIds.put(R.id.llContacts, 16);
        sViewsWithIds.put(R.id.buttonContactsSkip, 17);
        sViewsWithIds.put(R.id.buttonContacts, 18);
        sViewsWithIds.put(R.id.llManageAllFiles, 19);
        sViewsWithIds.put(R.id.buttonllManageAllFilesSkip, 20);
        sViewsWithIds.put(R.id.buttonManageFiles, 21);
        sViewsWithIds.put(R.id.llGPlay, 22);
        sViewsWithIds.put(R.id.buttonGPlaySkip, 23);
        sViewsWithIds.put(R.id.buttonGPlay, 24);
        sViewsWithIds.put(R.id.llGPlayServices, 25);
        sViewsWithIds.put(R.id.buttonGPlayServicesSkip, 26);
        sViewsWithIds.put(R.id.buttonGPlayServicesSideload, 27);
        sViewsWithIds.put(R.id.buttonGPlayServices, 28);
        sViewsWithIds.put(R.id.llAdmin, 29);
        sViewsWithIds.put(R.id.buttonAdminSkip, 30);
        sViewsWithIds.put(R.id.buttonAdmin, 31);
        sViewsWithIds.put(R.id.llAccessibility, 32);
        sViewsWithIds.put(R.id.buttonAccessibilitySkip, 33);
        sViewsWithIds.put(R.id.buttonAccessibility, 34);
        sViewsWithIds.put(R.id.llUsageStats, 35);
        sViewsWithIds.put(R.id.buttonUsageStatsSkip, 36);
        sViewsWithIds.put(R.id.buttonUsageStats, 37);
        sViewsWithIds.put(R.id.llBattery, 38);
        sViewsWithIds.put(R.id.buttonBatterySkip, 39);
        sViewsWithIds.put(R.id.buttonBattery, 40);
        sViewsWithIds.put(R.id.llXiaomiBatterySaver, 41);
        sViewsWithIds.put(R.id.buttonBatterySaverSkip, 42);
        sViewsWithIds.put(R.id.buttonBatterySaver, 43);
        sViewsWithIds.put(R.id.llXiaomiAutostart, 44);
        sViewsWithIds.put(R.id.buttonXiaomiAutostartSkip, 45);
        sViewsWithIds.put(R.id.buttonXiaomiAutostart, 46);
        sViewsWithIds.put(R.id.llXiaomiOther, 47);
        sViewsWithIds.put(R.id.buttonXiaomiOtherSkip, 48);
        sViewsWithIds.put(R.id.buttonXiaomiOther, 49);
        sViewsWithIds.put(R.id.llRetailMode, 50);
        sViewsWithIds.put(R.id.buttonRetailModeSkip, 51);
        sViewsWithIds.put(R.id.buttonRetailModeSideload, 52);
        sViewsWithIds.put(R.id.buttonRetailMode, 53);
        sViewsWithIds.put(R.id.llHuaweiMode, 54);
        sViewsWithIds.put(R.id.buttonHuaweiModeSkip, 55);
        sViewsWithIds.put(R.id.buttonHuaweiMode, 56);
        sViewsWithIds.put(R.id.llOverlay, 57);
        sViewsWithIds.put(R.id.buttonOverlaySkip, 58);
        sViewsWithIds.put(R.id.buttonOverlay, 59);
        sViewsWithIds.put(R.id.llWriteSettings, 60);
        sViewsWithIds.put(R.id.buttonWriteSettings, 61);
        sViewsWithIds.put(R.id.llInstallApps, 62);
        sViewsWithIds.put(R.id.buttonInstallAppsSkip, 63);
        sViewsWithIds.put(R.id.buttonInstallApps, 64);
        sViewsWithIds.put(R.id.llLocationServices, 65);
        sViewsWithIds.put(R.id.buttonLocationServicesSkip, 66);
        sViewsWithIds.put(R.id.buttonLocationServices, 67);
        sViewsWithIds.put(R.id.llGPlanogram, 68);
        sViewsWithIds.put(R.id.buttonGPlanogramSkip, 69);
        sViewsWithIds.put(R.id.buttonGPlanogram, 70);
        sViewsWithIds.put(R.id.llDateTime, 71);
        sViewsWithIds.put(R.id.buttonDateTimeSkip, 72);
        sViewsWithIds.put(R.id.buttonDateTime, 73);
        // btnSkip and btnInstAdmin take the last slots, 74 and 75. Any slot above 75 would also
        // require raising the array size of 76 passed in the constructor.
        sViewsWithIds.put(R.id.btnSkip, 74);
        sViewsWithIds.put(R.id.btnInstAdmin, 75);
    }
    // views
    private final com.google.android.material.textview.MaterialTextView messageView;
    private final com.google.android.material.textview.MaterialTextView buttonTextView;
    private final com.google.android.material.textview.MaterialTextView titleView;
    private final com.google.android.material.textview.MaterialTextView subtitleView;

    public SetupWizBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 76 is the array size: one slot for each index from 0 through 75. It must stay greater
        // than the largest slot in sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 76, null, sViewsWithIds));
    }
    private SetupWizBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts must follow the base constructor's parameter order exactly. A slot paired with
        // the wrong view type throws ClassCastException here, at construction. A local field count
        // of 0 means no observable fields are tracked.
        super(bindingComponent, root, 0
            , (com.google.android.material.appbar.AppBarLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[75]
            , (android.widget.LinearLayout) bindings[74]
            , (com.google.android.material.button.MaterialButton) bindings[34]
            , (com.google.android.material.button.MaterialButton) bindings[33]
            , (com.google.android.material.button.MaterialButton) bindings[31]
            , (com.google.android.material.button.MaterialButton) bindings[30]
            , (com.google.android.material.button.MaterialButton) bindings[40]
            , (com.google.android.material.button.MaterialButton) bindings[43]
            , (com.google.android.material.button.MaterialButton) bindings[42]
            , (com.google.android.material.button.MaterialButton) bindings[39]
            , (com.google.android.material.button.MaterialButton) bindings[18]
            , (com.google.android.material.button.MaterialButton) bindings[17]
            , (com.google.android.material.button.MaterialButton) bindings[73]
            , (com.google.android.material.button.MaterialButton) bindings[72]
            , (com.google.android.material.button.MaterialButton) bindings[70]
            , (com.google.android.material.button.MaterialButton) bindings[69]
            , (com.google.android.material.button.MaterialButton) bindings[24]
            , (com.google.android.material.button.MaterialButton) bindings[28]
            , (com.google.android.material.button.MaterialButton) bindings[27]
            , (com.google.android.material.button.MaterialButton) bindings[26]
            , (com.google.android.material.button.MaterialButton) bindings[23]
            , (com.google.android.material.button.MaterialButton) bindings[13]
            , (com.google.android.material.button.MaterialButton) bindings[11]
            , (com.google.android.material.button.MaterialButton) bindings[12]
            , (com.google.android.material.button.MaterialButton) bindings[56]
            , (com.google.android.material.button.MaterialButton) bindings[55]
            , (com.google.android.material.button.MaterialButton) bindings[64]
            , (com.google.android.material.button.MaterialButton) bindings[63]
            , (com.google.android.material.button.MaterialButton) bindings[15]
            , (com.google.android.material.button.MaterialButton) bindings[67]
            , (com.google.android.material.button.MaterialButton) bindings[66]
            , (com.google.android.material.button.MaterialButton) bindings[21]
            , (com.google.android.material.button.MaterialButton) bindings[59]
            , (com.google.android.material.button.MaterialButton) bindings[58]
            , (com.google.android.material.button.MaterialButton) bindings[8]
            , (com.google.android.material.button.MaterialButton) bindings[53]
            , (com.google.android.material.button.MaterialButton) bindings[52]
            , (com.google.android.material.button.MaterialButton) bindings[51]
            , (com.google.android.material.button.MaterialButton) bindings[37]
            , (com.google.android.material.button.MaterialButton) bindings[36]
            , (com.google.android.material.button.MaterialButton) bindings[61]
            , (com.google.android.material.button.MaterialButton) bindings[46]
            , (com.google.android.material.button.MaterialButton) bindings[45]
            , (com.google.android.material.button.MaterialButton) bindings[49]
            , (com.google.android.material.button.MaterialButton) bindings[48]
            , (com.google.android.material.button.MaterialButton) bindings[20]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[32]
            , (android.widget.LinearLayout) bindings[29]
            , (android.widget.LinearLayout) bindings[38]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.LinearLayout) bindings[71]
            , (android.widget.LinearLayout) bindings[68]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.LinearLayout) bindings[25]
            , (android.widget.LinearLayout) bindings[54]
            , (android.widget.LinearLayout) bindings[62]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.LinearLayout) bindings[65]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[57]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[50]
            , (android.widget.LinearLayout) bindings[35]
            , (android.widget.LinearLayout) bindings[60]
            , (android.widget.LinearLayout) bindings[44]
            , (android.widget.LinearLayout) bindings[41]
            , (android.widget.LinearLayout) bindings[47]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (com.google.android.material.textview.MaterialTextView) bindings[10]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[6]
            );
        // The expression-bound views are messageView in slot 1, buttonTextView in 2, titleView in
        // 3 and subtitleView in 4. Each tag is cleared once the view is captured.
        this.messageView = (com.google.android.material.textview.MaterialTextView) bindings[1];
        this.messageView.setTag(null);
        this.buttonTextView = (com.google.android.material.textview.MaterialTextView) bindings[2];
        this.buttonTextView.setTag(null);
        this.titleView = (com.google.android.material.textview.MaterialTextView) bindings[3];
        this.titleView.setTag(null);
        this.subtitleView = (com.google.android.material.textview.MaterialTextView) bindings[4];
        this.subtitleView.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Replaces the all-ones starting value of mDirtyFlags with 0x20. That bit matches every
        // mask in k(), so the first pass fills all four text views.
        invalidateAll();
    }

    /**
     * Flag 5 (0x20) is the one bit shared by every mask in k(): 0x21, 0x24, 0x28 and 0x30. The
     * assignment drops any pending single-field bits, which 0x20 already covers.
     */
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    /**
     * Reports pending work while any dirty bit is set. Only k() clears the bits.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks flag 2 (0x4), so the next pass rewrites only titleView and its visibility.
     */
    @Override
    public void setTitle(String Title) {
        this.title = Title;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    /**
     * The value is stored in the subtitle field under flag 0 (0x1). executeBindings() shows that
     * field in subtitleView.
     */
    @Override
    public void setSubtitle(String Subtitle) {
        this.subtitle = Subtitle;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    /**
     * Marks flag 4 (0x10), which k() applies to messageView.
     */
    @Override
    public void setMessage(String Message) {
        this.message = Message;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    /**
     * The value is stored in the buttonText field under flag 3 (0x8). executeBindings() writes that
     * field into buttonTextView.
     */
    @Override
    public void setButtonText(String ButtonText) {
        this.buttonText = ButtonText;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setActivity(net.pelrevex.display4.activities.SetupWizActivity Activity) {
        this.activity = Activity;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids as notified by the setters; 5 is the activity, as in the other bindings.
        switch (variableId) {
            case 1: setTitle((String) variable); return true;
            case 2: setSubtitle((String) variable); return true;
            case 3: setMessage((String) variable); return true;
            case 4: setButtonText((String) variable); return true;
            case 5: setActivity((net.pelrevex.display4.activities.SetupWizActivity) variable); return true;
            default: return false;
        }
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the dirty bits under the lock, so a setter running during the pass
        // sets its bit again and is handled next pass. The string fields themselves are read after
        // the lock is released.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String buttonTextStr = subtitle;
        java.lang.String titleStr = title;
        java.lang.String subtitleStr = buttonText;
        java.lang.String messageStr = message;
        boolean isEmptySubs = false;
        boolean messageTxt = false;
        boolean titleStr1 = false;
        boolean nullString = false;

        // Each mask pairs one field bit with 0x20. For example, after setTitle alone dirtyFlags is
        // 0x4: 0x4 & 0x24 is nonzero, while 0x4 & 0x21, 0x28 and 0x30 are all 0, so only the title
        // branches run.
        if ((dirtyFlags & 0x21L) != 0) {
                // TextUtils.isEmpty is true for both null and "", so either value later passes
                // true to setHidden.
                isEmptySubs = TextUtils.isEmpty(buttonTextStr);
        }
        if ((dirtyFlags & 0x24L) != 0) {
                titleStr1 = TextUtils.isEmpty(titleStr);
        }
        if ((dirtyFlags & 0x28L) != 0) {
                nullString = TextUtils.isEmpty(subtitleStr);
        }
        if ((dirtyFlags & 0x30L) != 0) {
                messageTxt = TextUtils.isEmpty(messageStr);
        }
        if ((dirtyFlags & 0x30L) != 0) {
                // The text is set before visibility, and the view is hidden when its string is
                // null or empty.
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.messageView, messageStr);
                app.network.ViewUtils.setHidden(this.messageView, messageTxt);
        }
        if ((dirtyFlags & 0x28L) != 0) {
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.buttonTextView, subtitleStr);
                app.network.ViewUtils.setHidden(this.buttonTextView, nullString);
        }
        if ((dirtyFlags & 0x24L) != 0) {
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, titleStr);
                app.network.ViewUtils.setHidden(this.titleView, titleStr1);
        }
        if ((dirtyFlags & 0x21L) != 0) {
                androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleView, buttonTextStr);
                app.network.ViewUtils.setHidden(this.subtitleView, isEmptySubs);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): subtitle
        flag 2 (0x4L): title
        flag 3 (0x8L): buttonText
        flag 4 (0x10L): message
        flag 5 (0x20L): null
    flag mapping end*/
}
