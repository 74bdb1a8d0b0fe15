package app.dice.game.turn;

import math.LayoutUtils;

public class MoveApplyTask implements Runnable {

    public final GameController controller;

    public MoveApplyTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // The first history entry's player id picks the side. With 2 a human move is applied;
        // otherwise a CPU move. playerTurn is then handed to the other side.
        if (controller.moveHistory.get(0)[0] == 2) {
            controller.presenter.showMoves(null);
            // A merged move is used when the last entry belongs to the other side. Its pair is
            // read from the entry before it, so history must then hold at least two entries.
            boolean useMergedMove = controller.moveHistory.size() > 1 &&
                    ((int[]) LayoutUtils.elementFromEnd(controller.moveHistory, 1))[0] == 1;
            if (useMergedMove) {
                int[] mergedMoves = (int[]) LayoutUtils.elementFromEnd(controller.moveHistory, 2);
                controller.rules.engine.applyHumanMove(
                        mergedMoves[1], mergedMoves[2], true);
            } else {
                // Without merging, the last entry supplies the move.
                int[] moveA = (int[]) LayoutUtils.elementFromEnd(controller.moveHistory, 1);
                controller.rules.engine.applyHumanMove(
                        moveA[1], moveA[2], false);
            }
            controller.rules.engine.playerTurn = false;
        } else {
            boolean useMergedMove = controller.moveHistory.size() > 1 &&
                    ((int[]) LayoutUtils.elementFromEnd(controller.moveHistory, 1))[0] == 2;
            if (useMergedMove) {
                int[] mergedMoves = (int[]) LayoutUtils.elementFromEnd(controller.moveHistory, 2);
                controller.rules.engine.applyCpuMove(
                        mergedMoves[1], mergedMoves[2], true);
            } else {
                int[] moveA = (int[]) LayoutUtils.elementFromEnd(controller.moveHistory, 1);
                controller.rules.engine.applyCpuMove(
                        moveA[1], moveA[2], false);
            }
            controller.rules.engine.playerTurn = true;
        }

        GamePresenter presenter = controller.presenter;
        // PollTask waits for the board animation before finishing it.
        presenter.gameView.queueEvent(presenter.poll());
    }
}
