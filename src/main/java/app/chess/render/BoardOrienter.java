/*
 * Switches the board to a given viewing side: it records the side on the controller and swaps the
 * board texture when the side changes. It then empties all selection, hint, piece and capture
 * state and rebuilds both piece lists from a 64-entry square array. Highlight, hint marker and
 * undo button are reset last so they match the rebuilt board.
 */
package app.chess.render;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import app.tables.BoardGeometry;
import gl.ColorPalette;

import java.io.IOException;
import java.io.InputStream;

public class BoardOrienter implements Runnable
{
	public final GameSurfaceController presenter;
	public final int orientation;
	/**
	 * One piece code per square, indices 0 to 63; zero means an empty square.
	 */
	public final int[] squares;

	public BoardOrienter(final GameSurfaceController p, final int o, final int[] ss)
	{
		presenter = p;
		orientation = o;
		squares = ss;
	}

	@Override
	public void run()
	{
		presenter.side = orientation;
		ChessRenderer renderer = presenter.renderer;
		int[] squares = this.squares;

		// The texture is reloaded only on an actual change; the GLES20 calls need the GL context,
		// so this must run on the GL thread.
		if (renderer.playerSide != orientation)
		{
			renderer.playerSide = orientation;
			AssetManager asset = renderer.activity.getAssets();
			try
			{
				InputStream is = asset.open(orientation == 0 ? "chess/board-white-view.jpg"
					                                         : "chess/board-black-view.jpg");
				int oldSlot = renderer.boardSprite.sprite.textureId;
				try { renderer.boardSprite.sprite = renderer.loadBoardTexture(is); } finally { is.close(); }
				// The old texture is deleted only after the new one has loaded, and its slot is
				// then marked free for reuse; if opening or loading throws, neither step runs.
				GLES20.glDeleteTextures(1, renderer.textureIds, oldSlot);
				renderer.slotFree[oldSlot] = true;
			}
			catch (IOException e)
			{
				// The asset could not be read; the current board texture is kept.
			}
		}

		renderer.hintMoves.clear();
		renderer.selectedIndex = -1;
		renderer.highlightedSprites.clear();
		renderer.whitePieces.clear();
		renderer.blackPieces.clear();

		// Clear existing captures as well.
		renderer.blackCaptured.clear();
		renderer.whiteCaptured.clear();
		renderer.topCapture.sprite = orientation == 0 ? ChessRenderer.whiteKing
			                                           : ChessRenderer.blackKing;
		renderer.bottomCapture.sprite = orientation == 0 ? ChessRenderer.blackKing
			                                              : ChessRenderer.whiteKing;

		float[] scale = new float[]{1, 1};

		for (int i = 0; i < 64; i++)
		{
			// Check the square contents and render the piece sprites.
			int p = squares[i];
			if (p == 0)
				continue;

			// The bits above the piece type give the piece's side.
			int side = p >>> 3;

			// The list a piece joins depends on both its side and the orientation, so the two
			// lists swap roles when the board is flipped.
			if (side == 0)
			{
				if (orientation == 0)
				{
					renderer.whitePieces.add(new ChessRenderer.Sprite(
						renderer.textureForCode(p),
						BoardGeometry.squareCenter(i, 0), scale));
				}
				else
				{
					renderer.blackPieces.add(new ChessRenderer.Sprite(
						renderer.textureForCode(p),
						BoardGeometry.squareCenter(i, 1), scale));
				}
			}
			else if (side == 1)
			{
				if (orientation == 0)
				{
					renderer.blackPieces.add(new ChessRenderer.Sprite(
						renderer.textureForCode(p),
						BoardGeometry.squareCenter(i, 0), scale));
				}
				else
				{
					renderer.whitePieces.add(new ChessRenderer.Sprite(
						renderer.textureForCode(p),
						BoardGeometry.squareCenter(i, 1), scale));
				}
			}
		}

		renderer.updateHighlight(0);
		renderer.updateHintMarker(false);
		presenter.renderer.undoButton.color = ColorPalette.DIM;
	}
}
