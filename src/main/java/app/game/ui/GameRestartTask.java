/*
 * Resets the renderer's pass count. When the number of played cards equals Bridge.passCount, it
 * starts an animation that moves each played card from its current position and rotation to a
 * target slot. It then sends the controller a GameState with code 6 that carries the played cards
 * encoded by Bridge.encodeCards. If the controller cannot act, it also posts a StoreHandsTask with
 * the same card array.
 */
package app.game.ui;

import app.game.draw.Bridge;
import math.LayoutUtils;

public class GameRestartTask implements Runnable {
    public final TableView owner;
    public GameRestartTask(TableView view) { this.owner = view; }

    @Override public void run() {
        TableRenderer2 renderer = this.owner.renderer;
        renderer.setPassCount(0);
        TableRenderer2 rend = this.owner.renderer;
        // This is the same animation setup as GameStartTask, using the TableRenderer2 fields.
        // targetPlayedPos must already have enough rows.
        if (rend.playedCards.size() == Bridge.passCount) {
            // startTime is the clock the animation is timed from. Turning playedAnimating on and
            // passAnimating off selects the played-card movement.
            rend.startTime = System.currentTimeMillis();
            rend.playedAnimating = true; rend.passAnimating = false; 
            rend.currentPlayedPos = new float[rend.playedCards.size()][3];
            for (int i = 0; i < rend.playedCards.size(); ++i) {
                rend.currentPlayedPos[i] = new float[] {
                    rend.playedCards.get(i).posX,  rend.playedCards.get(i).posY, rend.playedCards.get(i).rotation };
                // Target x comes from LayoutUtils.interpolate(i, cardWidth, 2, cardWidth / 2 +
                // tableBounds[0]). Target y is half a card height past tableBounds[1], and the
                // rotation ends at 0.
                rend.targetPlayedPos[i] = new float[]{ LayoutUtils.interpolate(i, rend.cardWidth, 
                    2, rend.cardWidth / 2 + rend.tableBounds[0]), 
                    rend.cardHeight / 2 + rend.tableBounds[1], 0 };
            }
        }
        
        GameController screen = this.owner.screen;
        // One extracted array feeds both the outgoing message and StoreHandsTask, so both receive
        // the same cards.
        Bridge.Card[] cards = TableView.extractCards(rend.playedCards);
        screen.sendMessage(new GameState(6, screen.mySeat, -1,
            null, null, null, null, null, -1, -1, false, null, 
            Bridge.encodeCards(cards), -1));
        if (!screen.canAct())
                screen.handler.post(new StoreHandsTask(screen, cards));
    }
}// end class
