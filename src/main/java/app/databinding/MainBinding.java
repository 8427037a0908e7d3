/*
 * Declares the twelve view references and two variables, MainActivity and MainViewModel, of a
 * data-bound layout. The constructor only assigns the views, and the abstract setters leave
 * storing and rebinding to a concrete subclass.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.textview.MaterialTextView;

import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.activities.MainViewModel;

public abstract class MainBinding extends ViewDataBinding {
  public final AppBarLayout appBarLayout;

  public final ImageButton buttonBack;

  public final MaterialButton buttonPrimary;

  public final MaterialDivider divider;

  public final ImageButton buttonSecondary;

  public final MaterialTextView titleText;

  public final AppCompatImageView iconFirst;

  public final AppCompatImageView iconSecond;

  public final MaterialCardView cardView;

  public final LinearLayout linearLayout;

  public final MaterialToolbar toolbar;

  public final MaterialTextView subtitleText;

  /**
   * Both variables are protected and written only by subclass code; nothing in this class reads
   * them.
   */
  protected MainActivity activity;

  protected MainViewModel viewModel;

  /**
   * Parameter order is fixed and not alphabetical, with divider placed between buttonPrimary and
   * buttonSecondary. The pairs titleText and subtitleText, iconFirst and iconSecond, and
   * buttonBack and buttonSecondary share types, so swapping either member of a pair in a call
   * compiles but binds the wrong view.
   */
  protected MainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBarLayout, ImageButton buttonBack, MaterialButton buttonPrimary,
      MaterialDivider divider, ImageButton buttonSecondary, MaterialTextView titleText,
      AppCompatImageView iconFirst, AppCompatImageView iconSecond, MaterialCardView cardView,
      LinearLayout linearLayout, MaterialToolbar toolbar, MaterialTextView subtitleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBarLayout = appBarLayout;
    this.buttonBack = buttonBack;
    this.buttonPrimary = buttonPrimary;
    this.divider = divider;
    this.buttonSecondary = buttonSecondary;
    this.titleText = titleText;
    this.iconFirst = iconFirst;
    this.iconSecond = iconSecond;
    this.cardView = cardView;
    this.linearLayout = linearLayout;
    this.toolbar = toolbar;
    this.subtitleText = subtitleText;
  }

  public abstract void setActivity(MainActivity activity);

  /**
   * Has no body here; a subclass defines whether setting the view model triggers a rebind.
   */
  public abstract void setViewModel(MainViewModel viewModel);
}
