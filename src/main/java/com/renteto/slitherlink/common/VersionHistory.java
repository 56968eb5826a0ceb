/*
 * Registers the changelog entries with ChangeLog, newest first. Each gives a numeric version code,
 * a display name, a date and a text resource. One entry adds an Action that adds a button to the
 * dialog before showing it.
 */
package com.renteto.slitherlink.common;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import res.R;


public class VersionHistory extends ChangeLog {
  @Override public void populate() {
    addEntry(2058, "2.05", 2019, 11, 1, R.string.CHANGELOG_2058);
    // When shown from a BaseGameMenuActivity, adds a neutral button that switches the menu to the
    // snowflake tiling and opens a game. In every case the action shows the dialog itself.
    addEntry(2050, "2.05", 2019,  1, 21, R.string.CHANGELOG_2050, new Action() {
      @Override public void apply(AlertDialog.Builder builder, final Activity activity) {
        // Add a button to jump to the activity, if possible
        if (activity instanceof BaseGameMenuActivity) {
          builder.setNeutralButton(R.string.BUTTON_PLAY_SNOWFLAKE, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              BaseGameMenuActivity menuActivity = (BaseGameMenuActivity) activity;
              menuActivity.setPuzzleType(GameState.Tiling.SNOWFLAKE);
              menuActivity.openGame(null);
            }
          });
        }
        builder.show();
      }
    });
    addEntry(2040, "2.04", 2018, 11, 29, R.string.CHANGELOG_2040);
    addEntry(2020, "2.02", 2018, 11, 18, R.string.CHANGELOG_2020);
    addEntry(2000, "2.00", 2018, 11,  3, R.string.CHANGELOG_2000);
    addEntry(1232, "1.23", 2018,  9, 22, R.string.CHANGELOG_1232);
    addEntry(1210, "1.21", 2015, 10, 29, R.string.CHANGELOG_1210);
    addEntry(1202, "1.20", 2015, 10, 20, R.string.CHANGELOG_1202);
  }
}
