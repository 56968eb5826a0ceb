/*
 * Turns touch gestures on the board into game moves and drives the surrounding game controls.
 * TouchGestureHandler passes taps, double taps and long presses to GestureHandler, which builds a
 * flag word from the control mode and the selected mode button and calls dispatchTouch.
 * dispatchTouch plays a ripple and click, converts the touch to cell coordinates and hands a
 * MoveEvent to the move listener; pinch and scroll gestures go straight to the BoardViewport
 * instead. The buttons are looked up in the parent layout and wired only once the host surface
 * reports ready. The load methods copy stored settings into the gesture handler, the game and
 * AppInfo.
 */
package com.renteto.slitherlink.common.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renteto.slitherlink.common.ActivityGameSettings.Setting;
import com.renteto.slitherlink.common.ActivityGameSettings.ShadingMode;
import com.renteto.slitherlink.common.AppInfo;
import com.renteto.slitherlink.common.GameState;

import res.R;
import app.ui.TouchGestureHandler;

public class TouchControlView extends View implements BoardViewport.ChangeListener,
        ValueAnimator.AnimatorUpdateListener {

    /**
     * Animates the ripple radius from 12 to 48 density-scaled pixels over 125 ms, and each frame
     * invalidates this view through onAnimationUpdate.
     */
    private final ValueAnimator rippleAnimator;
    private final BoardViewport board;
    private final GameState game;
    private final ViewGroup parentView;
    private final BoardHostView surface;
    private final Paint ripplePaint;
    private final Context context;

    private TouchGestureHandler touchHandler;
    private ViewGroup resultPanel;
    /**
     * Event time of the last scroll that triggered a redraw, or 0 after a finger lift; it
     * throttles redraws while panning.
     */
    private long lastScrollTime;
    private View undoButton;
    private View redoButton;
    private View zoomInButton;
    private View zoomOutButton;
    private ImageButton lineModeButton;
    private ImageButton emptyModeButton;
    private float touchX, touchY;
    /**
     * True while the line mode button is active. Taps then send button code 1, and long presses
     * and double taps send 2; the codes swap while the empty mode button is active.
     */
    private boolean leftButtonSelected = true;
    private boolean keepButtons = false;
    private boolean rippleEnabled = true;
    /**
     * Stays LONG_PRESS until loadControlSettings reads the stored scheme.
     */
    private EmptyEdgesMode controlMode = EmptyEdgesMode.LONG_PRESS;
    private OnGameMoveListener gameMoveListener = null;

    public enum EmptyEdgesMode {
        CYCLE,
        DOUBLE_TAP,
        LONG_PRESS,
        DT_AND_LP,
    }

    /**
     * Carries the flag word built by GestureHandler plus the cell column and row computed by the
     * viewport.
     */
    public static class MoveEvent {
        int flags;
        long x, y;

        MoveEvent(int flags, long x, long y) {
            this.flags = flags;
            this.x = x;
            this.y = y;
        }

        public long getX() {
            return x;
        }

        public long getY() {
            return y;
        }

        public int getButtonCode() {
            return flags & 0x0F;
        }

        /**
         * The masks keep bits in place, so edge modes read as 0x100 to 0x400 and event kinds as
         * 0x10 to 0x40, not shifted down to small numbers.
         */
        public int getEdgeMode() {
            return flags & 0x0F00;
        }

        public int getEventKind() {
            return flags & 0x00F0;
        }
    }

    public interface OnGameMoveListener {
        void onMove(MoveEvent evt);
    }

    public TouchControlView(Context context, ViewGroup parentView,
                            GameState game, BoardHostView surface, BoardViewport board) {
        super(context);
        this.context = context;
        this.parentView = parentView;
        this.surface = surface;
        this.board = board;
        this.game = game;

        rippleAnimator = ValueAnimator.ofFloat(12 * board.getDensity(), 48 * board.getDensity());
        rippleAnimator.setDuration(125);
        rippleAnimator.setInterpolator(new AccelerateInterpolator());
        rippleAnimator.addUpdateListener(this);

        ripplePaint = board.getPalette().paintFor(BoardPalette.PaintRole.PAINT_RIPPLE);
        ripplePaint.setStyle(Paint.Style.FILL);

        touchHandler = new TouchGestureHandler(context, new GestureHandler(), TouchGestureHandler.TapSensitivity.NORMAL);

        resultPanel = parentView.findViewById(R.id.resultPanel);

        if (resultPanel != null) {
            resultPanel.setVisibility(View.INVISIBLE);
        }

        setFocusable(true);
        // The listener removes itself before binding, so bindButtons runs once, when the surface
        // first reports a valid size. Until then every button field is null, and the null checks
        // elsewhere turn their updates into no-ops.
        surface.setOnReadyListener(new BoardHostView.ReadyListener() {
            @Override
            public void onReady() {
                TouchControlView.this.surface.setOnReadyListener(null);
                TouchControlView.this.bindButtons();
            }
        });
        board.setChangeListener(this);
    }

    private void updateActivatedState() {
        if (lineModeButton != null) lineModeButton.setActivated(leftButtonSelected);
        if (emptyModeButton != null) emptyModeButton.setActivated(!leftButtonSelected);
    }

    private void updateZoomEnabledState() {
        if (zoomInButton != null) zoomInButton.setEnabled(board.canZoomIn());
        if (zoomOutButton != null) zoomOutButton.setEnabled(board.canZoomOut());
    }

    @Override
    public void onUpdated(BoardViewport vp) {
        updateZoomEnabledState();
    }

    public EmptyEdgesMode getControlEmptyEdges() {
        return controlMode;
    }

    void dispatchTouch(MotionEvent ev, int flags) {
        if (rippleEnabled) {
            touchX = ev.getX();
            touchY = ev.getY();

            // Cancelling a running animator before starting it moves the ripple to the new touch
            // point and replays it from the smallest radius.
            if (rippleAnimator.isRunning()) {
                rippleAnimator.cancel();
            }

            rippleAnimator.start();
        }

        if (isSoundEffectsEnabled()) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }

        if (gameMoveListener != null) {
            // Board coordinates: the ripple uses view coordinates, while cells
            // are looked up with the board pan added.
            float boardX = ev.getX() + board.getPanX();
            // Example: a touch at view x 100 with pan x 40 looks up the cell for board x 140.
            float boardY = ev.getY() + board.getPanY();

            gameMoveListener.onMove(new MoveEvent(
                    flags, board.toCellX(boardX), board.toCellY(boardY)));
        }
    }

    public void redoMove() {
        // Does nothing when the game has no redo step.
        if (!game.hasRedo()) return;
        game.redo();
    }

    /**
     * Loads the auto-empty option, migrating the old string setting if present
     */
    public void loadAutoEmptySetting() {
        SharedPreferences prefs = AppInfo.getSettingsPrefs();
        Setting oldSetting = Setting.ST_AUTO_EMPTY_OLD;

        final String uiValue = oldSetting.getString();
        boolean autoEmpty;

        // A value stored under the old string key is converted once: any value other than "never"
        // turns auto-empty on. The boolean is written and the old key removed in the same edit,
        // and apply stores it asynchronously.
        if (uiValue != null) {
            autoEmpty = !uiValue.equals("never");
            prefs.edit().putBoolean(
                    Setting.ST_AUTO_EMPTY_BOOL.toString(), autoEmpty).
                    remove(oldSetting.toString()).
                    apply();
        } else {
            autoEmpty = Setting.ST_AUTO_EMPTY_BOOL.getBoolean();
        }

        game.setAutoMarkEmpty(autoEmpty);
    }

    public void loadControlSettings() {
        String controlScheme = Setting.ST_CONTROL_XEDGE.getString();
        Resources r = context.getResources();

        // Only the doubletap and dtandlp schemes enable double-tap detection. cycle and doubletap
        // show the tap-mode label; dtandlp and any unrecognised value show the long-press label,
        // and unrecognised values fall back to LONG_PRESS.
        switch (controlScheme) {
            case "cycle":
                controlMode = EmptyEdgesMode.CYCLE;
                touchHandler.setDoubleTapEnabled(false);
                board.setLabels(r.getString(R.string.labelTapMode),
                        r.getString(R.string.labelCommon));
                break;
            case "doubletap":
                controlMode = EmptyEdgesMode.DOUBLE_TAP;
                touchHandler.setDoubleTapEnabled(true);
                board.setLabels(r.getString(R.string.labelTapMode),
                        r.getString(R.string.labelCommon));
                break;
            case "dtandlp":
                controlMode = EmptyEdgesMode.DT_AND_LP;
                touchHandler.setDoubleTapEnabled(true);
                board.setLabels(r.getString(R.string.labelLongPressMode),
                        r.getString(R.string.labelCommon));
                break;
            default:
                controlMode = EmptyEdgesMode.LONG_PRESS;
                touchHandler.setDoubleTapEnabled(false);
                board.setLabels(r.getString(R.string.labelLongPressMode),
                        r.getString(R.string.labelCommon));
                break;
        }
    }

    public void loadRippleSetting() {
        rippleEnabled = Setting.ST_DRAW_RIPPLE.getBoolean();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        if (rippleAnimator.isRunning()) {
            float fraction = rippleAnimator.getAnimatedFraction();
            float radius = (Float) rippleAnimator.getAnimatedValue();
            // Alpha fades linearly with the animation fraction: 80 at the start, 40 halfway and 0
            // at the end. The clamps keep it within the 0 to 255 range.
            int alpha = (int) (40 * (2 * (1 - fraction)));
            if (alpha < 0) alpha = 0;
            if (alpha > 255) alpha = 255;
            ripplePaint.setAlpha(alpha);
            canvas.drawCircle(touchX, touchY, radius, ripplePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.handleTouch(event);
    }

    public void loadSoundSetting() {
        setSoundEffectsEnabled(Setting.ST_CK_EDGE_CLICK_SOUND.getBoolean());
    }

    public void loadSensitivity() {
        String sensitivity = Setting.ST_SENSITIVITY.getString();
        // A value that matches no case leaves the sensitivity unchanged, which is NORMAL if
        // nothing was set since construction.
        switch (sensitivity) {
            case "high":
                touchHandler.setSensitivity(TouchGestureHandler.TapSensitivity.HIGH);
                break;
            case "normal":
                touchHandler.setSensitivity(TouchGestureHandler.TapSensitivity.NORMAL);
                break;
            case "low":
                touchHandler.setSensitivity(TouchGestureHandler.TapSensitivity.LOW);
                break;
            case "system":
                touchHandler.setSensitivity(TouchGestureHandler.TapSensitivity.SYSTEM);
                break;
        }
    }

    public void loadShadingSettings() {
        // An unknown key means shading is disabled. Every mode except SHADING_SMART_4COLOR is
        // merged with the game's own shading mode through ShadingMode.combine, and the results go
        // into static AppInfo fields.
        ShadingMode newMode = ShadingMode.fromKey(Setting.ST_SHADING_ALGORITHM.getString());

        if (newMode == null) {
            newMode = ShadingMode.SHADING_DISABLED;
        }

        if (newMode != ShadingMode.SHADING_SMART_4COLOR) {
            newMode = ShadingMode.combine(newMode, game.getShadingMode());
        }

        AppInfo.shadingMode = newMode;

        AppInfo.shadingSmall = Setting.ST_SHADING_SMALL.getBoolean();
        AppInfo.shadingHints = Setting.ST_SHADING_HINTS.getBoolean();
    }

    void bindButtons() {
        // Each control is optional and is wired only if the parent layout contains it.
        undoButton = parentView.findViewById(R.id.undoButton);

        if (undoButton != null) {
            undoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoMove();
                }
            });
            undoButton.setVisibility(View.VISIBLE);
        }

        redoButton = parentView.findViewById(R.id.redoButton);

        if (redoButton != null) {
            redoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    redoMove();
                }
            });
            redoButton.setVisibility(View.VISIBLE);
        }

        zoomInButton = parentView.findViewById(R.id.zoomInButton);

        if (zoomInButton != null) {
            zoomInButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zoom buttons refresh their enabled state right after zooming, following
                    // canZoomIn and canZoomOut, without waiting for a viewport callback.
                    board.zoomIn();
                    updateZoomEnabledState();
                }
            });
            zoomInButton.setVisibility(View.VISIBLE);
        }

        zoomOutButton = parentView.findViewById(R.id.zoomOutButton);

        if (zoomOutButton != null) {
            zoomOutButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    board.zoomOut();
                    updateZoomEnabledState();
                }
            });
            zoomOutButton.setVisibility(View.VISIBLE);
        }

        lineModeButton = parentView.findViewById(R.id.lineModeButton);

        if (lineModeButton != null) {
            lineModeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode buttons only change which button code later gestures send and which
                    // button shows as activated.
                    leftButtonSelected = true;
                    updateActivatedState();
                }
            });
        }

        emptyModeButton = parentView.findViewById(R.id.emptyModeButton);

        if (emptyModeButton != null) {
            emptyModeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftButtonSelected = false;
                    updateActivatedState();
                }
            });
        }

        updateZoomEnabledState();
        updateActivatedState();

        // The undo button follows hasUndo and the redo button follows hasRedo.
        setNavEnabled(game.hasUndo(), game.hasRedo());

        // Loading the sound setting last lets the setSoundEffectsEnabled override reach the
        // buttons just found, since those fields were null before binding.
        loadSoundSetting();
    }

    public void setKeepButtonsWhenGameWon(boolean keepButtonsWhenGameWon) {
        keepButtons = keepButtonsWhenGameWon;
    }

    public void setOnGameMoveListener(OnGameMoveListener listener) {
        gameMoveListener = listener;
    }

    @Override
    public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {
        // Copies the flag to each bound control, so clicks on them follow the same sound setting
        // as board taps.
        super.setSoundEffectsEnabled(soundEffectsEnabled);

        if (undoButton != null) {
            undoButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }

        if (redoButton != null) {
            redoButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }

        if (zoomInButton != null) {
            zoomInButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }

        if (zoomOutButton != null) {
            zoomOutButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }

        if (lineModeButton != null) {
            lineModeButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }

        if (emptyModeButton != null) {
            emptyModeButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Visibility is also applied to the parent view, so the whole control layout shows and
        // hides together with this overlay.
        super.setVisibility(visibility);

        if (parentView != null) {
            parentView.setVisibility(visibility);
        }
    }

    public void showResultPanel() {
        // Disables both mode buttons and, unless keepButtons is set, removes the mode and panel
        // views from the layout. It then writes the elapsed time and the score par into the result
        // panel and shows the panel with its animation.
        if (lineModeButton != null) lineModeButton.setEnabled(false);
        if (emptyModeButton != null) emptyModeButton.setEnabled(false);

        if (!keepButtons) {
            View mode = parentView.findViewById(R.id.modeView);
            View panel = parentView.findViewById(R.id.panelView);

            if (mode != null) mode.setVisibility(View.GONE);
            if (panel != null) panel.setVisibility(View.GONE);
        }

        final long totalTime = game.getElapsedTime();
        final long minTime = game.getScorePar();

        TextView tvTotalTime = resultPanel == null ? null : resultPanel.findViewById(R.id.totalTimeText);

        if (tvTotalTime != null) {
            tvTotalTime.setText(GameState.formatElapsed(totalTime));
        }

        TextView tvMinTime = resultPanel == null ? null : resultPanel.findViewById(R.id.minTimeText);

        if (tvMinTime != null) {
            tvMinTime.setText(GameState.formatElapsed(minTime));
        }

        if (resultPanel != null) {
            resultPanel.setVisibility(View.VISIBLE);

            Animation animation =
                    AnimationUtils.loadAnimation(context, R.anim.result_panel);

            resultPanel.startAnimation(animation);

            // The panel's measured height is passed as the bottom padding of the resize animation.
            surface.playAnimationAt(resultPanel.getMeasuredHeight());
        }
    }

    public void resetGame() {
        game.reset();
    }

    public void undoMove() {
        if (!game.hasUndo()) return;
        // Does nothing when there is no undo, or once the game is solved unless the buttons are
        // kept.
        if (game.isSolved() && !keepButtons) return;
        game.undo();
    }

    public void setNavEnabled(boolean canUndo, boolean canRedo) {
        // The null checks make this a no-op for buttons that are not yet bound or are absent from
        // the layout.
        if (undoButton != null) {
            undoButton.setEnabled(canUndo);
        }

        if (redoButton != null) {
            redoButton.setEnabled(canRedo);
        }

    }

    /**
     * Move flags: low nibble is the button, 0xF0 the event kind, 0xF00 the edge mode.
     */
    protected class GestureHandler implements TouchGestureHandler.GestureCallback {

        @Override
        public void onPinchBegin(float x, float y) {
            // Pinch gestures drive the viewport's zoom drag directly and send no move.
            board.beginDrag(x, y);
        }

        @Override
        public void onPinchEnd() {
            board.endDrag();
        }

        @Override
        public void onPinchScale(float scale) {
            board.dragTo(scale);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // In LONG_PRESS mode a long press sends the button opposite to the one taps send, with
            // kind 0x40; for example 0x42 while line mode is selected. In every other mode it
            // sends 0x43, button code 3, whatever button is selected.
            switch (controlMode) {
                case LONG_PRESS:
                    dispatchTouch(e, (leftButtonSelected ? 2 : 1) | 0x40);
                    break;

                default:
                    dispatchTouch(e, 0x43);
                    break;
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float dx, float dy) {
            // Every scroll pans the viewport, but a redraw is requested only on finger lift or
            // when more than 30 ms have passed since the last redraw. For example, events at 115
            // and 140 ms after a redraw at 100 skip 115 and redraw at 140. Because lastScrollTime
            // starts at 0, the first scroll always redraws.
            board.panBy((int) dx, (int) dy);

            int action = e2.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    e2.getEventTime() - lastScrollTime > 30) {

                surface.requestRedraw();

                // On finger lift the pan is clamped and the throttle reset, so the next gesture
                // redraws on its first event.
                if (action == MotionEvent.ACTION_UP) {
                    lastScrollTime = 0;
                    board.clampPan(false);
                } else {
                    lastScrollTime = e2.getEventTime();
                }
            }

            return true;
        }

        @Override
        public void onSingleTapUp(MotionEvent e) {
            // Only DOUBLE_TAP mode acts on the raw tap-up. It sends kind 0x10 with edge mode
            // 0x100, for example 0x111 while line mode is selected.
            if (controlMode == EmptyEdgesMode.DOUBLE_TAP) {
                dispatchTouch(e, (leftButtonSelected ? 1 : 2) | 0x10 | 0x100);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps send the opposite button with kind 0x30 and edge mode 0x300, for example
            // 0x332 while line mode is selected.
            dispatchTouch(e, (leftButtonSelected ? 2 : 1) | 0x30 | 0x300);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Edge mode is 0x200 for DOUBLE_TAP, 0x400 for CYCLE and 0 otherwise, combined with
            // kind 0x20; CYCLE with line mode selected gives 0x421. A DOUBLE_TAP tap that reaches
            // both this method and onSingleTapUp sends two events, which differ in kind and edge
            // mode.
            int edgeMode = 0;

            if (controlMode == EmptyEdgesMode.DOUBLE_TAP) {
                edgeMode = 0x200;
            } else if (controlMode == EmptyEdgesMode.CYCLE) {
                edgeMode = 0x400;
            }

            dispatchTouch(e, edgeMode |
                    (leftButtonSelected ? 1 : 2) |
                    0x20);

            return true;
        }

    }
    }
