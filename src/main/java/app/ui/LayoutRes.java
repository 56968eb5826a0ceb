/*
 * Static integer constants for two layout identifiers, one main and one dialog.
 */
package app.ui;

public final class LayoutRes {
    public static final int layoutMain = 0x7f0d0000;
    public static final int layoutDialog = 0x7f0d0001;
}
