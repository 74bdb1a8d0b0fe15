package app.dice.game.players;

import android.content.Context;

/** The saved match of the Easy level. */
public class HumanPlayer extends PlayerStrategy {

    public HumanPlayer(Context context) {
        super(context, "BackgammonEasyGameDatabase");
    }
}
