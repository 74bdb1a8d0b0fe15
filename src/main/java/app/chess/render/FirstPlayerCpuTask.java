/*
 * Switches the first player to CPU control: tags playerNames[0] with "(CPU)", then either animates
 * the new name when remoteReady is set or starts the game with names, color and piece codes,
 * clears promotionPending and inCheck and posts a ComputerMoveTask to the controller's handler.
 */
package app.chess.render;

import app.tables.ChessRules;

/**
* Sets up the game against the CPU
**/
public class FirstPlayerCpuTask implements Runnable {
    public final GameController board;

    public FirstPlayerCpuTask(GameController board) {
        this.board = board;
    }

    @Override
    public void run() {
        board.retryPending = true;

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(board.playerNames[0]).append("(CPU)");

        board.playerNames[0] = stringBuilder.toString();

        if(board.remoteReady) {
            board.renderer.surface.queueEvent(new TextAnimator(board.renderer, board.playerNames[0]));
        } else {
            board.renderer.startGame(board.playerNames, board.playerColor, ChessRules.getPieceCodes(board.engineState));
        }

        board.promotionPending = false;
        board.inCheck = false;
        board.handler.post(new ComputerMoveTask(board));
    }
}
