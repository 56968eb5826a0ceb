package res;

/** Resource ids, as aapt generates them in R. */
public final class Anims {
  public static final int slide_in = R.anim.slide_in;
}
