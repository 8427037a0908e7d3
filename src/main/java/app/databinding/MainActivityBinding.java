/*
 * Binds the main screen's views to a MainActivity and a MainViewModel. Twenty-eight observable
 * sources from the view model (slots 0-27, slot 7 a StateFlow and the rest LiveData) each own one
 * dirty bit, the two setters own bits 28 and 29, and invalidateAll sets bit 30 to force every
 * write. Observer callbacks reach onFieldChange, which ORs the slot's bit under the object lock so
 * the base class schedules a pass. executeBindings snapshots and clears the bits, reads only the
 * sources whose bits are set, derives higher bits to decide which combined visibility rules to
 * evaluate, and writes only views whose inputs changed. Click listeners built in the constructor
 * carry a source id that onClick maps to a MainActivity method; with no view model set, every
 * source reads as null, false or 0.
 */
package app.databinding;

import app.callback.BindingClickListener;
import kotlinx.coroutines.flow.StateFlow;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import app.network.DeviceFacade;
import app.network.ViewUtils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewDataBindingKtx;
import androidx.lifecycle.LiveData;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import net.pelrevex.display4.R;
import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.activities.MainViewModel;

/**
 * Extends MainBinding, from which the activity, viewModel and several shared view fields come, and
 * implements ClickHandler so that each BindingClickListener created here calls back into onClick
 * with its own source id.
 */
public class MainActivityBinding extends MainBinding implements BindingClickListener.ClickHandler {

    /**
     * Maps layout ids to indices in the array filled by mapBindings, so those views are found by
     * id rather than by binding tag. The indices 40-46 sit above the tagged views' indices 0-39,
     * and the private constructor reads them back by those same positions.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        // Filled once when the class loads and shared by every instance, which only reads it.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appBarLayout, 40);
        sViewsWithIds.put(R.id.titleBar, 41);
        sViewsWithIds.put(R.id.id_title_text, 42);
        sViewsWithIds.put(R.id.id_empty, 43);
        sViewsWithIds.put(R.id.imageLoading, 44);
        sViewsWithIds.put(R.id.llQRCode, 45);
        sViewsWithIds.put(R.id.imQRCode, 46);
    }

    // Bits 0-27 track the observed fields, bits 28/29 the activity and view model, bit 30 a full rebind.
    private long dirtyFlags;

    /**
     * Each view below is fixed after construction. executeBindings writes to a view only when one
     * of the bits that feed it is set, so a view keeps its last value across passes that leave its
     * bits clear.
     */
    private final CoordinatorLayout rootLayout;
    private final ImageButton menuButton;
    private final LinearLayout deviceInfoLayout;
    private final LinearLayout enrollRowLayout;
    private final MaterialTextView titleText2;
    private final MaterialTextView subtitleText2;
    private final AppCompatImageView deviceIcon;
    private final MaterialTextView modelText;
    private final MaterialTextView osText;
    private final MaterialTextView manufacturerText;
    private final MaterialTextView statusText;
    private final MaterialTextView lastSeenText;
    private final MaterialTextView batteryText;
    private final MaterialTextView networkText;
    private final LinearLayout detailsLayout;
    private final MaterialTextView progressLabelText;
    private final MaterialTextView campaignText;
    private final LinearProgressIndicator progressIndicator;
    private final LinearLayout campaignLayout;
    private final MaterialTextView serverText;
    private final MaterialTextView wifiText;
    private final MaterialTextView storageText;
    private final LinearLayout bannerLayout;
    private final MaterialTextView remoteText;
    private final LinearLayout adminLayout;
    private final MaterialTextView timestampText;
    private final MaterialTextView adminText;
    private final MaterialTextView detailText;
    private final MaterialTextView subtitleDetailText;
    private final NestedScrollView scrollContainer;
    private final LinearLayout footerLayout;
    private final MaterialTextView refreshButton;
    private final MaterialTextView uptimeText;
    private final MaterialTextView connectionText;
    private final MaterialTextView versionText;
    /**
     * Each listener wraps this binding and one source id and is created once in the constructor.
     * None is attached to a view until the first pass with bit 30 set, which is where their target
     * views are chosen.
     */
    private final View.OnClickListener menuClickListener;
    private final View.OnClickListener enrollClickListener;
    private final View.OnClickListener actionClickListener;
    private final View.OnClickListener refreshClickListener;
    private final View.OnClickListener adminClickListener;
    private final View.OnClickListener campaignClickListener;
    private final View.OnClickListener detailsClickListener;
    private final View.OnClickListener enrollRowClickListener;
    private final View.OnClickListener footerClickListener;

    /**
     * mapBindings walks the root once and collects 47 views into an array, indices 0-46.
     * Delegating to the private constructor lets that single array feed the super call and every
     * field assignment below.
     */
    public MainActivityBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 47, null, sViewsWithIds));
    }

    /**
     * obj must be the array from mapBindings. The index used for each view must match its position
     * in that array, or the casts below fail.
     */
    private MainActivityBinding(
        DataBindingComponent bindingComponent,
        View root,
        Object[] obj
    ) {
        // 28 is the number of observable slots the base class reserves, and it must cover ids 0-27
        // used in onFieldChange and executeBindings. The views passed here come from array
        // indices, including several above 39 found through sViewsWithIds.
        super(
            bindingComponent,
            root,
            28,
            (com.google.android.material.appbar.AppBarLayout) obj[40],
            (android.widget.ImageButton) obj[2],
            (com.google.android.material.button.MaterialButton) obj[39],
            (com.google.android.material.divider.MaterialDivider) obj[36],
            (android.widget.ImageButton) obj[43],
            (com.google.android.material.textview.MaterialTextView) obj[42],
            (androidx.appcompat.widget.AppCompatImageView) obj[46],
            (androidx.appcompat.widget.AppCompatImageView) obj[44],
            (com.google.android.material.card.MaterialCardView) obj[45],
            (android.widget.LinearLayout) obj[37],
            (com.google.android.material.appbar.MaterialToolbar) obj[41],
            (com.google.android.material.textview.MaterialTextView) obj[38]
        );

        // Setting every bit makes hasPendingBindings true for the rest of construction. The
        // invalidateAll call at the end replaces this with bit 30 alone.
        this.dirtyFlags = -1;
        // Clears the tag that mapBindings used to locate each bound view, so the view's tag no
        // longer holds that lookup marker.
        this.buttonBack.setTag(null);
        this.buttonPrimary.setTag(null);
        this.divider.setTag(null);

        // The root view sits at index 0 of the mapped array.
        rootLayout = (CoordinatorLayout) obj[0];
        rootLayout.setTag(null);
        this.menuButton = (android.widget.ImageButton) obj[1];
        this.menuButton.setTag(null);
        this.deviceInfoLayout = (android.widget.LinearLayout) obj[10];
        this.deviceInfoLayout.setTag(null);
        this.enrollRowLayout = (android.widget.LinearLayout) obj[11];
        this.enrollRowLayout.setTag(null);
        this.titleText2 = (com.google.android.material.textview.MaterialTextView) obj[12];
        this.titleText2.setTag(null);
        this.subtitleText2 = (com.google.android.material.textview.MaterialTextView) obj[13];
        this.subtitleText2.setTag(null);
        this.deviceIcon = (androidx.appcompat.widget.AppCompatImageView) obj[14];
        this.deviceIcon.setTag(null);
        this.modelText = (com.google.android.material.textview.MaterialTextView) obj[15];
        this.modelText.setTag(null);
        this.osText = (com.google.android.material.textview.MaterialTextView) obj[16];
        this.osText.setTag(null);
        this.manufacturerText = (com.google.android.material.textview.MaterialTextView) obj[17];
        this.manufacturerText.setTag(null);
        this.statusText = (com.google.android.material.textview.MaterialTextView) obj[18];
        this.statusText.setTag(null);
        this.lastSeenText = (com.google.android.material.textview.MaterialTextView) obj[19];
        this.lastSeenText.setTag(null);
        this.batteryText = (com.google.android.material.textview.MaterialTextView) obj[20];
        this.batteryText.setTag(null);
        this.networkText = (com.google.android.material.textview.MaterialTextView) obj[21];
        this.networkText.setTag(null);
        this.detailsLayout = (android.widget.LinearLayout) obj[22];
        this.detailsLayout.setTag(null);
        this.progressLabelText = (com.google.android.material.textview.MaterialTextView) obj[23];
        this.progressLabelText.setTag(null);
        this.campaignText = (com.google.android.material.textview.MaterialTextView) obj[24];
        this.campaignText.setTag(null);
        this.progressIndicator = (com.google.android.material.progressindicator.LinearProgressIndicator) obj[25];
        this.progressIndicator.setTag(null);
        this.campaignLayout = (android.widget.LinearLayout) obj[26];
        this.campaignLayout.setTag(null);
        this.serverText = (com.google.android.material.textview.MaterialTextView) obj[27];
        this.serverText.setTag(null);
        this.wifiText = (com.google.android.material.textview.MaterialTextView) obj[28];
        this.wifiText.setTag(null);
        this.storageText = (com.google.android.material.textview.MaterialTextView) obj[29];
        this.storageText.setTag(null);
        this.bannerLayout = (android.widget.LinearLayout) obj[3];
        this.bannerLayout.setTag(null);
        this.remoteText = (com.google.android.material.textview.MaterialTextView) obj[30];
        this.remoteText.setTag(null);
        this.adminLayout = (android.widget.LinearLayout) obj[31];
        this.adminLayout.setTag(null);
        this.timestampText = (com.google.android.material.textview.MaterialTextView) obj[32];
        this.timestampText.setTag(null);
        this.adminText = (com.google.android.material.textview.MaterialTextView) obj[33];
        this.adminText.setTag(null);
        this.detailText = (com.google.android.material.textview.MaterialTextView) obj[34];
        this.detailText.setTag(null);
        this.subtitleDetailText = (com.google.android.material.textview.MaterialTextView) obj[35];
        this.subtitleDetailText.setTag(null);
        this.scrollContainer = (androidx.core.widget.NestedScrollView) obj[4];
        this.scrollContainer.setTag(null);
        this.footerLayout = (android.widget.LinearLayout) obj[5];
        this.footerLayout.setTag(null);
        this.refreshButton = (com.google.android.material.textview.MaterialTextView) obj[6];
        this.refreshButton.setTag(null);
        this.uptimeText = (com.google.android.material.textview.MaterialTextView) obj[7];
        this.uptimeText.setTag(null);
        this.connectionText = (com.google.android.material.textview.MaterialTextView) obj[8];
        this.connectionText.setTag(null);
        this.versionText = (com.google.android.material.textview.MaterialTextView) obj[9];
        this.versionText.setTag(null);
        this.linearLayout.setTag(null);
        this.subtitleText.setTag(null);
        // Stores this binding on the root view so the binding can later be looked up from that
        // view.
        setRootTag(root);
        // The int is the source id passed back to onClick, so it must match a case there.
        // Sources 4 and 9 both open enrollment.
        this.menuClickListener = new BindingClickListener(this, 2);
        this.enrollClickListener = new BindingClickListener(this, 9);
        this.actionClickListener = new BindingClickListener(this, 1);
        this.refreshClickListener = new BindingClickListener(this, 8);
        this.adminClickListener = new BindingClickListener(this, 7);
        this.campaignClickListener = new BindingClickListener(this, 6);
        this.detailsClickListener = new BindingClickListener(this, 5);
        this.enrollRowClickListener = new BindingClickListener(this, 4);
        this.footerClickListener = new BindingClickListener(this, 3);
        // Sets bit 30 and asks for a pass, so the first executeBindings attaches every listener,
        // fills the static device texts and reads every source.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        // Takes the same lock as the writers, so the answer reflects any bits ORed in by observer
        // callbacks.
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    /**
     * Assigns rather than ORs, so pending field bits are dropped. Nothing is lost, because bit 30
     * is part of every mask that executeBindings tests, and it alone drives every read and write.
     */
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1073741824;
        }
        requestRebind();
    }

    /**
     * localFieldId is the slot passed to updateLiveDataRegistration or
     * updateStateFlowRegistration. A true result makes the base class request a rebind; each
     * handler tests fieldId and sets bit 1 << slot, for example slot 9 giving 0x200.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeModel((LiveData) object, fieldId);
            case 1 :
                return onChangeLoading((LiveData) object, fieldId);
            case 2 :
                return onChangeActive((LiveData) object, fieldId);
            case 3 :
                return onChangeSubtitle((LiveData) object, fieldId);
            case 4 :
                return onChangeTitle((LiveData) object, fieldId);
            case 5 :
                return onChangeConnected((LiveData) object, fieldId);
            case 6 :
                return onChangeBanner((LiveData) object, fieldId);
            case 7 :
                return onChangeSelectedDevice((StateFlow) object, fieldId);
            case 8 :
                return onChangeOs((LiveData) object, fieldId);
            case 9 :
                return onChangeBattery((LiveData) object, fieldId);
            case 10 :
                return onChangeDetails((LiveData) object, fieldId);
            case 11 :
                return onChangeStatus((LiveData) object, fieldId);
            case 12 :
                return onChangeDeviceName((LiveData) object, fieldId);
            case 13 :
                return onChangeWifi((LiveData) object, fieldId);
            case 14 :
                return onChangeSyncState((LiveData) object, fieldId);
            case 15 :
                return onChangeCampaign((LiveData) object, fieldId);
            case 16 :
                return onChangeLocation((LiveData) object, fieldId);
            case 17 :
                return onChangeStorage((LiveData) object, fieldId);
            case 18 :
                return onChangeServer((LiveData) object, fieldId);
            case 19 :
                return onChangeVisibility((LiveData) object, fieldId);
            case 20 :
                return onChangeOnline((LiveData) object, fieldId);
            case 21 :
                return onChangeEnrolled((LiveData) object, fieldId);
            case 22 :
                return onChangeRemote((LiveData) object, fieldId);
            case 23 :
                return onChangeProgress((LiveData) object, fieldId);
            case 24 :
                return onChangeLastSeen((LiveData) object, fieldId);
            case 25 :
                return onChangeTimestamp((LiveData) object, fieldId);
            case 26 :
                return onChangeUpdated((LiveData) object, fieldId);
            case 27 :
                return onChangeAdmin((LiveData) object, fieldId);
        }
        // An unknown slot returns false, so no rebind is requested.
        return false;
    }

    /**
     * Slot 0 is registered with viewModel.getArmed(). Its bit 0x1 feeds the back button and the
     * combined menu button rule. Only fieldId 0, the id a LiveData change is reported with, marks
     * the bit.
     */
    private boolean onChangeModel(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 1 is registered with getDebug. Its bit 0x2 feeds deviceInfoLayout and is also part of
     * the masks for the menu button and footer rules.
     */
    private boolean onChangeLoading(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 2 is registered with getAppVersion, and its bit 0x4 drives uptimeText.
     */
    private boolean onChangeActive(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x4L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 3 is registered with getNextSync, and its bit 0x8 drives detailText.
     */
    private boolean onChangeSubtitle(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x8L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 4 is registered with getDeviceInfo, and its bit 0x10 drives manufacturerText.
     */
    private boolean onChangeTitle(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x10L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 5 is registered with getMode, and its bit 0x20 drives subtitleDetailText.
     */
    private boolean onChangeConnected(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x20L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 6 is registered with getConnectionStatusText, and its bit 0x40 drives the text of
     * subtitleText.
     */
    private boolean onChangeBanner(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x40L;
                }
                return true;
        }
        return false;
    }

    /**
     * Field 7 is a StateFlow rather than LiveData, so it takes a different cast.
     */
    private boolean onChangeSelectedDevice(StateFlow ObservableValue, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x80L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 8 is registered with getConnectionStatusColor, and its bit 0x100 drives the text color
     * of subtitleText.
     */
    private boolean onChangeOs(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x100L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 9 is registered with getCurrentCampaign, and its bit 0x200 drives serverText.
     */
    private boolean onChangeBattery(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x200L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeDetails(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x400L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeStatus(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x800L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeDeviceName(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x1000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeWifi(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x2000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeSyncState(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x4000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeCampaign(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x8000L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 16 is registered with getLocation, and its bit 0x10000 drives titleText2.
     */
    private boolean onChangeLocation(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x10000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeStorage(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x20000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeServer(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x40000L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 19 is registered with getAssigned. Its bit 0x80000 appears in the masks for the menu
     * button, footer, divider and linearLayout rules.
     */
    private boolean onChangeVisibility(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x80000L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 20 is also registered with getArmed, and its bit 0x100000 drives the banner and scroll
     * container swap.
     */
    private boolean onChangeOnline(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x100000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeEnrolled(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x200000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeRemote(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x400000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeProgress(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x800000L;
                }
                return true;
        }
        return false;
    }

    /**
     * Slot 24 is registered with getEnabled, but only on passes where the footer rule needs it.
     * Its bit 0x1000000 is in the footer mask.
     */
    private boolean onChangeLastSeen(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x1000000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeTimestamp(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x2000000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeUpdated(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x4000000L;
                }
                return true;
        }
        return false;
    }

    private boolean onChangeAdmin(LiveData LiveData, int fieldId) {
        switch (fieldId) {
            case 0 :
                synchronized (this) {
                    dirtyFlags |= 0x8000000L;
                }
                return true;
        }
        return false;
    }

    /**
     * Marks bit 28, which appears only in the mask for getAssigned and the web-socket rule,
     * because the activity's webSocketHidden field is read there. onClick reads the activity when
     * a click happens, so it needs no bit.
     */
    @Override
    public void setActivity(MainActivity Activity) {
        this.activity = Activity;
        synchronized (this) {
            dirtyFlags |= 0x10000000L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    /**
     * Bit 29 is in every view-model mask, so the next pass re-registers each slot against the new
     * model's getters. A null model unregisters them and empties the views.
     */
    @Override
    public void setViewModel(MainViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized (this) {
            dirtyFlags |= 0x20000000L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    /**
     * Any other id returns false so the caller knows this layout has no such variable. A value of
     * the wrong type for id 5 or 6 throws ClassCastException at the cast.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids as notified by the setters: 5 is the activity, 6 the view model.
        if (variableId == 5) {
            setActivity((MainActivity) variable);
        } else if (variableId == 6) {
            setViewModel((MainViewModel) variable);
        } else {
            return false;
        }
        return true;
    }

    /**
     * sourceId is the id given to the BindingClickListener, and view is the clicked view, handed
     * on to the activity methods that take one. Each case copies the activity into a local and
     * null-checks it, so clicks before setActivity, or after it is set to null, do nothing.
     */
    @Override
    public final void onClick(int sourceId, View view) {
        switch (sourceId) {
            case 1: {
                MainActivity activity = this.activity;
                if (activity != null) {
                    activity.onActionClick();
                }
                break;
            }
            case 2: {
                MainActivity activity = this.activity;
                if (activity != null) {
                    activity.displayPopMenu(view);
                }
                break;
            }
            case 3: {
                MainActivity activity = this.activity;
                if (activity != null) {
                    activity.onFooterClick();
                }
                break;
            }
            case 4: {
                MainActivity activity = this.activity;
                if (activity != null) {
                    activity.openEnrollmentActivity(view);
                }
                break;
            }
            case 5: {
                MainActivity activity = this.activity;
                if (activity != null) {
                    activity.onCallAPIs(view);
                }
                break;
            }
            case 6: {
                MainActivity activity = this.activity;
                if (activity != null) {
                    activity.openDetailCampaigns(view);
                }
                break;
            }
            case 7: {
                MainActivity activity = this.activity;
                if (activity != null) {
                    activity.onDeviceAdminClick(view);
                }
                break;
            }
            case 8: {
                MainActivity activity = this.activity;
                if (activity != null) {
                    activity.onWebSocketClick(view);
                }
                break;
            }
            case 9: {
                MainActivity activity = this.activity;
                if (activity != null) {
                    activity.openEnrollmentActivity(view);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void executeBindings() {
        // The bits are copied and cleared under the lock, so an observer that fires during the
        // pass sets fresh bits for the next pass instead of having them wiped. The local copy also
        // collects derived bits 31 and up, which never reach the field.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Read once so the whole pass uses one activity and view model pair, even if a setter
        // assigns a new one meanwhile.
        MainActivity activity = this.activity;
        MainViewModel viewModel = this.viewModel;
        if ((dirtyFlags & 0x40000000L) != 0L) {
            dirtyFlags |= DeviceFacade.isChromebook() ? 0x40000000000L : 0x20000000000L;
        }
        // Java requires each local to be definitely assigned before use. Every branch below,
        // including the defaults branch, assigns all of them.
        LiveData loadingLiveData;
        boolean contentVisible;
        Boolean contentVisibleValue;
        String timestampValue;
        String uptimeValue;
        int subtitleColorValue;
        String subtitleDetailValue;
        String subtitleValue;
        String detailValue;
        String secondSubtitleValue;
        String connectionValue;
        String secondTitleValue;
        String adminValue;
        String serverValue;
        String osValue;
        boolean buttonBackVisible;
        String manufacturerValue;
        boolean bannerHidden;
        String storageValue;
        String statusValue;
        String wifiValue;
        Boolean loadingValue;
        Spanned remoteValue;
        boolean progressHidden;
        int progressValue;
        LiveData contentVisibleLiveData;
        boolean loading;
        String campaignValue;
        String progressLabelValue;
        String networkValue;
        String batteryValue;
        String lastSeenValue;
        boolean bannerVisible;
        // 0x7fffffff covers bits 0-30. When none of them is set, the else branch gives every value
        // its default, and every masked write below is skipped because its bits are clear.
        if ((dirtyFlags & 0x7fffffffL) != 0L) {
            // The mask 0x60080003 covers bits 0, 1, 19, 29 and 30. Changes to armed, debug or
            // assigned all re-run this block because the menu button rule combines all three. Bit
            // 36 is set when the banner flag is false, which triggers a lazy read of assigned
            // further down; otherwise bit 35 is set.
            if ((dirtyFlags & 0x60080003L) != 0L) {
                LiveData bannerLiveData = viewModel != null ? viewModel.getArmed() : null;
                // Re-registering moves slot 0 to the current model's LiveData, and a null argument
                // drops the old observer.
                updateLiveDataRegistration(0, bannerLiveData);
                // safeUnbox turns a null value into false, so an unset banner flag counts as off
                // and gives the back button a true setVisible flag.
                boolean bannerShown = ViewDataBinding.safeUnbox(bannerLiveData != null ? (Boolean) bannerLiveData.getValue() : null);
                bannerHidden = !bannerShown;
                if (!bannerShown) {
                    dirtyFlags |= 0x1000000000L;
                } else {
                    dirtyFlags |= 0x800000000L;
                }
                // Computed only when bit 0, 29 or 30 is set. If only bit 1 or 19 brought the pass
                // here, it stays false, but the write to buttonBack is skipped too because its
                // mask 0x60000001 lacks those bits.
                buttonBackVisible = (dirtyFlags & 0x60000001L) != 0L ? ViewDataBinding.safeUnbox(Boolean.valueOf(!bannerShown)) : false;
            } else {
                buttonBackVisible = false;
                bannerHidden = false;
            }
            // The mask 0x61080002 covers bits 1, 19, 24, 29 and 30, which are the inputs of the
            // footer rule. Bit 38 records debug true and leads to a lazy read of assigned; bit 37
            // records false.
            if ((dirtyFlags & 0x61080002L) != 0L) {
                loadingLiveData = viewModel != null ? viewModel.getDebug() : null;
                updateLiveDataRegistration(1, loadingLiveData);
                loadingValue = loadingLiveData != null ? (Boolean) loadingLiveData.getValue() : null;
                loading = ViewDataBinding.safeUnbox(loadingValue);
                if (loading) {
                    dirtyFlags |= 0x4000000000L;
                } else {
                    dirtyFlags |= 0x2000000000L;
                }
            } else {
                loadingLiveData = null;
                loadingValue = null;
                loading = false;
            }
            // The single-source blocks below share one pattern. If the slot's own bit or bit 29 or
            // 30 is set, re-register the slot against the current getter and read its value;
            // otherwise the value stays at its default and the matching write is skipped.
            if ((dirtyFlags & 0x60000004L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getAppVersion() : null;
                updateLiveDataRegistration(2, liveData);
                uptimeValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                uptimeValue = null;
            }
            if ((dirtyFlags & 0x60000008L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getNextSync() : null;
                updateLiveDataRegistration(3, liveData);
                detailValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                detailValue = null;
            }
            if ((dirtyFlags & 0x60000010L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getDeviceInfo() : null;
                updateLiveDataRegistration(4, liveData);
                manufacturerValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                manufacturerValue = null;
            }
            if ((dirtyFlags & 0x60000020L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getMode() : null;
                updateLiveDataRegistration(5, liveData);
                subtitleDetailValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                subtitleDetailValue = null;
            }
            if ((dirtyFlags & 0x60000040L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getConnectionStatusText() : null;
                updateLiveDataRegistration(6, liveData);
                subtitleValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                subtitleValue = null;
            }
            if ((dirtyFlags & 0x60000080L) != 0L) {
                StateFlow osFlow = viewModel != null ? viewModel.getUptimeFlow() : null;
                // This source is a StateFlow registered through the state-flow path. It
                // matches the StateFlow cast for field 7 in onFieldChange.
                ViewDataBindingKtx.updateStateFlowRegistration(this, 7, osFlow);
                // The StateFlow's current value is cast to String for osText. A null flow gives
                // null text.
                osValue = osFlow != null ? (String) osFlow.getValue() : null;
            } else {
                osValue = null;
            }
            // The LiveData holds an Integer color. A null value unboxes to 0, which as a color int
            // is fully transparent, and is later passed to setTextColor.
            if ((dirtyFlags & 0x60000100L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getConnectionStatusColor() : null;
                updateLiveDataRegistration(8, liveData);
                subtitleColorValue = ViewDataBinding.safeUnbox(liveData != null ? (Integer) liveData.getValue() : null);
            } else {
                subtitleColorValue = 0;
            }
            if ((dirtyFlags & 0x60000200L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getCurrentCampaign() : null;
                updateLiveDataRegistration(9, liveData);
                serverValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                serverValue = null;
            }
            if ((dirtyFlags & 0x60000400L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getManagersAround() : null;
                updateLiveDataRegistration(10, liveData);
                storageValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                storageValue = null;
            }
            if ((dirtyFlags & 0x60000800L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getIpAddress() : null;
                updateLiveDataRegistration(11, liveData);
                networkValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                networkValue = null;
            }
            if ((dirtyFlags & 0x60001000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getRdmActive() : null;
                updateLiveDataRegistration(12, liveData);
                statusValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                statusValue = null;
            }
            if ((dirtyFlags & 0x60002000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getScid() : null;
                updateLiveDataRegistration(13, liveData);
                secondSubtitleValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                secondSubtitleValue = null;
            }
            if ((dirtyFlags & 0x60004000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getVersionText() : null;
                updateLiveDataRegistration(14, liveData);
                connectionValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                connectionValue = null;
            }
            if ((dirtyFlags & 0x60008000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getDeviceTime() : null;
                updateLiveDataRegistration(15, liveData);
                lastSeenValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                lastSeenValue = null;
            }
            if ((dirtyFlags & 0x60010000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getLocation() : null;
                updateLiveDataRegistration(16, liveData);
                secondTitleValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                secondTitleValue = null;
            }
            if ((dirtyFlags & 0x60020000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getManagerConfig() : null;
                updateLiveDataRegistration(17, liveData);
                // Html.fromHtml parses the markup here into a Spanned for remoteText. A null
                // LiveData or value is replaced so the parser always receives a String.
                remoteValue = Html.fromHtml(liveData != null && liveData.getValue() != null ? (String) liveData.getValue() : "");
            } else {
                remoteValue = null;
            }
            if ((dirtyFlags & 0x60040000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getDefaultCampaign() : null;
                updateLiveDataRegistration(18, liveData);
                wifiValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                wifiValue = null;
            }
            // The mask 0x70080000 adds bit 28 to the usual bits, so a new activity re-evaluates
            // the web-socket rule. Bit 34 records assigned true, which enables the webSocketHidden
            // check; bit 33 records false.
            if ((dirtyFlags & 0x70080000L) != 0L) {
                contentVisibleLiveData = viewModel != null ? viewModel.getAssigned() : null;
                updateLiveDataRegistration(19, contentVisibleLiveData);
                contentVisibleValue = contentVisibleLiveData != null ? (Boolean) contentVisibleLiveData.getValue() : null;
                contentVisible = ViewDataBinding.safeUnbox(contentVisibleValue);
                if (contentVisible) {
                    dirtyFlags |= 0x400000000L;
                } else {
                    dirtyFlags |= 0x200000000L;
                }
            } else {
                contentVisibleLiveData = null;
                contentVisibleValue = null;
                contentVisible = false;
            }
            // The same getArmed LiveData as slot 0, observed in its own slot 20, so the banner
            // swap is driven by bit 0x100000 and the back button by 0x1.
            if ((dirtyFlags & 0x60100000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getArmed() : null;
                updateLiveDataRegistration(20, liveData);
                bannerVisible = ViewDataBinding.safeUnbox(liveData != null ? (Boolean) liveData.getValue() : null);
            } else {
                bannerVisible = false;
            }
            if ((dirtyFlags & 0x60200000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getDisplaysAround() : null;
                updateLiveDataRegistration(21, liveData);
                campaignValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                campaignValue = null;
            }
            if ((dirtyFlags & 0x60400000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getDeviceName() : null;
                updateLiveDataRegistration(22, liveData);
                batteryValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                batteryValue = null;
            }
            // A null value unboxes to 0. For example, 0 gives progressHidden true, while 40 gives
            // false and a progress of 40.
            if ((dirtyFlags & 0x60800000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getPlaceholder() : null;
                updateLiveDataRegistration(23, liveData);
                progressValue = ViewDataBinding.safeUnbox(liveData != null ? (Integer) liveData.getValue() : null);
                progressHidden = progressValue == 0;
            } else {
                progressValue = 0;
                progressHidden = false;
            }
            // Slot 24 is skipped here. It is registered only by the footer rule further down.
            if ((dirtyFlags & 0x62000000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getAdminMode() : null;
                updateLiveDataRegistration(25, liveData);
                adminValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                adminValue = null;
            }
            if ((dirtyFlags & 0x64000000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getDownloads() : null;
                updateLiveDataRegistration(26, liveData);
                progressLabelValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                progressLabelValue = null;
            }
            if ((dirtyFlags & 0x68000000L) != 0L) {
                LiveData liveData = viewModel != null ? viewModel.getDebugMode() : null;
                updateLiveDataRegistration(27, liveData);
                timestampValue = liveData != null ? (String) liveData.getValue() : null;
            } else {
                timestampValue = null;
            }
        } else {
            progressHidden = false;
            secondTitleValue = null;
            secondSubtitleValue = null;
            statusValue = null;
            lastSeenValue = null;
            batteryValue = null;
            networkValue = null;
            progressLabelValue = null;
            campaignValue = null;
            progressValue = 0;
            manufacturerValue = null;
            buttonBackVisible = false;
            osValue = null;
            contentVisibleLiveData = null;
            remoteValue = null;
            bannerVisible = false;
            storageValue = null;
            wifiValue = null;
            serverValue = null;
            bannerHidden = false;
            loadingValue = null;
            loading = false;
            loadingLiveData = null;
            contentVisible = false;
            contentVisibleValue = null;
            timestampValue = null;
            adminValue = null;
            detailValue = null;
            connectionValue = null;
            uptimeValue = null;
            subtitleColorValue = 0;
            subtitleDetailValue = null;
            subtitleValue = null;
        }
        // Bit 36 means the banner flag is false, so the menu button rule needs assigned. That
        // value may not have been read yet: if only bit 0 changed, the assigned block (mask
        // 0x70080000) was skipped and contentVisible is still false. For example, armed turning
        // false with assigned true gets true here.
        if ((dirtyFlags & 0x1000000000L) != 0L) {
            // With no view model this falls back to whatever the assigned block stored, which is
            // null when that block was skipped.
            contentVisibleLiveData = viewModel != null ? viewModel.getAssigned() : contentVisibleLiveData;
            updateLiveDataRegistration(19, contentVisibleLiveData);
            if (contentVisibleLiveData != null) {
                contentVisibleValue = (Boolean) contentVisibleLiveData.getValue();
            }
            contentVisible = ViewDataBinding.safeUnbox(contentVisibleValue);
            // Bits 34 and 33 are recorded only when the assigned block's own mask is set, matching
            // the webSocketChanged test, so a lazy read alone never changes the web-socket views.
            if ((dirtyFlags & 0x70080000L) != 0L) {
                if (contentVisible) {
                    dirtyFlags |= 0x400000000L;
                } else {
                    dirtyFlags |= 0x200000000L;
                }
            }
        }
        boolean contentWithoutBanner;
        // contentWithoutBanner is true only when the banner flag is false and assigned is true.
        // Bit 40 records true and triggers a lazy read of debug; bit 39 records false.
        if ((dirtyFlags & 0x60080003L) != 0L) {
            contentWithoutBanner = bannerHidden ? contentVisible : false;
            if (contentWithoutBanner) {
                dirtyFlags |= 0x10000000000L;
            } else {
                dirtyFlags |= 0x8000000000L;
            }
        } else {
            contentWithoutBanner = false;
        }
        boolean menuButtonVisible;
        // Debug is read lazily for the same reason as assigned: the loading block's mask lacks bit
        // 0, so after a banner-only change, loading is still false here. For example, armed false,
        // assigned true and debug true gives a false setVisible flag for the menu button.
        if ((dirtyFlags & 0x10000000000L) != 0L) {
            LiveData liveData = viewModel != null ? viewModel.getDebug() : loadingLiveData;
            updateLiveDataRegistration(1, liveData);
            loading = ViewDataBinding.safeUnbox(liveData != null ? (Boolean) liveData.getValue() : loadingValue);
            if ((dirtyFlags & 0x61080002L) != 0L) {
                if (loading) {
                    dirtyFlags |= 0x4000000000L;
                } else {
                    dirtyFlags |= 0x2000000000L;
                }
            }
            menuButtonVisible = !loading;
        } else {
            menuButtonVisible = false;
        }
        // The flag stays true only when the menu button's inputs changed and contentWithoutBanner
        // holds: armed false, assigned true and debug false. Every other combination forces false.
        if ((dirtyFlags & 0x60080003L) == 0L || !contentWithoutBanner) {
            menuButtonVisible = false;
        }
        // Bit 38 means debug is true, so the footer rule needs assigned. If only bit 1 changed,
        // the assigned block's mask 0x70080000 did not match, and contentVisible would still be
        // false without this read.
        if ((dirtyFlags & 0x4000000000L) != 0L) {
            LiveData liveData = viewModel != null ? viewModel.getAssigned() : contentVisibleLiveData;
            updateLiveDataRegistration(19, liveData);
            contentVisible = ViewDataBinding.safeUnbox(liveData != null ? (Boolean) liveData.getValue() : contentVisibleValue);
            if ((dirtyFlags & 0x70080000L) != 0L) {
                if (contentVisible) {
                    dirtyFlags |= 0x400000000L;
                } else {
                    dirtyFlags |= 0x200000000L;
                }
            }
        }
        boolean loadingWithContent;
        // loadingWithContent is true only when debug and assigned are both true. Bit 32 records
        // true and enables the getEnabled read; bit 31 records false.
        if ((dirtyFlags & 0x61080002L) != 0L) {
            loadingWithContent = loading ? contentVisible : false;
            if (loadingWithContent) {
                dirtyFlags |= 0x100000000L;
            } else {
                dirtyFlags |= 0x80000000L;
            }
        } else {
            loadingWithContent = false;
        }
        boolean webSocketVisible;
        // Bit 34 is set only when assigned read true under the web-socket mask. A null activity
        // counts as not hidden, giving a true flag. The webSocketHidden field is read only on
        // passes that reach here.
        if ((dirtyFlags & 0x400000000L) != 0L) {
            webSocketVisible = !(activity != null ? activity.webSocketHidden : false);
        } else {
            webSocketVisible = false;
        }
        boolean footerVisible;
        // getEnabled is registered only here. On passes where loadingWithContent is false, slot 24
        // keeps whatever registration it had before. A null value unboxes to false, which makes
        // footerVisible true.
        if ((dirtyFlags & 0x100000000L) != 0L) {
            LiveData liveData = viewModel != null ? viewModel.getEnabled() : null;
            updateLiveDataRegistration(24, liveData);
            footerVisible = !ViewDataBinding.safeUnbox(liveData != null ? (Boolean) liveData.getValue() : null);
        } else {
            footerVisible = false;
        }
        // footerVisible stays true only when the footer inputs changed and loadingWithContent
        // holds: debug true, assigned true and enabled false or null.
        boolean footerChanged = (dirtyFlags & 0x61080002L) != 0L;
        if (!footerChanged || !loadingWithContent) {
            footerVisible = false;
        }
        // webSocketVisible stays true only when the web-socket inputs changed and assigned is
        // true.
        boolean webSocketChanged = (dirtyFlags & 0x70080000L) != 0L;
        if (!webSocketChanged || !contentVisible) {
            webSocketVisible = false;
        }
        // The back button's setVisible flag is the inverse of the banner flag from slot 0.
        if ((dirtyFlags & 0x60000001L) != 0L) {
            ViewUtils.setVisible(this.buttonBack, buttonBackVisible);
        }
        // This runs only on full-rebind passes, such as the first pass after construction, so
        // listeners and device facts are set once rather than on every change.
        if ((dirtyFlags & 0x40000000L) != 0L) {
            // Source 2 on buttonBack calls displayPopMenu, 9 on buttonPrimary and 4 on
            // enrollRowLayout call openEnrollmentActivity, 1 on menuButton calls onActionClick, 5
            // on detailsLayout calls onCallAPIs, 6 on campaignLayout calls openDetailCampaigns, 7
            // on adminLayout calls onDeviceAdminClick, 3 on refreshButton calls onFooterClick, and
            // 8 on linearLayout calls onWebSocketClick.
            this.buttonBack.setOnClickListener(this.menuClickListener);
            this.buttonPrimary.setOnClickListener(this.enrollClickListener);
            this.menuButton.setOnClickListener(this.actionClickListener);
            this.enrollRowLayout.setOnClickListener(this.enrollRowClickListener);
            Drawable deviceDrawable;
            // The icon is chosen by DeviceFacade.isChromebook() at full rebind and not re-checked
            // afterwards.
            if (DeviceFacade.isChromebook()) {
                deviceDrawable = AppCompatResources.getDrawable(this.deviceIcon.getContext(), R.drawable.chrome_os);
            } else {
                deviceDrawable = AppCompatResources.getDrawable(this.deviceIcon.getContext(), R.drawable.phone_iphone);
            }
            ImageViewBindingAdapter.setImageDrawable(this.deviceIcon, deviceDrawable);
            Resources resources = this.modelText.getResources();
            String manufacturer = Build.MANUFACTURER;
            String deviceModel = Build.MODEL;
            // The format resource receives Build.MANUFACTURER and Build.MODEL as its two
            // arguments. Both values are fixed for the device, so they are written only at full
            // rebind.
            TextViewBindingAdapter.setText(this.modelText, resources.getString(R.string.home_details_model, manufacturer, deviceModel));
            this.detailsLayout.setOnClickListener(this.detailsClickListener);
            this.campaignLayout.setOnClickListener(this.campaignClickListener);
            this.adminLayout.setOnClickListener(this.adminClickListener);
            this.refreshButton.setOnClickListener(this.footerClickListener);
            // Plain concatenation, so a manufacturer abc and a model xyz give "abc (xyz)".
            TextViewBindingAdapter.setText(this.versionText, manufacturer + " (" + deviceModel + ")");
            this.linearLayout.setOnClickListener(this.refreshClickListener);
        }
        // The divider and linearLayout always receive the same flag, and only when the web-socket
        // inputs changed.
        if (webSocketChanged) {
            ViewUtils.setVisible(this.divider, webSocketVisible);
            ViewUtils.setVisible(this.linearLayout, webSocketVisible);
        }
        if ((dirtyFlags & 0x60080003L) != 0L) {
            ViewUtils.setVisible(this.menuButton, menuButtonVisible);
        }
        if ((dirtyFlags & 0x60000002L) != 0L) {
            // ViewUtils.setHidden receives the debug value as read or defaulted in this pass,
            // under mask 0x60000002.
            ViewUtils.setHidden(this.deviceInfoLayout, loading);
        }
        if ((dirtyFlags & 0x60010000L) != 0L) {
            TextViewBindingAdapter.setText(this.titleText2, secondTitleValue);
        }
        if ((dirtyFlags & 0x60002000L) != 0L) {
            TextViewBindingAdapter.setText(this.subtitleText2, secondSubtitleValue);
        }
        if ((dirtyFlags & 0x60000080L) != 0L) {
            TextViewBindingAdapter.setText(this.osText, osValue);
        }
        if ((dirtyFlags & 0x60000010L) != 0L) {
            TextViewBindingAdapter.setText(this.manufacturerText, manufacturerValue);
        }
        if ((dirtyFlags & 0x60001000L) != 0L) {
            TextViewBindingAdapter.setText(this.statusText, statusValue);
        }
        if ((dirtyFlags & 0x60008000L) != 0L) {
            TextViewBindingAdapter.setText(this.lastSeenText, lastSeenValue);
        }
        if ((dirtyFlags & 0x60400000L) != 0L) {
            TextViewBindingAdapter.setText(this.batteryText, batteryValue);
        }
        if ((dirtyFlags & 0x60000800L) != 0L) {
            TextViewBindingAdapter.setText(this.networkText, networkValue);
        }
        if ((dirtyFlags & 0x64000000L) != 0L) {
            TextViewBindingAdapter.setText(this.progressLabelText, progressLabelValue);
        }
        if ((dirtyFlags & 0x60200000L) != 0L) {
            TextViewBindingAdapter.setText(this.campaignText, campaignValue);
        }
        if ((dirtyFlags & 0x60800000L) != 0L) {
            // The hidden flag and the progress come from the same integer. Zero or null sets the
            // hidden flag and a progress of 0.
            ViewUtils.setHidden(this.progressIndicator, progressHidden);
            this.progressIndicator.setProgress(progressValue);
        }
        if ((dirtyFlags & 0x60000200L) != 0L) {
            // serverText and wifiText receive the raw string through ViewUtils.setHtmlText, unlike
            // remoteText, whose markup is parsed within this method.
            ViewUtils.setHtmlText(this.serverText, serverValue);
        }
        if ((dirtyFlags & 0x60040000L) != 0L) {
            ViewUtils.setHtmlText(this.wifiText, wifiValue);
        }
        if ((dirtyFlags & 0x60000400L) != 0L) {
            TextViewBindingAdapter.setText(this.storageText, storageValue);
        }
        if ((dirtyFlags & 0x60100000L) != 0L) {
            // One boolean drives both calls, setVisible on the banner and setHidden on the scroll
            // container, so they swap together.
            ViewUtils.setVisible(this.bannerLayout, bannerVisible);
            ViewUtils.setHidden(this.scrollContainer, bannerVisible);
        }
        if ((dirtyFlags & 0x60020000L) != 0L) {
            TextViewBindingAdapter.setText(this.remoteText, remoteValue);
        }
        if ((dirtyFlags & 0x68000000L) != 0L) {
            TextViewBindingAdapter.setText(this.timestampText, timestampValue);
        }
        if ((dirtyFlags & 0x62000000L) != 0L) {
            TextViewBindingAdapter.setText(this.adminText, adminValue);
        }
        if ((dirtyFlags & 0x60000008L) != 0L) {
            TextViewBindingAdapter.setText(this.detailText, detailValue);
        }
        if ((dirtyFlags & 0x60000020L) != 0L) {
            TextViewBindingAdapter.setText(this.subtitleDetailText, subtitleDetailValue);
        }
        // footerVisible is written whenever the footer mask matched, even when it was forced false
        // above.
        if (footerChanged) {
            ViewUtils.setVisible(this.footerLayout, footerVisible);
        }
        if ((dirtyFlags & 0x60000004L) != 0L) {
            TextViewBindingAdapter.setText(this.uptimeText, uptimeValue);
        }
        if ((dirtyFlags & 0x60004000L) != 0L) {
            TextViewBindingAdapter.setText(this.connectionText, connectionValue);
        }
        if ((dirtyFlags & 0x60000040L) != 0L) {
            TextViewBindingAdapter.setText(this.subtitleText, subtitleValue);
        }
        if ((dirtyFlags & 0x60000100L) != 0L) {
            // The color from slot 8. A null or missing value arrives as 0.
            this.subtitleText.setTextColor(subtitleColorValue);
        }
    }
}
