package ui;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class StringIds {
  public static final int labelCommon = R.string.labelCommon;
  public static final int labelLongPressMode = R.string.labelLongPressMode;
  public static final int labelTapMode = R.string.labelTapMode;
}
