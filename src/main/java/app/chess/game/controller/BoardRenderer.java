/*
 * Draws a chess board with OpenGL ES 2.0 and animates moves on it. The GLSurfaceView thread calls
 * onSurfaceCreated to build the two shader programs, then onSurfaceChanged to load every sprite
 * into one of 32 texture slots and lay out the board, names, kings and undo button, then
 * onDrawFrame for each frame. Game code sets what is drawn through loadPosition, setHighlights and
 * animateMove. onDrawFrame reads those lists and moves animated pieces; when a move ends, it
 * settles captures, promotions and highlights and posts follow-up tasks to the game's handler.
 * Pieces of the colour named by side live in upperPieces and the others in lowerPieces, and piece
 * kinds are told apart by comparing sprite references.
 */
package app.chess.game.controller;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import app.tables.BoardGeometry;
import app.tables.ChessRules;
import app.tables.DrawBatch;

import com.altelix.bomg.ThisApp;

import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * All render state sits in public fields that the screen and game controller read and write
 * directly.
 */
public class BoardRenderer
implements GLSurfaceView.Renderer
{
	public GameBoardScreen view;
	public Activity activity;

	public String[] playerNames;

	public int screenWidth, screenHeight;
	/**
	 * Height over width of the screen; the projection spans -aspect..aspect vertically and -1..1
	 * horizontally, so one unit has the same length on both axes.
	 */
	public float aspect;
	/**
	 * 0 or 1. It chooses the board image, which colour goes into upperPieces (white for 0, black
	 * for 1, see loadPosition) and, through BoardGeometry, where each square is drawn.
	 */
	public int side;

	public final float[] viewMatrix = new float[16];
	/**
	 * Scratch matrix rebuilt from projectionMatrix before each draw call, so no translation or
	 * scale carries over from one item to the next.
	 */
	public final float[] mvpMatrix = new float[16];
	public final float[] projectionMatrix = new float[16];

	/**
	 * Program and location handles are valid only in the current GL context; onSurfaceCreated
	 * looks them up again for every new context.
	 */
	public int textureProgram, colorProgram;
	public int textureUnitLocation, textureMatrixLocation, colorMatrixLocation;
	public int positionLocation, colorUniform, texCoordLocation, colorPositionLocation, colorAttribLocation, textureColorUniform;

	/**
	 * Single items drawn on every frame; they stay null until onSurfaceChanged has loaded the
	 * assets.
	 */
	public Piece playerOneName, playerTwoName, board, undoButton, ownKing, opponentKing;

	/**
	 * Pieces moving forward. onDrawFrame skips them in the resting loops and draws them at their
	 * interpolated place; when time runs out it settles the move, and entry 0 is treated as the
	 * mover.
	 */
	public List<Piece> animatingPieces = new ArrayList<Piece>();
	/**
	 * Pieces that animateMove sends back from the to square to the from square; finishing them
	 * removes the head of the game's moveHistory and may start the next entry.
	 */
	public List<Piece> capturingPieces = new ArrayList<Piece>();
	
	/**
	 * Colour given by side: white when side is 0, black when it is 1, as loadPosition fills it.
	 */
	public List<Piece> upperPieces = new ArrayList<Piece>();
	/**
	 * Captured row laid out from BoardGeometry.cornerLow at 0.6 scale; every add or remove
	 * rebuilds the whole row so the pieces stay packed and sorted.
	 */
	public List<Piece> capturedWhite = new ArrayList<Piece>();

	/**
	 * Each of these is drawn over a hover shadow on its square; setHighlights, animateMove and
	 * loadPosition all empty the list.
	 */
	public List<Piece> fadingPieces = new ArrayList<Piece>();

	public List<Piece> lowerPieces = new ArrayList<Piece>();
	/**
	 * Captured row laid out from BoardGeometry.cornerHigh, rebuilt on every change like
	 * capturedWhite.
	 */
	public List<Piece> capturedBlack = new ArrayList<Piece>();
	
	/**
	 * Selection, target and hover batches are drawn translated to a square centre.
	 * lastMoveHighlight and legalMoveHighlight already hold board positions, are drawn with the
	 * bare projection and are null when hidden.
	 */
	public DrawBatch
	selectionHighlight = GlUtil.createSelectionBatch(),
	targetHighlights = GlUtil.createTargetBatch(),
	hoverHighlight = GlUtil.createHoverBatch(),
	lastMoveHighlight,
	legalMoveHighlight
	;
	
	/**
	 * Slot i is free while freeTextureSlots[i] is true, and textureIds[i] holds the GL texture
	 * name loaded into it; a Sprite stores only the slot index, so the same sprite can point at a
	 * texture reloaded into its slot.
	 */
	public boolean freeTextureSlots[] = new boolean[32];
	public int textureIds[] = new int[32];
	
	/**
	 * Shared by every Piece. textureValue, removeCapturedBlack/White and the promotion code
	 * compare these by reference, so a reload must keep the same objects.
	 */
	public static Sprite
	whitePawn,
	whiteKnight,
	whiteBishop,
	whiteRook,
	whiteQueen,
	whiteKing,
	blackPawn,
	blackKnight,
	blackBishop,
	blackRook,
	blackQueen,
	blackKing
	;
	
	/**
	 * pieceSize is the side of the undo button quad and the corner margin for the button and the
	 * waiting ring. A null selectionOffset hides the selection mark; indicatorOffset is set in
	 * onSurfaceChanged before the first frame reads it.
	 */
	public float
	pieceSize = 0.25f,
	selectionOffset[],
	indicatorOffset[]
	;
	
	/**
	 * ARGB value; onSurfaceCreated turns it into four floats and hands them to program creation.
	 */
	public int
	clearColor = 0xff11887b
	;
	
	/**
	 * Outer radius of the waiting ring; the inner edge is at 0.85 of it, so with 0.125 the band
	 * runs from 0.10625 to 0.125.
	 */
	public float
	ringRadius = 0.125f
	;
	
	/**
	 * False until onSurfaceChanged has loaded the assets in the current context; onSurfaceCreated
	 * resets it for each new context.
	 */
	public boolean initialized = false;
	/** The textures are loaded again for a new GL context, with the game already under way. */
	public boolean reloading;
	/**
	 * The waiting ring is drawn while this is true.
	 */
	public boolean showIndicator = true;

	public BoardRenderer(Activity activity, GameBoardScreen view, String playerNames[], int side)
	{
		super();
		this.activity = activity;
		this.view = view;
		this.playerNames = playerNames;
		this.side = side;
		
		// Requires the application context to be ThisApp, as the pixel size comes from its
		// screenSize array.
		int dim[] = ((ThisApp) (activity.getApplicationContext())).screenSize;
		screenWidth = dim[0];
		screenHeight = dim[1];
		// Example: 1080 by 1920 pixels gives aspect 1.7778, so y runs from -1.7778 to 1.7778 while
		// x runs from -1 to 1.
		aspect = (float) screenHeight / (float) screenWidth;

		// Near and far at -1 and 1 keep every quad, all at z 0, inside the view volume.
		Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -aspect, aspect, -1f, 1f);
		Matrix.setIdentityM(viewMatrix, 0);
	}

	/**
	 * Encoded move of the running animation: bits 0-5 hold the to square, bits 6-11 the from
	 * square, and bits 14-15 (mask 0xc000) the mode, tested against 16384, 32768 and 49152. 0
	 * means no move for updateLastMove.
	 */
	public int pendingMove = 0;
	/**
	 * animStartTime is in milliseconds from System.currentTimeMillis. animDuration stays 500 until
	 * animateMove sets it from the move's distance.
	 */
	public long animStartTime, animDuration = 500;

	/**
	 * targetOffsets holds the centres of the target squares set by setHighlights. highlightList
	 * and selectedSquare feed updateLegalMoves, and -1 means no square is selected.
	 */
	public List<float[]> targetOffsets = new ArrayList<float[]>();
	public List<Integer> highlightList = new ArrayList<Integer>();
	public int selectedSquare = -1;

	/**
	 * Ranks a sprite by reference: pawn 1, knight 3, bishop 4, rook 5, queen 10. Kings or any
	 * other sprite get -1, so kings sort last in the captured rows.
	 */
	public static int textureValue(Sprite texture)
	{
		if(texture == whitePawn || texture == blackPawn) return 1;
		if(texture == whiteKnight || texture == blackKnight) return 3;
		if(texture == whiteBishop || texture == blackBishop) return 4;
		if(texture == whiteRook || texture == blackRook) return 5;
		if(texture == whiteQueen || texture == blackQueen) return 10;
		return -1;
	}
	
	/**
	 * The same ranking for piece codes, where 1-6 and 9-14 are the white and black forms of the
	 * same kinds (see textureForCode). Codes 6, 14, 0 and all others give -1.
	 */
	public static int codeValue(int code)
	{
		if(code == 1 || code == 9) return 1;
		if(code == 2 || code == 10) return 3;
		if(code == 3 || code == 11) return 4;
		if(code == 4 || code == 12) return 5;
		if(code == 5 || code == 13) return 10;
		return -1;
	}
	
	/**
	 * Adds the piece, sorts the row with the highest value first, then rebuilds it as fresh Piece
	 * objects at 0.6 scale from cornerHigh. Only the sprite of each piece is carried over, and
	 * each value is recomputed from it.
	 */
	public void addCapturedBlack(Piece captured)
	{
		capturedBlack.add(captured);
		
		Collections.sort(capturedBlack, byRank);
		
		List<Piece> reformed = new ArrayList<Piece>();
		
		float scale[] = new float[]{0.6f, 0.6f};
		
		float offsetX = BoardGeometry.cornerHigh[0],
				offsetY = BoardGeometry.cornerHigh[1];

		for(Piece p : capturedBlack)
		{
			// Each x comes from the running offset and the piece's 0.6-scaled width on a screen 2
			// units wide; advance then moves the offset past the piece plus a 0.01 gap, so wider
			// pieces push later ones further along.
			float width = LayoutUtils.placeAfter(p.texture.width, 2f, 0.6f, offsetX);

			reformed.add(new Piece(p.texture, new float[]{width, offsetY}, scale));

			offsetX = LayoutUtils.advance(p.texture.width, 2f, 0.6f, 0.01f, width);
		}

		capturedBlack = reformed;
	}
	
	/**
	 * Same steps as addCapturedBlack for the row that starts at cornerLow.
	 */
	public void addCapturedWhite(Piece captured)
	{
		capturedWhite.add(captured);
		
		Collections.sort(capturedWhite, byRank);
		
		List<Piece> reformed = new ArrayList<Piece>();
		
		float scale[] = new float[]{0.6f, 0.6f};
		
		float offsetX = BoardGeometry.cornerLow[0],
				offsetY = BoardGeometry.cornerLow[1];
	
		for(Piece p : capturedWhite)
		{
			float width = LayoutUtils.placeAfter(p.texture.width, 2f, 0.6f, offsetX);
	
			reformed.add(new Piece(p.texture, new float[]{width, offsetY}, scale));
	
			offsetX = LayoutUtils.advance(p.texture.width, 2f, 0.6f, 0.01f, width);
		}
	
		capturedWhite = reformed;
	}

	/**
	 * Builds a quad sized from the image's proportions and the factors, uploads the image into a
	 * newly taken slot and recycles the bitmap, which cannot be used after this call.
	 */
	public final Sprite loadPieceTexture(InputStream image, float maxWidthFactor, float maxHeightFactor, float yAlignment)
	{
		Sprite sprite = new Sprite();
		
		// inScaled false keeps the asset's own pixel size, whatever the screen density.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeStream(image, null, options);
		
		// the bitmap side ratio is taken as a whole number
		float width, height;
		// Example: a 300 by 200 image gives 300 / 200 = 1 in int division, so width is 0.25 *
		// maxWidthFactor and height is 0.25 * maxHeightFactor; a 400 by 200 image gives 2, which
		// doubles the width.
		if(bitmap.getWidth() > bitmap.getHeight())
		{
			height = maxHeightFactor * 0.25f;
			width = (bitmap.getWidth() / bitmap.getHeight()) * 0.25f * maxWidthFactor;
		}
		else
		{
			width = maxWidthFactor * 0.25f;
			height = maxHeightFactor * ((bitmap.getHeight() / bitmap.getWidth()) * 0.25f);
		}
		
		// Six vertices of x, y, u, v make two triangles. v is 1 on the bottom edge and 0 on the
		// top, matching bitmap rows uploaded top first. yAlignment shifts the whole quad
		// vertically.
		final float[] squareVertices = new float[]{
				-width/ 2f, -height / 2f + yAlignment, 0f, 1f,
					width / 2f,  -height / 2f + yAlignment, 1f, 1f, //	(right, bottom)(1,1)
					width / 2f, height / 2f + yAlignment, 1f, 0f,
					-width/ 2f, -height / 2f + yAlignment, 0f, 1f,
					width / 2f, height / 2f + yAlignment, 1f, 0f,
					-width/ 2f,  height / 2f + yAlignment, 0f, 0f
				};
		
		// Four bytes per float; GL reads vertex data from a direct buffer.
		FloatBuffer vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(squareVertices.length * 4), squareVertices);
	
		sprite.width = width;
		sprite.height = height;
		sprite.vertices = vertices;
		sprite.textureId = allocTextureSlot();
	
		textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
		bitmap.recycle();
		
		return sprite;
	}

	/**
	 * Quad from -1 to 1 on both axes: the board is a square as wide as the screen, centred at the
	 * origin.
	 */
	public final Sprite loadBoardTexture(InputStream image)
	{
		Sprite s = new Sprite();

		final BitmapFactory.Options options0 = new BitmapFactory.Options();
		options0.inScaled = false;

		Bitmap bitmap = BitmapFactory.decodeStream(image, null, options0);

		final float[] squareVertices = new float[]{
				-1f, -1f, 0f, 1f,
				1f, -1f, 1f, 1f, //	(right, bottom)(1,1)
				1f, 1f, 1f, 0f,
				-1f, -1f, 0f, 1f,
				1f, 1f, 1f, 0f,
				-1f, 1f, 0f, 0f
			};
		FloatBuffer vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(squareVertices.length * 4), squareVertices);

		s.vertices = vertices;
		s.textureId = allocTextureSlot();

		textureIds[s.textureId] = TextureLoader.loadTexture(bitmap, s.textureId);
		bitmap.recycle();

		return s;
	}
	
	/**
	 * Square quad of side pieceSize, whatever the image's proportions; with 0.25 it covers one
	 * eighth of the screen width.
	 */
	public final Sprite loadButtonTexture(InputStream image)
	{
		Sprite s = new Sprite();

		final BitmapFactory.Options options0 = new BitmapFactory.Options();
		options0.inScaled = false;

		Bitmap bitmap = BitmapFactory.decodeStream(image, null, options0);

		final float[] squareVertices = new float[]{
				-pieceSize/ 2f, -pieceSize / 2f, 0f, 1f,
				pieceSize / 2f,  -pieceSize / 2f, 1f, 1f, //	(right, bottom)(1,1)
				pieceSize / 2f, pieceSize / 2f, 1f, 0f,
				-pieceSize/ 2f, -pieceSize / 2f, 0f, 1f,
				pieceSize / 2f, pieceSize / 2f, 1f, 0f,
				-pieceSize/ 2f,  pieceSize / 2f, 0f, 0f
			};
		FloatBuffer vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(squareVertices.length * 4), squareVertices);

		s.height = s.width = pieceSize;
		s.vertices = vertices;
		s.textureId = allocTextureSlot();

		textureIds[s.textureId] = TextureLoader.loadTexture(bitmap, s.textureId);
		bitmap.recycle();

		return s;
	}
	
	/**
	 * Returns the lowest free slot and marks it taken, or -1 when none of the 32 is free. Because
	 * the search starts at 0, loading the same assets in the same order after all slots are freed
	 * gives each one its earlier slot; the reload in onSurfaceChanged relies on this.
	 */
	public final int allocTextureSlot()
	{
		for(int i = 0; i < freeTextureSlots.length; i++)
		{
			if(freeTextureSlots[i]) { freeTextureSlots[i] = false; return i; }
		}
		
		return -1;
	}
	
	/**
	 * The stream is closed even when decoding throws.
	 */
	private Sprite loadPieceAsset(AssetManager assetMgr, String path, float maxWidthFactor, float maxHeightFactor, float yAlignment) throws IOException
	{
		InputStream image = assetMgr.open(path);
		try
		{
			return loadPieceTexture(image, maxWidthFactor, maxHeightFactor, yAlignment);
		}
		finally
		{
			image.close();
		}
	}
	
	/**
	 * Codes 7, 8, 15 and any other value return null.
	 */
	public final Sprite textureForCode(int code)
	{
		switch(code)
		{
		case 1: return whitePawn;
		case 2: return whiteKnight;
		case 3: return whiteBishop;
		case 4: return whiteRook;
		case 5: return whiteQueen;
		case 6: return whiteKing;
		case 9: return blackPawn;
		case 10: return blackKnight;
		case 11: return blackBishop;
		case 12: return blackRook;
		case 13: return blackQueen;
		case 14: return blackKing;
		}
		
		return null;
	}
	
	/**
	 * Finds a piece by where it is drawn: each piece's current position is turned back into a
	 * square for the current side. A piece in mid-animation therefore matches the square under its
	 * interpolated spot. Returns the first match, or null.
	 */
	public final Piece findLowerPieceAt(int square)
	{
		for(Piece piece : lowerPieces)
		{
			if(BoardGeometry.toSquare(piece.position, side) == square) return piece;
		}
		return null;
	}
	
	public final Piece findUpperPieceAt(int square)
	{
		for(Piece piece : upperPieces)
		{
			if(BoardGeometry.toSquare(piece.position, side) == square) return piece;
		}
		return null;
	}
	
	/**
	 * Example: with screenWidth 1080, widthFactor 1 and heightFactor 0.18, the text may be up to
	 * 540 by 97.2 pixels. A larger bitmap has both sides divided by the factor from fitWidth and
	 * fitHeight, which keeps its proportions.
	 */
	public final Sprite loadNameTexture(String name, int textColor, int bgColor, float widthFactor, float heightFactor, float textSize)
	{
		Bitmap nameBitmap = GlUtil.createTextBitmap(name, textSize, textColor, bgColor, Bitmap.Config.ARGB_8888, screenWidth);
		
		if(nameBitmap.getWidth() > (screenWidth * widthFactor) / 2f || nameBitmap.getHeight() > (screenWidth * heightFactor) / 2f)
		{
			float scale = LayoutUtils.fitHeight(heightFactor, screenWidth, 2f, nameBitmap.getHeight(),
					LayoutUtils.fitWidth(widthFactor, screenWidth, 2f, nameBitmap.getWidth()));
			
			nameBitmap = Bitmap.createScaledBitmap(nameBitmap, (int) (nameBitmap.getWidth() / scale),
					(int) (nameBitmap.getHeight() / scale), true);
		}
		
		Sprite sprite = new Sprite();
		GlUtil.fitSprite(sprite, nameBitmap, screenWidth, screenWidth);

		sprite.textureId = allocTextureSlot();
		textureIds[sprite.textureId] = TextureLoader.loadTexture(nameBitmap, sprite.textureId);
		
		return sprite;
	}

	/**
	 * Translating before scaling makes the scale act around the piece centre, so a 0.6 or 0.8
	 * scale does not move the piece. u_Color multiplies the texel, which is how the undo button is
	 * dimmed. Each call selects textureProgram again, so it can follow any colour-program draw.
	 */
	public final void drawPiece(Piece piece)
	{
		FloatBuffer vertices0 = piece.texture.vertices;
		int texId0 = piece.texture.textureId;

		GLES20.glUseProgram(textureProgram);

		Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, piece.position[0], piece.position[1], 0f);
		Matrix.scaleM(mvpMatrix, 0, piece.scale[0], piece.scale[1], 1f);


		GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, mvpMatrix, 0);
		GlUtil.bindVertexAttributes(vertices0, positionLocation, texCoordLocation);
		TextureLoader.bindTexture(textureUnitLocation, textureIds, texId0);
		GLES20.glUniform4fv(textureColorUniform, 1, piece.color, 0);
		
		// Six vertices, matching the two-triangle quads built by the load methods.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
	
	/**
	 * Removes the first captured piece whose sprite is the one for the code, compared by
	 * reference, then rebuilds the row as addCapturedBlack does. If nothing matches, removed stays
	 * null and remove(null) leaves the list unchanged.
	 */
	public void removeCapturedBlack(int pieceCode)
	{
		Sprite texture = textureForCode(pieceCode);

		Piece removed = null;
		for(Piece piece : capturedBlack)
		{
			if(piece.texture == texture)
			{
				removed = piece;
				break;
			}
		}
		capturedBlack.remove(removed);

		List<Piece> reformed = new ArrayList<Piece>();

		float scale[] = new float[]{0.6f, 0.6f};
		float offsetX = BoardGeometry.cornerHigh[0],
				offsetY = BoardGeometry.cornerHigh[1];

		for(Piece piece : capturedBlack)
		{
			float width = LayoutUtils.placeAfter(piece.texture.width, 2f, 0.6f, offsetX);

			reformed.add(new Piece(piece.texture, new float[]{width, offsetY}, scale));

			offsetX = LayoutUtils.advance(piece.texture.width, 2f, 0.6f, 0.01f, width);
		}

		capturedBlack = reformed;
	}

	/**
	 * Mirror of removeCapturedBlack for the row that starts at cornerLow.
	 */
	public void removeCapturedWhite(int pieceCode)
	{
		Sprite texture = textureForCode(pieceCode);
		Piece removed = null;

		for(Piece piece : capturedWhite)
		{
			if(piece.texture == texture)
			{
				removed = piece;
				break;
			}
		}

		capturedWhite.remove(removed);

		List<Piece> reformed = new ArrayList<Piece>();

		float scale[] = new float[]{0.6f, 0.6f};
		float offsetX = BoardGeometry.cornerLow[0],
				offsetY = BoardGeometry.cornerLow[1];

		for(Piece piece : capturedWhite)
		{
			float width = LayoutUtils.placeAfter(piece.texture.width, 2f, 0.6f, offsetX);

			reformed.add(new Piece(piece.texture, new float[]{width, offsetY}, scale));

			offsetX = LayoutUtils.advance(piece.texture.width, 2f, 0.6f, 0.01f, width);
		}

		capturedWhite = reformed;
	}

	/**
	 * Paints back to front: waiting ring, board, fixed sprites, square marks, resting pieces,
	 * fading pieces, moving pieces, and the captured rows last. Each later item covers the earlier
	 * ones where they overlap.
	 */
	@Override
	public void onDrawFrame(GL10 glUnused)
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		// One timestamp serves both ring angles, so they come from the same instant.
		long mCurrentTime = System.currentTimeMillis();

		if(showIndicator)
		{
		GLES20.glUseProgram(colorProgram);

		Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, indicatorOffset[0], indicatorOffset[1], 0f);

		GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, mvpMatrix, 0);
		GLES20.glUniform4fv(colorUniform, 1, ColorPalette.WHITE, 0);
		
		float precision = 40f;

		// eased rotation of the waiting ring, the second angle runs 562 ms ahead
		double animAngle = (mCurrentTime - Math.cos(mCurrentTime * 2L * 3.141592653589793d / 1500d) * 238.73241463784302d)
		                * 1.8d * 3.141592653589793d / 1500d;
		long nextTime = mCurrentTime + 562L;
		double angleStep = (nextTime - Math.cos(nextTime * 2L * 3.141592653589793d / 1500d) * 238.73241463784302d)
		                * 1.8d * 3.141592653589793d / 1500d - animAngle;
		
		// 40 segments of 6 vertices make the 240 vertices drawn below; the array is sized 240 * 6
		// floats and is rebuilt every frame.
		float roundVertices[] = new float[240 * 6];
		
		int index = 0;
		
		for(int i = 0; i < precision; i++)
		{
			// Each segment's start and end angles come from its index out of precision, together
			// with animAngle and angleStep, so the drawn arc follows the gap between the two eased
			// angles.
			double startAngle = LayoutUtils.arcAngle(i, i, i, angleStep, precision, animAngle);
			double endAngle = LayoutUtils.arcAngle(i + 1, i + 1, i + 1, angleStep, precision, animAngle);
			
			// Points 1 and 3 lie on the inner edge and points 2 and 4 on the outer edge. The
			// innermost putVertex call runs first, so the triangles are (1, 2, 4) and (1, 4, 3),
			// and each call returns the next write index.
			float x1 = (float) Math.cos(startAngle) * ringRadius * 0.85f;
			float y1 = (float) Math.sin(startAngle) * ringRadius * 0.85f;
			float x2 = (float) Math.cos(startAngle) * ringRadius;
			float y2 = (float) Math.sin(startAngle) * ringRadius;
			float x3 = (float) Math.cos(endAngle) * ringRadius * 0.85f;
			float y3 = (float) Math.sin(endAngle) * ringRadius * 0.85f;
			float x4 = (float) Math.cos(endAngle) * ringRadius;
			float y4 = (float) Math.sin(endAngle) * ringRadius;

			// one ring segment as two triangles between the inner and outer edge
			index = GlUtil.putVertex(roundVertices, x3, y3, ColorPalette.RING,
					GlUtil.putVertex(roundVertices, x4, y4, ColorPalette.RING,
							GlUtil.putVertex(roundVertices, x1, y1, ColorPalette.RING,
									GlUtil.putVertex(roundVertices, x4, y4, ColorPalette.RING,
											GlUtil.putVertex(roundVertices, x2, y2, ColorPalette.RING,
													GlUtil.putVertex(roundVertices, x1, y1, ColorPalette.RING, index))))));
		}

		FloatBuffer buffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(roundVertices.length * 4), roundVertices);
		
		GlUtil.bindColorAttributes(buffer, colorPositionLocation, colorAttribLocation);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 240);
		}
		
		// GLSurfaceView calls onSurfaceChanged before the first frame, so these six are loaded by
		// the time they are drawn here.
		drawPiece(board);
		drawPiece(undoButton);
		drawPiece(playerOneName);
		drawPiece(ownKing);
		drawPiece(playerTwoName);
		drawPiece(opponentKing);
		
		// The selection mark is the batch translated to selectionOffset; the target marks below
		// are translated the same way, once per entry.
		if(selectionOffset != null)
		{
			GLES20.glUseProgram(colorProgram);
			
			Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, selectionOffset[0], selectionOffset[1], 0f);
	
			GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, mvpMatrix, 0);
			GLES20.glUniform4fv(colorUniform, 1, ColorPalette.WHITE, 0);
			
			GlUtil.bindColorAttributes(selectionHighlight.vertices, colorPositionLocation, colorAttribLocation);
			selectionHighlight.drawable.draw();
		}
		
		for(float[] targetOffset: targetOffsets)
		{
			GLES20.glUseProgram(colorProgram);
			
			Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, targetOffset[0], targetOffset[1], 0f);
	
			GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, mvpMatrix, 0);
			GLES20.glUniform4fv(colorUniform, 1, ColorPalette.WHITE, 0);
			
			GlUtil.bindColorAttributes(targetHighlights.vertices, colorPositionLocation, colorAttribLocation);
			targetHighlights.drawable.draw();
		}
		
		// These batches are built in board coordinates, so only the projection is applied.
		if(lastMoveHighlight != null)
		{
			GLES20.glUseProgram(colorProgram);
			
			GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, projectionMatrix, 0);
			GLES20.glUniform4fv(colorUniform, 1, ColorPalette.WHITE, 0);
			
			GlUtil.bindColorAttributes(lastMoveHighlight.vertices, colorPositionLocation, colorAttribLocation);
			lastMoveHighlight.drawable.draw();
		}
		
		if(legalMoveHighlight != null)
		{
			GLES20.glUseProgram(colorProgram);

			GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, projectionMatrix, 0);
			GLES20.glUniform4fv(colorUniform, 1, ColorPalette.WHITE, 0);

			GlUtil.bindColorAttributes(legalMoveHighlight.vertices, colorPositionLocation, colorAttribLocation);
			legalMoveHighlight.drawable.draw();
		}
		
		// Pieces in either animation list are drawn later at their moving place instead, so each
		// piece appears once and moving pieces lie on top.
		for(Piece piece : upperPieces)
		{
			if(animatingPieces.contains(piece)) continue;
			if(capturingPieces.contains(piece)) continue;
			
			drawPiece(piece);
		}

		for(Piece piece : lowerPieces)
		{
			if(animatingPieces.contains(piece)) continue;
			if(capturingPieces.contains(piece)) continue;
			
			drawPiece(piece);
		}
		
		if(!fadingPieces.isEmpty())
		{
			for(Piece piece : fadingPieces)
			{
				// shadow on square
				GLES20.glUseProgram(colorProgram);
				
				Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, piece.position[0], piece.position[1], 0f);

				GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, mvpMatrix, 0);
				GLES20.glUniform4fv(colorUniform, 1, ColorPalette.WHITE, 0);
				
				GlUtil.bindColorAttributes(hoverHighlight.vertices, colorPositionLocation, colorAttribLocation);
				hoverHighlight.drawable.draw();
				
				drawPiece(piece);
			}
		}
		
		// Eased time is a cosine term weighted by easeTerm plus half the elapsed time; the move
		// ends on the first frame where that value reaches animDuration.
		if(!animatingPieces.isEmpty())
		{
			double elapsed = System.currentTimeMillis() - animStartTime;
			double easing0 = LayoutUtils.easeTerm(animDuration, animDuration, animDuration, 0.25d, elapsed, elapsed);
			long currentAnimTime = (long) ((1d - Math.cos(elapsed * 3.141592653589793d / animDuration)) * easing0
					+ elapsed * 0.5);
			
			if(currentAnimTime < animDuration)
			{
				for(Piece piece : this.animatingPieces)
				{
					// interpolate receives animTo, the eased time, the duration and animFrom
					// weighted by the time left, animFrom * (duration - t) / duration, which is
					// the full start coordinate at t = 0.
					piece.position[0] = LayoutUtils.interpolate(piece.animTo[0], currentAnimTime, animDuration, (piece.animFrom[0] * (animDuration - currentAnimTime)) / animDuration);
					piece.position[1] = LayoutUtils.interpolate(piece.animTo[1], currentAnimTime, animDuration, (piece.animFrom[1] * (animDuration - currentAnimTime)) / animDuration);
					
					drawPiece(piece);
				}
			}
			else
			{
				// On the last frame each piece is snapped to animTo, so it ends exactly on its
				// square whatever the last eased time was.
				for(Piece movingPiece : animatingPieces)
				{
					movingPiece.moved = false;
					movingPiece.position[0] = movingPiece.animTo[0];
					movingPiece.position[1] = movingPiece.animTo[1];
					
					drawPiece(movingPiece);
				}
				
				// Restores the highlights that animateMove cleared, from pendingMove,
				// highlightList and selectedSquare.
				updateLastMove(pendingMove);
				updateLegalMoves(true);
				
				// Example: the mover is in upperPieces, side is 0 and the to square is 44, so the
				// pawn taken is looked up on square 36 in lowerPieces and moved into
				// capturedBlack.
				if((pendingMove & 0xc000) == 32768)
				{
					// en passant: the captured pawn sits one row off the target square
					Piece capturedPawn = null;
					if(upperPieces.contains(animatingPieces.get(0)))
					{
						if(side == 0)
						{capturedPawn = findLowerPieceAt((pendingMove & 63) - 8);}
						else
						{capturedPawn = findLowerPieceAt((pendingMove & 63) + 8);}
						
						lowerPieces.remove(capturedPawn);
						addCapturedBlack(capturedPawn);
					}
					else
					{
						if(side == 0)
						{capturedPawn = findUpperPieceAt((pendingMove & 63) + 8);}
						else
						{capturedPawn = findUpperPieceAt((pendingMove & 63) - 8);}
						
						upperPieces.remove(capturedPawn);
						addCapturedWhite(capturedPawn);
					}
				}
				else
				{
					Piece capturedPiece = null;
					// Whatever the mover lands on in the other list is taken. The mover is in the
					// list that is not searched, so it never matches itself.
					int index = pendingMove & 63;
					
					// Entry 0 is the mover; its list decides which list loses the captured piece
					// and which captured row gains it.
					if(upperPieces.contains(animatingPieces.get(0)))
					{
						capturedPiece = findLowerPieceAt(index);
						
						if(capturedPiece != null)
						{
							lowerPieces.remove(capturedPiece);
							addCapturedBlack(capturedPiece);
						}
						
						// The mover takes the sprite and value of promotionType: 5 gives the
						// queen, 4 the rook, 3 the bishop and anything else the knight. An upper
						// mover gets white codes when side is 0 and black codes when side is 1.
						if((pendingMove & 0xc000) == 16384)
						{
							int promotedType = GlUtil.promotionType(pendingMove);
							
							if(side == 0)
							{
								if(promotedType == 5)
								{animatingPieces.get(0).texture = textureForCode(5);animatingPieces.get(0).value = codeValue(5);}
								else if(promotedType == 4)
								{animatingPieces.get(0).texture = textureForCode(4);animatingPieces.get(0).value = codeValue(4);}
								else if(promotedType == 3)
								{animatingPieces.get(0).texture = textureForCode(3);animatingPieces.get(0).value = codeValue(3);}
								else
								{animatingPieces.get(0).texture = textureForCode(2);animatingPieces.get(0).value = codeValue(2);}
							}
							else
							{
								if(promotedType == 5)
								{animatingPieces.get(0).texture = textureForCode(13);animatingPieces.get(0).value = codeValue(13);}
								else if(promotedType == 4)
								{animatingPieces.get(0).texture = textureForCode(12);animatingPieces.get(0).value = codeValue(12);}
								else if(promotedType == 3)
								{animatingPieces.get(0).texture = textureForCode(11);animatingPieces.get(0).value = codeValue(11);}
								else
								{animatingPieces.get(0).texture = textureForCode(10);animatingPieces.get(0).value = codeValue(10);}
							}
						}
					}
					else
					{
						capturedPiece = findUpperPieceAt(index);
						if(capturedPiece != null)
						{
							upperPieces.remove(capturedPiece);
							addCapturedWhite(capturedPiece);
						}
						
						if((pendingMove & 0xc000) == 16384)
						{
							int promotedType = GlUtil.promotionType(pendingMove);
							
							if(side == 1)
							{
								if(promotedType == 5)
								{animatingPieces.get(0).texture = textureForCode(5);animatingPieces.get(0).value = codeValue(5);}
								else if(promotedType == 4)
								{animatingPieces.get(0).texture = textureForCode(4);animatingPieces.get(0).value = codeValue(4);}
								else if(promotedType == 3)
								{animatingPieces.get(0).texture = textureForCode(3);animatingPieces.get(0).value = codeValue(3);}
								else
								{animatingPieces.get(0).texture = textureForCode(2);animatingPieces.get(0).value = codeValue(2);}
							}
							else
							{
								if(promotedType == 5)
								{animatingPieces.get(0).texture = textureForCode(13);animatingPieces.get(0).value = codeValue(13);}
								else if(promotedType == 4)
								{animatingPieces.get(0).texture = textureForCode(12);animatingPieces.get(0).value = codeValue(12);}
								else if(promotedType == 3)
								{animatingPieces.get(0).texture = textureForCode(11);animatingPieces.get(0).value = codeValue(11);}
								else
								{animatingPieces.get(0).texture = textureForCode(10);animatingPieces.get(0).value = codeValue(10);}
							}
						}
					}
				}
				
				// Clearing ends the animation; from the next frame the resting loops draw these
				// pieces.
				animatingPieces.clear();

				GameController thisGame = this.view.game;
				// CheckGameOverTask is posted only while the game is not busy.
				if(!thisGame.busy) thisGame.handler.post(new CheckGameOverTask(thisGame));
			}
		}
		
		// Backward animation set up by animateMove; it uses the same animStartTime and
		// animDuration as the forward one.
		if(!capturingPieces.isEmpty())
		{
			double elapsed = System.currentTimeMillis() - animStartTime;
			double easing0 = LayoutUtils.easeTerm(animDuration, animDuration, animDuration, 0.25d, elapsed, elapsed);
			long currentAnimTime = (long) ((1d - Math.cos(elapsed * 3.141592653589793d / animDuration)) * easing0
					+ elapsed * 0.5);
			
			if(currentAnimTime < animDuration)
			{
				for(Piece piece : capturingPieces)
				{
					piece.position[0] = LayoutUtils.interpolate(piece.animTo[0], currentAnimTime, animDuration, (piece.animFrom[0] * (animDuration - currentAnimTime)) / animDuration);
					piece.position[1] = LayoutUtils.interpolate(piece.animTo[1], currentAnimTime, animDuration, (piece.animFrom[1] * (animDuration - currentAnimTime)) / animDuration);
					
					drawPiece(piece);
				}
			}
			else
			{
				for(Piece captured : capturingPieces)
				{
					captured.position[0] = captured.animTo[0];
					captured.position[1] = captured.animTo[1];
					
					drawPiece(captured);
				}
				
				// Size 1 means the entry being finished is the last one; only then are the
				// highlights brought back, because a following animateMove would clear them again.
				if(this.view.game.moveHistory.size() == 1)
				{
					// last iteration of this animation
					updateLastMove(pendingMove);
					updateLegalMoves(true);
				}
				capturingPieces.clear();
				
				GameBoardScreen thisScreen = this.view;
				// Each entry is an int[4]: a flag compared with 2 for origin, the move, the value
				// kept as lastMove and the captured code, in the order animateMove takes them.
				thisScreen.game.moveHistory.remove(0);
				
				if(thisScreen.game.moveHistory.isEmpty())
				{
					// The undo button is tinted WHITE when the game reports ready and DIM
					// otherwise; drawPiece multiplies the texture by this colour.
					if(thisScreen.game.isReady()) thisScreen.renderer.undoButton.color = ColorPalette.WHITE;
					else thisScreen.renderer.undoButton.color = ColorPalette.DIM;
					
					GameController thisGame = thisScreen.game;
					thisGame.handler.post(new ClearSelectionTask(thisGame));
				}
				else
				{
					int move[] = thisScreen.game.moveHistory.get(0);
					
					thisScreen.game.lastMove = move[2];
					BoardRenderer renderer = thisScreen.renderer;
					// Starting the next entry resets animStartTime, so the stored entries play one
					// after another, one per finished animation.
					renderer.animateMove(move[0] == 2, move[1], move[2], move[3], renderer.highlightList, renderer.selectedSquare);
				}
			}
		}

		// Captured rows are drawn last, over everything else.
		for(Piece dead0 : capturedWhite)
		{
			drawPiece(dead0);
		}
		for(Piece dead1 : capturedBlack)
		{
			drawPiece(dead1);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);

		// Runs once in each GL context. Later surface changes only reset the viewport and keep the
		// loaded sprites and pieces. The slots must be freed before the first texture load below.
		if(!initialized)
		{
			for(int i = 0; i < freeTextureSlots.length; i++)
			{
				freeTextureSlots[i] = true;
			}
			
			AssetManager assetMgr = this.activity.getAssets();
			// Pieces are told apart by their sprite, by reference (textureValue, removeCapturedBlack),
			// so a reload keeps the sprites the pieces hold; they use the same slots as the new ones.
			Sprite kept[] = {whitePawn, whiteKnight, whiteBishop, whiteRook, whiteQueen, whiteKing,
					blackPawn, blackKnight, blackBishop, blackRook, blackQueen, blackKing};
			
			try
			{
				// The board image depends on side; loadPosition swaps it when side changes.
				InputStream boardTexture = assetMgr.open(this.side == 0 ? "chess/board-white-view.jpg" : "chess/board-black-view.jpg");
				Sprite boardS;
				try { boardS = loadBoardTexture(boardTexture); } finally { boardTexture.close(); }
				board = new Piece(boardS, new float[]{0f, 0f}, new float[]{1f, 1f});
				
				// Each kind has its own width and height factors and a small downward shift; black
				// and white use the same numbers, so matching pieces have equal quads.
				whiteRook = loadPieceAsset(assetMgr, "chess/white-rook.png", 0.72f, 0.7f, -0.025f);
				whiteKnight = loadPieceAsset(assetMgr, "chess/white-knight.png", 0.7f, 0.8f, -0.012f);
				whiteBishop = loadPieceAsset(assetMgr, "chess/white-bishop.png", 0.62f, 0.8f, -0.011f);
				whiteQueen = loadPieceAsset(assetMgr, "chess/white-queen.png", 0.9f, 0.65f, -0.03f);
				whiteKing = loadPieceAsset(assetMgr, "chess/white-king.png", 0.85f, 0.85f, -0.006f);
				whitePawn = loadPieceAsset(assetMgr, "chess/white-pawn.png", 0.43f, 0.68f, -0.025f);
				
				blackRook = loadPieceAsset(assetMgr, "chess/black-rook.png", 0.72f, 0.7f, -0.025f);
				blackKnight = loadPieceAsset(assetMgr, "chess/black-knight.png", 0.7f, 0.8f, -0.012f);
				blackBishop = loadPieceAsset(assetMgr, "chess/black-bishop.png", 0.62f, 0.8f, -0.011f);
				blackQueen = loadPieceAsset(assetMgr, "chess/black-queen.png", 0.9f, 0.65f, -0.03f);
				blackKing = loadPieceAsset(assetMgr, "chess/black-king.png", 0.85f, 0.85f, -0.006f);
				blackPawn = loadPieceAsset(assetMgr, "chess/black-pawn.png", 0.43f, 0.68f, -0.025f);
				
				// playerNames[0] and the king of the side colour sit near the bottom edge, at y =
				// -aspect + 0.1; playerNames[1] and the other king sit near the top.
				Sprite kingUp = this.side == 0 ? whiteKing : blackKing;
				Sprite nameUp = loadNameTexture(playerNames[0], 0xffffffff, 0x00000000, 1f, 0.17999999f, 20f);
				
				Sprite kingDown = this.side == 0 ? blackKing : whiteKing;
				Sprite nameDown = loadNameTexture(playerNames[1], 0xffffffff, 0x00000000, 1f, 0.17999999f, 20f);

				// Each name starts at x = -king width / 2, and its king is placed after the name
				// with a 0.02 gap, 0.015 higher and at 0.8 scale.
				playerOneName = new Piece(nameUp, new float[]{-kingUp.width / 2f, -aspect + 0.1f}, new float[]{1f, 1f});
				playerTwoName = new Piece(nameDown, new float[]{-kingDown.width / 2f, aspect - 0.1f}, new float[]{1f, 1f});

				ownKing = new Piece(kingUp, new float[]{LayoutUtils.offsetAfter(nameUp.width, 2f, playerOneName.position[0], 0.02f)
						+ kingUp.width / 2f, playerOneName.position[1] + 0.015f}, new float[]{0.8f, 0.8f});
				opponentKing = new Piece(kingDown, new float[]{LayoutUtils.offsetAfter(nameDown.width, 2f, playerTwoName.position[0], 0.02f)
						+ kingDown.width / 2f, playerTwoName.position[1] + 0.015f}, new float[]{0.8f, 0.8f});
				
				InputStream undoStream = assetMgr.open("common/undo-button.png");
				Sprite undoButtonS;
				try { undoButtonS = loadButtonTexture(undoStream); } finally { undoStream.close(); }
				// On a reload undoButton still holds the old Piece, so its tint carries over; this
				// has to be read before undoButton is replaced. On the first load it starts DIM.
				float undoColor[] = reloading ? undoButton.color : ColorPalette.DIM;
				undoButton = new Piece(undoButtonS, new float[]{1f - pieceSize / 2f, aspect - pieceSize / 2f}, new float[]{1f, 1f});
				undoButton.color = undoColor;
			}
			catch(IOException e)
			{
			}
			// The freshly loaded piece sprites are dropped here. The kept ones hold the same slot
			// numbers, and textureIds for those slots now name the new GL textures, so the kept
			// sprites draw the reloaded images.
			if(reloading)
			{
				whitePawn = kept[0]; whiteKnight = kept[1]; whiteBishop = kept[2]; whiteRook = kept[3]; whiteQueen = kept[4]; whiteKing = kept[5];
				blackPawn = kept[6]; blackKnight = kept[7]; blackBishop = kept[8]; blackRook = kept[9]; blackQueen = kept[10]; blackKing = kept[11];
			}
			
			// Top-left corner: with pieceSize 0.25 the ring centre sits at x -0.875, y aspect -
			// 0.125, mirroring the undo button at the top right.
			indicatorOffset = new float[]{-1f + pieceSize / 2f,
					aspect - pieceSize / 2f};
			
			initialized = true;
			
			// Loaded again for a new context, the same assets take the same slots, and the game
			// goes on where it was.
			if(!reloading)
			{
				// A first load starts play by posting WaitForPlayerTask with false; a reload
				// leaves the game as it was.
				showIndicator = true;
				GameController game = this.view.game;
				game.handler.post(new WaitForPlayerTask(game, false));
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
		// A new context holds none of the textures, so onSurfaceChanged loads them again.
		reloading = initialized;
		initialized = false;

		float clearFloat[] = ColorPalette.toRgba(clearColor);
		// createProgram receives the clear colour, the cull, depth and blend capabilities and the
		// alpha blend factors, along with both shader sources. The fragment shader multiplies the
		// sampled texel by u_Color.
		textureProgram = LayoutUtils.createProgram(clearFloat[0], clearFloat[1], clearFloat[2], clearFloat[3],
				GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND,
				GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
				"uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}",
				"precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}"
				);

		// Locations belong to this program in this context, so they are looked up again each time
		// the surface is created.
		textureMatrixLocation = GLES20.glGetUniformLocation(textureProgram, "u_Matrix");
		
		textureColorUniform = GLES20.glGetUniformLocation(textureProgram, "u_Color");
		textureUnitLocation = GLES20.glGetUniformLocation(textureProgram, "u_TextureUnit");

		positionLocation = GLES20.glGetAttribLocation(textureProgram, "a_Position");
		texCoordLocation = GLES20.glGetAttribLocation(textureProgram, "a_TextureCoordinates");

		// Colour program: per-vertex colour times u_Color. Every caller here passes WHITE, so
		// vertex colours show as built.
		colorProgram = GlUtil.createProgram("uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;\nattribute vec4 a_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    v_Color = a_Color;\n    gl_Position = u_Matrix * a_Position;\n}",
				"precision mediump float;\n\nuniform vec4 u_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    gl_FragColor = v_Color * u_Color;\n}");
		colorMatrixLocation = GLES20.glGetUniformLocation(colorProgram, "u_Matrix");
		colorUniform = GLES20.glGetUniformLocation(colorProgram, "u_Color");
		colorPositionLocation = GLES20.glGetAttribLocation(colorProgram, "a_Position");
		colorAttribLocation = GLES20.glGetAttribLocation(colorProgram, "a_Color");
	}

	/**
	 * Sets legalMoveHighlight to null when hidden, when there are no targets or when no square is
	 * selected; otherwise builds it from side, highlightList and selectedSquare.
	 */
	public void updateLegalMoves(boolean showMoves)
	{
		if(!showMoves)
		{
			this.legalMoveHighlight = null;
			return;
		}
		
		if(highlightList == null || highlightList.isEmpty() || selectedSquare == -1)
		{
			this.legalMoveHighlight = null;
			return;
		}

		this.legalMoveHighlight = GlUtil.createLegalMoveBatch(this.side, this.highlightList, this.selectedSquare);
	}

	// Highlights the squares of the given move; 0 clears the highlight.
	public void updateLastMove(int move)
	{
		if(move == 0)
		{
			lastMoveHighlight = null;
			return;
		}

		// Example: move 796 = 12 * 64 + 28 gives from 12 and to 28.
		int from = (move >>> 6) & 0x3F, to = move & 0x3F;
		int mode = move & 0xc000;
		int fromTo[];
		
		// In mode 49152, from and the square two away toward to are marked: from 4 and to 7 gives
		// squares 4 and 6.
		if(mode == 49152)
		{
			fromTo = to > from ? new int[]{from, from + 2} : new int[]{from, from - 2};
		}
		else
		fromTo = new int[]{from, to};
		
		this.lastMoveHighlight = GlUtil.createLastMoveBatch(side, fromTo);
	}

	/**
	 * Replaces the whole drawn position. It swaps the board image if side changed, rebuilds both
	 * piece lists from 64 square codes and both captured rows from code lists, then recomputes
	 * both highlights. The caller's captured lists are sorted in place.
	 */
	public void loadPosition(int side, int positions[], int lastMove, List<Integer> capturedWhite,
			List<Integer> capturedBlack, List<Integer> highlights, int selectedSquare)
	{
		if(this.side != side)
		{
			this.side = side;
			
			AssetManager assetMgr = this.activity.getAssets();
			try
			{
				// The new board goes into a fresh slot before the old texture is deleted and its
				// slot freed, so the old slot is not reused within this call.
				InputStream boardTexture = assetMgr.open(side == 0 ? "chess/board-white-view.jpg" : "chess/board-black-view.jpg");
				int oldSlot = board.texture.textureId;
				Sprite boardS;
				try { boardS = loadBoardTexture(boardTexture); } finally { boardTexture.close(); }
				GLES20.glDeleteTextures(1, textureIds, oldSlot);
				freeTextureSlots[oldSlot] = true;
				board.texture = boardS;
			}
			catch(IOException e)
			{

			}
		}
		
		this.highlightList = highlights;
		this.selectedSquare = selectedSquare;

		// Every list is emptied before it is rebuilt, so calling this twice does not duplicate
		// pieces.
		this.fadingPieces.clear();

		this.upperPieces.clear();
		this.lowerPieces.clear();
		this.capturedWhite.clear();
		this.capturedBlack.clear();
		
		// The kings beside the names follow side, as in onSurfaceChanged.
		this.ownKing.texture = side == 0 ? whiteKing : blackKing;
		this.opponentKing.texture = side == 0 ? blackKing : whiteKing;

		// All pieces built here share this one scale array; drawPiece only reads it.
		float scale[] = new float[]{1f, 1f};
		
		int vector = -1;
		for(int x = 0; x < 64; x++)
		{
			// Code 0 is an empty square. vector >>> 3 == 0 covers codes 1-7 as white and 1 covers
			// 8-15 as black; for example 10 >>> 3 is 1, so code 10 becomes a blackKnight piece.
			// Larger codes are skipped.
			vector = positions[x];
			if(vector == 0x00)
			{
				continue;
			}
			else if(vector >>> 3 == 0x0)
			{
				// white piece
				if(side == 0) upperPieces.add(new Piece(this.textureForCode(vector), BoardGeometry.squareCenter(x, 0), scale));
				else lowerPieces.add(new Piece(this.textureForCode(vector), BoardGeometry.squareCenter(x, 1), scale));
				
			}
			else if(vector >>> 3 == 0x1)
			{
				// black piece
				if(side == 0) lowerPieces.add(new Piece(this.textureForCode(vector), BoardGeometry.squareCenter(x, 0), scale));
				else upperPieces.add(new Piece(this.textureForCode(vector), BoardGeometry.squareCenter(x, 1), scale));
				
			}
		}

		float scaleReduce[] = new float[]{0.6f, 0.6f};

		Sprite texture;

		// white table
		float offsetX = BoardGeometry.cornerLow[0],
				offsetY = BoardGeometry.cornerLow[1];

		// byKind puts the highest value first, so queens lead and kings come last.
		Collections.sort(capturedWhite, byKind);
		
		for(int piece : capturedWhite)
		{
			texture = this.textureForCode(piece);

			float width = LayoutUtils.placeAfter(texture.width, 2f, 0.6f, offsetX);

			this.capturedWhite.add(new Piece(texture, new float[]{width, offsetY}, scaleReduce));

			offsetX = LayoutUtils.advance(texture.width, 2f, 0.6f, 0.01f, width);
		}

		// black table
		offsetX = BoardGeometry.cornerHigh[0];
		offsetY = BoardGeometry.cornerHigh[1];

		Collections.sort(capturedBlack, byKind);
		
		for(int piece : capturedBlack)
		{
			texture = this.textureForCode(piece);
			
			float width = LayoutUtils.placeAfter(texture.width, 2f, 0.6f, offsetX);

			this.capturedBlack.add(new Piece(texture, new float[]{width, offsetY}, scaleReduce));

			offsetX = LayoutUtils.advance(texture.width, 2f, 0.6f, 0.01f, width);
		}

		this.updateLastMove(lastMove);
		this.updateLegalMoves(true);
	}

	public void setHighlights(int square, Set<Integer> targets)
	{
		this.fadingPieces.clear();
		this.targetOffsets.clear();

		// The selection mark goes to the square's centre, or away for -1; null targets leave no
		// target marks.
		if(square != -1) selectionOffset = BoardGeometry.squareCenter(square, this.side);
		else selectionOffset = null;
		
		if(targets != null)
		{
			for(int target : targets)
			{
				targetOffsets.add(BoardGeometry.squareCenter(target, this.side));
			}
		}
	}

	/**
	 * Prepares a backward animation in capturingPieces: the pieces now on the move's squares slide
	 * back toward from, and pieces the move took are put back on the board and removed from the
	 * captured rows. origin selects upperPieces as the moving side, otherwise lowerPieces. moveRef
	 * is kept as pendingMove for the highlights shown when the animation ends.
	 */
	public void animateMove(boolean origin, int move, int moveRef, int capturedCode, List<Integer> highlightList, int lastPiece)
	{
		animStartTime = System.currentTimeMillis();
		
		int from = (move >>> 6) & 63;
		int to = move & 63;
		
		animatingPieces.clear();
		capturingPieces.clear();
		fadingPieces.clear();
		
		// Highlights are hidden here and restored by onDrawFrame from these fields when the
		// animation finishes.
		pendingMove = moveRef;
		this.highlightList = highlightList;
		this.selectedSquare = lastPiece;
		
		// reset the selection indicators
		setHighlights(-1, null);
		updateLastMove(0);
		updateLegalMoves(false);
		
		// The duration comes from the table distance between from and to, through
		// BoardGeometry.timeLimit; castling always uses distance 2.
		int distance = ChessRules.moveTable[from][to];
		
		if((move & 0xc000) == 49152)
		{
			distance = 2;
			animDuration = BoardGeometry.timeLimit(distance);
		}
		else animDuration = BoardGeometry.timeLimit(distance);
		
		if(origin)
		{
			if((move & 0xc000) == 49152)
			{
				// The pieces on from + 2 and from + 1 (or from - 2 and from - 1 when to < from)
				// slide to from and to.
				if(to > from)
				{
					// kingside castle
					Piece rook = findUpperPieceAt(from + 2);
					capturingPieces.add(rook);
					rook.animFrom = BoardGeometry.squareCenter(from + 2, side);
					rook.animTo = BoardGeometry.squareCenter(from, side);
					
					Piece king = findUpperPieceAt(from + 1);
					capturingPieces.add(king);
					king.animFrom = BoardGeometry.squareCenter(from + 1, side);
					king.animTo = BoardGeometry.squareCenter(to, side);
				}
				else
				{
					// queenside castle
					Piece rook = findUpperPieceAt(from - 2);
					capturingPieces.add(rook);
					rook.animFrom = BoardGeometry.squareCenter(from - 2, side);
					rook.animTo = BoardGeometry.squareCenter(from, side);
					
					Piece king = findUpperPieceAt(from - 1);
					capturingPieces.add(king);
					king.animFrom = BoardGeometry.squareCenter(from - 1, side);
					king.animTo = BoardGeometry.squareCenter(to, side);
				}
			}
			else if((move & 0xc000) == 32768)
			{
				// Example: side 0 and to 44. The pawn on 44 slides back to from, one code-9 piece
				// leaves the black row, and a black pawn is put back on 36.
				Piece captured = findUpperPieceAt(to);
				capturingPieces.add(captured);
				captured.animFrom = BoardGeometry.squareCenter(to, side);
				captured.animTo = BoardGeometry.squareCenter(from, side);
				
				// put the en passant pawn back on its square
				if(side == 0)
				{
					removeCapturedBlack(9);
					lowerPieces.add(new Piece(blackPawn, BoardGeometry.squareCenter(to - 8, side), new float[]{1f, 1f}));
				}
				else
				{
					removeCapturedBlack(1);
					lowerPieces.add(new Piece(whitePawn, BoardGeometry.squareCenter(to + 8, side), new float[]{1f, 1f}));
				}
			}
			else
			{
				Piece captured = findUpperPieceAt(to);
				capturingPieces.add(captured);
				captured.animFrom = BoardGeometry.squareCenter(to, side);
				captured.animTo = BoardGeometry.squareCenter(from, side);
				
				// The mover goes back as a pawn of its colour; value is reset from the new sprite,
				// as the constructor would set it.
				if((move & 0xc000) == 16384)
				{
					Sprite newTexture = null;
					if(side == 0) newTexture = whitePawn;
					else newTexture = blackPawn;
					
					captured.texture = newTexture;
					captured.value = textureValue(newTexture);
				}
				
				// A nonzero code is the piece the move took; it leaves the captured row and
				// reappears on to while the mover slides away.
				if(capturedCode != 0)
				{
					this.removeCapturedBlack(capturedCode);
					lowerPieces.add(new Piece(this.textureForCode(capturedCode), BoardGeometry.squareCenter(to, side), new float[]{1f, 1f}));
				}
			}
		}
		else
		{
			// The same steps for a mover in lowerPieces, restoring into upperPieces and the
			// capturedWhite row.
			if((move & 0xc000) == 49152)
			{
				if(to > from)
				{
					// kingside castle
					Piece rook = findLowerPieceAt(from + 2);
					capturingPieces.add(rook);
					rook.animFrom = BoardGeometry.squareCenter(from + 2, side);
					rook.animTo = BoardGeometry.squareCenter(from, side);
					
					Piece king = findLowerPieceAt(from + 1);
					capturingPieces.add(king);
					king.animFrom = BoardGeometry.squareCenter(from + 1, side);
					king.animTo = BoardGeometry.squareCenter(to, side);
				}
				else
				{
					// queenside castle
					Piece rook = findLowerPieceAt(from - 2);
					capturingPieces.add(rook);
					rook.animFrom = BoardGeometry.squareCenter(from - 2, side);
					rook.animTo = BoardGeometry.squareCenter(from, side);
					
					Piece king = findLowerPieceAt(from - 1);
					capturingPieces.add(king);
					king.animFrom = BoardGeometry.squareCenter(from - 1, side);
					king.animTo = BoardGeometry.squareCenter(to, side);
				}
			}
			else if((move & 0xc000) == 32768)
			{
				Piece captured = findLowerPieceAt(to);
				capturingPieces.add(captured);
				captured.animFrom = BoardGeometry.squareCenter(to, side);
				captured.animTo = BoardGeometry.squareCenter(from, side);
				
				// put the en passant pawn back on its square
				if(side == 0)
				{
					// Example: side 0 and to 20. The white pawn is put back on 28, one square row
					// away from the target.
					removeCapturedWhite(1);
					upperPieces.add(new Piece(whitePawn, BoardGeometry.squareCenter(to + 8, side), new float[]{1f, 1f}));
				}
				else
				{
					removeCapturedWhite(9);
					upperPieces.add(new Piece(blackPawn, BoardGeometry.squareCenter(to - 8, side), new float[]{1f, 1f}));
				}
			}
			else
			{
				Piece captured = findLowerPieceAt(to);
				capturingPieces.add(captured);
				captured.animFrom = BoardGeometry.squareCenter(to, side);
				captured.animTo = BoardGeometry.squareCenter(from, side);
				
				if((move & 0xc000) == 16384)
				{
					Sprite newTexture = null;
					if(side == 0) newTexture = blackPawn;
					else newTexture = whitePawn;
					
					captured.texture = newTexture;
					captured.value = textureValue(newTexture);
				}
				
				if(capturedCode != 0)
				{
					this.removeCapturedWhite(capturedCode);
					upperPieces.add(new Piece(this.textureForCode(capturedCode), BoardGeometry.squareCenter(to, side), new float[]{1f, 1f}));
				}
			}
		}
	}

	/**
	 * Highest value first: compare(pawn, queen) = 10 - 1 = 9, so the queen sorts before the pawn,
	 * and kings at -1 sort last.
	 */
	public static Comparator<Piece> byRank = new Comparator<Piece>()
	{
		public int compare(Piece o1, Piece o2)
		{
			return o2.value - o1.value;
		}
	};
	
	/**
	 * Same order for piece codes, through codeValue.
	 */
	public static Comparator<Integer> byKind = new Comparator<Integer>()
	{
		public int compare(Integer o1, Integer o2)
		{
			return codeValue(o2) - codeValue(o1);
		}
	};
	
	/**
	 * A drawable instance of a shared sprite, with centre, scale, tint and animation end points.
	 * value is fixed from the sprite at construction, so any code that swaps texture also has to
	 * set value.
	 */
	public static class Piece
	{
		public float animFrom[], animTo[];
		/**
		 * Starts as the shared WHITE array. Assign a new array rather than writing into it,
		 * because writing into it would change every piece that still uses the default.
		 */
		public float color[] = ColorPalette.WHITE;
		public boolean moved = false;
		public Sprite texture;
		public float position[], scale[];
		public int value;
		
		public Piece(Sprite texture, float position[], float scale[])
		{
			this.texture = texture;
			this.position = position;
			this.scale = scale;
			this.value = BoardRenderer.textureValue(texture);
		}
	}
}
