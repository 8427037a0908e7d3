/*
 * Holds the single ComposeView of a data-bound layout as a public final field, leaving all binding
 * logic to a concrete subclass such as ComposeContainerBindingImpl.
 */
package app.databinding;

import android.view.View;

import androidx.compose.ui.platform.ComposeView;
import androidx.databinding.ViewDataBinding;

public abstract class ComposeContainerBinding extends ViewDataBinding {
  public final ComposeView composeView;

  protected ComposeContainerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ComposeView composeView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.composeView = composeView;
  }
}
