package com.mirivo.services.printing.ui;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.print.PrintJobInfo;
import android.support.v4.print.PrintHelper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirivo.services.printing.R;
import com.mirivo.services.printing.utils.PrintDevices;
import com.mirivo.services.printing.widget.CustomListPreference;
import com.mirivo.support.android.usb.USBConnectionHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class AndroidPrintOptionsActivty extends PreferenceActivity {

    /**
     * A preference value change listener that updates the preference's summary to reflect its new
     * value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    private Toolbar mActionBar;

    private CustomListPreference mPaperSize;

    private CustomListPreference mPrinter;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupSimplePreferencesScreen();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar.setTitle(getTitle());

        Intent intent = getIntent();
        if (intent != null && PrintHelper.systemSupportsPrint() && getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO") != null) {
            PrintJobInfo printJobInfo = getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
            Intent res = new Intent();
            res.putExtra("android.intent.extra.print.PRINT_JOB_INFO", printJobInfo);
            setResult(RESULT_OK, res);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.settings_activity, new LinearLayout(this), false);
        mActionBar = (Toolbar) contentView.findViewById(R.id.action_bar);
        mActionBar.setLogo(R.mipmap.ic_launcher);
        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
        LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);
        getWindow().setContentView(contentView);
    }

    /**
     * Shows the single-pane settings UI with the default printer and paper size preferences.
     */
    private void setupSimplePreferencesScreen() {

        // Fragments are not used; the older PreferenceActivity APIs are used instead.

        // Add default value preferences.
        addPreferencesFromResource(R.xml.pref_defaults);

        // Bind the summaries of list preferences to their values. When their
        // values change, their summaries are updated to reflect the new value.
        mPrinter = (CustomListPreference) findPreference("defaults_printer");
        populateDevices();
        bindPreferenceSummaryToValue(mPrinter);

        mPaperSize = (CustomListPreference) findPreference("defaults_paper_size");
        populatePaperSize();
        bindPreferenceSummaryToValue(mPaperSize);

        final TwoStatePreference mPrinterSwitch = (TwoStatePreference) findPreference("defaults_printer_switch");
        final TwoStatePreference mPaperSizeSwitch = (TwoStatePreference) findPreference("defaults_paper_size_switch");

        mPrinterSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (Boolean) newValue;
                if (isChecked && mPrinter.getEntries() != null && mPrinter.getEntry() == null) {
                    mPrinter.open();
                }

                return mPrinter.getEntries() != null && mPrinter.getEntries().length > 0;
            }
        });

        mPaperSizeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (Boolean) newValue;
                if (isChecked && mPaperSize.getEntry() == null) {
                    mPaperSize.open();
                }
                return true;
            }
        });
    }

    /**
     * Populates available Bluetooth/USB print devices
     */
    private void populateDevices() {

        ArrayList<String> availableDevices = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            UsbDevice d = USBConnectionHandler.getAvailableDevice(this);
            if (d != null) {
                availableDevices.add(d.getDeviceName());
            }
        }

        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            availableDevices.addAll(PrintDevices.getPairedDevices().values());
        }

        if (availableDevices.size() > 0) {
            mPrinter.setEntries(availableDevices.toArray(new String[availableDevices.size()]));
            mPrinter.setEntryValues(availableDevices.toArray(new String[availableDevices.size()]));
            mPrinter.setEnabled(true);
        } else {
            SnackbarManager.show(Snackbar.with(getApplicationContext()).type(SnackbarType.MULTI_LINE).text(R.string.devices_not_founded).duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE).animation(true).swipeToDismiss(true).actionLabel(R.string.dismiss).actionColorResource(R.color.colorAccent).colorResource(android.R.color.secondary_text_light).dismissOnActionClicked(true), this);
            mPrinter.setEnabled(false);
        }
    }

    private void populatePaperSize() {
        mPaperSize.setEntries(R.array.media_size);
        mPaperSize.setEntryValues(R.array.media_size);
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the preference's value is changed, its summary (line of text below the preference title) is updated to reflect the value. The summary is also immediately updated upon calling this method. The exact display format is dependent on the type of preference.
     * 
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }
}
