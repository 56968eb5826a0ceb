/*
 * Reads an optional corner radius from the RoundedCorners style attributes and clips a canvas to a
 * rounded rectangle with those corners. The constructor fixes the radii once; applyClip rebuilds
 * the cached path only when the canvas size changes and otherwise reuses it.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.util.Arrays;
import res.R;


public class RoundedClipHelper {
    /**
     * Eight values in x, y pairs for top-left, top-right, bottom-right and bottom-left, the layout
     * Path.addRoundRect expects.
     */
    private float[] cornerRadii = {0, 0, 0, 0, 0, 0, 0, 0};
    private boolean hasRadius = false;
    private Path clipPath = new Path();
    private RectF bounds = new RectF();

    RoundedClipHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        // Without attributes hasRadius stays false and applyClip does nothing.
        if (attrs == null) return;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedCorners, defStyleAttr, 0);
        try {
            // Only one attribute applies: cornerRadius wins over leftCornerRadius, which wins over
            // rightCornerRadius.
            if (typedArray.hasValue(R.styleable.RoundedCorners_cornerRadius)) {
                float radius = typedArray.getDimension(R.styleable.RoundedCorners_cornerRadius, 0.0f);
                Arrays.fill(cornerRadii, radius);
                hasRadius = true;
            } else if (typedArray.hasValue(R.styleable.RoundedCorners_leftCornerRadius)) {
                float radius = typedArray.getDimension(R.styleable.RoundedCorners_leftCornerRadius, 0.0f);
                // Top-left and bottom-left corners
                cornerRadii[6] = radius;
                cornerRadii[7] = radius;
                cornerRadii[0] = radius;
                cornerRadii[1] = radius;
                hasRadius = true;
            } else if (typedArray.hasValue(R.styleable.RoundedCorners_rightCornerRadius)) {
                float radius = typedArray.getDimension(R.styleable.RoundedCorners_rightCornerRadius, 0.0f);
                // Top-right and bottom-right corners
                cornerRadii[2] = radius;
                cornerRadii[3] = radius;
                cornerRadii[4] = radius;
                cornerRadii[5] = radius;
                hasRadius = true;
            }
        } finally {
            typedArray.recycle();
        }
    }

    void applyClip(Canvas canvas) {
        if (hasRadius) {
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            // bounds starts empty, so the first draw on a sized canvas builds the path; later
            // draws at the same size reuse it.
            if (bounds.width() != w || bounds.height() != h) {
                bounds.set(0, 0, w, h);
                clipPath.reset();
                clipPath.addRoundRect(bounds, cornerRadii, Path.Direction.CW);
            }
            canvas.clipPath(clipPath);
        }
    }
}
