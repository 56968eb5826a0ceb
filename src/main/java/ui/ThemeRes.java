package ui;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class ThemeRes {
  public static final int themeLight = R.style.themeLight;
  public static final int themeContrast = R.style.themeContrast;
}
