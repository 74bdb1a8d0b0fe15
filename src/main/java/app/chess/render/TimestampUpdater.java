/*
 * Records the current time as the effect start and sets the renderer's undoAnimating flag.
 */
package app.chess.render;

public class TimestampUpdater implements Runnable
{
	public final GameSurfaceController presenter;

	public TimestampUpdater(final GameSurfaceController p)
	{
		presenter = p;
	}

	@Override
	public void run()
	{
		ChessRenderer renderer = presenter.renderer;

		renderer.effectStartTime = System.currentTimeMillis();
		renderer.undoAnimating = true;
	}
}
