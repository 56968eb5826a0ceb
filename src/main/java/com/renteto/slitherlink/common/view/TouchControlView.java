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
import ui.StringIds;
import app.ui.TouchGestureHandler;
import ui.ViewIds;

public class TouchControlView extends View implements BoardViewport.ChangeListener,
        ValueAnimator.AnimatorUpdateListener {

    private final ValueAnimator rippleAnimator;
    private final BoardViewport board;
    private final GameState game;
    private final ViewGroup parentView;
    private final RenderView2 readyNotifier;
    private final Paint ripplePaint;
    private final Context context;

    private TouchGestureHandler touchHandler;
    private ViewGroup resultPanel;
    private long lastScrollTime;
    private View hintButton;
    private View menuButton;
    private View undoButton;
    private View redoButton;
    private ImageButton autoEmptyOnButton;
    private ImageButton autoEmptyOffButton;
    private float touchX, touchY;
    private boolean leftButtonSelected = true;
    private boolean keepButtons = false;
    private boolean rippleEnabled = true;
    private EmptyEdgesMode controlMode = EmptyEdgesMode.LONG_PRESS;
    private OnGameMoveListener gameMoveListener = null;

    public enum EmptyEdgesMode {
        CYCLE,
        DOUBLE_TAP,
        LONG_PRESS,
        DT_AND_LP,
    }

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
                            GameState game, RenderView2 notifier, BoardViewport board) {
        super(context);
        this.context = context;
        this.parentView = parentView;
        this.readyNotifier = notifier;
        this.board = board;
        this.game = game;

        // The ripple grows from 12 to 48 density units in 125 ms; at density 2 that is 24 to 96
        // pixels.
        rippleAnimator = ValueAnimator.ofFloat(12 * board.getDensity(), 48 * board.getDensity());
        rippleAnimator.setDuration(125);
        rippleAnimator.setInterpolator(new AccelerateInterpolator());
        rippleAnimator.addUpdateListener(this);

        ripplePaint = board.getPalette().paintFor(BoardPalette.PaintRole.PAINT_RIPPLE);
        ripplePaint.setStyle(Paint.Style.FILL);

        touchHandler = new TouchGestureHandler(context, new GestureHandler(), TouchGestureHandler.TapSensitivity.NORMAL);

        resultPanel = (ViewGroup) parentView.findViewById(ViewIds.resultPanel);

        if (resultPanel != null) {
            resultPanel.setVisibility(View.INVISIBLE);
        }

        setFocusable(true);
        // The listener removes itself, so buttons are bound only once, on the first ready signal.
        notifier.setOnReadyListener(new RenderView2.ReadyListener() {
            @Override
            public void onReady() {
                TouchControlView.this.readyNotifier.setOnReadyListener(null);
                TouchControlView.this.bindButtons();
            }
        });
        board.setChangeListener(this);
    }

    private void updateActivatedState() {
        if (autoEmptyOnButton != null) autoEmptyOnButton.setActivated(leftButtonSelected);
        if (autoEmptyOffButton != null) autoEmptyOffButton.setActivated(!leftButtonSelected);
    }

    private void updateEnabledState() {
        // The enabled state of these views follows the board's zoom limits, since their clicks
        // zoom.
        if (undoButton != null) undoButton.setEnabled(board.canZoomIn());
        if (redoButton != null) redoButton.setEnabled(board.canZoomOut());
    }

    @Override
    public void onUpdated(BoardViewport vp) {
        updateEnabledState();
    }

    public EmptyEdgesMode getControlEmptyEdges() {
        return controlMode;
    }

    void dispatchTouch(MotionEvent ev, int flags) {
        if (rippleEnabled) {
            touchX = ev.getX();
            touchY = ev.getY();

            // Restart the ripple from the new touch point instead of letting the old one finish.
            if (rippleAnimator.isRunning()) {
                rippleAnimator.cancel();
            }

            rippleAnimator.start();
        }

        if (isSoundEffectsEnabled()) {
            playSoundEffect(SoundEffectConstants.CLICK);
        }

        if (gameMoveListener != null) {
            // These locals shadow the ripple fields: the ripple uses view coordinates, while cells
            // are looked up with the board pan added.
            float touchX = ev.getX() + board.getPanX();
            float touchY = ev.getY() + board.getPanY();

            gameMoveListener.onMove(new MoveEvent(
                    flags, board.toCellX(touchX), board.toCellY(touchY)));
        }
    }

    public void undoMove() {
        // Does nothing unless the game has a redo step.
        if (!game.hasRedo()) return;
        game.redo();
    }

    /**
     * Loads the auto-empty option, migrating the old string setting if present
     */
    public void loadAutoEmptySetting() {
        SharedPreferences prefs = AppInfo.getSettingsPrefs();
        Setting oldValue = Setting.ST_AUTO_EMPTY_OLD;

        final String uiValue = oldValue.getString2();
        boolean flag;

        if (uiValue != null) {
            // Any old value other than "never" means enabled. The boolean is written and the old
            // key removed in one edit, so the migration runs only once.
            flag = !uiValue.equals("never");
            prefs.edit().putBoolean(
                    Setting.ST_AUTO_EMPTY_BOOL.toString(), flag).
                    remove(oldValue.toString()).
                    apply();
        } else {
            flag = Setting.ST_AUTO_EMPTY_BOOL.getBoolean();
        }

        game.setHintsEnabled(flag);
    }

    public void loadControlSettings() {
        String controlScheme = Setting.ST_CONTROL_XEDGE.getString2();
        Resources r = context.getResources();

        // A null setting string throws NullPointerException in this switch. Unknown values fall
        // back to LONG_PRESS.
        switch (controlScheme) {
            case "cycle":
                controlMode = EmptyEdgesMode.CYCLE;
                touchHandler.setDoubleTapEnabled(false);
                board.setLabels(r.getString(StringIds.labelTapMode),
                        r.getString(StringIds.labelCommon));
                break;
            case "doubletap":
                controlMode = EmptyEdgesMode.DOUBLE_TAP;
                touchHandler.setDoubleTapEnabled(true);
                board.setLabels(r.getString(StringIds.labelTapMode),
                        r.getString(StringIds.labelCommon));
                break;
            case "dtandlp":
                controlMode = EmptyEdgesMode.DT_AND_LP;
                touchHandler.setDoubleTapEnabled(true);
                board.setLabels(r.getString(StringIds.labelLongPressMode),
                        r.getString(StringIds.labelCommon));
                break;
            default:
                controlMode = EmptyEdgesMode.LONG_PRESS;
                touchHandler.setDoubleTapEnabled(false);
                board.setLabels(r.getString(StringIds.labelLongPressMode),
                        r.getString(StringIds.labelCommon));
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
            // Alpha fades linearly from 80 to 0; at fraction 0.5 it is 40.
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
        boolean enable = Setting.ST_CK_EDGE_CLICK_SOUND.getBoolean();

        setSoundEffectsEnabled(enable);
    }

    public void loadSensitivity() {
        String sensitivity = Setting.ST_SENSITIVITY.getString2();
        // Unknown values leave the sensitivity unchanged, and a null string throws.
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
        String value = Setting.ST_SHADING_ALGORITHM.getString2();
        ShadingMode newMode = ShadingMode.fromKey(value);

        if (newMode == null) {
            newMode = ShadingMode.SHADING_DISABLED;
        }

        // Every mode except SHADING_SMART_4COLOR is combined with the game's own mode. An unknown
        // key counts as disabled.
        if (newMode != ShadingMode.SHADING_SMART_4COLOR) {
            newMode = ShadingMode.combine(newMode, game.getShadingMode());
        }

        AppInfo.shadingMode = newMode;

        AppInfo.shadingSmall = Setting.ST_SHADING_SMALL.getBoolean();
        AppInfo.shadingHints = Setting.ST_SHADING_HINTS.getBoolean();
    }

    void bindButtons() {
        hintButton = parentView.findViewById(ViewIds.hintButton);

        if (hintButton != null) {
            hintButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestHint();
                }
            });
            hintButton.setVisibility(View.VISIBLE);
        }

        menuButton = parentView.findViewById(ViewIds.menuButton);

        if (menuButton != null) {
            menuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoMove();
                }
            });
            menuButton.setVisibility(View.VISIBLE);
        }

        undoButton = parentView.findViewById(ViewIds.undoButton);

        if (undoButton != null) {
            undoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    board.zoomIn();
                    updateEnabledState();
                }
            });
            undoButton.setVisibility(View.VISIBLE);
        }

        redoButton = parentView.findViewById(ViewIds.redoButton);

        if (redoButton != null) {
            redoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    board.zoomOut();
                    updateEnabledState();
                }
            });
            redoButton.setVisibility(View.VISIBLE);
        }

        autoEmptyOnButton = (ImageButton) parentView.findViewById(ViewIds.autoEmptyOnButton);

        if (autoEmptyOnButton != null) {
            autoEmptyOnButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftButtonSelected = true;
                    updateActivatedState();
                }
            });
        }

        autoEmptyOffButton = (ImageButton) parentView.findViewById(ViewIds.autoEmptyOffButton);

        if (autoEmptyOffButton != null) {
            autoEmptyOffButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftButtonSelected = false;
                    updateActivatedState();
                }
            });
        }

        updateEnabledState();
        updateActivatedState();

        // The hint button follows hasUndo and the menu button follows hasRedo.
        setNavEnabled(game.hasUndo(), game.hasRedo());

        // Sound settings are applied here because setSoundEffectsEnabled only reaches buttons that
        // are already bound.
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
        super.setSoundEffectsEnabled(soundEffectsEnabled);

        if (hintButton != null) {
            hintButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }

        if (menuButton != null) {
            menuButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }

        if (undoButton != null) {
            undoButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }

        if (redoButton != null) {
            redoButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }

        if (autoEmptyOnButton != null) {
            autoEmptyOnButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }

        if (autoEmptyOffButton != null) {
            autoEmptyOffButton.setSoundEffectsEnabled(soundEffectsEnabled);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (parentView != null) {
            parentView.setVisibility(visibility);
        }
    }

    public void showResultPanel() {
        if (autoEmptyOnButton != null) autoEmptyOnButton.setEnabled(false);
        if (autoEmptyOffButton != null) autoEmptyOffButton.setEnabled(false);

        // Mode and panel views are hidden only when the buttons are not kept after a win.
        if (!keepButtons) {
            View mode = parentView.findViewById(ViewIds.modeView);
            View panel = parentView.findViewById(ViewIds.panelView);

            if (mode != null) mode.setVisibility(View.GONE);
            if (panel != null) panel.setVisibility(View.GONE);
        }

        final long totalTime = game.getElapsedTime();
        final long minTime = game.getScorePar();

        TextView tvTotalTime = resultPanel == null ? null : (TextView) resultPanel.findViewById(ViewIds.totalTimeText);

        if (tvTotalTime != null) {
            tvTotalTime.setText(GameState.formatElapsed(totalTime));
        }

        TextView tvMinTime = resultPanel == null ? null : (TextView) resultPanel.findViewById(ViewIds.minTimeText);

        if (tvMinTime != null) {
            tvMinTime.setText(GameState.formatElapsed(minTime));
        }

        if (resultPanel != null) {
            resultPanel.setVisibility(View.VISIBLE);

            Animation animation =
                    AnimationUtils.loadAnimation(context, R.anim.result_panel);

            resultPanel.startAnimation(animation);

            // The panel's measured height is passed as the y of the resize animation.
            int panelTop = resultPanel.getMeasuredHeight();
            readyNotifier.playAnimationAt(panelTop);
        }
    }

    public void resetGame() {
        game.reset();
    }

    public void requestHint() {
        if (!game.hasUndo()) return;
        // Does nothing when there is no undo, or once the game has started unless the buttons are
        // kept.
        if (game.isStarted() && !keepButtons) return;
        game.undo();
    }

    public void setNavEnabled(boolean canHint, boolean canRewind) {
        if (hintButton != null) {
            hintButton.setEnabled(canHint);
        }

        if (menuButton != null) {
            menuButton.setEnabled(canRewind);
        }

    }

    /**
     * Move flags: low nibble is the button, 0xF0 the event kind, 0xF00 the edge mode.
     */
    protected class GestureHandler implements TouchGestureHandler.GestureCallback {

        @Override
        public void onPinchBegin(float x, float y) {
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
            switch (controlMode) {
                case LONG_PRESS:
                    // In LONG_PRESS mode a long press uses the opposite button to a tap, with kind
                    // 0x40 and edge mode 0. All other modes send button 3 instead.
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
            board.panBy((int) dx, (int) dy);

            int action = e2.getAction();

            // During a scroll, redraws are limited to one per 30 ms of event time. Lifting the
            // finger always redraws, resets the timer and clamps the pan.
            if (action == MotionEvent.ACTION_UP ||
                    e2.getEventTime() - lastScrollTime > 30) {

                readyNotifier.requestRedraw();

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
        public void onSingleTapUp2(MotionEvent e) {
            if (controlMode == EmptyEdgesMode.DOUBLE_TAP) {
                // Sent on every tap-up, and only in DOUBLE_TAP mode, before it is known whether a
                // double tap follows. It uses button 1 when the left button is selected, kind 0x10
                // and edge mode 0x100.
                dispatchTouch(e, (leftButtonSelected ? 1 : 2) | 0x10 | 0x100);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The buttons are swapped relative to a single tap; the kind is 0x30 and the edge mode
            // 0x300.
            dispatchTouch(e, (leftButtonSelected ? 2 : 1) | 0x30 | 0x300);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed2(MotionEvent e) {
            // The edge mode is 0x200 in DOUBLE_TAP, 0x400 in CYCLE, and 0 in LONG_PRESS and
            // DT_AND_LP. The kind is 0x20.
            int control = 0;

            if (controlMode == EmptyEdgesMode.DOUBLE_TAP) {
                control = 0x200;
            } else if (controlMode == EmptyEdgesMode.CYCLE) {
                control = 0x400;
            }

            dispatchTouch(e, control |
                    (leftButtonSelected ? 1 : 2) |
                    0x20);

            return true;
        }

    }
    }
