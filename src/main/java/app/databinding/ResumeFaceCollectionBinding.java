/*
 * Holds a RecyclerView, two MaterialTextViews and a MaterialToolbar from a data-bound layout, plus
 * the ResumeFaceCollectionActivity variable that a subclass stores through setActivity.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textview.MaterialTextView;

import net.pelrevex.display4.activities.ResumeFaceCollectionActivity;

public abstract class ResumeFaceCollectionBinding extends ViewDataBinding {
  public final RecyclerView recyclerViewFaces;

  public final MaterialTextView textNoViewSync;

  public final MaterialTextView textViewSync;

  public final MaterialToolbar titleBar;

  protected ResumeFaceCollectionActivity activity;

  /**
   * textNoViewSync and textViewSync are both MaterialTextView and adjacent, so swapping them
   * compiles but binds each field to the other's view; ResumeFaceCollectionBindingImpl passes
   * slots 3 and 2 in that order.
   */
  protected ResumeFaceCollectionBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView recyclerViewFaces, MaterialTextView textNoViewSync,
      MaterialTextView textViewSync, MaterialToolbar titleBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerViewFaces = recyclerViewFaces;
    this.textNoViewSync = textNoViewSync;
    this.textViewSync = textViewSync;
    this.titleBar = titleBar;
  }

  public abstract void setActivity(ResumeFaceCollectionActivity activity);
}
