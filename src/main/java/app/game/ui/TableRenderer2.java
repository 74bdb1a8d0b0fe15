/*
 * Renders a four-seat trick-taking card table with OpenGL ES 2.0 and holds the layout and
 * animation state that the table's host changes between frames. onSurfaceCreated compiles a
 * textured and a flat-color shader program, onSurfaceChanged loads the card, button and number
 * images into a 32-slot texture table, computes the layout and calls host.tableReady, and
 * onDrawFrame then draws the whole table each frame. Seats are local to the viewer: index 0 is the
 * bottom hand, 1 the left, 2 the top and 3 the right, and absolute seat s shows at (s + 4 - seat)
 * % 4. Moves are animated by saving current poses, computing goal poses and stamping startTime,
 * after which onDrawFrame interpolates and drops the saved lists once a move ends. Text labels and
 * dialogs are painted into Bitmaps, uploaded as textures, and their slots are handed back with
 * releaseTexture.
 */
package app.game.ui;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.altelix.bomg.ThisApp;

import app.game.draw.Bridge;
import app.game.draw.Colors;
import app.game.draw.DrawCall;
import gl.ColorPalette;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every GL call here needs the renderer's context, so besides the three Renderer callbacks the
 * texture-building and draw helpers must also run on the GL thread, where onDrawFrame reads the
 * public fields each frame.
 */
public class TableRenderer2 implements GLSurfaceView.Renderer {
	/**
	 * A card on screen: posX and posY are in projection units (x from -1 to 1, y from -aspect to
	 * aspect), rotation is in degrees about the screen normal, and onDrawFrame overwrites all
	 * three while a move is running.
	 */
	public static class PlayingCard {
		public float posX;
		public float posY;
		public float rotation;
		public Bridge.Card card;
		/**
		 * loadCardTexture gives this sprite four quads over the image's four quarters, and
		 * drawCard hands card.suit to GlUtil.bindTexturedQuad with them, so the face-down
		 * placeholders (suit 3 with jokerSprite) share one sprite.
		 */
		public gl.Sprite cardSprite;
		
		public PlayingCard(float xPos, float yPos, float rot, Bridge.Card c, gl.Sprite sprite) {
			posX = xPos;
			posY = yPos;
			rotation = rot;
			card = c;
			cardSprite = sprite;
		}
	}
	
	/**
	 * A placed label: layoutSeatViews gives the side seats' labels rotation -90 or 90, so their
	 * sprite width runs along y and its spacing and background math for those seats works on y.
	 */
	public static class Sprite {
		public float posX;
		public float posY;
		public float rotation;
		public gl.Sprite sprite;
		
		public Sprite(float xPos, float yPos, float rot, gl.Sprite spr) {
			posX = xPos;
			posY = yPos;
			rotation = rot;
			sprite = spr;
		}
	}
	
	/**
	 * One seat's three labels and the clear background rectangle behind them; layoutSeatViews
	 * rebuilds all four and onDrawFrame draws each non-null entry.
	 */
	public static class SeatViews {
		public Sprite nameLabel;
		public Sprite bidLabel;
		public Sprite scoreLabel;
		public DrawCall background;

		public SeatViews(int seat) {
		}
	}
	
	/**
	 * Orders cards by ascending card.order; sorting the own hand with it makes index order equal
	 * left-to-right draw order, and findHandCardAt treats a higher index as lying on top.
	 */
	public static Comparator<PlayingCard> cardComparator = new Comparator<PlayingCard>() {
		@Override
		public int compare(PlayingCard lhs, PlayingCard rhs) {
			return lhs.card.order - rhs.card.order;
		}
	};

	/**
	 * Supplies touchHandler state, player names and the interactive and replaying flags, and
	 * receives the tableReady, playDone, bidDone and passDone calls made from the draw loop.
	 */
	public TableHost<?> host;
	public Activity activity;
	public int screenWidth;
	public int screenHeight;
	
	/**
	 * Absolute seat (0 to 3) of this player; each conversion between absolute and local seats in
	 * the layout, label and animation code rotates by it.
	 */
	public int seat = 0;
	
	public final float[] modelMatrix = new float[16];
	/**
	 * Scratch matrix: each draw helper writes projMatrix translated, and maybe rotated, into it
	 * before uploading, so no transform carries over from one draw to the next.
	 */
	public final float[] mvpMatrix = new float[16];
	/**
	 * Orthographic projection set in the constructor. With x spanning 2 units over screenWidth
	 * pixels and y spanning 2 × aspect units over screenHeight pixels, one unit is screenWidth / 2
	 * pixels on both axes when the surface matches that screen size, which the bitmap sizing code
	 * relies on.
	 */
	public final float[] projMatrix = new float[16];
	/**
	 * Height over width: a 1080 × 1920 screen gives 1.7778, so the bottom edge is y = -1.7778 and
	 * the top edge 1.7778.
	 */
	public float aspect = 1.0F;
	/**
	 * Uniform and attribute handles of the textured program, looked up in onSurfaceCreated; a new
	 * GL context gives new values.
	 */
	public int textureProgram;
	public int matrixUniform;
	public int tintUniform;
	public int textureUnitUniform;
	
	public int positionAttrib;
	public int texCoordAttrib;

	/**
	 * Handles of the flat-color program used for meshes, label backgrounds and the spinner.
	 */
	public int colorProgram;
	public int colorMatrixUniform;
	public int flatColorUniform;
	
	public int colorPositionAttrib;
	public int colorAttrib;
	
	/**
	 * Cards per local seat; the constructor adds four empty lists so get(0) to get(3) always
	 * exist.
	 */
	public List<List<PlayingCard>> seatCards = new ArrayList<List<PlayingCard>>(); 
	/**
	 * The current trick's cards in play order; animSeats holds, at the same index, the absolute
	 * seat that played each.
	 */
	public List<PlayingCard> animCards = new ArrayList<PlayingCard>();
	public List<Integer> animSeats = new ArrayList<Integer>();
	/**
	 * Cards in the center area: the own cards picked to pass, or after applyPassedCards the ones
	 * received from the partner; currentPlayedPos and targetPlayedPos run parallel to it.
	 */
	public List<PlayingCard> playedCards = new ArrayList<PlayingCard>();
	
	/**
	 * Card under the finger; while touchHandler.dragState is 1 it is left out of the normal passes
	 * and drawn last by updateHoverCard.
	 */
	public PlayingCard hoveredCard;
	/**
	 * Face-down card built in onSurfaceChanged from Bridge.Card(3, 0) and jokerSprite; the trick
	 * animation turns to it and applyPassedCards copies its card and sprite for the cards sent to
	 * the partner.
	 */
	public PlayingCard centerCard;
	/**
	 * When true onDrawFrame shades from the table bottom upward with highlightMesh;
	 * sortAndLayoutHand, moveCard and layoutHandWithHover reset it.
	 */
	public boolean highlightOn = false;
	
	/**
	 * Per local seat and parallel to seatCards: the [x, y, rotation] each card had when a move
	 * began, and the pose it moves to. Either list being empty tells onDrawFrame the seat is at
	 * rest, and both are emptied when a move ends.
	 */
	public List<List<float[]>> currentPos = new ArrayList<List<float[]>>();
	public List<List<float[]>> targetPos = new ArrayList<List<float[]>>();
	
	/**
	 * Indexed by local seat; entries stay null until layoutSeatViews first runs, and onDrawFrame
	 * skips null ones.
	 */
	public SeatViews[] seatViews = new SeatViews[4];

	/**
	 * Height cap in drawLabel as a fraction of half the screen width: 0.12667 × 1080 / 2 is about
	 * 68 pixels.
	 */
	public float fontScale = 0.12666667F;
	public float fontSize = 22.0F;
	
	/**
	 * Centers of the bid, pass and trick buttons, the pass indicator and the number pad, in
	 * projection units; onSurfaceChanged sets them, so they are null before, which the button hit
	 * tests check.
	 */
	public float[] bidButtonPos;
	public float[] passButtonPos;
	public float[] trickButtonPos;
	public float[] playButtonPos;
	public float[] indicatorPos;
	public float[] spinnerPos;
	public float spinnerRadius;
	/**
	 * Starting limits; computeLayout only lowers menuHeight, buttonSize and indicatorSize to fit
	 * the table, so running it again with the same bounds gives the same values.
	 */
	public float indicatorSize = 0.25F;
	public float menuHeight = 0.7F;
	public float buttonSize = 0.3F;
	/**
	 * Meshes built by computeLayout: the ring drawn round a dragged card, the shade over the
	 * table, and the full-screen backdrop behind dialogs.
	 */
	public DrawCall ringMesh;
	public DrawCall highlightMesh;
	public DrawCall backdropMesh;
	
	public float[] numberRowPos;
	
	/**
	 * tableBounds is {left, bottom, right, top} of the area between the four hands and tableCenter
	 * its middle; playAreaBounds is a cardSize square centered there whose height and width decide
	 * when side and top hands must overlap.
	 */
	public float[] tableCenter;
	public float[] tableBounds;
	public float[] playAreaBounds = new float[4];
	
	public float cardSize;
	/**
	 * False until onSurfaceChanged has loaded the textures; onDrawFrame only clears the screen
	 * before that.
	 */
	public boolean ready = false;
	/** The textures are loaded again for a new GL context, with the game already under way. */
	public boolean reloading;
	/**
	 * Zero until the first card image sets it in loadCardTexture; cardWidth starts as an upper
	 * bound that the same step lowers to fit the screen.
	 */
	public float cardHeight = 0.0F;
	public float cardWidth = 0.52F;
	public float margin = 0.02F;
	public float sideGap = 0.08F;
	public float topMargin = 0.2F;
	public float seatSlotScale = 0.85F;
	public float outlineWidth = 0.01F;
	public float labelScale = 0.4F;
	public float avatarScale = 0.75F;
	/**
	 * loadCardTexture requires handOverlapFactor + 1 card heights to fit in the usable height, so
	 * 2 means three.
	 */
	public float handOverlapFactor = 2.0F;
	
	/**
	 * Which timeline onDrawFrame runs: trickAnimating for collecting a trick, playedAnimating and
	 * passAnimating for the center cards; passAnimating also stretches hand moves from 75 to 350
	 * ms. startTime is the shared clock for all of them and for the bid-label blink.
	 */
	public boolean trickAnimating = false;
	public boolean playedAnimating = false;
	public boolean passAnimating = false;
	public long startTime;
	
	/**
	 * Start and goal poses of playedCards, [x, y, rotation] per card; currentPlayedPos non-null
	 * means a center move is running.
	 */
	public float[][] currentPlayedPos;
	public float[][] targetPlayedPos;
	
	/**
	 * Where each local seat's trick card rests, as [x, y, rotation], set by computeLayout.
	 */
	public float[][] seatAnimPos = new float[4][3];
	/**
	 * Start pose of the newest trick card; while non-null and no trick is being collected,
	 * updateTrickAnimation slides that card from here to its seat spot.
	 */
	public float[] playedFrom;
	
	/**
	 * Cards the player may play now, null meaning all; the others are drawn light gray and
	 * findHandCardAt does not pick them.
	 */
	public List<Bridge.Card> allowedCards;
	
	/**
	 * Texture slot table: sprites keep a slot index in textureId, textureHandles maps it to the GL
	 * texture name, and true in textureIdFree means allocateTextureSlot may hand the slot out.
	 */
	public boolean[] textureIdFree = new boolean[32];
	public int[] textureHandles = new int[32];
	
	public gl.Sprite aceSprite;
	public gl.Sprite twoSprite;
	public gl.Sprite threeSprite;
	public gl.Sprite fourSprite;
	public gl.Sprite fiveSprite;
	public gl.Sprite sixSprite;
	public gl.Sprite sevenSprite;
	public gl.Sprite eightSprite;
	public gl.Sprite nineSprite;
	public gl.Sprite tenSprite;
	public gl.Sprite jackSprite;
	public gl.Sprite queenSprite;
	public gl.Sprite kingSprite;
	public gl.Sprite jokerSprite;
	/**
	 * Five-quad atlas from loadButtonAtlas; onDrawFrame uses quad 2 for the bid button, 3 for the
	 * trick button, 1 for pass, and drawOverlay quad 0 for the number pad's play button.
	 */
	public gl.Sprite buttonAtlas;
	public gl.Sprite indicatorSprite;
	/**
	 * Fourteen buttonSize squares for bids 0 to 13, built by loadNumberAtlas.
	 */
	public gl.Sprite numberAtlas;
	/**
	 * Text colors by local seat in the points dialog.
	 */
	public int[] seatColors = Colors.PALETTE;
	public gl.Sprite roundDialog;
	public boolean showRing = true;
	/**
	 * The single-player table's Undo button, a buttonSize square centred at bottomButtonCenter
	 * and tinted dealerColor; it stays null at a Bluetooth table.
	 */
	public gl.Sprite bottomButton;
	public float[] bottomButtonCenter;
	public float[] dealerColor = Colors.HIGHLIGHT;
	public boolean showRoundDialog = false;
	public gl.Sprite roundPointsDialog;
	public boolean showPointsDialog = false;
	
	public float[] activeTeamColor  = Colors.LIGHT_GRAY;
	public float[] firstTeamColor   = ColorPalette.WHITE;
	public float[] secondTeamColor  = ColorPalette.WHITE;
	
	/**
	 * Number of cards to pass, which setPassCount stores; non-zero shows the pass button and
	 * indicator, and moveCard enables the pass button once playedCards reaches this size.
	 */
	public int roundState           = 0;
	/**
	 * Highest bid the number pad enables: higher numbers are drawn light gray and findNumberButton
	 * ignores them.
	 */
	public int visibleCards         = 13;
	/**
	 * Number pad button currently selected, or -1; isSelectedCardHit answers false while it is -1.
	 */
	public int hoverIndex           = -1;
	
	public float[] hoverColor       = Colors.LIGHT_GRAY;
	public float[] selectColor      = Colors.HIGHLIGHT;
	
	/**
	 * Local seat whose bid label blinks, or -1 for none.
	 */
	public int highlightSeat        = -1;
	
	/**
	 * Reads the pixel size from the application object, sets the projection and creates the
	 * per-seat lists; no GL work happens here because the context may not exist yet.
	 */
	public TableRenderer2(Activity activity, TableHost<?> host, int seat) {
		this.activity = activity;
		this.host = host;
		this.seat = seat;
		
		// screenSize holds {width, height} in pixels.
		int[] dims = ((ThisApp) activity.getApplicationContext()).screenSize;
		screenWidth = dims[0];
		screenHeight = dims[1];
		
		this.aspect = (float) screenHeight / screenWidth;
		
		Matrix.orthoM(projMatrix, 0, -1.0F, 1.0F, -aspect, aspect, -1.0F, 1.0F);
		Matrix.setIdentityM(modelMatrix, 0);
		
		// Four lists each, one per local seat, because the layout and draw code index them 0 to 3
		// without checks.
		LayoutUtils.addEmptyList(seatCards);
		LayoutUtils.addEmptyList(seatCards);
		LayoutUtils.addEmptyList(seatCards);
		LayoutUtils.addEmptyList(seatCards);
		LayoutUtils.addEmptyList(currentPos);
		LayoutUtils.addEmptyList(currentPos);
		LayoutUtils.addEmptyList(currentPos);
		LayoutUtils.addEmptyList(currentPos);
		LayoutUtils.addEmptyList(targetPos);
		LayoutUtils.addEmptyList(targetPos);
		LayoutUtils.addEmptyList(targetPos);
		LayoutUtils.addEmptyList(targetPos);
	}
	
	/**
	 * Prefixes positive values with a plus sign: 5 gives "+5", -3 gives "-3" and 0 gives "0".
	 */
	public static String formatSigned(int value) {
		return (value > 0 ? "+" : "") + value;
	}
	
	/**
	 * A null list counts as holding nothing; cards are matched with sameAs, not by reference.
	 */
	public static boolean containsCard(List<Bridge.Card> cards, Bridge.Card target) {
		if (cards == null) {
			return false;
		}
		for (Bridge.Card candidate : cards) {
			if (candidate.sameAs(target)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds the four per-suit counts of one absolute seat: {3, 4, 2, 4} gives 13. The row must have
	 * at least four entries.
	 */
	public static int sumCounts(int[][] counts, int row) {
		int total = 0;
		for (int col = 0; col < 4; col++) {
			total += counts[row][col];
		}
		return total;
	}
	
	/**
	 * Builds a bid label texture in one of two forms and returns a sprite holding a new texture
	 * slot, which must be released when replaced. layoutSeatViews passes its names flag here, so
	 * layoutAllHands gets the one-line form and the points dialog the two-row form.
	 */
	public final gl.Sprite createBidSprite(boolean partnerBid, int bid, boolean blind, int tricksTaken,
			int foreground, int background, float maxWidthFraction, float maxHeightFraction, float textSize) {
		if (partnerBid) {
			// Bid -1 shows "Bid: ?" in foreground; a known bid is drawn in the fixed color
			// 0xFF33FF33 instead.
			String label = bid == -1 ? "Bid: ?" : (blind ? "Bid: B-0" : LayoutUtils.concat("Bid: ", bid));
			Bitmap bitmap = GlUtil.createTextBitmap(label, textSize,
					bid == -1 ? foreground : 0xFF33FF33, background,
					Bitmap.Config.ARGB_8888, screenWidth);
			// The limits are in pixels: a fraction f of projection units is screenWidth × f / 2
			// pixels, so with 1080 pixels and labelScale 0.4 a label wider than 216 pixels is
			// shrunk.
			if (bitmap.getWidth() > screenWidth * maxWidthFraction / 2.0F
					|| bitmap.getHeight() > screenWidth * maxHeightFraction / 2.0F) {
				// Both calls feed one factor, and width and height are divided by it so the text
				// keeps its aspect ratio.
				float scale = LayoutUtils.fitWidth(screenWidth, maxWidthFraction, 2.0F, bitmap.getWidth());
				scale = LayoutUtils.fitHeight(screenWidth, maxHeightFraction, 2.0F, bitmap.getHeight(), scale);
				bitmap = Bitmap.createScaledBitmap(bitmap,
						(int) (bitmap.getWidth() / scale),
						(int) (bitmap.getHeight() / scale), true);
			}
			gl.Sprite sprite = new gl.Sprite();
			GlUtil.fitSprite(sprite, bitmap, screenWidth, screenWidth);
			// The slot stays taken until releaseTexture; layoutSeatViews releases the old label
			// slots before it builds new ones.
			int handle = allocateTextureSlot();
			sprite.textureId = handle;
			textureHandles[handle] = TextureLoader.loadTexture(bitmap, handle);
			return sprite;
		}

		// Two-row form: labels left-aligned and values right-aligned on rows placed by computeY
		// around a quarter and three quarters of the height, with a bar between. takenLabel and
		// bidLabel are made only to size the bitmap.
		String bidText = blind ? "B-0" : LayoutUtils.concat("", bid);
		Bitmap takenLabel = GlUtil.createTextBitmap(LayoutUtils.concat("Taken  ", tricksTaken), textSize,
				foreground, background, Bitmap.Config.ARGB_8888, screenWidth);
		Bitmap bidLabel = GlUtil.createTextBitmap(LayoutUtils.concat("Bid  ", bidText), textSize, foreground, background,
				Bitmap.Config.ARGB_8888, screenWidth);
		// Example: rows of 120 × 30 and 100 × 30 pixels give a 120 × 66 bitmap; the extra tenth of
		// height leaves room for the bar.
		int width = Math.max(takenLabel.getWidth(), bidLabel.getWidth());
		int height = (int) ((takenLabel.getHeight() + bidLabel.getHeight()) * 1.1F);
		Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combined);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(foreground);

		Bitmap topLabel = GlUtil.createTextBitmap("Taken", textSize, foreground, background, Bitmap.Config.ARGB_8888, screenWidth);
		Bitmap topValue = GlUtil.createTextBitmap(Integer.toString(tricksTaken), textSize, foreground,
				background, Bitmap.Config.ARGB_8888, screenWidth);
		Bitmap bottomLabel = GlUtil.createTextBitmap("Bid", textSize, foreground, background, Bitmap.Config.ARGB_8888, screenWidth);
		Bitmap bottomValue = GlUtil.createTextBitmap(bidText, textSize, foreground, background,
				Bitmap.Config.ARGB_8888, screenWidth);

		canvas.drawColor(background);
		canvas.drawBitmap(topLabel, 0.0F, LayoutUtils.computeY(topLabel, 2, height / 4), paint);
		canvas.drawBitmap(topValue,
				width - topValue.getWidth(),
				LayoutUtils.computeY(topValue, 2, height / 4), paint);
		canvas.drawBitmap(bottomLabel, 0.0F, LayoutUtils.computeY(bottomLabel, 2, height * 3 / 4), paint);
		canvas.drawBitmap(bottomValue,
				width - bottomValue.getWidth(),
				LayoutUtils.computeY(bottomValue, 2, height * 3 / 4), paint);
		float heightF = height;
		float widthF = width;
		// Bar from 0.485 to 0.515 of the height in foreground color: for height 66 it covers y
		// 31.5 to 34.0.
		canvas.drawRect(0.0F, 0.485F * heightF - 0.5F, widthF, 0.515F * heightF, paint);

		// Same fit rule as the one-line form, applied to the finished bitmap.
		if (widthF > screenWidth * maxWidthFraction / 2.0F
				|| heightF > screenWidth * maxHeightFraction / 2.0F) {
			float scale = LayoutUtils.fitHeight(screenWidth, maxHeightFraction, 2.0F, heightF,
					LayoutUtils.fitWidth(screenWidth, maxWidthFraction, 2.0F, widthF));
			combined = Bitmap.createScaledBitmap(combined, (int) (widthF / scale),
					(int) (heightF / scale), true);
		}
		gl.Sprite sprite = new gl.Sprite();
		GlUtil.fitSprite(sprite, combined, screenWidth, screenWidth);
		int handle = allocateTextureSlot();
		sprite.textureId = handle;
		textureHandles[handle] = TextureLoader.loadTexture(combined, handle);
		return sprite;
	}

	/**
	 * Renders one line and, if wider than maxWidthFraction × width / 2 pixels, shrinks it to
	 * exactly that width, keeping its aspect ratio. Example: width 800 and fraction 1.4 allow 560
	 * pixels, so a 700-pixel line is divided by 1.25. Narrower text keeps its size, and the caller
	 * must recycle the result.
	 */
	public final Bitmap renderScaledText(String text, int foreground, int background,
			float maxWidthFraction, float textSize, int width) {
		Bitmap bitmap = GlUtil.createTextBitmap(text, textSize, foreground, background, Bitmap.Config.ARGB_8888, width);
		float bitmapWidth = bitmap.getWidth();
		float maxWidth = maxWidthFraction * width / 2.0F;
		if (bitmapWidth > maxWidth) {
			float scale = bitmap.getWidth() / maxWidth;
			bitmap = Bitmap.createScaledBitmap(bitmap,
					(int) (bitmap.getWidth() / scale),
					(int) (bitmap.getHeight() / scale),
					true);
		}
		return bitmap;
	}
	
	/**
	 * Same two-row layout as createBidSprite's second form, with points and bags; the sprite takes
	 * a new texture slot.
	 */
	public final gl.Sprite createPointsSprite(int points, int bags, int foreground, int background,
			float maxWidthFraction, float maxHeightFraction, float textSize) {
		Bitmap pointsLabel = GlUtil.createTextBitmap(LayoutUtils.concat("Point  ", points), textSize, foreground,
				background, Bitmap.Config.ARGB_8888, screenWidth);
		Bitmap bagsLabel = GlUtil.createTextBitmap(LayoutUtils.concat("Bag  ", bags), textSize, foreground,
				background, Bitmap.Config.ARGB_8888, screenWidth);
		int width = Math.max(pointsLabel.getWidth(), bagsLabel.getWidth());
		int height = (int) ((pointsLabel.getHeight() + bagsLabel.getHeight()) * 1.1F);
		Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combined);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(foreground);

		Bitmap topLabel = GlUtil.createTextBitmap("Point", textSize, foreground, background,
				Bitmap.Config.ARGB_8888, screenWidth);
		Bitmap topValue = GlUtil.createTextBitmap(Integer.toString(points), textSize, foreground,
				background, Bitmap.Config.ARGB_8888, screenWidth);
		Bitmap bottomLabel = GlUtil.createTextBitmap("Bag", textSize, foreground, background,
				Bitmap.Config.ARGB_8888, screenWidth);
		Bitmap bottomValue = GlUtil.createTextBitmap(Integer.toString(bags), textSize, foreground,
				background, Bitmap.Config.ARGB_8888, screenWidth);

		canvas.drawColor(background);
		canvas.drawBitmap(topLabel, 0.0F, LayoutUtils.computeY(topLabel, 2, height / 4), paint);
		canvas.drawBitmap(topValue,
				width - topValue.getWidth(),
				LayoutUtils.computeY(topValue, 2, height / 4), paint);
		canvas.drawBitmap(bottomLabel, 0.0F,
				LayoutUtils.computeY(bottomLabel, 2, height * 3 / 4), paint);
		canvas.drawBitmap(bottomValue,
				width - bottomValue.getWidth(),
				LayoutUtils.computeY(bottomValue, 2, height * 3 / 4), paint);
		float heightF = height;
		float widthF = width;
		canvas.drawRect(0.0F, 0.485F * heightF - 0.5F, widthF, heightF * 0.515F, paint);

		if (widthF > screenWidth * maxWidthFraction / 2.0F
				|| heightF > screenWidth * maxHeightFraction / 2.0F) {
			float scale = LayoutUtils.fitHeight(screenWidth, maxHeightFraction, 2.0F, heightF,
					LayoutUtils.fitWidth(screenWidth, maxWidthFraction, 2.0F, widthF));
			combined = Bitmap.createScaledBitmap(combined,
					(int) (widthF / scale),
					(int) (heightF / scale), true);
		}
		gl.Sprite sprite = new gl.Sprite();
		GlUtil.fitSprite(sprite, combined, screenWidth, screenWidth);
		int handle = allocateTextureSlot();
		sprite.textureId = handle;
		textureHandles[handle] = TextureLoader.loadTexture(combined, handle);
		return sprite;
	}

	/**
	 * Shows the pass exchange: passedCards is indexed by absolute seat, and a null entry for this
	 * seat means the left and right opponents are the ones exchanging. Sets passAnimating so
	 * onDrawFrame moves hands and center cards over 350 ms.
	 */
	public void applyPassedCards(Bridge.Card[][] passedCards) {
		if (passedCards == null) {
			return;
		}
		passAnimating = true;
		playedAnimating = false;
		// Own exchange with the partner, local seat 2. targetPlayedPos gets one slot centered at
		// the table bottom or two side by side, as in setPassCount; other lengths keep the
		// previous goals.
		if (passedCards[seat] != null) {
			if (passedCards[seat].length == 1) {
				targetPlayedPos = new float[1][3];
				targetPlayedPos[0] = new float[]{
						0.0F,
						tableBounds[1] + cardHeight / 2.0F,
						0.0F
				};
			} else if (passedCards[seat].length == 2) {
				targetPlayedPos = new float[2][3];
				targetPlayedPos[0] = new float[]{
						-cardWidth / 2.0F,
						tableBounds[1] + cardHeight / 2.0F,
						0.0F
				};
				targetPlayedPos[1] = new float[]{
						cardWidth / 2.0F,
						tableBounds[1] + cardHeight / 2.0F,
						0.0F
				};
			}

			int incoming = passedCards[seat].length;
			for (int i = incoming - 1; i >= 0; i--) {
				// Appends face-down cards to the partner's hand at the poses of the played cards,
				// so the cards sent start from the center; playedCards must hold at least incoming
				// cards.
				seatCards.get(2).add(new PlayingCard(
						playedCards.get(i).posX,
						playedCards.get(i).posY,
						playedCards.get(i).rotation,
						centerCard.card,
						centerCard.cardSprite));
			}
			// Then the received cards, face up, are appended to playedCards at the poses of the
			// partner's first incoming cards, which are still at the front of seatCards[2].
			for (int i = incoming - 1; i >= 0; i--) {
				playedCards.add(new PlayingCard(
						seatCards.get(2).get(i).posX,
						seatCards.get(2).get(i).posY,
						seatCards.get(2).get(i).rotation,
						passedCards[(seat + 2) % 4][i],
						textureForCard(passedCards[(seat + 2) % 4][i])));
			}
			// Dropping the front entries removes the sent cards and the partner cards just
			// replaced. Example with one card: played [X] and partner [P0..P12] become played [R
			// at P0's pose] and partner [P1..P12, back at X's pose].
			playedCards.subList(0, incoming).clear();
			seatCards.get(2).subList(0, incoming).clear();
		} else {
			// Opponents' exchange: the count comes from the left opponent's entry, and each side's
			// front cards are appended to the other's hand; the second loop still reads
			// seatCards[1] at 0 to incoming - 1, which hold the left hand's own cards because the
			// first loop only appended.
			int incoming = passedCards[(seat + 1) % 4].length;
			for (int i = incoming - 1; i >= 0; i--) {
				seatCards.get(1).add(seatCards.get(3).get(i));
			}
			for (int i = incoming - 1; i >= 0; i--) {
				seatCards.get(3).add(seatCards.get(1).get(i));
			}
			// Clearing the fronts completes the swap; the moved cards keep their old poses, so
			// updateCardPositions slides them across the table.
			seatCards.get(1).subList(0, incoming).clear();
			seatCards.get(3).subList(0, incoming).clear();
		}
		// Snapshots every pose and computes the goals, restarting startTime for the 350 ms move.
		updateCardPositions();
	}
	
	/**
	 * Draws six vertices, two triangles, moved to (x, y); the fragment shader multiplies the texel
	 * by the tint, so white leaves it unchanged and alpha below 1 fades it.
	 */
	public final void drawSprite(gl.Sprite sprite, float[] tint, float x, float y) {
		FloatBuffer vertData = sprite.vertices;
		int texIndex = sprite.textureId;
		
		GLES20.glUseProgram(textureProgram);
		
		// translateM writes projMatrix times a translation into mvpMatrix, so the result does not
		// depend on any earlier draw.
		Matrix.translateM(mvpMatrix, 0, projMatrix, 0, x, y, 0.0F);
		
		GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);

		GlUtil.bindVertexAttributes(vertData, positionAttrib, texCoordAttrib);
		
		TextureLoader.bindTexture(textureUnitUniform, textureHandles, texIndex);
		
		GLES20.glUniform4fv(tintUniform, 1, tint, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
	
	/**
	 * Same steps as drawSprite, but card.suit goes to bindTexturedQuad with the card's vertices,
	 * so one sprite per rank from textureForCard serves every suit.
	 */
	public final void drawCard(PlayingCard pc, float[] tint) {
		gl.Sprite sprite = pc.cardSprite;
		FloatBuffer vertData = sprite.vertices;
		int texIndex = sprite.textureId;
		int suitIndex = pc.card.suit;
		
		GLES20.glUseProgram(textureProgram);
		
		Matrix.translateM(mvpMatrix, 0, projMatrix, 0, pc.posX, pc.posY, 0.0F);
		
		GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);

		GlUtil.bindTexturedQuad(vertData, positionAttrib, texCoordAttrib, suitIndex);
		
		TextureLoader.bindTexture(textureUnitUniform, textureHandles, texIndex);
		
		GLES20.glUniform4fv(tintUniform, 1, tint, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
	
	/**
	 * The rotation is applied after the translation, so the sprite turns about its own center;
	 * angle is in degrees about the given axis, (0, 0, 1) for the side labels.
	 */
	public final void drawSpriteRotated(gl.Sprite sprite, float[] tint, float x, float y,
			float angle, float axisX, float axisY, float axisZ) {
		FloatBuffer vertData = sprite.vertices;
		int texIndex = sprite.textureId;
		
		GLES20.glUseProgram(textureProgram);
		
		Matrix.translateM(mvpMatrix, 0, projMatrix, 0, x, y, 0.0F);
		Matrix.rotateM(mvpMatrix, 0, angle, axisX, axisY, axisZ);
		
		GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);

		GlUtil.bindVertexAttributes(vertData, positionAttrib, texCoordAttrib);
		
		TextureLoader.bindTexture(textureUnitUniform, textureHandles, texIndex);
		
		GLES20.glUniform4fv(tintUniform, 1, tint, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
	
	/**
	 * Card form of drawSpriteRotated: the trick animation turns cards about the y axis to go
	 * edge-on, and hands turn about z by the card's stored rotation.
	 */
	public final void drawCardRotated(PlayingCard pc, float[] tint, float angle, float axisX, float axisY, float axisZ) {
		gl.Sprite sprite = pc.cardSprite;
		FloatBuffer vertData = sprite.vertices;
		int texIndex = sprite.textureId;
		int suitIndex = pc.card.suit;
		
		GLES20.glUseProgram(textureProgram);
		
		Matrix.translateM(mvpMatrix, 0, projMatrix, 0, pc.posX, pc.posY, 0.0F);
		Matrix.rotateM(mvpMatrix, 0, angle, axisX, axisY, axisZ);

		GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);

		GlUtil.bindTexturedQuad(vertData, positionAttrib, texCoordAttrib, suitIndex);
		
		TextureLoader.bindTexture(textureUnitUniform, textureHandles, texIndex);
		
		GLES20.glUniform4fv(tintUniform, 1, tint, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
	
	/**
	 * Draws a color mesh with the flat-color program: per-vertex colors are multiplied by tint,
	 * and call.drawer issues the draw itself, so the mesh may have any vertex count.
	 */
	public final void drawMesh(DrawCall call, float[] tint, float x, float y,
			float angle, float axisX, float axisY, float axisZ) {
		GLES20.glUseProgram(colorProgram);
		Matrix.translateM(mvpMatrix, 0, projMatrix, 0, x, y, 0.0F);
		Matrix.rotateM(mvpMatrix, 0, angle, axisX, axisY, axisZ);
		GLES20.glUniformMatrix4fv(colorMatrixUniform, 1, false, mvpMatrix, 0);
		GLES20.glUniform4fv(flatColorUniform, 1, tint, 0);

		GlUtil.bindColorAttributes(call.vertices, colorPositionAttrib, colorAttrib);
		call.drawer.draw();
	}
	
	/**
	 * immediate false puts startTime 350 ms ahead, so elapsed stays negative and
	 * updateTrickAnimation holds the trick still for that time before collecting it.
	 */
	public void restartAnimation(boolean immediate) {
		if (immediate) {
			startTime = System.currentTimeMillis();
		} else {
			startTime = System.currentTimeMillis() + 350L;
		}
		trickAnimating = true;
	}
	
	/**
	 * Only marks the slot reusable; the GL texture name stays in textureHandles until
	 * allocateTextureSlot gives the slot out and a new texture is loaded into it. A null sprite is
	 * ignored.
	 */
	public final void releaseTexture(gl.Sprite sprite) {
		if (sprite != null) {
			textureIdFree[sprite.textureId] = true;
		}
	}
	
	/**
	 * Restarts the move clock, snapshots the pose of each played card and hand card, and computes
	 * each hand's goal layout; onDrawFrame then slides them over 75 ms, or 350 ms during a pass.
	 * computeLayout must already have set tableBounds, tableCenter and playAreaBounds.
	 */
	public void updateCardPositions() {
		startTime = System.currentTimeMillis();
		hoveredCard = null;
		// With no played cards the previous array is kept, and the loop below does nothing.
		if (!playedCards.isEmpty()) {
			this.currentPlayedPos = new float[playedCards.size()][3];
		}
		for (int i = 0; i < playedCards.size(); i++) {
			currentPlayedPos[i] = new float[] {playedCards.get(i).posX, playedCards.get(i).posY, playedCards.get(i).rotation};
		}
		// Seat 0 (Player's hand) - horizontal layout
		int cardCount = seatCards.get(0).size();
		currentPos.get(0).clear();
		for (int i = 0; i < cardCount; i++) {
			currentPos.get(0).add(new float[] {seatCards.get(0).get(i).posX, seatCards.get(0).get(i).posY, seatCards.get(0).get(i).rotation});
		}
		targetPos.get(0).clear();
		// Side by side if the count is under the width left after margins divided by card width:
		// with margin 0.02 and cardWidth 0.15, 1.96 / 0.15 = 13.07, so 13 cards still fit.
		if (cardCount < (1.0F - margin) * 2.0F / cardWidth) {
			for (int i = 0; i < cardCount; i++) {
				// Centered row: three cards of width 0.15 sit at x = -0.15, 0 and 0.15, all at the
				// same y near the bottom edge.
				targetPos.get(0).add(new float[] { ((1.0F - cardCount) / 2.0F + i) * cardWidth,
					-aspect + topMargin + cardHeight / 2.0F, 0.0F});
			}
		} else {
			// Too many to fit: the cards overlap, spread evenly over totalSpan and centered on x =
			// 0.
			float totalSpan = LayoutUtils.spanWidth(1.0F, margin, 2.0F, cardWidth);
			for (int i = 0; i < cardCount; i++) {
				targetPos.get(0).add(new float[] { LayoutUtils.distribute(i * 1.0F, cardCount - 1, totalSpan, -totalSpan / 2.0F),
					-aspect + topMargin + cardHeight / 2.0F, 0.0F});
			}
		}
		// Seat 1 (Left opponent) - vertical stack on left side
		cardCount = seatCards.get(1).size();
		currentPos.get(1).clear();
		for (int i = 0; i < cardCount; i++) {
			currentPos.get(1).add(new float[] {seatCards.get(1).get(i).posX, seatCards.get(1).get(i).posY, seatCards.get(1).get(i).rotation});
		}
		targetPos.get(1).clear();
		// Left hand, rotated -90 just left of the table; the fit test uses the play area height,
		// and the negated y puts index 0 at the top.
		if (cardCount < (playAreaBounds[3] - playAreaBounds[1]) / cardWidth) {
			for (int i = 0; i < cardCount; i++) {
				targetPos.get(1).add(new float[] { tableBounds[0] - margin - cardHeight / 2.0F,
					-((1.0F - cardCount) / 2.0F + i) * cardWidth + tableCenter[1], -90.0F});
			}
		} else {
			float totalSpan = (playAreaBounds[3] - playAreaBounds[1]) - cardWidth;
			for (int i = 0; i < cardCount; i++) {
				targetPos.get(1).add(new float[] { tableBounds[0] - margin - cardHeight / 2.0F,
					LayoutUtils.spreadReversed(i * 1.0F, cardCount - 1, totalSpan, totalSpan / 2.0F) + tableCenter[1], -90.0F});
			}
		}
		// Seat 2 (Top opponent) - horizontal layout
		cardCount = seatCards.get(2).size();
		currentPos.get(2).clear();
		for (int i = 0; i < cardCount; i++) {
			currentPos.get(2).add(new float[] {seatCards.get(2).get(i).posX, seatCards.get(2).get(i).posY, seatCards.get(2).get(i).rotation});
		}
		targetPos.get(2).clear();
		// Top hand: x is negated, so index 0 is the rightmost card.
		if (cardCount < (playAreaBounds[2] - playAreaBounds[0]) / cardWidth) {
			for (int i = 0; i < cardCount; i++) {
				targetPos.get(2).add(new float[] { -((1.0F - cardCount) / 2.0F + i) * cardWidth,
					tableBounds[3] + margin + cardHeight / 2.0F, 0.0F});
			}
		} else {
			float totalSpan = (playAreaBounds[2] - playAreaBounds[0]) - cardWidth;
			for (int i = 0; i < cardCount; i++) {
				targetPos.get(2).add(new float[] { LayoutUtils.spreadReversed(i * 1.0F, cardCount - 1, totalSpan, totalSpan / 2.0F),
					tableBounds[3] + margin + cardHeight / 2.0F, 0.0F});
			}
		}
		
		// Seat 3 (Right opponent) - vertical stack on right side
		cardCount = seatCards.get(3).size();
		currentPos.get(3).clear();
		for (int i = 0; i < cardCount; i++) {
			currentPos.get(3).add(new float[] {seatCards.get(3).get(i).posX, seatCards.get(3).get(i).posY, seatCards.get(3).get(i).rotation});
		}
		targetPos.get(3).clear();
		// Right hand, rotated 90, with index 0 at the bottom.
		if (cardCount < (playAreaBounds[3] - playAreaBounds[1]) / cardWidth) {
			for (int i = 0; i < cardCount; i++) {
				targetPos.get(3).add(new float[] { tableBounds[2] + margin + cardHeight / 2.0F,
					((1.0F - cardCount) / 2.0F + i) * cardWidth + tableCenter[1], 90.0F});
			}
		} else {
			float totalSpan = (playAreaBounds[3] - playAreaBounds[1]) - cardWidth;
			for (int i = 0; i < cardCount; i++) {
				targetPos.get(3).add(new float[] { tableBounds[2] + margin + cardHeight / 2.0F,
					LayoutUtils.distribute(i * 1.0F, cardCount - 1, totalSpan, -totalSpan / 2.0F) + tableCenter[1], 90.0F});
			}
		}
	}
	
	/**
	 * Re-sorts the own hand by card.order and lays it out with the same rules as
	 * updateCardPositions; other seats and the center cards are untouched. The new startTime gives
	 * a 75 ms slide.
	 */
	public void sortAndLayoutHand() {
		highlightOn = false;
		hoveredCard = null;
		startTime = System.currentTimeMillis();
		Collections.sort(seatCards.get(0), cardComparator);
		currentPos.get(0).clear();
		for (PlayingCard pc : seatCards.get(0)) {
			currentPos.get(0).add(new float[] {pc.posX, pc.posY, pc.rotation});
		}

		targetPos.get(0).clear();
		int cardCount = seatCards.get(0).size();
		if (cardCount < (1.0F - margin) * 2.0F / cardWidth) {
			for (int i = 0; i < cardCount; i++) {
				targetPos.get(0).add(new float[] { ((1.0F - cardCount) / 2.0F + i) * cardWidth,
					-aspect + topMargin + cardHeight / 2.0F, 0.0F});
			}
		} else {
			float totalSpan = LayoutUtils.spanWidth(1.0F, margin, 2.0F, cardWidth);
			for (int i = 0; i < cardCount; i++) {
				targetPos.get(0).add(new float[] { LayoutUtils.distribute(i * 1.0F, cardCount - 1, totalSpan, -totalSpan / 2.0F),
					-aspect + topMargin + cardHeight / 2.0F, 0.0F});
			}
		}
	}
	
	/**
	 * Derives the table geometry from the screen and card size, so it must run after
	 * loadCardTexture has set cardHeight; onSurfaceChanged calls it right after the first card
	 * image.
	 */
	public void computeLayout() {
		// Example with aspect 1.7778, topMargin 0.2, margin 0.02 and cardHeight 0.3: bounds
		// {-0.78, -1.2578, 0.78, 1.5578}, leaving the own hand below and label bands around.
		tableBounds = new float[] {-1.0F + topMargin + margin, -aspect + topMargin + cardHeight + margin,
				1.0F - topMargin - margin, aspect - topMargin - margin};
		// In the example the center y is (−1.2578 + 1.5578) / 2 = 0.15.
		tableCenter = new float[] {0.0F, (tableBounds[1] + tableBounds[3]) / 2.0F};
		// 80% of the table width, capped by its height: 1.56 × 0.8 = 1.248, under the height of
		// 2.8156.
		cardSize = (tableBounds[2] - tableBounds[0]) * 0.8F;
		cardSize = Math.min(cardSize, tableBounds[3] - tableBounds[1]);
		// For the example playAreaBounds is {-0.624, -0.474, 0.624, 0.774}.
		playAreaBounds = new float[] {tableCenter[0] - cardSize / 2.0F, tableCenter[1] - cardSize / 2.0F,
				tableCenter[0] + cardSize / 2.0F, tableCenter[1] + cardSize / 2.0F};
		ringMesh = GlUtil.createRing(40, this.cardWidth, this.cardHeight, cardWidth * 0.075F,
				0.08F, new float[] {0.0F, 0.0F, 1.0F, 0.25F});
		highlightMesh = GlUtil.createRect(new float[] {-1.0F, tableBounds[1], 1.0F, aspect}, Colors.SHADOW);
		backdropMesh = GlUtil.createRect(new float[] {-1.0F, -aspect, 1.0F, aspect}, Colors.DARK_OVERLAY);
		// Trick spots: own card half a card below center, partner's half a card above, opponents
		// one card width to either side, all unrotated.
		seatAnimPos[0] = new float[] { 0.0F, tableCenter[1] - cardHeight / 2.0F, 0.0F };
		seatAnimPos[1] = new float[] { -cardWidth, tableCenter[1], 0.0F };
		seatAnimPos[2] = new float[] { 0.0F, tableCenter[1] + cardHeight / 2.0F, 0.0F };
		seatAnimPos[3] = new float[] { cardWidth, tableCenter[1], 0.0F };
		// menuHeight is capped at half the table width, buttonSize so four fit across and five fit
		// in the height left after a quarter menuHeight. Example: min(0.3, 1.56 / 4 = 0.39,
		// (2.8156 - 0.175) / 5 = 0.528) keeps 0.3.
		menuHeight = Math.min(menuHeight, (tableBounds[2] - tableBounds[0]) / 2.0F);
		buttonSize = Math.min(buttonSize, Math.min((tableBounds[2] - tableBounds[0]) / 4.0F,
				(tableBounds[3] - tableBounds[1] - menuHeight / 4.0F) / 5.0F));
		// indicatorSize must fit in the gaps above and to the right of the table; the spinner uses
		// it as its diameter in the top-left corner.
		indicatorSize = Math.min(Math.min(indicatorSize, aspect - tableBounds[3]), 1.0F - tableBounds[2]);
		spinnerPos = new float[] { -1.0F + (indicatorSize / 2.0F), aspect - (indicatorSize / 2.0F) };
		spinnerRadius = indicatorSize / 2.0F;
	}

	/**
	 * Moves fromCard between the hand and the played area. grabHand true takes it back into the
	 * hand. Otherwise it goes to the played area, and if that already holds Bridge.passCount
	 * cards, the last one returns to the hand to make room.
	 */
	public void moveCard(PlayingCard fromCard, PlayingCard toCard, boolean grabHand) {
		// Clearing the hover removes the drag ring and the wider gaps from the next layout.
		highlightOn = false;
		hoveredCard = null;
		if (grabHand) {
			seatCards.get(0).add(fromCard);
			playedCards.remove(fromCard);
			if (!playedCards.isEmpty()) {
				currentPlayedPos = new float[playedCards.size()][3];
			}
			for (int i = 0; i < playedCards.size(); i++) {
				currentPlayedPos[i] = new float[] {playedCards.get(i).posX, playedCards.get(i).posY, playedCards.get(i).rotation};
			}
		} else {
			// Full selection: the card at the last selection index goes back to the hand first.
			// With passCount 2, played [A, B] plus C gives played [A, C] and B back in the hand.
			if (playedCards.size() == Bridge.passCount) {
				seatCards.get(0).add(playedCards.get(Bridge.passCount - 1));
				playedCards.remove(Bridge.passCount - 1);
				playedCards.add(fromCard);
				seatCards.get(0).remove(fromCard);
			} else {
				playedCards.add(fromCard);
				seatCards.get(0).remove(fromCard);
			}
			// Fresh snapshot of the center cards; sortAndLayoutHand below restarts startTime, so
			// onDrawFrame slides them to targetPlayedPos over 200 ms, which therefore needs an
			// entry per played card.
			currentPlayedPos = new float[playedCards.size()][3];
			for (int i = 0; i < playedCards.size(); i++) {
				currentPlayedPos[i] = new float[] {playedCards.get(i).posX, playedCards.get(i).posY, playedCards.get(i).rotation};
			}
		}
		// A full selection makes the pass button white and lets the touch handler accept the drop;
		// otherwise the button is gray and drops are refused.
		if (playedCards.size() == roundState) {
			activeTeamColor = ColorPalette.WHITE;
			host.touchHandler.dropping = true;
		} else {
			activeTeamColor = Colors.LIGHT_GRAY;
			host.touchHandler.dropping = false;
		}
		// The added card sits at the end of the hand, so the hand is re-sorted and its move clock
		// restarted.
		sortAndLayoutHand();
	}
	
	/**
	 * Lays out the own hand with wider gaps around the hovered card than between the others.
	 * hovered may be a card outside the hand, giving hoveredIndex -1.
	 */
	public void layoutHandWithHover(PlayingCard hovered) {
		startTime = System.currentTimeMillis();
		highlightOn = false;
		hoveredCard = hovered;
		// An empty hand leaves targetPos[0] as it was, though startTime and the hover are already
		// updated.
		if (seatCards.get(0).isEmpty()) {
			return;
		}
		Collections.sort(seatCards.get(0), cardComparator);
		currentPos.get(0).clear();
		for (PlayingCard pc : seatCards.get(0)) {
			currentPos.get(0).add(new float[] {pc.posX, pc.posY, pc.rotation});
		}

		targetPos.get(0).clear();
		int cardCount = seatCards.get(0).size();
		int hoveredIndex = seatCards.get(0).indexOf(hovered);
		float slotWidth = cardWidth;
		// When every card fits side by side the gaps do not change; only a dragged card keeps its
		// place through addHandPosition.
		if (cardCount <= (1.0F - margin) * 2.0F / slotWidth) {
			for (int i = 0; i < cardCount; i++) {
				addHandPosition(hovered, i == hoveredIndex, ((1.0F - cardCount) / 2.0F + i) * cardWidth,
					-aspect + topMargin + cardHeight / 2.0F, 0.0F);
			}
		} else {
			// The hand overlaps: cards are spaced evenly, with a wider gap next to the hovered card.
			float totalSpan = LayoutUtils.spanWidth(1.0F, margin, 2.0F, slotWidth);
			int lastIndex = cardCount - 1;
			int secondLastIndex = cardCount - 2;
			float units;
			// Gap units across the span: hovering the last card needs (n - 2) + 1.4, a middle card
			// n + 0.8, the first or second-last n + 0.4. With n = 13, a middle hover and totalSpan
			// 1.81, spacing is 1.81 / 13.8 = 0.131.
			if (hoveredIndex == lastIndex) {
				units = secondLastIndex + 1.4F;
			} else if (hoveredIndex != secondLastIndex && hoveredIndex != 0) {
				units = cardCount - 4 + 2.0F + 2.8F;
			} else {
				units = cardCount - 3 + 2.0F + 1.4F;
			}
			// hoveredWidth is the wider gap beside the hovered card, 1.4 spacings.
			float spacing = totalSpan / units;
			float hoveredWidth = spacing * 1.4F;
			// No gap may exceed a card width, so it is capped at cardWidth and the other gaps
			// share what is left: with cardWidth 0.15, 0.131 × 1.4 = 0.184 is too wide and
			// computeCardSpacing returns (1.81 - 0.15 - 0.3) / 9 = 0.151.
			if (hoveredWidth > slotWidth) {
				spacing = computeCardSpacing(slotWidth, slotWidth, totalSpan, cardCount, hoveredIndex);
				hoveredWidth = slotWidth;
			} else {
				// slotWidth, the gap on the hovered card's other side, becomes two spacings when
				// that still fits within a card width.
				float doubled = spacing * 2.0F;
				if (!(doubled > slotWidth)) {
					slotWidth = doubled;
				} else {
					// Otherwise slotWidth stays cardWidth and spacing is worked out again from the
					// span left after it; a zero divisor gives spacing 0.
					if (hoveredIndex != cardCount - 1) {
						float divisor;
						if (hoveredIndex != cardCount - 2 && hoveredIndex != 0) {
							divisor = cardCount - 4 + 2.8F;
							if (divisor == 0.0F) {
								spacing = 0.0F;
							} else {
								spacing = (totalSpan - slotWidth) / divisor;
							}
						} else {
							divisor = cardCount - 3 + 1.4F;
							if (divisor == 0.0F) {
								spacing = 0.0F;
							} else {
								spacing = (totalSpan - slotWidth) / divisor;
							}
						}
					} else {
						float divisor = cardCount - 2 + 1.4F;
						if (divisor != 0.0F) {
							spacing = totalSpan / divisor;
						} else {
							spacing = 0.0F;
						}
					}
					hoveredWidth = spacing * 1.4F;
					if (hoveredWidth > slotWidth) {
						spacing = computeCardSpacing(slotWidth, slotWidth, totalSpan, cardCount, hoveredIndex);
						hoveredWidth = slotWidth;
					}
				}
			}
			// Positions are produced from the right edge leftward, each a set distance from the
			// rightmost card at x = 1 - margin - cardWidth / 2.
			float rowY = cardHeight / 2.0F + (-aspect + topMargin);
			// The rightmost card is the hovered one only when hoveredIndex is lastIndex.
			addHandPosition(hovered, hoveredIndex == lastIndex, 1.0F - margin - cardWidth / 2.0F, rowY, 0.0F); // far-right card
			// Hovered last: its left neighbour is hoveredWidth away, and the rest follow at
			// spacing.
			if (hoveredIndex == lastIndex) {
				addHandPosition(hovered, false, 1.0F - margin - cardWidth / 2.0F - hoveredWidth, rowY, 0.0F);
				for (int i = 1; i <= cardCount - 2; i++) {
					addHandPosition(hovered, false, 1.0F - margin - cardWidth / 2.0F - hoveredWidth - i * spacing,
						rowY, 0.0F);
				}
			} else if (hoveredIndex == secondLastIndex) {
				// Hovered second-last: slotWidth separates it from the last card and hoveredWidth
				// from its left neighbour.
				addHandPosition(hovered, true, 1.0F - margin - cardWidth / 2.0F - slotWidth, rowY, 0.0F);
				addHandPosition(hovered, false, 1.0F - margin - cardWidth / 2.0F - slotWidth - hoveredWidth,
					rowY, 0.0F);
				for (int i = 1; i <= cardCount - 3; i++) {
					addHandPosition(hovered, false,
						1.0F - margin - cardWidth / 2.0F - slotWidth - hoveredWidth - i * spacing, rowY, 0.0F);
				}
			} else {
				// General case, right to left: cards above hoveredIndex + 1 at spacing, then
				// hoveredIndex + 1 after hoveredWidth, the hovered card after slotWidth, its left
				// neighbour after another hoveredWidth, and the lower cards at spacing. That gives
				// n positions, for hoveredIndex 0 as well.
				for (int i = secondLastIndex; i > hoveredIndex + 1; i--) {
					addHandPosition(hovered, false, 1.0F - margin - cardWidth / 2.0F - (lastIndex - i) * spacing,
						rowY, 0.0F);
				}
				float offset = spacing * (cardCount - 3 - hoveredIndex);
				addHandPosition(hovered, false, 1.0F - margin - cardWidth / 2.0F - offset - hoveredWidth,
					rowY, 0.0F);
				addHandPosition(hovered, true, 1.0F - margin - cardWidth / 2.0F - offset - hoveredWidth - slotWidth,
					rowY, 0.0F);
				if (hoveredIndex > 0) {
					addHandPosition(hovered, false,
						1.0F - margin - cardWidth / 2.0F - offset - hoveredWidth * 2.0F - slotWidth, rowY, 0.0F);
				}
				for (int i = hoveredIndex; i > 1; i--) {
					addHandPosition(hovered, false, 1.0F - margin - cardWidth / 2.0F
						- (secondLastIndex - i) * spacing - hoveredWidth * 2.0F - slotWidth, rowY, 0.0F);
				}
			}

			// Undoes the right-to-left order so targetPos[0] runs parallel to the sorted hand.
			Collections.reverse(targetPos.get(0));
		}
	}
	
	/**
	 * Stores the pass count for the pass button, the indicator and moveCard, and sets the center
	 * slots: 1 gives one slot centered at the table bottom, 2 gives two a card width apart, any
	 * other count keeps the old slots. tableBounds must be set.
	 */
	public void setPassCount(int count) {
		roundState = count;
		if (count == 1) {
			targetPlayedPos = new float[1][3];
			targetPlayedPos[0] = new float[] {0.0F, tableBounds[1] + cardHeight / 2.0F, 0.0F};
		} else if (count == 2) {
			targetPlayedPos = new float[2][3];
			targetPlayedPos[0] = new float[] {-cardWidth / 2.0F, tableBounds[1] + cardHeight / 2.0F, 0.0F};
			targetPlayedPos[1] = new float[] {cardWidth / 2.0F, tableBounds[1] + cardHeight / 2.0F, 0.0F};
		}
	}
	
	public void highlightSeat(int newSeat) {
		// Converts the absolute seat to a local one; with seat 1, newSeat 0 gives 3, the right
		// seat. onDrawFrame then blinks that seat's bid label for 650 ms and calls
		// host.bidDone once.
		highlightSeat = ((4 - seat) + newSeat) % 4;
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Builds or hides the settings dialog shown before a round. vulnOpp both shows it and decides
	 * whether a texture is built, and the old texture slot is released either way; doubleSoft only
	 * picks the title.
	 */
	public void loadRoundDialog(boolean vulnOpp, boolean doubleSoft) {
		this.showRoundDialog = vulnOpp;
		
		releaseTexture(roundDialog);
		roundDialog = null;
		if (vulnOpp) {
			try {
				InputStream dialogImgStream = activity.getAssets().open("common/round-dialog.png");
				gl.Sprite dialogSprite = new gl.Sprite();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// inScaled false keeps the image at its pixel size instead of scaling it for
				// screen density.
				opts.inScaled = false;
				Bitmap dialogBitmap = BitmapFactory.decodeStream(dialogImgStream, null, opts);
				dialogImgStream.close();
				int dialogWidth = dialogBitmap.getWidth();
				int dialogHeight = dialogBitmap.getHeight();
				// The image is copied onto a new bitmap of the same size so text can be drawn over
				// it before upload.
				Bitmap dialogCanvas = Bitmap.createBitmap(dialogWidth, dialogHeight, dialogBitmap.getConfig());
				Canvas canvas = new Canvas(dialogCanvas);
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				canvas.drawBitmap(dialogBitmap, null, new Rect(0, 0, dialogWidth, dialogHeight), paint);
				dialogBitmap.recycle();
				// Title centered at half the width and 12% of the height; color -1 is opaque white
				// as an ARGB int and background 0 is transparent.
				float titleX = dialogWidth * 0.5F;
				float titleY = dialogHeight * 0.12F;
				Bitmap titleBitmap = renderScaledText(doubleSoft ? "Game Settings by Group Owner" : "Game Settings",
						-1, 0, 1.8F, 20.0F, dialogWidth);
				canvas.drawBitmap(titleBitmap, -titleBitmap.getWidth() / 2 + titleX,
					-titleBitmap.getHeight() / 2 + titleY, paint);
				titleBitmap.recycle();

				// Five rows at 28%, 42%, 56%, 70% and 84% of the height: labels from 3% of the
				// width and values from 82%, each line's top-left at that point and narrowed by
				// renderScaledText to its fraction of width / 2.
				float labelX = dialogWidth * 0.03F;
				float rowY1 = dialogHeight * 0.28F;
				drawTextLine(canvas, paint, dialogWidth, "Win by Passing over:", -1, 1.4F, 22.0F, labelX, rowY1);
				String rowValue1 = "" + Bridge.highLimit;
				float valueX = dialogWidth * 0.82F;
				drawTextLine(canvas, paint, dialogWidth, rowValue1, -1, 0.42000002F, 22.0F, valueX, rowY1);
				float rowY2 = dialogHeight * 0.42000002F;
				drawTextLine(canvas, paint, dialogWidth, "Early Loss by Dropping below:", -1, 1.4F, 22.0F, labelX, rowY2);
				drawTextLine(canvas, paint, dialogWidth, "" + Bridge.lowBound, -1, 0.42000002F, 22.0F, valueX, rowY2);
				float rowY3 = dialogHeight * 0.56F;
				drawTextLine(canvas, paint, dialogWidth, "Point Difference to Blind Nil:", -1, 1.4F, 22.0F, labelX, rowY3);
				drawTextLine(canvas, paint, dialogWidth, "" + Bridge.minDiff, -1, 0.42000002F, 22.0F, valueX, rowY3);
				float rowY4 = dialogHeight * 0.70000005F;
				drawTextLine(canvas, paint, dialogWidth, "Cards to Pass on Blind Nil:", -1, 1.4F, 22.0F, labelX, rowY4);
				drawTextLine(canvas, paint, dialogWidth, "" + Bridge.passCount, -1, 0.42000002F, 22.0F, valueX, rowY4);
				float rowY5 = dialogHeight * 0.84000003F;
				drawTextLine(canvas, paint, dialogWidth, "Bonus/Penalty of Blind Nil:", -1, 1.4F, 22.0F, labelX, rowY5);
				drawTextLine(canvas, paint, dialogWidth, "" + Bridge.vulnBonus, -1, 0.42000002F, 22.0F, valueX, rowY5);

				// Quad 1.8 units wide and 1.44 high, centered, with v running 0 at the top to 1 at
				// the bottom; six vertices of x, y, u, v make 24 floats, the 96 bytes allocated
				// below.
				float[] vertData = new float[] { -0.9F, -0.72F, 0.0F, 1.0F, 0.9F, -0.72F, 1.0F, 1.0F, 0.9F,
					0.72F, 1.0F, 0.0F, -0.9F, -0.72F, 0.0F, 1.0F, 0.9F, 0.72F, 1.0F, 0.0F,
					-0.9F, 0.72F, 0.0F, 0.0F};
				FloatBuffer vertBuffer = ByteBuffer.allocateDirect(96).order(
						ByteOrder.nativeOrder()).asFloatBuffer();
				vertBuffer.put(vertData);
				dialogSprite.width = 1.8F;
				dialogSprite.height = 1.44F;
				dialogSprite.vertices = vertBuffer;
				int handle = allocateTextureSlot();
				dialogSprite.textureId = handle;
				textureHandles[handle] = TextureLoader.loadTexture(dialogCanvas, handle);
				dialogCanvas.recycle();
				roundDialog = dialogSprite;
			} catch (IOException e) {
				// ignore
			}
		}
	}
	
	/**
	 * Builds the end-of-round score sheet: it draws Bridge.scores, calls Bridge.updateScores,
	 * rebuilds the seat labels and draws Bridge.scores again, so each call with vulnZero true runs
	 * updateScores once. false only hides the sheet and frees its slot.
	 */
	public void loadRoundPointsDialog(boolean vulnZero) {
		showPointsDialog = vulnZero;
		releaseTexture(roundPointsDialog);
		roundPointsDialog = null;
		if (vulnZero) {
			try {
				InputStream dialogImgStream = activity.getAssets().open("spades/round-points-dialog.png");
				gl.Sprite dialogSprite = new gl.Sprite();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				Bitmap dialogBitmap = BitmapFactory.decodeStream(dialogImgStream, null, opts);
				dialogImgStream.close();
				// Square bitmap screenWidth pixels on a side, the same size as the 2 × 2 unit quad
				// below because one unit is screenWidth / 2 pixels.
				Bitmap dialogCanvas = Bitmap.createBitmap(this.screenWidth, this.screenWidth,
						dialogBitmap.getConfig());
				Canvas canvas = new Canvas(dialogCanvas);
				int width = dialogCanvas.getWidth();
				int height = dialogCanvas.getHeight();
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				canvas.drawBitmap(dialogBitmap, null, new Rect(0, 0, this.screenWidth, this.screenWidth), paint);
				dialogBitmap.recycle();

				float textSize = this.fontSize;
				String[] playerNames = host.playerNames();
				// Names column at 22% of the width: this seat and its partner (seat + 2) on rows
				// 10% and 16.7%, the opponents on 23.3% and 30%, each in its local seat color.
				float side0X = width * 0.22F;
				float side0Y0 = height * 0.1F;
				drawLabel(canvas, paint, playerNames[seat], seatColors[0], 0.85F, textSize, side0X, side0Y0);
				float side0Y1 = height * 0.166667F;
				drawLabel(canvas, paint, playerNames[(seat + 2) % 4], seatColors[2], 0.85F, textSize, side0X, side0Y1);
				float side1Y0 = height * 0.233333F;
				drawLabel(canvas, paint, playerNames[(seat + 1) % 4], seatColors[1], 0.85F, textSize, side0X, side1Y0);
				float side1Y1 = height * 0.3F;
				drawLabel(canvas, paint, playerNames[(seat + 3) % 4], seatColors[3], 0.85F, textSize, side0X, side1Y1);

				// Each player's bid at its own x on its player's row; blind nil shows as "B-0".
				int[] bids = Bridge.bids;
				boolean[] blinds = Bridge.blindNil;
				String slot0Val = blinds[seat] ? "B-0" : "" + bids[seat];
				float slot0X = width * 0.486667F;
				drawLabel(canvas, paint, slot0Val, seatColors[0], 0.185F, textSize, slot0X, side0Y0);
				String slot2Val = blinds[(seat + 2) % 4] ? "B-0" : "" + bids[(seat + 2) % 4];
				float slot2X = width * 0.673333F;
				drawLabel(canvas, paint, slot2Val, seatColors[2], 0.185F, textSize, slot2X, side0Y1);
				String slot1Val = blinds[(seat + 1) % 4] ? "B-0" : "" + bids[(seat + 1) % 4];
				float slot1X = width * 0.766666F;
				drawLabel(canvas, paint, slot1Val, seatColors[1], 0.185F, textSize, slot1X, side1Y0);
				String slot3Val = blinds[(seat + 3) % 4] ? "B-0" : "" + bids[(seat + 3) % 4];
				float slot3X = width * 0.953333F;
				drawLabel(canvas, paint, slot3Val, seatColors[3], 0.185F, textSize, slot3X, side1Y1);

				// Team bid totals at 36.7% of the height, own team at 58% of the width and the
				// other at 86%; partners share seat parity, so team arrays are read with seat % 2
				// and (seat + 1) % 2 from here on.
				String totalSide0 = "" + (bids[seat] + bids[(seat + 2) % 4]);
				float teamTotalX0 = width * 0.58F;
				float teamTotalY = height * 0.366667F;
				drawLabel(canvas, paint, totalSide0, -1, 0.185F, textSize, teamTotalX0, teamTotalY);
				String totalSide1 = "" + (bids[(seat + 1) % 4] + bids[(seat + 3) % 4]);
				float teamTotalX1 = width * 0.86F;
				drawLabel(canvas, paint, totalSide1, -1, 0.185F, textSize, teamTotalX1, teamTotalY);

				String wonSlot0 = "" + Bridge.tricksTaken[this.seat];
				float wonY = height * 0.433333F;
				drawLabel(canvas, paint, wonSlot0, seatColors[0], 0.185F, textSize, slot0X, wonY);
				// Tricks row at 43.3%: each player's trick count under its bid, and the team
				// figures from Bridge.tricksForBids under the totals.
				int[] teamTricks = Bridge.tricksForBids();
				drawLabel(canvas, paint, "" + teamTricks[this.seat % 2],
					-1, 0.185F, textSize, teamTotalX0, wonY);
				drawLabel(canvas, paint, "" + Bridge.tricksTaken[(this.seat + 2) % 4],
					seatColors[2], 0.185F, textSize, slot2X, wonY);
				drawLabel(canvas, paint, "" + Bridge.tricksTaken[(this.seat + 1) % 4],
					seatColors[1], 0.185F, textSize, slot1X, wonY);
				drawLabel(canvas, paint, "" + teamTricks[(this.seat + 1) % 2],
					-1, 0.185F, textSize, teamTotalX1, wonY);
				drawLabel(canvas, paint, "" + Bridge.tricksTaken[(this.seat + 3) % 4],
					seatColors[3], 0.185F, textSize, slot3X, wonY);

				// Score rows from 50% down to 83.3% of the height read the per-team arrays with
				// the same team indices; nil scores of 0 show "-".
				int[] bidScores = Bridge.bidScores();
				float bidScoreY = height * 0.5F;
				drawLabel(canvas, paint, formatSigned(bidScores[this.seat % 2]), -1, 0.55F, textSize, teamTotalX0, bidScoreY);
				drawLabel(canvas, paint, formatSigned(bidScores[(this.seat + 1) % 2]),
					-1, 0.55F, textSize, teamTotalX1, bidScoreY);
				int[] nilScores = Bridge.nilScores();
				String nilSide0 = nilScores[this.seat % 2] == 0 ? "-"
						: formatSigned(nilScores[this.seat % 2]);
				float nilY = height * 0.566667F;
				drawLabel(canvas, paint, nilSide0, -1, 0.55F, textSize, teamTotalX0, nilY);
				String nilSide1 = nilScores[(this.seat + 1) % 2] == 0 ? "-"
						: formatSigned(nilScores[(this.seat + 1) % 2]);
				drawLabel(canvas, paint, nilSide1, -1, 0.55F, textSize, teamTotalX1, nilY);
				int[] overtricks = Bridge.overtricks();
				float overtricksY = height * 0.633333F;
				drawLabel(canvas, paint, "" + overtricks[this.seat % 2], -1, 0.55F, textSize, teamTotalX0, overtricksY);
				drawLabel(canvas, paint, "" + overtricks[(this.seat + 1) % 2], -1, 0.55F, textSize, teamTotalX1, overtricksY);
				int[] bags = Bridge.bags;
				float bagsY = height * 0.7F;
				drawLabel(canvas, paint, "" + bags[this.seat % 2], -1, 0.55F, textSize, teamTotalX0, bagsY);
				drawLabel(canvas, paint, "" + bags[(this.seat + 1) % 2], -1, 0.55F, textSize, teamTotalX1, bagsY);
				int[] roundBags = Bridge.bagRemainders();
				float roundBagsY = height * 0.766667F;
				drawLabel(canvas, paint, "" + roundBags[this.seat % 2], -1, 0.55F, textSize, teamTotalX0, roundBagsY);
				drawLabel(canvas, paint, "" + roundBags[(this.seat + 1) % 2], -1, 0.55F, textSize, teamTotalX1, roundBagsY);

				int[] penalties = Bridge.bagPenalties();
				// Overtricks signed, or "-" for 0, followed by the bag penalty only when it is
				// non-zero: overtricks 3 and penalty -100 give "+3 -100".
				String overtrickRowSide0 = new StringBuilder()
						.append(overtricks[this.seat % 2] == 0 ? "-" : formatSigned(overtricks[this.seat % 2]))
						.append(penalties[this.seat % 2] != 0 ? " " + penalties[this.seat % 2] : "").toString();
				float overtrickRowY = height * 0.833333F;
				drawLabel(canvas, paint, overtrickRowSide0, -1, 0.55F, textSize, teamTotalX0, overtrickRowY);
				String overtrickRowSide1 = new StringBuilder()
						.append(overtricks[(this.seat + 1) % 2] == 0 ? "-" : formatSigned(overtricks[(this.seat + 1) % 2]))
						.append(penalties[(this.seat + 1) % 2] != 0 ? " " + penalties[(this.seat + 1) % 2] : "")
						.toString();
				drawLabel(canvas, paint, overtrickRowSide1, -1, 0.55F, textSize, teamTotalX1, overtrickRowY);

				// The totals here are drawn before updateScores runs, so this row shows them
				// whether that call changes the array or replaces it.
				int[] scoresBefore = Bridge.scores;
				float finalY = height * 0.9F;
				drawLabel(canvas, paint, formatSigned(scoresBefore[this.seat % 2]), -1, 0.55F, textSize, teamTotalX0, finalY);
				drawLabel(canvas, paint, formatSigned(scoresBefore[(this.seat + 1) % 2]),
					-1, 0.55F, textSize, teamTotalX1, finalY);

				// layoutSeatViews(false) then rebuilds each seat label with the two-row bid form
				// and the scores as they stand now; it takes new texture slots before this
				// dialog's own.
				Bridge.updateScores();
				layoutSeatViews(false);

				int[] scoresAfter = Bridge.scores;
				float postValuesY = height * 0.966667F;
				drawLabel(canvas, paint, formatSigned(scoresAfter[this.seat % 2]), -1, 0.55F, textSize, teamTotalX0, postValuesY);
				drawLabel(canvas, paint, formatSigned(scoresAfter[(this.seat + 1) % 2]),
					-1, 0.55F, textSize, teamTotalX1, postValuesY);

				// x and y both run -1 to 1, a square on screen because a y unit has the same pixel
				// size as an x unit, matching the square bitmap.
				float[] vertData = new float[] { -1.0F, -1.0F, 0.0F, 1.0F, 1.0F, -1.0F, 1.0F, 1.0F, 1.0F,
					1.0F, 1.0F, 0.0F, -1.0F, -1.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F,
					-1.0F, 1.0F, 0.0F, 0.0F};
				FloatBuffer vertBuffer = ByteBuffer.allocateDirect(96).order(
						ByteOrder.nativeOrder()).asFloatBuffer();
				vertBuffer.put(vertData);
				dialogSprite.height = 2.0F;
				dialogSprite.width = 2.0F;
				dialogSprite.vertices = vertBuffer;
				int handle = allocateTextureSlot();
				dialogSprite.textureId = handle;
				textureHandles[handle] = TextureLoader.loadTexture(dialogCanvas, handle);
				dialogCanvas.recycle();
				roundPointsDialog = dialogSprite;
			} catch (IOException e) {
				// ignore
			}
		}
	}
	
	/**
	 * Frees the previous label textures and builds name, bid and score labels for all four local
	 * seats from host.playerNames and the Bridge arrays. computeLayout must have set tableCenter,
	 * and names picks the bid label form passed to createBidSprite.
	 */
	public void layoutSeatViews(boolean names) {
		String[] seatNames = host.playerNames();
		int[] tricksTaken = Bridge.tricksTaken;
		int[] bids = Bridge.bids;
		boolean[] blinds = Bridge.blindNil;
		int[] scores = Bridge.scores;
		int[] bagCounts = Bridge.bags;
		float textSize = fontSize;

		int textColor = -1;
		int bgColor = 0;

		// Each rebuild allocates twelve slots, four seats with three labels, so the old twelve are
		// released first.
		for (int i = 0; i < seatViews.length; i++) {
			if (seatViews[i] != null) {
				if (seatViews[i].nameLabel != null) {
					releaseTexture(seatViews[i].nameLabel.sprite);
					seatViews[i].nameLabel.sprite = null;
				}
				if (seatViews[i].bidLabel != null) {
					releaseTexture(seatViews[i].bidLabel.sprite);
					seatViews[i].bidLabel.sprite = null;
				}
				if (seatViews[i].scoreLabel != null) {
					releaseTexture(seatViews[i].scoreLabel.sprite);
					seatViews[i].scoreLabel.sprite = null;
				}
			}
		}

		float[] neutralBg = ColorPalette.CLEAR;
		// Label band height 0.85 × 0.2 = 0.17 units, half 0.085, so the bottom row is centered at
		// -aspect + 0.085.
		float slot = seatSlotScale * topMargin;
		float halfSlot = slot / 2.0F;

		float bottomY = -aspect + halfSlot;
		seatViews[0] = new SeatViews(0);
		gl.Sprite nameSprite = createNameSprite(seatNames[seat], textColor, bgColor, avatarScale, slot, textSize);
		seatViews[0].nameLabel = new Sprite(0.0F, bottomY, 0.0F, nameSprite);
		gl.Sprite bidSprite = createBidSprite(names, bids[seat], blinds[seat], tricksTaken[seat],
			textColor, bgColor, labelScale, slot, textSize);
		// Bottom seat: the name centered at x = 0, the bid label to its left and the score label
		// to its right, each sideGap from the name.
		seatViews[0].bidLabel = new Sprite(
			0.0F - seatViews[0].nameLabel.sprite.width / 2.0F - sideGap - bidSprite.width / 2.0F,
			bottomY, 0.0F, bidSprite);
		gl.Sprite scoreSprite = createPointsSprite(scores[seat % 2], bagCounts[seat % 2],
			textColor, bgColor, labelScale, slot, textSize);
		seatViews[0].scoreLabel = new Sprite(
			seatViews[0].nameLabel.sprite.width / 2.0F + 0.0F + sideGap + scoreSprite.width / 2.0F,
			bottomY, 0.0F, scoreSprite);
		// Background from the bid label's left edge to the score label's right edge, widened by
		// outlineWidth, over the band height.
		seatViews[0].background = GlUtil.createRect(new float[] {
				seatViews[0].bidLabel.posX - seatViews[0].bidLabel.sprite.width / 2.0F - outlineWidth,
				bottomY - halfSlot,
				LayoutUtils.offsetAfter(seatViews[0].scoreLabel.sprite.width, 2.0F, seatViews[0].scoreLabel.posX,
					outlineWidth),
				bottomY + halfSlot
		}, neutralBg);

		// Left seat (absolute seat + 1), rotated -90 at the left edge and centered on the table:
		// bid label above the name, score below.
		int leftSeat = (seat + 1) % 4;
		float leftX = -1.0F + halfSlot;
		float leftY = tableCenter[1];
		seatViews[1] = new SeatViews(1);
		gl.Sprite leftNameSprite = createNameSprite(seatNames[leftSeat], textColor, bgColor, avatarScale, slot, textSize);
		seatViews[1].nameLabel = new Sprite(leftX, leftY, -90.0F, leftNameSprite);
		gl.Sprite leftBidSprite = createBidSprite(names, bids[leftSeat], blinds[leftSeat], tricksTaken[leftSeat],
			textColor, bgColor, labelScale, slot, textSize);
		seatViews[1].bidLabel = new Sprite(leftX,
			seatViews[1].nameLabel.sprite.width / 2.0F + leftY + sideGap + leftBidSprite.width / 2.0F,
			-90.0F, leftBidSprite);
		gl.Sprite leftScoreSprite = createPointsSprite(scores[leftSeat % 2], bagCounts[leftSeat % 2],
			textColor, bgColor, labelScale, slot, textSize);
		seatViews[1].scoreLabel = new Sprite(leftX,
			leftY - seatViews[1].nameLabel.sprite.width / 2.0F - sideGap - leftScoreSprite.width / 2.0F,
			-90.0F, leftScoreSprite);
		seatViews[1].background = GlUtil.createRect(new float[] {
				leftX - halfSlot,
				seatViews[1].scoreLabel.posY - seatViews[1].scoreLabel.sprite.width / 2.0F - outlineWidth,
				leftX + halfSlot,
				LayoutUtils.offsetAfter(seatViews[1].bidLabel.sprite.width, 2.0F, seatViews[1].bidLabel.posY,
					outlineWidth)
		}, neutralBg);

		int topSeat = (seat + 2) % 4;
		// Top seat, the partner, laid out like the bottom seat in a band at the top edge.
		float topY = aspect - halfSlot;
		seatViews[2] = new SeatViews(2);
		gl.Sprite topNameSprite = createNameSprite(seatNames[topSeat], textColor, bgColor, avatarScale, slot, textSize);
		seatViews[2].nameLabel = new Sprite(0.0F, topY, 0.0F, topNameSprite);
		gl.Sprite topBidSprite = createBidSprite(names, bids[topSeat], blinds[topSeat], tricksTaken[topSeat],
			textColor, bgColor, labelScale, slot, textSize);
		seatViews[2].bidLabel = new Sprite(
			0.0F - seatViews[2].nameLabel.sprite.width / 2.0F - sideGap - topBidSprite.width / 2.0F,
			topY, 0.0F, topBidSprite);
		gl.Sprite topScoreSprite = createPointsSprite(scores[topSeat % 2], bagCounts[topSeat % 2],
			textColor, bgColor, labelScale, slot, textSize);
		seatViews[2].scoreLabel = new Sprite(
			seatViews[2].nameLabel.sprite.width / 2.0F + 0.0F + sideGap + topScoreSprite.width / 2.0F,
			topY, 0.0F, topScoreSprite);
		seatViews[2].background = GlUtil.createRect(new float[] {
				seatViews[2].bidLabel.posX - seatViews[2].bidLabel.sprite.width / 2.0F - outlineWidth,
				topY - halfSlot,
				LayoutUtils.offsetAfter(seatViews[2].scoreLabel.sprite.width, 2.0F, seatViews[2].scoreLabel.posX,
					outlineWidth),
				topY + halfSlot
		}, neutralBg);

		int rightSeat = (seat + 3) % 4;
		// Right seat (absolute seat + 3), rotated 90: bid label below the name and score above.
		float rightX = 1.0F - halfSlot;
		float rightY = tableCenter[1];
		seatViews[3] = new SeatViews(3);
		gl.Sprite rightNameSprite = createNameSprite(seatNames[rightSeat], textColor, bgColor, avatarScale, slot, textSize);
		seatViews[3].nameLabel = new Sprite(rightX, rightY, 90.0F, rightNameSprite);
		gl.Sprite rightBidSprite = createBidSprite(names, bids[rightSeat], blinds[rightSeat], tricksTaken[rightSeat],
			textColor, bgColor, labelScale, slot, textSize);
		seatViews[3].bidLabel = new Sprite(rightX,
			rightY - seatViews[3].nameLabel.sprite.width / 2.0F - sideGap - rightBidSprite.width / 2.0F,
			90.0F, rightBidSprite);
		gl.Sprite rightScoreSprite = createPointsSprite(scores[rightSeat % 2], bagCounts[rightSeat % 2],
			textColor, bgColor, labelScale, slot, textSize);
		seatViews[3].scoreLabel = new Sprite(rightX,
			seatViews[3].nameLabel.sprite.width / 2.0F + rightY + sideGap + rightScoreSprite.width / 2.0F,
			90.0F, rightScoreSprite);
		seatViews[3].background = GlUtil.createRect(new float[] {
				rightX - halfSlot,
				seatViews[3].bidLabel.posY - seatViews[3].bidLabel.sprite.width / 2.0F - outlineWidth,
				rightX + halfSlot,
				LayoutUtils.offsetAfter(seatViews[3].scoreLabel.sprite.width, 2.0F, seatViews[3].scoreLabel.posY,
					outlineWidth)
		}, neutralBg);
	}

	/**
	 * Appends one [x, y, rotation] goal to targetPos[0], so callers must add in hand order or
	 * reverse afterwards; in the kept-place case the stored rotation is 0.
	 */
	public final void addHandPosition(PlayingCard card, boolean flip, float x, float y, float rot) {
		// While dragging, the hovered card keeps its current place.
		if (host.touchHandler.dragState == 1 && flip) {
			targetPos.get(0).add(new float[] {card.posX, card.posY, 0.0F});
		} else {
			targetPos.get(0).add(new float[] {x, y, rot});
		}
	}
	
	/**
	 * Hit box of half a menuHeight either side and a quarter vertically, the size of the menu
	 * quads in buttonAtlas; false until the atlas and position exist.
	 */
	public boolean isBidButtonHit(float touchX, float touchY) {
		if (buttonAtlas == null || bidButtonPos == null) {
			return false;
		}
		return Math.abs(touchX - bidButtonPos[0]) < menuHeight / 2.0F
			&& Math.abs(touchY - bidButtonPos[1]) < menuHeight / 4.0F;
	}
	
	/**
	 * Play button box of buttonSize either side and half that vertically, matching quad 0 of
	 * buttonAtlas drawn at playButtonPos; only live while a number is selected.
	 */
	public boolean isSelectedCardHit(float touchX, float touchY) {
		if (hoverIndex == -1) return false;
		return Math.abs(touchX - playButtonPos[0]) < buttonSize
			&& Math.abs(touchY - playButtonPos[1]) < buttonSize / 2.0F;
	}
	
	public boolean isPassButtonHit(float touchX, float touchY) {
		if (buttonAtlas == null || passButtonPos == null) {
			return false;
		}
		return Math.abs(touchX - passButtonPos[0]) < menuHeight / 2.0F
			&& Math.abs(touchY - passButtonPos[1]) < menuHeight / 4.0F;
	}
	
	public boolean isTrickButtonHit(float touchX, float touchY) {
		if (buttonAtlas == null || trickButtonPos == null) {
			return false;
		}
		return Math.abs(touchX - trickButtonPos[0]) < menuHeight / 2.0F
			&& Math.abs(touchY - trickButtonPos[1]) < menuHeight / 4.0F;
	}
	
	/**
	 * Draws one quad of an atlas at numberRowPos plus an offset; frame picks the quad through
	 * bindTexturedQuad.
	 */
	public final void drawOverlay(gl.Sprite sprite, int frame, float offsetX, float offsetY, float[] tint) {
		FloatBuffer vertData = sprite.vertices;
		int texIndex = sprite.textureId;
		GLES20.glUseProgram(textureProgram);
		Matrix.translateM(mvpMatrix, 0, projMatrix, 0, numberRowPos[0] + offsetX, offsetY + numberRowPos[1], 0.0F);
		GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
		GlUtil.bindTexturedQuad(vertData, positionAttrib, texCoordAttrib, frame);
		TextureLoader.bindTexture(textureUnitUniform, textureHandles, texIndex);
		GLES20.glUniform4fv(tintUniform, 1, tint, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}

	/**
	 * Darkens the screen with backdropMesh, then draws the settings dialog centered; onDrawFrame
	 * draws nothing else while it shows.
	 */
	public void drawRoundDialog() {
		drawMesh(backdropMesh, ColorPalette.WHITE, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
		drawSprite(roundDialog, ColorPalette.WHITE, 0.0F, 0.0F);
	}
	
	/**
	 * Called last in onDrawFrame, so the score sheet covers everything else.
	 */
	public void drawRoundPointsDialog() {
		if (this.showPointsDialog) {
			drawMesh(backdropMesh, ColorPalette.WHITE, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
			drawSprite(roundPointsDialog, ColorPalette.WHITE, 0.0F, 0.0F);
		}
	}
	
	/**
	 * Paints centered text into a dialog canvas at pixel (x, y): shrunk when wider than maxWidth ×
	 * screenWidth / 2 or taller than fontScale × screenWidth / 2 pixels, then recycled because the
	 * canvas already holds the pixels.
	 */
	public void drawLabel(Canvas canvas, Paint paint, String rows, int fontColor, float maxWidth, float fontSize,
			float x, float y) {
		Bitmap bitmap = GlUtil.createTextBitmap(rows, fontSize, fontColor, 0, Bitmap.Config.ARGB_8888, screenWidth);
		if (bitmap.getWidth() > screenWidth * maxWidth / 2.0F
				|| bitmap.getHeight() > fontScale * screenWidth / 2.0F) {
			float scale = LayoutUtils.fitWidth(maxWidth, screenWidth, 2.0F, bitmap.getWidth());
			scale = LayoutUtils.fitHeight(fontScale, screenWidth, 2.0F, bitmap.getHeight(), scale);
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
					(int) (bitmap.getHeight() / scale), true);
		}
		canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2 + x,
				-bitmap.getHeight() / 2 + y, paint);
		bitmap.recycle();
	}

	/**
	 * Unlike drawLabel, (x, y) is the text's top-left corner and the width limit comes from the
	 * dialog width.
	 */
	public void drawTextLine(Canvas canvas, Paint paint, int dialogWidth, String rows, int fontColor, float maxWidth,
			float fontSize, float x, float y) {
		Bitmap textBitmap = renderScaledText(rows, fontColor, 0, maxWidth, fontSize, dialogWidth);
		canvas.drawBitmap(textBitmap, x, y, paint);
		textBitmap.recycle();
	}
	
	/**
	 * Always rescales to the width limit first, then shrinks again if the result is taller than
	 * maxHeight × screenWidth / 2 pixels; the text is centered at (x, y).
	 */
	public void drawScaledLabel(Canvas canvas, Paint paint, String rows, int fontColor, float maxWidth,
			float maxHeight, float fontSize, float x, float y) {
		Bitmap bitmap = GlUtil.createTextBitmap(rows, fontSize, fontColor, 0, Bitmap.Config.ARGB_8888, screenWidth);
		float scale = LayoutUtils.fitWidth(maxWidth, screenWidth, 2.0F, bitmap.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
				(int) (bitmap.getHeight() / scale), true);
		if (scaled.getHeight() > screenWidth * maxHeight / 2.0F) {
			scale = LayoutUtils.fitWidth(maxHeight, screenWidth, 2.0F, scaled.getHeight());
			scaled = Bitmap.createScaledBitmap(scaled, (int) (scaled.getWidth() / scale),
					(int) (scaled.getHeight() / scale), true);
		}
		canvas.drawBitmap(scaled, -scaled.getWidth() / 2 + x,
				-scaled.getHeight() / 2 + y, paint);
		scaled.recycle();
	}
	
	/**
	 * Draws the current trick and moves its state on. With trickAnimating it plays the collection
	 * timeline and then calls host.playDone; with playedFrom set it slides the newest card in and
	 * decides what follows; otherwise it draws the trick cards where they are.
	 */
	public final void updateTrickAnimation() {
		float[] winnerPos = null;
		if (trickAnimating) {
			long elapsed = System.currentTimeMillis() - startTime;
			// Negative elapsed comes from restartAnimation(false): the cards stay put until
			// startTime arrives.
			if (elapsed < 0L) {
				for (int i = 0; i < animCards.size(); i++) {
					PlayingCard c = animCards.get(i);
					drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
				}
			} else if (elapsed < 150L) {
				// Played cards slide to the table center.
				for (int i = 0; i < 4; i++) {
					// This phase needs four cards in animCards.
					PlayingCard c = animCards.get(i);
					int animSeat = (animSeats.get(i) + 4 - seat) % 4;
					// remaining / 150 weights the seat spot, falling to 0 as elapsed reaches 150.
					float remaining = 150L - elapsed;
					c.posX = LayoutUtils.interpolate(tableCenter[0], elapsed, 150.0F,
						seatAnimPos[animSeat][0] * remaining / 150.0F);
					c.posY = LayoutUtils.interpolate(tableCenter[1], elapsed, 150.0F,
						seatAnimPos[animSeat][1] * remaining / 150.0F);
					drawCard(c, ColorPalette.WHITE);
				}
			} else if (elapsed < 375L) {
				// From 150 to 375 ms the last card turns about the y axis from 0 to 90 degrees,
				// ending edge-on.
				PlayingCard c = animCards.get(3);
				c.posX = tableCenter[0];
				c.posY = tableCenter[1];
				drawCardRotated(c, ColorPalette.WHITE, (elapsed - 150L) * 90.0F / 225.0F, 0.0F, 1.0F, 0.0F);
			} else if (elapsed < 600L) {
				// From 375 to 600 ms centerCard turns back from 90 to 0, so the trick appears to
				// flip face down.
				PlayingCard c = centerCard;
				c.posX = tableCenter[0];
				c.posY = tableCenter[1];
				drawCardRotated(c, ColorPalette.WHITE,
					(225L - (elapsed - 150L - 225L)) * 90.0F / 225.0F, 0.0F, 1.0F, 0.0F);
			} else if (elapsed < 900L) {
				// The face-down stack moves to the seat that won the trick.
				long sinceStart = elapsed - 150L - 450L;
				PlayingCard c = centerCard;
				// Trick winner: cards of the led suit score their rank, suit 3 scores rank + 14 so
				// it beats any led card, other suits score 0. Example: led 10 of suit 1, king of
				// suit 1, 2 of suit 3 and ace of suit 2 give 10, 13, 16 and 0, so index 2 wins;
				// ties keep the earlier card.
				int[] strengths = new int[4];
				for (int i = 0; i < 4; i++) {
					if (animCards.get(i).card.suit == animCards.get(0).card.suit) {
						strengths[i] = animCards.get(i).card.rank;
					} else if (animCards.get(i).card.suit == 3) {
						strengths[i] = animCards.get(i).card.rank + 14;
					}
				}
				int winner = 0;
				for (int i = 1; i < 4; i++) {
					if (strengths[i] > strengths[winner]) {
						winner = i;
					}
				}
				// The stack heads just past the screen edge on the winner's side.
				int winAnimSeat = (animSeats.get(winner) + 4 - seat) % 4;
				switch (winAnimSeat) {
				case 0:
					winnerPos = new float[] {0.0F, -aspect - cardHeight / 2.0F};
					break;
				case 1:
					winnerPos = new float[] {-1.0F - cardWidth / 2.0F, tableCenter[1]};
					break;
				case 2:
					winnerPos = new float[] {0.0F, cardHeight / 2.0F + aspect};
					break;
				case 3:
					winnerPos = new float[] {cardWidth / 2.0F + 1.0F, tableCenter[1]};
					break;
				}
				// sinceStart runs 0 to 300 over elapsed 600 to 900 ms.
				float remaining = 300L - sinceStart;
				c.posX = LayoutUtils.interpolate(winnerPos[0], sinceStart, 300.0F,
					tableCenter[0] * remaining / 300.0F);
				c.posY = LayoutUtils.interpolate(winnerPos[1], sinceStart, 300.0F,
					tableCenter[1] * remaining / 300.0F);
				drawCard(c, ColorPalette.WHITE);
			} else {
				// Finished: the trick is cleared and host.playDone runs once; trickAnimating
				// false keeps later frames out of this branch.
				animSeats.clear();
				animCards.clear();
				playedFrom = null;
				host.touchHandler.restarting = false;
				trickAnimating = false;
				host.playDone();
			}
		} else if (playedFrom != null) {
			// 200 ms slide of the newest card from playedFrom to its spot, with the earlier trick
			// cards drawn at theirs.
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed < 200L) {
				if (animCards.size() > 0) {
					for (int i = 0; i < animCards.size() - 1; i++) {
						PlayingCard c = animCards.get(i);
						c.posX = seatAnimPos[(animSeats.get(i) + 4 - seat) % 4][0];
						c.posY = seatAnimPos[(animSeats.get(i) + 4 - seat) % 4][1];
						drawCard(c, ColorPalette.WHITE);
					}
					int last = animCards.size() - 1;
					int animSeat = (animSeats.get(last) + 4 - seat) % 4;
					PlayingCard c = animCards.get(last);
					float remaining = 200L - elapsed;
					c.posX = LayoutUtils.interpolate(seatAnimPos[animSeat][0], elapsed, 200.0F,
						playedFrom[0] * remaining / 200.0F);
					c.posY = LayoutUtils.interpolate(seatAnimPos[animSeat][1], elapsed, 200.0F,
						playedFrom[1] * remaining / 200.0F);
					c.rotation = LayoutUtils.interpolate(seatAnimPos[animSeat][2], elapsed, 200.0F,
						playedFrom[2] * remaining / 200.0F);
					drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
				}
			} else {
				for (int i = 0; i < animCards.size(); i++) {
					PlayingCard c = animCards.get(i);
					c.posX = seatAnimPos[(animSeats.get(i) + 4 - seat) % 4][0];
					c.posY = seatAnimPos[(animSeats.get(i) + 4 - seat) % 4][1];
					c.rotation = seatAnimPos[(animSeats.get(i) + 4 - seat) % 4][2];
					drawCard(c, ColorPalette.WHITE);
				}
				playedFrom = null;
				allowedCards = null;
				// A full trick is collected after a 350 ms pause when host.waitingForPass is true;
				// otherwise it stays on the table with the touch handler set to restarting and the
				// host made interactive. A partial trick hands control back through playDone.
				if (animCards.size() == 4) {
					if (host.waitingForPass()) {
						restartAnimation(false);
					} else {
						host.touchHandler.restarting = true;
						host.setInteractive(true);
					}
				} else {
					host.playDone();
				}
			}
		} else {
			// Idle: trick cards at their stored poses and rotations.
			for (int i = 0; i < animCards.size(); i++) {
				PlayingCard c = animCards.get(i);
				drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
			}
		}
	}
	
	/**
	 * While a card is dragged, draws it with ringMesh around it; called after the hands and
	 * labels, so only the score sheet can cover it.
	 */
	public final void updateHoverCard() {
		if (host.touchHandler.dragState == 1) {
			PlayingCard c = hoveredCard;
			if (c != null) {
				float[] white = ColorPalette.WHITE;
				drawCard(c, white);
				float x = hoveredCard.posX;
				float y = hoveredCard.posY;
				GLES20.glUseProgram(colorProgram);
				Matrix.translateM(mvpMatrix, 0, projMatrix, 0, x, y, 0.0F);
				GLES20.glUniformMatrix4fv(colorMatrixUniform, 1, false, mvpMatrix, 0);
				GLES20.glUniform4fv(flatColorUniform, 1, white, 0);
				GlUtil.bindColorAttributes(ringMesh.vertices, colorPositionAttrib, colorAttrib);
				ringMesh.drawer.draw();
			}
		}
	}

	/**
	 * Loads the button image with five quads and a new texture slot. Quad 0 is 2 × buttonSize wide
	 * and buttonSize high from the left half of the top third; quads 1, 2 and 3 are textWidth wide
	 * and half that high from the right half of the top third and the halves of the middle third;
	 * quad 4 is a textHeight square from the left quarter of the bottom third.
	 */
	public final gl.Sprite loadButtonAtlas(InputStream imgStream, float textWidth, float textHeight) {
		gl.Sprite sprite = new gl.Sprite();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap atlasBitmap = BitmapFactory.decodeStream(imgStream, null, opts);
		TextureLoader.closeQuietly(imgStream);
		float textHalfWidth = textWidth / 2.0F;

		float[] vertData = new float[] {
				-this.buttonSize, -this.buttonSize / 2.0F, 0.0F, 0.33333F,
				this.buttonSize, -this.buttonSize / 2.0F, 0.5F, 0.33333F,
				this.buttonSize, this.buttonSize / 2.0F, 0.5F, 0.0F,
				-this.buttonSize, -this.buttonSize / 2.0F, 0.0F, 0.33333F,
				this.buttonSize, this.buttonSize / 2.0F, 0.5F, 0.0F,
				-this.buttonSize, this.buttonSize / 2.0F, 0.0F, 0.0F,
				-textHalfWidth, -textHalfWidth / 2.0F, 0.5F, 0.33333F,
				textHalfWidth, -textHalfWidth / 2.0F, 1.0F, 0.33333F,
				textHalfWidth, textHalfWidth / 2.0F, 1.0F, 0.0F,
				-textHalfWidth, -textHalfWidth / 2.0F, 0.5F, 0.33333F,
				textHalfWidth, textHalfWidth / 2.0F, 1.0F, 0.0F,
				-textHalfWidth, textHalfWidth / 2.0F, 0.5F, 0.0F,
				-textHalfWidth, -textHalfWidth / 2.0F, 0.0F, 0.66667F,
				textHalfWidth, -textHalfWidth / 2.0F, 0.5F, 0.66667F,
				textHalfWidth, textHalfWidth / 2.0F, 0.5F, 0.33333F,
				-textHalfWidth, -textHalfWidth / 2.0F, 0.0F, 0.66667F,
				textHalfWidth, textHalfWidth / 2.0F, 0.5F, 0.33333F,
				-textHalfWidth, textHalfWidth / 2.0F, 0.0F, 0.33333F,
				-textHalfWidth, -textHalfWidth / 2.0F, 0.5F, 0.66667F,
				textHalfWidth, -textHalfWidth / 2.0F, 1.0F, 0.66667F,
				textHalfWidth, textHalfWidth / 2.0F, 1.0F, 0.33333F,
				-textHalfWidth, -textHalfWidth / 2.0F, 0.5F, 0.66667F,
				textHalfWidth, textHalfWidth / 2.0F, 1.0F, 0.33333F,
				-textHalfWidth, textHalfWidth / 2.0F, 0.5F, 0.33333F,
				-textHeight / 2.0F, -textHeight / 2.0F, 0.0F, 1.0F,
				textHeight / 2.0F, -textHeight / 2.0F, 0.25F, 1.0F,
				textHeight / 2.0F, textHeight / 2.0F, 0.25F, 0.66667F,
				-textHeight / 2.0F, -textHeight / 2.0F, 0.0F, 1.0F,
				textHeight / 2.0F, textHeight / 2.0F, 0.25F, 0.66667F,
				-textHeight / 2.0F, textHeight / 2.0F, 0.0F, 0.66667F };
		// 30 vertices of four floats, 4 bytes each.
		FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(vertData.length * 4), vertData);
		sprite.width = textWidth;
		sprite.height = textHalfWidth * 5.0F;
		sprite.vertices = vertexBuffer;
		int handle = allocateTextureSlot();
		sprite.textureId = handle;
		textureHandles[handle] = TextureLoader.loadTexture(atlasBitmap, handle);
		atlasBitmap.recycle();
		return sprite;
	}
	
	/**
	 * Draws one frame back to front: the settings dialog alone if shown, otherwise table shade,
	 * spinner, buttons and indicator, number pad, hands, trick, center cards, seat labels, undo
	 * button, dragged card and score sheet. Several branches also end animations and call host
	 * callbacks.
	 */
	@Override
	public void onDrawFrame(GL10 glUnused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		if (!ready) {
			return;
		}
		
		// The settings dialog replaces the whole table while it shows.
		if (showRoundDialog) {
			drawRoundDialog();
			return;
		}
		
		if (highlightOn) {
			GLES20.glUseProgram(colorProgram);
			GLES20.glUniformMatrix4fv(colorMatrixUniform, 1, false, projMatrix, 0);
			GLES20.glUniform4fv(flatColorUniform, 1, ColorPalette.WHITE, 0);

			GlUtil.bindColorAttributes(highlightMesh.vertices, colorPositionAttrib, colorAttrib);
			highlightMesh.drawer.draw();
		}
		
		// Spinner ring rebuilt each frame from the clock: 40 segments of two triangles each,
		// between 0.85 and 1 of spinnerRadius.
		if (showRing) {
			GLES20.glUseProgram(colorProgram);
			Matrix.translateM(mvpMatrix, 0, projMatrix, 0, spinnerPos[0], spinnerPos[1], 0.0F);
			GLES20.glUniformMatrix4fv(colorMatrixUniform, 1, false, mvpMatrix, 0);
			GLES20.glUniform4fv(flatColorUniform, 1, ColorPalette.WHITE, 0);
			
			// Loading spinner: an arc whose start and length oscillate over time.
			long time = System.currentTimeMillis();
			double timeD = time;
			double twiceTime = time * 2L;
			// The arc's start grows by 1.8π every 1500 ms of time, offset by a cosine term that
			// repeats every 1500 ms, so it does not turn at a steady rate.
			double wave = Math.cos(twiceTime * Math.PI / 1500.0) * 238.73241463784302;
			double prevAngle = (timeD - wave) * 1.8 * Math.PI / 1500.0;
			// The arc's length is the same formula taken 562 ms later minus the start, so it grows
			// and shrinks as the two cosine terms differ.
			long laterTime = time + 562L;
			double laterD = laterTime;
			double twiceLater = laterTime * 2L;
			double laterWave = Math.cos(twiceLater * Math.PI / 1500.0) * 238.73241463784302;
			double curAngle = (laterD - laterWave) * 1.8 * Math.PI / 1500.0 - prevAngle;
			// 240 vertices of six floats, x and y plus four color values: 1440 floats, 5760 bytes.
			float[] vertData = new float[1440];
			int segment = 0;
			int idx = 0;
			while (segment < 40) {
				double segStart = segment;
				double startAngle = LayoutUtils.arcAngle(segStart, segStart, segStart, curAngle, 40.0, prevAngle);
				segment++;
				double segEnd = segment;
				double endAngle = LayoutUtils.arcAngle(segEnd, segEnd, segEnd, curAngle, 40.0, prevAngle);
				float innerCosStart = (float) Math.cos(startAngle) * spinnerRadius * 0.85F;
				float innerSinStart = (float) Math.sin(startAngle) * spinnerRadius * 0.85F;
				float outerCosStart = (float) Math.cos(startAngle) * spinnerRadius;
				float outerSinStart = (float) Math.sin(startAngle) * spinnerRadius;
				float innerCosEnd = (float) Math.cos(endAngle) * spinnerRadius * 0.85F;
				float innerSinEnd = (float) Math.sin(endAngle) * spinnerRadius * 0.85F;
				float outerCosEnd = (float) Math.cos(endAngle) * spinnerRadius;
				float outerSinEnd = (float) Math.sin(endAngle) * spinnerRadius;
				float[] accent = ColorPalette.WHITE;
				// The nested calls run innermost first, writing inner-start, outer-start,
				// outer-end, then inner-start, outer-end, inner-end; each returns the index the
				// next one writes at.
				idx = GlUtil.putVertex(vertData, innerCosEnd, innerSinEnd, accent,
					GlUtil.putVertex(vertData, outerCosEnd, outerSinEnd, accent,
					GlUtil.putVertex(vertData, innerCosStart, innerSinStart, accent,
					GlUtil.putVertex(vertData, outerCosEnd, outerSinEnd, accent,
					GlUtil.putVertex(vertData, outerCosStart, outerSinStart, accent,
					GlUtil.putVertex(vertData, innerCosStart, innerSinStart, accent, idx))))));
			}
			GlUtil.bindColorAttributes(LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(5760), vertData),
				colorPositionAttrib, colorAttrib);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 240);
		}
		
		// Bid and trick buttons show only in mode 0 while the host accepts input, tinted with the
		// team colors.
		if (host.interactive && host.touchHandler.mode == 0) {
			gl.Sprite sprite = buttonAtlas;
			FloatBuffer vertData = sprite.vertices;
			int texIndex = sprite.textureId;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(mvpMatrix, 0, projMatrix, 0, bidButtonPos[0], bidButtonPos[1], 0.0F);
			GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
			GlUtil.bindTexturedQuad(vertData, positionAttrib, texCoordAttrib, 2);
			TextureLoader.bindTexture(textureUnitUniform, textureHandles, texIndex);
			GLES20.glUniform4fv(tintUniform, 1, firstTeamColor, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		
		if (host.interactive && host.touchHandler.mode == 0) {
			gl.Sprite sprite = buttonAtlas;
			FloatBuffer vertData = sprite.vertices;
			int texIndex = sprite.textureId;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(mvpMatrix, 0, projMatrix, 0, trickButtonPos[0], trickButtonPos[1], 0.0F);
			GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
			GlUtil.bindTexturedQuad(vertData, positionAttrib, texCoordAttrib, 3);
			TextureLoader.bindTexture(textureUnitUniform, textureHandles, texIndex);
			GLES20.glUniform4fv(tintUniform, 1, secondTeamColor, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		
		// Pass button, white once enough cards are chosen (see moveCard) and gray before.
		if (roundState != 0) {
			gl.Sprite sprite = buttonAtlas;
			FloatBuffer vertData = sprite.vertices;
			int texIndex = sprite.textureId;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(mvpMatrix, 0, projMatrix, 0, passButtonPos[0], passButtonPos[1], 0.0F);
			GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
			GlUtil.bindTexturedQuad(vertData, positionAttrib, texCoordAttrib, 1);
			TextureLoader.bindTexture(textureUnitUniform, textureHandles, texIndex);
			GLES20.glUniform4fv(tintUniform, 1, activeTeamColor, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}
		
		int passCount = roundState;
		// Pass prompt: quad 1 or 2 of the indicator texture for passing one or two cards.
		if (passCount != 0) {
			gl.Sprite sprite = indicatorSprite;
			FloatBuffer vertData = sprite.vertices;
			int texIndex = sprite.textureId;
			GLES20.glUseProgram(textureProgram);
			Matrix.translateM(mvpMatrix, 0, projMatrix, 0, indicatorPos[0], indicatorPos[1], 0.0F);
			GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
			GlUtil.bindTexturedQuad(vertData, positionAttrib, texCoordAttrib, passCount);
			TextureLoader.bindTexture(textureUnitUniform, textureHandles, texIndex);
			GLES20.glUniform4fv(tintUniform, 1, ColorPalette.WHITE, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		}

		// Mode 1 number pad, a four-column grid at ±0.5 and ±1.5 buttonSize from numberRowPos: 1
		// to 12 fill three rows from the top, 0 sits top right beside the "Your Bid:" quad and 13
		// bottom left beside the play button. findNumberButton tests the same places.
		if (host.interactive && host.touchHandler.mode == 1) {
			float[] white = ColorPalette.WHITE;
			drawOverlay(indicatorSprite, 3, 0.0F, buttonSize * 2.5F + menuHeight / 8.0F, white);
			drawOverlay(indicatorSprite, 0, -buttonSize, buttonSize * 2.0F, white);
			// Selected number in selectColor, enabled ones white, those above visibleCards light
			// gray.
			drawOverlay(numberAtlas, 0, buttonSize * 1.5F, buttonSize * 2.0F,
					hoverIndex == 0 ? selectColor : (visibleCards >= 0 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 1, buttonSize * -1.5F, buttonSize,
					hoverIndex == 1 ? selectColor : (visibleCards >= 1 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 2, buttonSize * -0.5F, buttonSize,
					hoverIndex == 2 ? selectColor : (visibleCards >= 2 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 3, buttonSize * 0.5F, buttonSize,
					hoverIndex == 3 ? selectColor : (visibleCards >= 3 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 4, buttonSize * 1.5F, buttonSize,
					hoverIndex == 4 ? selectColor : (visibleCards >= 4 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 5, buttonSize * -1.5F, 0.0F,
					hoverIndex == 5 ? selectColor : (visibleCards >= 5 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 6, buttonSize * -0.5F, 0.0F,
					hoverIndex == 6 ? selectColor : (visibleCards >= 6 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 7, buttonSize * 0.5F, 0.0F,
					hoverIndex == 7 ? selectColor : (visibleCards >= 7 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 8, buttonSize * 1.5F, 0.0F,
					hoverIndex == 8 ? selectColor : (visibleCards >= 8 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 9, buttonSize * -1.5F, -buttonSize,
					hoverIndex == 9 ? selectColor : (visibleCards >= 9 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 10, buttonSize * -0.5F, -buttonSize,
					hoverIndex == 10 ? selectColor : (visibleCards >= 10 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 11, buttonSize * 0.5F, -buttonSize,
					hoverIndex == 11 ? selectColor : (visibleCards >= 11 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 12, buttonSize * 1.5F, -buttonSize,
					hoverIndex == 12 ? selectColor : (visibleCards >= 12 ? white : Colors.LIGHT_GRAY));
			drawOverlay(numberAtlas, 13, buttonSize * -1.5F, buttonSize * -2.0F,
					hoverIndex == 13 ? selectColor : (visibleCards >= 13 ? white : Colors.LIGHT_GRAY));
			drawOverlay(buttonAtlas, 0, buttonSize, buttonSize * -2.0F, hoverColor);
		}
		
		// Draw each seat's cards.
		for (int seatIndex = 3; seatIndex >= 0; seatIndex--) {
			// The own hand stays hidden in mode 0 while this player's bid is -1, the value the
			// labels show as "Bid: ?".
			if (seatIndex == 0 && host.touchHandler.mode == 0 && Bridge.bids[seat] == -1) {
				continue;
			}
			// No move pending: draw at the stored poses, leaving a dragged card to
			// updateHoverCard.
			if (currentPos.get(seatIndex).isEmpty() || targetPos.get(seatIndex).isEmpty()) {
				if (seatCards.get(seatIndex).size() > 0) {
					for (PlayingCard c : seatCards.get(seatIndex)) {
						TableHost.Touch touch = host.touchHandler;
						if (!(touch.dragState == 1 && c == hoveredCard)) {
							if (seatIndex == 0) {
								if (touch.mode != 2) {
									// Outside mode 2, own cards missing from allowedCards are
									// dimmed.
									if (allowedCards != null && !containsCard(allowedCards, c.card)) {
										drawCardRotated(c, Colors.LIGHT_GRAY, c.rotation, 0.0F, 0.0F, 1.0F);
									} else {
										drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
									}
								} else {
									drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
								}
							} else {
								drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
							}
						}
					}
				}
				continue;
			}
			// One clock for all seats: startTime was stamped when the move began.
			long elapsed = System.currentTimeMillis() - startTime;
			if (passAnimating) {
				if (elapsed >= 350L) {
					for (int i = 0; i < seatCards.get(seatIndex).size(); i++) {
						PlayingCard c = seatCards.get(seatIndex).get(i);
						c.posX = targetPos.get(seatIndex).get(i)[0];
						c.posY = targetPos.get(seatIndex).get(i)[1];
						c.rotation = targetPos.get(seatIndex).get(i)[2];
						if (seatIndex == 0) {
							if (host.touchHandler.mode != 2) {
								if (allowedCards == null || containsCard(allowedCards, c.card)) {
									drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
								} else {
									drawCardRotated(c, Colors.LIGHT_GRAY, c.rotation, 0.0F, 0.0F, 1.0F);
								}
							} else {
								drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
							}
						} else {
							drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
						}
					}
					// Emptying both lists marks the seat at rest, so later frames take the static
					// branch above.
					currentPos.get(seatIndex).clear();
					targetPos.get(seatIndex).clear();
					// During a replay the pass ends here and host.passDone runs.
					if (host.replaying) {
						// With passAnimating cleared here, any center-card move later in this
						// frame takes the plain 200 ms branch.
						passAnimating = false;
						host.replaying = false;
						host.passDone();
					}
					continue;
				}
				// Still moving: the remaining time weights the start pose, so the cards reach
				// their goals at 350 ms.
				for (int i = 0; i < seatCards.get(seatIndex).size(); i++) {
					PlayingCard c = seatCards.get(seatIndex).get(i);
					float x = currentPos.get(seatIndex).get(i)[0];
					c.posX = LayoutUtils.interpolate(targetPos.get(seatIndex).get(i)[0], elapsed, 350.0F,
						x * (350L - elapsed) / 350.0F);
					x = currentPos.get(seatIndex).get(i)[1] * (350L - elapsed) / 350.0F;
					c.posY = LayoutUtils.interpolate(targetPos.get(seatIndex).get(i)[1], elapsed, 350.0F, x);
					float f = currentPos.get(seatIndex).get(i)[2] * (350L - elapsed) / 350.0F;
					c.rotation = LayoutUtils.interpolate(targetPos.get(seatIndex).get(i)[2], elapsed, 350.0F, f);
					if (seatIndex == 0) {
						if (host.touchHandler.mode != 2) {
							if (allowedCards == null || containsCard(allowedCards, c.card)) {
								drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
							} else {
								drawCardRotated(c, Colors.LIGHT_GRAY, c.rotation, 0.0F, 0.0F, 1.0F);
							}
						} else {
							drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
						}
					} else {
						drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
					}
				}
			} else if (elapsed < 75L) {
				// Ordinary hand move: the same blend over 75 ms.
				for (int i = 0; i < seatCards.get(seatIndex).size(); i++) {
					PlayingCard c = seatCards.get(seatIndex).get(i);
					float x = currentPos.get(seatIndex).get(i)[0];
					c.posX = LayoutUtils.interpolate(targetPos.get(seatIndex).get(i)[0], elapsed, 75.0F,
						x * (75L - elapsed) / 75.0F);
					x = currentPos.get(seatIndex).get(i)[1] * (75L - elapsed) / 75.0F;
					c.posY = LayoutUtils.interpolate(targetPos.get(seatIndex).get(i)[1], elapsed, 75.0F, x);
					float f = currentPos.get(seatIndex).get(i)[2] * (75L - elapsed) / 75.0F;
					c.rotation = LayoutUtils.interpolate(targetPos.get(seatIndex).get(i)[2], elapsed, 75.0F, f);
					if (seatIndex == 0) {
						if (host.touchHandler.mode != 2) {
							if (allowedCards == null || containsCard(allowedCards, c.card)) {
								drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
							} else {
								drawCardRotated(c, Colors.LIGHT_GRAY, c.rotation, 0.0F, 0.0F, 1.0F);
							}
						} else {
							drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
						}
					} else {
						drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
					}
				}
			} else {
				// Move over: snap to the goals and empty the lists.
				for (int i = 0; i < seatCards.get(seatIndex).size(); i++) {
					PlayingCard c = seatCards.get(seatIndex).get(i);
					c.posX = targetPos.get(seatIndex).get(i)[0];
					c.posY = targetPos.get(seatIndex).get(i)[1];
					c.rotation = targetPos.get(seatIndex).get(i)[2];
					if (seatIndex == 0) {
						if (host.touchHandler.mode != 2) {
							if (allowedCards == null || containsCard(allowedCards, c.card)) {
								drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
							} else {
								drawCardRotated(c, Colors.LIGHT_GRAY, c.rotation, 0.0F, 0.0F, 1.0F);
							}
						} else {
							drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
						}
					} else {
						drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
					}
				}
				currentPos.get(seatIndex).clear();
				targetPos.get(seatIndex).clear();
			}
		}
		updateTrickAnimation();
		// Center cards: each running branch snaps to targetPlayedPos at its end and sets
		// currentPlayedPos to null, which returns them to the static branch.
		if (currentPlayedPos != null) {
			long elapsed = System.currentTimeMillis() - startTime;
			if (playedAnimating) {
				if (elapsed < 200L) {
					for (int i = 0; i < playedCards.size(); i++) {
						PlayingCard c = playedCards.get(i);
						float x = currentPlayedPos[i][0];
						c.posX = LayoutUtils.interpolate(targetPlayedPos[i][0], elapsed, 200.0F,
							x * (200L - elapsed) / 200.0F);
						x = currentPlayedPos[i][1] * (200L - elapsed) / 200.0F;
						c.posY = LayoutUtils.interpolate(targetPlayedPos[i][1], elapsed, 200.0F, x);
						x = currentPlayedPos[i][2] * (200L - elapsed) / 200.0F;
						c.rotation = LayoutUtils.interpolate(targetPlayedPos[i][2], elapsed, 200.0F, x);
						drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
					}
				} else {
					for (int i = 0; i < playedCards.size(); i++) {
						PlayingCard c = playedCards.get(i);
						c.posX = targetPlayedPos[i][0];
						c.posY = targetPlayedPos[i][1];
						c.rotation = targetPlayedPos[i][2];
						drawCard(c, ColorPalette.WHITE);
					}
					playedAnimating = false;
					currentPlayedPos = null;
				}
			} else if (passAnimating) {
				// A pass runs 350 ms and then hands input back to the host.
				if (elapsed < 350L) {
					for (int i = 0; i < playedCards.size(); i++) {
						PlayingCard c = playedCards.get(i);
						float x = currentPlayedPos[i][0];
						c.posX = LayoutUtils.interpolate(targetPlayedPos[i][0], elapsed, 350.0F,
							x * (350L - elapsed) / 350.0F);
						x = currentPlayedPos[i][1] * (350L - elapsed) / 350.0F;
						c.posY = LayoutUtils.interpolate(targetPlayedPos[i][1], elapsed, 350.0F, x);
						x = currentPlayedPos[i][2] * (350L - elapsed) / 350.0F;
						c.rotation = LayoutUtils.interpolate(targetPlayedPos[i][2], elapsed, 350.0F, x);
						drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
					}
				} else {
					for (int i = 0; i < playedCards.size(); i++) {
						PlayingCard c = playedCards.get(i);
						c.posX = targetPlayedPos[i][0];
						c.posY = targetPlayedPos[i][1];
						c.rotation = targetPlayedPos[i][2];
						drawCard(c, ColorPalette.WHITE);
					}
					passAnimating = false;
					currentPlayedPos = null;
					host.setInteractive(true);
				}
			} else {
				if (elapsed < 200L) {
					for (int i = 0; i < playedCards.size(); i++) {
						PlayingCard c = playedCards.get(i);
						float x = currentPlayedPos[i][0];
						c.posX = LayoutUtils.interpolate(targetPlayedPos[i][0], elapsed, 200.0F,
							x * (200L - elapsed) / 200.0F);
						x = currentPlayedPos[i][1] * (200L - elapsed) / 200.0F;
						c.posY = LayoutUtils.interpolate(targetPlayedPos[i][1], elapsed, 200.0F, x);
						x = currentPlayedPos[i][2] * (200L - elapsed) / 200.0F;
						c.rotation = LayoutUtils.interpolate(targetPlayedPos[i][2], elapsed, 200.0F, x);
						drawCardRotated(c, ColorPalette.WHITE, c.rotation, 0.0F, 0.0F, 1.0F);
					}
				} else {
					for (int i = 0; i < playedCards.size(); i++) {
						PlayingCard c = playedCards.get(i);
						c.posX = targetPlayedPos[i][0];
						c.posY = targetPlayedPos[i][1];
						c.rotation = targetPlayedPos[i][2];
						drawCard(c, ColorPalette.WHITE);
					}
					currentPlayedPos = null;
				}
			}
		} else {
			// At rest the center cards are drawn where they are, except a dragged one.
			for (int i = 0; i < playedCards.size(); i++) {
				PlayingCard c = playedCards.get(i);
				if (host.touchHandler.dragState != 1 || c != hoveredCard) {
					drawCard(c, ColorPalette.WHITE);
				}
			}
		}
		// Seat labels over the cards: background rectangle, then bid, name and score sprites,
		// rotated for the side seats.
		for (int i = 0; i < 4; i++) {
			if (seatViews[i] != null) {
				DrawCall background = seatViews[i].background;
				GLES20.glUseProgram(colorProgram);
				GLES20.glUniformMatrix4fv(colorMatrixUniform, 1, false, projMatrix, 0);
				float[] white = ColorPalette.WHITE;
				GLES20.glUniform4fv(flatColorUniform, 1, white, 0);
				GlUtil.bindColorAttributes(background.vertices, colorPositionAttrib, colorAttrib);
				background.drawer.draw();
				Sprite bidLabel = seatViews[i].bidLabel;
				if (highlightSeat == i) {
					long elapsed = System.currentTimeMillis() - startTime;
					if (elapsed < 650L) {
						// Blink the bid label of the highlighted seat.
						double elapsedD = elapsed;
						// Alpha |cos(6πt / 650) + 1| / 2 goes 1 → 0 → 1 three times in 650 ms: 1
						// at t = 0 and 0 at about 108 ms.
						float blinkAlpha = (float) Math.abs(
							Math.cos(elapsedD * 3.0 * 2.0 * Math.PI / 650.0) + 1.0) / 2.0F;
						drawSpriteRotated(bidLabel.sprite, new float[] {1.0F, 1.0F, 1.0F, blinkAlpha},
							bidLabel.posX, bidLabel.posY, bidLabel.rotation, 0.0F, 0.0F, 1.0F);
					} else {
						// Resetting highlightSeat makes this branch, and its host.bidDone call,
						// run only once.
						highlightSeat = -1;
						drawSpriteRotated(bidLabel.sprite, white, bidLabel.posX, bidLabel.posY, bidLabel.rotation,
							0.0F, 0.0F, 1.0F);
						host.bidDone();
					}
				} else {
					drawSpriteRotated(bidLabel.sprite, white, bidLabel.posX, bidLabel.posY, bidLabel.rotation,
						0.0F, 0.0F, 1.0F);
				}
				Sprite sprite = seatViews[i].nameLabel;
				drawSpriteRotated(sprite.sprite, white, sprite.posX, sprite.posY, sprite.rotation, 0.0F, 0.0F, 1.0F);
				sprite = seatViews[i].scoreLabel;
				drawSpriteRotated(sprite.sprite, white, sprite.posX, sprite.posY, sprite.rotation, 0.0F, 0.0F, 1.0F);
			}
		}
		// Undo button only once loadBottomButton has loaded it.
		if (bottomButton != null) {
			drawSprite(bottomButton, dealerColor, bottomButtonCenter[0], bottomButtonCenter[1]);
		}
		updateHoverCard();
		drawRoundPointsDialog();
	}

	/**
	 * The viewport always follows the new size, while the full setup below runs only while ready
	 * is false, that is, once per GL context.
	 */
	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		
		// Full setup runs once per GL context; later size changes only reset the viewport and keep
		// the loaded textures and layout.
		if (this.ready) {
			return;
		}
		
		// A new context holds none of the old textures, so each slot is marked free before
		// loading.
		for (int i = 0; i < this.textureIdFree.length; i++) {
			this.textureIdFree[i] = true;
		}
		
		InputStream cardImgStream;
		AssetManager assets = this.activity.getAssets();
		try {
			// The ace goes first because its image fixes cardWidth and cardHeight, which
			// computeLayout needs and the other card quads reuse; computeLayout also creates
			// ringMesh, so later loads skip the size step.
			cardImgStream = assets.open("cards/ace.png");
			this.aceSprite = loadCardTexture(cardImgStream);
			computeLayout();
			cardImgStream = assets.open("cards/two.png");
			this.twoSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/three.png");
			this.threeSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/four.png");
			this.fourSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/five.png");
			this.fiveSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/six.png");
			this.sixSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/seven.png");
			this.sevenSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/eight.png");
			this.eightSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/nine.png");
			this.nineSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/ten.png");
			this.tenSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/jack.png");
			this.jackSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/queen.png");
			this.queenSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/king.png");
			this.kingSprite = loadCardTexture(cardImgStream);
			cardImgStream = assets.open("cards/joker.png");
			this.jokerSprite = loadCardTexture(cardImgStream);

			// The atlases come after computeLayout because they use its clamped menuHeight,
			// buttonSize and indicatorSize.
			cardImgStream = assets.open("spades/buttons.png");
			buttonAtlas = loadButtonAtlas(cardImgStream, this.menuHeight, this.indicatorSize);
			// Pass row a card height, a margin and a quarter menuHeight above the table bottom;
			// the indicator sits half a menuHeight above it, and the bid and trick buttons half a
			// menuHeight left and right, so with menuHeight 0.7 they meet at x = 0.
			this.passButtonPos = new float[]{
					0.0F,
					tableBounds[1] + cardHeight + margin
						+ this.menuHeight / 4.0F
			};

			this.indicatorPos = new float[]{0.0F, passButtonPos[1] + this.menuHeight / 2.0F};
			this.bidButtonPos = new float[] { -this.menuHeight / 2.0F,
					this.passButtonPos[1] };
			this.trickButtonPos = new float[] { this.menuHeight / 2.0F,
					this.passButtonPos[1] };
		
			cardImgStream = assets.open("spades/number-buttons.png");
			numberAtlas = loadNumberAtlas(cardImgStream, this.buttonSize);
			// Number pad center 2.5 buttonSize above the table bottom, so the lowest row's lower
			// edge lands on the table bottom; the play button, 2 × buttonSize wide, fills that
			// row's two right columns.
			numberRowPos = new float[] {
					0.0F,
					tableBounds[1] + 2.5F * buttonSize
			};
			playButtonPos = new float[] {
					numberRowPos[0] + buttonSize,
					numberRowPos[1] - buttonSize * 2.0F
			};
		} catch (IOException e) {
			// ignore
		}
		
		// Created after the loads so it takes the loaded jokerSprite; an IOException above skips
		// the remaining loads but still reaches here.
		this.centerCard = new PlayingCard(0.0F, 0.0F, 0.0F, new Bridge.Card(3, 0), this.jokerSprite);
		
		this.ready = true;
		// Loaded again for a new context, the same assets take the same slots, and the host
		// (see its tableReady) goes on where it was.
		if (!reloading) {
			this.showRing = true;
		}
		// Called after ready is set, so whatever the host changes in reply is drawn from the next
		// frame on.
		host.tableReady();
	}
	
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		// A new context holds none of the textures, so onSurfaceChanged loads them again.
		reloading = ready;
		ready = false;
		float[] skyColor = ColorPalette.CLEAR;
		// Texture program: the vertex shader applies u_Matrix and the fragment shader multiplies
		// the texel by u_Color, the tint each textured draw sets. LayoutUtils.createProgram also
		// receives the clear color, capability flags and the alpha blend factors.
		textureProgram = LayoutUtils.createProgram(skyColor[0], skyColor[1], skyColor[2],
				skyColor[3], GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST,
				GLES20.GL_BLEND, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
				"uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}",
				"precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");
		// Looked up once per context and reused by each draw helper.
		matrixUniform = GLES20.glGetUniformLocation(textureProgram, "u_Matrix");
		tintUniform = GLES20.glGetUniformLocation(textureProgram, "u_Color");
		textureUnitUniform = GLES20.glGetUniformLocation(textureProgram, "u_TextureUnit");
		positionAttrib = GLES20.glGetAttribLocation(textureProgram, "a_Position");
		texCoordAttrib = GLES20.glGetAttribLocation(textureProgram, "a_TextureCoordinates");
		
		// Flat-color program: vertex color times u_Color.
		colorProgram = GlUtil.createProgram(
				"uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;\nattribute vec4 a_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    v_Color = a_Color;\n    gl_Position = u_Matrix * a_Position;\n}",
				"precision mediump float;\n\nuniform vec4 u_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    gl_FragColor = v_Color * u_Color;\n}");
		colorMatrixUniform = GLES20.glGetUniformLocation(colorProgram, "u_Matrix");
		flatColorUniform = GLES20.glGetUniformLocation(colorProgram, "u_Color");
		colorPositionAttrib = GLES20.glGetAttribLocation(colorProgram, "a_Position");
		colorAttrib = GLES20.glGetAttribLocation(colorProgram, "a_Color");
	}
	
	/**
	 * Decodes one card image into a sprite with a new texture slot; the first call, while ringMesh
	 * is still null, also fixes the card size for the whole table.
	 */
	public final gl.Sprite loadCardTexture(InputStream imgStream) {
		gl.Sprite sprite = new gl.Sprite();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap loadedBitmap = BitmapFactory.decodeStream(imgStream, null, opts);
		TextureLoader.closeQuietly(imgStream);
		// Card size is derived from the first loaded card image.
		if (ringMesh == null) {
			// Three caps on cardWidth: two card heights plus a menu fit in the height less
			// margins, handOverlapFactor + 1 card heights fit, and three widths fit across.
			// Example: aspect 1.7778 and a 500 × 700 image (ratio 1.4) give 0.856, 0.742 and 0.52,
			// so cardWidth 0.52 and cardHeight 0.728.
			float cardAspectRatio = (float) loadedBitmap.getHeight() / loadedBitmap.getWidth();
			cardWidth = Math.min(cardWidth, (aspect * 2.0F - topMargin * 2.0F
					- margin * 3.0F - menuHeight) / cardAspectRatio / 2.0F);
			cardWidth = Math.min(cardWidth, (aspect * 2.0F - topMargin * 2.0F - margin * 2.0F)
					/ (handOverlapFactor + 1.0F) / cardAspectRatio);
			cardWidth = Math.min(cardWidth, (2.0F - margin * 2.0F - topMargin * 2.0F) / 3.0F);
			this.cardHeight = cardWidth * cardAspectRatio;
		}
		
		// Four quads over the image's quarters in the order top-right, top-left, bottom-right,
		// bottom-left; drawCard's card.suit chooses among them.
		float[] cardCoords = new float[] {
				-cardWidth / 2.0F, -cardHeight / 2.0F, 0.5F, 0.5F,
				cardWidth / 2.0F, -cardHeight / 2.0F, 1.0F, 0.5F,
				cardWidth / 2.0F, cardHeight / 2.0F, 1.0F, 0.0F,
				-cardWidth / 2.0F, -cardHeight / 2.0F, 0.5F, 0.5F,
				cardWidth / 2.0F, cardHeight / 2.0F, 1.0F, 0.0F,
				-cardWidth / 2.0F, cardHeight / 2.0F, 0.5F, 0.0F,
				-cardWidth / 2.0F, -cardHeight / 2.0F, 0.0F, 0.5F,
				cardWidth / 2.0F, -cardHeight / 2.0F, 0.5F, 0.5F,
				cardWidth / 2.0F, cardHeight / 2.0F, 0.5F, 0.0F,
				-cardWidth / 2.0F, -cardHeight / 2.0F, 0.0F, 0.5F,
				cardWidth / 2.0F, cardHeight / 2.0F, 0.5F, 0.0F,
				-cardWidth / 2.0F, cardHeight / 2.0F, 0.0F, 0.0F,
				-cardWidth / 2.0F, -cardHeight / 2.0F, 0.5F, 1.0F,
				cardWidth / 2.0F, -cardHeight / 2.0F, 1.0F, 1.0F,
				cardWidth / 2.0F, cardHeight / 2.0F, 1.0F, 0.5F,
				-cardWidth / 2.0F, -cardHeight / 2.0F, 0.5F, 1.0F,
				cardWidth / 2.0F, cardHeight / 2.0F, 1.0F, 0.5F,
				-cardWidth / 2.0F, cardHeight / 2.0F, 0.5F, 0.5F,
				-cardWidth / 2.0F, -cardHeight / 2.0F, 0.0F, 1.0F,
				cardWidth / 2.0F, -cardHeight / 2.0F, 0.5F, 1.0F,
				cardWidth / 2.0F, cardHeight / 2.0F, 0.5F, 0.5F,
				-cardWidth / 2.0F, -cardHeight / 2.0F, 0.0F, 1.0F,
				cardWidth / 2.0F, cardHeight / 2.0F, 0.5F, 0.5F,
				-cardWidth / 2.0F, cardHeight / 2.0F, 0.0F, 0.5F };
		FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(
				cardCoords.length * 4), cardCoords);
		sprite.width = cardWidth * 2.0F;
		sprite.height = cardHeight * 2.0F;
		sprite.vertices = vertexBuffer;
		int handle = allocateTextureSlot();
		sprite.textureId = handle;
		textureHandles[handle] = TextureLoader.loadTexture(loadedBitmap, handle);
		loadedBitmap.recycle();
		return sprite;
	}
	
	/**
	 * Builds fourteen buttonSize squares from a 4 × 4 grid of cells in the image: quad 0 from row
	 * 4 column 2, quads 1 to 12 across rows 1 to 3 left to right, quad 13 from row 4 column 1.
	 */
	public final gl.Sprite loadNumberAtlas(InputStream imgStream, float buttonSize) {
		gl.Sprite sprite = new gl.Sprite();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap atlasBitmap = BitmapFactory.decodeStream(imgStream, null, opts);
		TextureLoader.closeQuietly(imgStream);
		float[] vertData = new float[] {
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 1.0F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.5F, 1.0F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.75F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 1.0F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.75F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.75F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.0F, 0.25F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 0.25F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.0F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.0F, 0.25F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.0F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.0F, 0.0F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 0.25F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.5F, 0.25F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.0F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 0.25F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.0F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.0F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.5F, 0.25F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.75F, 0.25F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.75F, 0.0F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.5F, 0.25F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.75F, 0.0F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.0F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.75F, 0.25F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 1.0F, 0.25F,
				buttonSize / 2.0F, buttonSize / 2.0F, 1.0F, 0.0F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.75F, 0.25F,
				buttonSize / 2.0F, buttonSize / 2.0F, 1.0F, 0.0F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.75F, 0.0F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.0F, 0.5F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 0.5F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.25F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.0F, 0.5F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.25F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.0F, 0.25F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 0.5F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.5F, 0.5F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.25F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 0.5F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.25F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.25F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.5F, 0.5F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.75F, 0.5F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.75F, 0.25F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.5F, 0.5F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.75F, 0.25F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.25F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.75F, 0.5F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 1.0F, 0.5F,
				buttonSize / 2.0F, buttonSize / 2.0F, 1.0F, 0.25F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.75F, 0.5F,
				buttonSize / 2.0F, buttonSize / 2.0F, 1.0F, 0.25F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.75F, 0.25F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.0F, 0.75F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 0.75F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.5F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.0F, 0.75F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.5F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.0F, 0.5F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 0.75F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.5F, 0.75F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.5F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 0.75F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.5F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.5F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.5F, 0.75F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.75F, 0.75F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.75F, 0.5F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.5F, 0.75F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.75F, 0.5F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.5F, 0.5F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.75F, 0.75F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 1.0F, 0.75F,
				buttonSize / 2.0F, buttonSize / 2.0F, 1.0F, 0.5F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.75F, 0.75F,
				buttonSize / 2.0F, buttonSize / 2.0F, 1.0F, 0.5F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.75F, 0.5F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.0F, 1.0F,
				buttonSize / 2.0F, -buttonSize / 2.0F, 0.25F, 1.0F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.75F,
				-buttonSize / 2.0F, -buttonSize / 2.0F, 0.0F, 1.0F,
				buttonSize / 2.0F, buttonSize / 2.0F, 0.25F, 0.75F,
				-buttonSize / 2.0F, buttonSize / 2.0F, 0.0F, 0.75F };
		FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(vertData.length * 4), vertData);
		sprite.height = buttonSize * 4.0F;
		sprite.width = buttonSize * 4.0F;
		sprite.vertices = vertexBuffer;
		int handle = allocateTextureSlot();
		sprite.textureId = handle;
		textureHandles[handle] = TextureLoader.loadTexture(atlasBitmap, handle);
		atlasBitmap.recycle();
		return sprite;
	}

	/**
	 * Rebuilds all four hands from the given cards and counts, without animation: the own hand
	 * face up, the other seats face down. TableView.restoreBoard and the single-player table's
	 * load and undo call it on the GL thread.
	 */
	public void layoutAllHands(Bridge.Card[][][] cards, int[][] counts) {
		// Dropping trick cards and saved poses means the hands appear at once at the poses set
		// below, with no move.
		animCards.clear();
		animSeats.clear();
		hoveredCard = null;
		for (int i = 0; i < 4; i++) {
			currentPos.get(i).clear();
			targetPos.get(i).clear();
		}
		//myself
		seatCards.get(0).clear();
		// Own hand face up in suit order from getCardAt, placed by the same rules as
		// updateCardPositions so later moves start from the right place.
		int count = sumCounts(counts,seat);
		if (count < 2 * (1f - margin) / cardWidth) {
			for (int n = 0; n < count; n++) {
				float straightX = ((1 - count) / 2f + n) * cardWidth;
				float offset = -aspect + topMargin;
				float straightY = cardHeight / 2f + offset;
				Bridge.Card card = getCardAt(cards, counts, n);
				seatCards.get(0).add(new PlayingCard(straightX, straightY, 0f, card, textureForCard(card)));
			}
		} else {
			// Overlapping case spreads the hand over 2 × (1 - margin) - cardWidth: with margin
			// 0.02 and cardWidth 0.15 that is 1.81.
			float width = 2 * (1 - margin) - cardWidth;
			for (int n = 0; n < count; n++) {
				float X = LayoutUtils.distribute(n * 1f, count - 1, width, -width / 2);
				float offset = -aspect + topMargin;
				float Y = cardHeight / 2f + offset;
				Bridge.Card card = getCardAt(cards, counts, n);
				seatCards.get(0).add(new PlayingCard(X, Y, 0f, card, textureForCard(card)));
			}
		}
		seatCards.get(1).clear();
		count = sumCounts(counts, (seat + 1) % 4);
		// Opponents get face-down placeholders, Bridge.Card(3, 0) with jokerSprite like
		// centerCard; only their counts come from counts.
		if (count < (playAreaBounds[3] - playAreaBounds[1]) / cardWidth) {
			for (int n = 0; n < count; n++) {
				float X = tableBounds[0] - margin - cardHeight / 2f;
				float Y = -((1 - count) / 2f + n) * cardWidth + tableCenter[1];
				seatCards.get(1).add(new PlayingCard(X, Y, -90f, new Bridge.Card(3, 0), jokerSprite));
			}
		} else {
			float width = (playAreaBounds[3] - playAreaBounds[1]) - cardWidth;
			for (int n = 0; n < count; n++) {
				float X = tableBounds[0] - margin - cardHeight / 2f;
				float Y = LayoutUtils.spreadReversed(n * 1f, count - 1, width, width / 2) + tableCenter[1];
				seatCards.get(1).add(new PlayingCard(X, Y, -90f, new Bridge.Card(3, 0), jokerSprite));
			}
		}
		seatCards.get(2).clear();
		count = sumCounts(counts, (seat + 2) % 4);
		if (count < (playAreaBounds[2] - playAreaBounds[0]) / cardWidth) {
			for (int n = 0; n < count; n++) {
				float X = -((1 - count) / 2f + n) * cardWidth;
				float straightY = tableBounds[3] + margin;
				float Y = cardHeight / 2f + straightY;
				seatCards.get(2).add(new PlayingCard(X, Y, 0f, new Bridge.Card(3, 0), jokerSprite));
			}
		} else {
			float width = (playAreaBounds[2] - playAreaBounds[0]) - cardWidth;
			for (int n = 0; n < count; n++) {
				float X = LayoutUtils.spreadReversed(n * 1f, count - 1, width, width / 2);
				float straightY = tableBounds[3] + margin;
				float Y = cardHeight / 2f + straightY;
				seatCards.get(2).add(new PlayingCard(X, Y, 0f, new Bridge.Card(3, 0), jokerSprite));
			}
		}
		seatCards.get(3).clear();
		count = sumCounts(counts, (seat + 3) % 4);
		if (count < (playAreaBounds[3] - playAreaBounds[1]) / cardWidth) {
			for (int n = 0; n < count; n++) {
				float straightX = tableBounds[2] + margin;
				float X = cardHeight / 2f + straightX;
				float Y = ((1 - count) / 2f + n) * cardWidth + tableCenter[1];
				seatCards.get(3).add(new PlayingCard(X, Y, 90f, new Bridge.Card(3, 0), jokerSprite));
			}
		} else {
			float width = (playAreaBounds[3] - playAreaBounds[1]) - cardWidth;
			for (int n = 0; n < count; n++) {
				float straightX = tableBounds[2] + margin;
				float X = cardHeight / 2f + straightX;
				float Y = LayoutUtils.distribute(n * 1f, count - 1, width, -width / 2) + tableCenter[1];
				seatCards.get(3).add(new PlayingCard(X, Y, 90f, new Bridge.Card(3, 0), jokerSprite));
			}
		}

		// Labels last, in the one-line bid form.
		layoutSeatViews(true);
	}

	/**
	 * Puts the cards already played to the current trick back on the table after a load or an
	 * undo: playIndex cards from leadSeat on, taken from trick. (-1, 0, null) clears the table.
	 */
	public void prepareAnimCards(int leadSeat, int playIndex, Bridge.Card[] trick) {
		animCards.clear();
		animSeats.clear();
		// trick is indexed by absolute seat; each card goes to its local seat's spot and animSeats
		// keeps the absolute seat for the winner check. Example: leadSeat 2 and playIndex 3 place
		// the cards of seats 2, 3 and 0.
		for (int i = 0; i < playIndex; i++) {
			int player = (leadSeat + i) % 4;
			float[] spot = seatAnimPos[(player + 4 - seat) % 4];
			animCards.add(new PlayingCard(spot[0], spot[1], spot[2], trick[player], textureForCard(trick[player])));
			animSeats.add(Integer.valueOf(player));
		}
	}

	/**
	 * Builds the texture of the bid and pass prompts and the game's score limits: quad 0 "Your
	 * Bid:", quads 1 and 2 the prompts to pass one or two cards, quad 3 the limits. It is set as
	 * indicatorSprite by SceneBuilder and by the single-player table once it is ready.
	 */
	public gl.Sprite createScoreTexture() {
		gl.Sprite background = new gl.Sprite();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// Width screenWidth × menuHeight pixels is 2 × menuHeight units and height is buttonSize +
		// 3/4 menuHeight units, matching the sprite size set below: a buttonSize band for "Your
		// Bid:" over three rows of menuHeight / 4.
		Bitmap sprite = Bitmap.createBitmap((int)(screenWidth * menuHeight),
				(int)(screenWidth * (buttonSize + menuHeight / 4 * 3) / 2),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(sprite);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		//bid button
		drawScaledLabel(canvas, paint, "Your Bid:", -1,
				buttonSize * 2, buttonSize, 12, screenWidth * buttonSize / 2, buttonSize / 2 * screenWidth / 2);
		//pass 1 button
		drawScaledLabel(canvas, paint, "Pass 1 card to partner", -1,
				menuHeight * 2, menuHeight / 2, 12, menuHeight * screenWidth / 2, (menuHeight / 4 / 2 + buttonSize) * screenWidth / 2);
		//pass 2 button
		drawScaledLabel(canvas, paint, "Pass 2 cards to partner", -1,
				menuHeight * 2, menuHeight / 2, 12, menuHeight * screenWidth / 2, (menuHeight / 4 * 3 / 2 + buttonSize) * screenWidth / 2);
		//scores button
		String scores = LayoutUtils.startBuilder("Win/Early-Loss Points:   ").append(Bridge.highLimit).append("/")
				.append(Bridge.lowBound).toString();

		drawScaledLabel(canvas, paint, scores, -1,
				menuHeight * 2, menuHeight / 2, 12, menuHeight * screenWidth / 2, (5 * (menuHeight / 4) / 2 + buttonSize) * screenWidth / 2);
		// v edges of the bands. Example buttonSize 0.3 and menuHeight 0.7: total 0.825, bidEdge
		// 0.364, pass1Edge 0.576, pass2Edge 0.788.
		float w = buttonSize;
		float h = menuHeight;
		float total = w + h / 4 * 3;
		// Quad 0 is 2 × buttonSize wide, which is buttonSize / menuHeight of the bitmap width, so
		// its u ends at texAspect (0.429 in the example).
		float texAspect = w / h;
		float bidEdge = w / total;
		float pass1Edge = (w + h / 4) / total;
		float pass2Edge = (h / 4 * 2 + w) / total;
		float half = h / 2;
		// Quad 0 spans x ±buttonSize and y ±buttonSize / 2; each row quad spans x ±menuHeight and
		// y ±menuHeight / 8, one band high.
		float left = -w;
		float bottom = left / 2;
		float top = w / 2;
		float rowLeft = -h;
		float rowBottom = -half / 4;
		float rowTop = half / 4;
		// x, y, u, v for two triangles per button
		float[] f32 = new float[]{
				left, bottom, 0, bidEdge,
				w, bottom, texAspect, bidEdge,
				w, top, texAspect, 0,
				left, bottom, 0, bidEdge,
				w, top, texAspect, 0,
				left, top, 0, 0,
				rowLeft, rowBottom, 0, pass1Edge,
				h, rowBottom, 1, pass1Edge,
				h, rowTop, 1, bidEdge,
				rowLeft, rowBottom, 0, pass1Edge,
				h, rowTop, 1, bidEdge,
				rowLeft, rowTop, 0, bidEdge,
				rowLeft, rowBottom, 0, pass2Edge,
				h, rowBottom, 1, pass2Edge,
				h, rowTop, 1, pass1Edge,
				rowLeft, rowBottom, 0, pass2Edge,
				h, rowTop, 1, pass1Edge,
				rowLeft, rowTop, 0, pass1Edge,
				rowLeft, rowBottom, 0, 1,
				h, rowBottom, 1, 1,
				h, rowTop, 1, pass2Edge,
				rowLeft, rowBottom, 0, 1,
				h, rowTop, 1, pass2Edge,
				rowLeft, rowTop, 0, pass2Edge
		};
		// 96 floats, 4 bytes each
		FloatBuffer triangleBuf = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(384), f32);
		background.width = menuHeight * 2;
		background.height = total;
		background.vertices = triangleBuf;
		background.textureId = allocateTextureSlot();
		textureHandles[background.textureId] =
				TextureLoader.loadTexture(sprite, background.textureId);
		sprite.recycle();
		return background;
	}

	/**
	 * Loads the single-player table's Undo button into the top-left corner, a buttonSize square.
	 */
	public void loadBottomButton() {
		// An IOException leaves bottomButton null, so onDrawFrame skips it; buttonSize must
		// already be clamped by computeLayout.
		try {
			InputStream undoStream = activity.getAssets().open("common/undo-button.png");
			Bitmap undo = BitmapFactory.decodeStream(undoStream);
			undoStream.close();
			float half = buttonSize / 2.0F;
			float[] quad = {-half, -half, 0.0F, 1.0F, half, -half, 1.0F, 1.0F, half, half, 1.0F, 0.0F,
					-half, -half, 0.0F, 1.0F, half, half, 1.0F, 0.0F, -half, half, 0.0F, 0.0F};
			gl.Sprite button = new gl.Sprite();
			button.width = buttonSize;
			button.height = buttonSize;
			button.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), quad);
			button.textureId = allocateTextureSlot();
			textureHandles[button.textureId] = TextureLoader.loadTexture(undo, button.textureId);
			undo.recycle();
			bottomButton = button;
			// Center one margin and half a button in from the top-left corner.
			bottomButtonCenter = new float[] {-1.0F + margin + half, aspect - margin - half};
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Returns the lowest free slot and marks it taken, or -1 when all 32 are taken.
	 */
	public final int allocateTextureSlot() {
		for (int i = 0; i < textureIdFree.length; i++) {
			if (textureIdFree[i]) {
				textureIdFree[i] = false;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Maps a flat index over this seat's four suit arrays, in suit order, to a card. Example
	 * counts {3, 4, 2, 4}: index 5 is suit 1 position 2 and index 9 is suit 3 position 0.
	 */
	public final Bridge.Card getCardAt(Bridge.Card[][][] sortedHands, int[][] suitCounts, int dragIndex) {
		if (dragIndex < suitCounts[this.seat][0]) {
			return sortedHands[this.seat][0][dragIndex];
		} else if (dragIndex < suitCounts[this.seat][0] + suitCounts[this.seat][1]) {
			return sortedHands[this.seat][1][dragIndex - suitCounts[this.seat][0]];
		} else if (dragIndex < suitCounts[this.seat][0] + suitCounts[this.seat][1] + suitCounts[this.seat][2]) {
			return sortedHands[this.seat][2][dragIndex - suitCounts[this.seat][0] - suitCounts[this.seat][1]];
		} else {
			return sortedHands[this.seat][3][dragIndex - suitCounts[this.seat][0]
				- suitCounts[this.seat][1] - suitCounts[this.seat][2]];
		}
	}
	
	/**
	 * One sprite per rank from 2 to 14, with 14 giving aceSprite; ranks 0, 15 and 16 give
	 * jokerSprite and any other rank null.
	 */
	public final gl.Sprite textureForCard(Bridge.Card c) {
		int rank = c.rank;
		if (rank != 0) {
			switch (rank) {
			case 2:
				return twoSprite;
			case 3:
				return threeSprite;
			case 4:
				return fourSprite;
			case 5:
				return fiveSprite;
			case 6:
				return sixSprite;
			case 7:
				return sevenSprite;
			case 8:
				return eightSprite;
			case 9:
				return nineSprite;
			case 10:
				return tenSprite;
			case 11:
				return jackSprite;
			case 12:
				return queenSprite;
			case 13:
				return kingSprite;
			case 14:
				return aceSprite;
			case 15:
			case 16:
				break;
			default:
				return null;
			}
		}
		return jokerSprite;
	}
	
	/**
	 * One-line label with the same fit rule as createBidSprite; it takes a new texture slot.
	 */
	public final gl.Sprite createNameSprite(String text, int foreground, int background, float maxWidthFraction,
			float maxHeightFraction, float textSize) {
		Bitmap bitmap = GlUtil.createTextBitmap(text, textSize, foreground, background, Bitmap.Config.ARGB_8888, screenWidth);
		if (bitmap.getWidth() > screenWidth * maxWidthFraction / 2.0F
				|| bitmap.getHeight() > screenWidth * maxHeightFraction / 2.0F) {
			float scale = LayoutUtils.fitWidth(maxWidthFraction, screenWidth, 2.0F, bitmap.getWidth());
			scale = LayoutUtils.fitHeight(maxHeightFraction, screenWidth, 2.0F, bitmap.getHeight(), scale);
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
					(int) (bitmap.getHeight() / scale), true);
		}
		gl.Sprite sprite = new gl.Sprite();
		GlUtil.fitSprite(sprite, bitmap, screenWidth, screenWidth);
		int handle = allocateTextureSlot();
		sprite.textureId = handle;
		textureHandles[handle] = TextureLoader.loadTexture(bitmap, handle);
		return sprite;
	}

	/**
	 * Returns the first number button under the touch, testing 0 to 13 in order and skipping
	 * numbers above visibleCards, or -1. Row offsets follow the pad drawn in onDrawFrame:
	 * +buttonSize for 1 to 4, 0 for 5 to 8, -buttonSize for 9 to 12.
	 */
	public int findNumberButton(float touchX, float touchY) {
		if (visibleCards >= 0 && LayoutUtils.hitDistanceA(buttonSize, 1.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& LayoutUtils.hitDistanceA(buttonSize, 2.0F, numberRowPos[1], touchY) < buttonSize / 2.0F) {
			return 0;
		}
		if (visibleCards >= 1 && LayoutUtils.hitDistanceB(buttonSize, 1.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - (numberRowPos[1] + buttonSize)) < buttonSize / 2.0F) {
			return 1;
		}
		if (visibleCards >= 2 && LayoutUtils.hitDistanceB(buttonSize, 0.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - (numberRowPos[1] + buttonSize)) < buttonSize / 2.0F) {
			return 2;
		}
		if (visibleCards >= 3 && LayoutUtils.hitDistanceA(buttonSize, 0.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - (numberRowPos[1] + buttonSize)) < buttonSize / 2.0F) {
			return 3;
		}
		if (visibleCards >= 4 && LayoutUtils.hitDistanceA(buttonSize, 1.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - (numberRowPos[1] + buttonSize)) < buttonSize / 2.0F) {
			return 4;
		}
		if (visibleCards >= 5 && LayoutUtils.hitDistanceB(buttonSize, 1.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - numberRowPos[1]) < buttonSize / 2.0F) {
			return 5;
		}
		if (visibleCards >= 6 && LayoutUtils.hitDistanceB(buttonSize, 0.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - numberRowPos[1]) < buttonSize / 2.0F) {
			return 6;
		}
		if (visibleCards >= 7 && LayoutUtils.hitDistanceA(buttonSize, 0.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - numberRowPos[1]) < buttonSize / 2.0F) {
			return 7;
		}
		if (visibleCards >= 8 && LayoutUtils.hitDistanceA(buttonSize, 1.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - numberRowPos[1]) < buttonSize / 2.0F) {
			return 8;
		}
		if (visibleCards >= 9 && LayoutUtils.hitDistanceB(buttonSize, 1.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - (numberRowPos[1] - buttonSize)) < buttonSize / 2.0F) {
			return 9;
		}
		if (visibleCards >= 10 && LayoutUtils.hitDistanceB(buttonSize, 0.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - (numberRowPos[1] - buttonSize)) < buttonSize / 2.0F) {
			return 10;
		}
		if (visibleCards >= 11 && LayoutUtils.hitDistanceA(buttonSize, 0.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - (numberRowPos[1] - buttonSize)) < buttonSize / 2.0F) {
			return 11;
		}
		if (visibleCards >= 12 && LayoutUtils.hitDistanceA(buttonSize, 1.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& Math.abs(touchY - (numberRowPos[1] - buttonSize)) < buttonSize / 2.0F) {
			return 12;
		}
		if (visibleCards >= 13 && LayoutUtils.hitDistanceB(buttonSize, 1.5F, numberRowPos[0], touchX) < buttonSize / 2.0F
			&& LayoutUtils.hitDistanceB(buttonSize, 2.0F, numberRowPos[1], touchY) < buttonSize / 2.0F) {
			return 13;
		}
		return -1;
	}

	/**
	 * Scans from the highest index, the card drawn on top. A playable card under the touch is
	 * returned unless the next card, which overlaps it, also covers the point; then nothing is
	 * picked, so a touch on a dimmed card's overlap does not fall through to the card below.
	 */
	public PlayingCard findHandCardAt(float touchX, float touchY) {
		for (int i = seatCards.get(0).size() - 1; i >= 0; i--) {
			if ((allowedCards != null && !containsCard(allowedCards, seatCards.get(0).get(i).card))
				|| !(Math.abs(touchX - seatCards.get(0).get(i).posX) <= cardWidth / 2.0F)
				|| !(Math.abs(touchY - seatCards.get(0).get(i).posY) <= cardHeight / 2.0F)) {
				continue;
			}
			if (i != seatCards.get(0).size() - 1) {
				if (Math.abs(touchX - seatCards.get(0).get(i + 1).posX) <= cardWidth / 2.0F
					&& Math.abs(touchY - seatCards.get(0).get(i + 1).posY) <= cardHeight / 2.0F) {
					return null;
				}
			}
			return seatCards.get(0).get(i);
		}

		return null;
	}

	/**
	 * Center cards first, in list order, then the hand from the top card down; allowedCards is not
	 * consulted here.
	 */
	public PlayingCard findCardAt(float touchX, float touchY) {
		PlayingCard hitCard = null;
		if (playedCards != null) {
			for (int i = 0; i < playedCards.size(); i++) {
				if (Math.abs(touchX - playedCards.get(i).posX) <= cardWidth / 2.0F
					&& Math.abs(touchY - playedCards.get(i).posY) <= cardHeight / 2.0F) {
					hitCard = playedCards.get(i);
					break;
				}
			}
		}
		if (hitCard != null) {
			return hitCard;
		}

		for (int i = seatCards.get(0).size() - 1; i >= 0; i--) {
			if (Math.abs(touchX - seatCards.get(0).get(i).posX) <= cardWidth / 2.0F
				&& Math.abs(touchY - seatCards.get(0).get(i).posY) <= cardHeight / 2.0F) {
				return seatCards.get(0).get(i);
			}
		}

		return null;
	}
	
	/**
	 * Shares the span left after the widths reserved beside the hovered card among the remaining
	 * gaps. Hovered last: (span - width2) / (n - 2). First or second-last: (span - width1 -
	 * width2) / (n - 3). Otherwise width2 counts twice: (span - width1 - 2 × width2) / (n - 4).
	 * Hand sizes that would make those divisors zero return 0.
	 */
	public final float computeCardSpacing(float width1, float width2, float totalSpan, int cardCount, int hoverIndex) {
		float remaining;
		int gaps;
		if (hoverIndex == cardCount - 1) {
			if (cardCount == 2) {
				return 0.0F;
			}
			remaining = totalSpan - width2;
			gaps = cardCount - 2;
		} else {
			int reserved;
			float afterFirst;
			if (hoverIndex != cardCount - 2 && hoverIndex != 0) {
				reserved = 4;
				if (cardCount == 4) {
					return 0.0F;
				}
				afterFirst = totalSpan - width1;
				width2 *= 2.0F;
			} else {
				reserved = 3;
				if (cardCount == 3) {
					return 0.0F;
				}
				afterFirst = totalSpan - width1;
			}
			remaining = afterFirst - width2;
			gaps = cardCount - reserved;
		}
		return remaining / gaps;
	}
}
