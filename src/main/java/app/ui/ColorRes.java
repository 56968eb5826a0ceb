/*
 * Holds one static integer constant that identifies an accent color.
 */
package app.ui;

public final class ColorRes {
    public static final int colorAccent = 0x7f0401d7;
}
