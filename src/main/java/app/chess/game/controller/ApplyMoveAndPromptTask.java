/*
 * Loads a saved position into the board renderer, then asks the player whether to continue that
 * unfinished game. It sets the screen's turn and hands the move data, mode, flags and the three
 * lists to BoardRenderer.loadPosition. It then shades the undo button from
 * GameController.isReady() and queues UnfinishedGameDialogTask on the main-looper handler.
 */
package app.chess.game.controller;

import gl.ColorPalette;

import java.util.List;

public class ApplyMoveAndPromptTask implements Runnable {
    public final GameBoardScreen screen;
    public final int turn;
    public final int[] moveData;
    public final int mode;
    public final List secondList,firstList,thirdList;
    public final int flags;

    public ApplyMoveAndPromptTask(GameBoardScreen screen, int turn, int[] moveData, int mode, List firstList, List secondList, List thirdList, int flags) {
        this.screen = screen;
        this.turn = turn;
        this.moveData = moveData;
        this.mode = mode;
        this.secondList = secondList;
        this.firstList = firstList;
        this.thirdList = thirdList;
        this.flags = flags;
    }

    @Override
    public void run() {
        screen.turn = turn;
        screen.renderer.loadPosition(turn,moveData,mode,firstList,secondList,thirdList,flags);
        screen.renderer.undoButton.color = screen.game.isReady() ? ColorPalette.WHITE : ColorPalette.DIM;
        // Dialogs are built through mainHandler, which is bound to the main looper, so the prompt
        // is queued there rather than shown from whatever thread runs this task.
        screen.mainHandler.post(new UnfinishedGameDialogTask(screen));
    }
}
