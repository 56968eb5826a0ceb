/*
 * Draws a band rotated 45 degrees across one corner of the view, with optional centered text. The
 * constructor reads colors, text, sizes and the corner from attributes. setup then fills unset
 * sizes with defaults derived from the text size and builds the fill, stroke and text paints that
 * onDraw uses.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import res.R;


/**
 * View to display a diagonal sash across a corner.
 */
public class SashView extends View {
    private static final float SQRT_2 = (float) Math.sqrt(2.0);

    private int fillColor = 0xff888888;
    private Paint fillPaint;
    private int strokeColor = 0x00000000;
    private Paint strokePaint;

    private int textColor = 0xffffffff;
    private Paint textPaint;

    private float textSize = -1;

    private float margin = -1;
    private float bandWidth = -1;
    private String text;
    private Corner corner = null;

    public SashView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Any size attribute left out is read as -1 so that setup can replace it.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SashView, 0, 0);
        try {
            fillColor = a.getColor(R.styleable.SashView_fillColor, 0xff888888);
            strokeColor = a.getColor(R.styleable.SashView_strokeColor, 0x00000000);
            textColor = a.getColor(R.styleable.SashView_textColor, 0xffffffff);
            text = a.getString(R.styleable.SashView_text);
            textSize = a.getDimension(R.styleable.SashView_textSize, -1);
            // An unknown or missing corner code falls back to TOP_LEFT, so corner is not null
            // after construction.
            corner = Corner.fromCode(a.getInt(R.styleable.SashView_corner, -1));
            margin = a.getDimension(R.styleable.SashView_margin, -1);
            bandWidth = a.getDimension(R.styleable.SashView_bandWidth, -1);
        } finally {
            a.recycle();
        }
        setup(context);
    }

    /**
     * textSize must be resolved first because the margin and band width defaults derive from it.
     * Example: density 3 gives textSize 36, margin 72 and bandWidth 45.
     */
    private void setup(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = 1;
        if(metrics != null)
            density = metrics.density;
        if(textSize < 0)
            textSize = 12 * density;
        if(margin < 0)
            margin = 2 * textSize;
        if(bandWidth < 0)
            bandWidth = 1.25f * textSize;

        fillPaint = new Paint();
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The stroke stays 0.75 dp wide. With the default fully transparent stroke color, no
        // outline is visible unless one is set.
        strokePaint.setStrokeWidth(density * 0.75f);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Compute box close to sq root of 2 larger then the distance to the corner
        final float width =  SQRT_2 * 2 * (margin + bandWidth);
        final float myWidth = getWidth();
        final float myHeight = getHeight();

        // Moves the origin margin pixels in from both edges of the chosen corner and rotates 45
        // degrees either way, so the band's long axis runs across the corner. restore undoes both
        // steps.
        canvas.save();
        switch(corner) {
            case TOP_LEFT:
                canvas.translate(margin, margin);
                canvas.rotate(-45, 0, 0);
                break;
            case BOTTOM_LEFT:
                canvas.translate(margin, myHeight - margin);
                canvas.rotate(45, 0, 0);
                break;
            case TOP_RIGHT:
                canvas.translate(myWidth - margin, margin);
                canvas.rotate(45, 0, 0);
                break;
            case BOTTOM_RIGHT:
                canvas.translate(myWidth - margin, myHeight - margin);
                canvas.rotate(-45, 0, 0);
                break;
        }

        // The rectangle is centered on the moved origin. With margin 72 and bandWidth 45 it is
        // about 331 wide and 45 high, and the same rectangle is filled and then outlined.
        canvas.drawRect(-width / 2, -bandWidth / 2, width / 2, bandWidth / 2, fillPaint);
        canvas.drawRect(-width / 2, -bandWidth / 2, width / 2, bandWidth / 2, strokePaint);
        if(text != null)
            canvas.drawText(text, 0, textSize * 0.4f, textPaint);
        canvas.restore();
    }

    private enum Corner {
        TOP_LEFT(1), BOTTOM_LEFT(2), TOP_RIGHT(3), BOTTOM_RIGHT(4);
        int code;

        Corner(int code) {
            this.code = code;
        }

        /**
         * Falls back to TOP_LEFT for any code outside 1 to 4.
         */
        public static Corner fromCode(int code) {
            for(Corner c : values()) {
                if(c.code == code)
                    return c;
            }
            return TOP_LEFT;
        }
    }
}
