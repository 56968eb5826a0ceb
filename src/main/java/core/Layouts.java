package core;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class Layouts {
  public static final int tutorial = R.layout.tutorial;
}
