/*
 * Collects app-wide state into static fields once at process start. init reads the device's memory
 * figures, the package version, and the install and version-change records from a private
 * preferences file. It also registers a listener on the default settings preferences that keeps
 * the memory-limit choice current. Other code reads the fields directly or through getters, counts
 * launches with recordUse, and asks shouldLimitMemory, which combines the user's memory setting
 * with the detected low-memory flag. getAppInfo and getSettingsSummary pack this state into
 * compact diagnostic strings. Before init runs, the preference and storage getters return null and
 * recordUse cannot work.
 */
package com.renteto.slitherlink.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import res.R;


/**
 * Helper class to collect and expose application specific information.
 */
public final class AppInfo {
  private static final String TAG = AppInfo.class.getName();

  public static String appName = "";
  public static String packageName = "";
  public static String versionName = "";
  public static int versionCode;
  public static long installTime;
  public static int installVersion;
  /**
   * True only when init found no stored install time, meaning this is the first run.
   */
  public static boolean firstInstall;
  /**
   * Version code stored by the previous run; init sets it to 240 when nothing was stored.
   */
  public static int lastVersionCode;
  /**
   * Never true on the first install, even though nothing was stored before.
   */
  public static boolean versionChanged;
  public static long useCount;
  private static long installTimeBase;
  private static long launchTime;
  private static int lastParam;
  
  private static long sessionTime;
  private static short memoryFlag;
  private static boolean lowMemory;

  private static boolean initialized;

  private static SharedPreferences appPrefs;
  private static SharedPreferences settingsPrefs;
  private static GameStorage store;

  /**
   * Stays AUTO until init's initial sync or a later change event reads the stored setting.
   */
  private static ActivityGameSettings.MemoryLimit memoryMode = ActivityGameSettings.MemoryLimit.AUTO;
  public static ActivityGameSettings.ShadingMode shadingMode = ActivityGameSettings.ShadingMode.SHADING_SMART_2COLOR;
  public static boolean shadingSmall = false;
  public static boolean shadingHints = false;

  /**
   * Keys that map to no Setting are ignored, and among known settings only ST_MEMORY changes state
   * here.
   */
  private static class SettingsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      ActivityGameSettings.Setting setting = ActivityGameSettings.Setting.fromKey(key);
      if (setting == null) {
        return;
      }
      switch (setting) {
        case ST_MEMORY:
          // Reads the value through the Setting itself rather than through the sharedPreferences
          // argument.
          memoryMode = ActivityGameSettings.MemoryLimit.fromKey(setting.getString());
          break;
      }
    }
  }

  private static SettingsListener settingsListener = null;
  public static boolean legacyMode = false;
  
  /**
   * Maps memoryFlag as 0 to ".", 1 to "Y" and any other value to "N".
   */
  private static String memoryLabel() {
    return memoryFlag == 0 ? "." : (memoryFlag == 1 ? "Y" : "N");
  }


  public static SharedPreferences getAppPrefs() {
    return appPrefs;
  }

  public static SharedPreferences getSettingsPrefs() {
    return settingsPrefs;
  }

  /**
   * Returns "-" before init, because the settings preferences are still null then. Otherwise it
   * builds dash-separated groups. For example, click style "cycle", theme "light" and only the
   * undo/redo and zoom buttons on give "CC-<ORIENTATION>-LGHT-UcZb-" followed by the coloring,
   * shading, auto-empty and memory groups.
   */
  static String getSettingsSummary() {
    if (getSettingsPrefs() == null) {
      Log.e(TAG, "No game settings available in getSettingsSummary()");
      return "-";
    }
    boolean backAsUndo = ActivityGameSettings.Setting.ST_CK_BACK_AS_UNDO.getBoolean();
    boolean autoColoring = ActivityGameSettings.Setting.ST_CK_AUTO_COLORING.getBoolean();
    boolean clueColoring = ActivityGameSettings.Setting.ST_CK_CLUE_COLORING.getBoolean();
    boolean buttons = ActivityGameSettings.Setting.ST_CK_CONTROL_BUTTONS.getBoolean();
    boolean ubuttons = ActivityGameSettings.Setting.ST_CK_UNDOREDO_BUTTONS.getBoolean();
    boolean zbuttons = ActivityGameSettings.Setting.ST_CK_ZOOM_BUTTONS.getBoolean();
    boolean autoEmpty = ActivityGameSettings.Setting.ST_AUTO_EMPTY_BOOL.getBoolean();

    String orientation = ActivityGameSettings.Setting.ST_ORIENTATION.getString();
    String theme = ActivityGameSettings.Setting.ST_THEME.getString();
    String shadingMode = AppInfo.shadingMode.getShortCode();
    String clickStyle = ActivityGameSettings.Setting.ST_CONTROL_XEDGE.getString();
    // Any click style other than "cycle" or "longpress" is reported as DT.
    clickStyle = clickStyle.equals("cycle") ? "CC" :
        (clickStyle.equals("longpress") ? "LP" : "DT");
    // memLimitStyle reports the user's chosen limit, so NOLIMIT and any value other than AUTO or
    // LOWMEM show as HM. memStyle reports the detected device state instead.
    String memLimitStyle = ActivityGameSettings.MemoryLimit.AUTO.equals(memoryMode) ? "AM" :
        (ActivityGameSettings.MemoryLimit.LOWMEM.equals(memoryMode) ? "LM" : "HM");
    String memStyle = !isLowMemory() ? "HM" : "LM";

    StringBuilder summary = new StringBuilder();
    summary.append(clickStyle)
        .append('-').append(orientation.toUpperCase(Locale.US))
        .append('-').append(theme.equals("light") ? "LGHT" : (theme.equals("dark") ? "DARK" : "CNTR"))
        .append('-').append(ubuttons ? 'U' : 'u')
        .append(buttons ? 'C' : 'c')
        .append(zbuttons ? 'Z' : 'z')
        .append(backAsUndo ? 'B' : 'b')
        .append('-').append(autoColoring ? 'C' : 'c')
        .append(clueColoring ? 'C' : 'c')
        .append('-').append(shadingSmall ? shadingMode.toLowerCase() : shadingMode.toUpperCase())
        .append('-').append(autoEmpty ? "aa" : "xx")
        .append('-').append(memLimitStyle)
        .append(memStyle);

    return summary.toString();
  }

  public static GameStorage getStore() { return store; }


  /**
   * Builds one slash-separated diagnostic line from these parts in order: the package name without
   * its prefix, versionName:versionCode, the install part, the last game params, the settings
   * summary, and language:country. It ends with colon-separated memory label, lastParam and three
   * times converted from milliseconds to seconds.
   */
  static String getAppInfo() {
    Locale locale = Locale.getDefault();
    String lang, country;
    try {
      lang = URLEncoder.encode(locale.getDisplayLanguage(Locale.ENGLISH), "UTF-8");
      // getISO3Country can throw when the locale has no three-letter code; the catch then replaces
      // both values with XX and XXX.
      country = URLEncoder.encode(locale.getISO3Country(), "UTF-8");
    } catch (Exception ex) {
      lang = "XX";
      country = "XXX";
    }
    String lastParams = "";
    // Prefers game_last_params and falls back to game_menu_params; the field stays empty before
    // init.
    if (appPrefs != null) {
      lastParams = appPrefs.getString("game_last_params",
          appPrefs.getString("game_menu_params", ""));
    }

    return packageName.replace("com.renteto.", "") + "/" + versionName + ":" + versionCode + "/" 
        + getInstallDate() + "/" 
        + lastParams + "/" 
        + getSettingsSummary() + "/"
        + lang + ":" + country + "/" 
        + memoryLabel() + ":" + lastParam + ":" + (sessionTime/1000) + ":" + (launchTime/1000)
        + ":" + (installTimeBase/1000) + ":"; 
  }
  
  /**
   * Formats installTime as yyyy-MM-dd in the default time zone, then appends
   * ":installVersion/useCount", so the result itself contains a slash.
   */
  private static String getInstallDate() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(new Date(installTime)) + ":" + installVersion
        + "/" + useCount;
  }
  
  static String getShortName() {
    // Removes both the package prefix and ".ads" before appending the version name.
    return packageName.replace("com.renteto.", "").replace(".ads", "") + "/" + versionName;
  }

  public static boolean isLowMemory() {
    return lowMemory;
  }
  
  /**
   * Needs init first, because appPrefs is read directly. On the very first call lastTime is 0, so
   * only the timestamp is stored. If the last call was 90 minutes ago, 5,400,000 ms exceeds
   * 3,600,000 and the count rises. The hour is measured from the most recent call, because the
   * timestamp is rewritten on every call, not only on counted uses.
   */
  static void recordUse() {
    long now = System.currentTimeMillis();
    long lastTime = appPrefs.getLong("app_last_time", 0);
    
    SharedPreferences.Editor edit = appPrefs.edit();
    
    // count a new use only after an hour since the last one
    if (lastTime > 0 && (now - lastTime) > 1000 * 60 * 60) {
      edit.putLong("app_use_count", ++useCount);
    }
    
    edit.putLong("app_last_time", now);
    
    edit.apply();
  }
  
  /**
   * initialized is set only at the end, so if anything throws earlier, a later call runs the whole
   * setup again.
   */
  static void init(BaseApplication app) {
    if (initialized) {
      return;
    }
    ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    if (am != null) {
      boolean isLowRamDevice = am.isLowRamDevice();
      int memoryClass = am.getMemoryClass();
      
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      // The device counts as low-memory if it reports low RAM, gives the app a heap class under
      // 128 MB, reports system low memory, or has under 180 MiB above the low-memory threshold.
      // For example, 1024 MiB available with a 900 MiB threshold leaves 124 MiB, which counts as
      // low.
      lowMemory = isLowRamDevice 
          || memoryClass < 128 
          || mi.lowMemory
          || (mi.availMem - mi.threshold) / 1024F / 1024F < 180;
      if (lowMemory) {
        Log.d(TAG, "LOW-MEMORY: lowMemory=" + isLowRamDevice + " memoryClass=" + memoryClass
            + " (availMem-threshold)=" + (mi.availMem - mi.threshold) / 1024F / 1024F);
      }
    }
    appName = app.getResources().getString(R.string.appName);
    packageName = app.getPackageName();
    // The private "shprefs" file holds the install, use and version records; the default
    // preferences hold the user settings.
    appPrefs = app.getSharedPreferences("shprefs", Context.MODE_PRIVATE);

    settingsPrefs = PreferenceManager.getDefaultSharedPreferences(app);

    settingsListener = new SettingsListener();
    settingsPrefs.registerOnSharedPreferenceChangeListener(settingsListener);

    // Feeds the listener each setting not marked to skip, so memoryMode reflects the stored value
    // before any change event fires.
    for (ActivityGameSettings.Setting setting : ActivityGameSettings.Setting.values()) {
      if (!setting.isSkipInitialSync()) {
        settingsListener.onSharedPreferenceChanged(settingsPrefs, setting.toString());
      }
    }
    
    store = GameStorage.getInstance(app);
    
    // If package info is missing, versionCode stays 0 and versionName stays empty.
    try {
      PackageInfo pInfo = app.getPackageManager().getPackageInfo(packageName, 0);
      versionCode = pInfo.versionCode;
      versionName = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "No package info for '" + packageName + "'");
    }
    installTime = appPrefs.getLong("app_since_time", 0);
    installVersion = appPrefs.getInt("app_since_version", 0);
    useCount = appPrefs.getLong("app_use_count", 1);
    // A stored install time of 0 means first run: the current time, the current version and a use
    // count of 1 are saved.
    if (installTime == 0) {
      firstInstall = true;
      installTime = System.currentTimeMillis();
      installVersion = versionCode;
      useCount = 1;
      appPrefs.edit()
          .putLong("app_since_time", installTime)
          .putInt("app_since_version", installVersion)
          .putLong("app_use_count", useCount)
          .apply();
    }
    // An install time stored without a version gets the current version code.
    if (installVersion == 0) {
      installVersion = versionCode;
      appPrefs.edit()
          .putInt("app_since_version", installVersion)
          .apply();
    }
    // With 300 stored and 310 running, versionChanged becomes true and 310 is stored, while
    // lastVersionCode keeps 300 for callers.
    lastVersionCode = appPrefs.getInt("app_version_code", 0);
    versionChanged = !firstInstall && versionCode != lastVersionCode;
    if (lastVersionCode == 0 || versionChanged) {
      appPrefs.edit()
          .putInt("app_version_code", versionCode)
          .apply();
    }
    if (lastVersionCode == 0) {
      lastVersionCode = 240;
    }
    initialized = true;
  }

  /**
   * AUTO, and any mode other than NOLIMIT and LOWMEM, defers to the memory state detected in init.
   */
  public static boolean shouldLimitMemory() {
    switch (memoryMode) {
      case NOLIMIT: return false;
      case LOWMEM: return true;
      default: return isLowMemory();
    }
  }
}
