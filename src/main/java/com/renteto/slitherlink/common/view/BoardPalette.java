/*
 * Builds the Android Paint objects used to draw a board, with subclasses supplying the colors and
 * shadows. The constructor first calls the abstract initColors, which fills the package-private
 * color fields, and only then creates fill, stroke and text paints from them. Drawing code fetches
 * paints by role through paintFor or by face, edge and player state, and can ask for a copy
 * blended toward a backing color. Stroke widths start at 1 and are rescaled together, dash lengths
 * included, when setStrokeScale receives a new scale.
 */
package com.renteto.slitherlink.common.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;

public abstract class BoardPalette {

    /**
     * Written by the subclass initColors during construction; changing one afterwards does not
     * recolor the paint already built from it.
     */
    int rippleColor;
    int dotColor;
    int clueColor;
    int clueErrorColor;
    int faceHighlightColor;
    int crossedEdgeColor;
    int markColor;
    int markEdgeColor;
    int emptyFaceColor;
    int emptyFaceStrokeColor;
    int numberColor;
    int backgroundColor;
    int finalShadeAColor;
    int defaultColor;
    int finalShadeBColor;
    int gridColor;
    int tentativeShadeAColor;
    int gridAltColor;
    int tentativeShadeBColor;
    int labelColor;
    int labelAltColor;
    int unknownEdgeColor;
    int unfilledEdgeColor;
    int lineColor;
    int emptyEdgeColor;
    int errorEdgeColor;
    int outlineColor;
    /**
     * The -1 start lets the first setStrokeScale call with any other value pass the equality
     * check; until then stroke paints keep width 1.
     */
    float strokeScale = -1;

    public enum PaintRole {
        PAINT_FACE_SHADING_FINAL_A, PAINT_FACE_SHADING_FINAL_B,
        PAINT_FACE_SHADING_TENTATIVE_A, PAINT_FACE_SHADING_TENTATIVE_B,
        PAINT_FACE_CLUE_NORMAL, PAINT_FACE_CLUE_ERROR,
        PAINT_EDGE_LINE, PAINT_EDGE_EMPTY, PAINT_EDGE_UNKNOWN, PAINT_EDGE_UEMPTY, PAINT_EDGE_ERROR,
        PAINT_DOT, PAINT_RIPPLE, PAINT_OUTLINE;
    }

    /**
     * Half alpha (128); the faded paints keep these RGB values, but setAlpha replaces their alpha
     * with 0x60 (96).
     */
    private static int highlightBlue = Color.argb(128, 28, 37, 255);
    private static int highlightGreen = Color.argb(128, 0, 187, 48);
    private static int highlightRed = Color.argb(128, 242, 92, 92);

    final Paint backgroundPaint, defaultPaint;
    final Paint gridPaint, gridAltPaint;
    final Paint labelPaint, labelAltPaint;
    private final Paint unknownEdgePaint, unfilledEdgePaint, linePaint, errorEdgePaint, emptyEdgePaint, dotPaint;
    final Paint edgePaint;
    private final Paint cluePaint, clueErrorPaint;
    private final Paint finalShadeAPaint, finalShadeBPaint, tentativeShadeAPaint, tentativeShadeBPaint;
    final Paint faceHighlightPaint;
    private final Paint crossedEdgePaint;
    final Paint markPaint;
    private final Paint markEdgePaint, emptyFacePaint, emptyFaceStrokePaint;
    final Paint numberPaint;
    private final Paint playerPaintFirst, playerPaintSecond, playerPaintThird, fadedPlayerPaintFirst, fadedPlayerPaintSecond, fadedPlayerPaintThird, ripplePaint;
    private final Paint outlinePaint;

    /**
     * initColors runs before any subclass constructor body, so an override may use the context but
     * not subclass fields assigned in that body, which are still null then.
     */
    BoardPalette(Context context) {
        initColors(context);

        backgroundPaint = createFillPaint(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        defaultPaint = createFillPaint(defaultColor);
        defaultPaint.setStyle(Paint.Style.FILL);

        gridPaint = createStrokePaint(gridColor);
        gridAltPaint = createStrokePaint(gridAltColor);

        labelPaint = createTextPaint(labelColor);
        labelAltPaint = createTextPaint(labelAltColor);

        unknownEdgePaint = createStrokePaint(unknownEdgeColor);
        unknownEdgePaint.setPathEffect(null);

        unfilledEdgePaint = createStrokePaint(unfilledEdgeColor);
        unfilledEdgePaint.setPathEffect(null);

        linePaint = createStrokePaint(lineColor);
        linePaint.setPathEffect(null);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        emptyEdgePaint = createStrokePaint(emptyEdgeColor);
        emptyEdgePaint.setPathEffect(null);
        emptyEdgePaint.setStrokeCap(Paint.Cap.ROUND);

        errorEdgePaint = createStrokePaint(errorEdgeColor);
        errorEdgePaint.setStrokeCap(Paint.Cap.ROUND);

        // Starts with the empty edge color; subclasses recolor it per player
        edgePaint = createStrokePaint(emptyEdgeColor);
        edgePaint.setPathEffect(null);
        edgePaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint = createFillPaint(dotColor);

        cluePaint = createTextPaint(clueColor);
        cluePaint.setTextAlign(Paint.Align.CENTER);

        clueErrorPaint = createTextPaint(clueErrorColor);
        clueErrorPaint.setTextAlign(Paint.Align.CENTER);

        finalShadeAPaint = createFillPaint(finalShadeAColor);
        finalShadeBPaint = createFillPaint(finalShadeBColor);

        tentativeShadeAPaint = createFillPaint(tentativeShadeAColor);
        tentativeShadeBPaint = createFillPaint(tentativeShadeBColor);

        faceHighlightPaint = createFillPaint(faceHighlightColor);

        crossedEdgePaint = createStrokePaint(crossedEdgeColor);
        crossedEdgePaint.setStrokeCap(Paint.Cap.BUTT);

        markPaint = createFillPaint(markColor);

        markEdgePaint = createStrokePaint(markEdgeColor);
        markEdgePaint.setStrokeCap(Paint.Cap.BUTT);

        emptyFacePaint = createFillPaint(emptyFaceColor);
        emptyFaceStrokePaint = createStrokePaint(emptyFaceStrokeColor);
        emptyFaceStrokePaint.setStrokeCap(Paint.Cap.BUTT);

        numberPaint = createTextPaint(numberColor);

        playerPaintFirst = createFillPaint(highlightBlue);
        playerPaintSecond = createFillPaint(highlightGreen);
        playerPaintThird = createFillPaint(highlightRed);

        fadedPlayerPaintFirst = createFillPaint(highlightBlue);
        fadedPlayerPaintFirst.setAlpha(0x60);
        fadedPlayerPaintSecond = createFillPaint(highlightGreen);
        fadedPlayerPaintSecond.setAlpha(0x60);
        fadedPlayerPaintThird = createFillPaint(highlightRed);
        fadedPlayerPaintThird.setAlpha(0x60);

        ripplePaint = createFillPaint(rippleColor);

        outlinePaint = createStrokePaint(outlineColor);
        outlinePaint.setPathEffect(null);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private Paint createFillPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    private Paint createStrokePaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    /**
     * No text size is set here; cluePaint and clueErrorPaint switch to centered alignment after
     * creation.
     */
    private Paint createTextPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Must assign every color field before the paints are built; an unset field keeps the int
     * default 0, a fully transparent color.
     */
    abstract void initColors(Context context);

    /**
     * Sets the edge paint color from the player palette, chosen by index
     */
    public abstract void setPlayerColor(int index);

    /**
     * hover wins over marks: hover gives the highlight fill, otherwise marks gives the mark fill,
     * otherwise the empty face fill; edgeStrokePaint uses the same order for outlines.
     */
    Paint faceFillPaint(boolean marks, boolean hover) {
        return hover ? faceHighlightPaint : marks ? markPaint : emptyFacePaint;
    }

    /**
     * Index 0 and 1 pick the first and second paints; any other value, negatives included, picks
     * the third, and playerPaint maps the same way.
     */
    Paint fadedPlayerPaint(short index) {
        return (index == 0) ? fadedPlayerPaintFirst : ((index == 1) ? fadedPlayerPaintSecond : fadedPlayerPaintThird);
    }

    Paint playerPaint(int index) {
        return (index == 0) ? playerPaintFirst : ((index == 1) ? playerPaintSecond : playerPaintThird);
    }

    Paint edgeStrokePaint(boolean marks, boolean hover) {
        return hover ? crossedEdgePaint : marks ? markEdgePaint : emptyFaceStrokePaint;
    }

    /**
     * Returns the shared instance, not a copy, so a change made through it, as DarkBoardPalette
     * does to the unknown edge width, affects every later draw with that role.
     */
    Paint paintFor(PaintRole role) {
        switch(role) {
            case PAINT_FACE_SHADING_FINAL_A:
                return finalShadeAPaint;
            case PAINT_FACE_SHADING_FINAL_B:
                return finalShadeBPaint;
            case PAINT_FACE_SHADING_TENTATIVE_A:
                return tentativeShadeAPaint;
            case PAINT_FACE_SHADING_TENTATIVE_B:
                return tentativeShadeBPaint;
            case PAINT_FACE_CLUE_NORMAL:
                return cluePaint;
            case PAINT_FACE_CLUE_ERROR:
                return clueErrorPaint;
            case PAINT_EDGE_LINE:
                return linePaint;
            case PAINT_EDGE_EMPTY:
                return emptyEdgePaint;
            case PAINT_EDGE_UEMPTY:
                return unfilledEdgePaint;
            case PAINT_EDGE_UNKNOWN:
                return unknownEdgePaint;
            case PAINT_EDGE_ERROR:
                return errorEdgePaint;
            case PAINT_DOT:
                return dotPaint;
            case PAINT_RIPPLE:
                return ripplePaint;
            case PAINT_OUTLINE:
                return outlinePaint;
            default:
                return new Paint();
        }
    }

    /**
     * The backing is defaultPaint's color, which each subclass sets in initColors.
     */
    Paint paintWithAlpha(PaintRole role, int alpha) {
        return blendedPaint(role, alpha, defaultPaint.getColor());
    }

    /**
     * At alpha 255 the shared paint is returned; otherwise a copy, keeping the role's width, cap
     * and path effect, gets the blended color so the shared paint is untouched.
     */
    Paint blendedPaint(PaintRole role, int alpha, int backing) {
        Paint paint = paintFor(role);
        if (alpha != 255) {
            paint = new Paint(paint);
            int baseColor = paint.getColor();
            // The fraction runs from the backing color at 0 to the role color at 1, so alpha 0
            // yields the backing color and alpha 128 a mix near halfway.
            paint.setColor((int) (new ArgbEvaluator().evaluate(alpha / 255.0f, backing, baseColor)));
        }
        return paint;
    }

    /**
     * Unchanged scales return early, since each rebuild allocates new DashPathEffect objects.
     */
    public final void setStrokeScale(float scaleWidth) {
        if (scaleWidth == strokeScale) {
            return;
        }
        strokeScale = scaleWidth;
        updateStrokeWidths();
    }

    /**
     * All widths are multiples of strokeScale: at scale 4 lines are 8, error edges 8.8, grid,
     * crossed, mark and empty face strokes 3.2, edgePaint 4 and the outline 1.6. Subclass
     * overrides call this first and then replace some widths.
     */
    public void updateStrokeWidths() {
        float baseWidth = strokeScale * 2.0f;
        float thinWidth = strokeScale * 0.8f;

        linePaint.setStrokeWidth(baseWidth);
        errorEdgePaint.setStrokeWidth(baseWidth * 1.1f);

        gridPaint.setStrokeWidth(thinWidth);
        gridAltPaint.setStrokeWidth(thinWidth);
        crossedEdgePaint.setStrokeWidth(thinWidth);
        markEdgePaint.setStrokeWidth(thinWidth);
        emptyFaceStrokePaint.setStrokeWidth(thinWidth);
        edgePaint.setStrokeWidth(strokeScale * 1.0f);

        float emptyWidth = strokeScale * 0.3f;
        // Widths below 1 become 0, which Android draws as a one-pixel hairline: scale 2 gives 0.6
        // here and 0.94 for unknown edges, both set to 0; scale 4 gives 1.2 and 1.88.
        emptyEdgePaint.setStrokeWidth((emptyWidth < 1.0f) ? 0.0f : emptyWidth);
        float unknownWidth = strokeScale * 0.47f;
        unknownEdgePaint.setStrokeWidth((unknownWidth < 1.0f) ? 0.0f : unknownWidth);
        // Dash lengths grow with the scale, so at scale 4 unknown edges draw 5.2 on and 6.8 off.
        float[] unknownIntervals = {strokeScale * 1.3f, strokeScale * 1.7f};

        float unfilledWidth = strokeScale * 0.33f;
        unfilledEdgePaint.setStrokeWidth((unfilledWidth < 1.0f) ? 0 : unfilledWidth);
        float[] unfilledIntervals = {strokeScale * 1.0f, strokeScale * 2.0f};

        // These replace the null path effects from construction, so the three edge kinds draw
        // solid until the first scale is applied.
        unknownEdgePaint.setPathEffect(new DashPathEffect(unknownIntervals, 0.0f));
        unfilledEdgePaint.setPathEffect(new DashPathEffect(unfilledIntervals, 0.0f));
        // One unit on and three off, with a phase of 1.5 shifting where the pattern starts.
        errorEdgePaint.setPathEffect(new DashPathEffect(new float[]{strokeScale * 1.0f, strokeScale * 3.0f}, 1.5f));

        outlinePaint.setStrokeWidth(thinWidth * 0.5f);
    }

    public abstract void applyFaceShadow(float radius);

    public abstract void applyMarkShadow(float radius);
}
