/*
 * Applies the answer to a doubling offer on the shared ModeController. With advance set it locks
 * the board, doubles multiplier, enters phase 7 in moveMode 4 and finishes the turn through
 * GameController when restartRequested is set. Otherwise it clears done, returns to phase 1 in
 * moveMode 1, shows a move of 1 and adds multiplier to positions[1].
 */
package app.board.task;

import app.dice.game.turn.GameController;

/**
 * Принимает удвоение шага или возвращается к обычному ходу.
 */
public class DoubleOrResetTask implements Runnable {

    public final ModeController machine;
    public final boolean advance;

    public DoubleOrResetTask(ModeController machine, boolean advance) {
        this.machine = machine;
        this.advance = advance;
    }

    @Override
    public void run() {
        if (advance) {
            machine.host.board.locked = true;
            machine.state = 7;
            machine.multiplier *= 2;
            machine.moveMode = 4;
            if (machine.restartRequested) {
                GameController.postFinishTurn(machine);
            }
            machine.done = true;
        } else {
            machine.done = false;
            machine.state = 1;
            machine.moveMode = 1;
            machine.host.showMove(true, false, machine.playerNames[1], 1, machine.multiplier, machine.positions);
            // reachedEnd looks at positions[0] and is set before positions[1] grows.
            if (machine.positions[0] == machine.boardSize - 1) {
                machine.reachedEnd = true;
            }
            machine.positions[1] += machine.multiplier;
        }
    }
}
