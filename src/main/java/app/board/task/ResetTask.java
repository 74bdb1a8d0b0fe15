/*
 * Drops the current turn: command 11 is emitted, needsFlip is cleared, the move style is dimmed
 * and moveHistory is emptied. A finished game shows the move and shifts positions[0]. Otherwise
 * the board locks, the dice are rolled, phase 7 begins and, when restartRequested is set, the turn
 * is finished at once.
 */
package app.board.task;

import gl.ColorPalette;

import app.dice.game.turn.GameController;

/**
 * Очищает список ходов и либо анимирует сдвиг, либо возвращается в фазу 7.
 */
public class ResetTask implements Runnable {

    public final ModeController machine;

    public ResetTask(ModeController machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        machine.emit(new Command(11, null, null));
        machine.needsFlip = false;
        machine.host.board.moveStyle.color = ColorPalette.DIM;
        machine.moveHistory.clear();
        if (machine.rules.engine.isGameOver()) {
            machine.done = false;
            // The engine value is negated, so a value of 2 with multiplier 3 lowers positions[0]
            // by 6.
            int turn = -machine.rules.engine.gameValue();
            machine.host.showMove(
                    true,
                    true,
                    machine.playerNames[1],
                    turn,
                    machine.multiplier,
                    machine.positions);
            // This check reads positions[1] and comes before positions[0] is changed.
            if (machine.positions[1] == machine.boardSize - 1) {
                machine.reachedEnd = true;
            }
            machine.positions[0] = machine.positions[0] + turn * machine.multiplier;
        } else {
            machine.host.board.locked = true;
            // The other side's dice are rolled here for the computer that may play it.
            GameController.rollDice(machine);
            machine.state = 7;
            if (machine.restartRequested) {
                GameController.postFinishTurn(machine);
            }
        }
    }
}
