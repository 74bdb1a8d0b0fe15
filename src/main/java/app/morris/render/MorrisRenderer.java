/*
 * Draws a nine- or twelve-men's morris game with OpenGL ES 2.0: the board, two name labels with
 * reserve pieces, an undo button, a spinning ring, a timed remove banner and the animated pieces
 * of both sides. onSurfaceCreated builds a textured and a vertex-coloured shader program and
 * clears ready. onSurfaceChanged then sets the viewport and, once per GL context, loads every
 * texture into numbered slots and creates the pieces. Until then onDrawFrame only clears the
 * screen. Each frame it advances the flag-driven piece animations; a finished slide runs
 * checkMill, and the end of a mill highlight leads to markRemovablePieces and to callbacks on the
 * BoardView listener and its session.
 */
package app.morris.render;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.altelix.bomg.ThisApp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.game.gl.ArrayDrawer;
import app.game.gl.BoardLayout;
import app.game.gl.CompactBoardMills;
import app.game.gl.LocalEngine;
import app.game.gl.VertexBatch;
import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

public class MorrisRenderer
        implements GLSurfaceView.Renderer {
    public final float[] viewMatrix = new float[16];
    /**
     * Scratch matrix that is overwritten before every translated draw with projection times a
     * translation, so it never keeps a model transform between draws.
     */
    public final float[] modelMatrix = new float[16];
    /**
     * Orthographic mapping of x in [-1, 1] and y in [-aspectRatio, aspectRatio], so a width of 2
     * world units always fills the screen width whatever the height.
     */
    public final float[] projectionMatrix = new float[16];
    /**
     * Screen height over width, e.g. 1920 / 1080 gives about 1.778; it bounds the visible y range
     * and places the top and bottom rows of sprites.
     */
    public float aspectRatio = 1f;
    public Activity activity;
    /**
     * Receives refreshBoard and undoMove calls when animations end, and gives access to the
     * session that the remove banner and the appear and resume steps drive.
     */
    public BoardView listener;
    /**
     * Selects the twelve-piece setup: the 12-point board image, CompactBoardMills instead of
     * LocalEngine for mills, and 12 instead of 9 pieces per side.
     */
    public boolean twelveMorris;
    /**
     * Index 0 is the local player's name, shown on the bottom label; index 1 is the opponent's,
     * shown on the top label.
     */
    public String[] playerNames;
    public int player;
    /**
     * Drawn after everything else each frame with no animation step, so these sit on top of all
     * other sprites.
     */
    public List<Piece> extraSprites = new ArrayList<Piece>();
    /**
     * Holds the local player's pieces; they use the white texture only when player is 1 and the
     * black one otherwise, and only this list's mill highlight ends in markRemovablePieces.
     */
    public List<Piece> whiteSprites = new ArrayList<Piece>();
    /**
     * Holds the opponent's pieces; markRemovablePieces looks only at this list when choosing what
     * may be taken.
     */
    public List<Piece> blackSprites = new ArrayList<Piece>();
    /**
     * True marks a free slot; all entries start false and are set true only at the start of
     * loading in onSurfaceChanged, so no slot can be taken before that.
     */
    public boolean[] textureSlotFree = new boolean[32];
    /**
     * Indexed by slot number and filled with the GL texture name that TextureLoader returns, so
     * sprites refer to textures through their slot.
     */
    public int[] textureIds = new int[32];
    public Sprite whitePieceTexture;
    public Sprite blackPieceTexture;
    public Sprite whiteRingTexture;
    /**
     * Sets the undo button's quad size and the offsets of the ring centre, remove banner and undo
     * button from the screen edges.
     */
    public float pieceSize = 0.25f;
    /**
     * Textured program from onSurfaceCreated; the five handles below belong to it and are looked
     * up again whenever the context is recreated.
     */
    public int program;
    public int matrixLocation;
    public int colorLocation;
    public int textureUnitLocation;
    public int positionLocation;
    public int texCoordLocation;
    public Piece boardSprite;
    public Piece whiteLabel;
    public Piece blackLabel;
    public Piece whiteReserve;
    public Piece blackReserve;
    public Piece undoButton;
    /**
     * Despite its name, this is the centre of the spinning ring drawn when drawRing is set; the
     * undo button itself has its own position.
     */
    public float[] undoButtonPosition;
    public float[] removeIconPosition;
    /**
     * Reset at the start of each piece pass and set to the last sliding piece found, so that piece
     * is drawn again after both lists and ends up on top.
     */
    public Piece selectedPiece;
    public Piece removingPiece;
    /**
     * Packed colour int that ColorPalette.toRgba splits into four floats in onSurfaceCreated for
     * LayoutUtils.createProgram.
     */
    public int clearColor = -15628165;
    /**
     * Outer radius of the ring band; the inner edge is 0.85 of it, so 0.125 gives a band from
     * 0.10625 to 0.125, 0.01875 thick.
     */
    public float ringRadius = 0.125f;
    public int colorProgram;
    public int colorMatrixLocation;
    public int colorUniformLocation;
    public int colorPositionLocation;
    public int colorAttribLocation;
    /**
     * Shared clock for every piece animation: slide, vanish, appear, shrink and highlight ages are
     * all now minus this value; the shown code sets it only when checkMill finds a mill.
     */
    public long millStartTime;
    /**
     * Geometry of the completed mills, built in checkMill and drawn with the projection alone
     * because its vertices are already in world units.
     */
    public VertexBatch millHighlight;
    /**
     * Start of the remove banner; the banner runs while now minus this is at most 1200 ms.
     */
    public long removeStartTime;
    /**
     * Gates onDrawFrame: false from onSurfaceCreated until onSurfaceChanged has loaded the assets,
     * even if that loading stopped on an IOException.
     */
    public boolean ready = false;
    /** The textures are loaded again for a new GL context, with the game already under way. */
    public boolean reloading;
    public boolean drawRing = true;
    /**
     * While true, onDrawFrame draws the remove banner and, once 1200 ms have passed, clears this
     * flag and closes the session, so that end step runs once.
     */
    public boolean removing = false;
    /**
     * Set by checkMill when a mill forms; it blocks input through canAcceptInput and enables the
     * highlight draw until 800 ms after millStartTime.
     */
    public boolean millActive = false;
    /**
     * Screen size in pixels from the application's screenSize array; used for the aspect ratio and
     * to limit label bitmap sizes.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Works out the projection once here; a later change of surface size updates the viewport and
     * anchor points but not aspectRatio or projectionMatrix.
     */
    public MorrisRenderer(Activity activity, boolean twelveMorris,
            BoardView listener, String[] playerNames, int player) {
        this.activity = activity;
        this.twelveMorris = twelveMorris;
        this.listener = listener;
        this.playerNames = playerNames;
        this.player = player;
        int[] metrics =
                ((ThisApp) activity.getApplicationContext()).screenSize;
        screenWidth = metrics[0];
        screenHeight = metrics[1];
        // The float cast avoids integer division, which would turn 1920 / 1080 into 1 and squash
        // the visible y range.
        aspectRatio = screenHeight / (float) screenWidth;
        Matrix.orthoM(projectionMatrix, 0, -1, 1, -aspectRatio, aspectRatio, -1,
                1);
        Matrix.setIdentityM(viewMatrix, 0);
    }

    /**
     * Linear scan that returns the first piece BoardLayout.isNear matches to target, or null for a
     * null or empty list or no match; callers that dereference the result rely on a piece being at
     * that point.
     */
    public static Piece findPieceAt(List<Piece> pieces, float[] target) {
        if (pieces == null || pieces.isEmpty()) {
            return null;
        }
        for (Piece piece : pieces) {
            if (BoardLayout.isNear(piece.position, target)) {
                return piece;
            }
        }
        return null;
    }

    /**
     * Input is refused while a mill highlight runs or while any piece of either side is sliding or
     * appearing; vanishing, shrinking and pulsing pieces do not block it.
     */
    public boolean canAcceptInput() {
        if (millActive) {
            return false;
        }
        for (Piece piece : whiteSprites) {
            if (piece.sliding || piece.appearing) {
                return false;
            }
        }
        for (Piece piece : blackSprites) {
            if (piece.sliding || piece.appearing) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a 0.16 by 0.16 textured quad centred on the origin, uploads the image into the next
     * free slot and recycles the bitmap once loadTexture returns.
     */
    public final Sprite loadWhitePiece(InputStream stream) {
        Sprite sprite = new Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the decoded bitmap at the image file's pixel size on
        // every screen density.
        options.inScaled = false;
        Bitmap bitmap =
                BitmapFactory.decodeStream(stream, null, options);
        float half = 0.08f;
        // Six vertices of four floats (x, y, u, v) form two triangles; v is 1 at the bottom edge,
        // so the image's top row maps to the top of the quad.
        float[] data = {-half, -half, 0.0f, 1.0f, half, -half, 1.0f, 1.0f, half,
                        half, 1.0f, 0.0f, -half, -half, 0.0f, 1.0f, half, half,
                        1.0f, 0.0f, -half, half, 0.0f, 0.0f};
        FloatBuffer vertices = LayoutUtils.toFloatBuffer(
                ByteBuffer.allocateDirect(data.length * 4), data);
        sprite.width = half * 2;
        sprite.height = half * 2;
        sprite.vertices = vertices;
        // With all 32 slots taken this is -1, and the array store on the next line throws.
        sprite.textureId = allocateTextureSlot();
        textureIds[sprite.textureId] =
                TextureLoader.loadTexture(bitmap, sprite.textureId);
        bitmap.recycle();
        return sprite;
    }

    /**
     * Same as loadWhitePiece but with half size 0.088, so the quad is 0.176 wide, 0.016 larger
     * than the 0.16 piece quad.
     */
    public final Sprite loadBlackPiece(InputStream stream) {
        Sprite sprite = new Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap =
                BitmapFactory.decodeStream(stream, null, options);
        float half = 0.088f;
        float[] data = {-half, -half, 0.0f, 1.0f, half, -half, 1.0f, 1.0f, half,
                        half, 1.0f, 0.0f, -half, -half, 0.0f, 1.0f, half, half,
                        1.0f, 0.0f, -half, half, 0.0f, 0.0f};
        FloatBuffer vertices = LayoutUtils.toFloatBuffer(
                ByteBuffer.allocateDirect(data.length * 4), data);
        sprite.width = half * 2;
        sprite.height = half * 2;
        sprite.vertices = vertices;
        sprite.textureId = allocateTextureSlot();
        textureIds[sprite.textureId] =
                TextureLoader.loadTexture(bitmap, sprite.textureId);
        bitmap.recycle();
        return sprite;
    }

    /**
     * The quad spans 2 by 2 world units, the full screen width, and is square, so it covers y from
     * -1 to 1 whatever the aspect ratio.
     */
    public final Sprite loadBoard(InputStream stream) {
        Sprite sprite = new Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap =
                BitmapFactory.decodeStream(stream, null, options);
        float[] data = {-1.0f, -1.0f, 0.0f, 1.0f, 1.0f, -1.0f, 1.0f, 1.0f, 1.0f,
                        1.0f, 1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 1.0f,
                        1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 0.0f};
        FloatBuffer vertices = LayoutUtils.toFloatBuffer(
                ByteBuffer.allocateDirect(data.length * 4), data);
        sprite.width = 2.0f;
        sprite.height = 2.0f;
        sprite.vertices = vertices;
        sprite.textureId = allocateTextureSlot();
        textureIds[sprite.textureId] =
                TextureLoader.loadTexture(bitmap, sprite.textureId);
        bitmap.recycle();
        return sprite;
    }

    /**
     * The quad is pieceSize on each side, 0.25 world units, or an eighth of the screen width.
     */
    public final Sprite loadUndoButton(InputStream stream) {
        Sprite sprite = new Sprite();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap =
                BitmapFactory.decodeStream(stream, null, options);
        float half = pieceSize / 2.0f;
        float[] data = {-half, -half, 0.0f, 1.0f, half, -half, 1.0f, 1.0f, half,
                        half, 1.0f, 0.0f, -half, -half, 0.0f, 1.0f, half, half,
                        1.0f, 0.0f, -half, half, 0.0f, 0.0f};
        FloatBuffer vertices = LayoutUtils.toFloatBuffer(
                ByteBuffer.allocateDirect(data.length * 4), data);
        sprite.height = pieceSize;
        sprite.width = pieceSize;
        sprite.vertices = vertices;
        sprite.textureId = allocateTextureSlot();
        textureIds[sprite.textureId] =
                TextureLoader.loadTexture(bitmap, sprite.textureId);
        bitmap.recycle();
        return sprite;
    }

    // Claims the first free texture slot, or returns -1 when all are taken.
    public final int allocateTextureSlot() {
        // Slots become free only in the reset inside onSurfaceChanged, so loads after that reset
        // take slots 0, 1, 2 and so on in call order.
        for (int slot = 0; slot < textureSlotFree.length; ++slot) {
            if (textureSlotFree[slot]) {
                textureSlotFree[slot] = false;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Renders text to a bitmap, shrinks it if it exceeds the allowed area, and uploads it into a
     * new slot as a sprite.
     */
    public final Sprite loadLabel(String text, int align, int vertAlign,
            float scale, float widthFraction, float maxHeight) {
        Bitmap bitmap = GlUtil.createTextBitmap(text, maxHeight, align,
                vertAlign, Bitmap.Config.ARGB_8888, screenWidth);
        // Shrink the label when it is too large for the available area.
        if (bitmap.getWidth()
                > screenWidth * scale
                        / 2.0f
                || bitmap.getHeight() > screenWidth * widthFraction / 2.0f) {
            float xScale = LayoutUtils.fitWidth(scale, screenWidth,
                            2.0f, bitmap.getWidth());
            float factor = LayoutUtils.fitHeight(widthFraction, screenWidth,
                    2.0f, bitmap.getHeight(), xScale);
            Bitmap original = bitmap;
            // Dividing both sides by the same factor keeps the text's proportions.
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() / factor),
                    (int) (bitmap.getHeight() / factor), true);
            // createScaledBitmap can hand back its source when the size is unchanged, so the old
            // bitmap is recycled only when a new one was made.
            if (original != bitmap) original.recycle();
        }
        Sprite sprite = new Sprite();
        GlUtil.fitSprite(sprite, bitmap, screenWidth, screenWidth);
        sprite.textureId = allocateTextureSlot();
        textureIds[sprite.textureId] =
                TextureLoader.loadTexture(bitmap, sprite.textureId);
        bitmap.recycle();
        return sprite;
    }

    /**
     * Draws one piece as a textured quad at its position with the textured program; the piece's
     * transform is its colour multiplier, so animations that change transform[3] fade the piece.
     */
    public final void drawPiece(Piece piece) {
        Sprite texture = piece.texture;
        FloatBuffer vertices = texture.vertices;
        int textureId = texture.textureId;
        GLES20.glUseProgram(program);
        float[] model = modelMatrix;
        float[] projection = projectionMatrix;
        float[] position = piece.position;
        // The separate output array gets projection times a translation to the piece position,
        // e.g. (0.3, -0.5), leaving projectionMatrix as it was for later draws.
        Matrix.translateM(model, 0, projection, 0, position[0], position[1],
                0.0f);
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, modelMatrix, 0);
        GlUtil.bindVertexAttributes(vertices, positionLocation,
                texCoordLocation);
        TextureLoader.bindTexture(textureUnitLocation, textureIds, textureId);
        // The fragment shader multiplies each texel by this RGBA value, so an alpha of 0 hides the
        // piece and 1 shows it fully.
        GLES20.glUniform4fv(colorLocation, 1, piece.transform, 0);
        // Six vertices, the two triangles every sprite quad is built from.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }

    /**
     * Finds which opponent pieces on the board may be taken and sets pulsing on each; a piece
     * outside a complete mill qualifies, and if every piece is in one, all of them do.
     */
    public void markRemovablePieces() {
        boolean[] blackOnBoard = new boolean[24];
        Iterator<Piece> iter = blackSprites.iterator();
        while (iter.hasNext()) {
            // indexOf gives -1 for positions off the 24 board points, such as pieces still in
            // reserve, so only pieces on the board count.
            int i = BoardLayout.indexOf(false, iter.next().position);
            if (i == -1) {
                continue;
            }
            blackOnBoard[i] = true;
        }
        boolean[] inMill = new boolean[24];
        ArrayList<Integer> removable = new ArrayList<Integer>();
        // Each row of the mill table is a line of three point indices; the twelve-men board uses
        // its own table.
        int[][] mills =
                twelveMorris ? CompactBoardMills.MILLS : LocalEngine.MILLS;
        int len = mills.length;
        // A point is marked inMill only when all three points of some line hold opponent pieces; a
        // point on two full lines is simply marked twice.
        for (int i = 0; i < len; ++i) {
            if (!blackOnBoard[mills[i][0]] || !blackOnBoard[mills[i][1]]
                    || !blackOnBoard[mills[i][2]]) {
                continue;
            }
            inMill[mills[i][0]] = true;
            inMill[mills[i][1]] = true;
            inMill[mills[i][2]] = true;
        }
        // len is reused here as a point index from 0 to 23, because the mill count is no longer
        // needed.
        for (len = 0; len < 24; ++len) {
            if (blackOnBoard[len] && !inMill[len]) {
                // Example: opponent pieces on a full line plus one lone piece elsewhere give only
                // the lone piece as removable.
                removable.add(len);
            }
        }
        // When every piece is in a mill, any of them may be removed.
        if (removable.isEmpty()) {
            for (len = 0; len < 24; ++len) {
                if (!blackOnBoard[len]) {
                    continue;
                }
                removable.add(len);
            }
        }
        // positionAt turns each index back into coordinates, and findPieceAt finds the piece whose
        // position produced that index.
        for (Integer i : removable) {
            float[] pos = BoardLayout.positionAt(false, i);
            findPieceAt(blackSprites, pos).pulsing = true;
        }
    }

    /**
     * Runs when a piece finishes sliding: every line through its point whose other points all hold
     * pieces of the same side counts as formed, and all three of its pieces get highlighted.
     */
    public final void checkMill(boolean white, Piece piece, long now) {
        // The piece has already been snapped to its target, so its position matches a board point
        // exactly.
        int position = BoardLayout.indexOf(false, piece.position);
        int[][] mills =
                twelveMorris ? CompactBoardMills.millsAt(position)
                        : LocalEngine.millsAt(position);
        ArrayList<int[]> completed = new ArrayList<int[]>();
        // The two branches differ only in which list they search, whiteSprites for the local side
        // and blackSprites for the opponent.
        if (white) {
            for (int millIndex = 0; millIndex < mills.length; ++millIndex) {
                boolean formed = true;
                for (int slot = 0; slot < mills[millIndex].length; ++slot) {
                    // The moved piece's own point is skipped because it is already known to be
                    // occupied by this side.
                    if (mills[millIndex][slot] != position) {
                        float[] pos = BoardLayout.positionAt(false,
                                mills[millIndex][slot]);
                        if (findPieceAt(whiteSprites, pos) != null) {
                            continue;
                        }
                        formed = false;
                        break;
                    }
                }
                if (!formed) {
                    continue;
                }
                this.millActive = true;
                // A move that closes two lines at once adds both to completed, and both are
                // highlighted in one pass.
                completed.add(mills[millIndex]);
                for (int slot = 0; slot < mills[millIndex].length; ++slot) {
                    float[] pos = BoardLayout.positionAt(false,
                            mills[millIndex][slot]);
                    findPieceAt(whiteSprites, pos).highlighted = true;
                }
            }
            // The highlight clock starts now, and onDrawFrame clears millActive 800 ms later; with
            // no mill the board is refreshed at once.
            if (this.millActive) {
                millStartTime = now;
                this.millHighlight =
                        GlUtil.millHighlight(false, completed, 0.02f,
                                ColorPalette.HIGHLIGHT);
                return;
            }
            listener.refreshBoard();
            return;
        }
        for (int millIndex = 0; millIndex < mills.length; ++millIndex) {
            boolean formed = true;
            for (int slot = 0; slot < mills[millIndex].length; ++slot) {
                if (mills[millIndex][slot] != position) {
                    float[] pos = BoardLayout.positionAt(false,
                            mills[millIndex][slot]);
                    if (findPieceAt(blackSprites, pos) != null) {
                        continue;
                    }
                    formed = false;
                    break;
                }
            }
            if (!formed) {
                continue;
            }
            this.millActive = true;
            completed.add(mills[millIndex]);
            for (int i = 0; i < mills[millIndex].length; ++i) {
                float[] pos = BoardLayout.positionAt(false,
                        mills[millIndex][i]);
                findPieceAt(blackSprites, pos).highlighted = true;
            }
        }
        if (this.millActive) {
            millStartTime = now;
            this.millHighlight = GlUtil.millHighlight(false, completed, 0.02f,
                    ColorPalette.HIGHLIGHT);
            return;
        }
        listener.refreshBoard();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The clear comes before the ready check, so frames before loading ends show an empty
        // screen rather than stale content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!ready) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Piece> iter;
        Piece piece;
        drawPiece(boardSprite);
        if (millActive) {
            // The highlight vertices are already in world units, so the bare projection is used
            // instead of a translated matrix.
            GLES20.glUseProgram(colorProgram);
            GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false,
                    projectionMatrix, 0);
            GLES20.glUniform4fv(colorUniformLocation, 1,
                    ColorPalette.WHITE, 0);
            GlUtil.bindColorAttributes(millHighlight.vertices,
                    colorPositionLocation, colorAttribLocation);
            ((ArrayDrawer) millHighlight.drawable).draw();
        }
        // The ring is centred on undoButtonPosition by translating the projection to it.
        if (drawRing) {
            GLES20.glUseProgram(colorProgram);
            float[] model = modelMatrix;
            float[] projection = projectionMatrix;
            float[] center = undoButtonPosition;
            Matrix.translateM(model, 0, projection, 0, center[0], center[1],
                    0.0f);
            GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false,
                    modelMatrix, 0);
            GLES20.glUniform4fv(colorUniformLocation, 1,
                    ColorPalette.WHITE, 0);
            // Start angle and sweep of the spinning arc, both wobbling with
            // a 1.5 s period; the arc end runs 562 ms ahead of its start.
            double time = now;
            double doubledTime = now * 2L;
            double wobble = Math.cos(doubledTime * Math.PI / 1500.0)
                    * 238.73241463784302;
            // Apart from the wobble term, the angle grows 1.8 pi radians every 1500 ms, which is
            // 0.6 turns per second.
            double startAngle = (time - wobble) * 1.8 * Math.PI / 1500.0;
            long laterTime = 562L + now;
            double later = laterTime;
            double doubledLater = laterTime * 2L;
            double laterWobble = Math.cos(doubledLater * Math.PI / 1500.0)
                    * 238.73241463784302;
            double sweep = (later - laterWobble) * 1.8 * Math.PI / 1500.0
                    - startAngle;
            // 40 segments times 6 vertices times 6 floats per vertex (x, y and four colour values)
            // gives 1440 floats.
            float[] vertexData = new float[1440];
            int idx = 0;
            int offset = 0;
            while (idx < 40) {
                double segment = idx;
                // Segment i and i + 1 give the two edge angles of one slice of the arc, spread
                // over sweep from startAngle.
                double angle1 = LayoutUtils.arcAngle(segment, segment, segment,
                        sweep, 40.0d, startAngle);
                ++idx;
                double nextSegment = idx;
                double angle2 = LayoutUtils.arcAngle(nextSegment, nextSegment,
                        nextSegment, sweep, 40.0d, startAngle);
                float inner1X = (float) Math.cos(angle1) * ringRadius * 0.85f;
                float inner1Y = (float) Math.sin(angle1) * ringRadius * 0.85f;
                float outer1X = (float) Math.cos(angle1) * ringRadius;
                float outer1Y = (float) Math.sin(angle1) * ringRadius;
                float inner2X = (float) Math.cos(angle2) * ringRadius * 0.85f;
                float inner2Y = (float) Math.sin(angle2) * ringRadius * 0.85f;
                float outer2X = (float) Math.cos(angle2) * ringRadius;
                float outer2Y = (float) Math.sin(angle2) * ringRadius;
                // The innermost call runs first, so each slice is written as triangles (inner1,
                // outer1, outer2) and (inner1, outer2, inner2), filling the band between the two
                // radii.
                offset = GlUtil.putVertex(vertexData, inner2X, inner2Y,
                        ColorPalette.HIGHLIGHT,
                        GlUtil.putVertex(vertexData, outer2X, outer2Y,
                                ColorPalette.HIGHLIGHT,
                                GlUtil.putVertex(vertexData, inner1X, inner1Y,
                                        ColorPalette.HIGHLIGHT,
                                        GlUtil.putVertex(vertexData, outer2X,
                                                outer2Y,
                                                ColorPalette.HIGHLIGHT,
                                                GlUtil.putVertex(vertexData,
                                                        outer1X, outer1Y,
                                                        ColorPalette.HIGHLIGHT,
                                                        GlUtil.putVertex(
                                                                vertexData,
                                                                inner1X,
                                                                inner1Y,
                                                                ColorPalette.HIGHLIGHT,
                                                                offset))))));
            }
            // A new 5760-byte direct buffer is built every frame, because the arc changes with
            // time.
            GlUtil.bindColorAttributes(LayoutUtils.toFloatBuffer(
                    ByteBuffer.allocateDirect(vertexData.length * 4),
                    vertexData), colorPositionLocation, colorAttribLocation);
            // 240 is 40 slices times 6 vertices.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 240);
        }
        drawPiece(undoButton);
        if (removing) {
            // elapsed decides between drawing the banner (up to 1200 ms inclusive) and running the
            // end step once.
            long elapsed = now - removeStartTime;
            if (elapsed <= 1200) {
                float[] vertexData;
                GLES20.glUseProgram(colorProgram);
                GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false,
                        projectionMatrix, 0);
                GLES20.glUniform4fv(colorUniformLocation, 1,
                        ColorPalette.WHITE, 0);
                float left2 = removeIconPosition[0];
                // The banner is a thin vertical bar 0.06 of pieceSize wide, 0.015 world units for
                // pieceSize 0.25, hanging down from the anchor's y.
                float right = left2 + pieceSize * 0.06f;
                float top = removeIconPosition[1];
                // startY is the bar's lower end, from LayoutUtils.interpolate with the remaining
                // 1200 - elapsed ms out of 1200, so its length follows the time left.
                float startY = LayoutUtils.interpolate(pieceSize,
                        1200 - elapsed, 1200.0f, removeIconPosition[1]);
                // 36 floats are 6 vertices of 6 floats; the innermost call is written first,
                // giving triangles (left, top), (right, top), (right, startY) and (left, top),
                // (right, startY), (left, startY).
                vertexData = new float[36];
                float[] color = ColorPalette.HIGHLIGHT;
                GlUtil.putVertex(vertexData, left2, startY, color,
                        GlUtil.putVertex(vertexData, right, startY, color,
                                GlUtil.putVertex(vertexData, left2, top, color,
                                        GlUtil.putVertex(vertexData, right,
                                                startY, color,
                                                GlUtil.putVertex(vertexData,
                                                        right, top, color,
                                                        GlUtil.putVertex(
                                                                vertexData,
                                                                left2, top,
                                                                color, 0))))));
                GlUtil.bindColorAttributes(LayoutUtils.toFloatBuffer(
                        ByteBuffer.allocateDirect(vertexData.length * 4),
                        vertexData), colorPositionLocation,
                        colorAttribLocation);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
            } else {
                // From here on the countdown is over: the undo button is dimmed, the session stops
                // and gets a message, and its queued actions are cleared.
                removing = false;
                undoButton.transform = ColorPalette.DIM;
                Session session = listener.session;
                session.running = false;
                session.undone = false;
                session.send(new Message(5, null, null, null, -1));
                session.actions.clear();
                // The result shown depends on the strategy: size 0 and enabled gives 4 when
                // getTime is at least 3 and 3 below that, size 1 gives 2, any other size gives 1;
                // size 0 and disabled only refreshes the board if the session is waiting.
                if (session.strategy.getSize() == 0) {
                    if (session.strategy.isEnabled()) {
                        if (session.strategy.getTime() >= 3) {
                            session.view.showResult(true, 4);
                        } else {
                            session.view.showResult(true, 3);
                        }
                    } else if (session.waiting) {
                        session.refreshBoard();
                    }
                } else if (session.strategy.getSize() == 1) {
                    session.view.showResult(true, 2);
                } else {
                    session.view.showResult(true, 1);
                }
            }
        }
        drawPiece(whiteLabel);
        drawPiece(whiteReserve);
        drawPiece(blackLabel);
        drawPiece(blackReserve);
        // Per-frame state: a piece that finished appearing is removed after the loop, since
        // removing from the list while its iterator runs would throw
        // ConcurrentModificationException.
        Piece appearedWhite = null;
        selectedPiece = null;
        removingPiece = null;
        // Set for every highlighted piece, including on the frame its highlight ends, so the check
        // after the loop sees the end.
        boolean highlightStillActive = false;
        iter = whiteSprites.iterator();
        while (iter.hasNext()) {
            piece = iter.next();
            // Flags are tested in a fixed order, sliding, vanishing, appearing, shrinking,
            // highlighted, pulsing; only the first one set on a piece is advanced this frame.
            if (piece.sliding) {
                long alive = now - this.millStartTime;
                // The eased time ends the slide once it reaches 500, whatever the raw age.
                long ease = (long) LayoutUtils.easedTime(alive, Math.PI,
                        500.0d, 1.0d, 125.0d, LayoutUtils.easeTerm(alive,
                                alive, alive, 0.5d, alive, alive));
                if (ease < 500L) {
                    // The start position is scaled by the remaining share before interpolate, e.g.
                    // ease 125 leaves a start weight of 375 / 500 = 0.75.
                    float remaining = 500L - ease;
                    piece.position[0] = LayoutUtils.interpolate(
                            piece.targetPosition[0], ease, 500.0f,
                            piece.startPosition[0] * remaining / 500.0f);
                    piece.position[1] = LayoutUtils.interpolate(
                            piece.targetPosition[1], ease, 500.0f,
                            piece.startPosition[1] * remaining / 500.0f);
                    // The sliding piece is not drawn in this loop but saved and drawn after both
                    // lists; if several slide at once, only the last one found is drawn this
                    // frame.
                    selectedPiece = piece;
                } else {
                    piece.sliding = false;
                    // Snapping to the exact target makes BoardLayout.indexOf in checkMill find the
                    // board point.
                    piece.position[0] = piece.targetPosition[0];
                    piece.position[1] = piece.targetPosition[1];
                    checkMill(true, piece, now);
                    selectedPiece = piece;
                }
            } else if (piece.vanishing) {
                long alive = now - this.millStartTime;
                long ease = (long) LayoutUtils.easedTime(alive, Math.PI,
                        500.0d, 1.0d, 125.0d, LayoutUtils.easeTerm(alive,
                                alive, alive, 0.5d, alive, alive));
                if (ease < 500L) {
                    float remaining = 500L - ease;
                    piece.position[0] = LayoutUtils.interpolate(
                            piece.targetPosition[0], ease, 500.0f,
                            piece.startPosition[0] * remaining / 500.0f);
                    piece.position[1] = LayoutUtils.interpolate(
                            piece.targetPosition[1], ease, 500.0f,
                            piece.startPosition[1] * remaining / 500.0f);
                    removingPiece = piece;
                } else {
                    piece.vanishing = false;
                    piece.position[0] = piece.targetPosition[0];
                    piece.position[1] = piece.targetPosition[1];
                    listener.undoMove();
                    removingPiece = piece;
                }
            } else {
                // For 800 ms the alpha is half the pulse value; then the piece is made fully
                // transparent, the session gets a StateTask unless it has stopped, and the piece
                // is removed after the loop.
                if (piece.appearing) {
                    long alive = now - this.millStartTime;
                    if (alive < 800L) {
                        float ease = (float) LayoutUtils.pulse(alive, alive,
                                alive, Math.PI * 2, 800.0d);
                        piece.transform[3] = ease * 0.5f;
                    } else {
                        piece.appearing = false;
                        piece.transform[3] = 0.0f;
                        Session session = listener.session;
                        if (!session.stopped) {
                            session.handler.post(new StateTask(session));
                        }
                        // Only one appeared piece per list is removed per frame; another that ends
                        // in the same frame stays with appearing cleared and alpha 0.
                        appearedWhite = piece;
                    }
                } else if (piece.shrinking) {
                    long alive = now - this.millStartTime;
                    if (alive < 800L) {
                        float ease = (float) LayoutUtils.pulse(alive, alive,
                                alive, Math.PI * 2, 800.0d);
                        piece.transform[3] = ease * 0.5f;
                    } else {
                        piece.shrinking = false;
                        piece.transform[3] = 1.0f;
                        listener.undoMove();
                    }
                } else if (piece.highlighted) {
                    long highlightAge = now - this.millStartTime;
                    if (highlightAge < 800L) {
                        float ease = (float) LayoutUtils.pulse(highlightAge,
                                highlightAge, highlightAge, Math.PI * 2,
                                800.0d);
                        piece.transform[3] = ease;
                    } else {
                        piece.highlighted = false;
                        piece.transform[3] = 1.0f;
                    }
                    highlightStillActive = true;
                } else if (piece.pulsing) {
                    // Uses wall-clock time with a 2000 ms period, so all pulsing pieces fade in
                    // step; alpha ranges from 0.3 upward with half the pulse added.
                    float pulse = (float) LayoutUtils.pulse(now, now, now,
                            Math.PI * 2, 2000.0d);
                    piece.transform[3] = 0.3f + pulse * 0.5f;
                }
                drawPiece(piece);
            }
        }
        if (appearedWhite != null) {
            whiteSprites.remove(appearedWhite);
        }
        // After the local side's mill has shown for 800 ms, input is released and the opponent's
        // removable pieces start pulsing before the board is refreshed.
        if (highlightStillActive
                && (now - millStartTime >= 800L)) {
            millActive = false;
            markRemovablePieces();
            listener.refreshBoard();
        }
        // Mirrors the loop above for the opponent's pieces; its finished slides run checkMill with
        // white false.
        Piece appearedBlack = null;
        boolean blackHighlight = false;
        iter = blackSprites.iterator();
        while (iter.hasNext()) {
            piece = iter.next();
            if (piece.sliding) {
                long alive = now - this.millStartTime;
                long ease = (long) LayoutUtils.easedTime(alive, Math.PI,
                        500.0d, 1.0d, 125.0d, LayoutUtils.easeTerm(alive,
                                alive, alive, 0.5d, alive, alive));
                if (ease < 500L) {
                    float remaining = 500L - ease;
                    piece.position[0] = LayoutUtils.interpolate(
                            piece.targetPosition[0], ease, 500.0f,
                            piece.startPosition[0] * remaining / 500.0f);
                    piece.position[1] = LayoutUtils.interpolate(
                            piece.targetPosition[1], ease, 500.0f,
                            piece.startPosition[1] * remaining / 500.0f);
                    selectedPiece = piece;
                } else {
                    piece.sliding = false;
                    piece.position[0] = piece.targetPosition[0];
                    piece.position[1] = piece.targetPosition[1];
                    checkMill(false, piece, now);
                    selectedPiece = piece;
                }
            } else if (piece.vanishing) {
                long alive = now - this.millStartTime;
                long ease = (long) LayoutUtils.easedTime(alive, Math.PI,
                        500.0d, 1.0d, 125.0d, LayoutUtils.easeTerm(alive,
                                alive, alive, 0.5d, alive, alive));
                if (ease < 500L) {
                    float remaining = 500L - ease;
                    piece.position[0] = LayoutUtils.interpolate(
                            piece.targetPosition[0], ease, 500.0f,
                            piece.startPosition[0] * remaining / 500.0f);
                    piece.position[1] = LayoutUtils.interpolate(
                            piece.targetPosition[1], ease, 500.0f,
                            piece.startPosition[1] * remaining / 500.0f);
                    removingPiece = piece;
                } else {
                    piece.vanishing = false;
                    piece.position[0] = piece.targetPosition[0];
                    piece.position[1] = piece.targetPosition[1];
                    listener.undoMove();
                    removingPiece = piece;
                }
            } else {
                if (piece.appearing) {
                    long alive = now - this.millStartTime;
                    if (alive < 800L) {
                        float ease = (float) LayoutUtils.pulse(alive, alive,
                                alive, Math.PI * 2, 800.0d);
                        piece.transform[3] = ease * 0.5f;
                    } else {
                        piece.appearing = false;
                        piece.transform[3] = 0.0f;
                        Session session = listener.session;
                        if (!session.stopped) {
                            session.handler.post(new StateTask(session));
                        }
                        appearedBlack = piece;
                    }
                } else if (piece.shrinking) {
                    long alive = now - this.millStartTime;
                    if (alive < 800L) {
                        float ease = (float) LayoutUtils.pulse(alive, alive,
                                alive, Math.PI * 2, 800.0d);
                        piece.transform[3] = ease * 0.5f;
                    } else {
                        piece.shrinking = false;
                        piece.transform[3] = 1.0f;
                        listener.undoMove();
                    }
                } else if (piece.highlighted) {
                    long highlightAge = now - this.millStartTime;
                    if (highlightAge < 800L) {
                        float ease = (float) LayoutUtils.pulse(highlightAge,
                                highlightAge, highlightAge, Math.PI * 2,
                                800.0d);
                        piece.transform[3] = ease;
                    } else {
                        piece.highlighted = false;
                        piece.transform[3] = 1.0f;
                    }
                    blackHighlight = true;
                } else if (piece.pulsing) {
                    float pulse = (float) LayoutUtils.pulse(now, now, now,
                            Math.PI * 2, 2000.0d);
                    piece.transform[3] = 0.3f + pulse * 0.5f;
                }
                drawPiece(piece);
            }
        }
        if (appearedBlack != null) {
            blackSprites.remove(appearedBlack);
        }
        // The opponent's mill ends like the local one, but without marking pieces as removable.
        if (blackHighlight && now - millStartTime >= 800L) {
            millActive = false;
            listener.refreshBoard();
        }
        // Moving pieces are drawn last so they stay on top.
        if (selectedPiece != null) {
            drawPiece(selectedPiece);
        }
        if (removingPiece != null) {
            drawPiece(removingPiece);
        }
        Iterator<Piece> extraIter = extraSprites.iterator();
        while (extraIter.hasNext()) {
            drawPiece(extraIter.next());
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport follows the new surface size, but the projection from the constructor stays
        // the same.
        GLES20.glViewport(0, 0, width, height);
        // Recomputed on every surface change, while assets load once per GL context. The ring
        // centre sits in the top-left corner at (-0.875, aspectRatio - 0.125) for pieceSize 0.25.
        // The remove banner is anchored at (0.75, aspectRatio - 0.25).
        undoButtonPosition = new float[] {
                -1.0f + pieceSize / 2.0f, aspectRatio - pieceSize / 2.0f
        };
        removeIconPosition = new float[] {
                1.0f - pieceSize, aspectRatio - pieceSize
        };
        // Assets load only on the first change after onSurfaceCreated; later size changes just
        // move the anchors.
        if (!ready) {
            // All 32 slots are freed, so from here loads take slots in order: white piece 0, black
            // piece 1, board 2, ring 3, the two labels 4 and 5, undo button 6.
            int i = 0;
            while (i < textureSlotFree.length) {
                textureSlotFree[i] = true;
                ++i;
            }
            AssetManager assets = activity.getAssets();
            try {
                // Each stream is closed in a finally block, so a failing decode or upload still
                // releases the asset.
                InputStream stream = assets.open("morris/white-piece.png");
                try {
                    whitePieceTexture = loadWhitePiece(stream);
                } finally {
                    stream.close();
                }
                stream = assets.open("morris/black-piece.png");
                try {
                    blackPieceTexture = loadWhitePiece(stream);
                } finally {
                    stream.close();
                }
                Sprite boardTexture;
                stream = assets.open(twelveMorris ? "morris/morris-12.jpg"
                        : "morris/morris-9.jpg");
                try {
                    boardTexture = loadBoard(stream);
                } finally {
                    stream.close();
                }
                stream = assets.open("morris/white-ring.png");
                try {
                    whiteRingTexture = loadBlackPiece(stream);
                } finally {
                    stream.close();
                }
                // The local side uses the white texture only when player is 1; the opponent gets
                // the other one.
                Sprite myPieceTex =
                        player == 1 ? whitePieceTexture
                                : blackPieceTexture;
                Sprite myNameTex =
                        loadLabel(playerNames[0], -1, 0, 1.0f, 0.2f, 20.0f);
                Sprite opponentPieceTex =
                        player == 1 ? blackPieceTexture
                                : whitePieceTexture;
                Sprite opponentNameTex =
                        loadLabel(playerNames[1], -1, 0, 1.0f, 0.2f, 20.0f);
                Sprite undoTex;
                stream = assets.open("common/undo-button.png");
                try {
                    undoTex = loadUndoButton(stream);
                } finally {
                    stream.close();
                }
                boardSprite = new Piece(boardTexture, new float[] {0.0f, 0.0f},
                        ColorPalette.WHITE);
                // The local label sits 0.1 above the bottom edge and the opponent's 0.1 below the
                // top edge, both at x minus half a piece width, e.g. -0.08.
                whiteLabel = new Piece(myNameTex, new float[] {
                        -whitePieceTexture.width / 2.0f, -aspectRatio + 0.1f
                }, ColorPalette.WHITE);
                blackLabel = new Piece(opponentNameTex, new float[] {
                        -blackPieceTexture.width / 2.0f, aspectRatio - 0.1f
                }, ColorPalette.WHITE);
                // Top-right corner, pieceSize / 2 in from both edges; on a reload the previous
                // button's colour is kept, so a dimmed button stays dimmed.
                undoButton = new Piece(undoTex, new float[] {
                        1.0f - pieceSize / 2.0f, aspectRatio - pieceSize / 2.0f
                }, reloading ? undoButton.transform : ColorPalette.DIM);
                // The reserve icon sits on the same row as its label, placed after the label's
                // width by LayoutUtils.offsetAfter.
                whiteReserve = new Piece(myPieceTex, new float[] {
                        whitePieceTexture.width / 2.0f
                                + LayoutUtils.offsetAfter(myNameTex.width, 2.0f,
                                        whiteLabel.position[0], 0.02f),
                        whiteLabel.position[1]
                }, ColorPalette.WHITE);
                blackReserve = new Piece(opponentPieceTex, new float[] {
                        blackPieceTexture.width / 2.0f
                                + LayoutUtils.offsetAfter(opponentNameTex.width,
                                        2.0f, blackLabel.position[0], 0.02f),
                        blackLabel.position[1]
                }, ColorPalette.WHITE);
                // Twelve pieces per side when twelveMorris is set, otherwise nine.
                // Loaded again for a new context, the same assets take the same slots, so the
                // pieces already made draw as they are.
                int slots = twelveMorris ? 12 : 9;
                i = 0;
                // Pieces are created only on the first load, so a reload does not add a second
                // set.
                while (!reloading && i < slots) {
                    float[] wPos = BoardLayout.startPosition(false, true, i);
                    // Each piece gets its own copy of the colour array because animations write
                    // transform[3]; a shared array would fade every piece together.
                    whiteSprites.add(
                            new Piece(myPieceTex, wPos, new float[] {
                                    ColorPalette.WHITE[0],
                                    ColorPalette.WHITE[1],
                                    ColorPalette.WHITE[2],
                                    ColorPalette.WHITE[3]
                            }));
                    // startPosition places the opponent's reserve pieces, with the same index i as
                    // the local side.
                    float[] bPos = BoardLayout.startPosition(false, false, i);
                    blackSprites.add(
                            new Piece(opponentPieceTex, bPos, new float[] {
                                    ColorPalette.WHITE[0],
                                    ColorPalette.WHITE[1],
                                    ColorPalette.WHITE[2],
                                    ColorPalette.WHITE[3]
                            }));
                    ++i;
                }
            } catch (IOException ignored) {
            }
            // A reload for a new context leaves the ring and the session as they are.
            if (!reloading) {
                // The ring shows only when player is not 1.
                if (player != 1) {
                    drawRing = true;
                } else {
                    drawRing = false;
                }
            }
            // From the next frame onDrawFrame draws everything that was loaded.
            ready = true;
            if (!reloading) {
                // The session is told to resume only on the first load, not after a context
                // reload.
                Session session = listener.session;
                session.handler.post(new ResumeTask(session));
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context holds none of the textures, so onSurfaceChanged loads them again.
        reloading = ready;
        // Cleared so frames drawn before onSurfaceChanged reloads the textures show only the clear
        // colour.
        ready = false;
        float[] bg = ColorPalette.toRgba(clearColor);
        // Textured program: the vertex shader multiplies each position by u_Matrix, and the
        // fragment shader multiplies the sampled texel by u_Color.
        program = LayoutUtils.createProgram(bg[0], bg[1], bg[2], bg[3],
                GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND,
                GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}",
                "precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");
        // The names looked up here have to match the uniform and attribute names in the shader
        // sources above.
        matrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
        colorLocation = GLES20.glGetUniformLocation(program, "u_Color");
        textureUnitLocation =
                GLES20.glGetUniformLocation(program, "u_TextureUnit");
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordLocation =
                GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
        // Colour program: each vertex carries its own RGBA colour, which the fragment shader
        // multiplies by the u_Color uniform.
        colorProgram = GlUtil.createProgram(
                "uniform mat4 u_Matrix;\n" + "\n" + "attribute vec4 a_Position;\n"
                        + "attribute vec4 a_Color;\n" + "\n"
                        + "varying vec4 v_Color;\n" + "\n" + "void main() {\n"
                        + "    v_Color = a_Color;\n"
                        + "    gl_Position = u_Matrix * a_Position;\n" + "}",
                "precision mediump float;\n" + "\n" + "uniform vec4 u_Color;\n"
                        + "\n" + "varying vec4 v_Color;\n" + "\n"
                        + "void main() {\n"
                        + "    gl_FragColor = v_Color * u_Color;\n" + "}");
        colorMatrixLocation = GLES20.glGetUniformLocation(this.colorProgram,
                "u_Matrix");
        colorUniformLocation =
                GLES20.glGetUniformLocation(colorProgram, "u_Color");
        colorPositionLocation =
                GLES20.glGetAttribLocation(colorProgram, "a_Position");
        colorAttribLocation =
                GLES20.glGetAttribLocation(colorProgram, "a_Color");
    }

    // A textured quad on screen together with its animation state.
    public static class Piece {
        /**
         * Shared with other pieces; many pieces use the same Sprite and so the same quad and
         * texture slot.
         */
        public Sprite texture;
        /**
         * The array is changed in place during slides and vanishes, and the constructor stores the
         * caller's array rather than a copy.
         */
        public float[] position;
        /**
         * startPosition and targetPosition have to be set before sliding or vanishing is set,
         * because those animations read both.
         */
        public float[] startPosition;
        public float[] targetPosition;
        /**
         * RGBA multiplier passed as u_Color; index 3 is the alpha that the appear, shrink,
         * highlight and pulse animations change.
         */
        public float[] transform;
        /**
         * Only the first flag set, in the order sliding, vanishing, appearing, shrinking,
         * highlighted, pulsing, is advanced in a frame; sliding and vanishing pieces are drawn
         * after the lists.
         */
        public boolean appearing = false;
        public boolean sliding = false;
        public boolean vanishing = false;
        public boolean shrinking = false;
        public boolean highlighted = false;
        public boolean pulsing = false;

        public Piece(Sprite texture, float[] position, float[] transform) {
            this.texture = texture;
            this.position = position;
            this.transform = transform;
        }
    }

}
