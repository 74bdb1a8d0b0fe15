/*
 * Resumes play from controller.state by running that state's step. State 1 means a new game or the
 * end screen; 4 and 7 roll again; 5 and 8 show or apply moves; 10 and 9 queue the turn and result
 * screens; 12 and 11 run cpuTurn and cpuChooseMove. Any other state only clears busy. busy is
 * cleared after every branch.
 */
package app.dice.game.turn;

public class StateDispatchTask implements Runnable {

    public final GameController controller;

    public StateDispatchTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.state == 1) {
            // With boardSize 7, totals {7, 3} show the end screen, while {7, 7} start another
            // game.
            if (controller.positions[0] < controller.boardSize &&
                    controller.positions[1] < controller.boardSize ||
                    controller.positions[0] ==
                            controller.positions[1]) {
                controller.resetTurn(false);
            } else {
                controller.presenter.showGameEnd();
            }
        } else if (controller.state == 4) {
            // States 4 and 7 draw new dice through rollDice rather than reusing the stored pair.
            GameController.rollDice(controller);
            controller.presenter.refresh(true, true);
            controller.presenter.ready = true;
        } else if (controller.state == 7) {
            controller.presenter.board.locked = true;
            GameController.rollDice(controller);
            controller.presenter.showSummary(false, controller.dice);
        } else if (controller.state == 5) {
            controller.presenter.showDice(true, controller.dice);
            // States 5 and 8 match the two branches of computeMoves: listing moves to select, or
            // letting rules.applyMoves play them.
            controller.computeMoves(true);
        } else if (controller.state == 8) {
            controller.presenter.board.locked = true;
            controller.presenter.showDice(false, controller.dice);
            controller.computeMoves(false);
        } else if (controller.state == 10) {
            GamePresenter gamePresenter = controller.presenter;
            String title = controller.playerNames[1];
            gamePresenter.gameView.queueEvent(new TurnEvent(gamePresenter, true, title));
        } else if (controller.state == 12) {
            controller.cpuTurn();
        } else if (controller.state == 9) {
            controller.presenter.showTurnEnd(true,
                    controller.playerNames[1],
                    controller.lastRoll);
        } else if (controller.state == 11) {
            controller.cpuChooseMove(controller.pendingRoll);
        }
        controller.busy = false;
    }
}
