/*
 * Hides the round dialog through loadRoundDialog(false, false), then sets the screen's dealAcked
 * flag to true, in that order.
 */
package app.game.ui;

class ResetGameTask implements Runnable {
        private final TableView session;

        public ResetGameTask(TableView bridgePage) {
           session=bridgePage;
        }

        @Override
        public void run() {
			
       	   session.renderer.loadRoundDialog(
                    false, false);

            session.screen.dealAcked=true;
        }
    }
