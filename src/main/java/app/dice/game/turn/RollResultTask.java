/*
 * Decides what follows a move's animation, and does nothing while busy is set. When the first
 * history entry has element 0 equal to 2, a complete set of moves queues a RedrawEvent. A complete
 * set is one as long as the first candidate. Fewer moves recompute the legal remainder and show it
 * in state 5. Any other history hands over to OpponentMoveTask.
 */
package app.dice.game.turn;

import gl.ColorPalette;

public class RollResultTask implements Runnable {

    public final GameController controller;

    public RollResultTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.busy) return;
        if (controller.moveHistory.get(0)[0] == 2) {
            controller.presenter.board.diceStyle.color = ColorPalette.WHITE;
            int[] takenMoves = controller.collectMoves();

            // For example, with a first candidate of length 4, one taken pair (length 2) leaves
            // moves to pick, and two pairs complete the selection.
            if (takenMoves.length == controller.candidates.get(0).length) {
                GamePresenter gamePresenter = controller.presenter;
                gamePresenter.gameView.queueEvent(new RedrawEvent(gamePresenter));
            } else {
                controller.state = 5;
                int[] validMoves = controller.rules.engine.computeMoves(
                        controller.dice[0], controller.dice[1], takenMoves);
                controller.validMoves = controller.rules.engine.filterMoves(
                        controller.candidates, validMoves, takenMoves);
                controller.presenter.showMoves(controller.validMoves);
            }
        } else {
            controller.handler.post(new OpponentMoveTask(controller));
        }
    }
}
