package app.game.ui;

public class ResetTask3 implements Runnable {
    public final GameBoardView owner;
    public ResetTask3(GameBoardView view) { this.owner = view; }
    
    /**
     * Round points are rebuilt with false before the next round starts.
     */
    @Override public void run() {
        this.owner.renderer.buildRoundPoints(false);
        this.owner.controller.startNextRound();
    }
}// end class
