/*
 * Clears the renderer's hoveredCard on the given TableView and changes nothing else.
 */
package app.game.ui;

class ClearBoardTask implements Runnable {
        private final TableView session;

        public ClearBoardTask(TableView bridgePage) {
           session=bridgePage;
        }

        @Override
        public void run() {
            session.renderer.hoveredCard = null;
        }
    }
