package app.chess.render;

import app.tables.ChessRules;

/**
* Determines turn to switch to
**/
public class TurnSwitchTask implements Runnable {
    public final GameController board;

    public TurnSwitchTask(GameController board) {
        this.board = board;
    }

    @Override
    public void run() {
        board.moveInProgress = false;
        if(board.playerColor == board.engineState.currentPlayer) {
            board.selectedSquare = -1;
            board.legalMoves = ChessRules.getMovableSquares(board.engineState);
            board.renderer.blockInput(true);
        } else {
            board.turnReady = true;
        }
    }
}
