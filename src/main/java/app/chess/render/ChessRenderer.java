/*
 * Draws a two-player chess game with OpenGL ES 2.0. onSurfaceCreated builds one textured shader
 * program and one vertex-coloured program. onSurfaceChanged loads the board, piece, name and
 * undo-button textures into numbered texture slots. onDrawFrame paints a waiting spinner and the
 * undo button every frame, and once ready is set it also paints the board, markers, pieces and
 * captured rows. Other code drives the renderer through its public fields and methods:
 * setSelection, updateHighlight and updateHintMarker rebuild the markers, and a move is shown by
 * filling animatingSprites or fadingSprites and setting moveStartTime and pendingMove. When an
 * animation ends, onDrawFrame updates the piece lists and posts the next step to the game
 * controller's handler.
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

/**
 * 棋盘的 GLES 渲染器：绘制棋盘、棋子、吃子区、玩家名、撤销按钮与等待动画，
 * 并播放棋子的移动动画。
 */
public class ChessRenderer implements GLSurfaceView.Renderer {
    /**
     * Read in the constructor for the application's screen size, and in onSurfaceChanged for the
     * asset manager.
     */
    public Activity activity;

    public Sprite boardSprite;
    /**
     * Sprites moving for the move in pendingMove. onDrawFrame skips them in the pass for still
     * pieces and draws them at interpolated positions instead. When the animation ends, the first
     * entry is taken as the moving piece for capture and promotion, and then the list is cleared.
     */
    public List<Sprite> animatingSprites = new ArrayList<>();
    /**
     * A second group of moving sprites, timed from the same moveStartTime. When they finish, the
     * list is cleared, the undo button is dimmed and a ResumeTask is posted instead of a
     * GameEndTask.
     */
    public List<Sprite> fadingSprites = new ArrayList<>();

    /**
     * Board pieces. They are found by square through BoardGeometry.toSquare. The list that a
     * moving piece belongs to decides which list its capture is taken from and which captured row
     * the captured piece joins.
     */
    public List<Sprite> whitePieces = new ArrayList<>();
    /**
     * Row of captured sprites starting at BoardGeometry.cornerLow. addBlackCapture and
     * removeBlackCapture replace this list with newly positioned sprites, so a reference held into
     * the old list no longer reflects what is drawn.
     */
    public List<Sprite> blackCaptured = new ArrayList<>();
    /**
     * Pieces drawn with a capture marker beneath them, after the still pieces. setSelection
     * empties this list.
     */
    public List<Sprite> highlightedSprites = new ArrayList<>();
    public List<Sprite> blackPieces = new ArrayList<>();
    /**
     * Row of captured sprites starting at BoardGeometry.cornerHigh. It is rebuilt the same way as
     * blackCaptured.
     */
    public List<Sprite> whiteCaptured = new ArrayList<>();

    /**
     * Name labels and king icons, created in onSurfaceChanged and drawn only once ready is true.
     */
    public Sprite topLabel;
    public Sprite topCapture;
    public Sprite bottomLabel;
    public Sprite bottomCapture;

    /**
     * Drawn on every frame, before the ready check, with its colour set to ColorPalette.DIM after
     * loading and after each undo effect.
     */
    public Sprite undoButton;

    /**
     * Shared piece meshes. Sprites are classified by comparing references against these fields
     * (pieceTypeOf, removeWhiteCapture and removeBlackCapture), which is why a reload puts the old
     * objects back instead of keeping new ones.
     */
    public static gl.Sprite whiteRook;
    public static gl.Sprite whiteKnight;
    public static gl.Sprite whiteBishop;
    public static gl.Sprite whiteQueen;
    public static gl.Sprite whiteKing;
    public static gl.Sprite whitePawn;
    public static gl.Sprite blackRook;
    public static gl.Sprite blackKnight;
    public static gl.Sprite blackBishop;
    public static gl.Sprite blackQueen;
    public static gl.Sprite blackKing;
    public static gl.Sprite blackPawn;

    /**
     * Free flag for each of the 32 texture slots. All flags are set true at the start of each load
     * in onSurfaceChanged, and findFreeSlot hands the slots out first-fit.
     */
    public boolean[] slotFree = new boolean[32];
    /**
     * GL texture name for each slot. gl.Sprite.textureId holds the slot index, not the GL name,
     * and drawSprite resolves it here. A reload that refills the same slots therefore makes older
     * gl.Sprite objects draw the new textures.
     */
    public int[] textureIds = new int[32];

    // 棋子网格的基础尺寸
    private static final float PIECE_NORMALIZED_SIZE = 0.25f;
    /**
     * Side of one square in board units: the board spans 2 units across 8 squares, so 2 / 8 =
     * 0.25. It sizes the undo button, places the spinner and the flash bar in the corners, and
     * sets the flash bar's width.
     */
    public float pieceSize = 0.25f;

    public final float[] identityMatrix = new float[16];
    /**
     * Scratch transform, overwritten by each draw with projection × translation (× scale). It
     * holds only the transform of the draw in progress.
     */
    public final float[] modelMatrix = new float[16];
    /**
     * Set in the constructor: x runs from -1 to 1 and y from -aspectHeight to aspectHeight, with
     * positive y upward. A unit therefore covers the same number of pixels on both axes.
     */
    public final float[] projectionMatrix = new float[16];

    public GameSurfaceController host;
    public String[] playerNames;
    /**
     * Compared only with 0 and 1. It picks the board image, flips square lookups through
     * BoardGeometry, and decides the direction of the off-square capture and which promotion
     * texture set is used.
     */
    public int playerSide;
    /**
     * Screen width in pixels from ThisApp.screenSize; text bitmaps are limited against it.
     */
    public int boardSize;
    public int screenHeight;

    /**
     * ARGB clear colour, turned into RGBA floats for the program setup in onSurfaceCreated.
     */
    public int backgroundColor = 0xff11887b;

    /**
     * Program handles and shader variable locations, fetched again in every onSurfaceCreated. The
     * names looked up there must match the names in the shader strings below.
     */
    public int textureProgram;
    public int colorProgram;
    public int textureUnitLocation;
    public int colorPositionLocation;
    public int texCoordLocation;
    public int colorMatrixLocation;
    public int colorColorLocation;
    public int colorAttribColorLocation;
    public int textureMatrixLocation;
    public int textureColorLocation;
    public int texPositionLocation;

    /**
     * Start time, from System.currentTimeMillis(), shared by the animatingSprites and
     * fadingSprites passes.
     */
    public long moveStartTime;

    /**
     * While true, onDrawFrame draws the spinner ring around spinnerOrigin.
     */
    public boolean spinning = true;

    /**
     * Start of the undo flash bar. After 1200 ms, onDrawFrame ends the effect and sends the
     * message to the game.
     */
    public long effectStartTime;

    /**
     * Encoded move. The low 6 bits hold the destination square and the next 6 bits the origin
     * square. Bits 0xC000 hold a kind: 0x4000 swaps the piece's texture (promotion), 0x8000 takes
     * the captured piece from 8 squares away, and 0xC000 highlights origin and origin ± 2. The
     * value 0 clears the highlight.
     */
    public int pendingMove = 0;
    /**
     * Length in milliseconds of both move animations; the eased progress is compared against it.
     */
    public long animDuration = 500L;
    /**
     * Square centres filled by setSelection. onDrawFrame draws one target marker at each.
     */
    public List<float[]> targetPositions = new ArrayList<>();

    /**
     * Index passed to GlUtil.createLegalMoveBatch; -1 means nothing is selected, and then no hint
     * marker is built.
     */
    public int selectedIndex = -1;

    /**
     * These three meshes are built once and drawn translated to a square centre or a piece
     * position.
     */
    public DrawBatch targetMarkers = GlUtil.createTargetBatch();
    public DrawBatch selectedPiece = GlUtil.createSelectionBatch();
    public DrawBatch captureMarkers = GlUtil.createHoverBatch();
    /**
     * Both are built in board coordinates and drawn with the projection alone; null means the
     * marker is not drawn.
     */
    public DrawBatch moveHighlight;
    public DrawBatch hintMarker;

    public List<Integer> hintMoves = new ArrayList<>();

    /**
     * Cleared by onSurfaceCreated and set by onSurfaceChanged after a load attempt. While it is
     * false, onDrawFrame returns after the undo button.
     */
    public boolean ready = false;
    /** The textures are loaded again for a new GL context, with the game already under way. */
    public boolean reloading;

    /**
     * Centre of the selected square in board units, or null when nothing is selected.
     */
    public float[] selectedPos;
    /**
     * Outer radius of the spinner, half a square. The inner edge is at 0.85 × 0.125 = 0.10625.
     */
    public float ringRadius = 0.125f;

    /**
     * Spinner centre, set in onSurfaceChanged at the top-left corner. GLSurfaceView calls
     * onSurfaceChanged before the first onDrawFrame, so it is set before the spinner reads it.
     */
    public float[] spinnerOrigin;

    /**
     * Lower-left corner of the undo button area, where the flash bar starts.
     */
    public float[] flashBounds;

    /**
     * Half the visible height in board units, screenHeight / boardSize; for example 1920 / 1080 =
     * 1.778.
     */
    public float aspectHeight = 1.0f;

    public boolean undoAnimating = false;

    /**
     * Transforms each position by u_Matrix and passes the texture coordinates through unchanged.
     */
    private static final String TEXTURE_VERTEX_SHADER = "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}";

    /**
     * Multiplies each texel by u_Color, so a sprite's colour array tints or dims its texture and
     * its alpha fades it.
     */
    private static final String TEXTURE_FRAGMENT_SHADER = "precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}";

    /**
     * Passes each vertex's colour on, so the marker batches and the spinner can carry their own
     * colours.
     */
    private static final String COLOR_VERTEX_SHADER = "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;\nattribute vec4 a_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    v_Color = a_Color;\n    gl_Position = u_Matrix * a_Position;\n}";

    /**
     * Vertex colour times u_Color. Every shown draw passes white, which leaves the vertex colours
     * unchanged.
     */
    private static final String COLOR_FRAGMENT_SHADER = "precision mediump float;\n\nuniform vec4 u_Color;\n\nvarying vec4 v_Color;\n\nvoid main() {\n    gl_FragColor = v_Color * u_Color;\n}";

    /**
     * Only stores its inputs and builds the projection; all GL work waits for onSurfaceCreated.
     */
    public ChessRenderer(Activity activity, GameSurfaceController host,
                         String[] names, int side) {

        this.activity = activity;
        this.host = host;
        this.playerNames = names;
        this.playerSide = side;

        // Read as {width, height}. For example, 1080 × 1920 gives a ratio of 1.778, so the visible
        // y range is ±1.778 while x stays at ±1.
        int[] dims = ((ThisApp) activity.getApplicationContext()).screenSize;

        boardSize = dims[0];
        screenHeight = dims[1];

        float ratio = (float) screenHeight / boardSize;

        aspectHeight = ratio;

        Matrix.orthoM(projectionMatrix, 0,
                -1f, 1f,
                -ratio, ratio,
                -1f, 1f);

        Matrix.setIdentityM(identityMatrix, 0);

    }

    /**
     * Sorts by descending zOrder, so a captured row runs queen (10), rook (5), bishop (4), knight
     * (3), pawn (1), then anything at -1, such as a king. Collections.sort is stable, so equal
     * pieces keep the order in which they were added.
     */
    public static Comparator<Sprite> spriteOrder = new Comparator<Sprite>() {
        @Override
        public int compare(Sprite a, Sprite b) {
            return b.zOrder - a.zOrder;
        }
    };

    /**
     * 返回棋子纹理的排序权重（兵 1、马 3、象 4、车 5、后 10），其他纹理返回 -1。
     */
    public static int pieceTypeOf(gl.Sprite sprite) {

        // Compares references, not images: a gl.Sprite counts only if it is the same object held
        // in one of these static fields.
        if (sprite == blackPawn || sprite == whitePawn) return 1;
        if (sprite == whiteKnight || sprite == blackKnight) return 3;
        if (sprite == whiteBishop || sprite == blackBishop) return 4;
        if (sprite == whiteRook || sprite == blackRook) return 5;
        if (sprite == whiteQueen || sprite == blackQueen) return 10;
        return -1;

    }

    /**
     * 将棋子加入 whiteCaptured 吃子区，按排序权重排序后重新排成一行。
     *
     * @param sprite new captured piece to add
     */
    public void addWhiteCapture(Sprite sprite) {

        // The given sprite must be non-null, because the rebuild loop reads its mesh.
        whiteCaptured.add(sprite);

        Collections.sort(whiteCaptured, spriteOrder);

        // Every entry is rebuilt as a new Sprite. Each new sprite takes its zOrder from
        // pieceTypeOf and resets its colour to white, dropping any state the old sprite carried.
        List<Sprite> rebuilt = new ArrayList<>();

        // One scale array is shared by every sprite in the row; nothing in the shown code writes
        // into scale arrays.
        float[] scale = new float[]{0.6f, 0.6f};

        // The cursor starts at the row's corner and moves along x. Each piece's centre comes from
        // the cursor and the asset width at scale 0.6, and LayoutUtils.advance then moves the
        // cursor on, with 0.01 as its spacing argument.
        float cursorX = BoardGeometry.cornerHigh[0];
        float rowY = BoardGeometry.cornerHigh[1];

        for (Sprite s : whiteCaptured) {

            gl.Sprite asset = s.sprite;

            float cx = LayoutUtils.placeAfter(asset.width, 2, 0.6f, cursorX);

            s = new Sprite(asset,
                    new float[]{cx, rowY},
                    scale);

            rebuilt.add(s);
            cursorX = LayoutUtils.advance(asset.width, 2, 0.6f, 0.01f, cx);

        }

        // The whole list is replaced, not edited in place.
        whiteCaptured = rebuilt;

    }

    /**
     * 将棋子加入 blackCaptured 吃子区，按排序权重排序后重新排成一行。
     *
     * @param sprite new captured piece to add
     */
    public void addBlackCapture(Sprite sprite) {

        // Same steps as addWhiteCapture, but the row starts at BoardGeometry.cornerLow.
        blackCaptured.add(sprite);

        Collections.sort(blackCaptured, spriteOrder);

        List<Sprite> rebuilt = new ArrayList<>();

        float[] scale = new float[]{0.6f, 0.6f};

        float cursorX = BoardGeometry.cornerLow[0];
        float rowY = BoardGeometry.cornerLow[1];

        for (Sprite s : blackCaptured) {

            gl.Sprite asset = s.sprite;

            float cx = LayoutUtils.placeAfter(asset.width, 2, 0.6f, cursorX);

            s = new Sprite(asset,
                    new float[]{cx, rowY},
                    scale);

            rebuilt.add(s);
            cursorX = LayoutUtils.advance(asset.width, 2, 0.6f, 0.01f, cx);

        }

        // The whole list is replaced, not edited in place.
        blackCaptured = rebuilt;

    }

    /**
     * 判断棋盘上的所有棋子精灵是否都已结束移动。
     */
    public boolean isIdle() {

        // Checks only the animating flags of pieces on the board. The fading pass never clears
        // these flags.
        for (Sprite sprite : whitePieces) {
            if (sprite.animating) return false;
        }

        for (Sprite sprite : blackPieces) {
            if (sprite.animating) return false;
        }

        return true;

    }

    /**
     * 从输入流解码棋子图像，生成按 widthRatio/heightRatio 缩放、
     * 纵向偏移 offsetY 的居中四边形网格，并上传纹理。
     */
    public final gl.Sprite loadPieceTexture(InputStream input,
                                            float widthRatio, float heightRatio, float offsetY) {

        gl.Sprite item = new gl.Sprite();

        BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        // Keeps the image's own pixel size instead of scaling it for screen density, so the
        // aspect-ratio test below sees the real dimensions.
        loadOptions.inScaled = false;

        Bitmap asset = BitmapFactory.decodeStream(input, null, loadOptions);

        // The longer side gets its size from the integer quotient of the two pixel dimensions. For
        // a 120 × 200 image the else branch runs: 200 / 120 = 1, so a pawn (0.43, 0.68) gets width
        // 0.1075 and height 0.17.
        float spriteWidth;
        float spriteHeight;

        // 宽高比取整数商
        if (asset.getWidth() > asset.getHeight()) {
            spriteHeight = heightRatio * PIECE_NORMALIZED_SIZE;
            spriteWidth = asset.getWidth() / asset.getHeight() * PIECE_NORMALIZED_SIZE * widthRatio;
        } else {
            spriteWidth = widthRatio * PIECE_NORMALIZED_SIZE;
            spriteHeight = heightRatio * (asset.getHeight() / asset.getWidth() * PIECE_NORMALIZED_SIZE);
        }

        // Two triangles with x, y, u, v per vertex. v is 1 at the bottom edge because bitmap rows
        // run from the top down. offsetY shifts the whole quad vertically off the square's centre.
        float[] vertexData = {
                -spriteWidth / 2, -spriteHeight / 2 + offsetY, 0, 1,
                spriteWidth / 2, -spriteHeight / 2 + offsetY, 1, 1,
                spriteWidth / 2, spriteHeight / 2 + offsetY, 1, 0,
                -spriteWidth / 2, -spriteHeight / 2 + offsetY, 0, 1,
                spriteWidth / 2, spriteHeight / 2 + offsetY, 1, 0,
                -spriteWidth / 2, spriteHeight / 2 + offsetY, 0, 0
        };

        // 6 vertices × 4 floats × 4 bytes = 96 bytes.
        FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), vertexData);

        item.width = spriteWidth;
        item.height = spriteHeight;
        item.vertices = vertexBuffer;

        // Needs a free slot; the slot table is reset only at the start of a load in
        // onSurfaceChanged.
        int slot = findFreeSlot();

        item.textureId = slot;
        textureIds[slot] = TextureLoader.loadTexture(asset, slot);
        // The bitmap is recycled once TextureLoader.loadTexture has used it.
        asset.recycle();

        return item;

    }

    private gl.Sprite loadPieceAsset(AssetManager assets, String path,
                                     float widthRatio, float heightRatio, float offsetY) throws IOException {
        // The stream is closed even when decoding or uploading throws.
        InputStream in = assets.open(path);
        try {
            return loadPieceTexture(in, widthRatio, heightRatio, offsetY);
        } finally {
            in.close();
        }
    }

    /** 加载棋盘图像并作为覆盖 [-1,1] 的 Sprite 返回。 */
    public final gl.Sprite loadBoardTexture(InputStream input) {

        gl.Sprite item = new gl.Sprite();

        BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        loadOptions.inScaled = false;

        Bitmap asset = BitmapFactory.decodeStream(input, null, loadOptions);

        // Covers -1 to 1 on both axes, which on this projection is a square as wide as the screen
        // and centred vertically. Width and height are not set on this mesh.
        float[] vertexData = {
                -1f, -1f, 0, 1,
                1f, -1f, 1, 1,
                1f, 1f, 1, 0,
                -1f, -1f, 0, 1,
                1f, 1f, 1, 0,
                -1f, 1f, 0, 0
        };

        FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), vertexData);

        item.vertices = vertexBuffer;

        int slot = findFreeSlot();

        item.textureId = slot;
        textureIds[slot] = TextureLoader.loadTexture(asset, slot);
        asset.recycle();

        return item;

    }

    /**
     * 加载撤销按钮图像，生成边长为 pieceSize 的正方形网格并上传纹理。
     */
    public final gl.Sprite loadUndoTexture(InputStream input) {

        gl.Sprite item = new gl.Sprite();

        BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        loadOptions.inScaled = false;

        Bitmap asset = BitmapFactory.decodeStream(input, null, loadOptions);

        float[] vertexData = {
                -pieceSize / 2, -pieceSize / 2, 0, 1,
                pieceSize / 2, -pieceSize / 2, 1, 1,
                pieceSize / 2, pieceSize / 2, 1, 0,
                -pieceSize / 2, -pieceSize / 2, 0, 1,
                pieceSize / 2, pieceSize / 2, 1, 0,
                -pieceSize / 2, pieceSize / 2, 0, 0
        };

        // vertexData.length × 4 = 96 bytes, the same size as the piece and board meshes.
        FloatBuffer vertexBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(vertexData.length * 4), vertexData);

        item.width = pieceSize;
        item.height = pieceSize;
        item.vertices = vertexBuffer;

        int slot = findFreeSlot();

        item.textureId = slot;
        textureIds[slot] = TextureLoader.loadTexture(asset, slot);
        asset.recycle();

        return item;

    }

    /** 占用并返回一个空闲的纹理槽位，没有空位时返回 -1。 */
    public final int findFreeSlot() {

        // First-fit over the slots. Because onSurfaceChanged loads the assets in a fixed order
        // after resetting every slot, each asset lands in the same slot on every load: board 0,
        // pieces 1 to 12, the two names 13 and 14, undo 15.
        for (int i = 0; i < slotFree.length; i++) {

            if (slotFree[i]) {

                slotFree[i] = false;

                return i;

            }

        }

        // -1 is returned when all 32 slots are taken.
        return -1;

    }

    /**
     * 返回棋子代码对应的棋子纹理，未知代码返回 null。
     */
    public final gl.Sprite textureForCode(int code) {

        // Codes 1 to 6 are the white pawn, knight, bishop, rook, queen and king; codes 9 to 14 are
        // the same black pieces, each 8 higher.
        switch (code) {
            case 1:
                return whitePawn;
            case 9:
                return blackPawn;
            case 2:
                return whiteKnight;
            case 10:
                return blackKnight;
            case 3:
                return whiteBishop;
            case 11:
                return blackBishop;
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
        }
        return null;

    }

    /** 位于 positionIndex 格上的黑子精灵，若没有则返回 null。 */
    public final Sprite findBlackAt(int positionIndex) {

        // Linear scan. The first piece whose position converts to the square wins. A piece in
        // mid-move matches only if its current position converts to that square.
        for (Sprite sprite : blackPieces) {

            if (BoardGeometry.toSquare(sprite.position, playerSide) == positionIndex) return sprite;

        }

        return null;

    }

    /** 位于 positionIndex 格上的白子精灵，若没有则返回 null。 */
    public final Sprite findWhiteAt(int positionIndex) {

        for (Sprite sprite : whitePieces) {

            if (BoardGeometry.toSquare(sprite.position, playerSide) == positionIndex) return sprite;

        }

        return null;

    }

    /**
     * 将文本渲染为位图纹理；位图超出 maxWidthRatio/maxHeightRatio 限定的尺寸时
     * 按比例缩小。letterHeight 为字号。
     */
    public final gl.Sprite loadTextTexture(String text,
                                           int textAlign, int verticalAlign,
                                           float maxWidthRatio, float maxHeightRatio,
                                           float letterHeight) {

        // The bitmap is made at letterHeight size against the screen width.
        Bitmap asset = GlUtil.createTextBitmap(text, letterHeight, textAlign, verticalAlign,
                Bitmap.Config.ARGB_8888, boardSize);

        // Board units convert to pixels as boardSize / 2 per unit. With boardSize 1080, a
        // maxWidthRatio of 1 allows 540 px and a maxHeightRatio of 0.18 allows 97.2 px. Exceeding
        // either limit triggers scaling.
        if (asset.getWidth() > boardSize * maxWidthRatio / 2 || asset.getHeight() > boardSize * maxHeightRatio / 2) {
            // fitWidth gives a factor, and fitHeight receives that factor so the result can also
            // account for the height. The bitmap is then divided by it on both axes, which keeps
            // its shape.
            float factor = LayoutUtils.fitWidth(maxWidthRatio, boardSize, 2, asset.getWidth());
            factor = LayoutUtils.fitHeight(maxHeightRatio, boardSize, 2, asset.getHeight(), factor);
            asset = Bitmap.createScaledBitmap(asset, (int) (asset.getWidth() / factor), (int) (asset.getHeight() / factor), true);
        }

        gl.Sprite item = new gl.Sprite();

        // GlUtil.fitSprite builds the mesh for this bitmap, measured against the screen width on
        // both axes.
        GlUtil.fitSprite(item, asset, boardSize, boardSize);

        int slot = findFreeSlot();

        item.textureId = slot;
        textureIds[slot] = TextureLoader.loadTexture(asset, slot);

        return item;

    }

    /**
     * 用纹理程序在精灵的位置与缩放处绘制其网格。
     */
    public final void drawSprite(Sprite sprite) {

        // The mesh and texture slot come from the shared gl.Sprite. Position, scale and colour
        // come from this instance.
        gl.Sprite payload = sprite.sprite;

        FloatBuffer vertexBuffer = payload.vertices;
        int slot = payload.textureId;

        GLES20.glUseProgram(textureProgram);

        // modelMatrix = projection × translate(position) × scale; the mesh itself stays centred on
        // its origin.
        Matrix.translateM(modelMatrix, 0, projectionMatrix, 0, sprite.position[0], sprite.position[1], 0);
        Matrix.scaleM(modelMatrix, 0, sprite.scale[0], sprite.scale[1], 1);

        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, modelMatrix, 0);

        GlUtil.bindVertexAttributes(vertexBuffer, texPositionLocation, texCoordLocation);

        // The slot is looked up in textureIds here, so a stale GL name in that table would draw a
        // wrong or empty texture.
        TextureLoader.bindTexture(textureUnitLocation, textureIds, slot);

        // The sprite's colour multiplies the texture in the fragment shader; DIM on the undo
        // button darkens it.
        GLES20.glUniform4fv(textureColorLocation, 1, sprite.color, 0);

        // Six vertices, the two triangles every mesh in this file is built from.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

    }

    /**
     * 从 whiteCaptured 中移除一个使用该代码纹理的精灵，并重新排列其余精灵。
     *
     * @param code 要移除的棋子代码
     */
    public void removeWhiteCapture(int code) {

        // Finds the first captured sprite whose mesh is the same object that textureForCode
        // returns, so this works only with the current static meshes.
        gl.Sprite key = textureForCode(code);
        Sprite removed = null;

        for (Sprite spr : whiteCaptured) {
            if (spr.sprite == key) {
                removed = spr;
                break;
            }
        }

        // When no sprite matches, removed stays null and ArrayList.remove(null) returns false
        // without changing the list.
        whiteCaptured.remove(removed);

        // No re-sort is needed, because removing an entry keeps the rest in their sorted order.
        // The row is laid out again from its corner.
        List<Sprite> rebuilt = new ArrayList<>();

        float[] size = new float[]{0.6f, 0.6f};

        float startX = BoardGeometry.cornerHigh[0];
        float startY = BoardGeometry.cornerHigh[1];

        float px = startX;

        for (Sprite spr : whiteCaptured) {

            gl.Sprite gSpr = spr.sprite;

            px = LayoutUtils.placeAfter(gSpr.width, 2, 0.6f, px);

            Sprite s = new Sprite(gSpr,
                    new float[]{px, startY},
                    size);

            rebuilt.add(s);

            px = LayoutUtils.advance(gSpr.width, 2, 0.6f, 0.01f, px);

        }

        whiteCaptured = rebuilt;

    }

    /**
     * 从 blackCaptured 中移除一个使用该代码纹理的精灵，并重新排列其余精灵。
     *
     * @param code 要移除的棋子代码
     */
    public void removeBlackCapture(int code) {

        // Mirror of removeWhiteCapture for blackCaptured, laid out from BoardGeometry.cornerLow.
        gl.Sprite key = textureForCode(code);
        Sprite removed = null;

        for (Sprite spr : blackCaptured) {
            if (spr.sprite == key) {
                removed = spr;
                break;
            }
        }

        blackCaptured.remove(removed);

        List<Sprite> rebuilt = new ArrayList<>();

        float[] size = new float[]{0.6f, 0.6f};

        float startX = BoardGeometry.cornerLow[0];
        float startY = BoardGeometry.cornerLow[1];

        float px = startX;

        for (Sprite spr : blackCaptured) {

            gl.Sprite gSpr = spr.sprite;

            px = LayoutUtils.placeAfter(gSpr.width, 2, 0.6f, px);

            Sprite s = new Sprite(gSpr,
                    new float[]{px, startY},
                    size);

            rebuilt.add(s);

            px = LayoutUtils.advance(gSpr.width, 2, 0.6f, 0.01f, px);

        }

        blackCaptured = rebuilt;

    }

    @Override
    public void onDrawFrame(GL10 unused) {

        // Draw order: spinner, undo button and flash bar, then (once ready) board, labels,
        // selection and target markers, last-move and hint markers, still pieces, marked pieces,
        // moving pieces, and the captured rows last.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // One timestamp for the spinner and the undo flash. The move passes read the clock again.
        long now = System.currentTimeMillis();

        /*
         * -----------------------------------------
         * spinner ring
         * -----------------------------------------
         */
        if (spinning) {

            // Drawn with the colour program, translated to the top-left corner.
            GLES20.glUseProgram(colorProgram);

            Matrix.translateM(modelMatrix, 0, projectionMatrix, 0, spinnerOrigin[0], spinnerOrigin[1], 0);

            GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, modelMatrix, 0);
            GLES20.glUniform4fv(colorColorLocation, 1, ColorPalette.WHITE, 0);

            int segments = 40;

            // The start angle comes from the current time, and the end from the same formula 562
            // ms later. Their difference is the arc's sweep, so the ring's length and speed both
            // change over time.
            double angleStart = (now - Math.cos(now * 2L * Math.PI / 1500.0) * 238.73241463784302)
                    * 1.8 * Math.PI / 1500.0;
            long later = now + 562L;
            double duration = (later - Math.cos(later * 2L * Math.PI / 1500.0) * 238.73241463784302)
                    * 1.8 * Math.PI / 1500.0 - angleStart;

            // 1440 floats = 40 segments × 6 vertices × 6 floats, the same 6 floats per vertex as
            // the 36-float flash bar. 5760 bytes = 1440 × 4.
            float[] ringVertices = new float[1440];

            int offset = 0;
            int step = 0;
            while (step < segments) {

                // Angles of the segment's two boundaries, step and step + 1, spread over the sweep
                // from angleStart.
                double angleA = LayoutUtils.arcAngle(step, step, step, duration, segments, angleStart);
                double angleB = LayoutUtils.arcAngle(step + 1, step + 1, step + 1, duration, segments, angleStart);

                // Each boundary gives an inner point at 0.85 × ringRadius and an outer point at
                // ringRadius.
                float xInnerA = (float) Math.cos(angleA) * ringRadius * 0.85f;
                float yInnerA = (float) Math.sin(angleA) * ringRadius * 0.85f;
                float xOuterA = (float) Math.cos(angleA) * ringRadius;
                float yOuterA = (float) Math.sin(angleA) * ringRadius;

                float xInnerB = (float) Math.cos(angleB) * ringRadius * 0.85f;
                float yInnerB = (float) Math.sin(angleB) * ringRadius * 0.85f;
                float xOuterB = (float) Math.cos(angleB) * ringRadius;
                float yOuterB = (float) Math.sin(angleB) * ringRadius;

                // Each segment is a quad between its two boundaries, split into two triangles:
                // inner A, outer A, outer B and inner A, outer B, inner B.
                offset = GlUtil.putVertex(ringVertices, xInnerA, yInnerA, ColorPalette.RING, offset);
                offset = GlUtil.putVertex(ringVertices, xOuterA, yOuterA, ColorPalette.RING, offset);
                offset = GlUtil.putVertex(ringVertices, xOuterB, yOuterB, ColorPalette.RING, offset);
                offset = GlUtil.putVertex(ringVertices, xInnerA, yInnerA, ColorPalette.RING, offset);
                offset = GlUtil.putVertex(ringVertices, xOuterB, yOuterB, ColorPalette.RING, offset);
                offset = GlUtil.putVertex(ringVertices, xInnerB, yInnerB, ColorPalette.RING, offset);

                step++;
            }

            FloatBuffer buffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(5760), ringVertices);

            GlUtil.bindColorAttributes(buffer, colorPositionLocation, colorAttribColorLocation);
            // 6 × 40 = 240 vertices, matching what was written.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6 * segments);

        }

        /*
         * -----------------------------------------
         * undo button
         * -----------------------------------------
         */
        drawSprite(undoButton);

        /*
         * -----------------------------------------
         * undo button flash bar
         * -----------------------------------------
         */
        if (undoAnimating) {

            // Time elapsed since the effect started, despite the name.
            long remain = now - effectStartTime;

            // After 1200 ms the effect ends. Both waiting flags are cleared before the message is
            // sent and the GameOverCheck is posted to the game's handler, off the GL thread.
            if (remain > 1200) {

                undoAnimating = false;
                undoButton.color = ColorPalette.DIM;
                NetworkGameController game = host.game;
                game.waitingForRemote = false;
                game.moveStalled = false;
                game.sendMessage(new GameMessage(4, null, -1, -1));
                game.handler.post(new GameOverCheck(game));

            } else {

                GLES20.glUseProgram(colorProgram);

                // The bar's corners are already in board units, so only the projection is applied.
                GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, projectionMatrix, 0);
                GLES20.glUniform4fv(colorColorLocation, 1, ColorPalette.WHITE, 0);

                float left = flashBounds[0];
                // Bar width is pieceSize × 0.06 = 0.015 units at the button's left edge.
                float right = flashBounds[0] + pieceSize * 0.06f;
                float top = flashBounds[1];
                // The bottom edge comes from LayoutUtils.interpolate with the remaining time 1200
                // - remain out of 1200, so the bar's length follows the time left.
                float bottom = LayoutUtils.interpolate(pieceSize, 1200 - remain, 1200f, top);

                // 6 vertices × 6 floats. The last putVertex result is not needed.
                float[] vertices = new float[36];
                float[] stripe = ColorPalette.FLASH;

                int stride = 0;

                stride = GlUtil.putVertex(vertices, left, top, stripe, stride);
                stride = GlUtil.putVertex(vertices, right, top, stripe, stride);
                stride = GlUtil.putVertex(vertices, right, bottom, stripe, stride);
                stride = GlUtil.putVertex(vertices, left, top, stripe, stride);
                stride = GlUtil.putVertex(vertices, right, bottom, stripe, stride);
                GlUtil.putVertex(vertices, left, bottom, stripe, stride);

                FloatBuffer buffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(36 * 4), vertices);

                GlUtil.bindColorAttributes(buffer, colorPositionLocation, colorAttribColorLocation);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

            }

        }

        // Everything below uses the board, pieces and labels created in onSurfaceChanged.
        // Until then, only the spinner and undo button are drawn.
        if (!ready) return;

        /*
         * -----------------------------------------
         * board
         * -----------------------------------------
         */
        drawSprite(boardSprite);

        /*
         * player names & kings
         * -----------------------------------------
         */
        drawSprite(topLabel);
        // The king icons are drawn after their labels.
        drawSprite(topCapture);
        drawSprite(bottomLabel);
        drawSprite(bottomCapture);

        /*
         * -----------------------------------------
         * selected square
         * -----------------------------------------
         */
        if (selectedPos != null) {

            // The selection mesh is translated to the selected square's centre.
            GLES20.glUseProgram(colorProgram);

            Matrix.translateM(modelMatrix, 0, projectionMatrix, 0, selectedPos[0], selectedPos[1], 0);

            GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, modelMatrix, 0);
            GLES20.glUniform4fv(colorColorLocation, 1, ColorPalette.WHITE, 0);

            GlUtil.bindColorAttributes(selectedPiece.vertices, colorPositionLocation, colorAttribColorLocation);
            selectedPiece.drawable.draw();

        }

        /*
         * ---------------- target marks
         * -----------------
         */
        for (float[] pos : targetPositions) {

            // One draw for each target, each translated to its own square centre.
            GLES20.glUseProgram(colorProgram);

            Matrix.translateM(modelMatrix, 0, projectionMatrix, 0, pos[0], pos[1], 0);

            GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, modelMatrix, 0);
            GLES20.glUniform4fv(colorColorLocation, 1, ColorPalette.WHITE, 0);

            GlUtil.bindColorAttributes(targetMarkers.vertices, colorPositionLocation, colorAttribColorLocation);
            targetMarkers.drawable.draw();

        }

        /*
         * -----------------------------------------
         * last-move and hint markers (below sprites)
         * -----------------------------------------
         */
        if (moveHighlight != null) {

            // Both of these markers are built in board coordinates for their squares, so no
            // translation is applied.
            GLES20.glUseProgram(colorProgram);

            GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, projectionMatrix, 0);
            GLES20.glUniform4fv(colorColorLocation, 1, ColorPalette.WHITE, 0);

            GlUtil.bindColorAttributes(moveHighlight.vertices, colorPositionLocation, colorAttribColorLocation);
            moveHighlight.drawable.draw();

        }

        if (hintMarker != null) {

            GLES20.glUseProgram(colorProgram);

            GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, projectionMatrix, 0);
            GLES20.glUniform4fv(colorColorLocation, 1, ColorPalette.WHITE, 0);

            GlUtil.bindColorAttributes(hintMarker.vertices, colorPositionLocation, colorAttribColorLocation);
            hintMarker.drawable.draw();

        }

        /*
         * -----------------------------------------
         * pieces on the board that are not moving
         * -----------------------------------------
         */
        for (Sprite sprite : whitePieces) {

            // Moving sprites are skipped here because they are drawn later at their interpolated
            // positions. Without the skip they would also appear at their current position a
            // second time.
            if (animatingSprites.contains(sprite) || fadingSprites.contains(sprite)) continue;

            drawSprite(sprite);

        }

        for (Sprite sprite : blackPieces) {

            if (animatingSprites.contains(sprite) || fadingSprites.contains(sprite)) continue;

            drawSprite(sprite);

        }

        if (!highlightedSprites.isEmpty()) {

            for (Sprite sprite : highlightedSprites) {

                // marker under the piece
                GLES20.glUseProgram(colorProgram);

                // The capture marker goes down first, then the piece over it.
                Matrix.translateM(modelMatrix, 0, projectionMatrix, 0, sprite.position[0], sprite.position[1], 0);

                GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, modelMatrix, 0);
                GLES20.glUniform4fv(colorColorLocation, 1, ColorPalette.WHITE, 0);

                GlUtil.bindColorAttributes(captureMarkers.vertices, colorPositionLocation, colorAttribColorLocation);
                captureMarkers.drawable.draw();

                // sprite
                drawSprite(sprite);

            }

        }

        if (!animatingSprites.isEmpty()) {

            // Milliseconds since moveStartTime, read fresh rather than from now.
            double t = System.currentTimeMillis() - moveStartTime;
            double duration = animDuration;

            double damping = LayoutUtils.easeTerm(duration, duration, duration, 0.25, t, t);

            // Eased progress in milliseconds: the cosine term starts at 0 when t = 0, and t × 0.5
            // keeps it rising. It is truncated to a whole number for the comparison below.
            long progress = (long) ((1.0 - Math.cos(t * Math.PI / duration)) * damping + t * 0.5);

            if (progress < animDuration) {

                for (Sprite sprite : animatingSprites) {

                    // The start coordinate is weighted by (animDuration - progress) /
                    // animDuration; for example, progress 250 of 500 weights the start by 0.5.
                    // LayoutUtils.interpolate then combines that with the end coordinate.
                    // Positions are written into the sprite's own array.
                    sprite.position[0] = LayoutUtils.interpolate(sprite.endPosition[0], progress, animDuration,
                            sprite.startPosition[0] * (animDuration - progress) / animDuration);

                    sprite.position[1] = LayoutUtils.interpolate(sprite.endPosition[1], progress, animDuration,
                            sprite.startPosition[1] * (animDuration - progress) / animDuration);

                    drawSprite(sprite);

                }

            } else {

                // Each sprite snaps to its end position and stops animating, so isIdle can report
                // true once every moving piece has finished.
                for (Sprite sprite : animatingSprites) {

                    sprite.animating = false;

                    sprite.position[0] = sprite.endPosition[0];
                    sprite.position[1] = sprite.endPosition[1];

                    drawSprite(sprite);

                }

                // The last-move highlight and the hint marker are refreshed only after the pieces
                // have arrived.
                updateHighlight(pendingMove);

                updateHintMarker(true);

                /*
                 * -----------------------------------------
                 * captures and promotion of the finished move
                 * -----------------------------------------
                 */

                if ((pendingMove & 0xC000) == 0x8000) {

                    // The first moving sprite's list decides which side moved. The captured piece
                    // is searched for in the other list.
                    if (whitePieces.contains(animatingSprites.get(0))) {

                        // The captured piece stands 8 square indices from the destination, in a
                        // direction set by playerSide and the mover's list. For example,
                        // destination 20 with playerSide 0 and a mover in whitePieces looks at
                        // square 12.
                        int x = (pendingMove & 0x3F);
                        int x0 = ((playerSide == 0) ? x - 8 : x + 8);

                        Sprite captured = findBlackAt(x0);

                        // The sprite moves from the board list into the captured row.
                        // addWhiteCapture must receive a non-null sprite here.
                        blackPieces.remove(captured);

                        addWhiteCapture(captured);

                    } else {

                        int x = (pendingMove & 0x3F);
                        int x0 = ((playerSide == 0) ? x + 8 : x - 8);

                        Sprite captured = findWhiteAt(x0);

                        whitePieces.remove(captured);

                        addBlackCapture(captured);

                    }

                } else {

                    // For other moves, the capture is whatever opposing piece sits on the
                    // destination. The search covers only the other list, so the mover, now on
                    // that square, is never found.
                    int x = (pendingMove & 0x3F);

                    if (whitePieces.contains(animatingSprites.get(0))) {

                        Sprite captured = findBlackAt(x);

                        if (captured != null) {

                            blackPieces.remove(captured);
                            addWhiteCapture(captured);

                        }

                        // For a promotion, the texture set depends on both the mover's list and
                        // playerSide. A whitePieces mover with playerSide 0, or a blackPieces
                        // mover with playerSide 1, takes codes 5, 4, 3 or 2; the other two cases
                        // take codes 13, 12, 11 or 10.
                        if ((pendingMove & 0xC000) == 0x4000) {

                            // GlUtil.promotionType gives the selection. 5, 4 and 3 map to the
                            // same-numbered codes, and any other value maps to code 2 or 10.
                            int selection = GlUtil.promotionType(pendingMove);

                            if (playerSide == 0) {

                                if (selection == 5) {

                                    animatingSprites.get(0).sprite = textureForCode(5);
                                    // zOrder is changed along with the texture, so if this piece
                                    // is captured later it sorts by its new type.
                                    animatingSprites.get(0).zOrder = kindOfCode(5);

                                } else if (selection == 4) {

                                    animatingSprites.get(0).sprite = textureForCode(4);
                                    animatingSprites.get(0).zOrder = kindOfCode(4);

                                } else if (selection == 3) {

                                    animatingSprites.get(0).sprite = textureForCode(3);
                                    animatingSprites.get(0).zOrder = kindOfCode(3);

                                } else {

                                    animatingSprites.get(0).sprite = textureForCode(2);
                                    animatingSprites.get(0).zOrder = kindOfCode(2);

                                }

                            } else {

                                if (selection == 5) {

                                    animatingSprites.get(0).sprite = textureForCode(13);
                                    animatingSprites.get(0).zOrder = kindOfCode(13);

                                } else if (selection == 4) {

                                    animatingSprites.get(0).sprite = textureForCode(12);
                                    animatingSprites.get(0).zOrder = kindOfCode(12);

                                } else if (selection == 3) {

                                    animatingSprites.get(0).sprite = textureForCode(11);
                                    animatingSprites.get(0).zOrder = kindOfCode(11);

                                } else {

                                    animatingSprites.get(0).sprite = textureForCode(10);
                                    animatingSprites.get(0).zOrder = kindOfCode(10);

                                }

                            }

                        }

                    } else {

                        // Mirror of the branch above for a mover in blackPieces.
                        Sprite captured = findWhiteAt(x);

                        if (captured != null) {

                            whitePieces.remove(captured);
                            addBlackCapture(captured);

                        }

                        if ((pendingMove & 0xC000) == 0x4000) {

                            int selection = GlUtil.promotionType(pendingMove);

                            // Here playerSide 1 selects the lower codes and playerSide 0 the
                            // higher ones, the reverse of the whitePieces branch.
                            if (playerSide == 1) {

                                if (selection == 5) {

                                    animatingSprites.get(0).sprite = textureForCode(5);
                                    animatingSprites.get(0).zOrder = kindOfCode(5);

                                } else if (selection == 4) {

                                    animatingSprites.get(0).sprite = textureForCode(4);
                                    animatingSprites.get(0).zOrder = kindOfCode(4);

                                } else if (selection == 3) {

                                    animatingSprites.get(0).sprite = textureForCode(3);
                                    animatingSprites.get(0).zOrder = kindOfCode(3);

                                } else {

                                    animatingSprites.get(0).sprite = textureForCode(2);
                                    animatingSprites.get(0).zOrder = kindOfCode(2);

                                }

                            } else {

                                if (selection == 5) {

                                    animatingSprites.get(0).sprite = textureForCode(13);
                                    animatingSprites.get(0).zOrder = kindOfCode(13);

                                } else if (selection == 4) {

                                    animatingSprites.get(0).sprite = textureForCode(12);
                                    animatingSprites.get(0).zOrder = kindOfCode(12);

                                } else if (selection == 3) {

                                    animatingSprites.get(0).sprite = textureForCode(11);
                                    animatingSprites.get(0).zOrder = kindOfCode(11);

                                } else {

                                    animatingSprites.get(0).sprite = textureForCode(10);
                                    animatingSprites.get(0).zOrder = kindOfCode(10);

                                }

                            }

                        }

                    }

                }

                // Clearing the list ends the animation. The next frame draws these pieces in the
                // still pass.
                animatingSprites.clear();

                NetworkGameController game = host.game;
                // The end-of-move task is posted only when the game is not waiting for a move.
                if (!game.awaitingMove) game.handler.post(new GameEndTask(game));

            }

        }

        // Same timing, easing and interpolation as the pass above, from the same moveStartTime and
        // animDuration.
        if (!fadingSprites.isEmpty()) {

            double r = System.currentTimeMillis() - moveStartTime;
            double duration = animDuration;

            double damping = LayoutUtils.easeTerm(duration, duration, duration, 0.25, r, r);

            long progress = (long) ((1.0 - Math.cos(r * Math.PI / duration)) * damping + 0.5 * r);

            if (progress < animDuration) {

                for (Sprite sprite : fadingSprites) {

                    sprite.position[0] = LayoutUtils.interpolate(sprite.endPosition[0], progress, animDuration,
                            sprite.startPosition[0] * (animDuration - progress) / animDuration);

                    sprite.position[1] = LayoutUtils.interpolate(sprite.endPosition[1], progress, animDuration,
                            sprite.startPosition[1] * (animDuration - progress) / animDuration);

                    drawSprite(sprite);

                }

            } else {

                // On finish the sprites snap to their end positions. No piece is moved between
                // lists and no capture is applied.
                for (Sprite sprite : fadingSprites) {

                    sprite.position[0] = sprite.endPosition[0];
                    sprite.position[1] = sprite.endPosition[1];

                    drawSprite(sprite);

                }

                updateHighlight(pendingMove);

                updateHintMarker(true);

                fadingSprites.clear();
                // Reaches the undo button through host.renderer, not through this.
                host.renderer.undoButton.color = ColorPalette.DIM;

                NetworkGameController game = host.game;
                // Continues the game on its handler, not on the GL thread.
                game.handler.post(new ResumeTask(game));

            }

        }

        /*
         * -----------------------------------------
         * captured pieces
         * -----------------------------------------
         */
        for (Sprite sprite : blackCaptured) {

            drawSprite(sprite);

        }

        for (Sprite sprite : whiteCaptured) {

            drawSprite(sprite);

        }

    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {

        // Runs on every surface change. Only the first call after onSurfaceCreated loads textures.
        GLES20.glViewport(0, 0, width, height);

        /*
         * -----------------------------------------
         * spinner position and undo flash bounds
         * -----------------------------------------
         */
        spinnerOrigin = new float[]{
                -1f + (pieceSize / 2),
                aspectHeight - pieceSize / 2
        };

        // The undo button area's lower-left corner. With aspectHeight 1.778, the spinner centre is
        // (-0.875, 1.653) and this corner is (0.75, 1.528).
        flashBounds = new float[]{
                1f - pieceSize,
                aspectHeight - pieceSize
        };

        // Assets load on the first call in each GL context; later surface changes only redo the
        // viewport and the corner positions.
        if (!ready) {

            // Every slot is freed first, so this load refills slots from 0 in the same order as
            // the previous load.
            for (int i = 0; i < slotFree.length; i++) slotFree[i] = true;

            // The 12 current piece meshes are saved before the fields are overwritten. On the
            // first load they are all still null and are not used.
            AssetManager assets = activity.getAssets();
            // Pieces are told apart by their sprite, by reference (pieceTypeOf, removeWhiteCapture),
            // so a reload keeps the sprites the pieces hold; they use the same slots as the new ones.
            gl.Sprite[] kept = {whiteRook, whiteKnight, whiteBishop, whiteQueen, whiteKing, whitePawn,
                    blackRook, blackKnight, blackBishop, blackQueen, blackKing, blackPawn};

            try {

                // The board image is chosen by playerSide.
                InputStream is = assets.open((playerSide == 0) ? "chess/board-white-view.jpg" : "chess/board-black-view.jpg");

                gl.Sprite asset;
                try {
                    asset = loadBoardTexture(is);
                } finally {
                    is.close();
                }

                boardSprite = new Sprite(
                        asset,
                        new float[]{0f, 0f},
                        new float[]{1f, 1f});

                // Width and height factors and a vertical offset are set for each piece type, and
                // the white and black pieces of a type use the same values.
                whiteRook = loadPieceAsset(assets, "chess/white-rook.png", 0.72f,
                        0.70f, -0.025f);

                whiteKnight = loadPieceAsset(assets, "chess/white-knight.png", 0.70f,
                        0.80f, -0.012f);

                whiteBishop = loadPieceAsset(assets, "chess/white-bishop.png", 0.62f,
                        0.80f, -0.011f);

                whiteQueen = loadPieceAsset(assets, "chess/white-queen.png", 0.90f,
                        0.65f, -0.030f);

                whiteKing = loadPieceAsset(assets, "chess/white-king.png", 0.85f,
                        0.85f, -0.006f);

                whitePawn = loadPieceAsset(assets, "chess/white-pawn.png", 0.43f,
                        0.68f, -0.025f);

                blackRook = loadPieceAsset(assets, "chess/black-rook.png", 0.72f,
                        0.70f, -0.025f);

                blackKnight = loadPieceAsset(assets, "chess/black-knight.png", 0.70f,
                        0.80f, -0.012f);

                blackBishop = loadPieceAsset(assets, "chess/black-bishop.png", 0.62f,
                        0.80f, -0.011f);

                blackQueen = loadPieceAsset(assets, "chess/black-queen.png", 0.90f,
                        0.65f, -0.030f);

                blackKing = loadPieceAsset(assets, "chess/black-king.png", 0.85f,
                        0.85f, -0.006f);

                blackPawn = loadPieceAsset(assets, "chess/black-pawn.png", 0.43f,
                        0.68f, -0.025f);

                // The king icon next to each name is picked by playerSide.
                gl.Sprite topKing = (playerSide == 0) ? whiteKing : blackKing;

                // Both names are limited to the full width and 0.18 units of height, at letter
                // height 20.
                gl.Sprite topText = loadTextTexture(playerNames[0], -1, 0,
                        1f, 0.17999999f, 20f);

                gl.Sprite bottomKing = (playerSide == 0) ? blackKing : whiteKing;

                gl.Sprite bottomText = loadTextTexture(playerNames[1], -1, 0,
                        1f, 0.17999999f, 20f);

                // Each label is shifted left by half of its king's width and placed 0.1 units
                // inside a vertical screen edge.
                topLabel = new Sprite(
                        topText,
                        new float[]{
                                -topKing.width / 2,
                                -aspectHeight + 0.1f
                        },
                        new float[]{1f, 1f});

                bottomLabel = new Sprite(
                        bottomText,
                        new float[]{
                                -bottomKing.width / 2,
                                aspectHeight - 0.1f
                        },
                        new float[]{1f, 1f});

                // LayoutUtils.offsetAfter places the icon after the label, using the text width
                // and a 0.02 gap, then the king's half-width is added. The icon sits 0.015 units
                // higher, at scale 0.8.
                topCapture = new Sprite(
                        topKing,
                        new float[]{
                                LayoutUtils.offsetAfter(topText.width, 2, topLabel.position[0], 0.02f)
                                        + topKing.width / 2,
                                topLabel.position[1] + 0.015f
                        },
                        new float[]{0.8f, 0.8f});

                bottomCapture = new Sprite(
                        bottomKing,
                        new float[]{
                                LayoutUtils.offsetAfter(bottomText.width, 2, bottomLabel.position[0], 0.02f)
                                        + bottomKing.width / 2,
                                bottomLabel.position[1] + 0.015f
                        },
                        new float[]{0.8f, 0.8f});

                // The undo button texture is loaded last, taking the final slot.
                InputStream undoStream = assets.open("common/undo-button.png");

                gl.Sprite undoAsset;
                try {
                    undoAsset = loadUndoTexture(undoStream);
                } finally {
                    undoStream.close();
                }

                // undo button in the upper-right corner of the screen
                undoButton = new Sprite(
                        undoAsset,
                        new float[]{
                                1f - (pieceSize / 2),
                                aspectHeight - (pieceSize / 2)
                        },
                        new float[]{1f, 1f});

                // The button starts dimmed.
                undoButton.color = ColorPalette.DIM;

            } catch (IOException e) {
                // 素材读取失败时跳过其余加载
            }

            // These steps run whether or not every asset loaded. Loaded again for a new context,
            // the same assets take the same slots, and the game goes on where it was.
            ready = true;

            // The earlier mesh objects are put back in the static fields. They hold the same slot
            // numbers as the meshes just loaded, so they draw the new textures, and the identity
            // checks still match the meshes held by pieces and captured rows.
            if (reloading) {
                whiteRook = kept[0]; whiteKnight = kept[1]; whiteBishop = kept[2]; whiteQueen = kept[3]; whiteKing = kept[4]; whitePawn = kept[5];
                blackRook = kept[6]; blackKnight = kept[7]; blackBishop = kept[8]; blackQueen = kept[9]; blackKing = kept[10]; blackPawn = kept[11];
            } else {
                // On a first load, the spinner runs and the game is asked for its next move.
                spinning = true;
                NetworkGameController game = host.game;
                game.handler.post(new NextMoveTask(game));
            }

        }

    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

        // A new context holds none of the textures, so onSurfaceChanged loads them again.
        reloading = ready;
        // Dropping ready makes onDrawFrame skip everything that uses the old textures until
        // onSurfaceChanged has loaded them again.
        ready = false;

        // The background colour is turned into RGBA floats for the program setup call.
        float[] color = ColorPalette.toRgba(backgroundColor);

        // Builds the texture program through LayoutUtils.createProgram, passing the clear colour,
        // the cull, depth and blend flags, the alpha-blend factors and the shaders.
        textureProgram = LayoutUtils.createProgram(color[0], color[1], color[2],
                color[3], GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST,
                GLES20.GL_BLEND, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, TEXTURE_VERTEX_SHADER, TEXTURE_FRAGMENT_SHADER);
        textureMatrixLocation = GLES20.glGetUniformLocation(textureProgram, "u_Matrix");
        textureColorLocation = GLES20.glGetUniformLocation(textureProgram, "u_Color");
        textureUnitLocation = GLES20.glGetUniformLocation(textureProgram, "u_TextureUnit");
        texPositionLocation = GLES20.glGetAttribLocation(textureProgram, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(textureProgram, "a_TextureCoordinates");

        // The colour program is built without those extra settings.
        colorProgram = GlUtil.createProgram(COLOR_VERTEX_SHADER, COLOR_FRAGMENT_SHADER);
        colorMatrixLocation = GLES20.glGetUniformLocation(colorProgram, "u_Matrix");
        colorColorLocation = GLES20.glGetUniformLocation(colorProgram, "u_Color");
        colorPositionLocation = GLES20.glGetAttribLocation(colorProgram, "a_Position");
        colorAttribColorLocation = GLES20.glGetAttribLocation(colorProgram, "a_Color");

    }

    /**
     * 更新提示标记；show 为 false，或没有提示着法或没有选中项时清除标记。
     */
    public void updateHintMarker(boolean show) {

        // The method ends early when asked to hide the marker.
        if (!show) {
            hintMarker = null;
            return;
        }

        List<Integer> moves = hintMoves;
        if (moves != null && !moves.isEmpty()) {
            int index = selectedIndex;
            // A marker is built only when hint moves exist and an index is selected; in every
            // other case the marker is cleared.
            if (index != -1) {
                hintMarker = GlUtil.createLegalMoveBatch(playerSide, hintMoves, index);
                return;
            }
        }

        hintMarker = null;

    }

    /**
     * 更新上一着法的高亮标记。
     * 传入 0 可清除当前高亮。
     *
     * @param lastMove 编码后的着法
     */
    public void updateHighlight(int lastMove) {

        if (lastMove == 0) {
            moveHighlight = null;
        } else {

            // fx is the origin square and fy the destination square, matching the 6-bit fields of
            // pendingMove.
            int fx = (lastMove >>> 6) & 0x3F;
            int fy = (lastMove) & 0x3F;

            int[] squares;
            // For kind 0xC000, the origin and the square two away toward the destination are
            // highlighted. For example, origin 4 with destination 7 gives {4, 6}, and origin 4
            // with destination 0 gives {4, 2}.
            if ((lastMove & 0xC000) == 0xC000) {
                squares = (fy > fx) ? new int[]{fx, fx + 2} : new int[]{fx, fx - 2};
            } else {
                squares = new int[]{fx, fy};
            }

            moveHighlight = GlUtil.createLastMoveBatch(playerSide, squares);
        }

    }

    /**
     * 设置选中的源格子，并填充目标标记位置。
     * 若不选中任何棋子则传入 -1。
     */
    public void setSelection(int positionIndex, Set<Integer> targets) {

        // Selecting anything, even -1, also clears the capture-marked pieces.
        highlightedSprites.clear();
        targetPositions.clear();

        if (positionIndex != -1) {
            // The square centre depends on playerSide, so the same index lands on mirrored spots
            // for the two sides.
            selectedPos = BoardGeometry.squareCenter(positionIndex, playerSide);
        } else {
            selectedPos = null;
        }

        // A null targets set is allowed and leaves no target markers.
        if (targets != null) {
            for (int tPos : targets) {
                targetPositions.add(BoardGeometry.squareCenter(tPos, playerSide));
            }
        }

    }

    /** 将棋子代码映射到与 pieceTypeOf() 相同的排序权重。 */
    public static int kindOfCode(int code) {

        // Kings (6 and 14) and unknown codes give -1, the same as pieceTypeOf gives for the king
        // meshes.
        switch (code) {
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
     * 一个精灵实例：共享的网格，加上自身的位置、缩放、颜色与移动动画状态。
     */
    public static class Sprite {
        /**
         * The mesh and texture slot may be shared with other sprites. Promotion swaps this
         * reference.
         */
        public gl.Sprite sprite;
        /**
         * The constructor stores the given arrays without copying them, and the move animations
         * write into position. Two sprites sharing a position array would move together.
         */
        public float[] position;
        public float[] scale;
        public float[] startPosition;
        public float[] endPosition;
        /**
         * Holds a shared palette array, and assigning another palette array replaces the
         * reference. Writing into its elements would change every sprite that uses the same array.
         */
        public float[] color = ColorPalette.WHITE;
        public boolean animating = false;
        public int zOrder;

        public Sprite(gl.Sprite s, float[] pos, float[] scl) {
            this.sprite = s;
            this.position = pos;
            this.scale = scl;
            // Computed from the mesh when the sprite is built. Later texture swaps must set zOrder
            // themselves, as the promotion code does.
            this.zOrder = pieceTypeOf(s);
        }
    }

}
