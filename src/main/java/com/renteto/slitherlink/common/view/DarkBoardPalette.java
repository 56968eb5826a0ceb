/*
 * Palette for a black board in muted blue-gray tones, with a nine-color player table, glow-style
 * shadows and wider unknown edges. Its shadows sit centered under the shape in the face highlight
 * color, and its stroke override rescales edgePaint and puts a floor under the unknown edge width
 * after the base sizing.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.graphics.Color;

class DarkBoardPalette extends BoardPalette {
    /**
     * Red, green and blue rows applied with full alpha; filled after the base constructor, so
     * still null during initColors.
     */
    private final int[][] playerPalette;

    DarkBoardPalette(Context context) {
        super(context);

        playerPalette = new int[][] {
                {0x45, 0xA3, 0xE6},
                {0x42, 0xD4, 0x42},
                {0xD4, 0xD4, 0x15},
                {0xB2, 0x12, 0xA5},
                {0xC4, 0x80, 0x14},
                {0x73, 0x4A, 0xD4},
                {0x2F, 0xAD, 0x96},
                {0x42, 0x35, 0xE6},
                {0xBF, 0x5A, 0x62}
        };
    }

    @Override
    public void applyMarkShadow(float radius) {
        // Only radii above 5 get a shadow, a blur of radius/6 with no offset, so radius 30 gives a
        // blur of 5 around the mark; otherwise the zero-radius call removes any earlier shadow
        // layer.
        if (radius > 5.0f) {
            int shadowColor = faceHighlightPaint.getColor();
            markPaint.setShadowLayer(radius / 6.0f, 0.0f, 0.0f, shadowColor);
        } else {
            markPaint.setShadowLayer(0, 0, 0, 0);
        }
    }

    @Override
    public void applyFaceShadow(float radius) {
        if (radius > 5.0f) {
            int shadowColor = faceHighlightPaint.getColor();
            // Takes the paint's own color, so the highlight glows in its own color; radius 20
            // gives a blur of 5.
            faceHighlightPaint.setShadowLayer(radius / 4.0f, 0.0f, 0.0f, shadowColor);
        } else {
            faceHighlightPaint.setShadowLayer(0, 0, 0, 0);
        }
    }

    @Override
    void initColors(Context context) {
        // Exclusive colors (board background)
        backgroundColor = Color.argb(0xFF, 0x00, 0x00, 0x00);
        defaultColor = Color.argb(0xFF, 0x00, 0x00, 0x00);

        // Minor accents, top-level board elements
        gridColor = Color.argb(0xFF, 0x33, 0x44, 0x55);
        gridAltColor = Color.argb(0xFF, 0x22, 0x33, 0x44);
        labelColor = Color.argb(0xFF, 0x44, 0x66, 0x77);
        labelAltColor = Color.argb(0xFF,  0x33, 0x44, 0x55);
        unknownEdgeColor = Color.argb(0xFF, 0x44, 0x55, 0x55);
        unfilledEdgeColor = Color.argb(0xFF, 0x22, 0x33, 0x33);
        lineColor = Color.argb(0xFF, 0x66, 0x77, 0x77);
        emptyEdgeColor = Color.argb(0xFF, 0x77, 0x88, 0x88);
        errorEdgeColor = Color.argb(0xFF, 0xCC, 0x29, 0x29);
        dotColor = Color.argb(0xFF, 0x55, 0x55, 0x55);
        clueColor = Color.argb(0xFF, 0x66, 0x66, 0x66);
        clueErrorColor = Color.argb(0xFF, 0x77, 0x33, 0x33);

        // Face element shades and highlighting
        finalShadeAColor = Color.argb(0xFF, 0x00, 0x22, 0x11);
        finalShadeBColor = Color.argb(0xFF, 0x00, 0x11, 0x33);
        tentativeShadeAColor = Color.argb(0xFF, 0x21, 0x19, 0x21);
        tentativeShadeBColor = Color.argb(0xFF, 0x24, 0x23, 0x17);
        faceHighlightColor = Color.argb(0xFF, 0x55, 0x66, 0x66);

        // Crossed edges and mark areas
        crossedEdgeColor = Color.argb(0xFF, 0x66, 0x77, 0x77);
        markColor = Color.argb(0xFF, 0x44, 0x55, 0x55);
        markEdgeColor = Color.argb(0xFF, 0x55, 0x66, 0x66);

        // Empty faces and numbers
        emptyFaceColor = Color.argb(0xFF, 0x11, 0x11, 0x11);
        emptyFaceStrokeColor = Color.argb(0xFF, 0x33, 0x44, 0x44);
        numberColor = Color.argb(0xFF, 0x11, 0x11, 0x11);

        // Ripple
        rippleColor = Color.argb(0xFF, 0x22, 0x33, 0x33);

        outlineColor = Color.rgb(0x66, 0x66, 0x66);
    }

    @Override
    public void setPlayerColor(int index) {
        // Wraps over the 9 rows, so index 9 selects row 0; a negative index throws.
        int[] rgb = playerPalette[index % playerPalette.length];
        edgePaint.setARGB(0xFF, rgb[0], rgb[1], rgb[2]);
    }

    @Override
    public void updateStrokeWidths() {
        super.updateStrokeWidths();
        // edgePaint goes from the base one unit to 1.2 units, 4.8 at scale 4.
        edgePaint.setStrokeWidth(strokeScale * 1.2f);
        float unknownWidth = strokeScale * 0.6f;
        // paintFor returns the shared unknown-edge paint, so this overwrites the base 0.47 width
        // with 0.6 units floored at 1.3: scale 2 gives 1.3 instead of the base hairline, scale 4
        // gives 2.4. The base dash intervals stay as set.
        paintFor(PaintRole.PAINT_EDGE_UNKNOWN).setStrokeWidth(unknownWidth < 1.3f ? 1.3f : unknownWidth);
    }
}
