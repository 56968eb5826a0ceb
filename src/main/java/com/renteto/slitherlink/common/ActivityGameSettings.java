/*
 * Settings screen whose headers come from an XML resource. Each header opens SettingsFragment with
 * a "section" argument, and that argument picks which preference XML the fragment loads. While it
 * is resumed, the fragment keeps each list preference's summary showing the label of its current
 * value. The enums hold setting keys with their defaults, plus the memory-limit and shading
 * choices. Static helpers read the theme and orientation from the shared settings preferences, and
 * onCreate must set the theme before calling super.onCreate.
 */
package com.renteto.slitherlink.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import app.ui.CompatPreferenceActivity;

import java.util.List;
import res.R;

/**
 * User settings activity
 *
 */
public class ActivityGameSettings extends CompatPreferenceActivity {
  /**
   * One fragment class serves every header. It registers as a preference listener only between
   * onResume and onPause.
   */
  public static class SettingsFragment
    extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override public void onCreate (final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      final Bundle args = getArguments();
      // A missing or unknown section loads no XML, so findPreference finds nothing and the summary
      // sync does nothing.
      String section = "";
      if (null != args) {
        section = getArguments().getString("section", "");
      }

      switch(section) {
      case "controls":
          addPreferencesFromResource(R.xml.settings_controls);
          break;
      case "visual":
          addPreferencesFromResource(R.xml.settings_visual);
          break;
      case "misc":
          addPreferencesFromResource(R.xml.settings_misc);
          break;
      }

      // Only sections whose XML defines this key get the help dialog; the others, and a fragment
      // with no preferences, find null.
      final Preference shadingHelpDialog = findPreference("st_shading_help");
      if (null != shadingHelpDialog) {
        // Returning true marks the click as handled; the dialog closes on OK or on cancel.
        shadingHelpDialog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @SuppressWarnings("deprecation") public boolean onPreferenceClick (final Preference preference) {
            new AlertDialog.Builder(getActivity())
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    })
                    .setIcon(R.drawable.ic_close)
                    .setCancelable(true)
                    .setTitle(R.string.titleShadingHelp)
                    .setMessage(R.string.messageShadingHelp)
                    .show();
            return true;
          }
        });
      }
    }

    @Override public void onPause () {
      super.onPause();
      // Pairs with the registration in onResume. Changes made while paused are picked up by the
      // full resync on the next resume.
      AppInfo.getSettingsPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override public void onResume () {
      super.onResume();

      final SharedPreferences prefs = AppInfo.getSettingsPrefs();
      prefs.registerOnSharedPreferenceChangeListener(this);
      // Calls the change handler once per key so that summaries show the stored values. Every
      // Setting constant has skipInitialSync false, ST_AUTO_EMPTY_OLD included, so all keys are
      // synced.
      for (final Setting st : Setting.values()) {
        if (!st.isSkipInitialSync()) {
          onSharedPreferenceChanged(prefs, st.toString());
        }
      }
    }

    /**
     * Only ListPreference entries are handled. Checkboxes and keys absent from the loaded section
     * return early. The summary takes the label at the same index as the matching entry value; for
     * example, a value that matches entry value 1 shows label 1. No match leaves the summary
     * unchanged.
     */
    @Override public void onSharedPreferenceChanged (final SharedPreferences sharedPreferences, final String key) {
      final Preference pref = findPreference(key);
      if (!(pref instanceof ListPreference)) {
        return;
      }

      // An unset key reads as an empty string, which usually matches no entry value.
      final String value = sharedPreferences.getString(key, "");

      final ListPreference listPref = (ListPreference) pref;
      final CharSequence[] values = listPref.getEntryValues();
      final CharSequence[] labels = listPref.getEntries();

      for (int i = 0; i < values.length; ++i) {
        if (values[i].equals(value)) {
          pref.setSummary(labels[i]);
          break;
        }
      }
    }
  }

  /**
   * Memory-limit choices, stored under their string key.
   */
  public enum MemoryLimit {
    AUTO("auto"),
    LOWMEM("lowmem"),
    NOLIMIT("nolimit");

    private final String key;

    MemoryLimit(final String key) {
      this.key = key;
    }

    @Override public String toString() {
      return key;
    }

    /**
     * An unknown or null key falls back to AUTO, because equals(null) is false for every constant.
     */
    public static MemoryLimit fromKey(final String key) {
      for (final MemoryLimit mode: values()) {
        if (mode.key.equals(key)) {
          return mode;
        }
      }
      return AUTO;
    }
  }

  /**
   * Each mode has a stored preference key and a separate two-letter short code, which getShortCode
   * returns.
   */
  public enum ShadingMode {
    SHADING_DISABLED("disabled", "xx"),
    SHADING_MANUAL_2COLOR("manual2color", "m2"),
    SHADING_MANUAL_4COLOR("manual4color", "m4"),
    SHADING_SMART_2COLOR("2color", "s2"),
    SHADING_SMART_4COLOR("4color", "s4");

    String key;
    String shortCode;

    ShadingMode(final String key, final String shortCode) {
      this.key = key;
      this.shortCode = shortCode;
    }

    public boolean isDisabled() {
      return SHADING_DISABLED == this;
    }

    public boolean isSmart() {
      return SHADING_SMART_2COLOR == this || SHADING_SMART_4COLOR == this;
    }

    public boolean is4Color() {
      return SHADING_MANUAL_4COLOR == this || SHADING_SMART_4COLOR == this;
    }

    @Override public String toString() {
      return key;
    }

    String getShortCode() {
      return shortCode;
    }

    /**
     * Unlike MemoryLimit.fromKey, an unknown key gives null here.
     */
    public static ShadingMode fromKey(final String key) {
      for (final ShadingMode mode: values()) {
        if (mode.key.equals(key)) {
          return mode;
        }
      }
      return null;
    }

    /**
     * The desired mode can only add to the active one. A disabled desired mode, or an active mode
     * that is already 4-color, keeps the active mode. Otherwise the color count comes from desired
     * and smart or manual comes from active. Example: active SHADING_SMART_2COLOR with desired
     * SHADING_MANUAL_4COLOR gives SHADING_SMART_4COLOR. Active SHADING_DISABLED with desired
     * SHADING_SMART_2COLOR gives SHADING_MANUAL_2COLOR. Null arguments throw.
     */
    public static ShadingMode combine(final ShadingMode active, final ShadingMode desired) {
      if (desired.isDisabled()) {
        return active;
      }

      if (active.is4Color()) {
        return active;
      }

      if (desired.is4Color()) {
        return active.isSmart() ? SHADING_SMART_4COLOR : SHADING_MANUAL_4COLOR;
      } else {
        return active.isSmart() ? SHADING_SMART_2COLOR : SHADING_MANUAL_2COLOR;
      }
    }
  }

  /**
   * Each constant holds its preference key and a default of one type. The string constructors set
   * defaultBoolean to false, and the boolean constructor sets defaultString to null.
   */
  public enum Setting {
    ST_CK_EDGE_CLICK_SOUND("st_ck_edge_click_sound", true),
    ST_CK_WAKE_LOCK("st_ck_wake_lock", true),
    ST_CK_BACK_AS_UNDO("st_ck_back_as_undo", false),
    ST_CK_CONTROL_BUTTONS("st_ck_control_buttons", false),
    ST_CK_ZOOM_BUTTONS("st_ck_zoom_buttons", false),
    ST_CK_UNDOREDO_BUTTONS("st_ck_undoredo_buttons", true),
    ST_CONTROL_XEDGE("st_control_xedge", "cycle"),

    ST_SHADING_HINTS("st_shading_hints", true),
    ST_SHADING_SMALL("st_shading_small", false),
    ST_SHADING_ALGORITHM("st_shading_algorithm", ShadingMode.SHADING_DISABLED.toString()),

    /**
     * Its string default is null, so getString returns null when the key is unset.
     */
    ST_AUTO_EMPTY_OLD("st_auto_empty", null, false),    // Do not skip initial sync
    ST_AUTO_EMPTY_BOOL("st_auto_empty_b", true),

    ST_CK_AUTO_COLORING("st_ck_auto_coloring", true),
    ST_CK_EDGE_SHOW_ERRORS("st_ck_edge_show_errors", true),
    ST_CK_CLUE_COLORING("st_ck_clue_coloring", true),
    ST_ORIENTATION("st_orientation", "auto"),
    ST_THEME("st_theme", "light"),
    ST_SENSITIVITY("st_sensitivity", "normal"),
    ST_BOOKMARK_TICKS("st_bookmark_ticks", true),
    ST_EMPTY_EDGE_SHOW("st_empty_edge_show", true),
    ST_DRAW_RIPPLE("st_draw_ripple", true),
    ST_RENDER("st_render", "auto"),
    ST_MEMORY("st_memory", MemoryLimit.AUTO.toString());

    private final String key;
    private final String defaultString;
    private final boolean defaultBoolean;
    private final boolean skipInitialSync;

    Setting(final String key, final String defaultValue) {
      this.key = key;
      this.defaultString = defaultValue;
      this.defaultBoolean = false;
      this.skipInitialSync = false;
    }

    Setting(final String key, final boolean defaultValue) {
      this.key = key;
      this.defaultString = null;
      this.defaultBoolean = defaultValue;
      this.skipInitialSync = false;
    }

    Setting(final String key, final String defaultValue, final boolean skipInitialSync) {
      this.key = key;
      this.defaultString = defaultValue;
      this.defaultBoolean = false;
      this.skipInitialSync = skipInitialSync;
    }

    /**
     * Falls back to the default when no preferences object exists. SharedPreferences throws
     * ClassCastException if the stored value is not a string, so call this only for string
     * settings.
     */
    public String getString() {
      final SharedPreferences prefs = AppInfo.getSettingsPrefs();
      return null != prefs
        ? prefs.getString(toString(), defaultString)
        : defaultString;
    }

    /**
     * Use only for boolean settings, for the same reason as getString.
     */
    public boolean getBoolean () {
      final SharedPreferences prefs = AppInfo.getSettingsPrefs();
      return null != prefs
        ? prefs.getBoolean(toString(), defaultBoolean)
        : defaultBoolean;
    }

    public boolean isSkipInitialSync() {
      return skipInitialSync;
    }

    @Override public String toString() {
      return key;
    }

    public static Setting fromKey(final String key) {
      for (final Setting st: values()) {
        if (st.key.equals(key)) {
          return st;
        }
      }
      return null;
    }
  }

  /**
   * Comparing from the literal side makes a null value count as not contrast.
   */
  public static boolean isContrastTheme() {
    return "contrast".equals(Setting.ST_THEME.getString());
  }

  static void toggleTheme() {
    // Any value other than "contrast", unknown ones included, switches to "contrast". apply writes
    // in the background, and the listeners are still notified.
    final String newTheme = isContrastTheme() ? "light" : "contrast";
    AppInfo.getSettingsPrefs().edit().putString(Setting.ST_THEME.toString(), newTheme).apply();
  }

  @Override protected boolean isValidFragment (final String fragmentName) {
    // Only the inner fragment may be opened from a header.
    return SettingsFragment.class.getName().equals(fragmentName);
  }

  @SuppressWarnings("deprecation") @Override public void onBuildHeaders (final List<Header> target) {
    loadHeadersFromResource(R.xml.settings_sections, target);
  }

  public static void applyOrientation (final Activity activity) {
    final SharedPreferences prefs = AppInfo.getSettingsPrefs();
    final String orientation = prefs.getString(Setting.ST_ORIENTATION.toString(), "auto");
    // An unrecognized value leaves the requested orientation as it was.
    switch (orientation) {
      case "auto":
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        break;
      case "port":
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        break;
      case "land":
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        break;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override protected void onCreate (final Bundle savedInstanceState) {
    // The theme must be set before super.onCreate so that the views are built with it.
    setTheme(isContrastTheme() ? R.style.themeContrast : R.style.themeLight);
    super.onCreate(savedInstanceState);

    applyOrientation(this);
    // Set before anything else, so the caller gets this code back whenever the screen finishes.
    setResult(14);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override public boolean onOptionsItemSelected(final MenuItem item) {
    // The action-bar up arrow enabled in onCreate acts as the back button.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override public void onPause () {
    super.onPause();
  }

  @Override public void onResume () {
    super.onResume();
  }
}
