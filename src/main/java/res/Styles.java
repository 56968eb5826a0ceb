package res;

/** Resource ids, as aapt generates them in R. */
public final class Styles {
  public static final int AppTheme = R.style.AppTheme;
  public static final int AppTheme_Contrast = R.style.AppTheme_Contrast;
}
