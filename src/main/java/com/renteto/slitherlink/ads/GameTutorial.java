package com.renteto.slitherlink.ads;

import android.os.Bundle;

import com.renteto.slitherlink.common.TutorialActivity;

/**
 * Adds no behavior to TutorialActivity; it gives this build its own tutorial class for GameMenu to
 * launch.
 */
public class GameTutorial extends TutorialActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
