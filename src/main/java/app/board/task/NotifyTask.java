package app.board.task;

import android.app.Activity;

import app.dice.game.turn.ContinueCheckTask;

import com.altelix.bomg.BluetoothGameActivity2;

/**
 * The client's step after a game, as MoveTask is the group owner's: the next game, which the group
 * owner starts, or the match's end.
 */
public class NotifyTask implements Runnable {

    public final BluetoothGameActivity2 activity;

    public NotifyTask(Activity activity) {
        this.activity = (BluetoothGameActivity2) activity;
    }

    @Override
    public void run() {
        ModeController match = activity.game;
        match.handler.post(new ContinueCheckTask(match));
    }
}
