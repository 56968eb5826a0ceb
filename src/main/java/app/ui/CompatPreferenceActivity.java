/*
 * Lets a PreferenceActivity use an AppCompat action bar by routing its content-view, menu, title
 * and lifecycle calls to a single AppCompatDelegate. The delegate is created on first use by
 * getDelegate and shared by every override. In onCreate the delegate is set up before the
 * framework's own creation runs. In the other lifecycle callbacks the framework runs first and the
 * delegate follows. Content views and the menu inflater come from the delegate instead of the base
 * activity.
 */
package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * A <a href="http://developer.android.com/reference/android/preference/PreferenceActivity.html">PreferenceActivity</a>
 * that forwards to an {@link AppCompatDelegate}, so that an AppCompat action bar can be used.
 * <br><br>
 * Rather than use the <a href="http://developer.android.com/reference/android/preference/PreferenceActivity.html">PreferenceActivity</a> directly, have your preference 
 * activity subclass <code>CompatPreferenceActivity</code> instead.
 * 
 */
public class CompatPreferenceActivity extends PreferenceActivity {

    /**
     * Null until getDelegate first runs; after that the same delegate serves the activity for its
     * whole life.
     */
    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams params) {
        this.getDelegate().addContentView(view, params);
    }

    /**
     * @return The action bar associated with this activity.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and the delegate must exist before super.onCreate, so any view inflated
        // from then on goes through the delegate's factory.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        // Only the title is passed on; the color argument stays with the base activity.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(final int layoutResID) {
        // Content goes to the delegate rather than to super, so the delegate decides where it sits
        // in the window.
        this.getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(final View view) {
        this.getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        this.getDelegate().setContentView(view, params);
    }

}
