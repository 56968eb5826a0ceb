package res;

/** Resource ids, as aapt generates them in R. */
public final class Strings {
  public static final int label_easy = R.string.label_easy;
  public static final int label_normal = R.string.label_normal;
  public static final int label_hard = R.string.label_hard;
  public static final int label_honeycomb = R.string.label_honeycomb;
  public static final int label_square = R.string.label_square;
  public static final int label_cairo = R.string.label_cairo;
  public static final int label_laves = R.string.label_laves;
  public static final int label_dsquare = R.string.label_dsquare;
  public static final int label_snowflake = R.string.label_snowflake;
}
