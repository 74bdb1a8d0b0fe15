/*
 * Starts or restores a game once the move store exists, retrying every 50 ms until the engine
 * thread has created it. For a new game it first wipes the stored moves and resets the board, last
 * move, side and busy flag. If stored moves exist, it replays them onto the position with busy set
 * and queues the result for the GL view. Otherwise it shows the board as it is and hands the turn
 * to the human or the computer.
 */
package app.chess.game.controller;

import app.tables.ChessRules;

import java.util.ArrayList;
import java.util.List;

public class WaitForPlayerTask implements Runnable {
    private final GameController controller;
    private final boolean newGame;
    public WaitForPlayerTask(GameController controller, boolean newGame) {
        this.controller = controller;
        this.newGame = newGame;
    }
    @Override
    public void run() {
        // player is null until the constructor's posted setup has run on the engine thread.
        if (controller.player != null) {
            if (newGame) {
                controller.player.clearTable();
                controller.position = ChessRules.newBoard();
                controller.lastMove = 0;
                controller.currentSide = controller.humanSide;
                controller.busy = false;
            }
            if (controller.player.hasEntries()) {
                // Replay the stored game
                controller.busy = true;
                // The stored game sets currentSide, which is compared with sideToMove to tell
                // whether it is the human's turn.
                controller.currentSide = controller.player.getGameState();
                // The one-element array lets loadMoves hand back the last replayed move, which
                // becomes lastMove.
                int[] move = {0};
                List<Integer> highFrom = new ArrayList<>(), highTo = new ArrayList<>();
                controller.player.loadMoves(controller.position, move, highFrom, highTo);
                controller.lastMove = move[0];
                controller.view.glView.queueEvent(new ApplyMoveAndPromptTask(controller.view,
                        controller.currentSide,
                        ChessRules.getPieceCodes(controller.position),
                        controller.lastMove, highFrom, highTo,
                        ChessRules.getCapturedPieces(controller.position),
                        ChessRules.getFlags(controller.position)
                ));
            } else {
                // Resume mid-game
                controller.view.restoreGame(
                        controller.currentSide,
                        ChessRules.getPieceCodes(controller.position),
                        controller.lastMove,
                        new ArrayList<>(),
                        new ArrayList<>(),
                        ChessRules.getCapturedPieces(controller.position),
                        ChessRules.getFlags(controller.position)
                );
                if (controller.currentSide == controller.position.sideToMove) {
                    controller.selectedSquare = -1;
                    controller.dragging = false;
                    controller.legalSquares = ChessRules.getLegalSquares(controller.position);
                    controller.view.setLocked(true);
                } else {
                    controller.scheduleComputerMove();
                }
            }
        } else {
            // still loading, try later
            controller.handler.postDelayed(this, 50L);
        }
    }
}
