/*
 * Draws a nine or twelve men's morris board with OpenGL ES 2.0 and animates its pieces, reporting
 * finished animations back to a BoardController. onSurfaceCreated compiles a textured program and
 * a vertex-colour program and clears initialized. onSurfaceChanged then loads each image into a
 * numbered texture slot and builds the board, labels, undo button and counters, plus both piece
 * lists on the first load only. Until that has happened onDrawFrame only clears the screen. Each
 * frame draws the board, mill highlight, spinning cursor, fixed widgets and pieces, and advances
 * each piece's slide, return, fade or pulse, all timed from the one shared animStartTime.
 */
package app.chess.ui.board;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.altelix.bomg.ThisApp;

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

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls the three Renderer methods on its render thread: onSurfaceCreated for each
 * new GL context, onSurfaceChanged after it and on every resize, and onDrawFrame for each frame.
 */
@SuppressWarnings({"unused", "unchecked", "Convert2Diamond"})
public class MorrisRenderer implements GLSurfaceView.Renderer {

    // Duration of the fade and pulse animations.
    private static final long ANIM_TIME = 800;
    // Duration of the slide animations.
    private static final long FIX_ANIM_TIME = 500;

    // Number of texture slots.
    private static final int MAX_RINGS = 32;

    public final float[] identityMatrix = new float[16];
    // Scratch matrix: drawSprite and the cursor overwrite it with the projection translated to the
    // item being drawn, so its value only holds for the current draw call.
    public final float[] mvpMatrix = new float[16];
    // Orthographic projection built in the constructor: x spans -1 to 1 and y spans -aspect to
    // aspect, so one unit has the same length on both axes.
    public final float[] projectionMatrix = new float[16];
    public Activity activity;
    // Receives onMoveFinished and requestRefresh when animations end; its game field gives the
    // GameController whose handler receives the posted tasks.
    public BoardController callback;
    // Chooses 12 or 9 pieces per side, the board image and which mill table, CompactBoardMills or
    // LocalEngine, is used.
    public boolean twelveMen;

    public int screenWidth;
    public int screenHeight;
    // Screen height divided by width; the top and bottom of the visible area sit at +aspect and
    // -aspect.
    public float aspect = 1F;
    public int matrixLoc;

    // Full-width board image, centred at the origin.
    public Piece boardSprite;

    public Piece undoButton;

    // Name labels: player1Marker near the bottom edge, player2Marker near the top.
    public Piece player1Marker;
    public Piece player2Marker;

    // Images shared by every piece of a colour; which list uses which image depends on playerMode.
    public Sprite blackPiece;
    public Sprite whitePiece;

    // Single piece icons drawn to the right of the name labels; a reload keeps their previous
    // sprites.
    public Piece whiteCounter;
    public Piece blackCounter;

    // Drawn last, over everything else.
    public List<Piece> overlays = new ArrayList<>();

    // Pieces of each side, white drawn first; a piece that finishes fading out is removed from its
    // list by onDrawFrame.
    public List<Piece> whitePieces = new ArrayList<>();
    public List<Piece> blackPieces = new ArrayList<>();

    // The piece currently sliding to a new spot; drawn on top of the others.
    public Piece selectedPiece;
    // The piece currently returning to its spot; drawn on top of the others.
    public Piece pendingPiece;

    // Centre of the spinning cursor ring.
    public float[] cursorPos;

    public Sprite whiteRing;
    // Mesh outlining the mills found by highlightMills; drawn only while millPending is true.
    public VertexBatch highlightMesh;

    // Whether the mill formation is in progress (aka pending).
    public boolean millPending = false;

    // Texture slots; a slot is free while its entry is true.
    public boolean[] occupied = new boolean[MAX_RINGS];

    // Texture ids by slot.
    public int[] textures = new int[MAX_RINGS];

    // Start time of the current animation.
    public long animStartTime;

    // Side of the undo button, and the inset that keeps the cursor and the undo button off the
    // screen edges.
    public float pieceSize = 0.25F;
    // Packed ARGB colour, split into floats by ColorPalette.toRgba and passed to
    // LayoutUtils.createProgram in onSurfaceCreated.
    public int themeColor = 0xff11887b;
    // Outer radius of the cursor ring; its inner edge sits at 85% of this, 0.10625 for the default
    // 0.125.
    public float ringRadius = 0.125F;
    // 1 gives the white list the white image and hides the cursor on first load; any other value
    // swaps the images and shows it.
    public int playerMode;
    // False from onSurfaceCreated until the end of the next onSurfaceChanged; onDrawFrame only
    // clears the screen meanwhile.
    public boolean initialized = false;
    /** The textures are loaded again for a new GL context, with the game already under way. */
    public boolean reloading;
    public boolean showCursor = true;
    // Player names: index 0 labels the bottom marker, index 1 the top one.
    public String[] imageNames;
    // Handles for the textured program; the fields ending in Color, and colorAttrLoc, belong to
    // the vertex-colour program. All are valid only in the GL context onSurfaceCreated last built
    // them in.
    public int programTexture;
    public int textureUnitLoc;
    public int texCoordLoc;
    public int colorLoc;
    public int positionLoc;
    public int programColor;
    public int matrixLocColor;
    public int colorLocColor;
    public int positionLocColor;
    public int colorAttrLoc;

    // Takes the screen size from the application object, so the projection is fixed here before
    // any surface exists; for a 1080x1920 screen aspect is 1920 / 1080 ≈ 1.78.
    public MorrisRenderer(Activity activity, boolean twelveMen, BoardController callback,
                          String[] imageNames, int playerMode) {
        this.activity = activity;
        this.twelveMen = twelveMen;
        this.callback = callback;
        this.imageNames = imageNames;
        this.playerMode = playerMode;

        // The aspect ratio comes in handy everywhere.
        int[] screenSize = ((ThisApp)activity.getApplicationContext()).screenSize;
        int x1 = screenSize[0], y1 = screenSize[1];
        screenWidth = x1;
        screenHeight = y1;
        aspect = (float) y1 / (float) x1;

        Matrix.orthoM(projectionMatrix, 0, -1F, 1F, -aspect, aspect, -1F, 1F);
        Matrix.setIdentityM(identityMatrix, 0);
    }

    // Decodes an image into a 0.16-unit square sprite centred on the origin, uploads it into the
    // next free texture slot and recycles the bitmap once TextureLoader.loadTexture has returned.
    public final Sprite loadPiece (InputStream ois) {
        Sprite w = new Sprite();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Prevents Android from resizing the bitmap for the device's density.
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeStream(ois, null, opt);

        w.width = w.height = 0.16F;
        // Two triangles of x, y, u, v: corners at ±0.08, with v at 1 on the bottom edge and 0 on
        // the top because bitmap rows run top to bottom.
        float[] TABLE_VERTICES = {
                -0.08F, -0.08F,
                0F, 1F,
                0.08F, -0.08F,
                1F, 1F,
                0.08F, 0.08F,
                1F, 0F,
                -0.08F, -0.08F,
                0F, 1F,
                0.08F, 0.08F,
                1F, 0F,
                -0.08F, 0.08F,
                0F, 0F
        };
        // Four bytes per float, so the 24 floats take 96 bytes; GL reads client-side vertex data
        // from a direct, native buffer.
        FloatBuffer fb = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(4 * TABLE_VERTICES.length), TABLE_VERTICES);
        w.vertices = fb;

        // The slot index is both the sprite's textureId and the key into textures, so drawSprite
        // can find the GL texture id again.
        w.textureId = findFreeTextureSlot();
        textures[ w.textureId ] = TextureLoader.loadTexture(bitmap, w.textureId);
        bitmap.recycle();

        return w;
    }

    // Same steps as loadPiece with a quad 0.176 units wide, 10% wider than a piece.
    public final Sprite loadRing (InputStream ois) {
        Sprite w = new Sprite();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Prevents Android from resizing the bitmap for the device's density.
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeStream(ois, null, opt);

        w.width = w.height = 0.176F;
        float[] TABLE_VERTICES = {
                -0.088F, -0.088F,
                0F, 1F,
                0.088F, -0.088F,
                1F, 1F,
                0.088F, 0.088F,
                1F, 0F,
                -0.088F, -0.088F,
                0F, 1F,
                0.088F, 0.088F,
                1F, 0F,
                -0.088F, 0.088F,
                0F, 0F
        };
        FloatBuffer fb = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(4 * TABLE_VERTICES.length), TABLE_VERTICES);
        w.vertices = fb;

        w.textureId = findFreeTextureSlot();
        textures[ w.textureId ] = TextureLoader.loadTexture(bitmap, w.textureId);
        bitmap.recycle();

        return w;
    }

    // Same steps with a 2x2 quad: it spans x from -1 to 1, the full width, and y from -1 to 1,
    // leaving aspect - 1 above and below, where the labels, counters and undo button are placed.
    public final Sprite loadBoard (InputStream is) {
        Sprite w = new Sprite();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);

        // The background image will by-default have width equal to the screen.
        w.width = w.height = 2F;
        float[] TABLE_VERTICES = {
                -1F, -1F,
                0F, 1F,
                1F, -1F,
                1F, 1F,
                1F, 1F,
                1F, 0F,
                -1F, -1F,
                0F, 1F,
                1F, 1F,
                1F, 0F,
                -1F, 1F,
                0F, 0F
        };
        FloatBuffer fb = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(4 * TABLE_VERTICES.length), TABLE_VERTICES);
        w.vertices = fb;

        w.textureId = findFreeTextureSlot();
        textures[ w.textureId ] = TextureLoader.loadTexture(bitmap, w.textureId);
        bitmap.recycle();

        return w;
    }

    // The quad side comes from pieceSize, so changing pieceSize before onSurfaceChanged resizes
    // the button and moves its corner inset and the cursor's together.
    public final Sprite loadUndoButton (InputStream is) {
        Sprite w = new Sprite();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);

        w.width = w.height = pieceSize;
        float[] TABLE_VERTICES = {
                -pieceSize / 2F, -pieceSize / 2F,
                0F, 1F,
                +pieceSize / 2F, -pieceSize / 2F,
                1F, 1F,
                +pieceSize / 2F, +pieceSize / 2F,
                1F, 0F,
                -pieceSize / 2F, -pieceSize / 2F,
                0F, 1F,
                +pieceSize / 2F, +pieceSize / 2F,
                1F, 0F,
                -pieceSize / 2F, +pieceSize / 2F,
                0F, 0F
        };
        FloatBuffer fb = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(4 * TABLE_VERTICES.length), TABLE_VERTICES);
        w.vertices = fb;

        w.textureId = findFreeTextureSlot();
        textures[ w.textureId ] = TextureLoader.loadTexture(bitmap, w.textureId);
        bitmap.recycle();

        return w;
    }

    // Claims the lowest free slot by clearing its flag. onSurfaceChanged frees all slots before
    // loading, so load order fixes each slot: white piece 0, black piece 1, board 2, ring 3,
    // labels 4 and 5, undo 6. Returns -1 when all 32 are taken.
    public final int findFreeTextureSlot() {
        for (int i = 0; i < occupied.length; i++) {
            if (occupied[i]) {
                occupied[i] = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * Renders the given text into a texture and returns it as a sprite.
     * The text is scaled down when it exceeds the given fractions of the screen width.
     */
    public final Sprite loadLabel (String text, int resId, int color, float xScale, float yScale, float textSizeInTimesOfMM) {
        Bitmap image = GlUtil.createTextBitmap(text, textSizeInTimesOfMM, resId, color, Bitmap.Config.ARGB_8888, screenWidth);

        // Makes sure the label doesn't go outside of its area.
        if (image.getWidth() > xScale * screenWidth / 2.0f
                || image.getHeight() > yScale * screenWidth / 2.0f) {
            float x = image.getWidth();
            x = LayoutUtils.fitWidth(xScale, screenWidth, 2.0F, x);
            float y = image.getHeight();
            // scaleDown divides both sides alike, keeping the text's proportions.
            float scaleDown = LayoutUtils.fitHeight(yScale, screenWidth, 2.0F, y, x);
            Bitmap scaled = Bitmap.createScaledBitmap(image, (int) (image.getWidth() / scaleDown), (int) (image.getHeight() / scaleDown), true);
            // createScaledBitmap can hand back the same bitmap when the size is unchanged;
            // recycling it then would destroy the image still in use.
            if (scaled != image) {
                image.recycle();
            }
            image = scaled;
        }
        Sprite sw = new Sprite();
        GlUtil.fitSprite(sw, image, screenWidth, screenWidth);
        sw.textureId = findFreeTextureSlot();
        textures[ sw.textureId ] = TextureLoader.loadTexture(image, sw.textureId);
        image.recycle();

        return sw;
    }

	/**
     * Draw the pieces with a given texture.
     */
    public final void drawSprite(Piece pw) {
        Sprite w = pw.sprite;
        FloatBuffer fb = w.vertices;
        int index = w.textureId;

        GLES20.glUseProgram(programTexture);

        Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, pw.pos[0], pw.pos[1], 0);
        GLES20.glUniformMatrix4fv(matrixLoc, 1, false, mvpMatrix, 0);
        GlUtil.bindVertexAttributes(fb, positionLoc, texCoordLoc);
        TextureLoader.bindTexture(textureUnitLoc, textures, index);
        GLES20.glUniform4fv(colorLoc, 1, pw.color, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 2 * 3);
    }

    /**
     * Mark removable black pieces after a mill. These are all the pieces that are not in a mill,
     * or, if all of them are in mills, all of them.
     */
    public void markRemovable() {
        // Board spots taken by black pieces.
        boolean[] blacks = new boolean[24];
        // Maps each black piece to its board spot; a position with no spot (index -1) is skipped.
        Iterator<Piece> iterator = blackPieces.iterator();
        while (iterator.hasNext()) {
            Piece wk = iterator.next();

            int from = BoardLayout.indexOf(false, wk.pos);
            if (from != -1) {
                blacks[from] = true;
            }
        }

        // Spots that are part of a complete mill.
        boolean[] nomill = new boolean[24];
        ArrayList<Integer> rem = new ArrayList();
        // Each mill is a row of spot indices; the table depends on the board size.
        int[][] category = twelveMen ? CompactBoardMills.MILLS : LocalEngine.MILLS;
        for (int c = 0; c < category.length; c++) {
            // Only mills whose three spots all hold black pieces count.
            if (!(blacks[category[c][0]] && blacks[category[c][1]] && blacks[category[c][2]])) {
                continue;
            }
            nomill[category[c][0]] = nomill[category[c][1]] = nomill[category[c][2]] = true;
        }
        // rem collects black spots outside every full mill. Example: blacks on the three spots of
        // one mill plus one lone spot give rem = the lone spot; without the lone piece rem stays
        // empty and the fallback below adds all three.
        for (int c = 0; c < 24; c++) {
            if (blacks[c]) {
                if (!nomill[c]) {
                    rem.add(c);
                }
            }
        }

        // At the end, if nothing is found, all pieces are removable.
        if (rem.isEmpty()) {
            for (int c = 0; c < 24; c++) {
                if (blacks[c]) {
                    rem.add(c);
                }
            }
        }

        Iterator<Integer> it = rem.iterator();
        while (it.hasNext()) {
            int co = it.next();
            float[] pos = BoardLayout.positionAt(false, co);
            // Marking goes by position lookup, so the flag lands on whichever piece sits at that
            // spot; onDrawFrame then pulses its alpha.
            Piece wk = findPiece(blackPieces, pos);
            wk.highlighted = true;
        }
    }

	/**
     * Highlight the mills formed by a piece. If there are none, the callback is told that the move is done.
     */
    public final void highlightMills(boolean whiteTurn, Piece src, long now) {
        // The mills checked come from millsAt(from); from is skipped in each, since the moved
        // piece's pos was already set to toPos.
        int from = BoardLayout.indexOf(false, src.pos);

        int[][] category = twelveMen ? CompactBoardMills.millsAt(from) : LocalEngine.millsAt(from);
        ArrayList millCategory = new ArrayList();
        // The white and black branches differ only in the list searched.
        if (whiteTurn) {
            for (int x = 0; x < category.length; x++) {
                boolean isMill = true;
                for (int i = 0; i < category[x].length; i++) {
                    // Skip for the piece which has just moved, since it is already
                    // considered to be on the board.
                    if (category[x][i] == from) {
                        continue;
                    }
                    float[] pos = BoardLayout.positionAt(false, category[x][i]);
                    // A missing piece on any other spot of the mill rules it out at once.
                    Piece wk = findPiece(whitePieces, pos);
                    if (wk == null) {
                        isMill = false;
                        break;
                    }
                }
                if (isMill) {
                    // One move can complete more than one mill; each is added to millCategory and
                    // all of its pieces pulse.
                    millPending = true;

                    millCategory.add(category[x]);
                    // Pulse every piece of this mill.
                    for (int i = 0; i < category[x].length; i++) {
                        float[] pos = BoardLayout.positionAt(false, category[x][i]);
                        Piece wk = findPiece(whitePieces, pos);
                        wk.pulsing = true;
                    }
                }
            }
        } else {
            for (int x = 0; x < category.length; x++) {
                boolean isMill = true;
                for (int i = 0; i < category[x].length; i++) {
                    // Skip for the piece which has just moved, since it is already
                    // considered to be on the board.
                    if (category[x][i] == from) {
                        continue;
                    }
                    float[] pos = BoardLayout.positionAt(false, category[x][i]);
                    Piece wk = findPiece(blackPieces, pos);
                    if (wk == null) {
                        isMill = false;
                        break;
                    }
                }
                if (isMill) {
                    millPending = true;

                    millCategory.add(category[x]);
                    // Pulse every piece of this mill.
                    for (int i = 0; i < category[x].length; i++) {
                        float[] pos = BoardLayout.positionAt(false, category[x][i]);
                        Piece wk = findPiece(blackPieces, pos);
                        wk.pulsing = true;
                    }
                }
            }
        }

        // Resetting animStartTime here starts the pulse now; onDrawFrame clears millPending once
        // ANIM_TIME (800 ms) has passed. With no mill the move ends here and the controller is
        // asked to refresh.
        if (millPending) {
            this.animStartTime = now;
            highlightMesh = GlUtil.millHighlight(false, millCategory, 0.02F, ColorPalette.HIGHLIGHT);
        } else {
            callback.requestRefresh();
        }
    }

    // Draws back to front: board, mill highlight, cursor, undo button, labels and counters,
    // resting and fading pieces of both colours, the moving pieces, then overlays. States advance
    // while drawing, so each state's end step (snap, callback, removal) runs on the first frame
    // past its time.
    @Override
	public void onDrawFrame(GL10 gl) {
        // Cleared before the initialized check so the screen is blank, not stale, until the first
        // surface change in each GL context has loaded everything.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (!initialized) {
            return;
        }

        // One timestamp per frame keeps every piece in the frame on the same clock.
        long now = System.currentTimeMillis();

        drawSprite(boardSprite);

        // Mill highlight.
        if (millPending) {
            // The highlight mesh uses the untranslated projection, so its vertices are placed as
            // given.
            GLES20.glUseProgram(programColor);
            GLES20.glUniformMatrix4fv(matrixLocColor, 1, false, projectionMatrix, 0);
            GLES20.glUniform4fv(colorLocColor, 1, ColorPalette.WHITE, 0);
            GlUtil.bindColorAttributes(highlightMesh.vertices, positionLocColor, colorAttrLoc);
            ArrayDrawer gm = (ArrayDrawer) highlightMesh.drawable;
            gm.draw();
        }

        // Spinning cursor ring.
        if (showCursor) {
            GLES20.glUseProgram(programColor);

            // cursorPos has been set by now, because initialized only turns true in
            // onSurfaceChanged after cursorPos is assigned.
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, cursorPos[0], cursorPos[1], 0);
            GLES20.glUniformMatrix4fv(matrixLocColor, 1, false, mvpMatrix, 0);
            GLES20.glUniform4fv(colorLocColor, 1, ColorPalette.WHITE, 0);

            // Start angle and sweep of the arc, both changing over time.
            double t1 = now;
            double t2 = now * 2L;
            double wave = Math.cos(t2 * Math.PI / 1500.0) * 238.73241463784302;
            double angleStart = (t1 - wave) * 1.8 * Math.PI / 1500.0;
            // The end angle repeats the start formula 562 ms later, so the sweep is the gap
            // between two points of the same wavy curve and grows and shrinks as the cosine terms
            // drift apart.
            long later = 562L + now;
            double t3 = later;
            double t4 = later * 2L;
            double wave2 = Math.cos(t4 * Math.PI / 1500.0) * 238.73241463784302;
            double angleSweep = (t3 - wave2) * 1.8 * Math.PI / 1500.0 - angleStart;

            // 40 segments of two triangles, each vertex x, y and a colour.
            float[] TABLE_VERTICES = new float[1440];
            // 1440 floats = 40 segments x 6 vertices x 6 floats, x and y plus the colour; w is the
            // write offset that putVertex advances.
            int w = 0;
            for (int i = 0; i < 40; i++) {
                double s1 = i;
                // a1 and a2 are the angles at the start and end of segment i, so each segment
                // starts where the previous one ended.
                double a1 = LayoutUtils.arcAngle(s1, s1, s1, angleSweep, 40.0, angleStart);
                double s2 = i + 1;
                double a2 = LayoutUtils.arcAngle(s2, s2, s2, angleSweep, 40.0, angleStart);

                float x1, y1, x2, y2, x3, y3, x4, y4;

                // Inner points at 0.85 of ringRadius and outer points at the full radius make the
                // band 15% of the radius thick.
                x1 = (float) Math.cos(a1) * ringRadius * 0.85F;
                y1 = (float) Math.sin(a1) * ringRadius * 0.85F;
                x2 = (float) Math.cos(a1) * ringRadius;
                y2 = (float) Math.sin(a1) * ringRadius;
                x3 = (float) Math.cos(a2) * ringRadius * 0.85F;
                y3 = (float) Math.sin(a2) * ringRadius * 0.85F;
                x4 = (float) Math.cos(a2) * ringRadius;
                y4 = (float) Math.sin(a2) * ringRadius;

                // The two triangles inner-start, outer-start, outer-end and inner-start,
                // outer-end, inner-end cover the quad between the two angles.
                w = GlUtil.putVertex(TABLE_VERTICES, x1, y1, ColorPalette.HIGHLIGHT, w);
                w = GlUtil.putVertex(TABLE_VERTICES, x2, y2, ColorPalette.HIGHLIGHT, w);
                w = GlUtil.putVertex(TABLE_VERTICES, x4, y4, ColorPalette.HIGHLIGHT, w);
                w = GlUtil.putVertex(TABLE_VERTICES, x1, y1, ColorPalette.HIGHLIGHT, w);
                w = GlUtil.putVertex(TABLE_VERTICES, x4, y4, ColorPalette.HIGHLIGHT, w);
                w = GlUtil.putVertex(TABLE_VERTICES, x3, y3, ColorPalette.HIGHLIGHT, w);
            }
            FloatBuffer fb = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(4 * TABLE_VERTICES.length), TABLE_VERTICES);

            GlUtil.bindColorAttributes(fb, positionLocColor, colorAttrLoc);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 40 * 6);
        }

        drawSprite(undoButton);

        drawSprite(player1Marker);
        drawSprite(whiteCounter);

        drawSprite(player2Marker);
        drawSprite(blackCounter);

        Piece piece;
        Iterator<Piece> it;

        // Set when a mill's pulse animation is running.
        boolean needsRefresh = false;
        // Cleared every frame and set again by the loops below, so a piece stops being drawn on
        // top once its motion ends.
        selectedPiece = null;
        pendingPiece = null;

        // piece holds the white piece to remove after the loop.
        piece = null;
		it = whitePieces.iterator();
		while (it.hasNext()) {
			Piece self = it.next();

			// Sliding and returning pieces are not drawn inside the loop; they are kept and drawn
			// after both lists so they pass over the other pieces.
			if (self.sliding) {
                // eased is an eased elapsed time in ms from LayoutUtils; the motion runs while it
                // is below FIX_ANIM_TIME (500).
                double elapsed = now - animStartTime;
                long eased = (long) LayoutUtils.easedTime(elapsed, Math.PI, 500.0, 1.0, 125.0,
                        LayoutUtils.easeTerm(elapsed, elapsed, elapsed, 0.5, elapsed, elapsed));

                selectedPiece = self;
			    if (eased < FIX_ANIM_TIME) {
                    float remaining = FIX_ANIM_TIME - eased;
                    // The last argument weights fromPos by the time left: at eased 125 the weight
                    // is (500 - 125) / 500 = 0.75.
                    self.pos[0] = LayoutUtils.interpolate(self.toPos[0], eased, FIX_ANIM_TIME, self.fromPos[0] * remaining / FIX_ANIM_TIME);
                    self.pos[1] = LayoutUtils.interpolate(self.toPos[1], eased, FIX_ANIM_TIME, self.fromPos[1] * remaining / FIX_ANIM_TIME);
                } else {
                    // On the first frame past the end the piece is snapped to toPos, so it rests
                    // exactly on its spot, and only then are mills checked.
                    self.sliding = false;
                    self.pos[0] = self.toPos[0];
                    self.pos[1] = self.toPos[1];

                    // Check if there are any mills formed...
                    highlightMills(true, self, now);
                }
			} else if (self.returning) {
                double elapsed = now - animStartTime;
                long eased = (long) LayoutUtils.easedTime(elapsed, Math.PI, 500.0, 1.0, 125.0,
                        LayoutUtils.easeTerm(elapsed, elapsed, elapsed, 0.5, elapsed, elapsed));

                // A returning piece ends by telling the controller the move is over, with no mill
                // check.
                pendingPiece = self;
			    if (eased < FIX_ANIM_TIME) {
                    float remaining = FIX_ANIM_TIME - eased;
                    self.pos[0] = LayoutUtils.interpolate(self.toPos[0], eased, FIX_ANIM_TIME, self.fromPos[0] * remaining / FIX_ANIM_TIME);
                    self.pos[1] = LayoutUtils.interpolate(self.toPos[1], eased, FIX_ANIM_TIME, self.fromPos[1] * remaining / FIX_ANIM_TIME);
                } else {
                    self.returning = false;
                    self.pos[0] = self.toPos[0];
                    self.pos[1] = self.toPos[1];

                    callback.onMoveFinished();
                }
			} else {
				if (self.fadingOut) {
					// The fade runs for ANIM_TIME from animStartTime; at the end the piece is
					// fully transparent and is still drawn once at alpha 0 in this frame.
					if (now - animStartTime < ANIM_TIME) {
                        double elapsed = now - animStartTime;
						self.color[3] = 0.5f * (float) LayoutUtils.pulse(elapsed, elapsed, elapsed, 2 * Math.PI, ANIM_TIME);
					} else {
						self.fadingOut = false;
						self.color[3] = 0.0f;

                        GameController host = callback.game;
                        if (!host.busy) {
                            // Posted to the host's handler so the notification runs on that
                            // handler's thread rather than the render thread, and is skipped while
                            // the host is busy.
                            host.handler.post(new FinishCheckTask(host));
                        }

						// Removed after the loop, so the list is not changed while iterating.
						piece = self;
					}
				} else if (self.fadingIn) {
					if (now - animStartTime < ANIM_TIME) {
                        double elapsed = now - animStartTime;
						self.color[3] = 0.5f * (float) LayoutUtils.pulse(elapsed, elapsed, elapsed, 2 * Math.PI, ANIM_TIME);
					} else {
						// Fade-in ends at full alpha 1 and reports the move as finished.
						self.fadingIn = false;
						self.color[3] = 1.0f;

						callback.onMoveFinished();
					}
				} else if (self.pulsing) {
					if (now - animStartTime < ANIM_TIME) {
                        double elapsed = now - animStartTime;
						// The mill pulse uses the full pulse value as alpha, twice the 0.5 factor
						// of the fades.
						self.color[3] = (float) LayoutUtils.pulse(elapsed, elapsed, elapsed, 2 * Math.PI, ANIM_TIME);
					} else {
						self.pulsing = false;
						self.color[3] = 1.0f;
					}
                    // Set on every pulse frame, including the one where the pulse ends: at elapsed
                    // 800 ms pulsing is cleared here and the check after the loop clears
                    // millPending in the same frame, so it runs its end step once.
                    needsRefresh = true;
				} else if (self.highlighted) {
                    // Driven by the wall clock, with 2000 passed to pulse, not by animStartTime,
                    // so the pulse keeps going until the flag is cleared and other animations do
                    // not restart it.
                    self.color[3] = 0.3f + 0.5f * (float) LayoutUtils.pulse(now, now, now, 2 * Math.PI, 2000);
                }
                drawSprite(self);
            }
		}
		if (piece != null) {
			whitePieces.remove(piece);
		}
        // Once a white mill's pulse is over, black pieces are marked removable and the controller
        // is asked to refresh.
        if (needsRefresh) {
			if (now - animStartTime < ANIM_TIME) {
			    // pass.
			} else {
				millPending = false;
				markRemovable();
				callback.requestRefresh();
			}
		}

        // Same pass for black pieces; needsRefresh and piece are reset so white's results do not
        // carry over.
        piece = null;
        needsRefresh = false;
        it = blackPieces.iterator();
        while (it.hasNext()) {
            Piece self = it.next();

            if (self.sliding) {
                double elapsed = now - animStartTime;
                long eased = (long) LayoutUtils.easedTime(elapsed, Math.PI, 500.0, 1.0, 125.0,
                        LayoutUtils.easeTerm(elapsed, elapsed, elapsed, 0.5, elapsed, elapsed));

                selectedPiece = self;
                if (eased < FIX_ANIM_TIME) {
                    float remaining = FIX_ANIM_TIME - eased;
                    self.pos[0] = LayoutUtils.interpolate(self.toPos[0], eased, FIX_ANIM_TIME, self.fromPos[0] * remaining / FIX_ANIM_TIME);
                    self.pos[1] = LayoutUtils.interpolate(self.toPos[1], eased, FIX_ANIM_TIME, self.fromPos[1] * remaining / FIX_ANIM_TIME);
                } else {
                    self.sliding = false;
                    self.pos[0] = self.toPos[0];
                    self.pos[1] = self.toPos[1];

                    // Check if there are any mills formed...
                    highlightMills(false, self, now);
                }
            } else if (self.returning) {
                double elapsed = now - animStartTime;
                long eased = (long) LayoutUtils.easedTime(elapsed, Math.PI, 500.0, 1.0, 125.0,
                        LayoutUtils.easeTerm(elapsed, elapsed, elapsed, 0.5, elapsed, elapsed));

                pendingPiece = self;
                if (eased < FIX_ANIM_TIME) {
                    float remaining = FIX_ANIM_TIME - eased;
                    self.pos[0] = LayoutUtils.interpolate(self.toPos[0], eased, FIX_ANIM_TIME, self.fromPos[0] * remaining / FIX_ANIM_TIME);
                    self.pos[1] = LayoutUtils.interpolate(self.toPos[1], eased, FIX_ANIM_TIME, self.fromPos[1] * remaining / FIX_ANIM_TIME);
                } else {
                    self.returning = false;
                    self.pos[0] = self.toPos[0];
                    self.pos[1] = self.toPos[1];

                    callback.onMoveFinished();
                }
            } else {
                if (self.fadingOut) {
                    if (now - animStartTime < ANIM_TIME) {
                        double elapsed = now - animStartTime;
                        self.color[3] = 0.5f * (float) LayoutUtils.pulse(elapsed, elapsed, elapsed, 2 * Math.PI, ANIM_TIME);
                    } else {
                        self.fadingOut = false;
                        self.color[3] = 0.0f;

                        GameController host = callback.game;
                        if (!host.busy) {
                            host.handler.post(new FinishCheckTask(host));
                        }

                        // Removed after the loop, so the list is not changed while iterating.
                        piece = self;
                    }
                } else if (self.fadingIn) {
                    if (now - animStartTime < ANIM_TIME) {
                        double elapsed = now - animStartTime;
                        self.color[3] = 0.5f * (float) LayoutUtils.pulse(elapsed, elapsed, elapsed, 2 * Math.PI, ANIM_TIME);
                    } else {
                        self.fadingIn = false;
                        self.color[3] = 1.0f;

                        callback.onMoveFinished();
                    }
                } else if (self.pulsing) {
                    if (now - animStartTime < ANIM_TIME) {
                        double elapsed = now - animStartTime;
                        self.color[3] = (float) LayoutUtils.pulse(elapsed, elapsed, elapsed, 2 * Math.PI, ANIM_TIME);
                    } else {
                        self.pulsing = false;
                        self.color[3] = 1.0f;
                    }
                    needsRefresh = true;
                } else if (self.highlighted) {
                    self.color[3] = 0.3f + 0.5f * (float) LayoutUtils.pulse(now, now, now, 2 * Math.PI, 2000);
                }
				drawSprite(self);
            }
        }
        if (piece != null) {
            blackPieces.remove(piece);
        }
        // A black mill ends the same way but without calling markRemovable.
        if (needsRefresh) {
			if (now - animStartTime < ANIM_TIME) {
			    // pass.
			} else {
				millPending = false;
				callback.requestRefresh();
			}
		}

		// Moving pieces are drawn after everything else, so they stay on top.
		if (selectedPiece != null) {
			drawSprite(selectedPiece);
		}
		if (pendingPiece != null) {
			drawSprite(pendingPiece);
		}

        // Overlays go through the same sprite path, in list order.
        for (Piece x : overlays) {
            drawSprite(x);
        }
	}

    // Runs after onSurfaceCreated and on every size change; loading happens only while initialized
    // is false, so a resize of a live context just resets the viewport and cursor position.
    @Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);

        // Top-left corner inset by half a pieceSize: (-0.875, aspect - 0.125) with the default
        // 0.25.
        cursorPos = new float[] {
                -1F + pieceSize / 2F,
                aspect - pieceSize / 2F
        };

        if (!initialized) {
            // Initialize everything.
            for (int i = 0; i < MAX_RINGS; i++) {
                // true marks a slot free, so slots are handed out again from 0.
                occupied[i] = true;
            }

            try {
                AssetManager surface = activity.getAssets();
                Sprite wi, hi;
                Sprite boardImage, label1, label2, undoImage;
                InputStream in;

                // Each stream is closed right after its image is decoded and uploaded.
                whitePiece = loadPiece(in = surface.open("morris/white-piece.png"));
                in.close();
                blackPiece = loadPiece(in = surface.open("morris/black-piece.png"));
                in.close();
                boardImage = loadBoard(in = surface.open(twelveMen ? "morris/morris-12.jpg" : "morris/morris-9.jpg"));
                in.close();
                whiteRing = loadRing(in = surface.open("morris/white-ring.png"));
                in.close();
                // wi and hi are the images for the whitePieces and blackPieces lists; playerMode 1
                // keeps white on white, any other mode swaps them.
                wi = playerMode == 1 ? whitePiece : blackPiece;
                // Labels may take the full width (xScale 1.0) and 0.2 of it in height; -1 and 0 go
                // in as loadLabel's resId and color.
                label1 = loadLabel(imageNames[0], -1, 0, 1.0F, 0.2F, 20.0F);
                hi = playerMode == 1 ? blackPiece : whitePiece;
                label2 = loadLabel(imageNames[1], -1, 0, 1.0F, 0.2F, 20.0F);
                undoImage = loadUndoButton(in = surface.open("common/undo-button.png"));
                in.close();

                Piece w;

                w = new Piece(boardImage, new float[] {
                        0F,
                        0F,
                }, ColorPalette.WHITE);
                boardSprite = w;

                // Player 1 label sits 0.1 above the bottom edge, shifted left by half a piece
                // width.
                w = new Piece(label1, new float[] {
                        -whitePiece.width / 2F,
                        -aspect + 0.1F
                }, ColorPalette.WHITE);
                player1Marker = w;

                // Player 2 label mirrors it, 0.1 below the top edge.
                w = new Piece(label2, new float[] {
                        -blackPiece.width / 2F,
                        +aspect - 0.1F
                }, ColorPalette.WHITE);
                player2Marker = w;

                // Top-right corner; a reload keeps the button's previous colour, a first load
                // starts it as ColorPalette.DIM.
                w = new Piece(undoImage, new float[] {
                        +1F - pieceSize / 2F,
                        +aspect - pieceSize / 2F
                }, reloading ? undoButton.color : ColorPalette.DIM);
                undoButton = w;

                // The counters sit right of the player labels.
                w = new Piece(reloading ? whiteCounter.sprite : wi, new float[] {
                        whitePiece.width / 2F + LayoutUtils.offsetAfter(label1.width, 2F, player1Marker.pos[0], 0.02F),
                        player1Marker.pos[1]
                }, ColorPalette.WHITE);
                // On reload the counters keep their old sprites, whose slot indices are unchanged,
                // so they pick up the newly loaded textures.
                whiteCounter = w;

                w = new Piece(reloading ? blackCounter.sprite : hi, new float[] {
                        blackPiece.width / 2F + LayoutUtils.offsetAfter(label2.width, 2F, player2Marker.pos[0], 0.02F),
                        player2Marker.pos[1]
                }, ColorPalette.WHITE);
                blackCounter = w;

                // Loaded again for a new context, the same assets take the same slots, so the
                // pieces already made draw as they are.
                int piecesCount = twelveMen ? 12 : 9;

                float[] pos;

                // !reloading in the loop condition skips creating pieces on a reload, so the
                // existing pieces keep their positions and flags.
                for (int i = 0; !reloading && i < piecesCount; i++) {
                    // The second argument is true for the white list and false for the black one.
                    pos = BoardLayout.startPosition(false, true, i);
                    // Each piece gets its own copy of the tint so its alpha can fade or pulse on
                    // its own. The board, labels and counters share ColorPalette.WHITE itself and
                    // never change their alpha.
                    whitePieces.add(new Piece(wi, pos, new float[] {
                            ColorPalette.WHITE[0], ColorPalette.WHITE[1], ColorPalette.WHITE[2], ColorPalette.WHITE[3]
                    }));
                    pos = BoardLayout.startPosition(false, false, i);
                    blackPieces.add(new Piece(hi, pos, new float[] {
                            ColorPalette.WHITE[0], ColorPalette.WHITE[1], ColorPalette.WHITE[2], ColorPalette.WHITE[3]
                    }));
                }
            } catch (IOException ignored) {
            }

            // A reload for a new context leaves the cursor and the game as they are.
            if (!reloading) {
                showCursor = playerMode != 1;
            }

            // Set on a reload too, so drawing resumes.
            initialized = true;

            if (!reloading) {
                GameController host = callback.game;
                // ContinueGameTask runs on the host handler's thread, not the render thread.
                host.handler.post(new ContinueGameTask(host, false));
            }
        }
    }

    // Builds both shader programs and looks up their uniform and attribute locations; clearing
    // initialized makes onDrawFrame skip drawing until onSurfaceChanged has loaded textures into
    // this context.
    @Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        // A new context holds none of the textures, so onSurfaceChanged loads them again.
        reloading = initialized;
        initialized = false;
        // The theme colour goes to createProgram as four floats, together with the GL capability
        // and blend-factor constants.
        float[] rgba = ColorPalette.toRgba(themeColor);
        // Textured sprite program.
        programTexture = LayoutUtils.createProgram(rgba[0], rgba[1], rgba[2], rgba[3],
                GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND,
                GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
				"uniform mat4 u_Matrix;\n\n" +
                "attribute vec4 a_Position;  \n" +
                "attribute vec2 a_TextureCoordinates;\n\n" +
                "varying vec2 v_TextureCoordinates;\n\n" +
				"void main()                    \n" +
				"{                            \n" +
                "    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n" +
				"    gl_Position = u_Matrix * a_Position;    \n" +
				"}",
                "precision mediump float; \n      \t \t\t\t\t\n" +
                "uniform sampler2D u_TextureUnit;\n" +
                "uniform vec4 u_Color;\n\n" +
                "varying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \n" +
                "void main() {\n" +
				"    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n" +
				"}");

		// Textured program: u_Matrix places the quad, u_Color tints each texel and u_TextureUnit
		// picks the sampler; drawSprite uses all five handles.
		matrixLoc = GLES20.glGetUniformLocation(programTexture, "u_Matrix");

        colorLoc = GLES20.glGetUniformLocation(programTexture, "u_Color");
        textureUnitLoc = GLES20.glGetUniformLocation(programTexture, "u_TextureUnit");

        positionLoc = GLES20.glGetAttribLocation(programTexture, "a_Position");
        texCoordLoc = GLES20.glGetAttribLocation(programTexture, "a_TextureCoordinates");

        // Color mesh.
        programColor = GlUtil.createProgram(
                "uniform mat4 u_Matrix;\n" +

                "\n" +

                "attribute vec4 a_Position;\n" +
                "attribute vec4 a_Color;\n\n" +
                "varying vec4 v_Color;\n\n" +

                "void main() {\n" +
                "    v_Color = a_Color;\n" +
                "    gl_Position = u_Matrix * a_Position;\n" +
                "}",

                "precision mediump float;\n" +

                "\n" +

                "uniform vec4 u_Color;\n\n" +

                "varying vec4 v_Color;\n\n" +

                "void main() {\n" +
                "    gl_FragColor = v_Color * u_Color;\n" +
                "}");
		// Colour program: each fragment is the vertex colour times u_Color; the cursor ring and
		// the mill highlight draw with it.
		matrixLocColor = GLES20.glGetUniformLocation(programColor, "u_Matrix");

        colorLocColor = GLES20.glGetUniformLocation(programColor, "u_Color");

        positionLocColor = GLES20.glGetAttribLocation(programColor, "a_Position");
        colorAttrLoc = GLES20.glGetAttribLocation(programColor, "a_Color");
	}

    // Returns the first piece that BoardLayout.isNear places close to where, or null for a null or
    // empty list or when nothing matches; positions are compared with isNear, not exact float
    // equality.
    public static Piece findPiece(List<Piece> list, float[] where) {
        Piece wk;

        if (list == null) {
                return null;
        }
        if (list.isEmpty()) {
                return null;
        }

        Iterator<Piece> iterator = list.iterator();
        while (iterator.hasNext()) {
            wk = iterator.next();

            if (BoardLayout.isNear(wk.pos, where)) {
                return wk;
            }
        }

        return null;
    }

    // Drawable item: a sprite, a centre position and a tint. onDrawFrame checks the flags in the
    // order sliding, returning, fadingOut, fadingIn, pulsing, highlighted, so only the first one
    // set has effect in a frame.
    public static class Piece {
        public boolean fadingOut = false;
        public boolean sliding = false;
        public boolean returning = false;
        public boolean fadingIn = false;
        public boolean pulsing = false;
        public boolean highlighted = false;

        // The image drawn for this piece.
        public Sprite sprite;
        // Position on screen.
        public float[] pos;
        // The colour of the piece with alpha.
        public float[] color;

        // Start and end positions of a slide.
        public float[] fromPos;
        /**
         * Read only while sliding or returning; pos is set to toPos when the motion ends.
         */
        public float[] toPos;

        /**
         * Keeps the given arrays by reference, so writes to pos or color also change the caller's
         * arrays.
         */
        public Piece(Sprite sprite, float[] pos, float[] color) {
            this.sprite = sprite;
            this.pos = pos;
            this.color = color;
        }
    }
}
