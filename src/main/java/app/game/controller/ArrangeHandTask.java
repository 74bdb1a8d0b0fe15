package app.game.controller;

import math.LayoutUtils;

/**
 * Takes the played card out of hand 0, starts its animation, and computes where the remaining
 * cards move to.
 */
public class ArrangeHandTask implements Runnable{
    public final BoardView owner;
    public final CardTableRenderer.PlacedCard token;
    public ArrangeHandTask(BoardView owner, CardTableRenderer.PlacedCard token){
        this.owner = owner;
        this.token = token;
    }
    public void run() {
        CardTableRenderer r = owner.renderer;
        CardTableRenderer.PlacedCard card = token;
        r.hoveredCard = null;

        // Animation starts now; flyOffset keeps the card's position and angle at that moment.
        r.lastPlayTime = System.currentTimeMillis();
        r.dirty = false;
        r.flyOffset = new float[]{card.x, card.y, card.angle};
        r.playerCards.get(0).remove(card);
        r.animCards.add(card);
        r.animSeats.add(r.seat);
        // Start and end lists are filled in hand order, so index i refers to the same card in
        // both.
        r.handPositions.get(0).clear();
        for (CardTableRenderer.PlacedCard c : r.playerCards.get(0)){
            r.handPositions.get(0).add(new float[]{c.x, c.y, c.angle});
        }
        r.handTargets.get(0).clear();
        final int cardCount = r.playerCards.get(0).size();
        // Fixed spacing is used when the cards fit side by side within width 2 minus both margins.
        if( cardCount < (2 - r.edgeMargin*2)/r.cardSpacing ){ // cards will have fixed spacing
            for (int i=0; i<cardCount; i++){
                // Centred on 0: x = cardWidth * (i - (n-1)/2). For example, 3 cards sit at -w, 0
                // and w.
                final float x = r.cardSpacing * (i + (1-cardCount)/2f);
                final float y = r.cardHeight/2f + (-r.aspectRatio + r.bottomMargin);
                r.handTargets.get(0).add(new float[]{x, y, 0f});
            }
        } else { // cards will have variable spacing
            for (int i=0; i<cardCount; i++){
                // Otherwise the cards are spread across the available span minus one card width,
                // so they overlap.
                float x = LayoutUtils.distribute(1f * i, cardCount-1, 2 - r.edgeMargin*2 - r.cardSpacing, -(2 - r.edgeMargin*2 - r.cardSpacing)/2f);
                float y = r.cardHeight/2f + (-r.aspectRatio + r.bottomMargin);
                r.handTargets.get(0).add(new float[]{x, y, 0f});
            }
        }
    }
}
