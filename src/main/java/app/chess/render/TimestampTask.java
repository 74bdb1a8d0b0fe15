/*
 * Records the current time as the renderer's undo start and sets its animating flag.
 */
package app.chess.render;

public class TimestampTask
implements Runnable {

	public final BoardView presenter;


	public TimestampTask(BoardView presenter) {
		this.presenter = presenter;
	}


	public void run() {
		BoardRenderer renderer = presenter.renderer;
		renderer.undoStartTime = System.currentTimeMillis();
		renderer.animating = true;
	}
}
