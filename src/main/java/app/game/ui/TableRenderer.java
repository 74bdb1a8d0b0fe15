/*
 * Draws and animates a four-seat card table with OpenGL ES 2.0, in table units where x runs from
 * -1 to 1 and y from -aspectRatio to aspectRatio. onSurfaceCreated builds a textured program and a
 * vertex-colour program. The first onSurfaceChanged in each context loads textures into slots from
 * allocTextureSlot, lays out the table and, unless reloading, starts a round. Layout methods such
 * as updateLayout, sortHandLayout and selectCard snapshot card positions, compute targets and
 * restart the shared clock animStart. onDrawFrame moves cards toward their targets by elapsed
 * time, snaps them at the end and posts the next game task to the controller's handler.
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
import gl.Sprite;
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
 * GLSurfaceView runs these renderer callbacks on its rendering thread. onDrawFrame reads the
 * public fields, so a value set elsewhere shows on the next frame. Positions, sizes and gaps are
 * all in the table units of projectionMatrix, where 2.0 spans the screen width.
 */
public class TableRenderer implements GLSurfaceView.Renderer {
    /** Seat index of the local player. */
    public int seat = 0;
    /**
     * Supplies the asset manager for every bitmap loaded here, and the application object that
     * holds the screen size.
     */
    public Activity activity;
    /**
     * Owning view. It supplies the game controller, the touch controller whose phase and dragState
     * steer what is drawn, and the paused, loading and setInteractive hooks.
     */
    public GameBoardView host;
    /**
     * Screen width in pixels, read once in the constructor. In every bitmap built here a table
     * length L becomes L * screenWidth / 2 pixels, because the projection maps 2.0 units onto the
     * width. For example, 0.4 units on a 1080-pixel screen is 216 pixels.
     */
    public int screenWidth;
    /**
     * Only used to derive aspectRatio.
     */
    public int screenHeight;

    /**
     * Set only after the texture and layout work in onSurfaceChanged completes. onSurfaceCreated
     * clears it, so a new context redoes that work.
     */
    public boolean surfaceReady = false;
    /** The textures are loaded again for a new GL context, with the game already under way. */
    public boolean reloading;
    /**
     * Textured program: the fragment colour is the sampled texel times u_Color, so every draw
     * passes a tint, with WHITE leaving colours unchanged. These locations are looked up in
     * onSurfaceCreated and belong to that context only.
     */
    public int texProgram;
    public int texPositionLoc;
    public int texCoordLoc;
    public int texMatrixLoc;
    public int texTextureLoc;
    public int texColorLoc;

    /**
     * Vertex-colour program, used for the background, overlay, seat rectangles, marker ring and
     * spinner.
     */
    public int colorProgram;
    public int colorPositionLoc;
    public int colorAttribLoc;
    public int colorMatrixLoc;
    public int colorColorLoc;

    public final float[] modelMatrix = new float[16];
    /**
     * Scratch matrix that each draw call overwrites with projection times translation, plus a
     * rotation where one is given. Its value never carries over from one draw to the next.
     */
    public final float[] tempMatrix = new float[16];
    /**
     * Orthographic projection set once in the constructor. x runs from -1 to 1 and y from
     * -aspectRatio to aspectRatio, so one unit has the same length on both axes.
     */
    public final float[] projectionMatrix = new float[16];

    /** cards at the bottom, left, top and right of the table, seen from the local seat */
    public List<List<TableCard>> cardPiles = new ArrayList<>();

    /** cards of the current trick */
    public List<TableCard> trickCards = new ArrayList<>();
    /**
     * Absolute seat of each entry in trickCards at the same index. (value + 4 - seat) % 4 turns it
     * into the table side, which picks the row of trickOffsets.
     */
    public List<Integer> trickSeats = new ArrayList<>();

    /** cards passed or shown in the middle of the table */
    public List<TableCard> playedCards = new ArrayList<>();

    /** start and end positions of the played-card animation */
    public float[][] fromPositions;
    /**
     * End positions for playedCards, one [x, y, angle] row per card, written by setPassCount and
     * advanceTrick for one or two cards. The played-card animation reads row i for card i, so it
     * needs at least as many rows as playedCards holds.
     */
    public float[][] toPositions;
    /**
     * Resting spot of a trick card for each table side (0 bottom, 1 left, 2 top, 3 right) as [x,
     * y, angle]. initLayout fills it around tableCenter, with every angle 0.
     */
    public float[][] trickOffsets = new float[4][3];

    /** start and end positions of the pile animations */
    public List<List<float[]>> startPositions = new ArrayList<>();
    /**
     * Entry i of a side's list is where card i of that pile ends up. The pile animation needs both
     * lists to be as long as the pile, and the layout methods ensure this by rebuilding them from
     * the pile.
     */
    public List<List<float[]>> targetPositions = new ArrayList<>();

    /** track texture units (32 units) */
    public boolean[] textureFree = new boolean[32];

    /** texture id array */
    public int[] textureIds = new int[32];

    /** time when animation started */
    public long animStart;

    /** position the last played trick card flies in from */
    public float[] lastPlayFrom;

    /**
     * Screen height over width; also the projection's half-range in y.
     */
    public float aspectRatio = 1.0f;
    /**
     * Card width in table units. The first loadCardTexture call may lower it so the table fits the
     * screen.
     */
    public float cardWidth = 0.52f;
    /**
     * Stays 0 until the first card sheet supplies its height-to-width ratio.
     */
    public float cardHeight = 0.0f;
    public float cardGap = 0.02f;
    /**
     * Side of the square pile area at the table centre, set by initLayout.
     */
    public float cardSize;
    /**
     * Gap between a seat's name label and the labels on either side of it.
     */
    public float rowGap = 0.08f;
    /**
     * [x, y] centre of tableBounds; initLayout always sets x to 0.
     */
    public float[] tableCenter;
    /**
     * [left, bottom, right, top] of the table area, set by initLayout.
     */
    public float[] tableBounds;
    /**
     * [left, bottom, right, top] of the square of side cardSize around tableCenter. The left, top
     * and right piles are laid out along its edges.
     */
    public float[] pileBounds = new float[4];
    /**
     * Label height as a share of topMargin. At the defaults, 0.85 * 0.2 gives labels 0.17 units
     * high.
     */
    public float buttonFraction = 0.85f;
    /**
     * Padding added around the labels when slotBounds is computed.
     */
    public float edgeInset = 0.01f;
    /**
     * Font size passed to GlUtil.createTextBitmap before any shrinking.
     */
    public float textSize = 22.0f;
    /**
     * Widest a bid or point/bag label may be, in table units; larger bitmaps are shrunk.
     */
    public float bidTextWidth = 0.4f;
    /**
     * In showRoundDialog this is passed as the width limit for player-name labels.
     */
    public float bidTextHeight = 0.75f;
    /**
     * The second cardWidth cap in loadCardTexture makes playOverlapLimit + 1 card heights plus two
     * gaps fit between the margins.
     */
    public float playOverlapLimit = 2.0f;
    /**
     * Text colours indexed by table side, so index 0 is the local player's colour.
     */
    public int[] playerColors = Colors.PALETTE;

    /**
     * Wide buttons are buttonSize by buttonSize / 2. initLayout caps this at half the table width.
     */
    public float buttonSize = 0.7f;
    /**
     * Strip along each screen edge kept for seat labels. The hand's bottom edge and the table
     * edges are measured from it.
     */
    public float topMargin = 0.2f;
    /**
     * Upper limit on the spinner and on buttonsTexture quad 4. initLayout caps it by the space
     * left above and to the right of the table.
     */
    public float sideSize = 0.25f;
    /**
     * Side of one bid number button. The grid is four buttons wide and five high, so initLayout
     * caps this at a quarter of the table width and a fifth of the height left after one
     * buttonSize / 4 row.
     */
    public float numberButtonSize = 0.3f;
    /**
     * Button centres, set in onSurfaceChanged. The left and right buttons share this row and meet
     * at x = 0; bottomButtonPos lies one button height above it.
     */
    public float[] topButtonPos;
    public float[] leftButtonPos;
    public float[] rightButtonPos;
    public float[] bottomButtonPos;
    /**
     * Centre of the number grid. drawButton and hitNumberButton offset from it in multiples of
     * numberButtonSize.
     */
    public float[] numberRowPos;
    /**
     * Centre of the wide grid button, one numberButtonSize right of numberRowPos and two below it.
     * isSelectedCardHit tests around this point.
     */
    public float[] numberRowAnchor;

    /**
     * Ring drawn around the dragged card. initLayout creates it, and once it is non-null
     * loadCardTexture stops resizing cards.
     */
    public DrawCall markerShape;
    /**
     * Rectangle from the table bottom to the screen top in Colors.SHADOW, drawn while
     * showBackground is set.
     */
    public DrawCall backgroundShape;
    /**
     * Full-screen rectangle drawn under the round-points dialog.
     */
    public DrawCall frameShape;

    public boolean showBackground = false;
    /**
     * Starts true. onSurfaceChanged sets it again before starting a new round.
     */
    public boolean showSpinner = true;
    /**
     * These flags pick the played-card animation: 200 ms with animatingMove, 350 ms with
     * animatingTrick, and 200 ms with neither. animatingTrick also stretches pile animations from
     * 75 to 350 ms.
     */
    public boolean animatingMove = false;
    public boolean animatingTrick = false;
    /**
     * Set by startTrickTimer. While it is set, animateTrickFrame runs the gather, turn and
     * fly-to-winner sequence, and clears the flag at the end.
     */
    public boolean trickTimerRunning = false;

    /**
     * A Card of suit 3 and rank 0, drawn with the joker sheet and created in onSurfaceChanged. It
     * turns in during the trick sequence and gives the face for cards added to the top pile in
     * advanceTrick.
     */
    public TableCard spareCard;
    /**
     * Hand card picked by selectCard; the layout methods reset it to null. While
     * touchController.dragState is 1, the static pile and played-card loops skip it and
     * drawSelectedCard draws it last, so it appears once and on top.
     */
    public TableCard selectedCard;
    /**
     * Hand cards that findCardInHand may return and that are drawn untinted. null means no
     * restriction. animateTrickFrame resets it to null once a trick card has landed.
     */
    public List<Bridge.Card> legalCards;

    /**
     * Tint of the button at topButtonPos. playCard sets WHITE once the middle holds passCount
     * cards, and Colors.HIGHLIGHT otherwise.
     */
    public float[] teamColor = Colors.HIGHLIGHT;
    /**
     * passColor and highlightColor tint the buttons at leftButtonPos and rightButtonPos.
     */
    public float[] passColor = ColorPalette.WHITE;
    public float[] highlightColor = ColorPalette.WHITE;
    /**
     * 0 hides the button at topButtonPos and the row at bottomButtonPos. A value of 1 or 2 also
     * selects scoreTexture quad 1 or 2 for that row, and is the count playCard compares against.
     */
    public int passCount = 0;
    /**
     * Highest bid number drawn white and accepted by hitNumberButton; higher buttons are tinted
     * Colors.HIGHLIGHT and skipped. With 13, all fourteen buttons 0 to 13 are live; a negative
     * value turns all of them off.
     */
    public int numberButtonCount = 13;
    /**
     * Index of the number button drawn in selectedButtonColor, or -1 for none. isSelectedCardHit
     * answers only when this is not -1.
     */
    public int highlightedButton = -1;
    public float[] buttonColor = Colors.HIGHLIGHT;
    public float[] selectedButtonColor = Colors.MID_GRAY;
    /**
     * When set, onDrawFrame draws the round-points dialog over everything else.
     */
    public boolean showRoundPoints = false;
    /**
     * Height limit for drawText in table units. 0.12666667 * screenWidth / 2 is about 68 pixels on
     * a 1080-pixel screen.
     */
    public float textScale = 0.12666667f;
    /**
     * Table side whose bid label blinks, or -1. setFlashSeat sets it and onDrawFrame resets it
     * after 650 ms.
     */
    public int flashSeat = -1;

    /**
     * One sheet per rank, each holding four card faces, one per quadrant. The suit picks the
     * quadrant at draw time; see loadCardTexture and textureForCard.
     */
    public Sprite aceImage;
    public Sprite twoImage;
    public Sprite threeImage;
    public Sprite fourImage;
    public Sprite fiveImage;
    public Sprite sixImage;
    public Sprite sevenImage;
    public Sprite eightImage;
    public Sprite nineImage;
    public Sprite tenImage;
    public Sprite jackImage;
    public Sprite queenImage;
    public Sprite kingImage;
    public Sprite jokerImage;
    /**
     * Five quads: four wide buttons and one square; see loadButtons.
     */
    public Sprite buttonsTexture;
    /**
     * Bid-screen texture with one header quad and three text rows; see createScoreTexture.
     */
    public Sprite scoreTexture;
    /**
     * Fourteen number-button quads; see loadNumberButtons.
     */
    public Sprite numberTexture;
    /**
     * Round-points dialog, null when none is built.
     */
    public Sprite roundPointsMesh;

    /**
     * Labels for each table side: 0 bottom (local player), 1 left, 2 top, 3 right. Entries stay
     * null until showRoundDialog first runs, and onDrawFrame skips null entries.
     */
    public SeatSlot[] seatSlots = new SeatSlot[4];
    /**
     * [left, bottom, right, top] enclosing a side's three labels plus edgeInset; seatShape is
     * built from it.
     */
    public float[][] slotBounds = new float[4][];

    /**
     * Spinner centre: the top-left screen corner moved in by half of sideSize on each axis.
     */
    public float[] spinnerOffset;
    public float spinnerRadius;

    /**
     * Reads the screen size from the application object, so the layout stays the same for this
     * renderer's whole life. Example: a 1080 by 2160 screen gives aspectRatio 2.0 and a projection
     * with y from -2 to 2.
     */
    public TableRenderer(Activity activity, GameBoardView host, int seat) {
        this.activity = activity;
        this.host = host;
        this.seat = seat;

        screenWidth = ((ThisApp) activity.getApplicationContext()).screenSize[0];
        screenHeight = ((ThisApp) activity.getApplicationContext()).screenSize[1];
        aspectRatio = (float) screenHeight / screenWidth;
        Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -aspectRatio, aspectRatio, -1.0f, 1.0f);
        Matrix.setIdentityM(modelMatrix, 0);

        // one list per table side
        LayoutUtils.addEmptyList(cardPiles);
        LayoutUtils.addEmptyList(cardPiles);
        LayoutUtils.addEmptyList(cardPiles);
        LayoutUtils.addEmptyList(cardPiles);
        // startPositions and targetPositions get the same four sides, indexed like cardPiles.
        // Every layout and draw loop assumes all four lists exist.
        LayoutUtils.addEmptyList(startPositions);
        LayoutUtils.addEmptyList(startPositions);
        LayoutUtils.addEmptyList(startPositions);
        LayoutUtils.addEmptyList(startPositions);
        LayoutUtils.addEmptyList(targetPositions);
        LayoutUtils.addEmptyList(targetPositions);
        LayoutUtils.addEmptyList(targetPositions);
        LayoutUtils.addEmptyList(targetPositions);
    }

    /**
     * Matches with Card.sameAs rather than by identity, so a different Card object for the same
     * card still counts. A null or empty list gives false.
     */
    public static boolean containsCard(List<Bridge.Card> cardList, Bridge.Card givenCard) {
        if (cardList == null) {
            return false;
        }
        for (Bridge.Card current : cardList) {
            if (current.sameAs(givenCard)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds entries 0 to 3 of the given row, so the row needs at least four entries.
     */
    public static int sumRow(int[][] map, int row) {
        int total = 0;
        for (int seatIndex = 0; seatIndex < 4; seatIndex++) {
            total += map[row][seatIndex];
        }
        return total;
    }

    /**
     * Only positive values get a plus sign: 5 gives +5, -3 gives -3 and 0 gives 0.
     */
    public static String formatSigned(int value) {
        return new StringBuilder().append(value > 0 ? "+" : "").append(value).toString();
    }

    /**
     * With showTotal set, renders one line, "Bid: ?" for a bid of -1 or B-0 when considerVuln is
     * set. Otherwise it renders "Taken" over "Bid" with labels at the left, numbers right-aligned
     * and a bar between them. The bitmap is shrunk to fit bidTextWidth2 by bidTextHeight2 table
     * units and sized by GlUtil.fitSprite. It goes into a freshly taken texture slot, which the
     * caller must later pass to releaseTexture.
     */
    public final Sprite createBidTexture(boolean showTotal, int finalBid, boolean considerVuln, int takenValue, int fontColor, int backgroundColor, float bidTextWidth2, float bidTextHeight2, float textSize2) {
        if (showTotal) {
            String bidText;
            if (finalBid == -1) {
                bidText = "Bid: ?";
            } else if (considerVuln) {
                bidText = "Bid: B-0";
            } else {
                bidText = LayoutUtils.concat("Bid: ", finalBid);
            }
            // A bid of -1 keeps fontColor; any set bid is drawn in a constant colour instead.
            Bitmap bitmap = GlUtil.createTextBitmap(bidText, textSize2, finalBid == -1 ? fontColor : -13369549, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
            // Limits convert table units to pixels; bidTextWidth2 of 0.4 on a 1080-pixel screen
            // allows 216 pixels. The shrink factor comes from fitWidth and then fitHeight, and
            // both sides are divided by it.
            if (bitmap.getWidth() > screenWidth * bidTextWidth2 / 2.0f || bitmap.getHeight() > screenWidth * bidTextHeight2 / 2.0f) {
                float scaleX = LayoutUtils.fitWidth(screenWidth, bidTextWidth2, 2.0f, bitmap.getWidth());
                float scale = LayoutUtils.fitHeight(screenWidth, bidTextHeight2, 2.0f, bitmap.getHeight(), scaleX);
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale), true);
            }
            Sprite textSprite = new Sprite();
            GlUtil.fitSprite(textSprite, bitmap, screenWidth, screenWidth);
            int textureIndex = allocTextureSlot();
            textSprite.textureId = textureIndex;
            textureIds[textureIndex] = TextureLoader.loadTexture(bitmap, textureIndex);
            return textSprite;
        }
        String strBid = considerVuln ? "B-0" : LayoutUtils.concat("", finalBid);
        // These two full-line bitmaps only size the canvas: it takes the wider line's width and
        // both lines' height plus ten percent.
        Bitmap takenBitmap = GlUtil.createTextBitmap(LayoutUtils.concat("Taken  ", takenValue), textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        Bitmap bidBitmap = GlUtil.createTextBitmap(LayoutUtils.concat("Bid  ", strBid), textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        int maxWidth = Math.max(takenBitmap.getWidth(), bidBitmap.getWidth());
        // Example: two 40-pixel rows give (40 + 40) * 1.1 = 88 pixels.
        int totalHeight = (int) ((bidBitmap.getHeight() + takenBitmap.getHeight()) * 1.1f);
        Bitmap bitmap4 = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap4);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fontColor);
        Bitmap takenPart = GlUtil.createTextBitmap("Taken", textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        Bitmap takenNumber = GlUtil.createTextBitmap(Integer.toString(takenValue), textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        Bitmap bidPart = GlUtil.createTextBitmap("Bid", textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        Bitmap bidNumber = GlUtil.createTextBitmap(strBid, textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        canvas.drawColor(backgroundColor);
        // Each row is centred on its quarter line, one quarter and three quarters of the way down.
        canvas.drawBitmap(takenPart, 0.0f, LayoutUtils.computeY(takenPart, 2, totalHeight / 4), paint);
        // Right-aligned by placing the number at maxWidth minus its own width.
        canvas.drawBitmap(takenNumber, maxWidth - takenNumber.getWidth(), LayoutUtils.computeY(takenNumber, 2, totalHeight / 4), paint);
        canvas.drawBitmap(bidPart, 0.0f, LayoutUtils.computeY(bidPart, 2, totalHeight * 3 / 4), paint);
        canvas.drawBitmap(bidNumber, maxWidth - bidNumber.getWidth(), LayoutUtils.computeY(bidNumber, 2, totalHeight * 3 / 4), paint);
        float height = totalHeight;
        float width = maxWidth;
        // Bar across 48.5 % to 51.5 % of the height, drawn in the text colour; at 88 pixels that
        // is y 42.2 to 45.3.
        canvas.drawRect(0.0f, 0.485f * height - 0.5f, width, 0.515f * height, paint);
        if (width > screenWidth * bidTextWidth2 / 2.0f || height > screenWidth * bidTextHeight2 / 2.0f) {
            float scale = LayoutUtils.fitHeight(screenWidth, bidTextHeight2, 2.0f, height, LayoutUtils.fitWidth(screenWidth, bidTextWidth2, 2.0f, width));
            bitmap4 = Bitmap.createScaledBitmap(bitmap4, (int) (width / scale), (int) (height / scale), true);
        }
        Sprite fourSprite = new Sprite();
        GlUtil.fitSprite(fourSprite, bitmap4, screenWidth, screenWidth);
        int index = allocTextureSlot();
        fourSprite.textureId = index;
        textureIds[index] = TextureLoader.loadTexture(bitmap4, index);
        return fourSprite;
    }

    /**
     * Same two-row layout as the non-total branch of createBidTexture, with "Point" over "Bag".
     * The texture slot it takes is freed by showRoundDialog before that method rebuilds the
     * labels.
     */
    public final Sprite createPointBagTexture(int pointValue, int bagValue, int fontColor, int backgroundColor, float bidTextWidth2, float bidTextHeight2, float textSize2) {
        Bitmap pointLabel = GlUtil.createTextBitmap(LayoutUtils.concat("Point  ", pointValue), textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        Bitmap bagLabel = GlUtil.createTextBitmap(LayoutUtils.concat("Bag  ", bagValue), textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        int maxWidth = Math.max(pointLabel.getWidth(), bagLabel.getWidth());
        int totalHeight = (int) ((bagLabel.getHeight() + pointLabel.getHeight()) * 1.1f);
        Bitmap bitmap4 = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap4);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fontColor);
        Bitmap pointPart = GlUtil.createTextBitmap("Point", textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        Bitmap pointNumber = GlUtil.createTextBitmap(Integer.toString(pointValue), textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        Bitmap bagPart = GlUtil.createTextBitmap("Bag", textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        Bitmap bagNumber = GlUtil.createTextBitmap(Integer.toString(bagValue), textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(pointPart, 0.0f, LayoutUtils.computeY(pointPart, 2, totalHeight / 4), paint);
        canvas.drawBitmap(pointNumber, maxWidth - pointNumber.getWidth(), LayoutUtils.computeY(pointNumber, 2, totalHeight / 4), paint);
        canvas.drawBitmap(bagPart, 0.0f, LayoutUtils.computeY(bagPart, 2, totalHeight * 3 / 4), paint);
        canvas.drawBitmap(bagNumber, maxWidth - bagNumber.getWidth(), LayoutUtils.computeY(bagNumber, 2, totalHeight * 3 / 4), paint);
        float height = totalHeight;
        float width = maxWidth;
        canvas.drawRect(0.0f, 0.485f * height - 0.5f, width, height * 0.515f, paint);
        if (width > screenWidth * bidTextWidth2 / 2.0f || height > screenWidth * bidTextHeight2 / 2.0f) {
            float scale = LayoutUtils.fitHeight(screenWidth, bidTextHeight2, 2.0f, height, LayoutUtils.fitWidth(screenWidth, bidTextWidth2, 2.0f, width));
            bitmap4 = Bitmap.createScaledBitmap(bitmap4, (int) (width / scale), (int) (height / scale), true);
        }
        Sprite fourSprite = new Sprite();
        GlUtil.fitSprite(fourSprite, bitmap4, screenWidth, screenWidth);
        int index = allocTextureSlot();
        fourSprite.textureId = index;
        textureIds[index] = TextureLoader.loadTexture(bitmap4, index);
        return fourSprite;
    }

    /**
     * With animatingTrick set, either swaps the local player's middle cards for cards from the
     * partner's pile, or swaps cards between the left and right piles; then it relays out every
     * pile. A null argument does nothing. The branch depends only on whether the local seat's
     * entry is non-null.
     */
    public void advanceTrick(Bridge.Card[][] declaredPlays) {
        int numPlayed;
        if (declaredPlays != null) {
            animatingTrick = true;
            animatingMove = false;
            // The local seat declared, so its cards are in playedCards and the partner's cards
            // replace them.
            if (declaredPlays[seat] != null) {
                if (declaredPlays[seat].length == 1) {
                    // One card sits at centre x, while two sit side by side and touch at x = 0.
                    // Either way the card centres are half a card above tableBounds[1].
                    toPositions = new float[1][3];
                    toPositions[0] = new float[]{0.0f, cardHeight / 2.0f + tableBounds[1], 0.0f};
                } else if (declaredPlays[seat].length == 2) {
                    toPositions = new float[2][3];
                    toPositions[0] = new float[]{-cardWidth / 2.0f, cardHeight / 2.0f + tableBounds[1], 0.0f};
                    toPositions[1] = new float[]{cardWidth / 2.0f, cardHeight / 2.0f + tableBounds[1], 0.0f};
                }
                numPlayed = declaredPlays[seat].length;
                for (int i = numPlayed - 1; i >= 0; i--) {
                    // Appends cards showing spareCard's card and sheet at the positions of the
                    // outgoing played cards, so updateLayout then slides them from the middle into
                    // the top pile.
                    cardPiles.get(2).add(new TableCard(playedCards.get(i).posX, playedCards.get(i).posY, playedCards.get(i).angle, spareCard.card, spareCard.mesh));
                }
                for (int j = numPlayed - 1; j >= 0; j--) {
                    // The partner's declared cards start where the first numPlayed top-pile cards
                    // lie. Once updateLayout sets fromPositions they fly to toPositions.
                    playedCards.add(new TableCard(cardPiles.get(2).get(j).posX, cardPiles.get(2).get(j).posY, cardPiles.get(2).get(j).angle, declaredPlays[(seat + 2) % 4][j], textureForCard(declaredPlays[(seat + 2) % 4][j])));
                }
                // The old entries are removed only after both loops, because the second loop still
                // reads the first numPlayed top-pile entries. The new entries were appended at the
                // end, so indices 0 to numPlayed - 1 still hold the old ones until here.
                playedCards.subList(0, numPlayed).clear();
                cardPiles.get(2).subList(0, numPlayed).clear();
            } else {
                // No local entry, so the left and right piles trade numPlayed cards. The same
                // TableCard objects move and keep their positions, so updateLayout animates them
                // across the table.
                numPlayed = declaredPlays[(seat + 1) % 4].length;
                for (int k = numPlayed - 1; k >= 0; k--) {
                    cardPiles.get(1).add(cardPiles.get(3).get(k));
                }
                for (int l = numPlayed - 1; l >= 0; l--) {
                    cardPiles.get(3).add(cardPiles.get(1).get(l));
                }
                // As above, the heads of both lists are cut only after both appends have read
                // them.
                cardPiles.get(1).subList(0, numPlayed).clear();
                cardPiles.get(3).subList(0, numPlayed).clear();
            }
            // Snapshots current positions, computes new targets for all four piles and restarts
            // the shared clock.
            updateLayout();
        }
    }

    /**
     * Draws one card at its position without rotation. The card's suit goes to bindTexturedQuad as
     * the quad index, selecting one of the four quarter-sheet quads built by loadCardTexture. Six
     * vertices, two triangles, are drawn.
     */
    public final void drawCard(TableCard card, float[] tint) {
        Sprite m = card.mesh;
        FloatBuffer clipBuffer = m.vertices;
        int texId = m.textureId;
        int textureUnit = card.card.suit;
        GLES20.glUseProgram(texProgram);
        // Writes projection times translation into tempMatrix; projectionMatrix stays unchanged
        // for the next draw.
        Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, card.posX, card.posY, 0.0f);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, tempMatrix, 0);
        GlUtil.bindTexturedQuad(clipBuffer, texPositionLoc, texCoordLoc, textureUnit);
        TextureLoader.bindTexture(texTextureLoc, textureIds, texId);
        GLES20.glUniform4fv(texColorLoc, 1, tint, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Draws the first quad of a sprite, such as a label, at (tx, ty), rotated about the given
     * axis. Seat labels pass axis (0, 0, 1) with 0, 90 or -90 degrees.
     */
    public final void drawMesh(Sprite s, float[] tint, float tx, float ty, float rotationDegrees, float axisX, float axisY, float axisZ) {
        FloatBuffer clipBuffer = s.vertices;
        int texId = s.textureId;
        GLES20.glUseProgram(texProgram);
        Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, tx, ty, 0.0f);
        Matrix.rotateM(tempMatrix, 0, rotationDegrees, axisX, axisY, axisZ);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, tempMatrix, 0);
        GlUtil.bindVertexAttributes(clipBuffer, texPositionLoc, texCoordLoc);
        TextureLoader.bindTexture(texTextureLoc, textureIds, texId);
        GLES20.glUniform4fv(texColorLoc, 1, tint, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Like drawCard, but rotates after translating, so the card turns about its own centre. Pile
     * cards pass (0, 0, 1) for in-plane angles; the trick sequence passes (0, 1, 0) to turn a card
     * edge-on.
     */
    public final void drawCardRotated(TableCard card, float[] tint, float rotationDegrees, float axisX, float axisY, float axisZ) {
        Sprite m = card.mesh;
        FloatBuffer clipBuffer = m.vertices;
        int texId = m.textureId;
        int textureUnit = card.card.suit;
        GLES20.glUseProgram(texProgram);
        Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, card.posX, card.posY, 0.0f);
        Matrix.rotateM(tempMatrix, 0, rotationDegrees, axisX, axisY, axisZ);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, tempMatrix, 0);
        GlUtil.bindTexturedQuad(clipBuffer, texPositionLoc, texCoordLoc, textureUnit);
        TextureLoader.bindTexture(texTextureLoc, textureIds, texId);
        GLES20.glUniform4fv(texColorLoc, 1, tint, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Starts the trick-sequence clock. Without timmediate, animStart lies 350 ms in the future, so
     * animateTrickFrame sees a negative age and holds the finished trick still for that long.
     */
    public void startTrickTimer(boolean timmediate) {
        if (timmediate) {
            animStart = System.currentTimeMillis();
        } else {
            animStart = System.currentTimeMillis() + 350L;
        }
        trickTimerRunning = true;
    }

    /**
     * Marks the sprite's slot free so allocTextureSlot can hand it out again; the next loadTexture
     * then writes its id over textureIds[slot]. A null sprite is ignored, so callers can pass
     * fields that were never built.
     */
    public final void releaseTexture(Sprite textSprite) {
        if (textSprite != null) {
            textureFree[textSprite.textureId] = true;
        }
    }

    /**
     * Recomputes the target positions of all piles and of the played cards.
     */
    public void updateLayout() {
        // Resetting animStart restarts every time-based animation that shares it, including the
        // pile, played-card and trick-card moves.
        int numCards;
        animStart = System.currentTimeMillis();
        // selectCard's gaps no longer apply once the piles are relaid, so the selection is
        // dropped.
        selectedCard = null;
        if (!playedCards.isEmpty()) {
            // Allocated only when there are middle cards to animate; otherwise fromPositions keeps
            // its earlier value.
            fromPositions = new float[playedCards.size()][3];
        }
        for (int i = 0; i < playedCards.size(); i++) {
            fromPositions[i] = new float[]{playedCards.get(i).posX, playedCards.get(i).posY, playedCards.get(i).angle};
        }
        // bottom
        numCards = cardPiles.get(0).size();
        // The start list is a snapshot of where each card is now, so a pile relaid mid-animation
        // continues from its current spot.
        startPositions.get(0).clear();
        for (int i = 0; i < numCards; i++) {
            startPositions.get(0).add(new float[]{cardPiles.get(0).get(i).posX, cardPiles.get(0).get(i).posY, cardPiles.get(0).get(i).angle});
        }
        targetPositions.get(0).clear();
        // Cards lie side by side while fewer than (1 - cardGap) * 2 / cardWidth of them fit. With
        // cardWidth 0.3 and cardGap 0.02 that limit is 6.53, so up to 6 cards.
        if ((float) numCards < (1.0f - cardGap) * 2.0f / cardWidth) {
            for (int i = 0; i < numCards; i++) {
                // ((1 - n) / 2 + i) * cardWidth centres the row; for n = 3 and cardWidth 0.3 the x
                // values are -0.3, 0 and 0.3. The y value puts the hand's bottom edge topMargin
                // above the screen bottom.
                targetPositions.get(0).add(new float[]{((1.0f - numCards) / 2.0f + i) * cardWidth, cardHeight / 2.0f + (-aspectRatio + topMargin), 0.0f});
            }
        } else {
            // Too many cards, so they overlap, spread by LayoutUtils.interpolate across spanWidth
            // starting from -totalWidth / 2.
            float totalWidth = LayoutUtils.spanWidth(1.0f, cardGap, 2.0f, cardWidth);
            for (int i = 0; i < numCards; i++) {
                targetPositions.get(0).add(new float[]{LayoutUtils.interpolate(i * 1.0f, numCards - 1, totalWidth, -totalWidth / 2.0f), cardHeight / 2.0f + (-aspectRatio + topMargin), 0.0f});
            }
        }
        // left
        numCards = cardPiles.get(1).size();
        startPositions.get(1).clear();
        for (int i = 0; i < numCards; i++) {
            startPositions.get(1).add(new float[]{cardPiles.get(1).get(i).posX, cardPiles.get(1).get(i).posY, cardPiles.get(1).get(i).angle});
        }
        targetPositions.get(1).clear();
        // The left pile runs along pileBounds' height with cards turned -90 degrees, so each card
        // takes cardWidth of that height. Its x puts the turned card, cardHeight across, cardGap
        // left of tableBounds[0].
        if ((float) numCards < (pileBounds[3] - pileBounds[1]) / cardWidth) {
            for (int i = 0; i < numCards; i++) {
                // The minus sign runs the pile downward, so index 0 is the highest card.
                targetPositions.get(1).add(new float[]{tableBounds[0] - cardGap - cardHeight / 2.0f, -((1.0f - numCards) / 2.0f + i) * cardWidth + tableCenter[1], -90.0f});
            }
        } else {
            // Overlapped case: positions come from spreadReversed over pileBounds' height less one
            // card width.
            float totalHeight = pileBounds[3] - pileBounds[1] - cardWidth;
            for (int i = 0; i < numCards; i++) {
                targetPositions.get(1).add(new float[]{tableBounds[0] - cardGap - cardHeight / 2.0f, LayoutUtils.spreadReversed(i * 1.0f, numCards - 1, totalHeight, totalHeight / 2.0f) + tableCenter[1], -90.0f});
            }
        }
        // top
        numCards = cardPiles.get(2).size();
        startPositions.get(2).clear();
        for (int i = 0; i < numCards; i++) {
            startPositions.get(2).add(new float[]{cardPiles.get(2).get(i).posX, cardPiles.get(2).get(i).posY, cardPiles.get(2).get(i).angle});
        }
        targetPositions.get(2).clear();
        // Top pile, laid along pileBounds' width and mirrored so index 0 is rightmost. The card
        // bottoms sit cardGap above tableBounds[3].
        if ((float) numCards < (pileBounds[2] - pileBounds[0]) / cardWidth) {
            for (int i = 0; i < numCards; i++) {
                targetPositions.get(2).add(new float[]{-((1.0f - numCards) / 2.0f + i) * cardWidth, cardHeight / 2.0f + (tableBounds[3] + cardGap), 0.0f});
            }
        } else {
            float totalWidth2 = pileBounds[2] - pileBounds[0] - cardWidth;
            for (int i = 0; i < numCards; i++) {
                targetPositions.get(2).add(new float[]{LayoutUtils.spreadReversed(i * 1.0f, numCards - 1, totalWidth2, totalWidth2 / 2.0f), cardHeight / 2.0f + (tableBounds[3] + cardGap), 0.0f});
            }
        }
        // right
        numCards = cardPiles.get(3).size();
        startPositions.get(3).clear();
        for (int i = 0; i < numCards; i++) {
            startPositions.get(3).add(new float[]{cardPiles.get(3).get(i).posX, cardPiles.get(3).get(i).posY, cardPiles.get(3).get(i).angle});
        }
        targetPositions.get(3).clear();
        // Right pile, turned 90 degrees with its x cardGap right of tableBounds[2]. It runs
        // upward, so index 0 is the lowest card; the early return skips the overlapped layout.
        if ((float) numCards < (pileBounds[3] - pileBounds[1]) / cardWidth) {
            for (int i = 0; i < numCards; i++) {
                targetPositions.get(3).add(new float[]{cardHeight / 2.0f + (tableBounds[2] + cardGap), ((1.0f - numCards) / 2.0f + i) * cardWidth + tableCenter[1], 90.0f});
            }
            return;
        }
        float totalHeight2 = pileBounds[3] - pileBounds[1] - cardWidth;
        for (int i = 0; i < numCards; i++) {
            targetPositions.get(3).add(new float[]{cardHeight / 2.0f + (tableBounds[2] + cardGap), LayoutUtils.interpolate(i * 1.0f, numCards - 1, totalHeight2, -totalHeight2 / 2.0f) + tableCenter[1], 90.0f});
        }
    }

    /**
     * Sorts the local hand by cardOrder and relays out only the bottom pile, using the same rules
     * as updateLayout. Because the clock restarts, any other pile still holding start and target
     * lists replays its move from its snapshot.
     */
    public void sortHandLayout() {
        showBackground = false;
        selectedCard = null;
        animStart = System.currentTimeMillis();
        Collections.sort(cardPiles.get(0), cardOrder);
        startPositions.get(0).clear();
        for (TableCard card : cardPiles.get(0)) {
            startPositions.get(0).add(new float[]{card.posX, card.posY, card.angle});
        }
        targetPositions.get(0).clear();
        int numCards = cardPiles.get(0).size();
        if ((float) numCards < (1.0f - cardGap) * 2.0f / cardWidth) {
            for (int i = 0; i < numCards; i++) {
                targetPositions.get(0).add(new float[]{((1.0f - numCards) / 2.0f + i) * cardWidth, cardHeight / 2.0f + (-aspectRatio + topMargin), 0.0f});
            }
            return;
        }
        float totalWidth = LayoutUtils.spanWidth(1.0f, cardGap, 2.0f, cardWidth);
        for (int i = 0; i < numCards; i++) {
            targetPositions.get(0).add(new float[]{LayoutUtils.interpolate(i * 1.0f, numCards - 1, totalWidth, -totalWidth / 2.0f), cardHeight / 2.0f + (-aspectRatio + topMargin), 0.0f});
        }
    }

    /**
     * Derives the table area, pile square, trick spots, shapes, caps on button sizes and spinner
     * placement from the card size and margins. cardHeight must already be set, so
     * onSurfaceChanged calls this right after the first card sheet and before building the buttons
     * whose sizes it caps.
     */
    public void initLayout() {
        float[] bounds = new float[4];
        // Example with aspectRatio 2, topMargin 0.2, cardGap 0.02 and cardHeight 0.45: bounds are
        // [-0.78, -1.33, 0.78, 1.78], leaving one card height plus a gap below for the hand.
        bounds[0] = topMargin + -1.0f + cardGap;
        bounds[1] = -aspectRatio + topMargin + cardHeight + cardGap;
        bounds[2] = 1.0f - topMargin - cardGap;
        bounds[3] = aspectRatio - topMargin - cardGap;
        tableBounds = bounds;
        // In that example the centre y is (-1.33 + 1.78) / 2 = 0.225.
        tableCenter = new float[]{0.0f, (bounds[1] + bounds[3]) / 2.0f};
        // The pile square's side is 80 % of the table width, 1.248 in the example, unless the
        // table height is smaller.
        cardSize = (bounds[2] - bounds[0]) * 0.8f;
        float size = Math.min(cardSize, bounds[3] - bounds[1]);
        cardSize = size;
        float[] pile = new float[4];
        pile[0] = tableCenter[0] - size / 2.0f;
        pile[1] = tableCenter[1] - size / 2.0f;
        pile[2] = size / 2.0f + tableCenter[0];
        pile[3] = size / 2.0f + tableCenter[1];
        pileBounds = pile;
        // Creating markerShape here also stops later loadCardTexture calls from changing the card
        // size.
        markerShape = GlUtil.createRing(40, cardWidth, cardHeight, cardWidth * 0.075f, 0.08f, new float[]{0.0f, 0.0f, 1.0f, 0.25f});
        backgroundShape = GlUtil.createRect(new float[]{-1.0f, tableBounds[1], 1.0f, aspectRatio}, Colors.SHADOW);
        frameShape = GlUtil.createRect(new float[]{-1.0f, -aspectRatio, 1.0f, aspectRatio}, Colors.DARK_OVERLAY);
        // The bottom and top trick cards sit half a card height below and above the centre; the
        // side cards sit one card width left and right.
        trickOffsets[0] = new float[]{0.0f, tableCenter[1] - cardHeight / 2.0f, 0.0f};
        trickOffsets[1] = new float[]{-cardWidth, tableCenter[1], 0.0f};
        trickOffsets[2] = new float[]{0.0f, cardHeight / 2.0f + tableCenter[1], 0.0f};
        trickOffsets[3] = new float[]{cardWidth, tableCenter[1], 0.0f};
        // buttonSize can only shrink here, to at most half the table width, so two buttons fit
        // side by side.
        buttonSize = Math.min(buttonSize, (tableBounds[2] - tableBounds[0]) / 2.0f);
        // Example: a table 1.56 wide and 3.11 high with buttonSize 0.7 allows min(0.39, (3.11 -
        // 0.175) / 5 = 0.587), so 0.3 stays.
        numberButtonSize = Math.min(numberButtonSize, Math.min((tableBounds[2] - tableBounds[0]) / 4.0f, (tableBounds[3] - tableBounds[1] - buttonSize / 4.0f) / 5.0f));
        // sideSize must fit both in the strip above the table and in the strip to its right.
        float side = Math.min(Math.min(sideSize, aspectRatio - tableBounds[3]), 1.0f - tableBounds[2]);
        sideSize = side;
        // Puts the spinner in the top-left corner, touching both screen edges.
        spinnerOffset = new float[]{side / 2.0f + -1.0f, aspectRatio - side / 2.0f};
        spinnerRadius = side / 2.0f;
    }

    /**
     * With redObRmoveCard set, moves a middle card back to the hand; otherwise moves a hand card
     * to the middle. When the middle already holds Bridge.passCount cards, a new pick sends the
     * last one back instead of adding a card. It then retints the top button and resorts the hand.
     * The middle cards fly from their current spots to toPositions over 200 ms, because
     * fromPositions is set.
     */
    public void playCard(TableCard clicked, TableCard spare, boolean redObRmoveCard) {
        showBackground = false;
        selectedCard = null;
        if (redObRmoveCard) {
            cardPiles.get(0).add(clicked);
            playedCards.remove(clicked);
            // Reallocated only when cards remain in the middle.
            if (!playedCards.isEmpty()) {
                fromPositions = new float[playedCards.size()][3];
            }
            for (int i = 0; i < playedCards.size(); i++) {
                fromPositions[i] = new float[]{playedCards.get(i).posX, playedCards.get(i).posY, playedCards.get(i).angle};
            }
        } else {
            // Example with Bridge.passCount 2 and two cards in the middle: the second card returns
            // to the hand and the clicked card takes its place.
            if (playedCards.size() == Bridge.passCount) {
                cardPiles.get(0).add(playedCards.get(Bridge.passCount - 1));
                playedCards.remove(Bridge.passCount - 1);
                playedCards.add(clicked);
                cardPiles.get(0).remove(clicked);
            } else {
                playedCards.add(clicked);
                cardPiles.get(0).remove(clicked);
            }
            fromPositions = new float[playedCards.size()][3];
            for (int i = 0; i < playedCards.size(); i++) {
                fromPositions[i] = new float[]{playedCards.get(i).posX, playedCards.get(i).posY, playedCards.get(i).angle};
            }
        }
        // Compares with the passCount field set by setPassCount. Once enough cards are picked,
        // hintPending is raised.
        if (playedCards.size() == passCount) {
            teamColor = ColorPalette.WHITE;
            host.touchController.hintPending = true;
        } else {
            teamColor = Colors.HIGHLIGHT;
            host.touchController.hintPending = false;
        }
        // Resorting also restarts animStart, which the played-card move just set up relies on.
        sortHandLayout();
    }

    /**
     * Relays out the sorted hand with extra room around the clicked card. A hand that fits uses
     * the flat layout. Otherwise the method finds a step for stacked cards, a neighborGap of 1.4
     * steps beside the selection and a selectedGap for the selection itself. It places cards from
     * the right edge leftward, then reverses the list. An empty hand only records the selection.
     */
    public void selectCard(TableCard clicked) {
        animStart = System.currentTimeMillis();
        showBackground = false;
        selectedCard = clicked;
        if (cardPiles.get(0).isEmpty()) {
            return;
        }
        Collections.sort(cardPiles.get(0), cardOrder);
        startPositions.get(0).clear();
        for (TableCard card : cardPiles.get(0)) {
            startPositions.get(0).add(new float[]{card.posX, card.posY, card.angle});
        }
        targetPositions.get(0).clear();
        int numCards = cardPiles.get(0).size();
        int selectedIndex = cardPiles.get(0).indexOf(clicked);
        float handY = cardHeight / 2.0f + (-aspectRatio + topMargin);
        // A hand of up to (1 - cardGap) * 2 / cardWidth cards lies flat. The selection stays in
        // its slot, or at its current position while it is being dragged.
        if ((float) numCards <= (1.0f - cardGap) * 2.0f / cardWidth) {
            for (int i = 0; i < numCards; i++) {
                addTrickPosition(clicked, i == selectedIndex, ((1.0f - numCards) / 2.0f + i) * cardWidth, handY, 0.0f);
            }
            return;
        }
        // the hand does not fit: fan it out and leave room around the selected card
        float span = LayoutUtils.spanWidth(1.0f, cardGap, 2.0f, cardWidth);
        // slots counts the span in steps, with each neighbour gap worth 1.4 and the selected gap
        // 2. Selection last: n - 0.6 slots; selection first or second-last: n + 0.4; anywhere
        // else: n + 0.8.
        int lastIndex = numCards - 1;
        int secondLast = numCards - 2;
        float slots;
        if (selectedIndex == lastIndex) {
            float base = secondLast;
            slots = base + 1.4f;
        } else if (selectedIndex != secondLast && selectedIndex != 0) {
            slots = numCards - 4 + 2.0f + 2.8f;
        } else {
            float base = numCards - 3 + 2.0f;
            slots = base + 1.4f;
        }
        // Example: 13 cards, span 1.8, cardWidth 0.3, index 5 gives 13.8 slots, step 0.130 and
        // neighborGap 0.183, which is below cardWidth. 2 * step = 0.261 is not above 0.3, so
        // selectedGap becomes 0.261.
        float step = span / slots;
        float neighborGap = step * 1.4f;
        float selectedGap = cardWidth;
        // A neighbour gap wider than a card is capped: both gaps become cardWidth and
        // computeStackSpacing spreads what remains.
        if (neighborGap > selectedGap) {
            step = computeStackSpacing(selectedGap, selectedGap, span, numCards, selectedIndex);
            neighborGap = selectedGap;
        } else {
            float doubleStep = step * 2.0f;
            // If two steps fit within a card width, the selected gap is two steps. Otherwise it
            // stays one card width and the step is recomputed from what is left of the span.
            if (!(doubleStep > selectedGap)) {
                selectedGap = doubleStep;
            } else {
                float divisor;
                if (selectedIndex != numCards - 1) {
                    if (selectedIndex != numCards - 2 && selectedIndex != 0) {
                        divisor = numCards - 4 + 2.8f;
                    } else {
                        divisor = numCards - 3 + 1.4f;
                    }
                    if (divisor == 0.0f) {
                        step = 0.0f;
                    } else {
                        step = (span - selectedGap) / divisor;
                    }
                } else {
                    // Selection last: only neighbour space is taken from the span, with no
                    // selected gap.
                    divisor = numCards - 2 + 1.4f;
                    if (divisor != 0.0f) {
                        step = span / divisor;
                    } else {
                        step = 0.0f;
                    }
                }
                neighborGap = step * 1.4f;
                if (neighborGap > selectedGap) {
                    step = computeStackSpacing(selectedGap, selectedGap, span, numCards, selectedIndex);
                    neighborGap = selectedGap;
                }
            }
        }
        // Centre of the rightmost card, half a card inside cardGap from the right screen edge.
        float handRight = 1.0f - cardGap - cardWidth / 2.0f;
        // The last card is always placed first; it counts as selected only when it is the
        // selection.
        addTrickPosition(clicked, selectedIndex == lastIndex, handRight, handY, 0.0f);
        if (selectedIndex == lastIndex) {
            addTrickPosition(clicked, false, handRight - neighborGap, handY, 0.0f);
            // Selection last: its neighbour is neighborGap to the left and the rest follow one
            // step apart.
            for (int i = 1; i <= numCards - 2; i++) {
                addTrickPosition(clicked, false, handRight - neighborGap - i * step, handY, 0.0f);
            }
        } else if (selectedIndex == secondLast) {
            // Selection second-last: selectedGap separates it from the last card, and neighborGap
            // from the card before it.
            addTrickPosition(clicked, true, handRight - selectedGap, handY, 0.0f);
            addTrickPosition(clicked, false, handRight - selectedGap - neighborGap, handY, 0.0f);
            for (int i = 1; i <= numCards - 3; i++) {
                addTrickPosition(clicked, false, handRight - selectedGap - neighborGap - i * step, handY, 0.0f);
            }
        } else {
            // Selection elsewhere: first the cards to the right of the selection's right
            // neighbour, stepping left from the right edge.
            for (int i = secondLast; i > selectedIndex + 1; i--) {
                addTrickPosition(clicked, false, handRight - (lastIndex - i) * step, handY, 0.0f);
            }
            // behind is how far the selection's second right neighbour lies from handRight: (n - 3
            // - selectedIndex) steps. The right neighbour, the selection and the left neighbour
            // then follow at neighborGap, selectedGap and neighborGap.
            float behind = step * (numCards - 3 - selectedIndex);
            addTrickPosition(clicked, false, handRight - behind - neighborGap, handY, 0.0f);
            addTrickPosition(clicked, true, handRight - behind - neighborGap - selectedGap, handY, 0.0f);
            if (selectedIndex > 0) {
                addTrickPosition(clicked, false, handRight - behind - neighborGap * 2.0f - selectedGap, handY, 0.0f);
            }
            // Remaining left cards, one step apart beyond the left neighbour; for i =
            // selectedIndex the offset is behind + step.
            for (int i = selectedIndex; i > 1; i--) {
                addTrickPosition(clicked, false, handRight - (secondLast - i) * step - neighborGap * 2.0f - selectedGap, handY, 0.0f);
            }
        }
        // Positions were added from the last card to the first, so reversing makes entry i match
        // hand card i.
        Collections.reverse(targetPositions.get(0));
    }

    /**
     * Stores the pick count and, for 1 or 2, the same one- or two-card targets that advanceTrick
     * uses. Any other value leaves toPositions unchanged.
     */
    public void setPassCount(int num) {
        passCount = num;
        if (num == 1) {
            toPositions = new float[1][3];
            toPositions[0] = new float[]{0.0f, cardHeight / 2.0f + tableBounds[1], 0.0f};
        } else if (num == 2) {
            toPositions = new float[2][3];
            toPositions[0] = new float[]{-cardWidth / 2.0f, cardHeight / 2.0f + tableBounds[1], 0.0f};
            toPositions[1] = new float[]{cardWidth / 2.0f, cardHeight / 2.0f + tableBounds[1], 0.0f};
        }
    }

    /**
     * Converts an absolute seat to a table side and restarts the shared clock for the 650 ms
     * blink. Example: local seat 1 and specSeat 3 give (4 - 1 + 3) % 4 = 2, the top label.
     */
    public void setFlashSeat(int specSeat) {
        flashSeat = (4 - seat + specSeat) % 4;
        animStart = System.currentTimeMillis();
    }

    /**
     * Frees any earlier dialog texture. With score set, it paints the round summary onto a
     * screen-width square bitmap and uploads it as roundPointsMesh. Player rows run bottom, top,
     * left, right; team columns use seat % 2 for the local team and (seat + 1) % 2 for the other.
     * Bridge.updateScores runs partway through, so the dialog shows scores from before and after,
     * and the seat labels are rebuilt.
     */
    public void buildRoundPoints(boolean score) {
        showRoundPoints = score;
        releaseTexture(roundPointsMesh);
        roundPointsMesh = null;
        if (score) {
            try {
                // The asset is drawn scaled to screenWidth by screenWidth, and every text position
                // below is a fraction of that square.
                InputStream source = activity.getAssets().open("spades/round-points-dialog.png");
                Sprite fourSprite = new Sprite();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Bitmap bitmap1 = BitmapFactory.decodeStream(source, null, options);
                source.close();
                Bitmap bitmap2 = Bitmap.createBitmap(screenWidth, screenWidth, bitmap1.getConfig());
                Canvas canvas = new Canvas(bitmap2);
                int width = bitmap2.getWidth();
                int height = bitmap2.getHeight();
                Paint p = new Paint(2);
                canvas.drawBitmap(bitmap1, (Rect) null, new Rect(0, 0, screenWidth, screenWidth), p);
                bitmap1.recycle();

                float specSize = textSize;
                String[] playerNames = host.controller.playerNames;
                // Names go in the column at 22 % of the width, one row every 6.67 % of the height.
                drawText(canvas, p, playerNames[seat], playerColors[0], 0.85f, specSize, width * 0.22f, height * 0.1f);
                drawText(canvas, p, playerNames[(seat + 2) % 4], playerColors[2], 0.85f, specSize, width * 0.22f, height * 0.166667f);
                drawText(canvas, p, playerNames[(seat + 1) % 4], playerColors[1], 0.85f, specSize, width * 0.22f, height * 0.233333f);
                drawText(canvas, p, playerNames[(seat + 3) % 4], playerColors[3], 0.85f, specSize, width * 0.22f, height * 0.3f);
                // bids
                int[] bids = Bridge.bids;
                boolean[] vulnerable = Bridge.blindNil;
                // A set blindNil flag shows B-0 instead of the bid.
                String str = vulnerable[seat] ? "B-0" : "" + bids[seat];
                drawText(canvas, p, str, playerColors[0], 0.185f, specSize, width * 0.486667f, height * 0.1f);
                str = vulnerable[(seat + 2) % 4] ? "B-0" : "" + bids[(seat + 2) % 4];
                drawText(canvas, p, str, playerColors[2], 0.185f, specSize, width * 0.673333f, height * 0.166667f);
                str = vulnerable[(seat + 1) % 4] ? "B-0" : "" + bids[(seat + 1) % 4];
                drawText(canvas, p, str, playerColors[1], 0.185f, specSize, width * 0.766666f, height * 0.233333f);
                str = vulnerable[(seat + 3) % 4] ? "B-0" : "" + bids[(seat + 3) % 4];
                drawText(canvas, p, str, playerColors[3], 0.185f, specSize, width * 0.953333f, height * 0.3f);
                // team bids
                drawText(canvas, p, "" + (bids[seat] + bids[(seat + 2) % 4]), -1, 0.185f, specSize, width * 0.58f, height * 0.366667f);
                // Second team sum: the two opponents' bids added together.
                drawText(canvas, p, "" + (bids[(seat + 1) % 4] + bids[(seat + 3) % 4]), -1, 0.185f, specSize, width * 0.86f, height * 0.366667f);
                // tricks taken per player and per team
                drawText(canvas, p, "" + Bridge.tricksTaken[seat], playerColors[0], 0.185f, specSize, width * 0.486667f, height * 0.433333f);
                // Columns: 48.7 % and 67.3 % for the local player and partner, 58 % for their
                // team, 76.7 % and 95.3 % for the opponents, and 86 % for theirs.
                int[] pp = Bridge.tricksForBids();
                drawText(canvas, p, "" + pp[seat % 2], -1, 0.185f, specSize, width * 0.58f, height * 0.433333f);
                drawText(canvas, p, "" + Bridge.tricksTaken[(seat + 2) % 4], playerColors[2], 0.185f, specSize, width * 0.673333f, height * 0.433333f);
                drawText(canvas, p, "" + Bridge.tricksTaken[(seat + 1) % 4], playerColors[1], 0.185f, specSize, width * 0.766666f, height * 0.433333f);
                drawText(canvas, p, "" + pp[(seat + 1) % 2], -1, 0.185f, specSize, width * 0.86f, height * 0.433333f);
                drawText(canvas, p, "" + Bridge.tricksTaken[(seat + 3) % 4], playerColors[3], 0.185f, specSize, width * 0.953333f, height * 0.433333f);
                int[] pe = Bridge.bidScores();
                drawText(canvas, p, formatSigned(pe[seat % 2]), -1, 0.55f, specSize, width * 0.58f, height * 0.5f);
                drawText(canvas, p, formatSigned(pe[(seat + 1) % 2]), -1, 0.55f, specSize, width * 0.86f, height * 0.5f);
                int[] te = Bridge.nilScores();
                // A zero entry is shown as a dash instead of 0.
                drawText(canvas, p, te[seat % 2] == 0 ? "-" : formatSigned(te[seat % 2]), -1, 0.55f, specSize, width * 0.58f, height * 0.566667f);
                drawText(canvas, p, te[(seat + 1) % 2] == 0 ? "-" : formatSigned(te[(seat + 1) % 2]), -1, 0.55f, specSize, width * 0.86f, height * 0.566667f);
                int[] se = Bridge.overtricks();
                drawText(canvas, p, "" + se[seat % 2], -1, 0.55f, specSize, width * 0.58f, height * 0.633333f);
                drawText(canvas, p, "" + se[(seat + 1) % 2], -1, 0.55f, specSize, width * 0.86f, height * 0.633333f);
                int[] accumulate = Bridge.bags;
                drawText(canvas, p, "" + accumulate[seat % 2], -1, 0.55f, specSize, width * 0.58f, height * 0.7f);
                drawText(canvas, p, "" + accumulate[(seat + 1) % 2], -1, 0.55f, specSize, width * 0.86f, height * 0.7f);
                int[] ce = Bridge.bagRemainders();
                drawText(canvas, p, "" + ce[seat % 2], -1, 0.55f, specSize, width * 0.58f, height * 0.766667f);
                drawText(canvas, p, "" + ce[(seat + 1) % 2], -1, 0.55f, specSize, width * 0.86f, height * 0.766667f);
                int[] dp = Bridge.bagPenalties();
                // Shows the overtrick value, or a dash for zero, followed by the bag penalty only
                // when that penalty is non-zero.
                drawText(canvas, p, (se[seat % 2] == 0 ? "-" : formatSigned(se[seat % 2])) + (dp[seat % 2] != 0 ? " " + dp[seat % 2] : ""), -1, 0.55f, specSize, width * 0.58f, height * 0.833333f);
                drawText(canvas, p, (se[(seat + 1) % 2] == 0 ? "-" : formatSigned(se[(seat + 1) % 2])) + (dp[(seat + 1) % 2] != 0 ? " " + dp[(seat + 1) % 2] : ""), -1, 0.55f, specSize, width * 0.86f, height * 0.833333f);
                // scores before the update
                int[] scores = Bridge.scores;
                // Drawn before Bridge.updateScores runs, so this row holds the earlier totals.
                drawText(canvas, p, formatSigned(scores[seat % 2]), -1, 0.55f, specSize, width * 0.58f, height * 0.9f);
                drawText(canvas, p, formatSigned(scores[(seat + 1) % 2]), -1, 0.55f, specSize, width * 0.86f, height * 0.9f);
                // Updates the shared scores. showRoundDialog(false) then rebuilds the seat labels
                // so their point/bag labels show the new values.
                Bridge.updateScores();
                showRoundDialog(false);
                // scores after the update
                int[] newScores = Bridge.scores;
                // Read again after the update, for the final row.
                drawText(canvas, p, formatSigned(newScores[seat % 2]), -1, 0.55f, specSize, width * 0.58f, height * 0.966667f);
                drawText(canvas, p, formatSigned(newScores[(seat + 1) % 2]), -1, 0.55f, specSize, width * 0.86f, height * 0.966667f);

                // Two triangles covering -1 to 1 on both axes. With texture y set to 1 at the
                // bottom, the bitmap's top row appears at the top. Through projectionMatrix this
                // is a centred square as wide as the screen.
                float[] vert = new float[]{
                        -1.0f, -1.0f, 0.0f, 1.0f,
                        1.0f, -1.0f, 1.0f, 1.0f,
                        1.0f, 1.0f, 1.0f, 0.0f,
                        -1.0f, -1.0f, 0.0f, 1.0f,
                        1.0f, 1.0f, 1.0f, 0.0f,
                        -1.0f, 1.0f, 0.0f, 0.0f
                };

                // 24 floats of 4 bytes each, in the native byte order GL expects.
                FloatBuffer buf = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
                buf.put(vert);

                fourSprite.height = 2.0f;
                fourSprite.width = 2.0f;
                fourSprite.vertices = buf;
                int slot = allocTextureSlot();
                fourSprite.textureId = slot;
                textureIds[slot] = TextureLoader.loadTexture(bitmap2, slot);
                bitmap2.recycle();
                roundPointsMesh = fourSprite;
            } catch (IOException exc) {
            }
        }
    }

    /**
     * Rebuilds the name, bid and point/bag labels for all four sides from Bridge's current arrays,
     * freeing the old textures first so their slots are reused. Labels are buttonFraction *
     * topMargin high and centred halfSize in from their edge. Each name is in the middle, with the
     * other labels rowGap away on either side; side seats are turned 90 or -90 degrees, so their
     * widths run along y. show0 becomes createBidTexture's showTotal.
     */
    public void showRoundDialog(boolean show0) {
        String[] playerNames = host.controller.playerNames;
        int[] tricksWon = Bridge.tricksTaken;
        int[] tricksNeeded = Bridge.bids;
        boolean[] vulnerable = Bridge.blindNil;
        int[] scores = Bridge.scores;
        int[] partialPoints = Bridge.bags;
        float effectiveTS = textSize;
        // Frees every previous label slot; twelve new slots are taken below.
        for (int i = 0; i < seatSlots.length; i++) {
            if (seatSlots[i] != null) {
                if (seatSlots[i].cardLabel != null) {
                    releaseTexture(seatSlots[i].cardLabel.image);
                    seatSlots[i].cardLabel.image = null;
                }
                if (seatSlots[i].bidLabel != null) {
                    releaseTexture(seatSlots[i].bidLabel.image);
                    seatSlots[i].bidLabel.image = null;
                }
                if (seatSlots[i].bagLabel != null) {
                    releaseTexture(seatSlots[i].bagLabel.image);
                    seatSlots[i].bagLabel.image = null;
                }
            }
        }
        // The seat rectangles are drawn in ColorPalette.CLEAR.
        float[] shapeColor = ColorPalette.CLEAR;
        float targetSize = buttonFraction * topMargin;
        float halfSize = targetSize / 2.0f;

        // bottom: local player
        int seatNum = seat;
        // Bottom labels run along x, with the bid to the left of the name and the point/bag label
        // to the right.
        float bottomY = -aspectRatio + halfSize;
        seatSlots[0] = new SeatSlot(0);
        Sprite name = createTextTexture(playerNames[seatNum], -1, 0, bidTextHeight, targetSize, effectiveTS);
        seatSlots[0].cardLabel = new Placement(0.0f, bottomY, 0.0f, name);
        Sprite bid = createBidTexture(show0, tricksNeeded[seatNum], vulnerable[seatNum], tricksWon[seatNum], -1, 0, bidTextWidth, targetSize, effectiveTS);
        // Centre = -name width / 2 - rowGap - own width / 2, which leaves exactly rowGap between
        // the two edges.
        seatSlots[0].bidLabel = new Placement(0.0f - seatSlots[0].cardLabel.image.width / 2.0f - rowGap - bid.width / 2.0f, bottomY, 0.0f, bid);
        // seat % 2 picks this seat's team entry in scores and bags.
        int team = seatNum % 2;
        Sprite points = createPointBagTexture(scores[team], partialPoints[team], -1, 0, bidTextWidth, targetSize, effectiveTS);
        seatSlots[0].bagLabel = new Placement(points.width / 2.0f + (seatSlots[0].cardLabel.image.width / 2.0f + 0.0f + rowGap), bottomY, 0.0f, points);
        // Spans from the bid label's left edge minus edgeInset to the point/bag label's far edge
        // given by LayoutUtils.offsetAfter, and is one label height tall.
        slotBounds[0] = new float[]{seatSlots[0].bidLabel.posX - seatSlots[0].bidLabel.image.width / 2.0f - edgeInset, bottomY - halfSize, LayoutUtils.offsetAfter(seatSlots[0].bagLabel.image.width, 2.0f, seatSlots[0].bagLabel.posX, edgeInset), bottomY + halfSize};
        seatSlots[0].seatShape = GlUtil.createRect(slotBounds[0], shapeColor);

        // left
        seatNum = (seat + 1) % 4;
        // Left labels are turned -90 degrees and run along y, with the bid above the name and the
        // point/bag label below.
        float leftX = halfSize + -1.0f;
        float leftY = tableCenter[1];
        seatSlots[1] = new SeatSlot(1);
        name = createTextTexture(playerNames[seatNum], -1, 0, bidTextHeight, targetSize, effectiveTS);
        seatSlots[1].cardLabel = new Placement(leftX, leftY, -90.0f, name);
        bid = createBidTexture(show0, tricksNeeded[seatNum], vulnerable[seatNum], tricksWon[seatNum], -1, 0, bidTextWidth, targetSize, effectiveTS);
        seatSlots[1].bidLabel = new Placement(leftX, bid.width / 2.0f + (seatSlots[1].cardLabel.image.width / 2.0f + leftY + rowGap), -90.0f, bid);
        team = seatNum % 2;
        points = createPointBagTexture(scores[team], partialPoints[team], -1, 0, bidTextWidth, targetSize, effectiveTS);
        seatSlots[1].bagLabel = new Placement(leftX, leftY - seatSlots[1].cardLabel.image.width / 2.0f - rowGap - points.width / 2.0f, -90.0f, points);
        slotBounds[1] = new float[]{leftX - halfSize, seatSlots[1].bagLabel.posY - seatSlots[1].bagLabel.image.width / 2.0f - edgeInset, leftX + halfSize, LayoutUtils.offsetAfter(seatSlots[1].bidLabel.image.width, 2.0f, seatSlots[1].bidLabel.posY, edgeInset)};
        seatSlots[1].seatShape = GlUtil.createRect(slotBounds[1], shapeColor);

        // top: partner
        seatNum = (seat + 2) % 4;
        // Top labels mirror the bottom ones along the top of the screen.
        float topY = aspectRatio - halfSize;
        seatSlots[2] = new SeatSlot(2);
        name = createTextTexture(playerNames[seatNum], -1, 0, bidTextHeight, targetSize, effectiveTS);
        seatSlots[2].cardLabel = new Placement(0.0f, topY, 0.0f, name);
        bid = createBidTexture(show0, tricksNeeded[seatNum], vulnerable[seatNum], tricksWon[seatNum], -1, 0, bidTextWidth, targetSize, effectiveTS);
        seatSlots[2].bidLabel = new Placement(0.0f - seatSlots[2].cardLabel.image.width / 2.0f - rowGap - bid.width / 2.0f, topY, 0.0f, bid);
        team = seatNum % 2;
        points = createPointBagTexture(scores[team], partialPoints[team], -1, 0, bidTextWidth, targetSize, effectiveTS);
        seatSlots[2].bagLabel = new Placement(points.width / 2.0f + (seatSlots[2].cardLabel.image.width / 2.0f + 0.0f + rowGap), topY, 0.0f, points);
        slotBounds[2] = new float[]{seatSlots[2].bidLabel.posX - seatSlots[2].bidLabel.image.width / 2.0f - edgeInset, topY - halfSize, LayoutUtils.offsetAfter(seatSlots[2].bagLabel.image.width, 2.0f, seatSlots[2].bagLabel.posX, edgeInset), topY + halfSize};
        seatSlots[2].seatShape = GlUtil.createRect(slotBounds[2], shapeColor);

        // right
        seatNum = (seat + 3) % 4;
        // Right labels are turned 90 degrees, with the bid below the name and the point/bag label
        // above.
        float rightX = 1.0f - halfSize;
        float rightY = tableCenter[1];
        seatSlots[3] = new SeatSlot(3);
        name = createTextTexture(playerNames[seatNum], -1, 0, bidTextHeight, targetSize, effectiveTS);
        seatSlots[3].cardLabel = new Placement(rightX, rightY, 90.0f, name);
        bid = createBidTexture(show0, tricksNeeded[seatNum], vulnerable[seatNum], tricksWon[seatNum], -1, 0, bidTextWidth, targetSize, effectiveTS);
        seatSlots[3].bidLabel = new Placement(rightX, rightY - seatSlots[3].cardLabel.image.width / 2.0f - rowGap - bid.width / 2.0f, 90.0f, bid);
        team = seatNum % 2;
        points = createPointBagTexture(scores[team], partialPoints[team], -1, 0, bidTextWidth, targetSize, effectiveTS);
        seatSlots[3].bagLabel = new Placement(rightX, points.width / 2.0f + (seatSlots[3].cardLabel.image.width / 2.0f + rightY + rowGap), 90.0f, points);
        slotBounds[3] = new float[]{rightX - halfSize, seatSlots[3].bidLabel.posY - seatSlots[3].bidLabel.image.width / 2.0f - edgeInset, rightX + halfSize, LayoutUtils.offsetAfter(seatSlots[3].bagLabel.image.width, 2.0f, seatSlots[3].bagLabel.posY, edgeInset)};
        seatSlots[3].seatShape = GlUtil.createRect(slotBounds[3], shapeColor);
    }

    /**
     * Appends one target to the bottom pile. While dragState is 1, the selected card's target is
     * its current position at angle 0, so relaying the hand does not pull the dragged card back.
     */
    public final void addTrickPosition(TableCard selected0, boolean selected1, float x, float y, float angle) {
        if (host.touchController.dragState == 1 && selected1) {
            targetPositions.get(0).add(new float[]{selected0.posX, selected0.posY, 0.0f});
        } else {
            targetPositions.get(0).add(new float[]{x, y, angle});
        }
    }

    /**
     * Box test around leftButtonPos: buttonSize wide and buttonSize / 2 tall, matching the quad
     * loadButtons builds. Returns false while buttonsTexture is not loaded.
     */
    public boolean isPassButtonHit(float x, float y) {
        if (buttonsTexture != null) {
            float[] pos = leftButtonPos;
            if (pos != null && Math.abs(x - pos[0]) < buttonSize / 2.0f && Math.abs(y - leftButtonPos[1]) < buttonSize / 4.0f) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only while a number is highlighted and the point lies in the 2 * numberButtonSize by
     * numberButtonSize box centred on numberRowAnchor.
     */
    public boolean isSelectedCardHit(float x, float y) {
        return highlightedButton != -1 && Math.abs(x - numberRowAnchor[0]) < numberButtonSize && Math.abs(y - numberRowAnchor[1]) < numberButtonSize / 2.0f;
    }

    /**
     * Same box test around topButtonPos.
     */
    public boolean isBidButtonHit(float x, float y) {
        if (buttonsTexture != null) {
            float[] pos = topButtonPos;
            if (pos != null && Math.abs(x - pos[0]) < buttonSize / 2.0f && Math.abs(y - topButtonPos[1]) < buttonSize / 4.0f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same box test around rightButtonPos.
     */
    public boolean isTrickButtonHit(float x, float y) {
        if (buttonsTexture != null) {
            float[] pos = rightButtonPos;
            if (pos != null && Math.abs(x - pos[0]) < buttonSize / 2.0f && Math.abs(y - rightButtonPos[1]) < buttonSize / 4.0f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws quad k of sprite b at numberRowPos offset by (x, y). The bid screen uses it for the
     * header, the limits row, the number buttons and the wide button.
     */
    public final void drawButton(Sprite b, int k, float x, float y, float[] c) {
        FloatBuffer clipBuffer = b.vertices;
        int texId = b.textureId;
        GLES20.glUseProgram(texProgram);
        Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, numberRowPos[0] + x, y + numberRowPos[1], 0.0f);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, tempMatrix, 0);
        GlUtil.bindTexturedQuad(clipBuffer, texPositionLoc, texCoordLoc, k);
        TextureLoader.bindTexture(texTextureLoc, textureIds, texId);
        GLES20.glUniform4fv(texColorLoc, 1, c, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Covers the screen with frameShape, then draws the dialog texture over it. The zero rotation
     * leaves tempMatrix equal to the projection.
     */
    public void drawRoundPointsIfNeeded() {
        if (showRoundPoints) {
            DrawCall frame = frameShape;
            float[] white = ColorPalette.WHITE;
            GLES20.glUseProgram(colorProgram);
            Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, 0.0f, 0.0f, 0.0f);
            Matrix.rotateM(tempMatrix, 0, 0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, tempMatrix, 0);
            GLES20.glUniform4fv(colorColorLoc, 1, white, 0);
            GlUtil.bindColorAttributes(frame.vertices, colorPositionLoc, colorAttribLoc);
            frame.drawer.draw();
            Sprite dialog = roundPointsMesh;
            FloatBuffer clipBuffer = dialog.vertices;
            int texId = dialog.textureId;
            GLES20.glUseProgram(texProgram);
            Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, 0.0f, 0.0f, 0.0f);
            GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, tempMatrix, 0);
            GlUtil.bindVertexAttributes(clipBuffer, texPositionLoc, texCoordLoc);
            TextureLoader.bindTexture(texTextureLoc, textureIds, texId);
            GLES20.glUniform4fv(texColorLoc, 1, white, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
    }

    /**
     * Renders txt at targetHeight and shrinks it if it is wider than alpha * screenWidth / 2
     * pixels or taller than textScale * screenWidth / 2. It is drawn centred on (dx, dy) in canvas
     * pixels, so alpha acts as a width limit in table units. Example: alpha 0.185 on a 1080-pixel
     * screen allows 99.9 pixels.
     */
    public void drawText(Canvas canvas, Paint p, String txt, int textColor, float alpha, float targetHeight, float dx, float dy) {
        Bitmap textBitmap = GlUtil.createTextBitmap(txt, targetHeight, textColor, 0, Bitmap.Config.ARGB_8888, screenWidth);
        if (textBitmap.getWidth() > screenWidth * alpha / 2.0f || textBitmap.getHeight() > textScale * screenWidth / 2.0f) {
            float scale = LayoutUtils.fitWidth(alpha, screenWidth, 2.0f, textBitmap.getWidth());
            float scale2 = LayoutUtils.fitHeight(textScale, screenWidth, 2.0f, textBitmap.getHeight(), scale);
            textBitmap = Bitmap.createScaledBitmap(textBitmap, (int) (textBitmap.getWidth() / scale2), (int) (textBitmap.getHeight() / scale2), true);
        }
        canvas.drawBitmap(textBitmap, -textBitmap.getWidth() / 2 + dx, -textBitmap.getHeight() / 2 + dy, p);
        textBitmap.recycle();
    }

    /**
     * Always rescales the text by fitWidth against the width limit a3. It then shrinks again if
     * the text is taller than a4 * screenWidth / 2 pixels, and draws the result centred on (x, y).
     */
    public void drawScaledText(Canvas canvas, Paint paint, String string, int textColor, float a3, float a4, float a5, float x, float y) {
        Bitmap textBitmap1 = GlUtil.createTextBitmap(string, a5, textColor, 0, Bitmap.Config.ARGB_8888, screenWidth);
        float scale1 = LayoutUtils.fitWidth(a3, screenWidth, 2.0f, textBitmap1.getWidth());
        Bitmap textBitmap2 = Bitmap.createScaledBitmap(textBitmap1, (int) (textBitmap1.getWidth() / scale1), (int) (textBitmap1.getHeight() / scale1), true);
        if (textBitmap2.getHeight() > screenWidth * a4 / 2.0f) {
            float scale2 = LayoutUtils.fitWidth(a4, screenWidth, 2.0f, textBitmap2.getHeight());
            textBitmap2 = Bitmap.createScaledBitmap(textBitmap2, (int) (textBitmap2.getWidth() / scale2), (int) (textBitmap2.getHeight() / scale2), true);
        }
        canvas.drawBitmap(textBitmap2, -textBitmap2.getWidth() / 2 + x, -textBitmap2.getHeight() / 2 + y, paint);
        textBitmap2.recycle();
    }

    /**
     * Draws the trick each frame in one of three modes: the timed end-of-trick sequence, the
     * slide-in of the newest card from lastPlayFrom, or a still trick. When a stage ends it clears
     * its state and posts the next step to the controller's handler, so it has to run every frame
     * for play to move on.
     */
    public final void animateTrickFrame() {
        if (trickTimerRunning) {
            long age = System.currentTimeMillis() - animStart;
            // startTrickTimer(false) put animStart in the future, so the trick stays where it is
            // until then.
            if (age < 0L) {
                for (int i = 0; i < trickCards.size(); i++) {
                    TableCard card = trickCards.get(i);
                    drawCardRotated(card, ColorPalette.WHITE, card.angle, 0.0f, 0.0f, 1.0f);
                }
            } else if (age < 150L) {
                // gather the trick in the middle
                for (int i = 0; i < 4; i++) {
                    // 0 to 150 ms: all four cards slide from their side's trick spot to the
                    // centre. The spot is weighted by the time left, (150 - age) / 150, and
                    // LayoutUtils.interpolate combines it with the centre and the elapsed time.
                    // The loop reads four entries, so this stage needs a full trick.
                    TableCard card = trickCards.get(i);
                    float offsetX = trickOffsets[(trickSeats.get(i).intValue() + 4 - seat) % 4][0];
                    float remain = 150L - age;
                    float elapsed = age;
                    card.posX = LayoutUtils.interpolate(tableCenter[0], elapsed, 150.0f, offsetX * remain / 150.0f);
                    float offsetY = trickOffsets[(trickSeats.get(i).intValue() + 4 - seat) % 4][1] * remain / 150.0f;
                    card.posY = LayoutUtils.interpolate(tableCenter[1], elapsed, 150.0f, offsetY);
                    drawCard(card, ColorPalette.WHITE);
                }
            } else if (age < 375L) {
                // flip the top card away
                TableCard card = trickCards.get(3);
                // 150 to 375 ms: card 3 turns about the y axis from 0 to 90 degrees and is edge-on
                // at 375 ms.
                card.posX = tableCenter[0];
                card.posY = tableCenter[1];
                drawCardRotated(card, ColorPalette.WHITE, (age - 150L) * 90.0f / 225.0f, 0.0f, 1.0f, 0.0f);
            } else if (age < 600L) {
                // flip the card back in
                TableCard card = spareCard;
                // 375 to 600 ms: spareCard turns from 90 degrees back to 0; at 487.5 ms it is at
                // 45 degrees.
                card.posX = tableCenter[0];
                card.posY = tableCenter[1];
                drawCardRotated(card, ColorPalette.WHITE, (225L - (age - 150L - 225L)) * 90.0f / 225.0f, 0.0f, 1.0f, 0.0f);
            } else if (age < 900L) {
                // move the back to the winner
                long flyTime = age - 150L - 450L;
                // 600 to 900 ms: spareCard flies from the centre off the winner's screen edge.
                TableCard card = spareCard;
                // A card following card 0's suit scores its rank, a suit-3 card scores its rank
                // plus 14, and any other card scores 0. Example: suit 1 led with ranks 10 and 14
                // plus a suit-3 two gives 2 + 14 = 16, which beats 14. If card 0 is suit 3, the
                // first branch gives plain ranks. Ties go to the earlier card.
                int[] points = new int[4];
                for (int i = 0; i < 4; i++) {
                    if (trickCards.get(i).card.suit == trickCards.get(0).card.suit) {
                        points[i] = trickCards.get(i).card.rank;
                    } else if (trickCards.get(i).card.suit == 3) {
                        points[i] = trickCards.get(i).card.rank + 14;
                    }
                }
                int winner = 0;
                for (int k = 1; k < 4; k++) {
                    if (points[k] > points[winner]) {
                        winner = k;
                    }
                }
                int nrelWinner = (trickSeats.get(winner).intValue() + 4 - seat) % 4;
                float[] winnerPosition = null;
                // The target is half a card beyond the winner's screen edge: at x = 0 for the
                // bottom and top, and at tableCenter height for the sides.
                if (nrelWinner == 0) {
                    winnerPosition = new float[]{0.0f, -aspectRatio - cardHeight / 2.0f};
                } else if (nrelWinner == 1) {
                    winnerPosition = new float[]{-1.0f - cardWidth / 2.0f, tableCenter[1]};
                } else if (nrelWinner == 2) {
                    winnerPosition = new float[]{0.0f, cardHeight / 2.0f + aspectRatio};
                } else if (nrelWinner == 3) {
                    winnerPosition = new float[]{cardWidth / 2.0f + 1.0f, tableCenter[1]};
                }
                float remain = 300L - flyTime;
                float elapsed = flyTime;
                card.posX = LayoutUtils.interpolate(winnerPosition[0], elapsed, 300.0f, tableCenter[0] * remain / 300.0f);
                card.posY = LayoutUtils.interpolate(winnerPosition[1], elapsed, 300.0f, tableCenter[1] * remain / 300.0f);
                drawCard(card, ColorPalette.WHITE);
            } else {
                // After 900 ms the trick is emptied, sideLock is cleared and a TurnTask is posted;
                // that task runs on the controller's handler, not inside this frame.
                trickSeats.clear();
                trickCards.clear();
                lastPlayFrom = null;
                host.touchController.sideLock = false;
                trickTimerRunning = false;
                GameEngine controller = host.controller;
                controller.handler.post(new TurnTask(controller));
            }
        } else if (lastPlayFrom != null) {
            // A card was just added: it slides from lastPlayFrom to its spot over 200 ms while the
            // earlier cards sit still.
            long age2 = System.currentTimeMillis() - animStart;
            if (age2 < 200L) {
                if (trickCards.size() > 0) {
                    for (int i = 0; i < trickCards.size() - 1; i++) {
                        TableCard card = trickCards.get(i);
                        card.posX = trickOffsets[(trickSeats.get(i).intValue() + 4 - seat) % 4][0];
                        card.posY = trickOffsets[(trickSeats.get(i).intValue() + 4 - seat) % 4][1];
                        drawCard(card, ColorPalette.WHITE);
                    }
                    int lastIndex = trickCards.size() - 1;
                    // Only the newest card moves, and its angle also blends from lastPlayFrom[2]
                    // toward the spot's angle of 0.
                    int rel = (trickSeats.get(lastIndex).intValue() + 4 - seat) % 4;
                    TableCard clicked = trickCards.get(lastIndex);
                    float remain = 200L - age2;
                    float elapsed = age2;
                    clicked.posX = LayoutUtils.interpolate(trickOffsets[rel][0], elapsed, 200.0f, lastPlayFrom[0] * remain / 200.0f);
                    clicked.posY = LayoutUtils.interpolate(trickOffsets[rel][1], elapsed, 200.0f, lastPlayFrom[1] * remain / 200.0f);
                    clicked.angle = LayoutUtils.interpolate(trickOffsets[rel][2], elapsed, 200.0f, lastPlayFrom[2] * remain / 200.0f);
                    drawCardRotated(clicked, ColorPalette.WHITE, clicked.angle, 0.0f, 0.0f, 1.0f);
                }
            } else {
                // After 200 ms every card snaps to its spot. If this was the fourth card and the
                // round has started, the timed sequence begins 350 ms later; otherwise sideLock is
                // set and setInteractive(true) is called. With fewer than four cards, a TurnTask
                // passes the turn on.
                for (int i = 0; i < trickCards.size(); i++) {
                    TableCard card = trickCards.get(i);
                    card.posX = trickOffsets[(trickSeats.get(i).intValue() + 4 - seat) % 4][0];
                    card.posY = trickOffsets[(trickSeats.get(i).intValue() + 4 - seat) % 4][1];
                    card.angle = trickOffsets[(trickSeats.get(i).intValue() + 4 - seat) % 4][2];
                    drawCard(card, ColorPalette.WHITE);
                }
                lastPlayFrom = null;
                legalCards = null;
                if (trickCards.size() == 4) {
                    if (host.controller.roundStarted) {
                        startTrickTimer(false);
                    } else {
                        host.touchController.sideLock = true;
                        host.setInteractive(true);
                    }
                } else {
                    GameEngine controller = host.controller;
                    controller.handler.post(new TurnTask(controller));
                }
            }
        } else {
            // No animation is running, so the trick cards stay at their stored angles.
            for (int i = 0; i < trickCards.size(); i++) {
                TableCard card = trickCards.get(i);
                drawCardRotated(card, ColorPalette.WHITE, card.angle, 0.0f, 0.0f, 1.0f);
            }
        }
    }

    /**
     * While a card is dragged, draws it and the marker ring centred on it. onDrawFrame calls this
     * after the piles, trick, middle cards and labels, so both appear above them.
     */
    public final void drawSelectedCard() {
        if (host.touchController.dragState == 1) {
            TableCard card = selectedCard;
            if (card != null) {
                float[] white = ColorPalette.WHITE;
                drawCard(card, white);
                float sidePosX = selectedCard.posX;
                float sidePosY = selectedCard.posY;
                GLES20.glUseProgram(colorProgram);
                Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, sidePosX, sidePosY, 0.0f);
                GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, tempMatrix, 0);
                GLES20.glUniform4fv(colorColorLoc, 1, white, 0);
                GlUtil.bindColorAttributes(markerShape.vertices, colorPositionLoc, colorAttribLoc);
                markerShape.drawer.draw();
            }
        }
    }

    /**
     * Decodes the button sheet and builds five quads of 24 floats each. Quad 0 is 2 *
     * numberButtonSize by numberButtonSize, cut from the top-left sixth of the sheet. Quads 1 to 3
     * are cardWidth2 by cardWidth2 / 2, cut from the other sixths of the upper two thirds. Quad 4
     * is a bottomButtonHeight2 square cut from the left quarter of the bottom third.
     * onSurfaceChanged passes buttonSize and sideSize.
     */
    public final Sprite loadButtons(InputStream inpStream, float cardWidth2, float bottomButtonHeight2) {
        Sprite m = new Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inpStream, null, options);
        TextureLoader.closeQuietly(inpStream);
        float half = cardWidth2 / 2.0f;
        float side = numberButtonSize;
        float[] vertices = {
                -side, -side / 2.0f, 0.0f, 0.33333f,
                side, -side / 2.0f, 0.5f, 0.33333f,
                side, side / 2.0f, 0.5f, 0.0f,
                -side, -side / 2.0f, 0.0f, 0.33333f,
                side, side / 2.0f, 0.5f, 0.0f,
                -side, side / 2.0f, 0.0f, 0.0f,

                -cardWidth2 / 2.0f, -half / 2.0f, 0.5f, 0.33333f,
                half, -half / 2.0f, 1.0f, 0.33333f,
                half, half / 2.0f, 1.0f, 0.0f,
                -cardWidth2 / 2.0f, -half / 2.0f, 0.5f, 0.33333f,
                half, half / 2.0f, 1.0f, 0.0f,
                -cardWidth2 / 2.0f, half / 2.0f, 0.5f, 0.0f,

                -cardWidth2 / 2.0f, -half / 2.0f, 0.0f, 0.66667f,
                half, -half / 2.0f, 0.5f, 0.66667f,
                half, half / 2.0f, 0.5f, 0.33333f,
                -cardWidth2 / 2.0f, -half / 2.0f, 0.0f, 0.66667f,
                half, half / 2.0f, 0.5f, 0.33333f,
                -cardWidth2 / 2.0f, half / 2.0f, 0.0f, 0.33333f,

                -cardWidth2 / 2.0f, -half / 2.0f, 0.5f, 0.66667f,
                half, -half / 2.0f, 1.0f, 0.66667f,
                half, half / 2.0f, 1.0f, 0.33333f,
                -cardWidth2 / 2.0f, -half / 2.0f, 0.5f, 0.66667f,
                half, half / 2.0f, 1.0f, 0.33333f,
                -cardWidth2 / 2.0f, half / 2.0f, 0.5f, 0.33333f,

                -bottomButtonHeight2 / 2.0f, -bottomButtonHeight2 / 2.0f, 0.0f, 1.0f,
                bottomButtonHeight2 / 2.0f, -bottomButtonHeight2 / 2.0f, 0.25f, 1.0f,
                bottomButtonHeight2 / 2.0f, bottomButtonHeight2 / 2.0f, 0.25f, 0.66667f,
                -bottomButtonHeight2 / 2.0f, -bottomButtonHeight2 / 2.0f, 0.0f, 1.0f,
                bottomButtonHeight2 / 2.0f, bottomButtonHeight2 / 2.0f, 0.25f, 0.66667f,
                -bottomButtonHeight2 / 2.0f, bottomButtonHeight2 / 2.0f, 0.0f, 0.66667f,
        };

        // 480 bytes: 5 quads * 6 vertices * 4 floats * 4 bytes.
        FloatBuffer clipBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(480), vertices);
        m.width = cardWidth2;
        m.height = half * 5.0f;
        m.vertices = clipBuffer;
        int slot = allocTextureSlot();
        m.textureId = slot;
        textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
        bitmap.recycle();
        return m;
    }

    /**
     * Decodes one rank sheet of four faces and builds four quads, each cardWidth by cardHeight and
     * showing one quarter of the sheet: quad 0 top-right, 1 top-left, 2 bottom-right, 3
     * bottom-left. drawCard picks a quad by suit. The first call also sets the card size, so later
     * sheets must share its proportions.
     */
    public final Sprite loadCardTexture(InputStream inpStream) {
        Sprite m = new Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inpStream, null, options);
        TextureLoader.closeQuietly(inpStream);
        // the first card image fixes the card size
        if (markerShape == null) {
            // ratio is the sheet's height over width, which is also each quarter's. cardWidth
            // becomes the smallest of three caps: two card heights, three gaps and a button
            // between the margins; playOverlapLimit + 1 card heights and two gaps; and three card
            // widths across the width. Example with aspectRatio 1.2, ratio 1.5 and the defaults:
            // the caps are 0.413, 0.436 and 0.52, giving cardWidth 0.413 and cardHeight 0.62.
            float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
            cardWidth = Math.min(cardWidth, (aspectRatio * 2.0f - topMargin * 2.0f - cardGap * 3.0f - buttonSize) / ratio / 2.0f);
            cardWidth = Math.min(cardWidth, (aspectRatio * 2.0f - topMargin * 2.0f - cardGap * 2.0f) / (playOverlapLimit + 1.0f) / ratio);
            cardWidth = Math.min(cardWidth, (2.0f - cardGap * 2.0f - topMargin * 2.0f) / 3.0f);
            cardHeight = cardWidth * ratio;
        }
        float[] vertices = new float[96];
        vertices[0] = -cardWidth / 2.0f;
        vertices[1] = -cardHeight / 2.0f;
        vertices[2] = 0.5f;
        vertices[3] = 0.5f;
        vertices[4] = cardWidth / 2.0f;
        vertices[5] = -cardHeight / 2.0f;
        vertices[6] = 1.0f;
        vertices[7] = 0.5f;
        vertices[8] = cardWidth / 2.0f;
        vertices[9] = cardHeight / 2.0f;
        vertices[10] = 1.0f;
        vertices[11] = 0.0f;
        vertices[12] = -cardWidth / 2.0f;
        vertices[13] = -cardHeight / 2.0f;
        vertices[14] = 0.5f;
        vertices[15] = 0.5f;
        vertices[16] = cardWidth / 2.0f;
        vertices[17] = cardHeight / 2.0f;
        vertices[18] = 1.0f;
        vertices[19] = 0.0f;
        vertices[20] = -cardWidth / 2.0f;
        vertices[21] = cardHeight / 2.0f;
        vertices[22] = 0.5f;
        vertices[23] = 0.0f;
        vertices[24] = -cardWidth / 2.0f;
        vertices[25] = -cardHeight / 2.0f;
        vertices[26] = 0.0f;
        vertices[27] = 0.5f;
        vertices[28] = cardWidth / 2.0f;
        vertices[29] = -cardHeight / 2.0f;
        vertices[30] = 0.5f;
        vertices[31] = 0.5f;
        vertices[32] = cardWidth / 2.0f;
        vertices[33] = cardHeight / 2.0f;
        vertices[34] = 0.5f;
        vertices[35] = 0.0f;
        vertices[36] = -cardWidth / 2.0f;
        vertices[37] = -cardHeight / 2.0f;
        vertices[38] = 0.0f;
        vertices[39] = 0.5f;
        vertices[40] = cardWidth / 2.0f;
        vertices[41] = cardHeight / 2.0f;
        vertices[42] = 0.5f;
        vertices[43] = 0.0f;
        vertices[44] = -cardWidth / 2.0f;
        vertices[45] = cardHeight / 2.0f;
        vertices[46] = 0.0f;
        vertices[47] = 0.0f;
        vertices[48] = -cardWidth / 2.0f;
        vertices[49] = -cardHeight / 2.0f;
        vertices[50] = 0.5f;
        vertices[51] = 1.0f;
        vertices[52] = cardWidth / 2.0f;
        vertices[53] = -cardHeight / 2.0f;
        vertices[54] = 1.0f;
        vertices[55] = 1.0f;
        vertices[56] = cardWidth / 2.0f;
        vertices[57] = cardHeight / 2.0f;
        vertices[58] = 1.0f;
        vertices[59] = 0.5f;
        vertices[60] = -cardWidth / 2.0f;
        vertices[61] = -cardHeight / 2.0f;
        vertices[62] = 0.5f;
        vertices[63] = 1.0f;
        vertices[64] = cardWidth / 2.0f;
        vertices[65] = cardHeight / 2.0f;
        vertices[66] = 1.0f;
        vertices[67] = 0.5f;
        vertices[68] = -cardWidth / 2.0f;
        vertices[69] = cardHeight / 2.0f;
        vertices[70] = 0.5f;
        vertices[71] = 0.5f;
        vertices[72] = -cardWidth / 2.0f;
        vertices[73] = -cardHeight / 2.0f;
        vertices[74] = 0.0f;
        vertices[75] = 1.0f;
        vertices[76] = cardWidth / 2.0f;
        vertices[77] = -cardHeight / 2.0f;
        vertices[78] = 0.5f;
        vertices[79] = 1.0f;
        vertices[80] = cardWidth / 2.0f;
        vertices[81] = cardHeight / 2.0f;
        vertices[82] = 0.5f;
        vertices[83] = 0.5f;
        vertices[84] = -cardWidth / 2.0f;
        vertices[85] = -cardHeight / 2.0f;
        vertices[86] = 0.0f;
        vertices[87] = 1.0f;
        vertices[88] = cardWidth / 2.0f;
        vertices[89] = cardHeight / 2.0f;
        vertices[90] = 0.5f;
        vertices[91] = 0.5f;
        vertices[92] = -cardWidth / 2.0f;
        vertices[93] = cardHeight / 2.0f;
        vertices[94] = 0.0f;
        vertices[95] = 0.5f;
        // 384 bytes: 4 quads * 6 vertices * 4 floats * 4 bytes.
        FloatBuffer clipBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(384), vertices);
        // Width and height describe the full sheet, twice the size of one card.
        m.width = cardWidth * 2.0f;
        m.height = cardHeight * 2.0f;
        m.vertices = clipBuffer;
        int slot = allocTextureSlot();
        m.textureId = slot;
        textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
        bitmap.recycle();
        return m;
    }

    /**
     * Paints the bid-screen texts onto one bitmap 2 * buttonSize units wide. At the left is a
     * "Your Bid:" header numberButtonSize high; below it are three buttonSize / 4 rows holding the
     * two pass prompts and Bridge's limits. Quad 0 shows the header as a 2 * numberButtonSize by
     * numberButtonSize button; quads 1 to 3 show the rows. onDrawFrame shows quad 1 or 2 according
     * to passCount, and quads 0 and 3 on the bid screen.
     */
    public Sprite createScoreTexture() {
        Sprite m = new Sprite();
        new BitmapFactory.Options().inScaled = false;
        float rowWidth = buttonSize;
        float headerHeight = numberButtonSize;
        float rowHeight = rowWidth / 4.0f;
        float threeRows = rowHeight * 3.0f;
        float totalHeight = headerHeight + threeRows;
        // Pixel size from table units: 2 * buttonSize units is buttonSize * screenWidth pixels
        // wide, and the height is converted the same way.
        Bitmap bitmap2 = Bitmap.createBitmap((int) (screenWidth * rowWidth), (int) (screenWidth * totalHeight / 2.0f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap2);
        Paint p = new Paint(2);
        float ts = numberButtonSize;
        drawScaledText(canvas, p, "Your Bid:", -1, ts * 2.0f, ts, 12.0f, screenWidth * ts / 2.0f, headerHeight / 2.0f * screenWidth / 2.0f);
        drawScaledText(canvas, p, "Pass 1 card to partner", -1, buttonSize * 2.0f, buttonSize / 2.0f, 12.0f, buttonSize * screenWidth / 2.0f, (rowHeight / 2.0f + headerHeight) * screenWidth / 2.0f);
        drawScaledText(canvas, p, "Pass 2 cards to partner", -1, buttonSize * 2.0f, buttonSize / 2.0f, 12.0f, buttonSize * screenWidth / 2.0f, (threeRows / 2.0f + headerHeight) * screenWidth / 2.0f);
        String limits = LayoutUtils.startBuilder("Win/Early-Loss Points:   ").append(Bridge.highLimit).append("/").append(Bridge.lowBound).toString();
        drawScaledText(canvas, p, limits, -1, buttonSize * 2.0f, buttonSize / 2.0f, 12.0f, buttonSize * screenWidth / 2.0f, LayoutUtils.interpolate(rowHeight, 5.0f, 2.0f, headerHeight) * screenWidth / 2.0f);
        // Texture-coordinate bounds: sliceW is the header's share of the width, and ry, key and
        // count are the row boundaries as shares of the height. With buttonSize 0.7 and
        // numberButtonSize 0.3 these are 0.429, 0.364, 0.576 and 0.788.
        float sliceW = numberButtonSize / buttonSize;
        float ry = headerHeight / totalHeight;
        float key = (headerHeight + rowHeight) / totalHeight;
        float count = (rowHeight * 2.0f + headerHeight) / totalHeight;
        float halfRow = buttonSize / 2.0f;
        // Rows are buttonSize / 4 high, so they span plus and minus buttonSize / 8.
        float low = -halfRow / 4.0f;
        float high = halfRow / 4.0f;
        float[] vertices = {
                -numberButtonSize, -numberButtonSize / 2.0f, 0.0f, ry,
                numberButtonSize, -numberButtonSize / 2.0f, sliceW, ry,
                numberButtonSize, numberButtonSize / 2.0f, sliceW, 0.0f,
                -numberButtonSize, -numberButtonSize / 2.0f, 0.0f, ry,
                numberButtonSize, numberButtonSize / 2.0f, sliceW, 0.0f,
                -numberButtonSize, numberButtonSize / 2.0f, 0.0f, 0.0f,
                -buttonSize, low, 0.0f, key,
                buttonSize, low, 1.0f, key,
                buttonSize, high, 1.0f, ry,
                -buttonSize, low, 0.0f, key,
                buttonSize, high, 1.0f, ry,
                -buttonSize, high, 0.0f, ry,
                -buttonSize, low, 0.0f, count,
                buttonSize, low, 1.0f, count,
                buttonSize, high, 1.0f, key,
                -buttonSize, low, 0.0f, count,
                buttonSize, high, 1.0f, key,
                -buttonSize, high, 0.0f, key,
                -buttonSize, low, 0.0f, 1.0f,
                buttonSize, low, 1.0f, 1.0f,
                buttonSize, high, 1.0f, count,
                -buttonSize, low, 0.0f, 1.0f,
                buttonSize, high, 1.0f, count,
                -buttonSize, high, 0.0f, count
        };
        FloatBuffer clipBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(384), vertices);
        m.width = buttonSize * 2.0f;
        m.height = totalHeight;
        m.vertices = clipBuffer;
        int slot = allocTextureSlot();
        m.textureId = slot;
        textureIds[slot] = TextureLoader.loadTexture(bitmap2, slot);
        bitmap2.recycle();
        return m;
    }

    /**
     * Draws one frame from back to front: background, spinner, buttons, bid grid, the four piles,
     * the trick, the middle cards, seat labels, the dragged card and the dialog. Each animation
     * compares System.currentTimeMillis() with animStart and moves its cards. When it ends, it
     * snaps them, clears its start data and may post the next game step.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(16384);
        // Until textures and layout exist, only the clear runs.
        if (!surfaceReady) {
            return;
        }
        if (showBackground) {
            GLES20.glUseProgram(colorProgram);
            GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, projectionMatrix, 0);
            GLES20.glUniform4fv(colorColorLoc, 1, ColorPalette.WHITE, 0);
            GlUtil.bindColorAttributes(backgroundShape.vertices, colorPositionLoc, colorAttribLoc);
            backgroundShape.drawer.draw();
        }
        if (showSpinner) {
            GLES20.glUseProgram(colorProgram);
            Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, spinnerOffset[0], spinnerOffset[1], 0.0f);
            GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, tempMatrix, 0);
            GLES20.glUniform4fv(colorColorLoc, 1, ColorPalette.WHITE, 0);
            // The arc's start and end angles both advance with time, and both carry a cosine term,
            // so the arc changes length as it turns. The end angle uses the same formula 562 ms
            // later, and dAngle is the arc's length.
            long nowMs = System.currentTimeMillis();
            double now = nowMs;
            double startLead = nowMs * 2L;
            double startWobble = Math.cos(startLead * 3.141592653589793 / 1500.0) * 238.73241463784302;
            double startAngle = (now - startWobble) * 1.8 * 3.141592653589793 / 1500.0;
            long laterMs = nowMs + 562L;
            double later = laterMs;
            double endLead = laterMs * 2L;
            double endWobble = Math.cos(endLead * 3.141592653589793 / 1500.0) * 238.73241463784302;
            double dAngle = (later - endWobble) * 1.8 * 3.141592653589793 / 1500.0 - startAngle;
            // 40 segments * 6 vertices * 6 floats (x, y and four colour values) = 1440 floats; the
            // buffer below is 1440 * 4 bytes.
            float[] vertices = new float[1440];
            int t = 0;
            int vertex = 0;
            // 40 segments of an arc ring, two triangles each
            while (t < 40) {
                double from = t;
                double a0 = LayoutUtils.arcAngle(from, from, from, dAngle, 40.0, startAngle);
                t++;
                double to = t;
                double a1 = LayoutUtils.arcAngle(to, to, to, dAngle, 40.0, startAngle);
                float inner0X = (float) Math.cos(a0) * spinnerRadius * 0.85f;
                float inner0Y = (float) Math.sin(a0) * spinnerRadius * 0.85f;
                float outer0X = (float) Math.cos(a0) * spinnerRadius;
                float outer0Y = (float) Math.sin(a0) * spinnerRadius;
                float inner1X = (float) Math.cos(a1) * spinnerRadius * 0.85f;
                float inner1Y = (float) Math.sin(a1) * spinnerRadius * 0.85f;
                float outer1X = (float) Math.cos(a1) * spinnerRadius;
                float outer1Y = (float) Math.sin(a1) * spinnerRadius;
                float[] color = ColorPalette.RING;
                // The nested putVertex calls run innermost first, and each returns the next index.
                // The writes therefore go inner0, outer0, outer1, then inner0, outer1, inner1: two
                // triangles per segment, between radius 0.85 * spinnerRadius and spinnerRadius.
                vertex = GlUtil.putVertex(vertices, inner1X, inner1Y, color,
                        GlUtil.putVertex(vertices, outer1X, outer1Y, color,
                                GlUtil.putVertex(vertices, inner0X, inner0Y, color,
                                        GlUtil.putVertex(vertices, outer1X, outer1Y, color,
                                                GlUtil.putVertex(vertices, outer0X, outer0Y, color,
                                                        GlUtil.putVertex(vertices, inner0X, inner0Y, color, vertex))))));
            }
            GlUtil.bindColorAttributes(LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(5760), vertices), colorPositionLoc, colorAttribLoc);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 240);
        }
        // left button
        if (host.paused && host.touchController.phase == 0) {
            // Drawn only while paused in touch phase 0, using quad 2 of buttonsTexture tinted with
            // passColor.
            Sprite b = buttonsTexture;
            FloatBuffer clipBuffer = b.vertices;
            int texId = b.textureId;
            GLES20.glUseProgram(texProgram);
            Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, leftButtonPos[0], leftButtonPos[1], 0.0f);
            GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, tempMatrix, 0);
            GlUtil.bindTexturedQuad(clipBuffer, texPositionLoc, texCoordLoc, 2);
            TextureLoader.bindTexture(texTextureLoc, textureIds, texId);
            GLES20.glUniform4fv(texColorLoc, 1, passColor, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
        // right button
        if (host.paused && host.touchController.phase == 0) {
            // Quad 3 at rightButtonPos, tinted with highlightColor.
            Sprite b2 = buttonsTexture;
            FloatBuffer clipBuffer = b2.vertices;
            int texId = b2.textureId;
            GLES20.glUseProgram(texProgram);
            Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, rightButtonPos[0], rightButtonPos[1], 0.0f);
            GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, tempMatrix, 0);
            GlUtil.bindTexturedQuad(clipBuffer, texPositionLoc, texCoordLoc, 3);
            TextureLoader.bindTexture(texTextureLoc, textureIds, texId);
            GLES20.glUniform4fv(texColorLoc, 1, highlightColor, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
        // pass button
        if (passCount != 0) {
            // Quad 1 at topButtonPos, tinted with teamColor, which playCard switches.
            Sprite b3 = buttonsTexture;
            FloatBuffer clipBuffer = b3.vertices;
            int texId = b3.textureId;
            GLES20.glUseProgram(texProgram);
            Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, topButtonPos[0], topButtonPos[1], 0.0f);
            GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, tempMatrix, 0);
            GlUtil.bindTexturedQuad(clipBuffer, texPositionLoc, texCoordLoc, 1);
            TextureLoader.bindTexture(texTextureLoc, textureIds, texId);
            GLES20.glUniform4fv(texColorLoc, 1, teamColor, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
        // pass hint text
        int count = passCount;
        if (count != 0) {
            // passCount also serves as the quad index, so row 1 or 2 of scoreTexture shows the
            // matching prompt.
            Sprite b4 = scoreTexture;
            FloatBuffer clipBuffer = b4.vertices;
            int texId = b4.textureId;
            GLES20.glUseProgram(texProgram);
            Matrix.translateM(tempMatrix, 0, projectionMatrix, 0, bottomButtonPos[0], bottomButtonPos[1], 0.0f);
            GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, tempMatrix, 0);
            GlUtil.bindTexturedQuad(clipBuffer, texPositionLoc, texCoordLoc, count);
            TextureLoader.bindTexture(texTextureLoc, textureIds, texId);
            GLES20.glUniform4fv(texColorLoc, 1, ColorPalette.WHITE, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
        // bidding buttons
        if (host.paused && host.touchController.phase == 1) {
            // Bid grid around numberRowPos: the limits row at the top, then the header and button
            // 0, then rows of four for buttons 1 to 12, and button 13 beside the wide button. A
            // highlighted button takes selectedButtonColor. Otherwise, indices up to
            // numberButtonCount are white and the rest Colors.HIGHLIGHT.
            float[] white = ColorPalette.WHITE;
            // The limits row sits buttonSize / 8 above 2.5 rows, so its lower edge meets the top
            // row's upper edge.
            drawButton(scoreTexture, 3, 0.0f, numberButtonSize * 2.5f + buttonSize / 8.0f, white);
            drawButton(scoreTexture, 0, -numberButtonSize, numberButtonSize * 2.0f, white);
            drawButton(numberTexture, 0, numberButtonSize * 1.5f, numberButtonSize * 2.0f, highlightedButton == 0 ? selectedButtonColor : numberButtonCount >= 0 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 1, numberButtonSize * -1.5f, numberButtonSize, highlightedButton == 1 ? selectedButtonColor : numberButtonCount >= 1 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 2, numberButtonSize * -0.5f, numberButtonSize, highlightedButton == 2 ? selectedButtonColor : numberButtonCount >= 2 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 3, numberButtonSize * 0.5f, numberButtonSize, highlightedButton == 3 ? selectedButtonColor : numberButtonCount >= 3 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 4, numberButtonSize * 1.5f, numberButtonSize, highlightedButton == 4 ? selectedButtonColor : numberButtonCount >= 4 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 5, numberButtonSize * -1.5f, 0.0f, highlightedButton == 5 ? selectedButtonColor : numberButtonCount >= 5 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 6, numberButtonSize * -0.5f, 0.0f, highlightedButton == 6 ? selectedButtonColor : numberButtonCount >= 6 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 7, numberButtonSize * 0.5f, 0.0f, highlightedButton == 7 ? selectedButtonColor : numberButtonCount >= 7 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 8, numberButtonSize * 1.5f, 0.0f, highlightedButton == 8 ? selectedButtonColor : numberButtonCount >= 8 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 9, numberButtonSize * -1.5f, -numberButtonSize, highlightedButton == 9 ? selectedButtonColor : numberButtonCount >= 9 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 10, numberButtonSize * -0.5f, -numberButtonSize, highlightedButton == 10 ? selectedButtonColor : numberButtonCount >= 10 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 11, numberButtonSize * 0.5f, -numberButtonSize, highlightedButton == 11 ? selectedButtonColor : numberButtonCount >= 11 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 12, numberButtonSize * 1.5f, -numberButtonSize, highlightedButton == 12 ? selectedButtonColor : numberButtonCount >= 12 ? white : Colors.HIGHLIGHT);
            drawButton(numberTexture, 13, numberButtonSize * -1.5f, numberButtonSize * -2.0f, highlightedButton == 13 ? selectedButtonColor : numberButtonCount >= 13 ? white : Colors.HIGHLIGHT);
            drawButton(buttonsTexture, 0, numberButtonSize, numberButtonSize * -2.0f, buttonColor);
        }

        // piles on the four sides
        for (int c = 3; c >= 0; c--) {
            // Sides are drawn from 3 down to 0, so the local hand lands on top of the others. The
            // bottom pile is skipped only while touch phase is 0 and the local bid is still -1.
            if (c != 0 || host.touchController.phase != 0 || Bridge.bids[seat] != -1) {
                // Both lists hold entries while a layout animation runs. The end of that animation
                // clears them, and the static branch below takes over.
                if (!startPositions.get(c).isEmpty() && !targetPositions.get(c).isEmpty()) {
                    long age0 = System.currentTimeMillis() - animStart;
                    // animatingTrick stretches the pile move to 350 ms; otherwise it takes 75 ms.
                    if (animatingTrick) {
                        if (age0 < 350L) {
                            for (int i = 0; i < cardPiles.get(c).size(); i++) {
                                TableCard card = cardPiles.get(c).get(i);
                                float[] from = startPositions.get(c).get(i);
                                float[] to = targetPositions.get(c).get(i);
                                float remain = 350L - age0;
                                float elapsed = age0;
                                card.posX = LayoutUtils.interpolate(to[0], elapsed, 350.0f, from[0] * remain / 350.0f);
                                card.posY = LayoutUtils.interpolate(to[1], elapsed, 350.0f, from[1] * remain / 350.0f);
                                card.angle = LayoutUtils.interpolate(to[2], elapsed, 350.0f, from[2] * remain / 350.0f);
                                // In the local hand, cards not in a non-null legalCards are tinted
                                // Colors.LIGHT_GRAY, except in touch phase 2.
                                if (c == 0 && host.touchController.phase != 2 && legalCards != null && !containsCard(legalCards, card.card)) {
                                    drawCardRotated(card, Colors.LIGHT_GRAY, card.angle, 0.0f, 0.0f, 1.0f);
                                } else {
                                    drawCardRotated(card, ColorPalette.WHITE, card.angle, 0.0f, 0.0f, 1.0f);
                                }
                            }
                        } else {
                            for (int i = 0; i < cardPiles.get(c).size(); i++) {
                                TableCard card = cardPiles.get(c).get(i);
                                card.posX = targetPositions.get(c).get(i)[0];
                                card.posY = targetPositions.get(c).get(i)[1];
                                card.angle = targetPositions.get(c).get(i)[2];
                                if (c == 0 && host.touchController.phase != 2 && legalCards != null && !containsCard(legalCards, card.card)) {
                                    drawCardRotated(card, Colors.LIGHT_GRAY, card.angle, 0.0f, 0.0f, 1.0f);
                                } else {
                                    drawCardRotated(card, ColorPalette.WHITE, card.angle, 0.0f, 0.0f, 1.0f);
                                }
                            }
                            startPositions.get(c).clear();
                            targetPositions.get(c).clear();
                            // With host.loading set, the first side to finish clears loading and
                            // animatingTrick and posts a DealTask. Later sides then see loading as
                            // false.
                            if (host.loading) {
                                animatingTrick = false;
                                host.loading = false;
                                GameEngine controller = host.controller;
                                controller.handler.post(new DealTask(controller));
                            }
                        }
                    } else if (age0 < 75L) {
                        for (int i = 0; i < cardPiles.get(c).size(); i++) {
                            TableCard card = cardPiles.get(c).get(i);
                            float[] from = startPositions.get(c).get(i);
                            float[] to = targetPositions.get(c).get(i);
                            float remain = 75L - age0;
                            float elapsed = age0;
                            card.posX = LayoutUtils.interpolate(to[0], elapsed, 75.0f, from[0] * remain / 75.0f);
                            card.posY = LayoutUtils.interpolate(to[1], elapsed, 75.0f, from[1] * remain / 75.0f);
                            card.angle = LayoutUtils.interpolate(to[2], elapsed, 75.0f, from[2] * remain / 75.0f);
                            if (c == 0 && host.touchController.phase != 2 && legalCards != null && !containsCard(legalCards, card.card)) {
                                drawCardRotated(card, Colors.LIGHT_GRAY, card.angle, 0.0f, 0.0f, 1.0f);
                            } else {
                                drawCardRotated(card, ColorPalette.WHITE, card.angle, 0.0f, 0.0f, 1.0f);
                            }
                        }
                    } else {
                        for (int i = 0; i < cardPiles.get(c).size(); i++) {
                            TableCard card = cardPiles.get(c).get(i);
                            card.posX = targetPositions.get(c).get(i)[0];
                            card.posY = targetPositions.get(c).get(i)[1];
                            card.angle = targetPositions.get(c).get(i)[2];
                            if (c == 0 && host.touchController.phase != 2 && legalCards != null && !containsCard(legalCards, card.card)) {
                                drawCardRotated(card, Colors.LIGHT_GRAY, card.angle, 0.0f, 0.0f, 1.0f);
                            } else {
                                drawCardRotated(card, ColorPalette.WHITE, card.angle, 0.0f, 0.0f, 1.0f);
                            }
                        }
                        startPositions.get(c).clear();
                        targetPositions.get(c).clear();
                    }
                } else if (cardPiles.get(c).size() > 0) {
                    for (TableCard clicked7 : cardPiles.get(c)) {
                        // The dragged card is skipped here because drawSelectedCard draws it on
                        // top.
                        if (host.touchController.dragState != 1 || clicked7 != selectedCard) {
                            if (c != 0) {
                                drawCardRotated(clicked7, ColorPalette.WHITE, clicked7.angle, 0.0f, 0.0f, 1.0f);
                            } else if (host.touchController.phase != 2 && legalCards != null && !containsCard(legalCards, clicked7.card)) {
                                drawCardRotated(clicked7, Colors.LIGHT_GRAY, clicked7.angle, 0.0f, 0.0f, 1.0f);
                            } else {
                                drawCardRotated(clicked7, ColorPalette.WHITE, clicked7.angle, 0.0f, 0.0f, 1.0f);
                            }
                        }
                    }
                }
            }
        }
        // Trick cards are drawn above the piles and below the middle cards.
        animateTrickFrame();
        if (fromPositions != null) {
            long age1 = System.currentTimeMillis() - animStart;
            // Each branch ends by snapping the cards to toPositions and clearing fromPositions,
            // which stops this animation on later frames.
            if (animatingMove) {
                if (age1 < 200L) {
                    for (int i = 0; i < playedCards.size(); i++) {
                        TableCard card = playedCards.get(i);
                        float remain = 200L - age1;
                        float elapsed = age1;
                        card.posX = LayoutUtils.interpolate(toPositions[i][0], elapsed, 200.0f, fromPositions[i][0] * remain / 200.0f);
                        card.posY = LayoutUtils.interpolate(toPositions[i][1], elapsed, 200.0f, fromPositions[i][1] * remain / 200.0f);
                        card.angle = LayoutUtils.interpolate(toPositions[i][2], elapsed, 200.0f, fromPositions[i][2] * remain / 200.0f);
                        drawCardRotated(card, ColorPalette.WHITE, card.angle, 0.0f, 0.0f, 1.0f);
                    }
                } else {
                    for (int i = 0; i < playedCards.size(); i++) {
                        TableCard card = playedCards.get(i);
                        card.posX = toPositions[i][0];
                        card.posY = toPositions[i][1];
                        card.angle = toPositions[i][2];
                        drawCard(card, ColorPalette.WHITE);
                    }
                    animatingMove = false;
                    fromPositions = null;
                }
            } else if (animatingTrick) {
                if (age1 < 350L) {
                    for (int i = 0; i < playedCards.size(); i++) {
                        TableCard card = playedCards.get(i);
                        float remain = 350L - age1;
                        float elapsed = age1;
                        card.posX = LayoutUtils.interpolate(toPositions[i][0], elapsed, 350.0f, fromPositions[i][0] * remain / 350.0f);
                        card.posY = LayoutUtils.interpolate(toPositions[i][1], elapsed, 350.0f, fromPositions[i][1] * remain / 350.0f);
                        card.angle = LayoutUtils.interpolate(toPositions[i][2], elapsed, 350.0f, fromPositions[i][2] * remain / 350.0f);
                        drawCardRotated(card, ColorPalette.WHITE, card.angle, 0.0f, 0.0f, 1.0f);
                    }
                } else {
                    for (int i = 0; i < playedCards.size(); i++) {
                        TableCard card = playedCards.get(i);
                        card.posX = toPositions[i][0];
                        card.posY = toPositions[i][1];
                        card.angle = toPositions[i][2];
                        drawCard(card, ColorPalette.WHITE);
                    }
                    animatingTrick = false;
                    fromPositions = null;
                    // Input comes back only once the middle cards of the exchange have landed.
                    host.setInteractive(true);
                }
            } else if (age1 < 200L) {
                for (int i = 0; i < playedCards.size(); i++) {
                    TableCard card = playedCards.get(i);
                    float remain = 200L - age1;
                    float elapsed = age1;
                    card.posX = LayoutUtils.interpolate(toPositions[i][0], elapsed, 200.0f, fromPositions[i][0] * remain / 200.0f);
                    card.posY = LayoutUtils.interpolate(toPositions[i][1], elapsed, 200.0f, fromPositions[i][1] * remain / 200.0f);
                    card.angle = LayoutUtils.interpolate(toPositions[i][2], elapsed, 200.0f, fromPositions[i][2] * remain / 200.0f);
                    drawCardRotated(card, ColorPalette.WHITE, card.angle, 0.0f, 0.0f, 1.0f);
                }
            } else {
                for (int i = 0; i < playedCards.size(); i++) {
                    TableCard card = playedCards.get(i);
                    card.posX = toPositions[i][0];
                    card.posY = toPositions[i][1];
                    card.angle = toPositions[i][2];
                    drawCard(card, ColorPalette.WHITE);
                }
                fromPositions = null;
            }
        } else {
            for (int i = 0; i < playedCards.size(); i++) {
                TableCard card = playedCards.get(i);
                if (host.touchController.dragState != 1 || card != selectedCard) {
                    drawCard(card, ColorPalette.WHITE);
                }
            }
        }
        // seat labels
        for (int i = 0; i < 4; i++) {
            // Labels exist only after showRoundDialog has run.
            if (seatSlots[i] != null) {
                DrawCall seatRect = seatSlots[i].seatShape;
                GLES20.glUseProgram(colorProgram);
                GLES20.glUniformMatrix4fv(colorMatrixLoc, 1, false, projectionMatrix, 0);
                float[] white = ColorPalette.WHITE;
                GLES20.glUniform4fv(colorColorLoc, 1, white, 0);
                GlUtil.bindColorAttributes(seatRect.vertices, colorPositionLoc, colorAttribLoc);
                seatRect.drawer.draw();
                Placement bid = seatSlots[i].bidLabel;
                if (flashSeat == i) {
                    long age = System.currentTimeMillis() - animStart;
                    if (age < 650L) {
                        double elapsed = age;
                        // Alpha = |cos(6 * pi * t / 650) + 1| / 2 gives three full blinks in 650
                        // ms, starting opaque. At t = 108.3 ms the cosine is -1 and alpha is 0.
                        float alpha = (float) Math.abs(Math.cos(elapsed * 3.0 * 2.0 * 3.141592653589793 / 650.0) + 1.0) / 2.0f;
                        drawMesh(bid.image, new float[]{1.0f, 1.0f, 1.0f, alpha}, bid.posX, bid.posY, bid.angle, 0.0f, 0.0f, 1.0f);
                    } else {
                        // flashSeat is reset before the TurnAdvanceTask is posted, so the task is
                        // posted once.
                        flashSeat = -1;
                        drawMesh(bid.image, white, bid.posX, bid.posY, bid.angle, 0.0f, 0.0f, 1.0f);
                        GameEngine controller = host.controller;
                        controller.handler.post(new TurnAdvanceTask(controller));
                    }
                } else {
                    drawMesh(bid.image, white, bid.posX, bid.posY, bid.angle, 0.0f, 0.0f, 1.0f);
                }
                Placement nameLabel = seatSlots[i].cardLabel;
                drawMesh(nameLabel.image, white, nameLabel.posX, nameLabel.posY, nameLabel.angle, 0.0f, 0.0f, 1.0f);
                Placement bagLabel = seatSlots[i].bagLabel;
                drawMesh(bagLabel.image, white, bagLabel.posX, bagLabel.posY, bagLabel.angle, 0.0f, 0.0f, 1.0f);
            }
        }
        // The dragged card goes above the piles and labels, and the dialog above everything.
        drawSelectedCard();
        drawRoundPointsIfNeeded();
    }

    /**
     * Sets the viewport on every call. The first call in a context takes 17 texture slots:
     * fourteen card sheets, the buttons, the score texture and the number buttons.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Only the first size change in each GL context loads textures and lays out the table.
        // Later calls just reset the viewport, because layout is based on the screen size read in
        // the constructor.
        if (!surfaceReady) {
            // A new context starts with every slot free.
            for (int i = 0; i < textureFree.length; i++) {
                textureFree[i] = true;
            }
            AssetManager a = activity.getAssets();
            try {
                // The ace sheet loads first because its ratio sets cardWidth and cardHeight, which
                // initLayout needs. initLayout then creates markerShape, so the remaining sheets
                // keep that size.
                aceImage = loadCardTexture(a.open("cards/ace.png"));
                initLayout();
                twoImage = loadCardTexture(a.open("cards/two.png"));
                threeImage = loadCardTexture(a.open("cards/three.png"));
                fourImage = loadCardTexture(a.open("cards/four.png"));
                fiveImage = loadCardTexture(a.open("cards/five.png"));
                sixImage = loadCardTexture(a.open("cards/six.png"));
                sevenImage = loadCardTexture(a.open("cards/seven.png"));
                eightImage = loadCardTexture(a.open("cards/eight.png"));
                nineImage = loadCardTexture(a.open("cards/nine.png"));
                tenImage = loadCardTexture(a.open("cards/ten.png"));
                jackImage = loadCardTexture(a.open("cards/jack.png"));
                queenImage = loadCardTexture(a.open("cards/queen.png"));
                kingImage = loadCardTexture(a.open("cards/king.png"));
                jokerImage = loadCardTexture(a.open("cards/joker.png"));
                // Built after initLayout, so buttonSize and sideSize are already capped.
                buttonsTexture = loadButtons(a.open("spades/buttons.png"), buttonSize, sideSize);
                scoreTexture = createScoreTexture();
                // The row's lower edge lies cardGap above one card height over tableBounds[1],
                // just clear of the one or two cards setPassCount places there.
                topButtonPos = new float[]{0.0f, buttonSize / 4.0f + (tableBounds[1] + cardHeight + cardGap)};
                bottomButtonPos = new float[]{0.0f, topButtonPos[1] + buttonSize / 2.0f};
                // The left and right buttons, each buttonSize wide, meet at x = 0 in the same row.
                leftButtonPos = new float[]{-buttonSize / 2.0f, topButtonPos[1]};
                rightButtonPos = new float[]{buttonSize / 2.0f, topButtonPos[1]};
                numberTexture = loadNumberButtons(a.open("spades/number-buttons.png"), numberButtonSize);
                // The grid centre is 2.5 button sizes above the table bottom, so the lowest row,
                // at offset -2, rests on tableBounds[1].
                numberRowPos = new float[]{0.0f, 2.5f * numberButtonSize + tableBounds[1]};
                numberRowAnchor = new float[]{numberRowPos[0] + numberButtonSize, numberRowPos[1] - numberButtonSize * 2.0f};
            } catch (IOException e) {
            }
            // Needs jokerImage, so it is created after loading.
            spareCard = new TableCard(0.0f, 0.0f, 0.0f, new Bridge.Card(3, 0), jokerImage);
            surfaceReady = true;
            // The round starts only once every texture and position above is ready. onDrawFrame
            // returns early until surfaceReady is set. Loaded again for a new context, the same
            // assets take the same slots, and the game goes on where it was.
            if (!reloading) {
                showSpinner = true;
                host.controller.startNextRound();
            }
        }
    }

    /**
     * Builds both shader programs and looks up their locations for the new context. reloading
     * records whether a surface was already prepared, so the next onSurfaceChanged reloads
     * textures without starting a new round.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context holds none of the textures, so onSurfaceChanged loads them again.
        reloading = surfaceReady;
        surfaceReady = false;
        float[] bgColor = ColorPalette.CLEAR;
        // LayoutUtils.createProgram also receives the clear colour and further numeric settings.
        // The texture shader multiplies each sampled texel by u_Color.
        texProgram = LayoutUtils.createProgram(bgColor[0], bgColor[1], bgColor[2], bgColor[3], 2884, 2929, 3042, 770, 771, "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}", "precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");
        texMatrixLoc = GLES20.glGetUniformLocation(texProgram, "u_Matrix");
        texColorLoc = GLES20.glGetUniformLocation(texProgram, "u_Color");
        texTextureLoc = GLES20.glGetUniformLocation(texProgram, "u_TextureUnit");
        texPositionLoc = GLES20.glGetAttribLocation(texProgram, "a_Position");
        texCoordLoc = GLES20.glGetAttribLocation(texProgram, "a_TextureCoordinates");
        String colorVs = "uniform mat4 u_Matrix;\n\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec4 a_Color;\n\n" +
                "varying vec4 v_Color;\n\n" +
                "void main() {\n" +
                "    v_Color = a_Color;\n" +
                "    gl_Position = u_Matrix * a_Position;\n" +
                "}";
        String colorFs = "precision mediump float;\n\n" +
                "uniform vec4 u_Color;\n\n" +
                "varying vec4 v_Color;\n\n" +
                "void main() {\n" +
                "    gl_FragColor = v_Color * u_Color;\n" +
                "}";
        // The colour shader multiplies each vertex colour by u_Color, so WHITE leaves shape
        // colours unchanged.
        colorProgram = GlUtil.createProgram(colorVs, colorFs);
        colorMatrixLoc = GLES20.glGetUniformLocation(colorProgram, "u_Matrix");
        colorColorLoc = GLES20.glGetUniformLocation(colorProgram, "u_Color");
        colorPositionLoc = GLES20.glGetAttribLocation(colorProgram, "a_Position");
        colorAttribLoc = GLES20.glGetAttribLocation(colorProgram, "a_Color");
    }

    /**
     * Decodes a 4 by 4 number sheet and builds 14 size-by-size quads, one for each button index 0
     * to 13. Quad 0 uses the second cell of the bottom row and quad 13 the first. Quads 1 to 12
     * run through the top three rows, left to right. drawButton picks the quad by index.
     */
    public final Sprite loadNumberButtons(InputStream inputStream, float size) {
        Sprite sprite = new Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        TextureLoader.closeQuietly(inputStream);
        float lo = -size / 2.0f;
        float hi = size / 2.0f;
        // 14 quads, one per cell of the 4x4 number sheet
        float[] vertices = {
                lo, lo, 0.25f, 1.0f,
                hi, lo, 0.5f, 1.0f,
                hi, hi, 0.5f, 0.75f,
                lo, lo, 0.25f, 1.0f,
                hi, hi, 0.5f, 0.75f,
                lo, hi, 0.25f, 0.75f,

                lo, lo, 0.0f, 0.25f,
                hi, lo, 0.25f, 0.25f,
                hi, hi, 0.25f, 0.0f,
                lo, lo, 0.0f, 0.25f,
                hi, hi, 0.25f, 0.0f,
                lo, hi, 0.0f, 0.0f,

                lo, lo, 0.25f, 0.25f,
                hi, lo, 0.5f, 0.25f,
                hi, hi, 0.5f, 0.0f,
                lo, lo, 0.25f, 0.25f,
                hi, hi, 0.5f, 0.0f,
                lo, hi, 0.25f, 0.0f,

                lo, lo, 0.5f, 0.25f,
                hi, lo, 0.75f, 0.25f,
                hi, hi, 0.75f, 0.0f,
                lo, lo, 0.5f, 0.25f,
                hi, hi, 0.75f, 0.0f,
                lo, hi, 0.5f, 0.0f,

                lo, lo, 0.75f, 0.25f,
                hi, lo, 1.0f, 0.25f,
                hi, hi, 1.0f, 0.0f,
                lo, lo, 0.75f, 0.25f,
                hi, hi, 1.0f, 0.0f,
                lo, hi, 0.75f, 0.0f,

                lo, lo, 0.0f, 0.5f,
                hi, lo, 0.25f, 0.5f,
                hi, hi, 0.25f, 0.25f,
                lo, lo, 0.0f, 0.5f,
                hi, hi, 0.25f, 0.25f,
                lo, hi, 0.0f, 0.25f,

                lo, lo, 0.25f, 0.5f,
                hi, lo, 0.5f, 0.5f,
                hi, hi, 0.5f, 0.25f,
                lo, lo, 0.25f, 0.5f,
                hi, hi, 0.5f, 0.25f,
                lo, hi, 0.25f, 0.25f,

                lo, lo, 0.5f, 0.5f,
                hi, lo, 0.75f, 0.5f,
                hi, hi, 0.75f, 0.25f,
                lo, lo, 0.5f, 0.5f,
                hi, hi, 0.75f, 0.25f,
                lo, hi, 0.5f, 0.25f,

                lo, lo, 0.75f, 0.5f,
                hi, lo, 1.0f, 0.5f,
                hi, hi, 1.0f, 0.25f,
                lo, lo, 0.75f, 0.5f,
                hi, hi, 1.0f, 0.25f,
                lo, hi, 0.75f, 0.25f,

                lo, lo, 0.0f, 0.75f,
                hi, lo, 0.25f, 0.75f,
                hi, hi, 0.25f, 0.5f,
                lo, lo, 0.0f, 0.75f,
                hi, hi, 0.25f, 0.5f,
                lo, hi, 0.0f, 0.5f,

                lo, lo, 0.25f, 0.75f,
                hi, lo, 0.5f, 0.75f,
                hi, hi, 0.5f, 0.5f,
                lo, lo, 0.25f, 0.75f,
                hi, hi, 0.5f, 0.5f,
                lo, hi, 0.25f, 0.5f,

                lo, lo, 0.5f, 0.75f,
                hi, lo, 0.75f, 0.75f,
                hi, hi, 0.75f, 0.5f,
                lo, lo, 0.5f, 0.75f,
                hi, hi, 0.75f, 0.5f,
                lo, hi, 0.5f, 0.5f,

                lo, lo, 0.75f, 0.75f,
                hi, lo, 1.0f, 0.75f,
                hi, hi, 1.0f, 0.5f,
                lo, lo, 0.75f, 0.75f,
                hi, hi, 1.0f, 0.5f,
                lo, hi, 0.75f, 0.5f,

                lo, lo, 0.0f, 1.0f,
                hi, lo, 0.25f, 1.0f,
                hi, hi, 0.25f, 0.75f,
                lo, lo, 0.0f, 1.0f,
                hi, hi, 0.25f, 0.75f,
                lo, hi, 0.0f, 0.75f,
        };
        // 1344 bytes: 14 quads * 24 floats * 4 bytes.
        FloatBuffer clipBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(1344), vertices);
        sprite.height = sprite.width = size * 4.0f;
        sprite.vertices = clipBuffer;
        int slot = allocTextureSlot();
        sprite.textureId = slot;
        textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
        bitmap.recycle();
        return sprite;
    }

    /**
     * Takes the lowest free slot and marks it used. Returns -1 when all 32 slots are taken.
     */
    public final int allocTextureSlot() {
        for (int slot = 0; slot < textureFree.length; slot++) {
            if (textureFree[slot]) {
                textureFree[slot] = false;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Treats the local seat's four arrays as one list, with textureCount[seat] giving their
     * lengths, and returns the entry at index. Example with counts 3, 2, 4, 1: index 6 passes 3
     * and 5 and lands in array 2 at 6 - 3 - 2 = 1. Any index past the first three arrays falls
     * into array 3.
     */
    public final Bridge.Card textureForCardAt(Bridge.Card[][][] spadesPlays22, int[][] textureCount, int index) {
        if (index < textureCount[seat][0]) {
            return spadesPlays22[seat][0][index];
        }
        if (index < textureCount[seat][0] + textureCount[seat][1]) {
            return spadesPlays22[seat][1][index - textureCount[seat][0]];
        }
        if (index < textureCount[seat][0] + textureCount[seat][1] + textureCount[seat][2]) {
            return spadesPlays22[seat][2][index - textureCount[seat][0] - textureCount[seat][1]];
        }
        return spadesPlays22[seat][3][index - textureCount[seat][0] - textureCount[seat][1] - textureCount[seat][2]];
    }

    /**
     * Ranks 2 to 14 map to their sheets, with 14 as the ace. Ranks 0, 15 and 16 all use the joker
     * sheet, and any other rank gives null.
     */
    public final Sprite textureForCard(Bridge.Card card) {
        int r = card.rank;
        if (r == 0) {
            return jokerImage;
        }
        if (r == 2) {
            return twoImage;
        }
        if (r == 3) {
            return threeImage;
        }
        if (r == 4) {
            return fourImage;
        }
        if (r == 5) {
            return fiveImage;
        }
        if (r == 6) {
            return sixImage;
        }
        if (r == 7) {
            return sevenImage;
        }
        if (r == 8) {
            return eightImage;
        }
        if (r == 9) {
            return nineImage;
        }
        if (r == 10) {
            return tenImage;
        }
        if (r == 11) {
            return jackImage;
        }
        if (r == 12) {
            return queenImage;
        }
        if (r == 13) {
            return kingImage;
        }
        if (r == 14) {
            return aceImage;
        }
        if (r == 15 || r == 16) {
            return jokerImage;
        }
        return null;
    }

    /**
     * Renders one text line, shrinks it to maxWidth by maxHeight table units if it is larger, and
     * uploads it into a new texture slot that the caller must release.
     */
    public final Sprite createTextTexture(String label, int fontColor, int backgroundColor, float maxWidth, float maxHeight, float textSize2) {
        Bitmap bitmap = GlUtil.createTextBitmap(label, textSize2, fontColor, backgroundColor, Bitmap.Config.ARGB_8888, screenWidth);
        if (bitmap.getWidth() > screenWidth * maxWidth / 2.0f || bitmap.getHeight() > screenWidth * maxHeight / 2.0f) {
            float scaleX = LayoutUtils.fitWidth(maxWidth, screenWidth, 2.0f, bitmap.getWidth());
            float scale = LayoutUtils.fitHeight(maxHeight, screenWidth, 2.0f, bitmap.getHeight(), scaleX);
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale), true);
        }
        Sprite m = new Sprite();
        GlUtil.fitSprite(m, bitmap, screenWidth, screenWidth);
        int slot = allocTextureSlot();
        m.textureId = slot;
        textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
        return m;
    }

    /**
     * Returns the first number button whose box contains the point, checking only indices up to
     * numberButtonCount, or -1 if none does. The boxes match the drawButton offsets: hitDistanceA
     * is paired with buttons drawn right of or above numberRowPos, and hitDistanceB with those
     * left of or below it.
     */
    public int hitNumberButton(float tx, float ty) {
        if (numberButtonCount >= 0) {
            if (LayoutUtils.hitDistanceA(numberButtonSize, 1.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && LayoutUtils.hitDistanceA(numberButtonSize, 2.0f, numberRowPos[1], ty) < numberButtonSize / 2.0f) {
                return 0;
            }
        }
        if (numberButtonCount >= 1) {
            if (LayoutUtils.hitDistanceB(numberButtonSize, 1.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - (numberRowPos[1] + numberButtonSize)) < numberButtonSize / 2.0f) {
                return 1;
            }
        }
        if (numberButtonCount >= 2) {
            if (LayoutUtils.hitDistanceB(numberButtonSize, 0.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - (numberRowPos[1] + numberButtonSize)) < numberButtonSize / 2.0f) {
                return 2;
            }
        }
        if (numberButtonCount >= 3) {
            if (LayoutUtils.hitDistanceA(numberButtonSize, 0.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - (numberRowPos[1] + numberButtonSize)) < numberButtonSize / 2.0f) {
                return 3;
            }
        }
        if (numberButtonCount >= 4) {
            if (LayoutUtils.hitDistanceA(numberButtonSize, 1.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - (numberRowPos[1] + numberButtonSize)) < numberButtonSize / 2.0f) {
                return 4;
            }
        }
        if (numberButtonCount >= 5) {
            if (LayoutUtils.hitDistanceB(numberButtonSize, 1.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - numberRowPos[1]) < numberButtonSize / 2.0f) {
                return 5;
            }
        }
        if (numberButtonCount >= 6) {
            if (LayoutUtils.hitDistanceB(numberButtonSize, 0.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - numberRowPos[1]) < numberButtonSize / 2.0f) {
                return 6;
            }
        }
        if (numberButtonCount >= 7) {
            if (LayoutUtils.hitDistanceA(numberButtonSize, 0.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - numberRowPos[1]) < numberButtonSize / 2.0f) {
                return 7;
            }
        }
        if (numberButtonCount >= 8) {
            if (LayoutUtils.hitDistanceA(numberButtonSize, 1.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - numberRowPos[1]) < numberButtonSize / 2.0f) {
                return 8;
            }
        }
        if (numberButtonCount >= 9) {
            if (LayoutUtils.hitDistanceB(numberButtonSize, 1.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - (numberRowPos[1] - numberButtonSize)) < numberButtonSize / 2.0f) {
                return 9;
            }
        }
        if (numberButtonCount >= 10) {
            if (LayoutUtils.hitDistanceB(numberButtonSize, 0.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - (numberRowPos[1] - numberButtonSize)) < numberButtonSize / 2.0f) {
                return 10;
            }
        }
        if (numberButtonCount >= 11) {
            if (LayoutUtils.hitDistanceA(numberButtonSize, 0.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - (numberRowPos[1] - numberButtonSize)) < numberButtonSize / 2.0f) {
                return 11;
            }
        }
        if (numberButtonCount >= 12) {
            if (LayoutUtils.hitDistanceA(numberButtonSize, 1.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && Math.abs(ty - (numberRowPos[1] - numberButtonSize)) < numberButtonSize / 2.0f) {
                return 12;
            }
        }
        if (numberButtonCount >= 13 && LayoutUtils.hitDistanceB(numberButtonSize, 1.5f, numberRowPos[0], tx) < numberButtonSize / 2.0f && LayoutUtils.hitDistanceB(numberButtonSize, 2.0f, numberRowPos[1], ty) < numberButtonSize / 2.0f) {
            return 13;
        }
        return -1;
    }

    /**
     * Searches the hand from the top-most card down, skipping cards not in a non-null legalCards.
     * A hit returns null if the card just above also covers the point. That card must already have
     * been skipped, so the touch landed on a card outside legalCards. The boxes ignore rotation,
     * which suits the unrotated hand.
     */
    public TableCard findCardInHand(float x, float y) {
        for (int i = cardPiles.get(0).size() - 1; i >= 0; i--) {
            if (legalCards == null || containsCard(legalCards, cardPiles.get(0).get(i).card)) {
                if (Math.abs(x - cardPiles.get(0).get(i).posX) <= cardWidth / 2.0f && Math.abs(y - cardPiles.get(0).get(i).posY) <= cardHeight / 2.0f) {
                    if (i != cardPiles.get(0).size() - 1 && Math.abs(x - cardPiles.get(0).get(i + 1).posX) <= cardWidth / 2.0f && Math.abs(y - cardPiles.get(0).get(i + 1).posY) <= cardHeight / 2.0f) {
                        return null;
                    }
                    return cardPiles.get(0).get(i);
                }
            }
        }
        return null;
    }

    /**
     * Checks the middle cards first, in list order, then the hand from the top-most card down,
     * ignoring legalCards. Returns null when nothing lies under the point.
     */
    public TableCard findCardOnTable(float x, float y) {
        TableCard selectedTrickCard = null;
        if (playedCards != null) {
            for (int i = 0; i < playedCards.size(); i++) {
                if (Math.abs(x - playedCards.get(i).posX) <= cardWidth / 2.0f && Math.abs(y - playedCards.get(i).posY) <= cardHeight / 2.0f) {
                    selectedTrickCard = playedCards.get(i);
                    break;
                }
            }
        }
        if (selectedTrickCard != null) {
            return selectedTrickCard;
        }
        for (int i = cardPiles.get(0).size() - 1; i >= 0; i--) {
            if (Math.abs(x - cardPiles.get(0).get(i).posX) <= cardWidth / 2.0f && Math.abs(y - cardPiles.get(0).get(i).posY) <= cardHeight / 2.0f) {
                return cardPiles.get(0).get(i);
            }
        }
        return null;
    }

    /**
     * Spacing between the stacked cards when the gaps around the selected card are fixed.
     */
    public final float computeStackSpacing(float selectedGap, float neighborGap, float span, int count, int selectedIndex) {
        // Selection last: the neighbour gap comes off the span and n - 2 steps share the rest.
        // Selection first or second-last: one selected gap and one neighbour gap come off, leaving
        // n - 3 steps. Otherwise one selected gap and two neighbour gaps come off, leaving n - 4
        // steps. Counts of 2, 3 and 4 return 0 instead of dividing by zero. Example: span 1.8,
        // gaps 0.3, 6 cards, middle selection: (1.8 - 0.3 - 0.6) / 2 = 0.45.
        float remaining;
        int slots;
        if (selectedIndex == count - 1) {
            if (count == 2) {
                return 0.0f;
            }
            remaining = span - neighborGap;
            slots = count - 2;
        } else {
            int reserved;
            float rest;
            if (selectedIndex != count - 2 && selectedIndex != 0) {
                reserved = 4;
                if (count == 4) {
                    return 0.0f;
                }
                rest = span - selectedGap;
                neighborGap *= 2.0f;
            } else {
                reserved = 3;
                if (count == 3) {
                    return 0.0f;
                }
                rest = span - selectedGap;
            }
            remaining = rest - neighborGap;
            slots = count - reserved;
        }
        return remaining / slots;
    }

    /**
     * Labels and background rectangle for one table side, filled in by showRoundDialog.
     */
    public static class SeatSlot {
        public Placement cardLabel;
        public Placement bidLabel;
        public Placement bagLabel;
        public DrawCall seatShape;

        public SeatSlot(int index) {
        }
    }

    /**
     * A sprite together with the centre position and the angle, in degrees, at which it is drawn.
     */
    public static class Placement {
        public float posX;
        public float posY;
        public float angle;
        public Sprite image;

        public Placement(float pX, float pY, float pA, Sprite pI) {
            posX = pX;
            posY = pY;
            angle = pA;
            image = pI;
        }
    }

    /**
     * A card on the table. The animations rewrite posX, posY and angle as they draw, so these hold
     * where the card was last placed; card gives the suit and rank, and mesh the sheet to draw.
     */
    public static class TableCard {
        public float posX;
        public float posY;
        public float angle;
        public Bridge.Card card;
        public Sprite mesh;

        public TableCard(float pX, float pY, float pA, Bridge.Card c, Sprite m) {
            posX = pX;
            posY = pY;
            angle = pA;
            card = c;
            mesh = m;
        }
    }

    /**
     * Ascending by Card.order. sortHandLayout and selectCard both sort with it, so the positions
     * each of them builds line up with the same card order.
     */
    public static Comparator<TableCard> cardOrder = new Comparator<TableCard>() {
        @Override
        public int compare(TableCard lhs, TableCard rhs) {
            return lhs.card.order - rhs.card.order;
        }
    };
}
