/*
 * Hides the round points dialog on the renderer, then posts a NextRoundTask for the same screen to
 * its handler.
 */
package app.game.ui;

public class ReloadBoardTask implements Runnable {
        private final TableView view;

        public ReloadBoardTask(TableView bridgePage) {
        this.view =  bridgePage;
        }

        @Override
        public void run() {
			view. renderer.loadRoundPointsDialog(false);
			view. screen.handler.post(new NextRoundTask(view. screen));
        }
    }
