/*
 * Static integer id constants for three icon names, with no methods or other state.
 */
package app.ui;

public final class IdRes {
    public static final int iconButton = 0x7f080074;
    public static final int iconMenu = 0x7f080075;
    public static final int iconClose = 0x7f080083;
}
