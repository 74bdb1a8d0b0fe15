package app.board.task;

import gl.ColorPalette;

import app.dice.game.turn.GameController;

/**
 * Очищает список ходов и либо анимирует сдвиг, либо возвращается в фазу 2.
 */
public class UndoTask implements Runnable {

    public final GameState state;

    public UndoTask(GameState state) {
        this.state = state;
    }

    @Override
    public void run() {
        // Command 11 is emitted and moves are cleared before the engine is checked.
        state.emit(new Command(11, null, null));
        state.needsFlip = false;
        state.animator.board.moveStyle.color = ColorPalette.DIM;
        state.moveHistory.clear();
        if (state.rules.engine.isGameOver()) {
            state.done = false;
            // The turn is the negated engine delta, so positions[0] moves by turn * multiplier. With delta
            // 1 and step 2 it drops by 2.
            int turn = -state.rules.engine.gameValue();
            state.animator.showMove(
                    true,
                    true,
                    state.playerNames[1],
                    turn,
                    state.multiplier,
                    state.positions);
            // reachedEnd is tested on positions[1] before positions[0] changes.
            if (state.positions[1] == state.boardSize - 1) {
                state.reachedEnd = true;
            }
            state.positions[0] = state.positions[0] + turn * state.multiplier;
        } else {
            state.animator.board.locked = true;
            state.state = 7;
            if (state.restartRequested) {
                // The computer playing for the other side rolls before its turn, as after a move
                // against the computer.
                GameController.rollDice(state);
                GameController.postFinishTurn(state);
            }
        }
    }
}
