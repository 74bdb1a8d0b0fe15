package app.dice.game.players;

import android.content.Context;

/** The saved match of the Medium level. */
public class CpuPlayer extends PlayerStrategy {

    public CpuPlayer(Context context) {
        super(context, "BackgammonMediumGameDatabase");
    }
}
