/*
 * Relative layout that tells one optional listener about each layout pass after its children are
 * placed, passing itself, the changed flag and its bounds.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A relative layout that allows an optional callback after each layout pass.
 */
public class ObservableRelativeLayout extends RelativeLayout {
    private OnLayoutChangeListener listener = null;

    public interface OnLayoutChangeListener {
        void onLayoutChanged(View view, boolean changed, int left, int top, int right, int bottom);
    };

    public ObservableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(listener != null)
            listener.onLayoutChanged(this, changed, l, t, r, b);
    }

    /**
     * Only one listener is kept: setting a new one replaces the old, and null turns notifications
     * off.
     */
    public void setOnLayoutChangeListener(OnLayoutChangeListener listener) {
        this.listener = listener;
    }
}
