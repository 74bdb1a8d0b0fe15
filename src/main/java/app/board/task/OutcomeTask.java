/*
 * Continues once a move list is ready, doing nothing while the controller is busy. A first history
 * entry tagged 2 whitens the dice style and compares the collected moves with the first candidate:
 * equal length starts the timer, otherwise the filtered moves are offered in phase 5. Any other
 * tag marks the controller done, after posting an opponent move when restartRequested is set.
 */
package app.board.task;

import gl.ColorPalette;

import app.dice.game.turn.OpponentMoveTask;

/**
 * Готовит выбор ячейки по первому ходу из списка или завершает обработку.
 */
public class OutcomeTask implements Runnable {

    public final ModeController machine;

    public OutcomeTask(ModeController machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        if (machine.busy) {
            return;
        }
        if (machine.moveHistory.get(0)[0] == 2) {
            machine.host.board.diceStyle.color = ColorPalette.WHITE;
            int[] seed = machine.collectMoves();
            if (seed.length == machine.candidates.get(0).length) {
                GameHost host = machine.host;
                host.gameView.queueEvent(new StartTimerTask(host));
            } else {
                // Phase 5 comes first so TileSelectTask reads the next tap as a source choice
                // against these validMoves.
                machine.state = 5;
                int[] expanded = machine.rules.engine.computeMoves(
                        machine.dice[0],
                        machine.dice[1],
                        seed);
                machine.validMoves = machine.rules.engine.filterMoves(
                        machine.candidates,
                        expanded,
                        seed);
                machine.host.showMoves(machine.validMoves);
            }
        } else {
            if (machine.restartRequested) {
                machine.handler.post(new OpponentMoveTask(machine));
            }
            machine.done = true;
        }
    }
}
