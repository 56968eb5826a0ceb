/*
 * Holds one integer resource identifier, set once in a static initializer.
 */
package app.res;

public final class AdsResourceIds {
    public static final int adsResourceId;

    static {
        adsResourceId = 2131296643;
    }
}
