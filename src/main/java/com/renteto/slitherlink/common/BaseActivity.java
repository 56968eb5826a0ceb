/*
 * Gives each screen of the app Firebase Analytics logging and a help dialog. onCreate creates the
 * analytics instance, and logEvent, logViewItem, setUserProperty and showHelpDialog use it, so
 * they need onCreate to have run first. The help text is built from string resources trimmed of
 * outer spaces. Subclasses can add to it through buildExtraHelpText, getChangeLog and
 * customizeHelpDialog.
 */
package com.renteto.slitherlink.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;


import com.google.firebase.analytics.FirebaseAnalytics;
import res.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Strips only the ' ' character, not tabs or newlines. The trailing scan runs first, so the
     * leading scan stops at i, and an all-space input gives an empty result. Example: "  ab "
     * gives i=4 and j=2, so the result is "ab". subSequence keeps any styling spans from resource
     * text.
     */
    private CharSequence trimSpaces(CharSequence string) {
        int i = string.length();
        while (i > 0 && string.charAt(i - 1) == ' ') i--;
        int j = 0;
        while (j < i && string.charAt(j) == ' ') j++;
        Log.d("---", "trimSpaces(" + string + ") -> (" + string.subSequence(j, i) + ')');
        return string.subSequence(j, i);
    }

    /**
     * Null until onCreate, and each logging method dereferences it.
     */
    private FirebaseAnalytics analytics;

    public BaseApplication getGameApp() {
        return (BaseApplication) getApplication();
    }

    /**
     * Hook for subclasses; the default of null leaves the changelog section out of the help text.
     */
    protected ChangeLog getChangeLog() {
        return null;
    }

    /**
     * The order is header, body, subclass extras, footer, an optional changelog, then the short
     * app name in grey. When buildHtml returns null, the changelog title is left out as well.
     */
    protected CharSequence buildHelpText() {
        Resources resources = getResources();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(trimSpaces(resources.getText(R.string.HELP_HEADER)));
        sb.append(trimSpaces(resources.getText(R.string.HELP_BODY)));
        sb.append(buildExtraHelpText());
        sb.append(trimSpaces(resources.getText(R.string.HELP_FOOTER)));
        ChangeLog changeLog = getChangeLog();
        if (changeLog != null) {
            CharSequence text = changeLog.buildHtml(resources,
                    AppInfo.installVersion, AppInfo.versionCode, 5);
            if (text != null) {
                sb.append(trimSpaces(resources.getText(R.string.HELP_CHANGELOG_TITLE)))
                        .append(text);
            }
        }
        sb.append(Html.fromHtml("\n\n<font color=\"#888888\">(" + AppInfo.getShortName() + ")</font>"));
        return sb.subSequence(0, sb.length());
    }

    /**
     * Default hook; it returns an empty sequence, so appending it adds nothing.
     */
    protected CharSequence buildExtraHelpText() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        return sb.subSequence(0, sb.length());
    }

    /**
     * Runs after the close button, cancelable flag and message are set and before show(), so a
     * subclass can replace any of them.
     */
    protected void customizeHelpDialog(AlertDialog.Builder builder) {
    }

    protected void showHelpDialog() {
        logViewItem("/help");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.DIALOG_CLOSE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, @SuppressWarnings({"UnusedParameters"}) int id) {
                dialog.cancel();
            }
        })
                .setCancelable(true)
                .setMessage(buildHelpText());
        customizeHelpDialog(builder);
        // The message view exists only once the dialog is shown, so the lookup must follow show().
        // The instanceof check also covers a null result.
        AlertDialog alert = builder.show();
        View viewMessage = alert.findViewById(android.R.id.message);
        if (viewMessage instanceof TextView) {
            TextView vMessage = (TextView) viewMessage;
            // Makes links in the HTML-built help text respond to taps.
            vMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    protected void openSettings() {
        Intent settingsIntent = new Intent(getApplicationContext(), ActivityGameSettings.class);
        startActivityForResult(settingsIntent, 0);
    }

    public void logEvent(String event, Bundle params) {
        analytics.logEvent(event, params);
    }

    public void logViewItem(String name) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "uri");
        params.putString(FirebaseAnalytics.Param.ITEM_ID, name);
        // Each view event carries the current settings summary.
        params.putString(FirebaseAnalytics.Param.CONTENT, AppInfo.getSettingsSummary());
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    public void setUserProperty(String property, String value) {
        analytics.setUserProperty(property, value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        // Set on each creation, so the property reflects settings as of the latest launch of any
        // subclass.
        analytics.setUserProperty("sl_settings", AppInfo.getSettingsSummary());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
