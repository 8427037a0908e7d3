package net.pelrevex.display4.activities;

import download.DownloadResult;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.base.BaseActivity;
import app.databinding.EnrolmentBinding;
import app.device.DeviceConfig;

import com.google.gson.Gson;
import com.elrilia.networkbroadcast.CommandTCP;
import com.elrilia.networkbroadcast.MessageTCP;
import java.util.Enumeration;
import java.util.List;
import net.pelrevex.display4.R;
import net.pelrevex.display4.data.InformationDevice;
import net.pelrevex.display4.data.PreferencesFixture;
import net.pelrevex.display4.data.PreferencesLocation;

import logging.Logger;

public class EnrolmentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, Runnable {

    private EnrolmentBinding views;
    private DeviceAdapter deviceAdapter = new DeviceAdapter();
    private FixtureAdapter fixtureAdapter;
    private boolean busy = false;
    private String enrolmentCode = null;
    private PreferencesLocation location = null;

    private static void dismissDialog(AlertDialog dialog, DialogInterface action, int param) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissDialogAndOpenCapture(AlertDialog dialog, DialogInterface action, int param) {
        try {
            dialog.dismiss();
            Intent intent = new Intent(dialog.getContext(), CaptureActivity.class);
            // The dialog's context starts the activity, and the flags clear the existing task
            // first.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            dialog.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // While busy, back cancels the current step instead of leaving the screen.
        if (busy) {
            resetState();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TASK with NEW_TASK empties the back stack, so back from the new screen cannot
            // return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void onBackButtonClick(View view) {
        onBackPressed();
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            scrollFocusedIntoView();
        }
    }

    private void onSelectionFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            scrollFocusedIntoView();
        }
    }

    private void onFixtureItemClick(AdapterView<?> list, View view, int pos, long id) {
        try {
            if (this.location != null) {
                if (this.fixtureAdapter != null) {
                    this.fixtureAdapter.setSelectedPosition(pos);
                }
                String description = list.getItemAtPosition(pos).toString();
                Enumeration<PreferencesFixture> fixtures = this.location.fixtures.elements();
                while (fixtures.hasMoreElements()) {
                    PreferencesFixture fixture = fixtures.nextElement();
                    // A fixture is matched only by its display text "name (code)", so the list
                    // items must be built in that same format. If two fixtures render alike, the
                    // first one enumerated wins, and if none match, nothing is updated.
                    if (description.compareTo(fixture.name + " (" + fixture.code + ")") == 0) {
                        updateFixture(fixture, 0);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DownloadResult handleInfoMessage(MessageTCP broadcast) {
        try {
            if (broadcast.getCommand() == CommandTCP.INFO) {
                InformationDevice info = null;
                if (broadcast.getClassObject() != null) {
                    info = new Gson().fromJson(broadcast.getClassObject(), InformationDevice.class);
                }
                // Devices already in this device's location are ignored, as are replies with no
                // class object or an empty enrolment code.
                if (info != null && info.getLocationId() != DeviceConfig.getLocationId()) {
                    if (!TextUtils.isEmpty(info.getEnrollmentCode())) {
                        onDeviceFound(info);
                    }
                }
            }
        } catch (Exception e) {
            Logger.tag("Broadcast").error(e);
        }

        // Always returns null, whether or not a device was found.
        return null;
    }

    // Fit List View according devices size
    public void fitListHeight(ListView list) {

        Adapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }
        // Lists with zero or one item keep their layout height.
        if (adapter.getCount() <= 1) // 1 item
        {
            return;
        }
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
        View listItem = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The previous row is passed back as convertView, so one view may be reused for every
            // row measured.
            listItem = adapter.getView(i, listItem, list);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight = totalHeight + listItem.getMeasuredHeight();
        }

        // Set list height
        ViewGroup.LayoutParams params = list.getLayoutParams();
        // Rows plus the dividers between them. For example, three 40px rows with 2px dividers give
        // 40*3 + 2*2 = 124.
        params.height = totalHeight + list.getDividerHeight() * (adapter.getCount() - 1);
        list.setLayoutParams(params);
        list.requestLayout();
    }

    class FixtureAdapter extends ArrayAdapter {

        /**
         * -1 means no row is highlighted.
         */
        private int selectedPosition = -1;

        public FixtureAdapter(Context context, List items) {
            super(context, R.layout.item_fixture_list, items);
        }

        public void setSelectedPosition(int pos) {
            selectedPosition = pos;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            // Both branches set the background, because a recycled row would otherwise keep the
            // colour it had before.
            if (position == this.selectedPosition) {
                view.setBackgroundColor(getResources().getColor(R.color.focused_color_item));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            return view;
        }
    }
}
