/*
 * Shows the settings for newer platforms as preference headers. The headers come from
 * settings_headers, and each one opens SettingsFragment, which loads the controls, visual or misc
 * preference XML named by its "section" argument. While a fragment is resumed, it listens on the
 * settings SharedPreferences and sets each list preference's summary to the label of its stored
 * value.
 */
package com.renteto.slitherlink.common;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;

import res.R;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ActivityGameSettingsNew extends ActivityGameSettings {

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.settings_headers, target);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The up arrow is enabled only from KitKat on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
		
		switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		break;
	    	
	    	default:
	    		handled = false;
	    		break;
	    }
	    
	    return handled;
	}

	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected boolean isValidFragment(String fragmentName) {
		Log.d("XXX", "isFragmentValid(" + fragmentName + ")");
		// SettingsFragment is the only fragment name accepted, so any header naming another
		// fragment is rejected.
		return SettingsFragment.class.getName().equals(fragmentName);
	}

	public static class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// With no arguments or an unknown section, no preferences are added and the screen
			// stays empty.
			String section = getArguments() == null ? "" : getArguments().getString("section", "");
			
			if ("controls".equals(section)) {
				addPreferencesFromResource(R.xml.settings_controls);
			} else if ("visual".equals(section)) {
				addPreferencesFromResource(R.xml.settings_visual);
			} else if ("misc".equals(section)) {
				addPreferencesFromResource(R.xml.settings_misc);
			}
		}
		
	    @Override
		public void onResume() {
			super.onResume();
			
			SharedPreferences prefs = AppInfo.getSettingsPrefs();
			prefs.registerOnSharedPreferenceChangeListener(this);
			
			// Calling the change handler for every stored key fills all summaries at start. Keys
			// not shown in this fragment are skipped by the null check in the handler.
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

			// Only list preferences get a summary here.
			if (pref == null || !ListPreference.class.isInstance(pref)) {
				return;
			}
			
			String value = sharedPreferences.getString(key, "");
			CharSequence[] values = ((ListPreference)pref).getEntryValues();
			
			CharSequence[] labels = ((ListPreference)pref).getEntries();
			// The stored value is looked up among the entry values and the label at the same index
			// becomes the summary. For example, a stored "dark" shows the label paired with
			// "dark". If nothing matches, the summary is left unchanged.
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(value)) {
					pref.setSummary(labels[i]);
					break;
				}
			}
		}
	}
}
