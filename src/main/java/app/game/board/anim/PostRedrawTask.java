/*
 * Runnable that rebuilds the renderer with redraw and animate both false, then posts a
 * HostUpdateTask for the owner's host to that host's handler.
 */
package app.game.board.anim;

public class PostRedrawTask implements Runnable {
    public final BoardController owner;

    public PostRedrawTask(BoardController owner_) {
        owner = owner_;
    }

    @Override
    public void run() {
        owner.renderer.rebuild(false, false);
        BoardHost host = owner.host;
        host.handler.post(new HostUpdateTask(host));
    }
}
