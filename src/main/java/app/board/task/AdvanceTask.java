package app.board.task;

import app.dice.game.turn.GameController;

public class AdvanceTask implements Runnable {

    public final GameState owner;
    public final boolean enabled;

    public AdvanceTask(GameState owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override public void run() {
        // Enabled doubles step (2 becomes 4) and locks the board for the other side; disabled moves one span.
        if (enabled) {
            owner.host.board.locked = true;
            owner.state = 7;
            owner.multiplier *= 2;
            owner.moveMode = 4;
            if (owner.restartRequested)
                GameController.postFinishTurn(owner);

            owner.done = true;
        } else {
            owner.done = false;

            if (owner.restartRequested) {
                owner.state = 1;
            } else {
                owner.state = 7;
            }
            owner.moveMode = 1;

            owner.host.showMove(true, false, owner.playerNames[1],
                    1, owner.multiplier, owner.positions);

            // The loser's score marks the Crawford game: here positions[0], in ToggleTask positions[1].
            if (owner.positions[0] == owner.boardSize - 1)
                owner.reachedEnd = true;

            // showMove receives positions before this increment.
            owner.positions[1] += owner.multiplier;
        }
    }
}
