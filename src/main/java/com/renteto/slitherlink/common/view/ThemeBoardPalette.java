/*
 * Palette whose board background comes from the current theme's boardBackground attribute, while
 * every other color is fixed, mostly light face fills with dark lines. It has a nine-color player
 * table for edgePaint and drop shadows offset down and right in fixed colors, and it keeps the
 * base edge width of one scale unit.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import res.R;


class ThemeBoardPalette extends BoardPalette {

    /**
     * Red, green and blue rows applied with full alpha; assigned only after the base constructor,
     * where initColors runs.
     */
    private final int[][] playerPalette;

    ThemeBoardPalette(Context context) {
        super(context);

        playerPalette = new int[][] {
                {0x33, 0xAA, 0xFF},
                {0x33, 0xEE, 0x33},
                {0xEE, 0xEE, 0x00},
                {0xCC, 0x00, 0xBB},
                {0xDD, 0x88, 0x00},
                {0x77, 0x44, 0xEE},
                {0x22, 0xbb, 0x88},
                {0x33, 0x22, 0xFF},
                {0xcc, 0x55, 0x66}
        };
    }

    @Override
    void initColors(Context context) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed to the final value, whose data field is
        // then used as the packed background color.
        context.getTheme().resolveAttribute(R.attr.boardBackground, typedValue, true);

        // Exclusive colors (board background)
        backgroundColor = typedValue.data;
        // defaultColor, the backing for paintWithAlpha blends, is a fixed off-white here rather
        // than the theme background.
        defaultColor = Color.argb(0xFF, 0xFF, 0xFF, 0xEE);

        // Minor accents, top-level board elements
        gridColor = Color.argb(0xFF, 0xFF, 0xFF, 0xEE);
        gridAltColor = Color.argb(0xFF, 0x66, 0x66, 0x66);
        labelColor = Color.argb(0xFF, 0x66, 0x88, 0x99);
        labelAltColor = Color.argb(0xFF,  0x77, 0x88, 0x99);
        unknownEdgeColor = Color.argb(0xFF, 0x77, 0x77, 0x77);
        unfilledEdgeColor = Color.argb(0xFF, 0xD1, 0xD1, 0xD1);
        lineColor = Color.argb(0xFF, 0x33, 0x33, 0x33);
        emptyEdgeColor = Color.argb(0xFF, 0x88, 0x88, 0x88);
        errorEdgeColor = Color.argb(0xFF, 0xFF, 0x33, 0x33);
        dotColor = Color.argb(0xFF, 0x33, 0x33, 0x33);
        clueColor = Color.argb(0xFF, 0x44, 0x44, 0x44);
        clueErrorColor = Color.argb(0xFF, 0x99, 0x00, 0x00);

        // Face element shades and highlighting
        finalShadeAColor = Color.argb(0xFF, 0xD6, 0xFF, 0xDA);
        finalShadeBColor = Color.argb(0xFF, 0xD6, 0xED, 0xFF);
        tentativeShadeAColor = Color.argb(0xFF, 0xFE, 0xE6, 0xFF);
        tentativeShadeBColor = Color.argb(0xFF, 0xFF, 0xF0, 0xC4);
        faceHighlightColor = Color.argb(0xFF, 0xEE,0xEE,0x88);

        // Crossed edges and mark areas
        crossedEdgeColor = Color.argb(0xFF, 0x77, 0x77, 0x66);
        markColor = Color.argb(0xFF, 0xEE, 0xEE, 0xAA);
        markEdgeColor = Color.argb(0xFF, 0x77, 0x77, 0x66);

        // Empty faces and numbers
        emptyFaceColor = Color.argb(0xFF, 0xF2, 0xF2, 0xE2);
        emptyFaceStrokeColor = Color.argb(0xFF, 0x99, 0x99, 0x88);
        numberColor = Color.argb(0xFF, 0x88, 0x88, 0x77);

        // Ripple
        rippleColor = Color.argb(0xFF, 0xD1, 0xD1, 0xD1);

        outlineColor = Color.rgb(0xAA, 0xAA, 0xAA);
    }

    @Override
    public void setPlayerColor(int index) {
        // The index wraps over the 9 entries. A negative index throws.
        int[] rgb = playerPalette[index % playerPalette.length];
        edgePaint.setARGB(0xFF, rgb[0], rgb[1], rgb[2]);
    }

    @Override
    public void applyFaceShadow(float radius) {
        // Radii up to and including 5 clear the shadow. Above that the blur is radius/5 and both
        // offsets radius/12, so radius 24 gives a blur of 4.8 shifted 2 right and 2 down.
        if (radius > 5.0f) {
            float dist = radius / 12.0f;
            faceHighlightPaint.setShadowLayer(radius / 5.0f, dist, dist, Color.argb(0xFF, 0xA6, 0xA6, 0x9B));
        } else {
            faceHighlightPaint.setShadowLayer(0, 0, 0, 0);
        }
    }

    @Override
    public void applyMarkShadow(float radius) {
        // Smaller and closer than the face shadow: radius 28 gives a blur of 4 with offsets of 2.
        if (radius > 5.0f) {
            float dist = radius / 14.0f;
            markPaint.setShadowLayer(radius / 7.0f, dist, dist, Color.argb(0xFF, 0xBF, 0xBF, 0xB2));
        } else {
            markPaint.setShadowLayer(0, 0, 0, 0);
        }
    }
}
