/*
 * Asks the renderer to mark removable pieces, then sets selectProcessing on the board view.
 */
package app.morris.render;

public class ResetBoardTask implements Runnable {

    public final BoardView host;

    public ResetBoardTask(BoardView host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.rend.markRemovablePieces();
        host.selectProcessing = true;
    }
}
