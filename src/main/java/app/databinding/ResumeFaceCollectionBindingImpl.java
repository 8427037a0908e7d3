/*
 * Binds a layout rooted in a CoordinatorLayout whose four child views are found by id. It sets no
 * view properties, so invalidateAll only flags bit 0x2 and requests a rebind, and executeBindings
 * only clears the flags. setActivity, and setVariable with id 5, just store the activity.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.pelrevex.display4.R;
import net.pelrevex.display4.activities.ResumeFaceCollectionActivity;

public class ResumeFaceCollectionBindingImpl extends ResumeFaceCollectionBinding {
  private static final SparseIntArray sViewsWithIds;

  private final CoordinatorLayout coordinatorLayout;

  private long dirtyFlags = -1L;

  static {
    sViewsWithIds = new SparseIntArray();
    // Slots 1 to 4 follow the ids. Slot 0, the CoordinatorLayout root, is not listed and comes
    // from its binding tag, and mapBindings is given a size of 5 to hold slots 0 to 4.
    sViewsWithIds.put(R.id.titleBar, 1);
    sViewsWithIds.put(R.id.textViewSync, 2);
    sViewsWithIds.put(R.id.textNoViewSync, 3);
    sViewsWithIds.put(R.id.recyclerViewFaces, 4);
  }

  public ResumeFaceCollectionBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
  }

  private ResumeFaceCollectionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots are passed in descending order, 4 to 1, to match the superclass parameter order:
    // recyclerViewFaces, textNoViewSync, textViewSync, titleBar.
    super(bindingComponent, root, 0, (androidx.recyclerview.widget.RecyclerView) bindings[4], (com.google.android.material.textview.MaterialTextView) bindings[3], (com.google.android.material.textview.MaterialTextView) bindings[2], (com.google.android.material.appbar.MaterialToolbar) bindings[1]);
    this.coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
    this.coordinatorLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void setActivity(ResumeFaceCollectionActivity Activity) {
    // No dirty bit is set here, so replacing the activity leaves hasPendingBindings unchanged.
    this.activity = Activity;
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      this.dirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      this.dirtyFlags = 0;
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
  public boolean setVariable(int variableId, Object variable) {
    // 5 is the activity.
    if (variableId == 5) {
      setActivity((ResumeFaceCollectionActivity) variable);
      return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
