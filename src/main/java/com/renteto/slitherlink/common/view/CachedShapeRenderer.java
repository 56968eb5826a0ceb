/*
 * Draws circles and lines by rendering each distinct shape once into an offscreen bitmap, then
 * copying that bitmap onto the attached canvas at whole-pixel positions. Both draw methods fill
 * the shared keyBuffer and look it up in bitmapCache. On a miss they render through cacheCanvas
 * and store a copy of the key, together with the bitmap and the offset of the shape's anchor
 * inside it. attach empties the cache whenever the scale changes, and the two getters report how
 * many entries it holds and how much pixel memory they take.
 */
package com.renteto.slitherlink.common.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.util.HashMap;

/**
 * Draws circles and lines from a cache of pre-rendered bitmaps,
 * keyed by shape, size and paint.
 */
class CachedShapeRenderer extends ClippedCanvas {

    private final HashMap<RenderKey, CachedBitmap> bitmapCache;
    private final Canvas cacheCanvas;
    /**
     * Reused for every lookup, so a cache hit allocates no key. It is copied before being stored
     * because the next call overwrites it, and storing it directly would change a key already
     * inside the map.
     */
    private final RenderKey keyBuffer;
    /**
     * Starts at 0, so the first attach with any non-zero scale takes the clearing branch while the
     * cache is still empty.
     */
    private float lastScale = 0;

    /**
     * offsetX and offsetY give the pixel inside the bitmap that must land on the target anchor
     * point; drawing subtracts them from the floored position.
     */
    static class CachedBitmap {
        final Bitmap bitmap;
        final int offsetX, offsetY;

        CachedBitmap(Bitmap bitmap, int offsetX, int offsetY) {
            this.bitmap = bitmap;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    static class RenderKey {
        int type;
        int strokeBits;
        int color;
        int paintHash;

        RenderKey() {
        }

        public void set(int type, int strokeBits, int color, int paintHash) {
            this.type = type;
            this.strokeBits = strokeBits;
            this.color = color;
            this.paintHash = paintHash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            RenderKey renderKey = (RenderKey) o;

            // Equality compares all four fields, which matches hashCode's XOR of the same fields.
            // The type values 1<<20 for lines and 2<<20 for circles keep the two kinds unequal
            // even when the other fields match.
            return (type == renderKey.type) &&
                    (strokeBits == renderKey.strokeBits) &&
                    (color == renderKey.color) &&
                    (paintHash == renderKey.paintHash);
        }

        @Override
        public int hashCode() {
            return type ^ strokeBits ^
                    color ^ paintHash;
        }

        RenderKey(RenderKey other) {
            type = other.type;
            strokeBits = other.strokeBits;
            color = other.color;
            paintHash = other.paintHash;
        }
    }

    CachedShapeRenderer() {
        bitmapCache = new HashMap<RenderKey, CachedBitmap>(200);
        cacheCanvas = new Canvas();
        keyBuffer = new RenderKey();
    }

    @Override
    public void drawClippedCircle(float x, float y, float radius, Paint paint) {
        // Clip circle
        if (x < left - radius || x > right + radius ||
                y < top - radius || y > bottom + radius) {
            return;
        }

        // The radius enters the key as the raw bits of radius times 100, so each distinct radius,
        // combined with the paint colour and paint hash, gets its own bitmap.
        keyBuffer.set((2 << 20), Float.floatToRawIntBits(100 * radius), paint.getColor(), paint.hashCode());

        CachedBitmap cached = bitmapCache.get(keyBuffer);

        if (cached == null) {

            // Example: radius 4.3 gives halfSize 6 and a 12 by 12 bitmap with the circle centred
            // at (6, 6).
            final int halfSize = (int) (Math.ceil(radius) + 1);
            final int size = 2 * halfSize;

            Bitmap bitmap;

            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            cacheCanvas.setBitmap(bitmap);
            cacheCanvas.drawCircle(halfSize, halfSize, radius, paint);

            cached = new CachedBitmap(bitmap, halfSize, halfSize);

            bitmapCache.put(new RenderKey(keyBuffer), cached);
        }

        // The bitmap is placed at the floored centre minus the offset, so its centre pixel lands
        // on (floor(x), floor(y)); any fractional part of the position is dropped.
        canvas.drawBitmap(cached.bitmap,
                (float) Math.floor(x) - cached.offsetX, (float) Math.floor(y) - cached.offsetY, null /* paint */);
    }

    @Override
    public boolean drawClippedLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        // Clip line
        if (startX < left && stopX < left ||
                startX > right && stopX > right ||
                startY < top && stopY < top ||
                startY > bottom && stopY > bottom) {
            return false;
        }

        float fromX, fromY;
        float dx, dy;

        // Endpoints are ordered so that dx is never negative, and only dy keeps a sign. When stopX
        // equals startX the stop point becomes the anchor and dx is 0.
        if (stopX > startX) {
            fromX = (float) Math.floor(startX);
            fromY = (float) Math.floor(startY);

            dx = stopX - startX;
            dy = stopY - startY;

        } else {
            fromX = (float) Math.floor(stopX);
            fromY = (float) Math.floor(stopY);

            dx = startX - stopX;
            dy = startY - stopY;
        }

        // The direction vector is packed into one float, 10000 * dx + dy; for example dx 20 and dy
        // -10 give 199990. Position is not part of the key, so equal vectors drawn with the same
        // paint share one bitmap.
        keyBuffer.set(1<<20, Float.floatToRawIntBits(10000 * dx + dy),
                paint.getColor(), paint.hashCode());

        CachedBitmap cached = bitmapCache.get(keyBuffer);

        if (cached == null) {

            // Example: stroke width 3, dx 20 and dy -10 give padding 5 and a 25 by 15 bitmap.
            // lineX is 2 and, because dy is negative, lineY is 15 - 2 - 1 = 12, so the line runs
            // from (2, 12) up to (22, 2).
            final int padding = (int) Math.ceil(paint.getStrokeWidth()) + 2;

            int bitmapWidth = (int) dx + padding;
            int bitmapHeight = (int) Math.abs(dy) + padding;

            Bitmap bitmap;

            // A non-positive size ends the call with false and caches nothing.
            if (bitmapWidth <= 0 || bitmapHeight <= 0) {
                Log.e("---", "--- SLT-392 Exception");
                return false;
            }
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            // DENSITY_NONE stops the canvas from scaling the bitmap by a density ratio when it is
            // drawn, so cached pixels map one to one onto the target.
            bitmap.setDensity(Bitmap.DENSITY_NONE);

            int lineX = padding / 2;
            int lineY = lineX;

            if (dy < 0) {
                lineY = bitmap.getHeight() - lineX - 1;
            }

            cacheCanvas.setBitmap(bitmap);
            cacheCanvas.drawLine(lineX, lineY, lineX + dx, lineY + dy, paint);

            cached = new CachedBitmap(bitmap, lineX, lineY);

            bitmapCache.put(new RenderKey(keyBuffer), cached);
        }

        // Subtracting the stored offset puts the line's start pixel inside the bitmap onto the
        // floored anchor endpoint.
        canvas.drawBitmap(cached.bitmap,
                fromX - cached.offsetX, fromY - cached.offsetY, null /* paint */);
        return true;
    }

    @Override
    public long getCacheBytes() {
        long s = 0;
        for (CachedBitmap c : bitmapCache.values()) {
            // Each bitmap counts as row stride times height; for example a 12 by 12 ARGB_8888
            // bitmap has 48-byte rows and counts as 576 bytes.
            s += c.bitmap.getRowBytes() * c.bitmap.getHeight();
        }
        return s;
    }

    @Override
    public int getCacheSize() {
        return bitmapCache.size();
    }

    @Override
    public void attach(Canvas canvas, int x, int y, float scale) {
        super.attach(canvas, x, y, scale);
        // Keys hold no scale, so on a scale change every bitmap is recycled to free its pixels and
        // the map is emptied. Shapes are then re-rendered lazily as they are drawn again.
        if (scale != lastScale) {

            lastScale = scale;

            // Clear all cached bitmaps
            for (CachedBitmap c : bitmapCache.values()) {
                c.bitmap.recycle();
            }

            bitmapCache.clear();
        }
    }
}
