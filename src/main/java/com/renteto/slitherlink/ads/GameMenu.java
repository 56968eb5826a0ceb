/*
 * Opens this build's game screen for a saved game and its tutorial screen, each through an
 * explicit intent naming the activity class.
 */
package com.renteto.slitherlink.ads;

import android.content.Intent;

import com.renteto.slitherlink.common.BaseGameMenuActivity;
import com.renteto.slitherlink.common.GameParams;

/**
 * Top level game menu (Ads build)
 */
public class GameMenu extends BaseGameMenuActivity {

    @Override
    protected void startSavedGame (final GameParams params) {
        // The intent is only prepared here; startGameActivity receives it together with the game
        // parameters.
        Intent gameIntent = new Intent();
        gameIntent.setClass(getApplicationContext(), GamePlay.class);
        gameIntent.setAction(Intent.ACTION_MAIN);

        startGameActivity(params, gameIntent);
    }

    @Override
    protected void startTutorial () {
        startActivityForResult(new Intent().setClass(this, GameTutorial.class), 0);
    }
}
