package net.pelrevex.display4.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.base.BaseActivity;
import app.databinding.EnrolmentBinding;
import app.device.DeviceConfig;
import com.elrilia.networkbroadcast.BroadcastManager;
import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.PreferencesFixture;
import net.pelrevex.display4.data.PreferencesLocation;
import net.pelrevex.display4.services.StateMachineService;

public class EnrolmentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, Runnable {
    private boolean enabled = false;
    private EnrolmentBinding views;
    private String enrolmentCode = null;
    private PreferencesLocation location = null;
    private DisplayListAdapter deviceAdapter = new DisplayListAdapter();

    private static PopupMenu activePopupMenu;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View observedView;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates only into an empty menu, so repeated calls don't add duplicate items.
        if (0 == menu.size()) {
            MenuInflater inflater = getMenuInflater();
            int menuId = R.menu.activity_enrolment;
            // The QR menu needs a configured location that matches the one shown and non-empty
            // ecode and manager hashes. This must stay in step with the check on
            // id_assign_position, or the item would appear and then do nothing.
            if (DeviceConfig.isLocationConfigured() &&
                    !DeviceConfig.getEcodeHash().isEmpty() &&
                    !DeviceConfig.getManagerHash().isEmpty() &&
                    location != null &&
                    location.id == DeviceConfig.getLocationId())
                menuId = R.menu.activity_enrolment_qr;
            inflater.inflate(menuId, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // cleanup optional popup menu
        activePopupMenu = null;
        // Removes the listener before dropping the references, so the view tree keeps no callback
        // into this activity.
        if (observedView != null && layoutListener != null) {
            observedView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            observedView = null;
            layoutListener = null;
        }

        dismissDialog();
        stopDeviceSearch();
        super.onDestroy();
        BroadcastManager.INSTANCE.init(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            // Selection is only taken from the display list and only once a location is loaded.
            // Errors are logged, not raised.
            if (parent == views.displayList && location != null) {
                deviceAdapter.setSelectedPosition(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.id_cancel:
                // Clearing the enrolment code and position first stops MainActivity from resuming
                // the enrolment.
                DeviceConfig.setEnrollmentCode("");
                DeviceConfig.setEPosition("");
                intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;

            case R.id.id_enroll_other_device:
                try {
                    DeviceConfig.setEnrollmentCode("");
                    DeviceConfig.setEPosition("");
                    String eCode;
                    // An existing assign code is kept unless no location is configured.
                    if (!DeviceConfig.isLocationConfigured() || DeviceConfig.getAssignECode().isEmpty()) {
                        eCode = enrolmentCode;
                        // Only a 10-character code is hashed with the location id. Any other
                        // length is stored unchanged.
                        if (eCode.length() == 10) {
                            eCode = hashSecret(location.id, eCode);
                        }
                        DeviceConfig.setAssignECode(eCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent = new Intent(this, ProvisionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;

            case R.id.id_assign_position:
                if (DeviceConfig.isLocationConfigured() &&
                        !DeviceConfig.getEcodeHash().isEmpty() &&
                        !DeviceConfig.getManagerHash().isEmpty() &&
                        location != null &&
                        location.id == DeviceConfig.getLocationId()) {
                    DeviceConfig.setEnrollmentCode("");
                    DeviceConfig.setEPosition("");
                    intent = new Intent(this, BarcodeReaderActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                // The item is consumed even when the conditions fail and nothing starts.
                return true;

        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StateMachineService.setPendingArm(false);
        // Clearing this stops a pending run() from resizing the list after the activity has
        // paused.
        enabled = false;
        dismissDialog();
        stopDeviceSearch();
        // The activity never outlives the foreground. Leaving it always finishes it.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (TheApp.getInstance2().isPlayServicesAvailable()) {
                if (null != TheApp.getInstance2().getAnalytics()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("screen_name", "Enrolment");
                    bundle.putString("screen_class", getClass().getSimpleName());
                    bundle.putString("scid", DeviceConfig.getScid());
                    TheApp.getInstance2().getAnalytics().logEvent("screen_view", bundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when analytics fails, since that failure is caught above.
        enabled = true;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BroadcastManager.INSTANCE.stopNsdSearch();
    }


    @Override
    public void run() {
        // Only resizes between onResume and onPause.
        if (enabled) {
            fitListHeight(views.displayList);
        }
    }


    class DisplayListAdapter extends BaseAdapter {
        private int displayCount = 0;
        private int selectedPosition = -1;
        private PreferencesFixture fixture = null;
        private ArrayList sortedKeys = null;
        private ArrayList itemViews = new ArrayList();
        private LayoutInflater inflater = (LayoutInflater) TheApp.getInstance2().getSystemService(LAYOUT_INFLATER_SERVICE);

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void loadDisplays(PreferencesFixture fix) {
            selectedPosition = -1;
            fixture = fix;
            // fixture, displayCount and sortedKeys must be set before the loop, because getItem
            // inside it reads all three.
            displayCount = fixture.displays.size();
            // Row order follows the sorted fixture keys. getItemId casts each key to Integer, so
            // keys of any other type would fail there.
            sortedKeys = new ArrayList(fixture.displays.keySet());
            Collections.sort(sortedKeys);
            itemViews.clear();
            for (int positionSaved = 0; positionSaved < displayCount; positionSaved++) {
                View item = inflater.inflate(R.layout.multiline_listview_item, null);
                LinearLayout col = (LinearLayout) item.findViewById(R.id.colDevice);
                TextView txt1 = (TextView) col.findViewById(R.id.row1);
                TextView txt2 = (TextView) col.findViewById(R.id.row2);
                TextView pos = (TextView) item.findViewById(R.id.colPosition);
                net.pelrevex.display4.data.PreferencesDisplay display = (net.pelrevex.display4.data.PreferencesDisplay) getItem(positionSaved);
                if (null != display) {
                    // A blank MAC or twelve zeros marks an unoccupied slot, which is shown as
                    // "Empty".
                    if (display.mac.isEmpty() || display.mac.equals("000000000000")) {
                        txt1.setText("Empty");
                        txt2.setText("");
                    } else {
                        // The label falls back from modelname to tag to manufacturer plus model.
                        if (null != display.modelname && !display.modelname.isEmpty()) {
                            txt1.setText(display.modelname);
                        } else if (null != display.tag && !display.tag.isEmpty()) {
                            txt1.setText(display.tag);
                        } else {
                            txt1.setText(display.manufacturer + " " + display.model);
                        }
                        txt2.setText(display.model + ", SCID: " + display.mac);
                    }
                    pos.setText(display.code);
                }
                if (positionSaved == selectedPosition) {
                    item.setBackgroundColor(getResources().getColor(R.color.focused_color_item));
                }
                itemViews.add(item);
            }
        }

        /**
         * Clears the old row's highlight before marking the new one. An index outside
         * 0..displayCount-1 clears the selection and returns -1. Returns the index actually
         * selected.
         */
        public int setSelectedPosition(int selectedPosition) {
            if (-1 < selectedPosition && selectedPosition < displayCount) {
                if (-1 < this.selectedPosition && this.selectedPosition < displayCount) {
                    getView(this.selectedPosition, null, null).setBackgroundColor(Color.TRANSPARENT);
                }
                getView(selectedPosition, null, null).setBackgroundColor(getResources().getColor(R.color.focused_color_item));
                this.selectedPosition = selectedPosition;
            } else {
                if (-1 < this.selectedPosition && this.selectedPosition < displayCount) {
                    getView(this.selectedPosition, null, null).setBackgroundColor(Color.TRANSPARENT);
                }
                this.selectedPosition = -1;
            }
            return this.selectedPosition;
        }

        @Override
        public int getCount() {
            return displayCount;
        }

        @Override
        public Object getItem(int position) {
            if (fixture == null) {
                return null;
            }
            if (-1 < position && position < displayCount) {
                return fixture.displays.get(sortedKeys.get(position));
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            if (fixture == null) {
                return 0;
            }
            if (-1 < position && position < displayCount) {
                return (Integer) sortedKeys.get(position);
            }
            return 0;
        }

        /**
         * Each row is built once in loadDisplays and reused here, so convertView is ignored.
         * setSelectedPosition relies on getting back the same View instance the list shows, so it
         * can recolour rows in place without notifyDataSetChanged.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (fixture == null) {
                return null;
            }
            if (-1 < position && position < displayCount) {
                return (View) itemViews.get(position);
            }
            return null;
        }

        private DisplayListAdapter() {
        }
    }

    class FixtureAdapter extends ArrayAdapter {
        private int selectedPosition = -1;

        public FixtureAdapter(Context context, List list) {
            super(context, R.layout.item_fixture_list, list);
        }

        /*
         * Highlights the item at the given position and refreshes the list
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Uses the drop-down view so the closed list and the drop-down share one layout.
            View view = super.getDropDownView(position, convertView, parent);
            if (position == selectedPosition) {
                view.setBackgroundColor(getResources().getColor(R.color.focused_color_item));
            } else {
                // Rows are recycled, so a non-selected row must have its highlight reset
                // explicitly.
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            return view;
        }
    }
}
