/*
 * Keeps the background game creation service started and bound while the activity is resumed,
 * sends analytics calls, and builds the help dialog. The binder arrives in onServiceConnected,
 * which stores it in gameCreator, and `bound` records whether bindService succeeded so unbinding
 * in onPause only follows a successful bind. Every tracking method does nothing on releases up to
 * Froyo. Subclasses can override getHelpFooter, configureHelpDialog and getChangelogSource to
 * extend the help text and dialog.
 */
package com.renteto.slitherlink.common;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public abstract class ActivityGameBase extends SherlockActivity implements
		ServiceConnection {
	/**
	 * Set in onServiceConnected and cleared on disconnect, so it stays null until the binding
	 * completes and callers must check it before use.
	 */
	protected ServiceGameCreator gameCreator = null;
	/**
	 * True only after bindService returned true, which keeps unbindService from running without a
	 * bind or twice in a row.
	 */
	private boolean bound = false;
	
	@Override
	public void onResume() {
		super.onResume();
		// Start background game creation service
		startService(createServiceIntent());
		// Since the service is also started, the unbind in onPause does not by itself stop it.
		bindGameService();
	}

	@Override
	public void onPause() {
		super.onPause();
		unbindGameService();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics runs only above Froyo; the same check guards each tracking method, so older
		// devices send nothing.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			EasyTracker.getInstance().activityStart(this);
			Tracker tracker = EasyTracker.getTracker();
			// Dimensions 2 and 3 carry the tracking label and number; the menu subclass fills
			// dimension 1.
			tracker.setCustomDimension(2, Prefs.getTrackingLabel());
			tracker.setCustomDimension(3, Long.toString(Prefs.trackingNumber));
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			EasyTracker.getInstance().activityStop(this);
		}
	}
	
	public void setCustomVar(int index, String value) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			EasyTracker.getTracker().setCustomDimension(index, value);
		}
	}
	
	public void trackView(String viewName) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			EasyTracker.getTracker().sendView(viewName);
		}
	}

	public void trackEvent(String category, String action, String label, long value) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			EasyTracker.getTracker().sendEvent(category, action, label, Long.valueOf(value));
		}
	}

	
	protected CharSequence getHelpFooter() {
		SpannableStringBuilder footer = new SpannableStringBuilder();
		// Empty by default; a subclass override puts its text between the controls help and the
		// internet help.
		return footer.subSequence(0, footer.length());
	}

	protected void configureHelpDialog(AlertDialog.Builder builder) {}
	
	protected CharSequence buildHelpText() {
		final Resources res = getResources();
		SpannableStringBuilder help = new SpannableStringBuilder();
		help.append(res.getText(StringRes.help_rules));
		help.append(res.getText(StringRes.help_controls));
		help.append(getHelpFooter());
		help.append(res.getText(StringRes.help_internet));
		help.append(res.getText(StringRes.help_credits));
		ChangelogSource changelog = getChangelogSource();
		if(changelog != null) {
			// The range runs from the first installed version to the current one, with 5 as the
			// last argument, as in showChangelog.
			CharSequence changelogText = changelog.buildText(
					res, Prefs.firstVersion, Prefs.currentVersion, 5);
			// Null means there is nothing to show, so the changelog heading is left out too.
			if(changelogText != null) {
				help.append(res.getText(StringRes.help_changelog)).append(changelogText);
			}
		}
		// The version name goes last, in grey, parsed by Html.fromHtml.
		help.append(Html.fromHtml("\n\n<font color=\"#888888\">(" + Prefs.getVersionName() + ")</font>"));
		return help.subSequence(0, help.length());
	}

	protected ChangelogSource getChangelogSource() { return null; }

	protected void showHelpDialog() {
		trackView("/help");
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setPositiveButton(StringRes.button_ok, new HelpOkListener(this))
        .setCancelable(true)
        .setMessage(buildHelpText());
		// The hook runs before show, so subclass changes to the builder take effect.
		configureHelpDialog(builder);
	    AlertDialog dialog = builder.show();
	    // The message view exists only after show; LinkMovementMethod makes links in the help text
	    // clickable.
	    View messageView = dialog.findViewById(android.R.id.message);
	    if (messageView instanceof TextView) {
	        ((TextView)messageView).setMovementMethod(LinkMovementMethod.getInstance());
	    }
	}

	protected void openSettings() {
		// Request code 0; the subclass reads the result code in onActivityResult.
		startActivityForResult(
				ActivityGameSettings.createIntent(this),
				0);
	}
	
	// Background game creation service connectivity

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		String name = service.toString();
		// Only a binder whose toString starts with "ServiceGameCreator" is cast; any other
		// connection leaves gameCreator unchanged.
		if (name.startsWith("ServiceGameCreator")) {
			gameCreator = ((GameCreatorBinder)service).getService();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		gameCreator = null;
	}

	void bindGameService() {
		// A failed bindService leaves bound false, so the next resume tries again.
		if(!bound)
			bound = bindService(createServiceIntent(), this, Context.BIND_AUTO_CREATE);
	}
	
	void unbindGameService() {
		if(bound) {
			unbindService(this);
			bound = false;
		}
	}
	
	public Intent createServiceIntent() {
		return new Intent(getApplicationContext(), ServiceGameCreator.class);
	}
}
