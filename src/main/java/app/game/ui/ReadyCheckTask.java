/*
 * Waits until the table view's renderer exists and is ready, reposting itself every 10 ms through
 * the controller's handler until then. It then loads the deal from the message: card counts from
 * bidGrid, hands decoded from tricks, and the dealer from winner. It sets touch mode and restores
 * the board. Input is enabled only when the local seat acts first, and bidAcked is set last.
 */
package app.game.ui;

import app.game.draw.Bridge;

public class ReadyCheckTask implements Runnable {
    
    public final GameController owner;
    public final GameState message;
    
    public ReadyCheckTask(GameController controller, GameState message) {
        this.owner = controller; this.message = message;
    }
    
    @Override public void run() {
        TableView tableView = this.owner.tableView;
        if (tableView.renderer != null && tableView.renderer.ready) {
            owner.gameState = 3;
            Bridge.cardCounts = message.bidGrid;
            Bridge.hands = Bridge.decodeAll(message.tricks);
            // The seat after the dealer leads. For example, dealer 3 gives current seat (3 + 1) %
            // 4 = 0, which is also copied into Bridge.leadSeat and Bridge.currentSeat.
            owner.dealer = message.winner; owner.currentSeat = (owner.dealer + 1) % 4;
    		Bridge.leadSeat = Bridge.currentSeat = owner.currentSeat; 
    		// Touch mode is 0 when Bridge.isFarBehind holds for the local seat. Otherwise it is 1
    		// and the hover index is cleared.
    		if (Bridge.isFarBehind(owner.mySeat))
    			owner.tableView.touchHandler.mode = 0;
		    else {
			    tableView.touchHandler.mode = 1;
			    tableView.renderer.hoverIndex = -1;
    	    }
    		owner.tableView.restoreBoard();
    		if (owner.currentSeat == owner.mySeat)
    			owner.tableView.setInteractive(true);
            owner.bidAcked = true;
        }
        else
            owner.handler.postDelayed(this, 10);
	}
} // end class
