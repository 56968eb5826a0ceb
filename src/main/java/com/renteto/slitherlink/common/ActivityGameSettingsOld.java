/*
 * Shows every setting on one page from settings_combined. While the screen is resumed, it keeps
 * each list preference's summary set to the label of its stored value.
 */
package com.renteto.slitherlink.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import res.R;

public class ActivityGameSettingsOld extends ActivityGameSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_combined);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences prefs = AppInfo.getSettingsPrefs();
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Runs the change handler for each stored key so summaries are filled at start. Keys with
		// no preference on this page are skipped.
		for (String key: prefs.getAll().keySet()) {
			// Set summary to be the user-description for the selected value
			onSharedPreferenceChanged(prefs, key);
		}
    }

	@Override
	public void onPause() {
		super.onPause();
		
		AppInfo.getSettingsPrefs().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);
	
		if (pref == null || !ListPreference.class.isInstance(pref)) {
			return;
		}
		
		String value = sharedPreferences.getString(key, "");
		CharSequence[] values = ((ListPreference)pref).getEntryValues();
		CharSequence[] labels = ((ListPreference)pref).getEntries();
		// Finds the stored value among the entry values and shows the label at the same index. If
		// nothing matches, the summary is left unchanged.
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				pref.setSummary(labels[i]);
				break;
			}
		}
	}
}
