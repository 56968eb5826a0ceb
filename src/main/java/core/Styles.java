package core;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class Styles {
  public static final int themeDefault = R.style.themeLight;
  public static final int themeContrast = R.style.themeContrast;
}
