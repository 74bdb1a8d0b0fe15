package app.game.controller;

public class SetLevelTask implements Runnable{
    public final BoardView owner;
    public final int level;
    public SetLevelTask(BoardView owner, int level){
        this.owner = owner;
        this.level = level;
    }
    public void run() {
        owner.renderer.setPassCount(level);
        // Any level above 0 also turns input on, to pick the cards to pass; 0 or below leaves it as it is.
        if( level > 0) {
            owner.setInteractive(true);
        }
    }
}
