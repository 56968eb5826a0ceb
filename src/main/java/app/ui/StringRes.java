/*
 * Holds one static integer constant that identifies the title text.
 */
package app.ui;

public final class StringRes {
    public static final int textTitle = 0x7f0f0001;
}
