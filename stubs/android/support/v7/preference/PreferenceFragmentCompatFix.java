/*
 * Stand-in for PreferenceFragmentCompatFix of the outside library com.takisoft.fix:preference-v7
 * (built on the old support library, not served here), not the real library. Its callers only use
 * what androidx.preference.PreferenceFragmentCompat already has (onCreatePreferences,
 * addPreferencesFromResource, findPreference), so it adds nothing to it.
 */
package android.support.v7.preference;

import androidx.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragmentCompatFix extends PreferenceFragmentCompat {
}
