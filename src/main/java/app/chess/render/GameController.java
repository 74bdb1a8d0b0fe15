/*
 * Runs a two-player chess game over a Bluetooth connection taken from the application object.
 * Incoming messages are read one at a time on the connection's read handler. Each is held until
 * the view is active, turnReady is set and no move is in progress, then dispatched by type as a
 * task on a private handler thread that owns the rules and board. Outgoing messages go through the
 * write handler. Reads and writes each retry a failure up to ten times before marking the
 * connection down and asking the view, once, to check it.
 */
package app.chess.render;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import app.ads.AdManager;
import app.bluetooth.game.BtConnection;
import app.tables.ChessRules;
import app.tables.ChessBoard;
import com.altelix.bomg.ThisApp;
import util.GlUtil;
import util.NetworkUtil;

import java.util.List;
import java.util.Set;

public class GameController {

    public Activity activity;
    public BtConnection connection;
    public BoardView renderer;
    public Handler handler;
    public AdManager adManager;

    public ChessBoard engineState;
    public ChessRules rules;
    public int playerColor;
    public String[] playerNames;
    public boolean active;
    public int selectedSquare;
    public Set<Integer> legalMoves;
    public int[] moveHistory;
    public boolean selectionActive;
    public int pendingIndex;
    public boolean inCheck;
    public int retryCount;
    /**
     * Counts consecutive write failures and goes back to zero after any successful flush.
     */
    private int writeRetryCount = 0;
    public Set<Integer> highlightedSquares;

    /**
     * Its looper backs handler, so the rules setup and every dispatched task run on this one
     * thread in posting order.
     */
    public HandlerThread algorithmThread = new HandlerThread("AlgorithmHandlerThread");
    /**
     * Cleared when a message is taken for processing, and the reader polls until a task sets it
     * true again, so messages are handled strictly one at a time.
     */
    public boolean turnReady;
    public boolean moveInProgress;
    public boolean promotionPending;
    public boolean gameEnded;
    /**
     * Shared by the read and write paths so checkConnection() is called at most once.
     */
    public boolean disconnectNotified = false;
    public boolean retryPending = false;
    public boolean remoteReady;
    // ========================================================================
    //                        Constructor
    // ========================================================================

    public GameController(Activity activity){
        selectedSquare = -1;
        selectionActive = false;
        pendingIndex = -1;

        moveInProgress = false;
        // Holds the previous and latest destination squares, which makeMove() shifts left.
        moveHistory = new int[]{0, 0};
        inCheck = false;
        promotionPending = false;
        remoteReady = false;
        retryCount = 0;

        this.activity = activity;
        turnReady = true;
        this.adManager = new AdManager(activity, "ca-app-pub-0000000000000000/0000000000");
        active = true;
        playerColor = 1;
        algorithmThread.start();
        handler = new Handler(algorithmThread.getLooper());
        // The rules and board are built on the handler thread, so engineState stays null until
        // this runs; later posts to the same handler run after it.
        handler.post(new Runnable() {
            public void run() {
                rules = new ChessRules();
                rules.init();
                engineState = ChessRules.newBoard();
            }
        });
        playerNames = new String[]{"GroupOwner", GlUtil.getPlayerName(activity)};

        // Requires the application context to be ThisApp; otherwise the cast throws.
        ThisApp app = (ThisApp)activity.getApplicationContext();
        this.connection = app.connection;

        renderer = new BoardView(this, activity, playerColor);

        // Will continue to loop until the activity is terminated either by the game
        // or the connection is lost and reading fails again after 10 retries
        receiveMessages();

    }


    // ========================================================================
    //                       Incoming Game Commands
    // ========================================================================

    public void receiveMessages() {
        // Starts one blocking read on the read handler; the next read starts only after this
        // message is dispatched or the read fails.
        if (!active) return;
        if (!connection.connected) return;

        connection.readHandler.post(new Runnable() {
            public void run() {
                try {
                    final GameMessage gm = (GameMessage) connection.input.readObject();

                    if (!active) return;
                    if (gm == null) return;

                    // Only consecutive read failures count toward the retry limit.
                    retryCount = 0;

                    // This runnable re-posts itself every 10 ms while processing is blocked, and
                    // because it sits on the read handler, no further read begins until it
                    // dispatches.
                    connection.readHandler.post(new Runnable() {
                        public void run() {
                            boolean canProcess = renderer.gameActive && turnReady && !moveInProgress;
                            if (!canProcess) {
                                if (active) {
                                    // Once the game is inactive, the waiting message is dropped.
                                    connection.readHandler.postDelayed(this, 10);
                                }
                                return;
                            }
                            turnReady = false;

                            handleIncomingMessage(gm);
                            receiveMessages();
                        }
                    });

                } catch (Exception e2) {
                    // The post-increment allows failures with counts 0 to 9 to retry, so the
                    // eleventh consecutive failure falls through to disconnect handling.
                    if (active && retryCount++ < 10) {
                        receiveMessages();
                        return;
                    }
                    // Only the first path to see the failure clears connected and notifies.
                    if (!connection.connected) return;
                    connection.connected = false;
                    if (active && !disconnectNotified) {
                        disconnectNotified = true;
                        renderer.checkConnection();
                    }
                }
            }
        });
    }

    // ========================================================================
    //                     Outgoing Move Commands
    // ========================================================================

    public void makeMove(boolean player, int positionTo) {
        // Needs engineState to exist. The board is updated here, and the view update is queued on
        // the surface as a PositionLoader2 carrying the changed squares and move flags.
        moveHistory[0] = moveHistory[1];
        moveHistory[1] = positionTo;

        engineState.applyMove(positionTo, new ChessBoard.Move(), engineState.getMoveFlags(positionTo));

        List<Integer> changedSquares = ChessRules.getCapturedPieces(engineState);
        int lastMoveType = ChessRules.getFlags(engineState);
        renderer.surface.queueEvent(new PositionLoader2(renderer, player, positionTo, changedSquares, lastMoveType));
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void sendMessage(final GameMessage gm) {
        // Does nothing when inactive or disconnected; otherwise the write happens later on the
        // write handler thread.
        if (!active) return;
        if (!connection.connected) return;

        connection.writeHandler.post(new Runnable() {
            public void run() {
                try {
                    connection.output.writeObject(gm);
                    connection.output.flush();
                    writeRetryCount = 0;
                } catch (Exception e2) {
                    // A failed write re-posts the same message, giving up after ten retries as the
                    // read path does.
                    if (active && writeRetryCount++ < 10) {
                        sendMessage(gm);
                    } else {
                        if (!connection.connected) return;
                        connection.connected = false;
                        if (active && !disconnectNotified) {
                            disconnectNotified = true;
                            renderer.checkConnection();
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows nothing unless an ad is loaded; with showSetting set and no network, a network error
     * is shown instead.
     */
    public void showAd (boolean finishActivity, boolean showSetting) {
        if (adManager.isLoaded()) {
            if (showSetting && !NetworkUtil.hasNetwork(activity)) {
                NetworkUtil.showNetworkError(activity);
            } else {
                adManager.show(finishActivity);
            }
        }
    }

    /**
     * Every handled type is posted to handler, so it runs after the board setup and in arrival
     * order; type 3 also clears promotionPending before posting.
     */
    private void handleIncomingMessage(GameMessage gm) {
        switch (gm.type) {
            case 2:
                handler.post(new MoveRunnable(this, gm.errorCode));
                break;
            case 3:
                promotionPending = false;
                handler.post(new PostMoveTask(this));
                break;
            case 5:
                handler.post(new ResetGameTask(this));
                break;
            case 4:
                handler.post(new GameEndChecker(this));
                break;
            case 1:
                handler.post(new ApplyPlayersTask(this, gm));
                break;
            default:
                break;
        }
    }

}
