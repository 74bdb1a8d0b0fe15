/*
 * Runs a two-player game over a connection taken from the application's connection list. Engine
 * work runs on its own HandlerThread, where rules and board are created; reads and writes use the
 * session's handlers and drawing goes to the view. The constructor sends a type 1 message with the
 * names and the other player's number, then starts a read loop that takes one message, holds it
 * until the view is active, a turn is pending and no move is awaited, dispatches it and reads the
 * next. Failures are retried up to 10 times before the session is marked disconnected.
 */
package app.chess.render;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import app.ads.AdManager;
import app.bluetooth.game.BtConnection;
import app.tables.ChessBoard;
import app.tables.ChessRules;
import com.altelix.bomg.ThisApp;

import java.util.Set;

/**
* Main class for network game
**/
public class NetworkGameController {
    public String[] playerNames = new String[2];
    public Activity activity;
    public boolean active;
    public AdManager adManager;
    public int localPlayer;
    public BtConnection session;
    public ChessBoard board;
    public GameSurfaceController view;

    /**
     * Rematch handshake: index 0 is set when onRemoteMessage gets null, index 1 when it gets a
     * message; both together start a new game.
     */
    public boolean[] readyFlags = new boolean[2];

    public boolean disconnected = false;

    public boolean secondPlayerIsCpu = false;

    public HandlerThread algorithmThread = new HandlerThread("AlgorithmHandlerThread");
    public Handler handler;
    public ChessRules rules;

    public boolean gameEnded = false;

    public Set<Integer> highlightedSquares;
    public Set<Integer> validTargets;
    public int selectedSquare = -1;
    public boolean selectionActive = false;
    public int lastSquare = -1;
    public boolean awaitingMove = false;

    /**
     * Last two moves applied: applyMove shifts slot 1 into slot 0 before storing the new one.
     */
    public int[] lastMoveSquares = new int[] {0, 0};

    public boolean waitingForRemote = false;

    public int retryCount = 0;
    private int writeRetryCount = 0;
    /**
     * The read loop holds each message until this is true and clears it on dispatch, so
     * end-of-move tasks must set it to release the next message.
     */
    public boolean turnPending = false;
    public boolean moveStalled = false;

    public NetworkGameController(final Activity activity, int playerNumber) {
        this.adManager = new AdManager(activity, "ca-app-pub-0000000000000000/0000000000");
        this.activity = activity;
        this.active = true;
        this.localPlayer = playerNumber;

        algorithmThread.start();
        handler = new Handler(algorithmThread.getLooper());
        // Runs asynchronously, so board stays null until this task has run; tasks posted to
        // handler later run after it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                rules = new ChessRules();
                rules.init();
                board = ChessRules.newBoard();
            }
        });

        playerNames[0] = util.GlUtil.getPlayerName(activity);

        session = ((ThisApp) activity.getApplicationContext()).connections.get(0);

        playerNames[1] = session.name == null ? "Client" : session.name;

        // The other player's number, sent to the peer: 0 becomes 1 and anything else becomes 0.
        int opponentToMove = (playerNumber == 0) ? 1 : 0;

        view = new GameSurfaceController(this, activity, this.localPlayer);
        sendMessage(new GameMessage(1, playerNames, opponentToMove, -1));
        startListening();
    }

    public void startListening() {
        if(active && session.connected) {
            session.readHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final GameMessage message = (GameMessage) session.input.readObject();

                        // Only handle messages while the game is active
                        if(active && message != null) {
                            // A good read resets the failure count, so only failures in a row lead
                            // to a disconnect.
                            retryCount = 0;
                            session.readHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Retry later until the view is ready to handle the message
                                    if(!view.gameActive || !turnPending || awaitingMove) {
                                        if (active) {
                                            // Polls every 10 ms while the game is active; once
                                            // active is false the held message is dropped.
                                            session.readHandler.postDelayed(this, 10);
                                        }

                                        return;
                                    }

                                    turnPending = false;
                                    // Types 2 to 4 post engine tasks to handler, with type 2
                                    // taking the peer's move from errorCode; type 5 goes to the
                                    // rematch handshake and other types are skipped.
                                    switch(message.type) {
                                        case 2:
                                            handler.post(new MoveSender(NetworkGameController.this, message.errorCode));
                                            break;
                                        case 3:
                                            moveStalled = false;
                                            handler.post(new SubmitMoveTask2(NetworkGameController.this));
                                            break;
                                        case 4:
                                            handler.post(new GameOverTask(NetworkGameController.this));
                                            break;
                                        case 5:
                                            onRemoteMessage(message);
                                            break;
                                        default:
                                            break;
                                    }
                                    startListening();
                                }
                            });
                        }
                    } catch(Exception ex) {
                        // Counts 0 to 9 pass the test, so ten failures in a row are retried and
                        // the eleventh marks the session disconnected.
                        if(active && retryCount++ < 10) {
                            startListening();
                        } else if(session.connected) {
                            session.connected = false;
                            // disconnected makes the view hear of the loss once, though both read
                            // and write failures can reach this.
                            if(active && !disconnected) {
                                disconnected = true;
                                view.checkConnection();
                            }
                        }
                    }
                }
            });
        }
    }

    public void onRemoteMessage(GameMessage message) {
        if(message == null) {
            readyFlags[0] = true;
        } else {
            readyFlags[1] = true;
        }

        // Both ready: on the engine thread the flags are reset, the peer is answered with type 5
        // and a NewGameTask follows in the same queue.
        if(readyFlags[0] && readyFlags[1]) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    readyFlags = new boolean[2];
                    sendMessage(new GameMessage(5, null, -1, -1));
                    handler.post(new NewGameTask(NetworkGameController.this));
                }
            });

            return;
        } else if(message == null) {
            view.setInputEnabled(false);
        }
    }

    public void applyMove(boolean ours, int encodedMove) {
        lastMoveSquares[0] = lastMoveSquares[1];
        lastMoveSquares[1] = encodedMove;

        // The board changes on the calling thread, which is handler's thread for MoveSender;
        // captured pieces and flags are read after the move and handed to the GL thread.
        board.applyMove(encodedMove, new ChessBoard.Move(), board.getMoveFlags(encodedMove));

        view.glView.queueEvent(new PositionLoader(view, ours, encodedMove, ChessRules.getCapturedPieces(board), ChessRules.getFlags(board)));
    }

    public void sendMessage(final GameMessage message) {
        if(active && session.connected) {
            session.writeHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        session.output.writeObject(message);

                        session.output.flush();

                        writeRetryCount = 0;
                    } catch(Exception ex) {
                        // Retries repost the same message; as in the read loop, the eleventh
                        // failure in a row disconnects.
                        if(active && writeRetryCount++ < 10) {
                            sendMessage(message);
                        } else if(session.connected) {
                            session.connected = false;
                            if(active && !disconnected) {
                                disconnected = true;
                                view.checkConnection();
                            }
                        }
                    }
                }
            });
        }
    }

    public void showAd(boolean last, boolean checkPermission) {
        if(adManager.isLoaded()) {
            // With checkPermission, no network shows an error instead of the ad; nothing happens
            // while no ad is loaded.
            if(checkPermission && !util.NetworkUtil.hasNetwork(activity)) {
                util.NetworkUtil.showNetworkError(activity);
            } else {
                adManager.show(last);
            }
        }
    }
}
