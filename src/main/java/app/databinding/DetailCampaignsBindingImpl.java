/*
 * Wires the toolbar's click to the bound activity. The constructor builds one listener and sets
 * dirty bit 0x2, and executeBindings attaches that listener when bit 0x2 is set. onClick, the
 * ClickHandler callback, calls onTitleTapped on whichever activity is set at that moment, so
 * setActivity never has to replace the listener.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.pelrevex.display4.R;
import net.pelrevex.display4.activities.DetailCampaignsActivity;

import app.callback.BindingClickListener;

public class DetailCampaignsBindingImpl extends DetailCampaignsBinding implements BindingClickListener.ClickHandler {
  private static final SparseIntArray sViewsWithIds;

  private final View.OnClickListener toolbarClickListener;

  private final CoordinatorLayout coordinatorLayout;

  private long dirtyFlags = -1L;

  static {
    sViewsWithIds = new SparseIntArray();
    // Only the accordion is found by id, at slot 2; the root and the toolbar in slots 0 and 1 come
    // from the layout's binding tags.
    sViewsWithIds.put(R.id.accordion, 2);
  }

  public DetailCampaignsBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private DetailCampaignsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0, (net.pelrevex.display4.ui.AccordionLayout) bindings[2], (com.google.android.material.appbar.MaterialToolbar) bindings[1]);
    this.coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
    this.coordinatorLayout.setTag(null);
    this.toolbar.setTag(null);
    setRootTag(root);
    // Built once, with this binding as its handler and id 1; onClick does not read that id.
    this.toolbarClickListener = new BindingClickListener(this, 1);
    markDirty();
  }

  @Override
  public void setActivity(DetailCampaignsActivity Activity) {
    this.activity = Activity;
    synchronized(this) {
      // Bit 0x1 only makes hasPendingBindings true until the next pass; executeBindings tests bit
      // 0x2 alone, so no view changes here.
      this.dirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(5);
    super.requestRebind();
  }

  public void markDirty() {
    synchronized(this) {
      // Assigns rather than ORs, so a pending 0x1 from setActivity is replaced by 0x2, which
      // re-attaches the listener on the next pass.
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
    // 5 is the activity, as notified by setActivity.
    if (variableId == 5) {
      setActivity((DetailCampaignsActivity) variable);
      return true;
    }
    return false;
  }

  @Override
  public final void onClick(int p1, View argv0) {
    // Copying the field first means a concurrent setActivity(null) cannot clear it between the
    // check and the call; with no activity set, the tap is ignored.
    DetailCampaignsActivity activity = this.activity;
    if (activity != null) {
      activity.onTitleTapped();
    }
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    if ((dirtyFlags & 0x2L) != 0) {
      this.toolbar.setOnClickListener(this.toolbarClickListener);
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

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
