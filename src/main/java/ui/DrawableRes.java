package ui;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class DrawableRes {
  public static final int ic_close = R.drawable.ic_close;
}
