package app.dice.game.players;

import android.content.Context;

/** The saved match of the Hard level. */
public class RandomPlayer extends PlayerStrategy {

    public RandomPlayer(Context context) {
        super(context, "BackgammonHardGameDatabase");
    }
}
