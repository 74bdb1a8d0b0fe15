/*
 * Replaces the playerBanner text with a new label and moves helpButton so it stays placed after
 * the banner along x, at the banner's y. It rebuilds the banner with the same size, colour and
 * placement values that setupBoard uses for it.
 */
package app.morris.render;

import android.graphics.Typeface;

import gl.ColorPalette;
import gl.Sprite;
import math.LayoutUtils;

public class WinLabelUpdater implements Runnable
{
	public final GameScreen owner;
	public final String text;

	public WinLabelUpdater(GameScreen owner, String text)
	{
		this.owner = owner;
		this.text = text;
	}

	public void run()
	{
		Sprite sprite = owner.renderer.loadBitmapSprite(text, -1, Typeface.NORMAL, 1.0f,  0.2f, 20.0f);
		owner.renderer.playerBanner = new BoardRenderer.Sprite(sprite,
			new float[]{-owner.renderer.blackPieceTexture.width / 2,
				owner.renderer.aspectRatio - 0.1f}, ColorPalette.WHITE);
		owner.renderer.helpButton.position = new float[]{LayoutUtils.offsetAfter(sprite.width, 2.0f,
			owner.renderer.playerBanner.position[0], 0.02f)
			+ owner.renderer.blackPieceTexture.width / 2,
			owner.renderer.playerBanner.position[1]};
	}
}
