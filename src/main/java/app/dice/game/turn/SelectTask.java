package app.dice.game.turn;

/**
 * A tap on the board while the human moves: a checker that may move is chosen and its targets
 * shown; a tap on a target moves it there; any other tap shows the movable checkers again.
 */
public class SelectTask implements Runnable {

    public final GameController controller;
    public final int point;

    public SelectTask(GameController controller, int point) {
        this.controller = controller;
        this.point = point;
    }

    @Override
    public void run() {
        if (controller.state != 5) return;
        if (controller.pendingIndex != -1 && controller.selectedMoves != null && controller.selectedMoves.contains(point)) {
            int from = controller.pendingIndex;
            controller.pendingIndex = -1;
            controller.selectedMoves = null;
            // Taps wait until RollResultTask has shown the next choices.
            controller.state = 6;
            int index = controller.moveHistory.size();
            controller.rules.countMatches(controller.moveHistory,
                    controller.rules.engine.applyMove(from, point, controller.candidates, controller.collectMoves()));
            controller.presenter.animateMoves(controller.moveHistory, index);
        } else if (controller.validMoves != null && controller.validMoves.contains(point)) {
            controller.pendingIndex = point;
            controller.selectedMoves = controller.rules.engine.cellsFor(point, null, controller.candidates, controller.collectMoves());
            controller.presenter.showTargets(point, controller.selectedMoves);
        } else {
            controller.pendingIndex = -1;
            controller.selectedMoves = null;
            controller.presenter.showMoves(controller.validMoves);
        }
    }
}
