package ui;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class ThemeStyles {
  public static final int normal = R.style.themeLight;
  public static final int contrast = R.style.themeContrast;
}
