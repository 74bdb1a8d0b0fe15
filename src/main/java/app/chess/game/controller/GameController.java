/*
 * Holds the shared game state that the tasks in this package read and write: the board, the move
 * store, the selection and the busy flag. The constructor builds the board screen and starts a
 * dedicated handler thread. It then posts creation of the rules engine, the starting board and the
 * mode's move store onto that thread, so those fields stay null until the post has run. Moves from
 * both sides go through makeMove, which records each move in the move store before applying it to
 * the board.
 */
package app.chess.game.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import app.ads.AdManager;
import app.tables.ChessBoard;
import app.tables.ChessRules;
import app.chess.db.EasyMoveDatabase;
import app.chess.db.HardMoveDatabase;
import app.chess.db.MediumMovesDatabase;
import app.chess.db.MoveDatabase;
import util.NetworkUtil;

import java.util.List;
import java.util.Set;

public class GameController {

    public GameBoardScreen view;
    public ChessRules engine;
    public ChessBoard position;
    /**
     * Set by mode once the posted setup runs; WaitForPlayerTask polls until it is non-null.
     */
    public MoveDatabase player;
    public String[] playerNames = {"You", "CPU"};
    public int mode;
    public int humanSide;
    public int currentSide;
    public HandlerThread engineThread;
    public Handler handler;
    public Activity activity;
    public Set<Integer> legalSquares;
    public int selectedSquare = -1;
    public boolean dragging = false;
    public int dragTarget = -1;
    public Set<Integer> targetSquares;
    public boolean busy = false;
    public List<int[]> moveHistory;
    /**
     * Passed with each new move to the move store, then replaced by that move; reset to 0 for a
     * fresh board.
     */
    public int lastMove = 0;
    public AdManager adManager;

    public GameController(Activity activity, int mode, int humanSide){
        adManager = new AdManager(activity, "ca-app-pub-0000000000000000/0000000000");
        this.activity = activity;
        this.mode = mode;
        this.humanSide = humanSide;
        currentSide = humanSide;
        view = new GameBoardScreen(this, activity, humanSide);

        engineThread = new HandlerThread("AlgorithmHandlerThread");
        engineThread.start();
        handler = new Handler(engineThread.getLooper());

        // Engine, board and move store are created on the engine thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                engine = new ChessRules();
                engine.init();
                position = engine.newBoard();

                // Modes 1, 2 and 3 pick the easy, medium and hard move store.
                switch (mode){
                    case 1:
                        player = new EasyMoveDatabase(activity);
                        break;
                    case 2:
                        player = new MediumMovesDatabase(activity);
                        break;
                    case 3:
                        player = new HardMoveDatabase(activity);
                        break;
                }
            }
        });
    }

    public void makeMove(int playerType, int move) {
        // Saves before applying, so the stored piece is read from the board before the move. The
        // low six bits of move (0–63) index squares; for example, move 0x0A34 gives square 52.
        // playerType is 1 for computer moves and 2 for human taps.
        player.saveMove(playerType, move, lastMove, position.squares[move & 0x3F]);
        position.applyMove(move, new ChessBoard.Move(), position.getMoveFlags(move));
        lastMove = move;
    }

    public boolean isReady () {
        return player.isCpuMoved();
    }

    public void scheduleComputerMove() {
        // Use engine thread to compute CPU move
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (busy) return;
                // Checks busy again when the post actually runs, so no move is computed if a
                // replay set busy after posting.
                int computerMove = ChessRules.computeBestMove(position, mode);
                makeMove(1, computerMove);
                view.applyMove(false, computerMove, ChessRules.getCapturedPieces(position), ChessRules.getFlags(position));
            }
        });
    }

    public void showAd(boolean forReward, boolean menuPress) {
        if (adManager.isLoaded()) {
            // Modes 2 and 3 need a network connection when opened from a menu press; in any other
            // case a loaded ad is shown. Example: mode 3, menuPress true and no network shows the
            // network error instead.
            if ((mode != 2 && mode != 3) || !menuPress || NetworkUtil.hasNetwork(activity)) {
                adManager.show(forReward);
            } else {
                NetworkUtil.showNetworkError(activity);
            }
        }
    }


}
