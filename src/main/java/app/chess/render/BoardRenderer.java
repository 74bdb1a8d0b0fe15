/*
 * Draws a chess board scene with OpenGL ES 2.0 for a GLSurfaceView: a spinning ring while assets
 * load, then the board, highlight sprites, move arrow and hint meshes, pieces, captured pieces and
 * an undo button. onSurfaceCreated builds two shader programs, onSurfaceChanged loads every bitmap
 * into one of 32 numbered texture slots, and onDrawFrame draws from fields that the view and game
 * controller set. A move animates by putting sprites in movingPieces or animatingPieces with start
 * and target offsets. When that animation ends, the frame itself applies captures and promotions
 * and posts follow-up tasks to the controller's handler. Captured pieces sit in two rows, sorted
 * by piece value and laid out again on every change.
 */
package app.chess.render;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.altelix.bomg.ThisApp;

import app.tables.BoardGeometry;
import app.tables.DrawBatch;
import gl.ColorPalette;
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

public class BoardRenderer implements GLSurfaceView.Renderer {
	
	public Activity context;
	public BoardView boardView;
	/**
	 * Either 0 or 1. It picks the board image and the square lookups in BoardGeometry, and, as the
	 * promotion code in onDrawFrame shows, gives sidePieces1 white textures when it is 0 and black
	 * ones otherwise.
	 */
	public int playerColor;

	/**
	 * Set once in the constructor: x spans -1..1 and y spans -aspectRatio..aspectRatio, so one
	 * unit is half the screen width on both axes.
	 */
	public final float[] projectionMatrix = new float[16];
	public final float[] identityMatrix = new float[16];
	/**
	 * Scratch matrix that every draw call rewrites; it holds projection times translate (and, for
	 * sprites, times scale) for the item being drawn.
	 */
	public final float[] modelMatrix = new float[16];

	/**
	 * The textured program multiplies a sampled texel by u_Color. The locations below are looked
	 * up in onSurfaceCreated and hold only for the current GL context.
	 */
	public int textureProgram;
	public int texturePositionLoc;
	public int textureCoordinateLoc;
	public int textureMatrixLoc;
	public int textureUnitLoc;
	public int textureColorLoc;

	/**
	 * The color program colors each vertex from a_Color times u_Color; every draw in this class
	 * passes the white palette entry as u_Color.
	 */
	public int colorProgram;
	public int colorPositionLoc;
	public int colorAttrLoc;
	public int colorMatrixLoc;
	public int colorUniformLoc;

	/**
	 * Screen height over width, taken from the application's stored screen size rather than from
	 * the surface size passed to onSurfaceChanged.
	 */
	public float aspectRatio = 1.0f;
	public int screenWidth;
	public int screenHeight;

	/**
	 * Side of one board square in projection units; 0.25 makes eight squares span the full width
	 * of 2.
	 */
	public float squareSize = 0.25f;
	/**
	 * While true, onDrawFrame draws the loading ring; a first load in onSurfaceChanged sets it.
	 */
	public boolean boardVisible = true;
	/**
	 * Center of the top-left cell, set in onSurfaceChanged; the ring is drawn around it.
	 */
	public float[] boardOffset;
	/**
	 * Center of the selected square, or null when nothing is selected; setMoveHints keeps it.
	 */
	public float[] selectionOffset;
	public List<float[]> hintOffsets = new ArrayList<float[]>();
	public float ringRadius = 0.125f;
	/**
	 * Top-left corner of the bar drawn during the undo flash, one squareSize in from the top-right
	 * corner.
	 */
	public float[] undoOffset;

	public Sprite boardSprite;
	public Sprite highlightFrom, highlightTo;
	public Sprite lastMoveFrom, lastMoveTo;
	public Sprite undoButtonSprite;

	/**
	 * Shared piece quads. pieceTypeCode, removeCapturedOnTop and removeCapturedOnBottom compare
	 * against these by reference, so a reload puts the previous objects back instead of keeping
	 * the new ones.
	 */
	public static gl.Sprite whiteRook, whiteKnight, whiteBishop, whiteQueen, whiteKing, whitePawn;
	public static gl.Sprite blackRook, blackKnight, blackBishop, blackQueen, blackKing, blackPawn;

	/**
	 * Resting pieces of the playerColor side. A piece is found by turning its position back into a
	 * square, so positions must sit on square centers when searched.
	 */
	public List<Sprite> sidePieces1 = new ArrayList<Sprite>();
	/**
	 * Sprites in a move animation; while listed they are drawn only by the animation step, not by
	 * the resting-piece loops.
	 */
	public List<Sprite> movingPieces = new ArrayList<Sprite>();
	public List<Sprite> capturedOnBottom = new ArrayList<Sprite>();
	public List<Sprite> sidePieces2 = new ArrayList<Sprite>();
	public List<Sprite> hintSprites = new ArrayList<Sprite>();
	public List<Sprite> capturedOnTop = new ArrayList<Sprite>();
	/**
	 * Sprites in the second animation, which ends by posting a TurnSwitchTask instead of applying
	 * captures.
	 */
	public List<Sprite> animatingPieces = new ArrayList<Sprite>();

	/**
	 * Prebuilt meshes for the selection, the hint targets and the mesh under hint sprites; only
	 * the matrix changes from draw to draw.
	 */
	public DrawBatch highlightMesh = GlUtil.createSelectionBatch();
	public DrawBatch hintMesh = GlUtil.createTargetBatch();
	public DrawBatch captureMesh = GlUtil.createHoverBatch();

	/**
	 * Slot i is free while textureSlotFree[i] is true; textureIds[i] holds the GL texture name
	 * loaded into that slot. Every slot is freed at the start of each asset load.
	 */
	public boolean[] textureSlotFree = new boolean[32];
	public int[] textureIds = new int[32];

	public int boardColor = 0xff11887b;
	/**
	 * Set together with undoStartTime to run the 1200 ms undo flash in onDrawFrame.
	 */
	public boolean animating = false;
	public long undoStartTime;
	public boolean initialized = false;
	/** The textures are loaded again for a new GL context, with the game already under way. */
	public boolean reloading;
	/**
	 * Start time shared by both move animations, in System.currentTimeMillis units.
	 */
	public long animStartTime;
	/**
	 * Encoded move being animated: target square in bits 0-5, origin in bits 6-11, flags in bits
	 * 14-15; 0 means none.
	 */
	public int pendingMove = 0;
	public long animDuration = 500L;
	
	/**
	 * Squares for the marker mesh; updateMarker builds that mesh only when this list has squares
	 * and selectedPieceCode is not -1.
	 */
	public List<Integer> arrowPath = new ArrayList<Integer>();
	public int selectedPieceCode = -1;
	public DrawBatch moveArrowMesh;
	public DrawBatch markerMesh;

	/**
	 * Piece or overlay drawn by drawSprite: a shared quad plus its own position, scale and tint.
	 * typeCode is fixed from the quad at construction, so code that later swaps the quad must set
	 * typeCode itself, as promotion does.
	 */
	public static class Sprite {
		public Sprite(gl.Sprite texture, float[] position, float[] scale) {
			this.texture = texture;
			this.position = position;
			this.scale = scale;
			this.typeCode = pieceTypeCode(texture);
		}

		public gl.Sprite texture;
		public float[] position;
		public float[] startOffset;
		public float[] targetOffset;
		public float[] scale;
		public int typeCode;
		public float[] tint;
		public boolean idle;

		{
			// Default tint; the texture shader multiplies every sampled color by it.
			tint = ColorPalette.WHITE;
			idle = false;
		}
	}

	/**
	 * Sorts by typeCode, highest first: a queen (10) comes before a rook (5), which comes before a
	 * pawn (1). Kings and unknown quads (-1) go last.
	 */
	public static Comparator<Sprite> pieceOrder = new Comparator<Sprite>() {

		@Override
		public int compare(Sprite lhs, Sprite rhs) {
			return rhs.typeCode - lhs.typeCode;
		}
	};

	/**
	 * Maps a quad to a piece value by reference identity, with the same value for both colors.
	 * Kings and any quad that is not one of these ten give -1. Example: blackBishop gives 4.
	 */
	public static int pieceTypeCode(gl.Sprite texture) {
		if (texture == whitePawn || texture == blackPawn)
			return 1;
		if (texture == whiteKnight || texture == blackKnight)
			return 3;
		if (texture == whiteBishop || texture == blackBishop)
			return 4;
		if (texture == whiteRook || texture == blackRook)
			return 5;
		if (texture == whiteQueen || texture == blackQueen)
			return 10;
		return -1;
	}

	/**
	 * Gives the values pieceTypeCode gives, but from a board code: white 1..5 and black 9..13,
	 * which is white plus 8. Example: 12, a black rook in pieceByCode, gives 5; kings (6, 14) give
	 * -1.
	 */
	public static int secondaryTypeCode(int piece) {
		switch (piece) {
		case 1:
		case 9:
			return 1;
		case 2:
		case 10:
			return 3;
		case 3:
		case 11:
			return 4;
		case 4:
		case 12:
			return 5;
		case 5:
		case 13:
			return 10;
		default:
			return -1;
		}
	}

	/**
	 * The projection follows the stored screen size. Example: a 1080 by 1920 screen gives
	 * aspectRatio about 1.78, so y runs from -1.78 to 1.78.
	 */
	public BoardRenderer(Activity activity, BoardView boardView, String[] moveLog,
			int color) {
		this.context = activity;
		this.boardView = boardView;
		this.playerColor = color;
		ThisApp app = (ThisApp) activity.getApplicationContext();
		screenWidth = app.screenSize[0];
		screenHeight = app.screenSize[1];
		this.aspectRatio = screenHeight / (float) screenWidth;

		Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -aspectRatio,
				aspectRatio, -1f, 1f);

		Matrix.setIdentityM(identityMatrix, 0);
	}

	/**
	 * Adds a captured piece, then rebuilds the whole top row: sorted by value, each piece placed
	 * after the last from BoardGeometry.cornerHigh at 0.6 scale with a 0.01 gap. New Sprite
	 * objects replace the old ones, so tints reset and older references no longer point at what is
	 * drawn.
	 */
	public void addCapturedOnTop(Sprite piece) {
		capturedOnTop.add(piece);
		Collections.sort(capturedOnTop, pieceOrder);

		List<Sprite> rearranged = new ArrayList<Sprite>();
		float[] scale = {CAPTURED_SCALE, CAPTURED_SCALE};
		float x = BoardGeometry.cornerHigh[0];
		float y = BoardGeometry.cornerHigh[1];

		// placeAfter gives this piece's x from the running edge and advance moves the edge past
		// it; both use the quad's own width, so wider pieces take more room.
		for (Sprite existing : capturedOnTop) {
			gl.Sprite texture = existing.texture;
			x = LayoutUtils.placeAfter(texture.width, 2f, CAPTURED_SCALE, x);
			rearranged.add(new Sprite(texture, new float[] {x, y}, scale));
			x = LayoutUtils.advance(texture.width, 2f, CAPTURED_SCALE, CAPTURE_GAP, x);
		}

		capturedOnTop = rearranged;
	}

	/**
	 * Uses the same layout as addCapturedOnTop, starting from BoardGeometry.cornerLow, for pieces
	 * taken from sidePieces1.
	 */
	public void addCapturedOnBottom(Sprite piece) {
		capturedOnBottom.add(piece);
		Collections.sort(capturedOnBottom, pieceOrder);

		List<Sprite> rearranged = new ArrayList<Sprite>();
		float[] scale = {CAPTURED_SCALE, CAPTURED_SCALE};
		float x = BoardGeometry.cornerLow[0];
		float y = BoardGeometry.cornerLow[1];

		for (Sprite existing : capturedOnBottom) {
			gl.Sprite texture = existing.texture;
			x = LayoutUtils.placeAfter(texture.width, 2f, CAPTURED_SCALE, x);
			rearranged.add(new Sprite(texture, new float[] {x, y}, scale));
			x = LayoutUtils.advance(texture.width, 2f, CAPTURED_SCALE, CAPTURE_GAP, x);
		}

		capturedOnBottom = rearranged;
	}

	/**
	 * Returns false as soon as any piece on either side has idle set; with no pieces it returns
	 * true. The end of a movingPieces animation clears idle on the moved sprites.
	 */
	public boolean isIdle() {
		for (Sprite sprite : sidePieces1)
			if (sprite.idle)
				return false;
		for (Sprite sprite : sidePieces2)
			if (sprite.idle)
				return false;
		return true;
	}

	/**
	 * Decodes one piece image at its native size and builds a quad centered on x and shifted by
	 * baseline on y. With integer division, a 300 by 200 bitmap gives 300/200 = 1, so the width is
	 * 0.25 * scaleX and the height 0.25 * scaleY; a 400 by 200 one gives width 0.5 * scaleX.
	 */
	public final gl.Sprite loadPieceTexture(InputStream asset, float scaleX,
			float scaleY, float baseline) {
		gl.Sprite texture = new gl.Sprite();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeStream(asset, null, options);

		float quadWidth;
		float quadHeight;
		// The aspect ratio is taken with integer division
		if (bitmap.getWidth() > bitmap.getHeight()) {
			quadHeight = scaleY * 0.25f;
			quadWidth = bitmap.getWidth() / bitmap.getHeight() * 0.25f * scaleX;
		} else {
			quadWidth = scaleX * 0.25f;
			quadHeight = scaleY * (bitmap.getHeight() / bitmap.getWidth() * 0.25f);
		}

		float left = -quadWidth / 2f;
		float right = quadWidth / 2f;
		float bottom = -quadHeight / 2f + baseline;
		float top = quadHeight / 2f + baseline;

		// Two triangles with four floats per vertex: x, y, then u, v. v is 1 on the bottom edge
		// because bitmap rows start at the top.
		float[] vertexData = new float[] {
				left, bottom, 0f, 1f,
				right, bottom, 1f, 1f,
				right, top, 1f, 0f,
				left, bottom, 0f, 1f,
				right, top, 1f, 0f,
				left, top, 0f, 0f,
		};

		// Four bytes per float in a direct buffer, which GL reads from native memory.
		ByteBuffer buffer = ByteBuffer.allocateDirect(vertexData.length * 4);
		FloatBuffer vertices = LayoutUtils.toFloatBuffer(buffer, vertexData);

		texture.width = quadWidth;
		texture.height = quadHeight;
		texture.vertices = vertices;
		// Takes the lowest free slot; the GL texture name goes into textureIds at that index, and
		// the quad keeps only the slot number.
		texture.textureId = findFreeTextureSlot();
		textureIds[texture.textureId] = TextureLoader.loadTexture(bitmap, texture.textureId);
		// The pixels now live in the GL texture, so the bitmap is released.
		bitmap.recycle();
		return texture;
	}

	/**
	 * Full -1..1 quad with no width or height set. Drawn at the origin with scale 1, it spans the
	 * whole screen width and an equal height.
	 */
	public final gl.Sprite loadBoardTexture(InputStream asset) {
		gl.Sprite texture = new gl.Sprite();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeStream(asset, null, options);

		float[] vertexData = new float[] {
				-1f, -1f, 0f, 1f,
				1f, -1f, 1f, 1f,
				1f, 1f, 1f, 0f,
				-1f, -1f, 0f, 1f,
				1f, 1f, 1f, 0f,
				-1f, 1f, 0f, 0f,
		};

		ByteBuffer buffer = ByteBuffer.allocateDirect(vertexData.length * 4);
		FloatBuffer vertices = LayoutUtils.toFloatBuffer(buffer, vertexData);

		texture.vertices = vertices;
		texture.textureId = findFreeTextureSlot();
		textureIds[texture.textureId] = TextureLoader.loadTexture(bitmap, texture.textureId);
		bitmap.recycle();
		return texture;
	}

	/**
	 * Quad one square in size, centered on its position; with squareSize 0.25 it covers
	 * -0.125..0.125 on both axes.
	 */
	public final gl.Sprite loadSquareTexture(InputStream asset) {
		gl.Sprite texture = new gl.Sprite();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeStream(asset, null, options);

		float[] vertexData = new float[] {
				-squareSize / 2f, -squareSize / 2f, 0f, 1f,
				squareSize / 2f, -squareSize / 2f, 1f, 1f,
				squareSize / 2f, squareSize / 2f, 1f, 0f,
				-squareSize / 2f, -squareSize / 2f, 0f, 1f,
				squareSize / 2f, squareSize / 2f, 1f, 0f,
				-squareSize / 2f, squareSize / 2f, 0f, 0f,
		};

		ByteBuffer buffer = ByteBuffer.allocateDirect(vertexData.length * 4);
		FloatBuffer vertices = LayoutUtils.toFloatBuffer(buffer, vertexData);

		texture.width = texture.height = squareSize;
		texture.vertices = vertices;
		texture.textureId = findFreeTextureSlot();
		textureIds[texture.textureId] = TextureLoader.loadTexture(bitmap, texture.textureId);
		bitmap.recycle();
		return texture;
	}

	/**
	 * Linear scan for the lowest free slot, which it marks taken; returns -1 when all 32 are
	 * taken. Because onSurfaceChanged frees every slot and then loads in a fixed order, each asset
	 * gets the same slot number on every load.
	 */
	public final int findFreeTextureSlot() {
		for (int i = 0; i < textureSlotFree.length; ++i) {
			if (textureSlotFree[i]) {
				textureSlotFree[i] = false;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Maps board codes to quads: white pawn 1, knight 2, bishop 3, rook 4, queen 5, king 6; black
	 * codes add 8. Any other code gives null.
	 */
	public final gl.Sprite pieceByCode(int code) {
		switch (code) {
		case 1:
			return whitePawn;
		case 9:
			return blackPawn;
		case 3:
			return whiteBishop;
		case 11:
			return blackBishop;
		case 2:
			return whiteKnight;
		case 10:
			return blackKnight;
		case 4:
			return whiteRook;
		case 12:
			return blackRook;
		case 5:
			return whiteQueen;
		case 13:
			return blackQueen;
		case 6:
			return whiteKing;
		case 14:
			return blackKing;
		default:
			return null;
		}
	}

	/**
	 * Returns the first sidePieces2 sprite whose position maps to the given square under this
	 * playerColor, or null when none does.
	 */
	public final Sprite findInRightList(int square) {
		for (Sprite sprite : sidePieces2) {
			int boardSquare = BoardGeometry.toSquare(sprite.position, playerColor);
			if (boardSquare == square)
				return sprite;
		}
		return null;
	}

	public final Sprite findInLeftList(int square) {
		for (Sprite sprite : sidePieces1) {
			int boardSquare = BoardGeometry.toSquare(sprite.position, playerColor);
			if (boardSquare == square)
				return sprite;
		}
		return null;
	}

	/**
	 * Renders a label into a bitmap and shrinks it when it is wider than half of screenWidth times
	 * maxWidthRatio or taller than half of screenWidth times maxHeightRatio. Example: screenWidth
	 * 1080 with ratios 1 and 0.18 allows 540 by about 97 pixels. Both limits use screenWidth,
	 * since one projection unit is half the screen width.
	 */
	public final gl.Sprite loadTextTexture(String label, int foreground, int background,
			float maxWidthRatio, float maxHeightRatio, float fontScale) {
		Bitmap bitmap = GlUtil.createTextBitmap(label, fontScale, foreground, background,
				Bitmap.Config.ARGB_8888, screenWidth);

		if (bitmap.getWidth() >
				(screenWidth * maxWidthRatio) / 2f ||
				bitmap.getHeight() >
				(screenWidth * maxHeightRatio) / 2f) {
			// fitHeight takes the width factor as input, so a single factor covers both limits,
			// and dividing both sides by it keeps the label's proportions.
			float scaleFactor = LayoutUtils.fitWidth(maxWidthRatio, screenWidth,
					2f, bitmap.getWidth());
			scaleFactor = LayoutUtils.fitHeight(maxHeightRatio, screenWidth,
					2f, bitmap.getHeight(), scaleFactor);
			bitmap = Bitmap.createScaledBitmap(bitmap,
					(int) (bitmap.getWidth() / scaleFactor),
					(int) (bitmap.getHeight() / scaleFactor), true);
		}

		gl.Sprite texture = new gl.Sprite();
		GlUtil.fitSprite(texture, bitmap, screenWidth, screenWidth);
		texture.textureId = findFreeTextureSlot();
		textureIds[texture.textureId] = TextureLoader.loadTexture(bitmap, texture.textureId);
		return texture;
	}

	/**
	 * Draws a six-vertex quad with the texture program. The matrix is projection, then translate
	 * to position, then scale, so scaling acts about the sprite's own origin. The tint goes to
	 * u_Color and multiplies the texture.
	 */
	public final void drawSprite(Sprite sprite) {
		gl.Sprite texture = sprite.texture;
		FloatBuffer vertices = texture.vertices;
		int textureId = texture.textureId;

		GLES20.glUseProgram(textureProgram);
		Matrix.translateM(modelMatrix, 0, projectionMatrix, 0, sprite.position[0], sprite.position[1], 0f);
		Matrix.scaleM(modelMatrix, 0, sprite.scale[0], sprite.scale[1], 1f);
		GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false, modelMatrix, 0);
		GlUtil.bindVertexAttributes(vertices, texturePositionLoc, textureCoordinateLoc);
		TextureLoader.bindTexture(textureUnitLoc, textureIds, textureId);
		GLES20.glUniform4fv(textureColorLoc, 1, sprite.tint, 0);
		GLES20.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
	}

	/**
	 * Removes the first top-row sprite whose quad is the one for that board code, then lays the
	 * row out again. If none matches, remove(null) leaves the list as it was and the row is only
	 * rebuilt.
	 */
	public void removeCapturedOnTop(int piece) {
		gl.Sprite texture = pieceByCode(piece);
		Sprite captured = null;
		for (Sprite sprite : capturedOnTop) {
			if (sprite.texture == texture) {
				captured = sprite;
				break;
			}
		}

		capturedOnTop.remove(captured);

		List<Sprite> rearranged = new ArrayList<Sprite>();
		float[] scale = {CAPTURED_SCALE, CAPTURED_SCALE};
		float x = BoardGeometry.cornerHigh[0];
		float y = BoardGeometry.cornerHigh[1];

		for (Sprite existing : capturedOnTop) {
			gl.Sprite pieceTexture = existing.texture;
			x = LayoutUtils.placeAfter(pieceTexture.width, 2f, CAPTURED_SCALE, x);
			rearranged.add(new Sprite(pieceTexture, new float[] {x, y}, scale));
			x = LayoutUtils.advance(pieceTexture.width, 2f, CAPTURED_SCALE, CAPTURE_GAP, x);
		}

		capturedOnTop = rearranged;
	}

	private static final float CAPTURED_SCALE = 0.6f;
	private static final float CAPTURE_GAP = 0.01f;

	@Override
	public void onDrawFrame(GL10 gl) {
		// Draws in layers: the loading ring, the undo button and flash, then, once initialized,
		// the board, highlight sprites, selection, hints, arrow, marker, resting pieces, hint
		// sprites, pieces in motion and, last, the captured rows.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// One clock reading serves the ring and the undo flash; the move animations read the clock
		// again.
		long now = System.currentTimeMillis();

		if (boardVisible) {
			GLES20.glUseProgram(colorProgram);
			Matrix.translateM(modelMatrix, 0, projectionMatrix, 0, boardOffset[0],
					boardOffset[1], 0f);
			GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, modelMatrix, 0);
			GLES20.glUniform4fv(colorUniformLoc, 1, ColorPalette.WHITE, 0);

			// Rotating arc: start angle and sweep both oscillate over time
			double startTime = now;
			// cos(2 * now * π / 1500) repeats every 1500 ms and wobbles the start angle around a
			// steady rotation.
			double startWave = Math.cos((double) (now * 2L) * Math.PI / 1500.0) * 238.73241463784302;
			double angleStart = (startTime - startWave) * 1.8 * Math.PI / 1500.0;
			// The end angle uses the same formula 562 ms later, so the sweep between the two grows
			// and shrinks as the wobbles drift apart and back.
			long laterTime = now + 562L;
			double endTime = laterTime;
			double endWave = Math.cos((double) (laterTime * 2L) * Math.PI / 1500.0) * 238.73241463784302;
			double sweep = (endTime - endWave) * 1.8 * Math.PI / 1500.0 - angleStart;
			// 40 segments of 6 vertices make 240 vertices, with 6 floats per vertex for position
			// and color as putVertex writes them.
			float[] ringVertices = new float[240 * 6];
			int vertexOffset = 0;

			for (int i = 0; i < 40; ++i) {
				double segmentStart = i;
				// Segment i+1 starts at the angle where segment i ends, so the band has no gaps.
				double startAngle = LayoutUtils.arcAngle(segmentStart, segmentStart, segmentStart, sweep, 40.0, angleStart);
				double segmentEnd = i + 1;
				double endAngle = LayoutUtils.arcAngle(segmentEnd, segmentEnd, segmentEnd, sweep, 40.0, angleStart);

				// The inner edge sits at 85 percent of ringRadius: with 0.125 the band runs from
				// about 0.106 to 0.125.
				float innerStartX = (float) Math.cos(startAngle) * ringRadius * 0.85f;
				float innerStartY = (float) Math.sin(startAngle) * ringRadius * 0.85f;
				float outerStartX = (float) Math.cos(startAngle) * ringRadius;
				float outerStartY = (float) Math.sin(startAngle) * ringRadius;
				float innerEndX = (float) Math.cos(endAngle) * ringRadius * 0.85f;
				float innerEndY = (float) Math.sin(endAngle) * ringRadius * 0.85f;
				float outerEndX = (float) Math.cos(endAngle) * ringRadius;
				float outerEndY = (float) Math.sin(endAngle) * ringRadius;

				float[] color = ColorPalette.RING;
				// Two triangles per segment: inner start, outer start, outer end, then inner
				// start, outer end, inner end.
				vertexOffset = GlUtil.putVertex(ringVertices, innerStartX, innerStartY, color, vertexOffset);
				vertexOffset = GlUtil.putVertex(ringVertices, outerStartX, outerStartY, color, vertexOffset);
				vertexOffset = GlUtil.putVertex(ringVertices, outerEndX, outerEndY, color, vertexOffset);
				vertexOffset = GlUtil.putVertex(ringVertices, innerStartX, innerStartY, color, vertexOffset);
				vertexOffset = GlUtil.putVertex(ringVertices, outerEndX, outerEndY, color, vertexOffset);
				vertexOffset = GlUtil.putVertex(ringVertices, innerEndX, innerEndY, color, vertexOffset);
			}

			// A new buffer is filled every frame because the angles change with time.
			ByteBuffer buffer = ByteBuffer.allocateDirect(ringVertices.length * 4);
			FloatBuffer vertices = LayoutUtils.toFloatBuffer(buffer, ringVertices);
			GlUtil.bindColorAttributes(vertices, colorPositionLoc, colorAttrLoc);
			GLES20.glDrawArrays(GL10.GL_TRIANGLES, 0, 240);
		}

		// Drawn before the initialized check, so the button shows while the board is still
		// loading.
		drawSprite(undoButtonSprite);

		if (animating) {
			// After 1200 ms the flash ends: the button is dimmed, the controller's check and
			// promotion flags are cleared, message 4 is sent and a GameEndChecker2 task is posted
			// to the controller's handler.
			long elapsed = now - undoStartTime;
			if (elapsed > 1200L) {
				animating = false;
				undoButtonSprite.tint = ColorPalette.DIM;
				GameController controller = boardView.state;
				controller.inCheck = false;
				controller.promotionPending = false;
				controller.sendMessage(new GameMessage(4, null, -1, -1));
				controller.handler.post(new GameEndChecker2(controller));
			} else {
				GLES20.glUseProgram(colorProgram);
				// No translate here, since the bar's vertices are already in projection units.
				GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false,
						projectionMatrix, 0);
				GLES20.glUniform4fv(colorUniformLoc, 1, ColorPalette.WHITE, 0);

				float left = undoOffset[0];
				// The bar is 0.06 of a square wide, 0.015 units with squareSize 0.25.
				float width = squareSize * BUTTON_WIDTH_RATIO;
				float right = left + width;
				float top = undoOffset[1];
				// The bottom edge follows the time left, 1200 - elapsed out of 1200 ms, so the bar
				// changes length over the flash.
				float bottom = LayoutUtils.interpolate(squareSize, 1200L - elapsed, 1200.0f, top);

				float[] buttonVertices = new float[36];
				float[] color = ColorPalette.FLASH;
				int offset = 0;
				offset = GlUtil.putVertex(buttonVertices, left, top, color, offset);
				offset = GlUtil.putVertex(buttonVertices, right, top, color, offset);
				offset = GlUtil.putVertex(buttonVertices, right, bottom, color, offset);
				offset = GlUtil.putVertex(buttonVertices, left, top, color, offset);
				offset = GlUtil.putVertex(buttonVertices, right, bottom, color, offset);
				offset = GlUtil.putVertex(buttonVertices, left, bottom, color, offset);

				ByteBuffer buffer = ByteBuffer.allocateDirect(buttonVertices.length * 4);
				FloatBuffer vertices = LayoutUtils.toFloatBuffer(buffer, buttonVertices);
				GlUtil.bindColorAttributes(vertices, colorPositionLoc, colorAttrLoc);
				GLES20.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
			}
		}

		// Nothing below is drawn until initialized is set, either by startGame or at the end of a
		// reload.
		if (!initialized)
			return;

		// On a reload, highlightFrom and lastMoveFrom get text textures of the player names.
		drawSprite(boardSprite);
		drawSprite(highlightFrom);
		drawSprite(highlightTo);
		drawSprite(lastMoveFrom);
		drawSprite(lastMoveTo);

		if (selectionOffset != null) {
			GLES20.glUseProgram(colorProgram);
			Matrix.translateM(modelMatrix, 0, projectionMatrix, 0,
					selectionOffset[0], selectionOffset[1], 0f);
			GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, modelMatrix, 0);
			GLES20.glUniform4fv(colorUniformLoc, 1, ColorPalette.WHITE, 0);
			// The selection mesh is prebuilt; only the matrix moves it to the selected square's
			// center.
			GlUtil.bindColorAttributes(highlightMesh.vertices, colorPositionLoc, colorAttrLoc);
			highlightMesh.drawable.draw();
		}

		// The same target mesh is drawn once per hinted square, each time moved to that square's
		// offset.
		for (float[] offset : hintOffsets) {
			GLES20.glUseProgram(colorProgram);
			Matrix.translateM(modelMatrix, 0, projectionMatrix, 0, offset[0], offset[1], 0f);
			GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, modelMatrix, 0);
			GLES20.glUniform4fv(colorUniformLoc, 1, ColorPalette.WHITE, 0);
			GlUtil.bindColorAttributes(hintMesh.vertices, colorPositionLoc, colorAttrLoc);
			hintMesh.drawable.draw();
		}

		// Arrow and marker vertices are already in projection units, so only the projection is
		// applied.
		if (moveArrowMesh != null) {
			GLES20.glUseProgram(colorProgram);
			GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, projectionMatrix, 0);
			GLES20.glUniform4fv(colorUniformLoc, 1, ColorPalette.WHITE, 0);
			GlUtil.bindColorAttributes(moveArrowMesh.vertices, colorPositionLoc, colorAttrLoc);
			moveArrowMesh.drawable.draw();
		}

		if (markerMesh != null) {
			GLES20.glUseProgram(colorProgram);
			GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, projectionMatrix, 0);
			GLES20.glUniform4fv(colorUniformLoc, 1, ColorPalette.WHITE, 0);
			GlUtil.bindColorAttributes(markerMesh.vertices, colorPositionLoc, colorAttrLoc);
			markerMesh.drawable.draw();
		}

		// Sprites in either animation list are skipped here and drawn by the animation steps
		// below, after the resting pieces.
		for (Sprite sprite : sidePieces1) {
			if (!movingPieces.contains(sprite) && !animatingPieces.contains(sprite))
				drawSprite(sprite);
		}

		for (Sprite sprite : sidePieces2) {
			if (!movingPieces.contains(sprite) && !animatingPieces.contains(sprite))
				drawSprite(sprite);
		}

		// Each hint sprite gets the hover mesh drawn under it, then its own quad.
		if (!hintSprites.isEmpty()) {
			for (Sprite hint : hintSprites) {
				GLES20.glUseProgram(colorProgram);
				Matrix.translateM(modelMatrix, 0, projectionMatrix, 0,
						hint.position[0], hint.position[1], 0f);
				GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, modelMatrix, 0);
				GLES20.glUniform4fv(colorUniformLoc, 1, ColorPalette.WHITE, 0);
				GlUtil.bindColorAttributes(captureMesh.vertices, colorPositionLoc, colorAttrLoc);
				captureMesh.drawable.draw();
				drawSprite(hint);
			}
		}

		if (!movingPieces.isEmpty()) {
			// Elapsed time is shaped by easeTerm and a half-cosine plus a linear term, then cut to
			// whole milliseconds; once it reaches animDuration the move snaps to its target.
			double elapsed = System.currentTimeMillis() - animStartTime;
			double progress = LayoutUtils.easeTerm(animDuration, animDuration, animDuration,
					0.25, elapsed, elapsed);
			progress = progress * (1.0 - Math.cos(elapsed * Math.PI / animDuration)) +
					0.5 * elapsed;
			long animTime = (long) progress;

			if (animTime < animDuration) {
				for (Sprite sprite : movingPieces) {
					// Blends target and start, with the start weighted by the time left. Example:
					// animTime 125 of 500 gives the start a weight of 0.75.
					sprite.position[0] = LayoutUtils.interpolate(sprite.targetOffset[0],
							animTime, animDuration, sprite.startOffset[0] * (animDuration - animTime) / (float) animDuration);
					sprite.position[1] = LayoutUtils.interpolate(sprite.targetOffset[1],
							animTime, animDuration, sprite.startOffset[1] * (animDuration - animTime) / (float) animDuration);
					drawSprite(sprite);
				}
			} else {
				// On the final frame every moving sprite is put exactly on its target, so the
				// square lookups below find it.
				for (Sprite sprite : movingPieces) {
					sprite.idle = false;
					sprite.position[0] = sprite.targetOffset[0];
					sprite.position[1] = sprite.targetOffset[1];
					drawSprite(sprite);
				}

				// The arrow shows the move just made, and the marker is rebuilt from arrowPath and
				// selectedPieceCode.
				updateMoveArrow(pendingMove);
				updateMarker(true);

				// Move flags in bits 14-15: 0x8000 takes the pawn one row behind the target, 0x4000 promotes
				if ((pendingMove & 0xc000) == 0x8000) {
					// Which side moved is judged from the first moving sprite alone. Example with
					// playerColor 0: a sidePieces1 pawn landing on square 20 takes the sidePieces2
					// piece on square 12.
					if (sidePieces1.contains(movingPieces.get(0))) {
						int target = pendingMove & 0x3f;
						Sprite taken = playerColor == 0
								? findInRightList(target - 8)
								: findInRightList(target + 8);
						sidePieces2.remove(taken);
						addCapturedOnTop(taken);
					} else {
						int target = pendingMove & 0x3f;
						Sprite taken = playerColor == 0
								? findInLeftList(target + 8)
								: findInLeftList(target - 8);
						sidePieces1.remove(taken);
						addCapturedOnBottom(taken);
					}
				} else {
					// On a plain move, any piece of the other side standing on the target goes to
					// that side's captured row.
					int target = pendingMove & 0x3f;
					if (sidePieces1.contains(movingPieces.get(0))) {
						Sprite captured = findInRightList(target);
						if (captured != null) {
							sidePieces2.remove(captured);
							addCapturedOnTop(captured);
						}

						// Promotion swaps the first moving sprite's quad: promoType 5 gives a
						// queen, 4 a rook, 3 a bishop and anything else a knight, with white codes
						// when playerColor is 0.
						if ((pendingMove & 0xc000) == 0x4000) {
							int promoType = GlUtil.promotionType(pendingMove);
							if (playerColor == 0) {
								if (promoType == 5) {
									movingPieces.get(0).texture = pieceByCode(5);
									movingPieces.get(0).typeCode = secondaryTypeCode(5);
								} else if (promoType == 4) {
									movingPieces.get(0).texture = pieceByCode(4);
									movingPieces.get(0).typeCode = secondaryTypeCode(4);
								} else if (promoType == 3) {
									movingPieces.get(0).texture = pieceByCode(3);
									movingPieces.get(0).typeCode = secondaryTypeCode(3);
								} else {
									movingPieces.get(0).texture = pieceByCode(2);
									movingPieces.get(0).typeCode = secondaryTypeCode(2);
								}
							} else if (promoType == 5) {
								movingPieces.get(0).texture = pieceByCode(13);
								movingPieces.get(0).typeCode = secondaryTypeCode(13);
							} else if (promoType == 4) {
								movingPieces.get(0).texture = pieceByCode(12);
								movingPieces.get(0).typeCode = secondaryTypeCode(12);
							} else if (promoType == 3) {
								movingPieces.get(0).texture = pieceByCode(11);
								movingPieces.get(0).typeCode = secondaryTypeCode(11);
							} else {
								movingPieces.get(0).texture = pieceByCode(10);
								movingPieces.get(0).typeCode = secondaryTypeCode(10);
							}
						}
					} else {
						Sprite captured = findInLeftList(target);
						if (captured != null) {
							sidePieces1.remove(captured);
							addCapturedOnBottom(captured);
						}

						// Mirrors the branch above: a sidePieces2 piece gets white codes when
						// playerColor is 1.
						if ((pendingMove & 0xc000) == 0x4000) {
							int promoType = GlUtil.promotionType(pendingMove);
							if (playerColor == 1) {
								if (promoType == 5) {
									movingPieces.get(0).texture = pieceByCode(5);
									movingPieces.get(0).typeCode = secondaryTypeCode(5);
								} else if (promoType == 4) {
									movingPieces.get(0).texture = pieceByCode(4);
									movingPieces.get(0).typeCode = secondaryTypeCode(4);
								} else if (promoType == 3) {
									movingPieces.get(0).texture = pieceByCode(3);
									movingPieces.get(0).typeCode = secondaryTypeCode(3);
								} else {
									movingPieces.get(0).texture = pieceByCode(2);
									movingPieces.get(0).typeCode = secondaryTypeCode(2);
								}
							} else if (promoType == 5) {
								movingPieces.get(0).texture = pieceByCode(13);
								movingPieces.get(0).typeCode = secondaryTypeCode(13);
							} else if (promoType == 4) {
								movingPieces.get(0).texture = pieceByCode(12);
								movingPieces.get(0).typeCode = secondaryTypeCode(12);
							} else if (promoType == 3) {
								movingPieces.get(0).texture = pieceByCode(11);
								movingPieces.get(0).typeCode = secondaryTypeCode(11);
							} else {
								movingPieces.get(0).texture = pieceByCode(10);
								movingPieces.get(0).typeCode = secondaryTypeCode(10);
							}
						}
					}
				}

				// Cleared after captures and promotion, so the moved pieces are drawn by the
				// resting-piece loops from the next frame on.
				movingPieces.clear();
				GameController controller = boardView.state;
				// The end-of-game check is posted only when the controller reports no move in
				// progress.
				if (!controller.moveInProgress)
					controller.handler.post(new GameEndCheckTask(controller));
			}
		}

		// Uses the same timing as the move animation, sharing animStartTime and animDuration. It
		// ends without captures: it dims the undo button and posts a TurnSwitchTask instead.
		if (!animatingPieces.isEmpty()) {
			double elapsed = System.currentTimeMillis() - animStartTime;
			double progress = LayoutUtils.easeTerm(animDuration, animDuration, animDuration,
					0.25, elapsed, elapsed);
			progress = progress * (1.0 - Math.cos(elapsed * Math.PI / animDuration)) +
					0.5 * elapsed;
			long animTime = (long) progress;

			if (animTime < animDuration) {
				for (Sprite sprite : animatingPieces) {
					sprite.position[0] = LayoutUtils.interpolate(sprite.targetOffset[0],
							animTime, animDuration, sprite.startOffset[0] * (animDuration - animTime) / (float) animDuration);
					sprite.position[1] = LayoutUtils.interpolate(sprite.targetOffset[1],
							animTime, animDuration, sprite.startOffset[1] * (animDuration - animTime) / (float) animDuration);
					drawSprite(sprite);
				}
			} else {
				for (Sprite sprite : animatingPieces) {
					sprite.position[0] = sprite.targetOffset[0];
					sprite.position[1] = sprite.targetOffset[1];
					drawSprite(sprite);
				}

				updateMoveArrow(pendingMove);
				updateMarker(true);
				animatingPieces.clear();
				boardView.renderer.undoButtonSprite.tint = ColorPalette.DIM;
				GameController controller = boardView.state;
				controller.handler.post(new TurnSwitchTask(controller));
			}
		}

		// The captured rows are drawn last in each frame.
		for (Sprite sprite : capturedOnBottom) {
			drawSprite(sprite);
		}

		for (Sprite sprite : capturedOnTop) {
			drawSprite(sprite);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// boardOffset lands on the top-left cell center and undoOffset one square in from the
		// top-right corner. Example with squareSize 0.25 and aspectRatio 1.6: boardOffset is
		// (-0.875, 1.475) and undoOffset (0.75, 1.35).
		GLES20.glViewport(0, 0, width, height);
		boardOffset = new float[] {squareSize / 2f + -1f,
				aspectRatio - squareSize / 2f};

		undoOffset = new float[] {1f - squareSize,
				aspectRatio - squareSize};

		// Assets load only while initialized is false: until startGame sets it, and again in each
		// new GL context. An IOException stops loading at the failing file and leaves the
		// remaining textures unset.
		if (!initialized) {
			// Frees every slot, so loading starts again from slot 0 in a fixed order.
			for (int i = 0; i < textureSlotFree.length; ++i)
				textureSlotFree[i] = true;

			AssetManager assets = context.getAssets();
			List<InputStream> opened = new ArrayList<InputStream>();
			// Pieces are told apart by their quad, by reference (pieceTypeCode, removeCapturedOnTop),
			// so a reload keeps the quads the pieces hold; they use the same slots as the new ones.
			gl.Sprite[] kept = {whiteRook, whiteKnight, whiteBishop, whiteQueen, whiteKing, whitePawn,
					blackRook, blackKnight, blackBishop, blackQueen, blackKing, blackPawn};

			try {
				// The board image is chosen by playerColor. On a load the board takes slot 0, the
				// twelve pieces slots 1 to 12 and the undo button slot 13.
				gl.Sprite boardTexture = loadBoardTexture(track(opened, assets.open(playerColor == 0
						? "chess/board-white-view.jpg" : "chess/board-black-view.jpg")));

				boardSprite = new Sprite(boardTexture,
						new float[] {0f, 0f},
						new float[] {1f, 1f});

				// Each call passes a horizontal scale, a vertical scale and a baseline shift for
				// that image; the white and black piece of one kind share the same values.
				whiteRook = loadPieceTexture(track(opened, assets.open("chess/white-rook.png")), 0.72f, 0.7f, -0.025f);
				whiteKnight = loadPieceTexture(track(opened, assets.open("chess/white-knight.png")), 0.7f, 0.8f, -0.012f);
				whiteBishop = loadPieceTexture(track(opened, assets.open("chess/white-bishop.png")), 0.62f, 0.8f, -0.011f);
				whiteQueen = loadPieceTexture(track(opened, assets.open("chess/white-queen.png")), 0.9f, 0.65f, -0.03f);
				whiteKing = loadPieceTexture(track(opened, assets.open("chess/white-king.png")), 0.85f, 0.85f, -0.006f);
				whitePawn = loadPieceTexture(track(opened, assets.open("chess/white-pawn.png")), 0.43f, 0.68f, -0.025f);

				blackRook = loadPieceTexture(track(opened, assets.open("chess/black-rook.png")), 0.72f, 0.7f, -0.025f);
				blackKnight = loadPieceTexture(track(opened, assets.open("chess/black-knight.png")), 0.7f, 0.8f, -0.012f);
				blackBishop = loadPieceTexture(track(opened, assets.open("chess/black-bishop.png")), 0.62f, 0.8f, -0.011f);
				blackQueen = loadPieceTexture(track(opened, assets.open("chess/black-queen.png")), 0.9f, 0.65f, -0.03f);
				blackKing = loadPieceTexture(track(opened, assets.open("chess/black-king.png")), 0.85f, 0.85f, -0.006f);
				blackPawn = loadPieceTexture(track(opened, assets.open("chess/black-pawn.png")), 0.43f, 0.68f, -0.025f);

				gl.Sprite undoTexture = loadSquareTexture(
						track(opened, assets.open("common/undo-button.png")));
				// On a reload the old tint is kept, so a dimmed button stays dimmed; a first load
				// starts dimmed.
				float[] undoTint = reloading ? undoButtonSprite.tint : ColorPalette.DIM;
				undoButtonSprite = new Sprite(undoTexture,
						new float[] {1f - squareSize / 2f,
								aspectRatio - squareSize / 2f},
						new float[] {1f, 1f});
				undoButtonSprite.tint = undoTint;
			} catch (IOException ignored) {
			} finally {
				for (InputStream in : opened)
					TextureLoader.closeQuietly(in);
			}

			// A reload also loads the names startGame loaded, and sets initialized itself, since
			// startGame does not come again: the game goes on where it was.
			if (reloading) {
				// The old quads come back with their slot numbers, and textureIds at those slots
				// now holds the newly loaded names, so pieces already on the board draw with the
				// new textures.
				whiteRook = kept[0]; whiteKnight = kept[1]; whiteBishop = kept[2]; whiteQueen = kept[3]; whiteKing = kept[4]; whitePawn = kept[5];
				blackRook = kept[6]; blackKnight = kept[7]; blackBishop = kept[8]; blackQueen = kept[9]; blackKing = kept[10]; blackPawn = kept[11];
				// Names load after the pieces, so they take the slots after the undo button.
				highlightFrom.texture = loadTextTexture(boardView.state.playerNames[1], -1, 0, 1f, 0.17999999f, 20f);
				lastMoveFrom.texture = loadTextTexture(boardView.state.playerNames[0], -1, 0, 1f, 0.17999999f, 20f);
				initialized = true;
			} else {
				// A first load leaves boardVisible set, so the ring keeps drawing.
				boardVisible = true;
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new context holds none of the textures, so onSurfaceChanged loads them again.
		reloading = initialized;
		// Clearing this makes onSurfaceChanged load the assets and keeps onDrawFrame from drawing
		// the board until they are back.
		initialized = false;

		// The clear color comes from boardColor; createProgram receives it together with the cull,
		// depth and blend switches and the source-alpha blend factors.
		float[] bgColor = ColorPalette.toRgba(boardColor);
		textureProgram = LayoutUtils.createProgram(bgColor[0],
				bgColor[1], bgColor[2], bgColor[3], GLES20.GL_CULL_FACE,
				GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND,
				GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
				"uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}",
				"precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");

		// Locations are fetched by the names declared in the shader source above; drawSprite uses
		// all five.
		textureMatrixLoc = GLES20.glGetUniformLocation(textureProgram, "u_Matrix");
		textureColorLoc = GLES20.glGetUniformLocation(textureProgram, "u_Color");
		textureUnitLoc = GLES20.glGetUniformLocation(textureProgram, "u_TextureUnit");
		texturePositionLoc = GLES20.glGetAttribLocation(textureProgram, "a_Position");
		textureCoordinateLoc = GLES20.glGetAttribLocation(textureProgram, "a_TextureCoordinates");

		// Color-only program for meshes: the fragment color is the vertex color times u_Color.
		colorProgram = GlUtil.createProgram(
				"uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;\nattribute vec4 a_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    v_Color = a_Color;\n    gl_Position = u_Matrix * a_Position;\n}",
				"precision mediump float;\n\nuniform vec4 u_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    gl_FragColor = v_Color * u_Color;\n}");

		colorMatrixLoc = GLES20.glGetUniformLocation(colorProgram, "u_Matrix");
		colorUniformLoc = GLES20.glGetUniformLocation(colorProgram, "u_Color");
		colorPositionLoc = GLES20.glGetAttribLocation(colorProgram, "a_Position");
		colorAttrLoc = GLES20.glGetAttribLocation(colorProgram, "a_Color");
	}

	/**
	 * Works like removeCapturedOnTop, for the bottom row that starts at BoardGeometry.cornerLow.
	 */
	public void removeCapturedOnBottom(int piece) {
		gl.Sprite texture = pieceByCode(piece);
		Sprite captured = null;
		for (Sprite sprite : capturedOnBottom) {
			if (sprite.texture == texture) {
				captured = sprite;
				break;
			}
		}

		capturedOnBottom.remove(captured);

		List<Sprite> rearranged = new ArrayList<Sprite>();
		float[] scale = {CAPTURED_SCALE, CAPTURED_SCALE};
		float x = BoardGeometry.cornerLow[0];
		float y = BoardGeometry.cornerLow[1];

		for (Sprite existing : capturedOnBottom) {
			gl.Sprite pieceTexture = existing.texture;
			x = LayoutUtils.placeAfter(pieceTexture.width, 2f, CAPTURED_SCALE, x);
			rearranged.add(new Sprite(pieceTexture, new float[] {x, y}, scale));
			x = LayoutUtils.advance(pieceTexture.width, 2f, CAPTURED_SCALE, CAPTURE_GAP, x);
		}

		capturedOnBottom = rearranged;
	}

	/**
	 * Passing false clears the marker. Passing true builds it only when arrowPath has squares and
	 * a piece is selected, and clears it otherwise.
	 */
	public void updateMarker(boolean visible) {
		if (!visible) {
			markerMesh = null;
		} else if (arrowPath != null && !arrowPath.isEmpty() && selectedPieceCode != -1) {
			markerMesh = GlUtil.createLegalMoveBatch(playerColor, arrowPath, selectedPieceCode);
		} else {
			markerMesh = null;
		}
	}

	/**
	 * Decodes the move for the arrow: the target from bits 0-5 and the origin from bits 6-11. A
	 * move of 0 clears the arrow.
	 */
	public void updateMoveArrow(int move) {
		if (move == 0) {
			moveArrowMesh = null;
		} else {
			int from = (move >>> 6) & 0x3f;
			int to = move & 0x3f;
			int[] path;

			// With both flag bits set, the arrow ends two squares from the origin toward the
			// target. Example: from 4 to 7 gives {4, 6}; from 4 to 0 gives {4, 2}.
			if ((move & 0xc000) == 0xc000) {
				path = to > from
						? new int[] {from, from + 2}
						: new int[] {from, from - 2};
			} else {
				path = new int[] {from, to};
			}

			moveArrowMesh = GlUtil.createLastMoveBatch(playerColor, path);
		}
	}

	/**
	 * Replaces all hints: clears hint sprites and offsets, sets the selection or clears it for -1,
	 * then adds one square center per option. A null set leaves no hints.
	 */
	public void setMoveHints(int selected, Set<Integer> options) {
		hintSprites.clear();
		hintOffsets.clear();

		if (selected != -1) {
			selectionOffset = BoardGeometry.squareCenter(selected, playerColor);
		} else {
			selectionOffset = null;
		}

		if (options != null) {
			for (int square : options) {
				hintOffsets.add(BoardGeometry.squareCenter(square, playerColor));
			}
		}
	}

	private static final float BUTTON_WIDTH_RATIO = 0.06f;

	/**
	 * Records each stream as soon as it is opened, so the finally block in onSurfaceChanged closes
	 * every stream opened before a failure.
	 */
	private static InputStream track(List<InputStream> opened, InputStream in) {
		opened.add(in);
		return in;
	}
}
