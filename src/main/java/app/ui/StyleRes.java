/*
 * Static integer constants for four style identifiers; the class has no methods or other state.
 */
package app.ui;

public final class StyleRes {
    public static final int styleDefault = 0x7f130002;
    public static final int styleAlternate = 0x7f130003;
    public static final int styleCompact = 0x7f130004;
    public static final int styleWide = 0x7f130005;
}
