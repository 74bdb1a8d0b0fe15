/*
 * Loads a saved board into the renderer for replay, first clearing the hover and afterwards
 * dropping any card animations still running.
 */
package app.game.controller;

import app.game.draw.Bridge;

public class LoadBoardTask implements Runnable{
    public final BoardView owner;
    public final Bridge.Card[][] board;
    public LoadBoardTask(BoardView owner, Bridge.Card[][] board){
        this.owner = owner;
        this.board = board;
    }
    public void run() {
        owner.replaying = true;
        owner.renderer.hoveredCard = null;
        owner.renderer.applyPassedCards(board);
        owner.renderer.animCards.clear();
    }
}
