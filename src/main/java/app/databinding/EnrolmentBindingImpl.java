/*
 * Binds the enrolment layout. It resolves 36 views through mapBindings, hands 33 of them to
 * EnrolmentBinding and keeps the root FrameLayout and two AppCompatImageView icons for itself. Its
 * only binding work is choosing each icon's drawable from DeviceFacade.isChromebook(). That
 * happens whenever bit 0x2 is dirty, which markDirty sets at construction and on invalidateAll.
 * setActivity stores the activity without marking a rebind.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;

import app.network.DeviceFacade;

import net.pelrevex.display4.R;
import net.pelrevex.display4.activities.EnrolmentActivity;

public class EnrolmentBindingImpl extends EnrolmentBinding {
  private static final SparseIntArray sViewsWithIds;

  private final AppCompatImageView platformIconFirst;

  private final AppCompatImageView platformIconSecond;

  private final FrameLayout rootFrame;

  private long dirtyFlags = -1L;

  static {
    // Maps each view id to its slot in the bindings array, covering slots 3 to 35. Slots 0 to 2
    // are absent here, so the root frame and the two icons come from the layout's binding tags
    // instead.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.root_view, 3);
    sViewsWithIds.put(R.id.appBarLayout, 4);
    sViewsWithIds.put(R.id.titleBar, 5);
    sViewsWithIds.put(R.id.id_title_text, 6);
    sViewsWithIds.put(R.id.id_empty, 7);
    sViewsWithIds.put(R.id.id_title_right, 8);
    sViewsWithIds.put(R.id.enrolmentScrollView, 9);
    sViewsWithIds.put(R.id.linearLayout1, 10);
    sViewsWithIds.put(R.id.code, 11);
    sViewsWithIds.put(R.id.llNsdSearching, 12);
    sViewsWithIds.put(R.id.tvNsdSearching, 13);
    sViewsWithIds.put(R.id.linearLayout2, 14);
    sViewsWithIds.put(R.id.buttonValidate, 15);
    sViewsWithIds.put(R.id.buttonScanQR, 16);
    sViewsWithIds.put(R.id.buttonForgotten, 17);
    sViewsWithIds.put(R.id.linearLayout3, 18);
    sViewsWithIds.put(R.id.tvRow0First, 19);
    sViewsWithIds.put(R.id.tvRow0Second, 20);
    sViewsWithIds.put(R.id.tvRow1First, 21);
    sViewsWithIds.put(R.id.tvRow1Second, 22);
    sViewsWithIds.put(R.id.labelFixture, 23);
    sViewsWithIds.put(R.id.spinnerFixtureLayout, 24);
    sViewsWithIds.put(R.id.spinnerFixture, 25);
    sViewsWithIds.put(R.id.listPosition, 26);
    sViewsWithIds.put(R.id.labelSKU, 27);
    sViewsWithIds.put(R.id.spinnerSKULayout, 28);
    sViewsWithIds.put(R.id.spinnerSKU, 29);
    sViewsWithIds.put(R.id.nameLayout, 30);
    sViewsWithIds.put(R.id.name, 31);
    sViewsWithIds.put(R.id.linearLayout4, 32);
    sViewsWithIds.put(R.id.buttonAssign, 33);
    sViewsWithIds.put(R.id.buttonUnassign, 34);
    sViewsWithIds.put(R.id.progressOverlay, 35);
  }

  public EnrolmentBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 36 is the array size and must cover slots 0 through 35, all of which the constructor reads.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 36, null, sViewsWithIds));
  }

  private EnrolmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Arguments are picked by slot to match EnrolmentBinding's parameter order; for example,
    // buttonAssign is slot 33 and buttonForgotten is slot 17. If a slot holds a view of another
    // type, the cast throws ClassCastException; if the types match, the wrong view is bound
    // silently.
    super(bindingComponent, root, 0, (com.google.android.material.appbar.AppBarLayout) bindings[4], (com.google.android.material.button.MaterialButton) bindings[33], (com.google.android.material.button.MaterialButton) bindings[17], (com.google.android.material.button.MaterialButton) bindings[16], (com.google.android.material.button.MaterialButton) bindings[34], (com.google.android.material.button.MaterialButton) bindings[15], (com.google.android.material.textfield.TextInputEditText) bindings[11], (androidx.core.widget.NestedScrollView) bindings[9], (android.widget.LinearLayout) bindings[7], (android.widget.LinearLayout) bindings[8], (com.google.android.material.textview.MaterialTextView) bindings[6], (android.widget.TextView) bindings[23], (android.widget.TextView) bindings[27], (android.widget.LinearLayout) bindings[10], (android.widget.LinearLayout) bindings[14], (android.widget.LinearLayout) bindings[18], (android.widget.LinearLayout) bindings[32], (android.widget.ListView) bindings[26], (android.widget.LinearLayout) bindings[12], (com.google.android.material.textfield.TextInputEditText) bindings[31], (com.google.android.material.textfield.TextInputLayout) bindings[30], (android.widget.FrameLayout) bindings[35], (android.widget.LinearLayout) bindings[3], (com.google.android.material.textfield.MaterialAutoCompleteTextView) bindings[25], (com.google.android.material.textfield.TextInputLayout) bindings[24], (com.google.android.material.textfield.MaterialAutoCompleteTextView) bindings[29], (com.google.android.material.textfield.TextInputLayout) bindings[28], (com.google.android.material.appbar.MaterialToolbar) bindings[5], (android.widget.TextView) bindings[13], (android.widget.TextView) bindings[19], (android.widget.TextView) bindings[20], (android.widget.TextView) bindings[21], (android.widget.TextView) bindings[22]);
    this.rootFrame = (android.widget.FrameLayout) bindings[0];
    // setTag(null) removes the binding tag that let mapBindings find this view.
    this.rootFrame.setTag(null);
    this.platformIconFirst = (androidx.appcompat.widget.AppCompatImageView) bindings[1];
    this.platformIconFirst.setTag(null);
    this.platformIconSecond = (androidx.appcompat.widget.AppCompatImageView) bindings[2];
    this.platformIconSecond.setTag(null);
    // Stores this binding on the root view so it can be looked up from that view later.
    setRootTag(root);
    markDirty();
  }

  @Override
  public void setActivity(EnrolmentActivity Activity) {
    // Only stores the reference: no dirty bit is set and no rebind is requested, and
    // executeBindings never reads it.
    this.activity = Activity;
  }

  public void markDirty() {
    synchronized(this) {
      // Assigns 0x2 rather than ORing, replacing whatever bits were pending, including the
      // all-ones starting value.
      this.dirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public void invalidateAll() {
    markDirty();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // 5 is the activity, as set by setActivity.
    if (variableId == 5) {
      setActivity((EnrolmentActivity) variable);
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Copy and clear under the lock, so a markDirty arriving during this pass sets fresh bits
      // and schedules another pass instead of being wiped.
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    if ((dirtyFlags & 0x2L) != 0) {
      // one flag bit per icon records which drawable gets chosen
      if (DeviceFacade.isChromebook()) {
          dirtyFlags |= 0x28L;
      }
      else {
          dirtyFlags |= 0x14L;
      }
    }
    if ((dirtyFlags & 0x2L) != 0) {
      // With isChromebook() true, both icons get R.drawable.chrome_os; otherwise both get
      // R.drawable.phone_iphone. Each drawable is loaded with the icon's own context through
      // AppCompatResources, which also resolves vector drawables on older platforms.
      ImageViewBindingAdapter.setImageDrawable(this.platformIconFirst, DeviceFacade.isChromebook()
          ? AppCompatResources.getDrawable(this.platformIconFirst.getContext(), R.drawable.chrome_os)
          : AppCompatResources.getDrawable(this.platformIconFirst.getContext(), R.drawable.phone_iphone));
      ImageViewBindingAdapter.setImageDrawable(this.platformIconSecond, DeviceFacade.isChromebook()
          ? AppCompatResources.getDrawable(this.platformIconSecond.getContext(), R.drawable.chrome_os)
          : AppCompatResources.getDrawable(this.platformIconSecond.getContext(), R.drawable.phone_iphone));
    }
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // True from construction until the first executeBindings clears the flags, and again after
      // each markDirty.
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered (local field count 0), so there is never a change to
    // react to.
    return false;
  }
}
