/*
 * Builds a texture from the given text and places it near the top of the view, then moves a second
 * sprite to sit just right of it.
 */
package app.chess.render;

import gl.Sprite;
import math.LayoutUtils;

public class TextAnimator implements Runnable
{
	public final BoardView owner;
	public final String text;

	public TextAnimator(final BoardView v, final String t)
	{
		owner = v;
		text = t;
	}

	@Override
	public void run()
	{
		BoardRenderer renderer = owner.renderer;
		Sprite texture = renderer.loadTextTexture(text, -1, 0, 1, 0.2f, 20f);

		renderer.lastMoveFrom = new BoardRenderer.Sprite(texture,
			new float[]{
				-BoardRenderer.blackKing.width / 2.0f, renderer.aspectRatio - 0.1f
			},
			new float[]{1, 1});

		// The x offset comes from the text's width and the first sprite's x; y sits 0.015 above
		// it.
		renderer.lastMoveTo.position = new float[]
			{
				BoardRenderer.blackKing.width / 2.0f +
					LayoutUtils.offsetAfter(texture.width, 2.0f,
						renderer.lastMoveFrom.position[0], 0.02f),
				renderer.lastMoveFrom.position[1] + 0.015f
			};
	}
}
