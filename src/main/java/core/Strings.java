package core;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class Strings {
  public static final int appName = R.string.appName;
}
