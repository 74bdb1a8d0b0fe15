package app.morris.render;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import app.ads.AdManager;
import app.bluetooth.game.BtConnection;
import app.game.gl.CompactBoardMills;
import app.game.gl.GameState;
import app.game.gl.LocalEngine;
import com.altelix.bomg.ThisApp;
import util.GlUtil;
import util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks game state, orchestrates input,
 * and manages background tasks.
 */
public class Session {

    /**
     * Local and remote player names.
     */
    public String[] names = new String[2];

    /**
     * Board view controller.
     */
    public BoardView view;

    /**
     * Associated active activity.
     */
    public final Activity activity;

    /**
     * Ad controller reference.
     */
    public AdManager adController;

    /**
     * Game state and move logic.
     */
    public GameState strategy;

    /**
     * Connection controller interface.
     */
    public BtConnection connection;

    /**
     * Pending candidate highlight list.
     */
    public List<Integer> pendingMoves;

    /**
     * Group fetched from the game state.
     */
    public List<Integer> history;

    /**
     * Candidate indices.
     */
    public List<Integer> candidates;

    /**
     * Logged move / undo action history.
     */
    public List<int[]> actions = new ArrayList<>();

    /**
     * Handler on the algorithm thread.
     */
    public Handler handler;

    /**
     * Background move worker thread,
     * in the form of a handler thread.
     */
    public HandlerThread thread = new HandlerThread("AlgorithmHandlerThread");

    /**
     * Whether the 12-piece variant is played.
     */
    public boolean enabled = true;

    /**
     * Whether the session is active.
     */
    public boolean alive;

    /**
     * Ready flags of both sides for a restart.
     */
    public boolean[] flags = new boolean[2];

    /**
     * Whether the connection loss was already reported.
     */
    public boolean busy = false;

    /**
     * Whether the opponent is played by the CPU.
     */
    public boolean waiting = false;

    /**
     * Selected piece index.
     */
    public int selected = -1;

    /**
     * Whether the turn flow is stopped.
     */
    public boolean stopped = false;

    /**
     * Whether the user can move pieces.
     */
    public boolean running = false;

    /**
     * Whether an action with player index 2 was logged.
     */
    public boolean undone = false;

    /**
     * Game mode.
     */
    public int mode;

    /**
     * Connection retry counter.
     */
    public int retryCount = 0;

    /**
     * Send retry counter, used only on the write thread.
     */
    public int writeRetryCount = 0;

    /**
     * Whether the next message can be handled.
     */
    public boolean ready = true;

    /**
     * Creates the session, sends the opening message and starts receiving.
     */
    public Session(Activity activity, boolean enabled, int mode) {
        adController = new AdManager(activity, "ca-app-pub-0000000000000000/0000000000");
        strategy = enabled ? new CompactBoardMills() : new LocalEngine();
        this.enabled = enabled;
        this.activity = activity;
        alive = true;
        this.mode = mode;
        thread.start();
        handler = new Handler(thread.getLooper());
        names[0] = GlUtil.getPlayerName(activity);
        connection = ((ThisApp) activity.getApplicationContext()).connections.get(0);
        names[1] = connection.name == null ? "Client" : connection.name;
        int capacity = enabled ? 12 : 9;
        int population = mode == 1 ? 2 : 1;
        view = new BoardView(this, activity, enabled, mode);
        send(new Message(
                1,
                names,
                new int[]{capacity, population},
                null,
                -1
        ));
        receiveLoop();
    }

    /**
     * Append a new move or undo action.
     */
    public void addAction(int playerIndex, int fromIndex, int toIndex, int removeIndex) {
        actions.add(new int[]{playerIndex, fromIndex, toIndex, removeIndex});
        if (playerIndex == 2) {
            undone = true;
        }
    }

    /**
     * Asynchronously receive data from the peer.
     * Resume operation upon success.
     * Schedule a connection check on failure.
     */
    public void receiveLoop() {
        if (!alive || !connection.connected) {
            return;
        }
        connection.readHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    final Message data = (Message) connection.input.readObject();
                    if (!Session.this.alive || data == null) {
                        return;
                    }
                    retryCount = 0;
                    connection.readHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean viewCanRespond = view.gameActive && Session.this.ready && !Session.this.stopped;
                            if (viewCanRespond) {
                                Session.this.ready = false;
                                switch (data.type) {
                                    case 2: {
                                        final int[] indices = data.indices;
                                        handler.post(
                                                new MoveApplier(Session.this, indices)
                                        );
                                        break;
                                    }
                                    case 3: {
                                        final int value = data.value;
                                        handler.post(
                                                new PlacePieceRunnable(Session.this, value)
                                        );
                                        break;
                                    }
                                    case 4: {
                                        handler.post(new ResultTask(Session.this));
                                        break;
                                    }
                                    case 5: {
                                        undone = false;
                                        actions.clear();
                                        if (strategy.getSize() == 0) {
                                            if (strategy.isVisible()) {
                                                if (strategy.getEndTime() >= 3) {
                                                    view.showResult(false, 6);
                                                }
                                                else {
                                                    view.showResult(false, 5);
                                                }
                                            } else {
                                                selected = -1;
                                                if (strategy.getStartTime() == 0) {
                                                    candidates = strategy.getIndices();
                                                    view.highlightTargets(candidates);
                                                }
                                                else {
                                                    pendingMoves = strategy.getIndicesAt(-1);
                                                    view.setSelectionPending(true);
                                                }
                                            }
                                        } else if (strategy.getSize() == 1) {
                                            view.showResult(true, 2);
                                        } else {
                                            view.showResult(true, 1);
                                        }
                                        running = true;
                                        ready = true;
                                        break;
                                    }
                                    case 6: {
                                        markPartnerReady(data);
                                        break;
                                    }
                                }
                                receiveLoop();
                            }
                            else if (Session.this.alive) {
                                // Not ready yet: try the same message again shortly.
                                connection.readHandler.postDelayed(
                                        this,
                                        10
                                );
                            }
                        }
                    });
                } catch (Exception e) {
                    if (!alive || retryCount++ >= 10) {
                        if (connection.connected) {
                            connection.connected = false;
                            if (alive && !busy) {
                                busy = true;
                                view.checkConnection();
                            }
                        }
                    } else {
                        receiveLoop();
                    }
                }
            }

        });
    }

    /**
     * Marks one side ready for a restart; a null message marks the local side.
     * Once both are ready, confirms to the peer and starts the new game.
     */
    public void markPartnerReady(Message data) {
        if (data == null) {
            flags[0] = true;
        }
        else {
            flags[1] = true;
        }
        if (flags[0] && flags[1]) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    flags = new boolean[2];
                    send(new Message(6, null, null, null, -1));
                    handler.post(
                            new ModeSwitchTask(Session.this)
                    );
                }
            });
        }
        else if (data == null) {
            view.setSelectionPending(false);
        }
    }

    /**
     * Posts the next board update from the game state to the view.
     */
    public void refreshBoard() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                if (strategy.getIndex() == 1) {
                    int[] options = strategy.getColors(3);
                    view.selectMove(false, options);
                }
                else {
                    int quadrant = strategy.getLevel(3);
                    view.applyPlacement(true, quadrant);
                }
            }

        });
    }

    /**
     * Send data to the peer.
     * Schedule a connection check on failure.
     */
    public void send(final Message message) {
        if (!alive || !connection.connected)  {
            return;
        }
        connection.writeHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    connection.output.writeObject(message);
                    connection.output.flush();
                    writeRetryCount = 0;
                } catch (Exception e) {
                    if (!alive || writeRetryCount++ >= 10) {
                        if (connection.connected) {
                            connection.connected = false;
                            if (alive && !busy) {
                                busy = true;
                                view.checkConnection();
                            }
                        }
                    } else {
                        send(message);
                    }
                }
            }

        });
    }

    /**
     * Shows an ad if one is loaded.
     * Requests the permission instead when asked to check it and it is missing.
     *
     * @param last passed on to the ad controller
     * @param fresh true to check the permission first
     */
    public void showAd(boolean last, boolean fresh) {
        if (adController.isLoaded()) {
            if (fresh && !NetworkUtil.hasNetwork(activity)) {
                NetworkUtil.showNetworkError(activity);
            }
            else {
                adController.show(last);
            }
        }
    }

}
