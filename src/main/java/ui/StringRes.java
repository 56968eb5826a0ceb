package ui;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class StringRes {
  public static final int buttonOk = R.string.buttonOk;
  public static final int titleShadingHelp = R.string.titleShadingHelp;
  public static final int messageShadingHelp = R.string.messageShadingHelp;
}
