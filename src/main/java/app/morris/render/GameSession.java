package app.morris.render;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import com.altelix.bomg.ThisApp;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdManager;
import app.bluetooth.game.BtConnection;
import app.game.gl.CompactBoardMills;
import app.game.gl.GameState;
import app.game.gl.LocalEngine;
import util.GlUtil;
import util.NetworkUtil;

/**
 * GameSession controller: manages game state, algorithm communication, and view interaction.
 * 
 * It holds game logic, manages the engine, queues work to the algorithm thread,
 * and coordinates with GameScreen for rendering.
 */
public class GameSession {

    /** The state of the board. **/
    public GameState algorithm = new CompactBoardMills(); //Controls the state of the board.
    
    /** True when the twelve-piece board is used. */
    public boolean twelveMen = true;

    /**
     * AdManager for interstitial ads shown during gameplay.
     */
    public AdManager interstitialAd;

    /**
     * Activity that owns this session.
     */
    public Activity activity;

    /** View by which this class will display the board on the phone. **/
    public GameScreen view;

    /** Set to true when the connection loss has been reported. **/
    public boolean retryExhausted = false;

    /** Array of player names shown on the board. **/
    public String[] playerNames;

    /** This player's side, from the host's first message; side 1 moves first. **/
    public int playerSide;

    /** Set to true when the CPU is playing. **/
    public boolean cpuMode = false;

    /** Used to exchange messages with the other player. **/
    public BtConnection connection;

    /** Handler on the algorithm thread. **/
    public Handler handler;

    /** The thread that the algorithm tasks run on. **/
    public HandlerThread algorithmThread = new HandlerThread("AlgorithmHandlerThread");

    /** First possible set of pieces to choose from. **/
    public List<Integer> initialPieces;

    /** Selected position, -1 when none. **/
    public int pendingFrom = -1;
    
    /** Set to true when a move task is running. **/
    public boolean moveInProgress = false;
    
    /** Set to true when the local player is to move. **/
    public boolean awaitingPlayer = false;

    /** Second possible set of pieces to choose from. **/
    public List<Integer> candidatePieces;

    /** List of all the moves made this game. **/
    public List<int[]> moveHistory = new ArrayList<>(); //Contains all the moves.

    /** How many times the program retried sending. **/
    public int retryCount = 0;

    /** How many times the program retried reading, used only on the read thread. **/
    private int readRetryCount = 0;

    /** Set to true when the board can receive messages. **/
    public boolean readyForInput = true;

    /** Set to true once player two has recorded a move. **/
    public boolean gameEnded = false;

    /** Set to true while the session is connected. **/
    public boolean connected;

    /** Stores the pieces the program can move to. **/
    public List<Integer> reachablePieces;
    
    /**
     * Constructs a new game session.
     *
     * <p>Initializes the ad manager, the algorithm thread, the player names, the
     * connection and the main view, then starts listening for messages.</p>
     *
     * @param activity Activity context
     */
    public GameSession(Activity activity) {

        this.interstitialAd = new AdManager(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        this.activity = activity;
        this.connected = true; //Setting the connected state to true.
        this.playerSide = 2; //Side 2 until the host's first message.

        this.algorithmThread.start(); //Starting the event thread.
        this.handler = new Handler(this.algorithmThread.getLooper()); //Used to run the algorithm tasks.

        this.playerNames = new String[] {"GroupOwner", GlUtil.getPlayerName(activity)};
        this.connection = ((ThisApp) activity.getApplicationContext()).connection;
        this.view = new GameScreen(this, activity, playerSide); //Creating the renderer.
        this.listenForMessages(); //Starting to listen for messages.
    }

    /**
     * Appends a move to the history array.
     *
     * @param player Player number (1 or 2)
     * @param action Action code (1=move, 2=place)
     * @param value1 First move value
     * @param value2 Second move value
     */
    public void recordMove(int player, int action, int value1, int value2) {
        moveHistory.add(new int[] {player, action, value1, value2}); //Logging the move.

        if (player == 2) { //If player two moved...
            gameEnded = true; //Setting the flag.
        }
    }

    /**
     * Starts listening for incoming moves from the other player.
     */
    public void listenForMessages() {
        if (connected && connection.connected) { //If the connection is still active...
            connection.readHandler.post(new Runnable() { //Creating a listening event.
                @Override
                public void run() { //The runnable for the event.
                    try {
                        final Message message = ((Message) connection.input.readObject()); //Getting a message from the other phone.

                        if (connected && message != null) { //If the connection is still active...
                            readRetryCount = 0; //Resetting the retry count.

                            connection.readHandler.post(new Runnable() { //Creating a runnable event.
                                @Override
                                public void run() { //The runnable for the event.
                                    if (view.connected && readyForInput && !moveInProgress) { //If the board is ready for input...
                                        readyForInput = false; //Processing input.

                                        switch (message.type) { //Switching between the moves.
                                            case 1: //Creating the board.
                                                playerNames = message.names; //From the other player.
                                                twelveMen = message.values[0] == 12 ? true : false; //Twelve-piece board or not.

                                                algorithm = twelveMen ? new CompactBoardMills() : new LocalEngine(); //Creating a new state.

                                                playerSide = message.values[1]; //Getting this player's side.

                                                view.setupBoard(playerNames, twelveMen, playerSide); //Creating the board.
                                                break;
                                            case 2: //Moving a piece.
                                                int[] move = message.indices; //Getting the indices.
                                                handler.post(new ApplyMoveTask(GameSession.this, move)); //Queuing the event.
                                                break;
                                            case 3: //Placing the piece.
                                                int position = message.value; //Getting the position.
                                                handler.post(new SelectPositionTask(GameSession.this, position)); //Queuing the event.
                                                break;
                                            case 4: //Applying the last move.
                                                handler.post(new ComputeMoveRunnable(GameSession.this)); //Queueing the event.
                                                break;
                                            case 5: //Game has been reset.
                                                gameEnded = false;
                                                moveHistory.clear(); //Clearing the move list.

                                                if (algorithm.getSize() != 0) { //If a player has won...
                                                    if (algorithm.getSize() == 1) {
                                                        view.showResult(true, 2);
                                                    } else {
                                                        view.showResult(true, 1);
                                                    }
                                                } else { //No one has won...
                                                    if (algorithm.isVisible()) {
                                                        if (algorithm.getEndTime() >= 3) {
                                                            view.showResult(false, 6);
                                                        } else {
                                                            view.showResult(false, 5);
                                                        }
                                                    } else { //Starting the next turn...
                                                        pendingFrom = -1; //Resetting the initial move.

                                                        if (algorithm.getStartTime() == 0) {
                                                            initialPieces = algorithm.getIndices(); //Getting the selectable pieces.

                                                            view.highlightPoints(initialPieces); //Showing all the player pieces.
                                                        } else {
                                                            candidatePieces = algorithm.getIndicesAt(-1); //Getting all the viable positions.

                                                            view.setAwaitingInput(true); //Changing the animation.
                                                        }
                                                    }
                                                }

                                                awaitingPlayer = true; //The player is awaiting input.
                                                readyForInput = true; //Waiting for response.
                                                break;
                                            case 6: //Restarting the game.
                                                handler.post(new ResetRunnable(GameSession.this)); //Queueing the event.
                                                break;
                                        }

                                        listenForMessages(); //Listening for the next message.
                                    } else if (connected) { //Board not ready yet...
                                        connection.readHandler.postDelayed(this, 10); //Re-queuing the event.
                                    }
                                }
                            });
                        }
                    } catch(Exception e) { //If any error occurs...
                        if (connected && readRetryCount++ < 10) {
                            listenForMessages(); //Listening for messages again.
                        } else if (connection.connected) {
                            connection.connected = false; //Setting the connection state to false.

                            if (connected) {
                                if (!retryExhausted) {
                                    retryExhausted = true; //Reporting the loss only once.

                                    view.checkConnection(); //Notifying the view.
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests a move from the computer.
     */
    public void requestComputerMove() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!moveInProgress) { //If not moving...
                    if (algorithm.getIndex() == 1) { //If pieces are being moved...
                        int[] move = algorithm.getColors(3); //Getting the move.

                        view.selectPieces(false, move); //Applying the move.
                    } else {
                        int level = algorithm.getLevel(3); //Getting the position.

                        view.selectMove(true, level); //Selecting the move.
                    }
                }
            }
        });
    }

    /**
     * Sends a move to the other player.
     *
     * @param message Message to send
     */
    public void sendPacket(final Message message) {
        if (connected && connection.connected) { //If the connection is still established...
            connection.writeHandler.post(new Runnable() { //Creating a send event.
                @Override
                public void run() { //The runnable to run.
                    try {
                        connection.output.writeObject(message); //Sending the message.
                        connection.output.flush(); //Flushing the outputstream.

                        retryCount = 0; //Resetting the retry count.
                    } catch(Exception e) { //If any exception is thrown...
                        if (connected && retryCount++ < 10) {
                            sendPacket(message); //Having another go.
                        } else if (connection.connected) {
                            connection.connected = false; //Setting the connection state to false.

                            if (connected) {
                                if (!retryExhausted) {
                                    retryExhausted = true; //Reporting the loss only once.

                                    view.checkConnection(); //Notifying the view.
                                }
                            }
                        }
                    }
                }
            });
        }
    }
    /**
     * Shows an interstitial ad, or asks for consent first when needed.
     *
     * @param connected Passed on when showing the ad
     * @param cpuMode Whether consent has to be checked first
     */
    public void showAdThenContinue(boolean connected, boolean cpuMode) {
        if (interstitialAd.isLoaded()) {
            if (cpuMode && !NetworkUtil.hasNetwork(activity)) {
                NetworkUtil.showNetworkError(activity); //Allowing the player to choose their consent status.
            } else {
                interstitialAd.show(connected); //Showing the interstitial ad.
            }
        }
    }
}
