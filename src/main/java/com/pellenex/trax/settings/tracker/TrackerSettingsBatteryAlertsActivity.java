/*
 * Lets the user turn each battery alert of a tracker preset on or off in a list. The preset
 * arrives as JSON in the "key_preset_data" extra, and initData parses it and keeps its alert list.
 * The rows then change those alerts in place through setEnabled. Every way out of the screen
 * (toolbar arrow, home item or back key) goes through returnToPreviousActivity. That method writes
 * the alerts back into the preset and returns the preset's JSON under the same key with RESULT_OK.
 */
package com.pellenex.trax.settings.tracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.TraxMainActivity;
import com.pellenex.trax.core.tools.Profiler;
import com.pellenex.trax.settings.tracker.dictionary.BatteryAlert;
import com.pellenex.trax.settings.tracker.dictionary.BatteryDictionary;
import com.pellenex.trax.settings.tracker.dictionary.TrackerPreset;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.List;

public class TrackerSettingsBatteryAlertsActivity extends TraxMainActivity {
    private AlertsAdapter m_adapter;
    /**
     * The alerts shown in the list. Rows change them in place, and the whole list is handed back
     * to m_batteryDictionary on exit.
     */
    private List<BatteryAlert> m_alerts;
    private ListView m_listView;
    private BatteryDictionary m_batteryDictionary;

    private TrackerPreset m_trackerPreset;
    private Toolbar m_toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_listview_main);
        m_toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(m_toolbar);
        // Tapping the navigation icon leaves the screen the same way the back key does, so the
        // edits are returned in every case.
        m_toolbar.setNavigationIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tool_bar_back_icon));
        m_toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                returnToPreviousActivity();
            }
        });
        // setStatusBarColor exists only from Lollipop on, and it shows only when the window draws
        // the system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.ColorPrimaryDark));
        }

        // initData must run first, because the adapter built in setupViews reads m_alerts.
        initData();
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.basic_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreateOptionsMenu leaves through the same path as the back
            // key.
            case android.R.id.home:
                returnToPreviousActivity();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // super is not called here; returnToPreviousActivity sets the result and then finishes the
        // activity itself.
        returnToPreviousActivity();
    }

    private void returnToPreviousActivity() {
        Intent intent = new Intent();

        // Update the Battery Alerts Dictionary and update the TrackerPreset JSON data.
        m_batteryDictionary.setDictionaries(m_alerts);
        m_trackerPreset.setBatteryAlerts(m_batteryDictionary);
        // The caller reads the updated preset from the same extra key it used to send it.
        intent.putExtra("key_preset_data", m_trackerPreset.toJSONString());

        // RESULT_OK is returned whether or not any alert was changed.
        setResult(Activity.RESULT_OK, intent);
        finish();
        // Called right after finish so that this exit uses the pop animations.
        overridePendingTransition(R.anim.activity_pop_in, R.anim.activity_pop_out);
    }

    private void initData()
    {
        String dictionaryIntent = getIntent().getStringExtra("key_preset_data");

        m_trackerPreset = new TrackerPreset(dictionaryIntent);
        // The alert list comes from the battery dictionary inside the preset that was just parsed.
        m_batteryDictionary = m_trackerPreset.getBatteryAlerts();
        m_alerts = m_batteryDictionary.getDictionaries();
    }

    private void setupViews()
    {
        m_listView = (ListView) findViewById(R.id.settings_listview);
        m_adapter = new AlertsAdapter();
        m_listView.setAdapter(m_adapter);

        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping anywhere on a row flips its checkbox, so the whole row works as a
                // switch. setChecked also fires the row's change listener, which stores the same
                // value on the alert.
                AlertsAdapter.ItemHolder itemHolder = (AlertsAdapter.ItemHolder) view.getTag();
                BatteryAlert batteryAlert = m_adapter.getItem(i);

                boolean enable = !itemHolder.checkBox.isChecked();
                itemHolder.checkBox.setChecked(enable);
                batteryAlert.setEnabled(enable);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes this screen's name to Profiler on every resume, including when the user returns
        // from another screen.
        Profiler.passScreen("Battery alerts");
    }

    /**
     * ****************************************************************************************************
     * Backing data structure for the Battery alert Settings ListView
     */
    class AlertsAdapter extends BaseAdapter {
        /**
         * Both fields are created together with the adapter in setupViews, after setContentView,
         * using the activity's services and context.
         */
        LayoutInflater im_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        Typeface im_robotoNormal = WTSTypefaceFactory.getTypeFaceForId(getApplicationContext(), WTSTypefaceFactory.ROBOTO_REGULAR);

        public AlertsAdapter() {
        }

        @Override
        public int getCount() {
            // A null alert list gives an empty list view.
            return (m_alerts == null) ? 0 : m_alerts.size();
        }

        @Override
        public BatteryAlert getItem(int position) {
            return m_alerts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View vi, ViewGroup parent) {
            // Check if we have a view, if not, inflate it; if we do, skip past the inflation.
            if (vi == null) {
                vi = im_inflater.inflate(R.layout.settings_battery_alerts_row, null);

                ItemHolder holder = new ItemHolder();
                holder.label = (TextView) vi.findViewById(R.id.settings_battery_alerts_row_title);
                holder.descr = (TextView) vi.findViewById(R.id.settings_battery_alerts_row_descr);
                holder.checkBox = (CheckBox) vi.findViewById(R.id.settings_battery_alerts_row_checkbox);
                holder.divider = vi.findViewById(R.id.settings_battery_alerts_row_divider);
                holder.label.setTypeface(im_robotoNormal);
                holder.descr.setTypeface(im_robotoNormal);
                vi.setTag(holder);
            }

            ItemHolder holder = (ItemHolder) vi.getTag();
            // The alert is final so the change listener created below can refer to it.
            final BatteryAlert batteryAlert = getItem(position);
            holder.label.setText(convertLabelToAndroidLocalizedString(batteryAlert.getLabel()));
            // The value is cast to int, which drops any fraction: 25.9 is shown as 25%.
            holder.descr.setText(String.valueOf((int)batteryAlert.getValue()) + "%");
            // The old listener is removed first so that setChecked on a recycled row does not
            // write this alert's state into the alert the row showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(batteryAlert.isEnabled());
            // The new listener is tied to this row's alert, so when the user checks or unchecks
            // the box, that alert is updated directly.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    batteryAlert.setEnabled(isChecked);
                }
            });

            // Don't draw separator for the last item.
            holder.divider.setVisibility((position < getCount() - 1) ? View.VISIBLE : View.GONE);

            return vi;
        }

        /**
         * Convert the BatteryAlert label to a localized Android string.
         */
        private String convertLabelToAndroidLocalizedString(String label) {
            // Labels are matched by case-sensitive substring, in this order. "Critically low" has
            // no "Low" with a capital L, so it reaches its own branch. A label that matches
            // nothing is returned unchanged.
            if (label.contains("Half full")) {
                label = getString(R.string.tracker_settings_battery_alert_half_full);
            } else if (label.contains("Low")) {
                label = getString(R.string.tracker_settings_battery_alert_low);
            } else if (label.contains("Critically low")) {
                label = getString(R.string.tracker_settings_battery_alert_critically_low);
            } else if (label.contains("Shutdown warning")) {
                label = getString(R.string.tracker_settings_battery_alert_shutdown_warning);
            }
            return label;
        }

        /********************************************************************************************************
         * Item holder class .
         */
        class ItemHolder {
            TextView label;
            TextView descr;
            CheckBox checkBox;
            View divider;
        }
    }
}
