/*
 * Asks the renderer to mark removable pieces and re-enables board selection by setting dragging;
 * unlike setTouchEnabled, it leaves showCursor unchanged.
 */
package app.chess.ui.board;

public class ResumeTask implements Runnable {

    public final BoardController board;

    public ResumeTask(BoardController board) {
        this.board = board;
    }

    @Override
    public void run() {
        MorrisRenderer r = board.renderer;

        r.markRemovable();
        board.dragging = true;
    }
}
