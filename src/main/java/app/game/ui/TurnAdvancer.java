/*
 * Moves the turn to the next seat, wrapping from 3 to 0, and decides what that seat does. A seat
 * whose bid is still -1 either gets local input or, if the controller cannot act, receives a bid
 * from Bridge.makeBid. A seat that has already bid ends bidding. The code then enters the passing
 * step (touch mode 2) or starts card play with the seat after the dealer. passAcked is set on
 * every path.
 */
package app.game.ui;

import app.game.draw.Bridge;
import java.util.List;

public class TurnAdvancer implements Runnable {
    
    public final GameController owner;
    
    public TurnAdvancer(GameController controller) {
        this.owner = controller;
    }

    @Override public void run() {
        owner.currentSeat = (owner.currentSeat + 1) % 4;
        if (Bridge.bids[owner.currentSeat] == -1) {
            if (owner.currentSeat == owner.mySeat)
                owner.tableView.setInteractive(true);
            else if (!owner.canAct()) {
			    Bridge.makeBid((owner.dealer + 1) % 4, 
				    owner.currentSeat);
    			owner.tableView.setTrumpSuit(owner.currentSeat);
		    }
	    }
	    else {
            // The loop only ever sets mode 2, when passCount is positive and any seat has
            // blindNil; it never clears it, so a mode that is already 2 stays 2.
            for (int i = 0; i < 4; ++i)
			    if (Bridge.passCount > 0 && Bridge.blindNil[i])
				    owner.tableView.touchHandler.mode = 2;
            if (owner.tableView.touchHandler.mode == 2) {
                owner.gameState = 4;
	            // If the local seat or its partner has blind nil, a ScoreUpdateTask carrying
	            // passCount is queued on the GL view. Otherwise, when the controller cannot act,
	            // the pass is made here with four empty slots and the hands are restored from
	            // Bridge.passedCards.
	            if (Bridge.blindNil[owner.mySeat] || 
		            Bridge.blindNil[(owner.mySeat + 2) % 4])
		            owner.tableView.glView.queueEvent(new ScoreUpdateTask(owner.tableView, Bridge.passCount));
	            else if (!owner.canAct()) {
	                Bridge.passCards(new Bridge.Card[4][]);
		            owner.tableView.restoreHands(Bridge.passedCards);
	            }
	            
            }
    		else {
                owner.gameState = 5;
    			// Play starts with the seat after the dealer, and both Bridge.currentSeat and the
    			// controller's current seat are set to it.
    			Bridge.currentSeat = owner.currentSeat = (owner.dealer + 1) % 4;
    			owner.tableView.touchHandler.mode = 3;
    			owner.tableView.setAnimating(false);
    			if (owner.currentSeat == owner.mySeat) {
    				// The local seat's playable cards go to a ListRefresher on the GL view's
    				// queue, which also enables input. Otherwise, when the controller cannot act,
    				// botPlay(3) chooses a card and trickCards supplies it to playCard.
    				List<Bridge.Card> legals = Bridge.playableCards();
    				owner.tableView.glView.queueEvent(new ListRefresher(owner.tableView, legals));
    			}
    			else if (!owner.canAct())  {
        			Bridge.botPlay(3);
        			owner.tableView.playCard(owner.currentSeat, Bridge.trickCards[owner.currentSeat]);
                }
    		}
		}
	    owner.passAcked = true;
    }
} // end class
