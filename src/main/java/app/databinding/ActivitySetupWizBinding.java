/*
 * Holds direct references to the views of the setup wizard layout, plus five values the layout can
 * bind: title, subtitle, message, button text and the SetupWizActivity. A caller gets an instance
 * through either inflate method, which inflates R.layout.activity_setupwiz without a parent and
 * returns the concrete binding cast to this type. The constructor takes every view as a parameter
 * and stores it in a public final field, so the references stay fixed for the life of the binding.
 * The five values can be changed only through the abstract setters, and their effect on the views
 * depends on the subclass.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import net.pelrevex.display4.R;
import net.pelrevex.display4.activities.SetupWizActivity;

public abstract class ActivitySetupWizBinding extends ViewDataBinding {

    /**
     * The view fields are final and are set once in the constructor, so callers read them directly
     * with no lookup by id.
     */
    public final AppBarLayout appBar;
    /**
     * layout1 and layout2 are plain LinearLayout references, separate from the numbered option
     * layouts; like every view field, each is null only if the caller passed null for it.
     */
    public final LinearLayout layout1;
    public final LinearLayout layout2;
    /**
     * There are 44 option buttons, numbered 1 to 44. They are declared in text order (1, 10, 11
     * ... 19, 2, 20 ...), but each is assigned by name, so this order has no effect on which view
     * lands in which field.
     */
    public final MaterialButton optionButton1;
    public final MaterialButton optionButton10;
    public final MaterialButton optionButton11;
    public final MaterialButton optionButton12;
    public final MaterialButton optionButton13;
    public final MaterialButton optionButton14;
    public final MaterialButton optionButton15;
    public final MaterialButton optionButton16;
    public final MaterialButton optionButton17;
    public final MaterialButton optionButton18;
    public final MaterialButton optionButton19;
    public final MaterialButton optionButton2;
    public final MaterialButton optionButton20;
    public final MaterialButton optionButton21;
    public final MaterialButton optionButton22;
    public final MaterialButton optionButton23;
    public final MaterialButton optionButton24;
    public final MaterialButton optionButton25;
    public final MaterialButton optionButton26;
    public final MaterialButton optionButton27;
    public final MaterialButton optionButton28;
    public final MaterialButton optionButton29;
    public final MaterialButton optionButton3;
    public final MaterialButton optionButton30;
    public final MaterialButton optionButton31;
    public final MaterialButton optionButton32;
    public final MaterialButton optionButton33;
    public final MaterialButton optionButton34;
    public final MaterialButton optionButton35;
    public final MaterialButton optionButton36;
    public final MaterialButton optionButton37;
    public final MaterialButton optionButton38;
    public final MaterialButton optionButton39;
    public final MaterialButton optionButton4;
    public final MaterialButton optionButton40;
    public final MaterialButton optionButton41;
    public final MaterialButton optionButton42;
    public final MaterialButton optionButton43;
    public final MaterialButton optionButton44;
    public final MaterialButton optionButton5;
    public final MaterialButton optionButton6;
    public final MaterialButton optionButton7;
    public final MaterialButton optionButton8;
    public final MaterialButton optionButton9;
    /**
     * The 22 option layouts follow the same naming and assignment rule as the buttons:
     * optionLayout7 always receives the constructor's optionLayout7 argument, whatever its place
     * in this list.
     */
    public final LinearLayout optionLayout1;
    public final LinearLayout optionLayout10;
    public final LinearLayout optionLayout11;
    public final LinearLayout optionLayout12;
    public final LinearLayout optionLayout13;
    public final LinearLayout optionLayout14;
    public final LinearLayout optionLayout15;
    public final LinearLayout optionLayout16;
    public final LinearLayout optionLayout17;
    public final LinearLayout optionLayout18;
    public final LinearLayout optionLayout19;
    public final LinearLayout optionLayout2;
    public final LinearLayout optionLayout20;
    public final LinearLayout optionLayout21;
    public final LinearLayout optionLayout22;
    public final LinearLayout optionLayout3;
    public final LinearLayout optionLayout4;
    public final LinearLayout optionLayout5;
    public final LinearLayout optionLayout6;
    public final LinearLayout optionLayout7;
    public final LinearLayout optionLayout8;
    public final LinearLayout optionLayout9;
    public final CoordinatorLayout rootLayout;
    public final MaterialTextView headerText;
    public final MaterialToolbar toolbar;
    /**
     * The bound values are protected, so only subclasses and classes in this package can read
     * them; other code changes them through the setters below.
     */
    protected String title;
    protected String subtitle;
    protected String message;
    protected String buttonText;
    protected SetupWizActivity activity;

    /**
     * Parameters arrive in numeric order (optionButton1 to optionButton44, then optionLayout1 to
     * optionLayout22), unlike the field list. Swapping two arguments of the same type still
     * compiles but wires the wrong view to a field, so any caller must keep this exact order.
     */
    protected ActivitySetupWizBinding(Object _bindingComponent, View _root, int _localFieldCount
        , AppBarLayout appBar, LinearLayout layout1, LinearLayout layout2, MaterialButton optionButton1
        , MaterialButton optionButton2, MaterialButton optionButton3, MaterialButton optionButton4
        , MaterialButton optionButton5, MaterialButton optionButton6, MaterialButton optionButton7
        , MaterialButton optionButton8, MaterialButton optionButton9, MaterialButton optionButton10
        , MaterialButton optionButton11, MaterialButton optionButton12, MaterialButton optionButton13
        , MaterialButton optionButton14, MaterialButton optionButton15, MaterialButton optionButton16
        , MaterialButton optionButton17, MaterialButton optionButton18, MaterialButton optionButton19
        , MaterialButton optionButton20, MaterialButton optionButton21, MaterialButton optionButton22
        , MaterialButton optionButton23, MaterialButton optionButton24, MaterialButton optionButton25
        , MaterialButton optionButton26, MaterialButton optionButton27, MaterialButton optionButton28
        , MaterialButton optionButton29, MaterialButton optionButton30, MaterialButton optionButton31
        , MaterialButton optionButton32, MaterialButton optionButton33, MaterialButton optionButton34
        , MaterialButton optionButton35, MaterialButton optionButton36, MaterialButton optionButton37
        , MaterialButton optionButton38, MaterialButton optionButton39, MaterialButton optionButton40
        , MaterialButton optionButton41, MaterialButton optionButton42, MaterialButton optionButton43
        , MaterialButton optionButton44, LinearLayout optionLayout1, LinearLayout optionLayout2
        , LinearLayout optionLayout3, LinearLayout optionLayout4, LinearLayout optionLayout5
        , LinearLayout optionLayout6, LinearLayout optionLayout7, LinearLayout optionLayout8
        , LinearLayout optionLayout9, LinearLayout optionLayout10, LinearLayout optionLayout11
        , LinearLayout optionLayout12, LinearLayout optionLayout13, LinearLayout optionLayout14
        , LinearLayout optionLayout15, LinearLayout optionLayout16, LinearLayout optionLayout17
        , LinearLayout optionLayout18, LinearLayout optionLayout19, LinearLayout optionLayout20
        , LinearLayout optionLayout21, LinearLayout optionLayout22, CoordinatorLayout rootLayout
        , MaterialTextView headerText, MaterialToolbar toolbar) {
        // ViewDataBinding receives the binding component, the root view and the count of observed
        // local fields before any view field is set, because Java requires the superclass call
        // first.
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.layout1 = layout1;
        this.layout2 = layout2;
        this.optionButton1 = optionButton1;
        this.optionButton2 = optionButton2;
        this.optionButton3 = optionButton3;
        this.optionButton4 = optionButton4;
        this.optionButton5 = optionButton5;
        this.optionButton6 = optionButton6;
        this.optionButton7 = optionButton7;
        this.optionButton8 = optionButton8;
        this.optionButton9 = optionButton9;
        this.optionButton10 = optionButton10;
        this.optionButton11 = optionButton11;
        this.optionButton12 = optionButton12;
        this.optionButton13 = optionButton13;
        this.optionButton14 = optionButton14;
        this.optionButton15 = optionButton15;
        this.optionButton16 = optionButton16;
        this.optionButton17 = optionButton17;
        this.optionButton18 = optionButton18;
        this.optionButton19 = optionButton19;
        this.optionButton20 = optionButton20;
        this.optionButton21 = optionButton21;
        this.optionButton22 = optionButton22;
        this.optionButton23 = optionButton23;
        this.optionButton24 = optionButton24;
        this.optionButton25 = optionButton25;
        this.optionButton26 = optionButton26;
        this.optionButton27 = optionButton27;
        this.optionButton28 = optionButton28;
        this.optionButton29 = optionButton29;
        this.optionButton30 = optionButton30;
        this.optionButton31 = optionButton31;
        this.optionButton32 = optionButton32;
        this.optionButton33 = optionButton33;
        this.optionButton34 = optionButton34;
        this.optionButton35 = optionButton35;
        this.optionButton36 = optionButton36;
        this.optionButton37 = optionButton37;
        this.optionButton38 = optionButton38;
        this.optionButton39 = optionButton39;
        this.optionButton40 = optionButton40;
        this.optionButton41 = optionButton41;
        this.optionButton42 = optionButton42;
        this.optionButton43 = optionButton43;
        this.optionButton44 = optionButton44;
        this.optionLayout1 = optionLayout1;
        this.optionLayout2 = optionLayout2;
        this.optionLayout3 = optionLayout3;
        this.optionLayout4 = optionLayout4;
        this.optionLayout5 = optionLayout5;
        this.optionLayout6 = optionLayout6;
        this.optionLayout7 = optionLayout7;
        this.optionLayout8 = optionLayout8;
        this.optionLayout9 = optionLayout9;
        this.optionLayout10 = optionLayout10;
        this.optionLayout11 = optionLayout11;
        this.optionLayout12 = optionLayout12;
        this.optionLayout13 = optionLayout13;
        this.optionLayout14 = optionLayout14;
        this.optionLayout15 = optionLayout15;
        this.optionLayout16 = optionLayout16;
        this.optionLayout17 = optionLayout17;
        this.optionLayout18 = optionLayout18;
        this.optionLayout19 = optionLayout19;
        this.optionLayout20 = optionLayout20;
        this.optionLayout21 = optionLayout21;
        this.optionLayout22 = optionLayout22;
        this.rootLayout = rootLayout;
        this.headerText = headerText;
        this.toolbar = toolbar;
    }

    /**
     * This shortcut passes the default component to the two-argument inflate.
     */
    public static ActivitySetupWizBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Passing null as parent and false for attach means the returned root is not placed in any
     * view hierarchy, so the caller must attach it, for example as the activity's content view.
     * The cast holds only if the layout resolves to a subclass of this binding; otherwise it
     * throws ClassCastException.
     */
    public static ActivitySetupWizBinding inflate(LayoutInflater inflater, Object component) {
        return (ActivitySetupWizBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_setupwiz, null, false, component);
    }

    /**
     * Each setter is abstract, so every concrete subclass decides whether setting a value also
     * refreshes the views; nothing in this class stores the argument.
     */
    public abstract void setTitle(String title);

    public abstract void setSubtitle(String subtitle);

    public abstract void setMessage(String message);

    public abstract void setButtonText(String buttonText);

    /**
     * Unlike the four string values, this setter takes the SetupWizActivity object itself, and it
     * is stored in the protected activity field only if the subclass does so.
     */
    public abstract void setActivity(SetupWizActivity activity);

}
