/*
 * On the GL thread, stores the cards seat 0 may play, as built by Bridge.playableCards in
 * GameController, as the allowed cards, then enables input.
 */
package app.game.controller;

import app.game.draw.Bridge;

import java.util.List;

public class SetListRunnable implements Runnable  {
    public final BoardView renderer;
    public final List<Bridge.Card> items;

    public SetListRunnable(BoardView renderer, List<Bridge.Card> items) {
        this.renderer = renderer;
        this.items = items;
    }

    @Override
    public void run() {
        renderer.renderer.allowedCards = items;
        renderer.setInteractive(true);
    }
}
