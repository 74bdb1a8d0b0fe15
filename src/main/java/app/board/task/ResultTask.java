/*
 * Runs the same move-list step against GameState and its animator. It is skipped while busy;
 * otherwise it reads the tag of the first moveHistory entry. Tag 2 whitens the dice style and then
 * either queues a TimestampTask, when the collected seed is as long as the first candidate, or
 * computes and shows the filtered moves. Any other tag marks the state done, posting an
 * OpponentMoveTask first when restartRequested is set.
 */
package app.board.task;

import gl.ColorPalette;

import app.dice.game.turn.OpponentMoveTask;

/**
 * Готовит выбор ячейки по первому ходу из списка или завершает обработку.
 */
public class ResultTask implements Runnable {

    public final GameState state;

    public ResultTask(GameState state) {
        this.state = state;
    }

    @Override
    public void run() {
        if (state.busy) {
            return;
        }
        // moveHistory must not be empty here, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        if (state.moveHistory.get(0)[0] == 2) {
            state.animator.board.diceStyle.color = ColorPalette.WHITE;
            int[] seed = state.collectMoves();
            if (seed.length == state.candidates.get(0).length) {
                AnimationHost animator = state.animator;
                animator.gameView.queueEvent(new TimestampTask(animator));
            } else {
                // Phase 5 is set before the candidates are computed and shown, because SelectTask
                // reads them in that phase.
                state.state = 5;
                int[] expanded = state.rules.engine.computeMoves(
                        state.dice[0],
                        state.dice[1],
                        seed);
                state.validMoves = state.rules.engine.filterMoves(
                        state.candidates,
                        expanded,
                        seed);
                state.animator.showMoves(state.validMoves);
            }
        } else {
            if (state.restartRequested) {
                state.handler.post(new OpponentMoveTask(state));
            }
            state.done = true;
        }
    }
}
