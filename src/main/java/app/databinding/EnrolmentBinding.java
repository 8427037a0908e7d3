/*
 * Holds references to a layout's views as public final fields, plus the EnrolmentActivity variable
 * that is set through the abstract setActivity. A subclass resolves the views and passes them to
 * the one constructor, which only assigns them. No field is read or changed here afterwards.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import net.pelrevex.display4.activities.EnrolmentActivity;

public abstract class EnrolmentBinding extends ViewDataBinding {
  /**
   * Every view field is final and assigned once in the constructor, so the references cannot be
   * swapped later, though the views themselves stay mutable.
   */
  public final AppBarLayout appBarLayout;

  public final MaterialButton buttonAssign;

  public final MaterialButton buttonForgotten;

  public final MaterialButton buttonScanQR;

  public final MaterialButton buttonUnassign;

  public final MaterialButton buttonValidate;

  public final TextInputEditText code;

  public final NestedScrollView enrolmentScrollView;

  public final LinearLayout idEmpty;

  public final LinearLayout idTitleRight;

  public final MaterialTextView idTitleText;

  public final TextView labelFixture;

  public final TextView labelSKU;

  public final LinearLayout linearLayout1;

  public final LinearLayout linearLayout2;

  public final LinearLayout linearLayout3;

  public final LinearLayout linearLayout4;

  public final ListView listPosition;

  public final LinearLayout llNsdSearching;

  public final TextInputEditText name;

  public final TextInputLayout nameLayout;

  public final FrameLayout progressOverlay;

  /**
   * This rootView is a LinearLayout found by the id root_view at slot 3 in EnrolmentBindingImpl;
   * it is not the layout root, which there is the FrameLayout rootFrame.
   */
  public final LinearLayout rootView;

  public final MaterialAutoCompleteTextView spinnerFixture;

  public final TextInputLayout spinnerFixtureLayout;

  public final MaterialAutoCompleteTextView spinnerSKU;

  public final TextInputLayout spinnerSKULayout;

  public final MaterialToolbar titleBar;

  public final TextView tvNsdSearching;

  public final TextView tvRow0First;

  public final TextView tvRow0Second;

  public final TextView tvRow1First;

  public final TextView tvRow1Second;

  /**
   * Set only through setActivity; in EnrolmentBindingImpl that call stores the value without
   * marking anything dirty, so nothing is rebound when it changes.
   */
  protected EnrolmentActivity activity;

  /**
   * Parameters follow the alphabetical order of the field names, not the order of views in the
   * layout, so a caller must pass them in exactly this sequence. Several neighbours share a type,
   * such as the five MaterialButton and the two TextInputEditText parameters. Swapping two of
   * those still compiles but wires the wrong view to the field.
   */
  protected EnrolmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBarLayout, MaterialButton buttonAssign, MaterialButton buttonForgotten,
      MaterialButton buttonScanQR, MaterialButton buttonUnassign, MaterialButton buttonValidate,
      TextInputEditText code, NestedScrollView enrolmentScrollView, LinearLayout idEmpty,
      LinearLayout idTitleRight, MaterialTextView idTitleText, TextView labelFixture,
      TextView labelSKU, LinearLayout linearLayout1, LinearLayout linearLayout2,
      LinearLayout linearLayout3, LinearLayout linearLayout4, ListView listPosition,
      LinearLayout llNsdSearching, TextInputEditText name, TextInputLayout nameLayout,
      FrameLayout progressOverlay, LinearLayout rootView,
      MaterialAutoCompleteTextView spinnerFixture, TextInputLayout spinnerFixtureLayout,
      MaterialAutoCompleteTextView spinnerSKU, TextInputLayout spinnerSKULayout,
      MaterialToolbar titleBar, TextView tvNsdSearching, TextView tvRow0First,
      TextView tvRow0Second, TextView tvRow1First, TextView tvRow1Second) {
    // _localFieldCount is the number of observable fields the binding tracks; EnrolmentBindingImpl
    // passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.appBarLayout = appBarLayout;
    this.buttonAssign = buttonAssign;
    this.buttonForgotten = buttonForgotten;
    this.buttonScanQR = buttonScanQR;
    this.buttonUnassign = buttonUnassign;
    this.buttonValidate = buttonValidate;
    this.code = code;
    this.enrolmentScrollView = enrolmentScrollView;
    this.idEmpty = idEmpty;
    this.idTitleRight = idTitleRight;
    this.idTitleText = idTitleText;
    this.labelFixture = labelFixture;
    this.labelSKU = labelSKU;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.linearLayout3 = linearLayout3;
    this.linearLayout4 = linearLayout4;
    this.listPosition = listPosition;
    this.llNsdSearching = llNsdSearching;
    this.name = name;
    this.nameLayout = nameLayout;
    this.progressOverlay = progressOverlay;
    this.rootView = rootView;
    this.spinnerFixture = spinnerFixture;
    this.spinnerFixtureLayout = spinnerFixtureLayout;
    this.spinnerSKU = spinnerSKU;
    this.spinnerSKULayout = spinnerSKULayout;
    this.titleBar = titleBar;
    this.tvNsdSearching = tvNsdSearching;
    this.tvRow0First = tvRow0First;
    this.tvRow0Second = tvRow0Second;
    this.tvRow1First = tvRow1First;
    this.tvRow1Second = tvRow1Second;
  }

  /**
   * Declared abstract so the concrete binding chooses how the variable is stored; setVariable with
   * id 5 in EnrolmentBindingImpl also routes here.
   */
  public abstract void setActivity(EnrolmentActivity activity);
}
