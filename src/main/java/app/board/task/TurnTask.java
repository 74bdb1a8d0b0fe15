/*
 * Hands the second player to the computer and resumes the current phase for it. After setting
 * restartRequested, tagging playerNames[1] with (CPU) and queueing a name and score update, it
 * branches on phase: 3 reshows the roll, 7 finishes the turn, 8 builds or commits moves, 11 shows
 * the opponent result and 12 offers doubling or a new choice.
 */
package app.board.task;

import app.dice.game.turn.GameController;
import app.dice.game.turn.OpponentMoveTask;
import math.LayoutUtils;

/**
 * Помечает второго игрока как CPU и продолжает текущую фазу.
 */
public class TurnTask implements Runnable {

    public final ModeController machine;

    public TurnTask(ModeController machine) {
        this.machine = machine;
    }

    @Override
    public void run() {
        machine.restartRequested = true;
        machine.playerNames[1] = LayoutUtils.concat(new StringBuilder(), machine.playerNames[1], "(CPU)");
        GameHost host = machine.host;
        // New arrays are built, so the queued update keeps the names and positions as they are
        // now.
        String[] labels = {machine.playerNames[0], machine.playerNames[1]};
        int[] readyScores = {machine.positions[0], machine.positions[1]};
        host.gameView.queueEvent(new UpdateNamesTask(host, labels, readyScores));
        if (machine.state == 3) {
            machine.host.showRoll(false, machine.dice[1]);
        } else if (machine.state == 7) {
            GameController.postFinishTurn(machine);
        } else if (machine.state == 8) {
            // With no moves, moves are generated for the dice. If none result, the turn ends after
            // 700 ms.
            if (machine.moveHistory.isEmpty()) {
                machine.rules.applyMoves(machine.moveHistory,
                        machine.dice[0],
                        machine.dice[1],
                        3);
                if (!machine.moveHistory.isEmpty()) {
                    machine.host.animateMoves(machine.moveHistory, 0);
                } else {
                    machine.handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            machine.handler.post(new OpponentMoveTask(machine));
                        }
                    }, 700L);
                }
            } else {
                // Existing moves are committed instead of generating new ones.
                machine.commitMoves();
            }
        } else if (machine.state == 11) {
            machine.host.board.locked = false;
            // The opponent continues in phase 4 only if multiplier times pendingRoll plus
            // positions[1] stays under boardSize and pendingRoll is below countMoves. For example,
            // multiplier 2, pendingRoll 3 and positions[1] 4 give 10, which passes with boardSize
            // 11.
            if (machine.multiplier * machine.pendingRoll + machine.positions[1] < machine.boardSize
                    && machine.pendingRoll < machine.rules.countMoves(
                    machine.moveHistory,
                    machine.needsFlip ? machine.dice : null)) {
                machine.state = 4;
                machine.host.showOpponentResult(true, machine.playerNames[1], false);
            } else {
                machine.host.showOpponentResult(true, machine.playerNames[1], true);
            }
        } else if (machine.state == 12) {
            machine.host.board.locked = false;
            // Same choice as DelayedResumeTask: phase 4 with a doubled offer, or phase 1 with
            // choice 64 in mode 1.
            if (ModeController.canDouble(machine)) {
                machine.state = 4;
                machine.host.showChoice(machine.multiplier * 2, 5);
            } else {
                machine.state = 1;
                machine.host.showChoice(64, 1);
            }
        }
    }
}
