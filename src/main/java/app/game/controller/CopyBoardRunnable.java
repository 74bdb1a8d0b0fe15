/*
 * Records the cards the user chose to pass and starts play. The snapshot goes in as seat 0's
 * cards. Seats 0 and 2 are saved with move code 4. A per-seat copy of Bridge.passedCards is then
 * handed to StartGameTask on the GL thread.
 */
package app.game.controller;

import app.game.draw.Bridge;

public class CopyBoardRunnable implements Runnable {
    public final GameController controller;
    public final Bridge.Card[] boardSnapshot;

    public CopyBoardRunnable(GameController controller, Bridge.Card[] boardSnapshot) {
        this.controller = controller;
        this.boardSnapshot = boardSnapshot;
    }
    @Override
    public void run() {
        BoardView view = controller.renderer;
        if (view.completed) return;

        // Only seat 0 supplies cards; seats 1 to 3 are passed in as null.
        Bridge.Card[][] south = new Bridge.Card[][]{boardSnapshot, null, null, null};

        Bridge.passCards(south);

        // Only the user's side is saved here; rotatePlayer saves seats 1 and 3 when that side
        // passes.
        for (int i : new int[]{0, 2}) {
            long li;
            long moveData;
            if (Bridge.passCount == 1) {
                moveData = Bridge.encodeCard(Bridge.passedCards[i][0]);
            } else {
                // two cards packed into one value
                li = Bridge.encodeCard(Bridge.passedCards[i][1]);
                // The second card goes in the high 32 bits and the first in the low bits. For
                // example, codes 3 for [1] and 7 for [0] give (3 << 32) + 7 = 12884901895.
                moveData = (li << 32) + Bridge.encodeCard(Bridge.passedCards[i][0]);

            }
            controller.applyMove(false, i, 4, moveData);
        }

        // hand a copy of the picked cards to the GL thread
        Bridge.Card[][] picked = Bridge.passedCards;
        // Each seat array is cloned and null seats stay null, so later changes to
        // Bridge.passedCards do not reach the GL thread.
        Bridge.Card[][] copy = new Bridge.Card[4][];
        if (picked != null) {
            for (int seat = 0; seat < 4; seat++) {
                if (picked[seat] != null) {
                    copy[seat] = picked[seat].clone();
                }
            }
        }
        view.glView.queueEvent(new StartGameTask(view, copy));
    }
}
