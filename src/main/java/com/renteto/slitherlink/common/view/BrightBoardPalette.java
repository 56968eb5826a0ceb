/*
 * Palette for a black board with gray and white lines, a nine-color player table for edgePaint,
 * and no shadows. Colors are set in initColors during the base constructor, the player table is
 * filled only afterwards, and edge strokes are widened to 1.8 units after the base sizing.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.graphics.Color;

class BrightBoardPalette extends BoardPalette {

    /**
     * Rows hold red, green and blue bytes; setPlayerColor applies them with full alpha.
     */
    private final int[][] playerPalette;

    BrightBoardPalette(Context context) {
        super(context);

        // Assigned after super returns, so it is still null while initColors runs inside the base
        // constructor.
        playerPalette = new int[][] {
                {0x33, 0xAA, 0xFF},
                {0x37, 0xEE, 0x33},
                {0xEE, 0xEE, 0x00},
                {0xE6, 0x00, 0xD2},
                {0xE6, 0x90, 0x00},
                {0x88, 0x44, 0xFF},
                {0x27, 0xd9, 0xa4},
                {0x33, 0x22, 0xFF},
                {0xd9, 0x5a, 0x7A}
        };
    }

    @Override
    void initColors(Context context) {
        // Exclusive colors (board background)
        backgroundColor = Color.argb(0xFF, 0x00, 0x00, 0x00);
        defaultColor = Color.argb(0xFF, 0x00, 0x00, 0x00);

        // Minor accents, top-level board elements
        gridColor = Color.argb(0xFF, 0xAA, 0xAA, 0xAA);
        gridAltColor = Color.argb(0xFF, 0x99, 0x99, 0x99);
        labelColor = Color.argb(0xFF, 0xDD, 0xDD, 0xDD);
        labelAltColor = Color.argb(0xFF,  0xBB, 0xBB, 0xBB);
        unknownEdgeColor = Color.argb(0xFF, 0xAA, 0xAA, 0xAA);
        unfilledEdgeColor = Color.argb(0xFF, 0x44, 0x44, 0x44);
        lineColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
        emptyEdgeColor = Color.argb(0xFF, 0x99, 0x99, 0x99);
        errorEdgeColor = Color.argb(0xFF, 0xFF, 0x33, 0x33);
        dotColor = Color.argb(0xFF, 0x99, 0x99, 0x99);
        clueColor = Color.argb(0xFF, 0xcc, 0xcc, 0xcc);
        clueErrorColor = Color.argb(0xFF, 0xee, 0x99, 0x99);

        // Face element shades and highlighting
        finalShadeAColor = Color.argb(0xFF, 0x00, 0x36, 0x11);
        finalShadeBColor = Color.argb(0xFF, 0x00, 0x11, 0x44);
        // Written as packed ARGB literals with full alpha, the same form the Color.argb calls
        // around them produce.
        tentativeShadeAColor = 0xff332c0a;
        tentativeShadeBColor = 0xff351238;
        faceHighlightColor = Color.argb(0xFF, 0xCC, 0xCC, 0xCC);

        // Crossed edges and mark areas
        crossedEdgeColor = Color.argb(0xFF, 0xDD, 0xDD, 0xDD);
        markColor = Color.argb(0xFF, 0xBB, 0xBB, 0xBB);
        markEdgeColor = Color.argb(0xFF, 0xCC, 0xCC, 0xCC);

        // Empty faces and numbers
        emptyFaceColor = Color.argb(0xFF, 0x33, 0x33, 0x33);
        emptyFaceStrokeColor = Color.argb(0xFF, 0x77, 0x77, 0x77);
        numberColor = Color.argb(0xFF, 0x11, 0x11, 0x11);

        rippleColor = Color.argb(0xFF, 0x44, 0x44, 0x44);

        outlineColor = Color.rgb(0x77, 0x77, 0x77);
    }

    @Override
    public void setPlayerColor(int index) {
        // The index wraps over the 9 entries, for example 10 selects index 1. A negative index
        // gives a negative remainder and throws.
        int[] rgb = playerPalette[index % playerPalette.length];
        edgePaint.setARGB(0xFF, rgb[0], rgb[1], rgb[2]);
    }

    /**
     * The base sets edgePaint to one scale unit; this replaces it, so scale 4 gives 7.2 instead of
     * 4.
     */
    @Override
    public void updateStrokeWidths() {
        super.updateStrokeWidths();
        edgePaint.setStrokeWidth(strokeScale * 1.8f);
    }

    /**
     * Leaves the face and mark paints without shadow layers, whatever radius is passed.
     */
    @Override
    public void applyFaceShadow(float radius) {
        // No shadows
    }

    @Override
    public void applyMarkShadow(float radius) {
        // No shadows
    }
}
