/*
 * Applies a selection index and its set of changed squares to the renderer, then turns user input
 * back on.
 */
package app.chess.render;

import java.util.Set;

public class PositionSetter implements Runnable
{
	public final GameSurfaceController presenter;
	public final int index;
	public final Set changedSquares;

	public PositionSetter(final GameSurfaceController p, final int idx, final Set chs)
	{
		presenter = p;
		index = idx;
		changedSquares = chs;
	}

	@Override
	public void run()
	{
		presenter.renderer.setSelection(index, changedSquares);
		// Re-enable user input once the selection is set.
		presenter.setInputEnabled(true);
	}
}
