/*
 * Started service that queues puzzle-generation requests and builds the puzzles on one
 * low-priority looper thread. onStartCommand parses GameParams from the intent extras, enqueues
 * them by priority and asks the thread to run. The handler drains the queue one head at a time
 * through createGame. createGame skips stored games; otherwise it tries each available
 * HintProvider, saves the first matching puzzle and broadcasts GAME_CREATED. After the queue
 * drains, a stop message is scheduled two minutes ahead, and any new request cancels it. The queue
 * is shared between the main thread and the worker, so its methods are synchronized.
 */
package com.renteto.slitherlink.common;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.ui.HintProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Game creator service
 *
 */
public class ServiceGameCreator extends Service {
    private final static String TAG = ServiceGameCreator.class.getCanonicalName();

    /**
     * Parallel lists that share one index and are kept in descending priority order.
     */
    private static class GameQueue {
        private final ArrayList<GameParams> games;
        private final ArrayList<Integer> priorities;

        GameQueue () {
            games = new ArrayList<GameParams>();
            priorities = new ArrayList<Integer>();
        }

        synchronized GameParams peek () {
            return games.size() > 0 ? games.get(0) : null;
        }

        synchronized void enqueue (final GameParams params, final int priority) {
            // Removing first means a repeated request is moved, not duplicated; this relies on
            // GameParams.equals.
            remove(params);

            int pos = 0;
            // Priority 20 goes straight to the front of the queue
            if (20 != priority) {
                // A new entry goes after existing entries of equal priority. Example: with
                // priorities [20,5,5,0], adding 5 lands at index 3. Priority 20 always goes to
                // index 0, even ahead of earlier 20s.
                while (pos < priorities.size() && priorities.get(pos) >= priority) {
                    ++pos;
                }
            }

            priorities.add(pos, priority);
            games.add(pos, params);
        }

        synchronized void remove (final GameParams game) {
            int pos;
            while ((pos = games.indexOf(game)) >= 0) {
                games.remove(pos);
                priorities.remove(pos);
            }
        }
    };

    private static class GameHandler extends Handler {
        private final WeakReference<ServiceGameCreator> serviceRef;

        GameHandler(final ServiceGameCreator service) {
            serviceRef = new WeakReference<ServiceGameCreator>(service);
        }

        /**
         * Message 2 stops the thread and the service. Every other message drains the queue.
         */
        @Override public void handleMessage (final Message msg) {
            final ServiceGameCreator service = serviceRef.get();
            Log.d(TAG, "--- handleMessage(" + msg.what + "): " + service);

            if (null == service) {
                // The service was collected. There is nothing
                // we could do now.
                getLooper().quit();
                return;
            }

            switch (msg.what) {
            case 2:
                Log.d(TAG, "--- Nothing to do, time to die");
                getLooper().quit();
                service.stopSelf();
                break;
            default:
                // Cancels a pending stop, so the service is not stopped while there is work.
                removeMessages(2);

                while (true) {
                    final GameParams params = service.gameQueue.peek();
                    if (params == null) {
                        break;
                    }
                    service.createGame(params);
                    // The head is removed only after createGame returns, whether or not creation
                    // succeeded, so a failing entry cannot loop forever. remove also drops copies
                    // enqueued meanwhile.
                    service.gameQueue.remove(params);
                }

                // 120 * 1000 ms, i.e. two minutes with an empty queue before stopping.
                sendEmptyMessageDelayed(2, 120 * 1000);
                break;
            }
        }
    }

    class GameThread extends Thread {
        /**
         * Volatile because the worker thread writes it while the main thread reads it in
         * requestProcessing.
         */
        volatile Handler handler;

        void requestProcessing () {
            // Before the loop starts, run() handles what is queued; after it ends, the request is
            // dropped, though queued games stay.
            if (null == handler) {
                return;
            }

            // Removing first collapses repeated requests into one pending message.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }

        @Override public void run () {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
            Looper.prepare();
            handler = new GameHandler(ServiceGameCreator.this);
            // Requests that came before the handler was made
            handler.sendEmptyMessage(1);
            Looper.loop();
            handler = null;
        }
    };

    private GameThread gameThread = null;
    private final GameQueue gameQueue = new GameQueue();

    /**
     * A GameParamsException from the store means the game is not stored yet. Any other exception
     * aborts creation.
     */
    private void createGame (final GameParams params) {
        GameStorage.GameInfo info = null;
        try {
            info = AppInfo.getStore().getGameInfo(params);
        } catch (final GameParamsException e) {
            // No such game is present, continue creating
        } catch (final Exception e) {
            e.printStackTrace();
            return;
        }

        if (null != info) {
            return;
        }

        Log.d(TAG, "---- handleCreateGame(" + params + "): no stored game, building it");

        // Requested a specific level and nothing is saved yet, build up a new game.
        //
        final BaseApplication app = (BaseApplication) this.getApplication();
        // Providers are tried in order, and the first puzzle whose params match is stored, after
        // which the loop breaks. A mismatch is thrown into the catch below, logged unless
        // retryable, and the next provider is tried.
        for (final HintProvider source : app.getSources()) {
            if (!source.isAvailable(params)) {
                continue;
            }

            try {
                final GameState gs = source.fetchPuzzle(params);
                if (params.equals(gs.getPuzzle())) {
                    GameStorage.getInstance(getApplication()).insertGame(gs);

                    final Intent notification = new Intent();
                    notification.putExtra("params", params.toString());
                    notification.setAction("com.renteto.slitherlink.broadcast.GAME_CREATED");
                    sendBroadcast(notification);
                    break;
                } else {
                    // Sanity check
                    throw new GameParamsException("Creator " + source + " returned a wrong level (" + gs.getPuzzle() + "!=" + params + ")");
                }
            } catch (final GameParamsException e) {
                if (!e.isRetryable()) {
                    Log.e(TAG, "Error creating a game: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public IBinder onBind (final Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onCreate () {
        super.onCreate();

        // onCreate runs before any onStartCommand, so gameThread is set by the time requests
        // arrive.
        gameThread = new GameThread();
        gameThread.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override public void onDestroy () {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override public int onStartCommand (final Intent intent, final int flags, final int startId) {
        try {
            final String action = intent.getAction();

            if (!"com.renteto.slitherlink.action.GAME_CREATE".equals(action)) {
                throw new GameParamsException("Unexpected intent action '" + action + "', ignored");
            }

            final ArrayList<GameParams> listParams = new ArrayList<>();

            // Both extras may be present. All parsed params share one priority, which defaults to
            // 0.
            if (intent.hasExtra("params")) {
                final String serialParams = intent.getStringExtra("params");
                if (null != serialParams) {
                    listParams.add(new GameParams(serialParams));
                }
            }
            if (intent.hasExtra("gpjson")) {
                final String[] extraArray = intent.getStringArrayExtra("gpjson");
                if (null != extraArray) {
                    for (final String serial : extraArray) {
                        listParams.add(new GameParams(serial));
                    }
                }
            }

            final int priority = intent.getIntExtra("priority", 0);
            for (final GameParams params : listParams) {
                gameQueue.enqueue(params, priority);
            }

            if (null != gameThread) {
                gameThread.requestProcessing();
            }
        } catch (final Exception e) {
            Log.e(TAG, "Invalid service start: " + e);
            e.printStackTrace();
        }

        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return Service.START_REDELIVER_INTENT;
    }
}
