/*
 * Runnable that, when run, clears the renderer's selection, rebuilds it with the stored redraw and
 * animate flags, and requests a render only when redraw is true.
 */
package app.game.board.anim;

public class BoardRefreshTask implements Runnable {
    public final BoardController owner;
    public final boolean redraw;
    public final boolean animate;

    public BoardRefreshTask(BoardController owner_, boolean redraw_, boolean animate_) {
        owner = owner_;
        redraw = redraw_;
        animate = animate_;
    }

    @Override
    public void run() {
        owner.renderer.clearSelection();
        owner.renderer.rebuild(redraw, animate);
        if(redraw){ owner.requestRender(true); }
    }
}
