/*
 * Passes scoreDelta to the renderer's setPassCount and makes the board interactive only when it is
 * positive; zero or negative leaves interactivity as it was.
 */
package app.game.ui;

class ScoreUpdateTask2 implements Runnable {
        private final GameBoardView host;
        private final int scoreDelta;
        ScoreUpdateTask2(GameBoardView host,int scoreDelta) {
            this.host = host;
            this.scoreDelta=scoreDelta;
        }
        @Override
        public void run() {
    
            host.renderer.setPassCount(scoreDelta);
            if (scoreDelta > 0)
                host.setInteractive(true);
        }
    }
