/*
 * Defines what a board host must offer: redraw requests, resize animations, access to its
 * BoardView, and a callback once it is first sized.
 */
package com.renteto.slitherlink.common.view;

import android.view.animation.Animation;

public interface BoardHostView {
    void playAnimationAt(int bottomPadding);

    void requestRedraw();

    BoardView getRender();

    void setOnReadyListener(ReadyListener listener);

    void startAnimation(Animation animation);

    interface ReadyListener {
        void onReady();
    }
}
