/*
 * Static integer constants for three attribute identifiers, and no other state.
 */
package app.ui;

public final class AttrRes {
    public static final int attrPadding = 0x7f01000c;
    public static final int attrMargin = 0x7f01000f;
    public static final int attrTextSize = 0x7f010020;
}
