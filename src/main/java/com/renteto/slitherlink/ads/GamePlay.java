package com.renteto.slitherlink.ads;

import com.renteto.slitherlink.common.GameActivity;

/**
 * Game activity
 */
public class GamePlay extends GameActivity {
}
