/*
 * Closes the turn recorded under player 1: the turn's moves are packed from moveHistory into one
 * record and the history is cleared. A finished game is shown, and its value times multiplier is
 * added to positions[1], with reachedEnd judged from positions[0] first. Otherwise the board is
 * unlocked, new dice are rolled and state becomes 4. If either canDouble check passes, the board
 * is refreshed with the move highlight white. If not, a roll summary is shown and state moves on
 * to 7.
 */
package app.dice.game.turn;

import gl.ColorPalette;

public class OpponentMoveTask implements Runnable {

    public final GameController controller;

    public OpponentMoveTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        int[] takenMoves = controller.collectMoves();
        controller.moveHistory.clear();
        controller.recordMove(1, 7, takenMoves);

        if (controller.rules.engine.isGameOver()) {
            int value = controller.rules.engine.gameValue();
            controller.presenter.showMove(true, false,
                    controller.playerNames[1],
                    value, controller.multiplier, controller.positions);
            if (controller.positions[0]
                    == controller.boardSize - 1) {
                controller.reachedEnd = true;
            }
            // For example, a game value of 3 with multiplier 2 moves positions[1] by 6.
            controller.positions[1] +=
                    value * controller.multiplier;
        } else {
            controller.presenter.board.locked = false;
            GameController.rollDice(controller);
            controller.state = 4;

            if (controller.canDouble()
                    || controller.rules.engine.canDouble()) {
                GamePresenter gamePresenter = controller.presenter;
                gamePresenter.board.moveStyle.color = ColorPalette.WHITE;
                gamePresenter.refresh(true, true);
            } else {
                controller.presenter.showSummary(true, controller.dice);
                controller.state = 7;
            }
        }
    }
}
