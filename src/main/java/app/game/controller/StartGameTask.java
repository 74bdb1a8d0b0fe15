package app.game.controller;

import app.game.draw.Bridge;
import app.game.draw.Colors;

public class StartGameTask implements Runnable{
    public final BoardView owner;
    public final Bridge.Card[][] board;
    public StartGameTask(BoardView owner, Bridge.Card[][] board){
        this.owner = owner;
        this.board = board;
    }
    /**
     * Re-enables touch, restores the highlight, and resets the pass layout to 0 before placing the
     * board's trick cards.
     */
    public void run(){
        owner.touchHandler.dragging = true;
        owner.renderer.hoveredCard = null;
        owner.renderer.activeTeamColor = Colors.HIGHLIGHT;
        owner.renderer.setPassCount(0);
        owner.renderer.applyPassedCards(board);
        owner.renderer.animCards.clear();
    }
}
