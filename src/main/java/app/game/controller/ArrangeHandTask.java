/*
 * Animates the human player's chosen card out of the bottom hand (seat 0) and re-lays out the
 * cards left in that hand. The card is moved from seat 0's hand into the renderer's animation
 * lists, and its pose at that moment is stored as the start point. Then the start and target poses
 * of the remaining cards are rebuilt as lists parallel to that hand, so the renderer can move each
 * card between the two.
 */
package app.game.controller;

import app.game.ui.TableRenderer2;
import math.LayoutUtils;

public class ArrangeHandTask implements Runnable{
    public final BoardView owner;
    public final TableRenderer2.PlayingCard token;
    public ArrangeHandTask(BoardView owner, TableRenderer2.PlayingCard token){
        this.owner = owner;
        this.token = token;
    }
    public void run() {
        TableRenderer2 r = owner.renderer;
        TableRenderer2.PlayingCard card = token;
        r.hoveredCard = null;

        // Animation starts now; playedFrom keeps the card's position and angle at that moment.
        r.startTime = System.currentTimeMillis();
        r.highlightOn = false;
        r.playedFrom = new float[]{card.posX, card.posY, card.rotation};
        // The card must leave the hand before the snapshot below, or its pose would stay in
        // currentPos and throw the lists out of step with the hand.
        r.seatCards.get(0).remove(card);
        r.animCards.add(card);
        r.animSeats.add(r.seat);
        r.currentPos.get(0).clear();
        for (TableRenderer2.PlayingCard c : r.seatCards.get(0)){
            r.currentPos.get(0).add(new float[]{c.posX, c.posY, c.rotation});
        }
        r.targetPos.get(0).clear();
        final int cardCount = r.seatCards.get(0).size();
        // Fixed spacing applies only while the cards fit edge to edge in the width 2 minus both
        // margins; with margin 0.1 and cardWidth 0.3 that limit is 6, so up to 5 cards take this
        // branch.
        if( cardCount < (2 - r.margin*2)/r.cardWidth ){ // cards will have fixed spacing
            for (int i=0; i<cardCount; i++){
                // Centres the row on x = 0; with 3 cards of width 0.3, (1-3)/2 = -1 gives x =
                // -0.3, 0 and 0.3.
                final float x = r.cardWidth * (i + (1-cardCount)/2f);
                final float y = r.cardHeight/2f + (-r.aspect + r.topMargin);
                r.targetPos.get(0).add(new float[]{x, y, 0f});
            }
        } else { // cards will have variable spacing
            for (int i=0; i<cardCount; i++){
                // The span handed to distribute is the usable width less one card, with its
                // negative half as the start value.
                float x = LayoutUtils.distribute(1f * i, cardCount-1, 2 - r.margin*2 - r.cardWidth, -(2 - r.margin*2 - r.cardWidth)/2f);
                float y = r.cardHeight/2f + (-r.aspect + r.topMargin);
                r.targetPos.get(0).add(new float[]{x, y, 0f});
            }
        }
    }
}
