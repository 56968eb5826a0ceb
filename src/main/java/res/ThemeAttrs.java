package res;

/** Resource ids, as aapt generates them in R. */
public final class ThemeAttrs {
  public static final int boardBackground = R.attr.boardBackground;
}
