/*
 * Wraps an Android Canvas together with an integer bounding box and skips any circle, line,
 * character or text draw whose shape lies wholly outside that box. attach sets both the canvas and
 * the box, so it has to be called before any draw method, because the canvas field starts out
 * null.
 */
package com.renteto.slitherlink.common.view;

import android.graphics.Canvas;
import android.graphics.Paint;

class ClippedCanvas {
    Canvas canvas;
    int left;
    int top;
    int right;
    int bottom;

    private final char[] charBuffer = new char[] { ' ' };
    /**
     * A circle is skipped only when its bounding square lies wholly past one edge. For example,
     * with left 0, a circle at x -3 with radius 5 reaches 2 and is still drawn.
     */
    void drawClippedCircle(float x, float y, float radius, Paint paint) {
        if (x + radius < left || x - radius > right || y + radius < top || y - radius > bottom)
            return;
        canvas.drawCircle(x, y, radius, paint);
    }

    /**
     * Returns false only when both endpoints lie beyond the same edge. A line whose endpoints sit
     * past different edges is still drawn, even if it never crosses the box.
     */
    boolean drawClippedLine(float mx1, float my1, float mx2, float my2, Paint paint) {
        if ((mx1 < left && mx2 < left) || (mx1 > right && mx2 > right))
            return false;
        if ((my1 < top && my2 < top) || (my1 > bottom && my2 > bottom))
            return false;
        canvas.drawLine(mx1, my1, mx2, my2, paint);
        return true;
    }

    void drawClippedChar(char ch, float cx, float cy, Paint paint, float textSize) {
        if (cx > (right + textSize) || cx < (left - textSize))
            return;
        // Text rises above its baseline cy, so the bottom check is allowed an extra textSize.
        if (cy < top || cy > (bottom + textSize))
            return;

        charBuffer[0] = ch;
        paint.setTextSize(textSize);
        // Flooring snaps the glyph position to whole pixels.
        canvas.drawText(charBuffer, 0, 1, (float) Math.floor(cx), (float) Math.floor(cy), paint);
    }

    void drawClippedText(String text, float cx, float cy, Paint paint) {
        final float height = paint.getFontSpacing();

        // One font spacing of slack is allowed above and below, and the horizontal position is
        // never checked.
        if (cy < (top - height) || cy > (bottom + height))
            return;

        canvas.drawText(text, (float) Math.floor(cx), (float) Math.floor(cy), paint);
    }

    long getCacheBytes() {
        return 0;
    }

    int getCacheSize() { return 0; }

    /**
     * All four bounds are inclusive.
     */
    boolean contains(float x, float y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    // The clip bounds extend 5 pixels beyond the canvas on every side
    void attach(Canvas canvas, int x, int y, float scale) {
        this.canvas = canvas;
        // Example: x 100, y 0 and a 200 by 300 canvas give left 95, top -5, right 305 and bottom
        // 305.
        left = x - 5;
        top = y - 5;
        right = left + 10 + canvas.getWidth();
        bottom = top + 10 + canvas.getHeight();
    }

}
