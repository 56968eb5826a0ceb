/*
 * Shows a non-interactive preview of a game board and can drift its view across the grid. The
 * constructor reads XML attributes and, when a params string is given, passes it to
 * GameLoaderTask. onLoaded then builds a BoardViewport styled by DisplayMode, sets the starting
 * focus and starts an Animator. Each animator tick moves focusX and focusY, which are fractions of
 * the grid extent, and updateState turns them into grid coordinates and applies them to the
 * viewport. onDraw and onSizeChanged call setupRender so the viewport matches the view size before
 * the board and any trail markers are drawn.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;


import com.renteto.slitherlink.common.ActivityGameSettings;
import com.renteto.slitherlink.common.AppInfo;
import com.renteto.slitherlink.common.GameLoaderTask;
import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.GameParamsException;
import com.renteto.slitherlink.common.GameState;

import grid.GameGrid;

import java.util.ArrayList;
import res.R;

/**
 * Show a preview of a slitherlink screen as a custom View.
 */
public class GameStatePreview extends View implements GameLoaderTask.GameLoadListener {
    private final static String TAG = "GameStatePreview";

    private GameState gameState = null;
    private BoardView board = null;

    /**
     * A value of -1 means unset, and onLoaded replaces it with the grid offset.
     */
    private float startX = -1;
    private float startY = -1;
    /**
     * Copied into gridSize on every load, and a negative value makes updateState size the cells
     * from the view width.
     */
    private int initialGridSize = -1;

    /**
     * Focus is held as a fraction of the grid's maximum X and Y, not as grid coordinates.
     */
    private float focusX = -1;
    private float focusY = -1;
    private int gridSize = 20;

    private int gridColor = 0xff888888;

    /**
     * Codes match the integer values of the animation attribute, and any unknown code maps to
     * NONE.
     */
    enum AnimationMode {
        NONE(-1), EIGHT(1), BOUNCE(2), WORMY(3);
        final int code;

        AnimationMode(int code) {
            this.code = code;
        }

        static AnimationMode fromCode(int code) {
            for (AnimationMode m : values()) {
                if (m.code == code)
                    return m;
            }
            return NONE;
        }
    }

    private AnimationMode animation = AnimationMode.NONE;
    /**
     * Milliseconds between animation frames, and also the unit in which Animator measures elapsed
     * time.
     */
    private int frameDelay = 32;
    private Animator animator = null;

    /**
     * Only a value above zero creates the trail list. The list then holds at most this many recent
     * positions, which onDraw marks.
     */
    private int trailLength = -1;
    private Paint paint;

    enum DisplayMode {
        ASIS(-1), GRID(1), CLUES(2);
        final int code;

        DisplayMode(int code) {
            this.code = code;
        }

        static DisplayMode fromCode(int code) {
            for (DisplayMode m : values()) {
                if (m.code == code)
                    return m;
            }
            return ASIS;
        }
    }

    private DisplayMode displayMode = DisplayMode.ASIS;
    private ArrayList<BoardViewport.ViewportState> trail = null;
    /**
     * Set once the viewport has been sized to the view, so later draws skip setupRender's work.
     */
    private boolean rendered = false;

    private final RoundedClipHelper background;

    public GameStatePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        background = new RoundedClipHelper(context, attrs, 0);
        readAttributes(attrs, 0);
    }

    /**
     * Needs gameState and board, so it runs only after onLoaded has set them. Example: maxX 20000
     * and focusX 0.5 give grid x 10000. Auto sizing happens only while gridSize is negative and
     * the view has a width. After that the computed value stays until the next load resets it.
     */
    private void updateState() {
        long x, y;

        GameGrid grid = gameState.getGrid();
        BoardViewport settings = board.getViewport();

        x = (long) (grid.getMaxX() * focusX);
        y = (long) (grid.getMaxY() * focusY);
        if (gridSize < 0) {
            if (getWidth() > 0) {
                final float widthInCells = gameState.getGrid().getMaxX() / 1000.0f;
                final float density = getResources().getDisplayMetrics().density;
                // Example: getMaxX 20000 gives widthInCells 20. With width 1080 and density 3 that
                // is 18, or 21.6 while animating, giving gridSize 19 or 22 before the 18 to 40
                // clamp.
                gridSize = (int) ((getWidth() / widthInCells / density) * (animation.equals(AnimationMode.NONE) ? 1.0f : 1.2f)) + 1;
                if (gridSize < 18)
                    gridSize = 18;
                if (gridSize > 40)
                    gridSize = 40;
            }
        }

        BoardViewport.ViewportState viewportState = new BoardViewport.ViewportState(x, y, gridSize);
        settings.applyPosition(viewportState, false);

        // The trail is a first-in, first-out window: the oldest position is dropped once the size
        // passes trailLength.
        if (trailLength > 0) {
            trail.add(viewportState);
            if (trail.size() > trailLength)
                trail.remove(0);
        }
    }

    /**
     * A GameParamsException while parsing params leaves gameParams null, so no game is loaded. The
     * typed array is recycled in every case.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        GameParams gameParams = null;
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.GameStatePreview, defStyle, 0);
        try {
            String params = typedArray.getString(R.styleable.GameStatePreview_params);
            if (params != null && params.length() > 0)
                gameParams = new GameParams(params);

            startX = typedArray.getFloat(R.styleable.GameStatePreview_startX, startX);
            startY = typedArray.getFloat(R.styleable.GameStatePreview_startY, startY);
            initialGridSize = typedArray.getInt(R.styleable.GameStatePreview_gridSize, initialGridSize);

            gridColor = typedArray.getColor(R.styleable.GameStatePreview_gridColor, gridColor);

            animation = AnimationMode.fromCode(typedArray.getInt(R.styleable.GameStatePreview_animation, animation.code));
            frameDelay = typedArray.getInt(R.styleable.GameStatePreview_frameDelay, frameDelay);

            trailLength = typedArray.getInt(R.styleable.GameStatePreview_trailLength, trailLength);
            if(trailLength > 0)
                trail = new ArrayList<>(trailLength);

            displayMode = DisplayMode.fromCode(typedArray.getInt(R.styleable.GameStatePreview_displayMode, displayMode.code));

        } catch (GameParamsException gge) {
            gge.printStackTrace();
        } finally {
            typedArray.recycle();
        }

        // This paint draws only the trail markers.
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(3);

        // The load starts after every other attribute has been read, so onLoaded sees the final
        // display and animation settings.
        if (gameParams != null)
            setGameParams(gameParams);
    }

    /**
     * Sizes the viewport to the view and repositions it. Nothing happens before a game has loaded,
     * and the work is skipped once rendered is set unless force is true.
     */
    private void setupRender(boolean force) {
        if (!force && rendered)
            return;

        if(board != null) {
            board.getViewport().setSize(getWidth(), getHeight());
            updateState();
            rendered = true;
        }
    }

    /**
     * Receives the loaded game and builds a fresh viewport and BoardView for it. GRID and CLUES
     * both disable interaction, highlight the board and use gridColor for the outline, and they
     * differ only in whether clues are shown.
     */
    @Override
    public void onLoaded(GameState loaded) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        BoardViewport viewport = new BoardViewport(getContext(), loaded, metrics);

        viewport.setTheme(ActivityGameSettings.isContrastTheme() ? "contrast" : "light");

        viewport.setFocused(false);
        viewport.setShowLabel(false);
        viewport.setCompact(true);
        viewport.setCentered(false);
        switch (displayMode) {
            case ASIS:
                viewport.setPadFactor(2.0f);
                break;
            case GRID:
                viewport.setInteractive(false);
                viewport.setHighlighted(true);
                viewport.setOutlineColor(gridColor);
                viewport.setShowClues(false);
                viewport.setPadFactor(0);
                break;
            case CLUES:
                viewport.setInteractive(false);
                viewport.setHighlighted(true);
                viewport.setOutlineColor(gridColor);
                viewport.setShowClues(true);
                viewport.setPadFactor(0);
                break;
        }

        viewport.setMargins(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        this.gameState = loaded;
        this.board = new BoardView(loaded, viewport);
        // Clearing this makes the next draw size the new viewport.
        rendered = false;

        gridSize = initialGridSize;
        focusX = startX;
        focusY = startY;
        // Any value within 0.1 of -1 counts as unset, so the grid offset is used instead.
        if (Math.abs(-1 - focusX) < 0.1)
            focusX = gameState.getGrid().getOffsetX();
        if (Math.abs(-1 - focusY) < 0.1)
            focusY = gameState.getGrid().getOffsetY();
        // If either focus value is negative, positioning waits for setupRender or the first
        // animator tick.
        if (focusX >= 0 && focusY >= 0)
            updateState();

        if (!AnimationMode.NONE.equals(animation)) {
            // Removing the old animator's pending callback keeps a single frame loop running when
            // a game is loaded again.
            if (animator != null)
                removeCallbacks(animator);

            switch (animation) {
                case BOUNCE:
                    animator = new BounceAnimator();
                    break;
                case EIGHT:
                    animator = new EightAnimator();
                    break;
                case WORMY:
                    animator = new WormyAnimator();
                    break;
            }

            postDelayed(animator, frameDelay);
        }
        invalidate();
    }

    @Override
    public void onFailed() {
        Log.e(TAG, "Unable to load game state");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(board != null) {
            // Sizing is done on the first draw here, and not at load time, because the view may
            // not have its dimensions yet.
            setupRender(false);

            background.applyClip(canvas);
            board.draw(canvas);

            if (trail != null) {
                for (BoardViewport.ViewportState state : trail) {
                    BoardViewport settings = board.getViewport();

                    // Each recorded grid position goes through the viewport's zoom, and the
                    // current pan is subtracted, so markers follow the scrolled board as 4 pixel
                    // squares.
                    float x = settings.toScreenXAtZoom(state.getX()) - settings.getPanX();
                    float y = settings.toScreenYAtZoom(state.getY()) - settings.getPanY();
                    canvas.drawRect(x - 2, y - 2, x + 2, y + 2, paint);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size always forces the viewport to be resized and repositioned.
        rendered = false;
        setupRender(true);
    }

    /**
     * Runs on the UI thread through postDelayed. Each tick advances the focus, applies it and
     * reposts itself.
     */
    private abstract class Animator implements Runnable {
        long lastTime = SystemClock.uptimeMillis();

        @Override
        public void run() {
            final long now = SystemClock.uptimeMillis();
            // dt is the elapsed time measured in frames. For example, 48 ms with frameDelay 32
            // gives 1.5, so movement follows real time even when a frame is late.
            final float dt = (now - lastTime) / (float) frameDelay;
            lastTime = now;

            advance(dt);
            updateState();

            // Removing before reposting leaves only one pending callback.
            removeCallbacks(this);
            postDelayed(this, frameDelay);
            invalidate();
        }

        abstract void advance(float dt);
    }

    /**
     * Wanders the focus inside the 0.4 to 0.6 band on each axis.
     */
    private class BounceAnimator extends Animator {
        private float dx = 0.0005f, dy = 0.0005f;

        @Override
        void advance(float dt) {
            // While detached the focus is frozen, but run still reposts and updates the state.
            if (getParent() == null)
                return;

            float newX = focusX + dx * dt;

            if (newX < 0.4f || newX > 0.6f) {
                // Reverses the velocity and adds jitter in [-0.0001, 0.0001), so a dx of 0.0005
                // becomes about -0.0005 plus or minus 0.0001.
                dx = (float) (Math.random() - 0.5) * 0.001f / 5.0f - dx;
                newX = focusX + dx;
            }

            focusX = newX;

            float newY = focusY + dy * dt;
            if (newY < 0.4f || newY > 0.6f) {
                dy = (float) (Math.random() - 0.5) * 0.001f / 5.0f - dy;
                newY = focusY + dy;
            }
            focusY = newY;
        }
    }

    /**
     * Traces a figure eight made of two ellipses, 0.07 wide and 0.06 high, on either side of the
     * starting focus. The starting focus is captured when onLoaded creates this animator.
     */
    private class EightAnimator extends Animator {
        // Angular speed gets slower as the grid gets wider
        private double angularSpeed = 0.12217304763960307 / (gameState.getGrid().getMaxX() / 1000L);
        private double angle = 0;
        private final float sx = focusX;
        private final float sy = focusY;

        @Override
        void advance(float dt) {
            if (getParent() == null)
                return;
            angle += angularSpeed * dt;
            // One full figure takes 4π: the first 2π covers the left loop and the second covers
            // the right loop.
            while (angle >= 4 * Math.PI)
                angle -= Math.PI * 4;
            float dx = (float) Math.cos(angle) * 0.07f;
            float dy = (float) Math.sin(angle) * 0.06f;

            // Both loops pass through (sx, sy). At angle 0 the left formula gives sx - 0.07 +
            // 0.07, and at 2π the right formula gives sx + 0.07 - 0.07, so the path joins without
            // a jump.
            if (angle < 2 * Math.PI) {
                // Left side
                focusX = (sx - 0.07f) + dx;
                focusY = sy + dy;
            } else {
                // Right side
                focusX = (sx + 0.07f) - dx;
                focusY = sy + dy;
            }
        }
    }

    /**
     * Moves the focus in steps of 0.002 along a heading that turns steadily, with the turn
     * direction flipping at random intervals and a pull back toward the starting focus.
     */
    private class WormyAnimator extends Animator {
        private double heading = 0;
        private double turnRate = 0.008726646259971648;
        private int turnCountdown = 0;
        private final float sx = focusX;
        private final float sy = focusY;

        @Override
        void advance(float dt) {
            if (getParent() == null)
                return;

            // The countdown starts at 0, so the first call already picks a random turn rate.
            turnCountdown--;
            if (turnCountdown < 0) {
                double rate = Math.random() * 0.0174532925199433 + 0.008726646259971648;
                // The new rate always has the opposite sign to the current one. The initial
                // positive rate means the first chosen turn is negative.
                turnRate = turnRate > 0 ? -rate : rate;
                // The next turn flip comes after 100 to 399 calls.
                turnCountdown = (int) (Math.random() * 300) + 100;
            }

            heading += turnRate;

            // These loops keep the heading within [0, 2π].
            while(heading > 2 * Math.PI)
                heading -= Math.PI * 2;

            while(heading < 0)
                heading += Math.PI * 2;

            float dx = sx - focusX, dy = sy - focusY;
            double angle = Math.atan2(dy, dx);

            // Pull back towards the start point, harder the further away it is
            double scale = Math.max(Math.abs(dx), Math.abs(dy)) * 0.002f * 3.0f;

            // Blends the heading's unit step with a pull toward the start that grows with
            // distance. At 0.1 away the pull weight is 0.0006 against 0.002, and the two are equal
            // at about 0.33.
            double direction = Math.atan2(0.002f * Math.sin(heading) + scale * Math.sin(angle),
                    0.002f * Math.cos(heading) + scale * Math.cos(angle));

            focusX += (float) (0.002f * Math.cos(direction));
            focusY += (float) (0.002f * Math.sin(direction));

            // Leaving the 0.1 to 0.9 box turns the heading around by π, so the next steps head
            // back inward.
            if (focusX < 0.1f || focusX > 0.9f || focusY < 0.1f || focusY > 0.9f) {
                heading += Math.PI;
            }
        }
    }

    /**
     * Does nothing when AppInfo asks to limit memory. Otherwise it hands the params to
     * GameLoaderTask with this view as listener, and results come back through onLoaded or
     * onFailed.
     */
    public void setGameParams(GameParams params) {
        if(AppInfo.shouldLimitMemory())
            return;

        GameLoaderTask.start(params, this);
    }
}
