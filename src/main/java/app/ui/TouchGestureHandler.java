package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * The touch/gesture handler tries to make the game usage as simple as
 * possible, by trying to make a best guess of the user's intention based
 * on the finger motions.
 * 
 * The user gesture inputs are filtered, and forwarded to a separate
 * game-specific callback for interpretation, if they pass the filters.
 * 
 */
public final class TouchGestureHandler {

	/**
	 * Timeout in ms, then double-tap and touch slop as fractions of the screen dpi. SYSTEM uses
	 * the platform values instead. For NORMAL at 320 dpi the double-tap slop is 0.11*320 = 35.2 px
	 * and the touch slop 0.10*320 = 32 px.
	 */
	public enum TapSensitivity {
		SYSTEM  (0, 0.00f, 0.00f), // Built-in Android gesture handler
		NORMAL  (300, 0.11f, 0.10f), // Use gesture handler with distance filter
		HIGH	(250, 0.09f, 0.07f), // Use gesture handler with stricter distance filter
		LOW		(350, 0.18f, 0.15f); // Use gesture handler with looser distance filter
		
		private int timeoutMillis;
		private float doubleTapFactor;
		private float touchFactor;
		
		private TapSensitivity(final int timeoutMillis, final float doubleTapFactor, final float touchFactor) {
			this.timeoutMillis = timeoutMillis;
			this.doubleTapFactor = doubleTapFactor;
			this.touchFactor = touchFactor;
		}
		
		float getDoubleTapFactor() {
			return doubleTapFactor;
		}
		
		float getTouchFactor() {
			return touchFactor;
		}
		
		int getTimeout() {
			return timeoutMillis;
		}
	}
	/**
	 * Callback API for processing touch gesture inputs.
	 * 
	 */
	public interface GestureCallback {
	    public void onSingleTapUp(MotionEvent e);
	    public boolean onDoubleTap(MotionEvent e);

	    public void onPinchBegin(float x, float y);
	    public void onPinchScale(float scale);
	    public void onPinchEnd();

        public boolean onSingleTapConfirmed(MotionEvent e);
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
        public void onLongPress(MotionEvent e);
	}

	/**
	 * Real gesture listener.
	 * 
	 */
	protected class GestureListener implements 
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, 
		ScaleGestureDetector.OnScaleGestureListener {

		private boolean touchActive   = false;
		private boolean scrolling     = false;
		private MotionEvent pendingTap = null;
		private boolean tapValid      = true;
		private MotionEvent downEvent = null;
		
		private float initialSpan = 0;
		private float lastSpan = 0;
		
		/**
		 * Recycles the held copy and drops any queued timeout, so a stale timeout cannot flush a
		 * later tap.
		 */
		private void clearPendingTap() {
			if (pendingTap != null) {
				pendingTap.recycle();
				pendingTap = null;
			}
			if (handler != null) {
			    handler.removeMessages(TapTimeoutHandler.DOUBLETAP_TIMEOUT_MESSAGE);
			}
		}
		
		/**
		 * Suppresses the event when no onDown has started a touch since the last accepted event.
		 * With clearActive, accepting the event ends the touch, so later callbacks from the same
		 * gesture are suppressed.
		 */
		private boolean isSuppressed(final String source, final boolean clearActive) {

			if (touchActive) {
				if(clearActive) {
					touchActive = false;
				}
				return false;
			}
			return true;
		}
		
		public boolean isScrolling() {
			return scrolling;
		}

		/**
		 * A held tap is reported as confirmed before the gesture turns into something else, and
		 * the touch ends.
		 */
		protected void flushPendingTapAndEndTouch() {
            if (pendingTap != null) {
            	callback.onSingleTapConfirmed(pendingTap);
            	clearPendingTap();
            }
            touchActive = false;
		}

		public void flushPendingTap() {
			if (pendingTap != null) {
				callback.onSingleTapConfirmed(pendingTap);
				clearPendingTap();
			}
		}

		public void enableDoubleTaps(final boolean enabled) {
			// Sets doubleTapEnabled directly; true holds single taps for the double-tap timeout.
			doubleTapEnabled = enabled;
		}
		
		/**
		 * Android considers it a move if the finger slides far enough. However,
		 * during game play, sometimes a fat-finger move is actually intended
		 * to be a tap.
		 * 
		 * We categorize it as a tap if the finger stays down, and the two
		 * touch points are within the configured proximity of each other.
		 * 
		 * @param event The move event to check.
		 * @return <code>true</code> if the move is within tap slop.
		 */
        public boolean isWithinTapSlop(final MotionEvent event) {
        	// In SYSTEM mode every event reaches the detectors unfiltered.
        	if (sensitivity == TapSensitivity.SYSTEM) {
        		// The system handles it natively
        		return false;
        	}
        	// Once a move leaves the slop, tapValid stays false until the next onDown, so the rest
        	// of the gesture can become a scroll.
        	if (tapValid && (downEvent != null) && !isScrolling()) {
				final int pt = event.getPointerCount();
				final int action = event.getActionMasked();
				if ((pt == 1) && (action == MotionEvent.ACTION_MOVE)) {
					final float x = event.getX() - downEvent.getX();
					final float y = event.getY() - downEvent.getY();
					// Squared lengths avoid a square root. A (20, 20) px move gives 800, inside a
					// 32 px slop (1024).
					if (x*x + y*y < touchSlopSquared) {
						return true;
					}
					tapValid = false;
				}
        	}
        	return false;
        }

        /**
         * Override from {@link android.view.GestureDetector.OnDoubleTapListener#onDoubleTap}
         * 
         */
		@Override
		public boolean onDoubleTap(final MotionEvent e) {
			clearPendingTap();
			if (isSuppressed("doubletap", true)) {
				return false;
			}
			return callback.onDoubleTap(e);
		}

        /**
         * Override from {@link android.view.GestureDetector.OnDoubleTapListener#onDoubleTapEvent}
         * 
         */
		@Override
		public boolean onDoubleTapEvent(final MotionEvent e) {
			
			// Don't worry about it, we will handle this
			// through onDoubleTap handlers
			return false;
		}

        /**
         * Override from {@link android.view.GestureDetector.OnGestureListener#onDown}
         * 
         */
		@Override
		public boolean onDown(final MotionEvent e) {
			
			touchActive = true;
			tapValid = true;
			
			// Keeps its own copy because incoming events are reused after dispatch. The previous
			// copy is recycled first.
			if (downEvent != null) {
				downEvent.recycle();
			}
			downEvent = MotionEvent.obtain(e);
			
			return true; // Must indicate we're interested
		}

        /**
         * Override from {@link android.view.GestureDetector.OnGestureListener#onFling}
         * 
         */
		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float vX,
				final float vY) {
			
			// Ignore... we already handle onScroll
			return false;
		}

        /**
         * Override from {@link android.view.GestureDetector.OnGestureListener#onLongPress}
         * 
         */
		@Override
		public void onLongPress(final MotionEvent e) {
			
			if (isSuppressed("longpress", true)) {
				return;
			}
			callback.onLongPress(e);
		}

        /**
         * Override from {@link android.view.ScaleGestureDetector.OnScaleGestureListener#onScale}
         * 
         */
		@Override
		public boolean onScale(final ScaleGestureDetector detector) {
			
			// Use the last known good span, in case we get a bogus one
			final float span = scaleDetector.getCurrentSpan();
			// Keeps the last positive span so a zero reading does not collapse the scale.
			if (span > 0) {
				lastSpan = span;
			}
			
			// Report the change in scale
			if (initialSpan > 0) {
				// Ratio to the span at gesture start, e.g. 200 px to 300 px reports 1.5.
				final float scaleFactor = initialSpan > 0 ? (lastSpan / initialSpan) : 1.0f;
				callback.onPinchScale(scaleFactor);
			}
			return true;
		}

        /**
         * Override from {@link android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleBegin}
         * 
         */
		@Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			
			// If we were tracking a single tap gesture, report it
			// before the scale starts
			gestureListener.flushPendingTapAndEndTouch();
			
			// A span of 0 here makes onScale report nothing for this gesture.
			initialSpan = scaleDetector.getCurrentSpan();
			lastSpan = initialSpan;
			
			callback.onPinchBegin(scaleDetector.getFocusX(), scaleDetector.getFocusY());
			return true;
		}

        /**
         * Override from {@link android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleEnd}
         * 
         */
		@Override
		public void onScaleEnd(final ScaleGestureDetector detector) {
			
			// Check for a final span... it could be that we got a good
			// chunk right at the end, we might want to preserve this
			if (scaleDetector.getCurrentSpan() > 0) {
				// Applies the final span before the end is reported.
				onScale(detector);
			}
			callback.onPinchEnd();
		}

        /**
         * Override from {@link android.view.GestureDetector.OnGestureListener#onScroll}
         * 
         */
		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float dX, final float dY) {
		    
			// If we have a pending tap, now definitely a real drag, so
			// we report it and clear it
			if (pendingTap != null) {
				callback.onSingleTapConfirmed(pendingTap);
				clearPendingTap();
			}
			if (isSuppressed("scroll", false)) {
				return false;
			}
			// The drag ends on ACTION_UP, which also ends the touch. handleTouch passes a null e1
			// for that final call, so the callback must accept it.
			scrolling = e2.getActionMasked() != MotionEvent.ACTION_UP;
			if (!scrolling) {
			    touchActive = false;
			}
			return callback.onScroll(e1, e2, dX, dY);
		}

        /**
         * Override from {@link android.view.GestureDetector.OnGestureListener#onShowPress}
         * 
         */
		@Override
		public void onShowPress(final MotionEvent e) {
			
			// Ignore...
		}

        /**
         * Override from {@link android.view.GestureDetector.OnDoubleTapListener#onSingleTapConfirmed}
         * 
         */
		@Override
		public boolean onSingleTapConfirmed(final MotionEvent event) {
			
			clearPendingTap();
			if (isSuppressed("singletapconfirmed", true)) {
				return false;
			}
			return callback.onSingleTapConfirmed(event);
		}

        /**
         * Override from {@link android.view.GestureDetector.OnGestureListener#onSingleTapUp}
         * 
         */
		@Override
		public boolean onSingleTapUp(final MotionEvent event) {
			
			if (doubleTapEnabled) {
				
				// Without a double-tap listener onSingleTapConfirmed is not called,
				// so we do the singleTapConfirmed action in onSingleTapUp (delayed)
				// unless there is a second tap within the double-tap timeout and slop.
                if (isSuppressed("onsingletapup", false)) {
                    return false;
                }
                // Here the detector's own double-tap listener decides, so each tap is reported at
                // once and any held tap is confirmed first.
                if (sensitivity == TapSensitivity.SYSTEM) {
                    // System sensitivity: the system detects the double taps
    				if (pendingTap != null) {
    					callback.onSingleTapConfirmed(pendingTap);
    					clearPendingTap();
    				}
    				callback.onSingleTapUp(event);
                } else {
                    // First tap: report the up now, hold the tap, and start the timeout. If no
                    // second tap comes in time, the handler flushes it as confirmed.
                    if (pendingTap == null) {
                        // Here when no previous recent tap pending
                        callback.onSingleTapUp(event);
                        handler.sendEmptyMessageDelayed(TapTimeoutHandler.DOUBLETAP_TIMEOUT_MESSAGE, doubleTapTimeout);
                    } else {
                        // Here when a previous tap occurred, check
                        // if it's in range for a double tap
        				float x = event.getX() - pendingTap.getX();
        				float y = event.getY() - pendingTap.getY();
        				// A second tap within slop is a double tap, reported with the first tap's
        				// event. The early return stores no new pending tap.
        				if (x*x + y*y < doubleTapSlopSquared) {
        					callback.onDoubleTap(pendingTap);
        					clearPendingTap();
        					return true;
        				}
        				
        				// Here when the previous pending event did not result in a double tap,
        				// because the positions were too far off
        				callback.onSingleTapConfirmed(pendingTap);
        				clearPendingTap();
        				callback.onSingleTapUp(event);
                        handler.sendEmptyMessageDelayed(TapTimeoutHandler.DOUBLETAP_TIMEOUT_MESSAGE, doubleTapTimeout);
                    }
                }
                // In SYSTEM mode no timeout is posted; the held copy is dropped by the detector's
                // onDoubleTap or onSingleTapConfirmed.
                pendingTap = MotionEvent.obtain(event);
			} else {
				// Double taps disabled: report the tap as confirmed right away
                if (isSuppressed("onsingletapup", true)) {
                    return false;
                }
				return callback.onSingleTapConfirmed(event);
			}
			return false;
		}
	}
	
	/**
	 * Handler for delayed double-tap processing events.
	 * 
	 */
	static class TapTimeoutHandler extends Handler {

	    public static final int DOUBLETAP_TIMEOUT_MESSAGE = 1;

	    final WeakReference<TouchGestureHandler> owner;

	    TapTimeoutHandler(final TouchGestureHandler gHandler) {

	        owner = new WeakReference<>(gHandler);
	    }

	    @Override
	    public void handleMessage(final Message msg) {

	        if (msg.what == DOUBLETAP_TIMEOUT_MESSAGE) {

	            final TouchGestureHandler gHandler = owner.get();
	            if (gHandler != null) {
	                // Expired double tap... fire as regular single tap
	                gHandler.gestureListener.flushPendingTap();
	            }
	        }
	    }
	}
	
	public TouchGestureHandler(final Context context, final GestureCallback callback, final TapSensitivity tapSensitivity) {
		
        this.callback = callback;
        this.gestureListener = new GestureListener();
        
		displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        viewConfiguration = ViewConfiguration.get(context);
		
	    handler = new TapTimeoutHandler(this);

        // Runs before the detectors exist, so its listener update is skipped here; displayMetrics
        // and viewConfiguration must already be set.
        setSensitivity(tapSensitivity);
		
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(true);
		
		scaleDetector = new ScaleGestureDetector(context, gestureListener);
		// Quick scale is off so a double tap followed by a drag is not read as a pinch.
		scaleDetector.setQuickScaleEnabled(false);
	}
	
	/**
	 * Forward a touch event to the handler.
	 * 
	 * @param event The touch event.
	 * @return <code>true</code> if the event is handled.
	 */
	public boolean handleTouch(final MotionEvent event) {
		
		// Moves within the tap slop are swallowed so neither detector turns the touch into a
		// scroll.
		if (gestureListener.isWithinTapSlop(event)) {
			return true;
		}
		
		scaleDetector.onTouchEvent(event);
		final int pointerCt = event.getPointerCount();
		// Dropping below two fingers mid-scale ends the pinch. It is reported once, on the change
		// from several fingers.
		if (scaleDetector.isInProgress() && (pointerCt < 2)) {
			
			if (lastPointerCount > 1) {
				// Transition from more than one finger to one or less:
				// end the scale gesture
				gestureListener.onScaleEnd(scaleDetector);
			}
			lastPointerCount = pointerCt;
		}
		lastPointerCount = pointerCt;
		if (scaleDetector.isInProgress()) {
		    // Here when still scaling... so don't pass to
		    // the gesture detector
			return true;
		}
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		final int action = event.getActionMasked();
		// An unconsumed up ends the drag with a null start event. A cancel copy then resets both
		// detectors.
		if (gestureListener.isScrolling() && (action == MotionEvent.ACTION_UP)) {
			// Here when a scroll ends with a pointer up that the gesture
			// detector did not consume: send a final "null" drag scroll
			// to end the drag operation
			gestureListener.onScroll(null, event, 0, 0);
			// Also forward a cancel to the detectors so that their
			// state is cleared
			final MotionEvent evt = MotionEvent.obtain(event); 
			evt.setAction(MotionEvent.ACTION_CANCEL);
			scaleDetector.onTouchEvent(evt);
			gestureDetector.onTouchEvent(evt);
			evt.recycle();
			return true;
		}

		return false;
	}
	
    /**
     * Set if we should filter passed-on tap events. Singular taps
     * will not be processed until some amount of time has elapsed
     * without receiving another tap.
     * 
     * @param flag <code>true</code> if we should filter single taps.
     */
	public void setDoubleTapEnabled(final boolean flag) {
		gestureListener.enableDoubleTaps(flag);
		if (gestureDetector != null) {
		    // The detector gets the double-tap listener only in SYSTEM mode with double taps on.
		    // Other modes time double taps themselves in onSingleTapUp.
		    final GestureListener listener = sensitivity == TapSensitivity.SYSTEM ?
		                  (flag ? gestureListener : null) : null;
		    gestureDetector.setOnDoubleTapListener(listener);
		}
	}
	
	public void setSensitivity(final TapSensitivity sensitivity) {
	    
	    this.sensitivity = sensitivity;

	    // xdpi is preferred; densityDpi is used when xdpi is not reported.
	    final float dpi = displayMetrics.xdpi > 0 ? displayMetrics.xdpi : displayMetrics.densityDpi;
	    final float doubleTapSlop;
	    final float touchSlop;
	    if (sensitivity == TapSensitivity.SYSTEM) {
            doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
            doubleTapSlop = viewConfiguration.getScaledDoubleTapSlop();
            touchSlop = viewConfiguration.getScaledTouchSlop();
	    } else {
            doubleTapTimeout = sensitivity.getTimeout();
    	    // A dpi outside 10 to 600 counts as 150, e.g. NORMAL then gives 16.5 px and 15 px.
    	    final float slopDpi = dpi < 10 || dpi > 600 ? 150 : dpi;
    	    doubleTapSlop = sensitivity.getDoubleTapFactor() * slopDpi; 
    	    touchSlop = sensitivity.getTouchFactor() * slopDpi; 
	    }
	    // Stored squared to match the squared-distance checks.
	    doubleTapSlopSquared = doubleTapSlop*doubleTapSlop;
	    touchSlopSquared = touchSlop*touchSlop;
	    // Reapplies the listener choice, which depends on the new sensitivity.
	    setDoubleTapEnabled(doubleTapEnabled);	    
	}

	// Desired tap sensitivity on touch gestures
	private TapSensitivity sensitivity;

    // Enable/disable single tap timer
    private boolean doubleTapEnabled = false;

	// The display metrics
	private final DisplayMetrics displayMetrics;

	// Squared maximum distance between the two taps of a double tap
	private float doubleTapSlopSquared;

	// Squared maximum finger movement for a touch to still count as a tap
	private float touchSlopSquared; 

    // Desired timeout for double-tap events
    private int doubleTapTimeout;
	
	/**
	 * Pointer count of the previous event, used to detect leaving a multi-finger gesture.
	 */
	private int lastPointerCount;

	private final ViewConfiguration viewConfiguration;

	// Specific handling of double taps
	private final TapTimeoutHandler handler;

	private GestureListener gestureListener;

	private GestureCallback callback;

	// Scale and multi-touch gesture detector
	private final ScaleGestureDetector scaleDetector;

	// Rich gesture detector that handles basic touches, double-taps, and
	// drag operations
	private final GestureDetector gestureDetector;

}
