package ui;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class XmlRes {
  public static final int styleAlternate = R.xml.settings_sections;
  public static final int settings_controls = R.xml.settings_controls;
  public static final int settings_visual = R.xml.settings_visual;
  public static final int settings_misc = R.xml.settings_misc;
  public static final int settings_headers = R.xml.settings_headers;
  public static final int settings_combined = R.xml.settings_combined;
}
