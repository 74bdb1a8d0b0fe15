package app.game.ui;

import app.game.draw.Bridge;
import math.LayoutUtils;
import java.util.List;

public class GameStartTask implements Runnable {
    public final GameBoardView owner;
    public GameStartTask(GameBoardView view) { this.owner = view; }

    @Override public void run() {
        TableRenderer renderer = this.owner.renderer;

        renderer.setPassCount(0);
        TableRenderer rend = this.owner.renderer;
        
        // Only when the played count equals Bridge.passCount are the cards set up to animate
        // from their current x, y and angle. toPositions is not reallocated here, so it must
        // already hold at least playedCards.size() rows.
        if (rend.playedCards.size() == Bridge.passCount) {
            rend.animStart = System.currentTimeMillis();
            rend.animatingMove = true; rend.animatingTrick = false; 
            rend.fromPositions = new float[rend.playedCards.size()][3];
            for (int i = 0; i < rend.playedCards.size(); ++i) {
                rend.fromPositions[i] = new float[] {
                    rend.playedCards.get(i).posX,  rend.playedCards.get(i).posY, rend.playedCards.get(i).angle };
                rend.toPositions[i] = new float[]{ LayoutUtils.interpolate(i, rend.cardWidth, 
                    2, rend.cardWidth / 2 + rend.tableBounds[0]), 
                    rend.cardHeight / 2 + rend.tableBounds[1], 0 };
            }
        }
        
        // collect the cards of the played entries
        List<TableRenderer.TableCard> played = this.owner.renderer.playedCards;
        // Stays null for a null or empty played list, and that null is passed on to
        // onCardsReceived.
        Bridge.Card[] cards;
        if (played != null && !played.isEmpty()) {
            int size = played.size();
            cards = new Bridge.Card[size];
            for (int i = 0; i < size; ++i)
                cards[i] = played.get(i).card;
        }
        else
            cards = null;
        this.owner.controller.onCardsReceived(this.owner.localSeat, cards);
    }
}// end class
