/*
 * Exposes the accordion and toolbar views of a data-bound layout and holds the
 * DetailCampaignsActivity variable. Subclasses store that variable through setActivity and read it
 * when the toolbar click is handled.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;

import net.pelrevex.display4.activities.DetailCampaignsActivity;
import net.pelrevex.display4.ui.AccordionLayout;

public abstract class DetailCampaignsBinding extends ViewDataBinding {
  public final AccordionLayout accordion;

  public final MaterialToolbar toolbar;

  protected DetailCampaignsActivity activity;

  protected DetailCampaignsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AccordionLayout accordion, MaterialToolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.accordion = accordion;
    this.toolbar = toolbar;
  }

  public abstract void setActivity(DetailCampaignsActivity activity);
}
