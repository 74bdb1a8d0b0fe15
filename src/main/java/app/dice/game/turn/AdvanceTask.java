/*
 * Closes the human's turn once their dice are played. The move highlight is dimmed. The turn's
 * moves are packed from moveHistory into one record, and the history is cleared. If the engine
 * reports the game over, its value is shown and credited to positions[0]. Otherwise the board is
 * locked, new dice are rolled, state becomes 7 and FinishTurnTask is posted through finishTurn.
 */
package app.dice.game.turn;

import gl.ColorPalette;

public class AdvanceTask implements Runnable {

    public final GameController controller;

    public AdvanceTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.needsFlip = false;
        controller.presenter.board.moveStyle.color = ColorPalette.DIM;
        int[] takenMoves = controller.collectMoves();
        controller.moveHistory.clear();
        controller.recordMove(2, 7, takenMoves);

        if (controller.rules.engine.isGameOver()) {
            // The engine's game value is negated here, unlike in OpponentMoveTask, and
            // positions[0] advances by the negated value.
            int value = -controller.rules.engine.gameValue();
            controller.presenter.showMove(true, true,
                    controller.playerNames[1],
                    value, controller.multiplier, controller.positions);
            // reachedEnd is judged from positions[1] before positions[0] is raised, so it marks a
            // result scored while the other total stood one short of boardSize.
            if (controller.positions[1]
                    == controller.boardSize - 1) {
                controller.reachedEnd = true;
            }
            controller.positions[0] +=
                    value * controller.multiplier;
        } else {
            controller.presenter.board.locked = true;
            GameController.rollDice(controller);
            controller.state = 7;
            GameController.postFinishTurn(controller);
        }
    }
}
