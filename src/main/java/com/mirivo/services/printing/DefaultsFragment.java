package com.mirivo.services.printing;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.mirivo.services.printing.support.devices.AutoDiscoverManager;
import com.mirivo.services.printing.support.devices.DeviceType;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * Preference screen for the default printer and paper size. The printer choices come from device
 * discovery each time the preferences are created.
 */
public class DefaultsFragment extends PreferenceFragmentCompat {

    private ListPreference mPrinter;
    private ListPreference mPaperSize;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_defaults);

        mPrinter = findPreference("defaults_printer");
        // Entries must be filled before the summary is bound. Otherwise findIndexOfValue finds
        // nothing and the summary starts empty.
        populateDevices();
        bindPreferenceSummaryToValue(mPrinter);

        mPaperSize = findPreference("defaults_paper_size");
        populatePaperSize();
        bindPreferenceSummaryToValue(mPaperSize);
    }

    /**
     * Each entry shows the device's toString(), while the stored value is its description. Two
     * devices with the same description therefore store the same value.
     */
    private void populateDevices() {
        AutoDiscoverManager autoDiscoverManager = new AutoDiscoverManager(getActivity());

        List<DiscoveredDevice> printers = autoDiscoverManager.discoverDevices(
                DiscoveredDevice.DiscoverInterface.ALL_SUPPORTED, DeviceType.PRINTERS);

        // With no printers found, the entries stay unset and the preference is disabled, so no
        // stale or empty list can be picked.
        if (printers.size() > 0) {
            String[] entries = new String[printers.size()];
            String[] entryValues = new String[printers.size()];
            for (int i = 0; i < printers.size(); i++) {
                entries[i] = printers.get(i).toString();
                entryValues[i] = printers.get(i).getDescription();
            }
            mPrinter.setEntries(entries);
            mPrinter.setEntryValues(entryValues);
            mPrinter.setEnabled(true);
        } else {

            // LENGTH_INDEFINITE keeps the message visible until it is dismissed or replaced.
            Snackbar sb = Snackbar.make(getActivity().findViewById(android.R.id.content),
                    R.string.printers_not_founded, Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            sb.show();

            mPrinter.setEnabled(false);
        }
    }

    private void populatePaperSize() {
        // The same array serves as labels and values, so the stored value is the label text
        // itself.
        mPaperSize.setEntries(R.array.media_size);
        mPaperSize.setEntryValues(R.array.media_size);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value must be non-null; toString() is called on it directly.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // This is -1 when the stored value is not among the current entries, for example a
                // printer not discovered this time. The summary is then cleared.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true accepts the change, so the new value is saved.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @param preference The preference to add the value to the summary.
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
}
