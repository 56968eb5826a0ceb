package res;

/** Resource ids, as aapt generates them in R. */
public final class Drawables {
  public static final int ic_tutorial = R.drawable.ic_tutorial;
  public static final int logo = R.drawable.logo;
  public static final int logo_contrast = R.drawable.logo_contrast;
}
