/*
 * Runs after a round's points are shown. If Bridge reports the game over, it clears storage, finds
 * the winner, records the statistics and posts ResultDialog to the main thread. Otherwise it
 * resets the round, moves the dealer on one seat and sets the touch mode. The seat after the new
 * dealer then bids, the user or a bot.
 */
package app.game.controller;

import app.game.draw.Bridge;

public class NextTurnRunnable implements Runnable {
    public final GameController controller;
    public NextTurnRunnable(GameController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        if (Bridge.isGameOver()) {
            // post the final result to the main thread
            BoardView view = controller.renderer;

            view.callback.player.clearTables();
            int winnerSeat = Bridge.compareScores(view.seat);
            // stats
            int[] result = view.callback.helper.recordResult(
                    view.callback.gameType, winnerSeat);
            int total    = result[0];
            int winCount = result[1];
            // The win rate is a rounded percentage, e.g. 3 wins in 8 games gives 300 / 8 = 37.5,
            // which rounds to 38. With total 0, the float division gives NaN and Math.round
            // returns 0.
            int winRate  = Math.round(winCount * 100f / total);

            view.mainHandler.post(new ResultDialog(
                    view, winnerSeat, winCount, total, winRate));
        } else {
            Bridge.passCount = controller.gameMode;

            // Begin next round with the next dealer
            Bridge.resetRound();
            controller.inProgress = false;
            // Dealer 3 becomes (3 + 1) % 4 = 0, and the first seat becomes 1.
            controller.currentPlayer = (controller.currentPlayer + 1) % 4;
            controller.phase = (controller.currentPlayer + 1) % 4;
            Bridge.leadSeat = controller.phase;
            Bridge.currentSeat = controller.phase;
            // switch mode
            if (Bridge.isFarBehind(0)) {
                controller.renderer.touchHandler.mode = 0;
            } else {
                BoardView view = controller.renderer;
                view.touchHandler.mode = 1;
                view.renderer.hoverIndex = -1;
            }
            controller.renderer.restoreState();

            if (controller.phase == 0) {
                controller.renderer.setInteractive(true);
            } else {
                Bridge.makeBid((controller.currentPlayer + 1) % 4, controller.phase);
                controller.renderer.toggleCard(controller.phase);
            }
        }
    }
}
