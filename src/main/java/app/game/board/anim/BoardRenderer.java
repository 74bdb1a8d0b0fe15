package app.game.board.anim;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.game.board.BoardStage;
import app.game.board.model.HeartsGame;
import app.game.board.model.PieceKind;
import com.altelix.bomg.ThisApp;
import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

/**
 * Draws the Hearts table: the player's hand at the bottom (side 0), the computer hands face down on
 * the left, top and right (sides 1-3), the row of passed cards (the edge row), the trick in the
 * middle and the round overlay. x runs -1..1 and y -halfHeight..halfHeight. Cards move between
 * their start and target positions over ANIMATION ms from selectTime; when every move has ended the
 * renderer posts the host's waiting task.
 */
public class BoardRenderer implements GLSurfaceView.Renderer {

    /** A card on the table; z is its turn in degrees. */
    public static class Piece {
        public float x, y, z;
        public PieceKind kind;
        public Sprite texture;

        public Piece(float x, float y, float z, PieceKind kind, Sprite texture) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.kind = kind;
            this.texture = texture;
        }
    }

    public static final long ANIMATION = 300;
    /** How long a full trick stays before it goes to its winner. */
    public static final long TRICK_HOLD = 700;

    public final BoardController owner;

    public int screenWidth;
    public float aspect;
    public float halfHeight;

    public float pieceWidth = 0.3f;
    public float pieceHeight = 0.42f;
    public float margin = 0.1f;
    public float spacing = 0.3f;
    public float baseOffset = 0.05f;
    public float labelStyle = 14f;

    /** The four hands; 0 is the player's, face up. */
    public List<List<Piece>> sidePieces = new ArrayList<List<Piece>>();
    /** Start and target of each card of a side while it moves; index 4 is the edge row. */
    public List<List<float[]>> piecePositions = new ArrayList<List<float[]>>();
    public List<List<float[]>> targetPositions = new ArrayList<List<float[]>>();
    /** The three passed cards, then the three received ones. */
    public List<Piece> edgePieces = new ArrayList<Piece>();
    /** The cards the player picked to pass, and the side each came from. */
    public List<Piece> removedPieces = new ArrayList<Piece>();
    public List<Integer> removedSides = new ArrayList<Integer>();
    public float[] selectedPosition;
    public Piece selection;
    public boolean dragging;
    public Piece blankPiece;

    /** The cards the player may play; null while it is not the player's turn. */
    public List pieces;

    public Piece[] trickPieces = new Piece[4];
    public float[][] trickFrom = new float[4][];
    public float[][] trickTo = new float[4][];
    public long[] trickStart = new long[4];

    public BoardStage stage = BoardStage.IDLE;
    /** The turn of the board; the player's hand is always at the bottom, so it stays 0. */
    public int side = 0;
    public boolean rotating;
    /** The pass direction shown on the pass button: 1 left, 2 across, 3 right. */
    public int passDirection;
    public int prompt;

    public long selectTime;
    public long busyUntil;
    /** Posted to the host once every card has stopped moving. */
    public Runnable whenSettled;

    public boolean overlayVisible;
    public Sprite overlay;
    public int overlaySlot = -1;

    public Sprite background;
    public Sprite[] rankSheets = new Sprite[15];
    public Sprite backSheet;
    public Sprite[] prompts = new Sprite[4];
    public Sprite[] passButtons = new Sprite[4];
    public float[] passButtonPosition = {0f, -0.66f};
    public float[] passButtonColor = ColorPalette.WHITE;

    public final float[] projectionMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    public int program, uMatrixLocation, uColorLocation, uTextureLocation, aPositionLocation, aTexCoordLocation;
    public boolean[] textureFree = new boolean[32];
    public int[] textureIds = new int[32];
    public boolean initialized = false;
    private boolean texturesLoaded;

    public BoardRenderer(BoardController owner) {
        this.owner = owner;
        ThisApp app = (ThisApp) owner.activity.getApplicationContext();
        screenWidth = app.screenSize[0];
        aspect = (float) app.screenSize[1] / screenWidth;
        halfHeight = aspect;
        Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -aspect, aspect, -1f, 1f);
        for (int i = 0; i < textureFree.length; i++) {
            textureFree[i] = true;
        }
        for (int s = 0; s < 5; s++) {
            if (s < 4) sidePieces.add(new ArrayList<Piece>());
            piecePositions.add(new ArrayList<float[]>());
            targetPositions.add(new ArrayList<float[]>());
        }
    }

    // ------------------------------------------------------------------ layout

    /** Where card i of n of a side rests. */
    public float[] restingPosition(int s, int i, int n) {
        if (s == 0) {
            float y = -halfHeight + baseOffset + pieceHeight / 2f;
            if ((float) n < 2f * (1f - margin) / spacing) {
                return new float[] {spacing * ((1f - n) / 2f + i), y, 0f};
            }
            float space = 2f * (1f - margin) - spacing;
            return new float[] {LayoutUtils.distribute((float) i, n - 1, space, -space / 2f), y, 0f};
        }
        float along = n < 2 ? 0f : LayoutUtils.distribute((float) i, n - 1, 1.1f, -0.55f);
        if (s == 1) return new float[] {-0.85f, 0.1f - along, 90f};
        if (s == 2) return new float[] {along, halfHeight - baseOffset - pieceHeight / 2f, 180f};
        return new float[] {0.85f, 0.1f + along, 270f};
    }

    /** The passed and received cards lie in a row above the hand. */
    public float[] edgePosition(int i) {
        return new float[] {(i - 1) * 0.35f, -0.3f, 0f};
    }

    /** The middle of the table towards the seat. */
    public float[] trickPosition(int seat) {
        float[][] offsets = {{0f, -0.2f}, {-0.3f, 0.1f}, {0f, 0.35f}, {0.3f, 0.1f}};
        return new float[] {offsets[seat][0], offsets[seat][1], 0f};
    }

    /** Every card of the sides and the edge row moves from where it is to its resting place. */
    public void updateLayout() {
        selectTime = SystemClock.uptimeMillis();
        for (int s = 0; s < 5; s++) {
            List<Piece> list = s < 4 ? sidePieces.get(s) : edgePieces;
            piecePositions.get(s).clear();
            targetPositions.get(s).clear();
            for (int i = 0; i < list.size(); i++) {
                Piece p = list.get(i);
                piecePositions.get(s).add(new float[] {p.x, p.y, p.z});
                targetPositions.get(s).add(s < 4 ? restingPosition(s, i, list.size()) : edgePosition(i));
            }
        }
        busyUntil = Math.max(busyUntil, selectTime + ANIMATION);
    }

    public void clearSelection() {
        selection = null;
        dragging = false;
        removedPieces.clear();
        removedSides.clear();
        selectedPosition = null;
    }

    /**
     * Lays the table out again from the game: the hands, the trick so far, no passed cards. With
     * animate the cards fly in from the middle, as dealt.
     */
    public void rebuild(boolean redraw, boolean animate) {
        HeartsGame game = owner.host.game;
        edgePieces.clear();
        for (int s = 0; s < 4; s++) {
            List<Piece> list = sidePieces.get(s);
            list.clear();
            for (PieceKind kind : new ArrayList<PieceKind>(game.hands[s])) {
                list.add(s == 0 ? new Piece(0f, 0f, 0f, kind, textureFor(kind)) : new Piece(0f, 0f, 0f, null, backSheet));
            }
            trickPieces[s] = game.trick[s] == null ? null : new Piece(0f, 0f, 0f, game.trick[s], textureFor(game.trick[s]));
            trickFrom[s] = trickTo[s] = trickPosition(s);
        }
        if (!animate) {
            for (int s = 0; s < 4; s++) {
                List<Piece> list = sidePieces.get(s);
                for (int i = 0; i < list.size(); i++) {
                    float[] p = restingPosition(s, i, list.size());
                    list.get(i).x = p[0];
                    list.get(i).y = p[1];
                    list.get(i).z = p[2];
                }
            }
        }
        updateLayout();
        if (!animate) {
            busyUntil = selectTime;
        }
    }

    public Sprite textureFor(PieceKind kind) {
        return kind == null ? backSheet : rankSheets[kind.rank];
    }

    /** Shows prompt k: 0 none, 1 pick three cards, 2 your turn, 3 take the passed cards. */
    public void changeState(int k) {
        prompt = k;
    }

    // ------------------------------------------------------------------ moves the host asks for

    /** The seat's card goes from its hand to its place in the trick. */
    public void playPiece(int seat, PieceKind kind) {
        List<Piece> hand = sidePieces.get(seat);
        Piece from = null;
        for (Piece p : hand) {
            if (p.kind == kind) from = p;
        }
        if (from == null && !hand.isEmpty()) {
            from = hand.get(hand.size() - 1);
        }
        float[] start = from == null ? trickPosition(seat) : new float[] {from.x, from.y, from.z};
        hand.remove(from);
        long now = SystemClock.uptimeMillis();
        trickPieces[seat] = new Piece(start[0], start[1], start[2], kind, textureFor(kind));
        trickFrom[seat] = start;
        trickTo[seat] = trickPosition(seat);
        trickStart[seat] = now;
        updateLayout();
    }

    /** After a pause the trick goes to the winner's side and leaves the table. */
    public void collectTrick(int winner) {
        long start = SystemClock.uptimeMillis() + TRICK_HOLD;
        float[] target = winner == 0 ? new float[] {0f, -halfHeight, 0f} : restingPosition(winner, 6, 13);
        for (int s = 0; s < 4; s++) {
            if (trickPieces[s] != null) {
                trickFrom[s] = trickTo[s];
                trickTo[s] = target;
                trickStart[s] = start;
            }
        }
        busyUntil = Math.max(busyUntil, start + ANIMATION);
        collecting = true;
    }

    public boolean collecting;

    /** The round overlay: texts[i] in grid cell (columns[i], rows[i]), on background colour bg. */
    public void drawLabels(String[] texts, int[] columns, int[] rows, int textColor, int bg, float style) {
        int columnCount = 0, rowCount = 0;
        for (int i = 0; i < texts.length; i++) {
            columnCount = Math.max(columnCount, columns[i] + 1);
            rowCount = Math.max(rowCount, rows[i] + 1);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(style * screenWidth / 360f);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        int cellWidth = (int) (screenWidth * 0.85f / columnCount);
        int cellHeight = (int) (paint.getTextSize() * 2f);
        Bitmap bitmap = Bitmap.createBitmap(cellWidth * columnCount, cellHeight * rowCount, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bg);
        for (int i = 0; i < texts.length; i++) {
            canvas.drawText(texts[i], cellWidth * (columns[i] + 0.5f), cellHeight * (rows[i] + 0.65f), paint);
        }
        if (overlaySlot < 0) {
            overlaySlot = allocTextureSlot();
        }
        overlay = createSprite(bitmap, 2f * bitmap.getWidth() / screenWidth, 2f * bitmap.getHeight() / screenWidth, overlaySlot);
    }

    // ------------------------------------------------------------------ hit tests

    /** The topmost card of the player's hand under (x, y), or null. */
    public Piece handPieceAt(float x, float y) {
        List<Piece> hand = sidePieces.get(0);
        for (int i = hand.size() - 1; i >= 0; i--) {
            Piece p = hand.get(i);
            if (Math.abs(x - p.x) < pieceWidth / 2f && Math.abs(y - p.y) < pieceHeight / 2f) return p;
        }
        return null;
    }

    /** The picked card whose slot in the pass row is under (x, y), even while it is still on its way. */
    public Piece removedPieceAt(float x, float y) {
        for (int i = 0; i < removedPieces.size(); i++) {
            float[] slot = edgePosition(i);
            if (Math.abs(x - slot[0]) < pieceWidth / 2f && Math.abs(y - slot[1]) < pieceHeight / 2f) return removedPieces.get(i);
        }
        return null;
    }

    public boolean isPassButton(float x, float y) {
        Sprite b = passButtons[passDirection];
        return b != null && Math.abs(x - passButtonPosition[0]) < b.width / 2f && Math.abs(y - passButtonPosition[1]) < b.height / 2f;
    }

    /** True while a card is still moving. */
    public boolean isBusy() {
        return SystemClock.uptimeMillis() < busyUntil;
    }

    // ------------------------------------------------------------------ GL

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        program = LayoutUtils.createProgram(ColorPalette.CLEAR[0], ColorPalette.CLEAR[1], ColorPalette.CLEAR[2], ColorPalette.CLEAR[3],
                GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                "uniform mat4 u_Matrix;\nattribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    v_TextureCoordinates = a_TextureCoordinates;\n    gl_Position = u_Matrix * a_Position;\n}",
                "precision mediump float;\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");
        uMatrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
        uColorLocation = GLES20.glGetUniformLocation(program, "u_Color");
        uTextureLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");
        aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        aTexCoordLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
        texturesLoaded = false;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        if (texturesLoaded) {
            return;
        }
        for (int i = 0; i < textureFree.length; i++) {
            textureFree[i] = true;
        }
        if (overlaySlot >= 0) {
            textureFree[overlaySlot] = false;
        }
        AssetManager assets = owner.activity.getAssets();
        String[] names = {"two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "jack", "queen", "king", "ace"};
        try {
            background = createSprite(decodeAsset(assets, "common/wooden-background.jpg"), 2f, 2f * aspect, allocTextureSlot());
            for (int r = 2; r <= 14; r++) {
                rankSheets[r] = createCardSheet(decodeAsset(assets, "cards/" + names[r - 2] + ".png"));
            }
            backSheet = createCardSheet(decodeAsset(assets, "cards/joker.png"));
        } catch (IOException ignored) {
        }
        blankPiece = new Piece(0f, 0f, 0f, null, backSheet);
        String[] texts = {null, "Pick three cards to pass", "Your turn", "Tap to take the passed cards"};
        for (int k = 1; k < 4; k++) {
            prompts[k] = createText(texts[k], 14f, 0x80000000);
        }
        String[] directions = {null, "Pass Left", "Pass Across", "Pass Right"};
        for (int d = 1; d < 4; d++) {
            passButtons[d] = createText("  " + directions[d] + "  ", 18f, 0xFF1565C0);
        }
        texturesLoaded = true;
        if (initialized) {
            return;
        }
        initialized = true;
        // The first round starts once the table can be drawn.
        owner.host.handler.post(new HostUpdateTask(owner.host));
    }

    private static Bitmap decodeAsset(AssetManager assets, String path) throws IOException {
        InputStream stream = assets.open(path);
        try {
            return decode(stream);
        } finally {
            stream.close();
        }
    }

    static Bitmap decode(InputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeStream(stream, null, options);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (!initialized) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawQuad(background, 0, ColorPalette.WHITE, 0f, 0f, 0f);

        float t = Math.min(1f, (now - selectTime) / (float) ANIMATION);
        for (int s = 0; s < 5; s++) {
            List<Piece> list = s < 4 ? sidePieces.get(s) : edgePieces;
            List<float[]> from = piecePositions.get(s), to = targetPositions.get(s);
            boolean moving = from.size() == list.size() && to.size() == list.size() && !list.isEmpty();
            for (int i = 0; i < list.size(); i++) {
                Piece p = list.get(i);
                if (moving) {
                    p.x = from.get(i)[0] + (to.get(i)[0] - from.get(i)[0]) * t;
                    p.y = from.get(i)[1] + (to.get(i)[1] - from.get(i)[1]) * t;
                    p.z = to.get(i)[2];
                }
                boolean allowed = s != 0 || pieces == null || pieces.contains(p.kind);
                drawPiece(p, allowed ? ColorPalette.WHITE : ColorPalette.DIM);
            }
            if (moving && t >= 1f) {
                from.clear();
                to.clear();
            }
        }
        if (t >= 1f && rotating) {
            rotating = false;
            changeState(3);
        }

        // A picked card flies from the hand to its slot in the pass row.
        for (int i = 0; i < removedPieces.size(); i++) {
            Piece p = removedPieces.get(i);
            float[] slot = edgePosition(i);
            boolean last = i == removedPieces.size() - 1 && selectedPosition != null;
            p.x = last ? selectedPosition[0] + (slot[0] - selectedPosition[0]) * t : slot[0];
            p.y = last ? selectedPosition[1] + (slot[1] - selectedPosition[1]) * t : slot[1];
            drawPiece(p, ColorPalette.WHITE);
        }

        boolean collected = collecting;
        for (int s = 0; s < 4; s++) {
            Piece p = trickPieces[s];
            if (p == null) continue;
            float u = Math.max(0f, Math.min(1f, (now - trickStart[s]) / (float) ANIMATION));
            p.x = trickFrom[s][0] + (trickTo[s][0] - trickFrom[s][0]) * u;
            p.y = trickFrom[s][1] + (trickTo[s][1] - trickFrom[s][1]) * u;
            p.z = 0f;
            collected &= u >= 1f;
            drawPiece(p, ColorPalette.WHITE);
        }
        if (collecting && collected) {
            collecting = false;
            trickPieces = new Piece[4];
        }

        if (prompt > 0 && prompts[prompt] != null) {
            drawQuad(prompts[prompt], 0, ColorPalette.WHITE, 0f, 0.7f, 0f);
        }
        if (stage == BoardStage.PASSING && removedPieces.size() == 3 && passButtons[passDirection] != null) {
            drawQuad(passButtons[passDirection], 0, passButtonColor, passButtonPosition[0], passButtonPosition[1], 0f);
        }
        if (overlayVisible && overlay != null) {
            drawQuad(overlay, 0, ColorPalette.WHITE, 0f, 0.1f, 0f);
        }

        if (whenSettled != null && now >= busyUntil && !collecting) {
            Runnable task = whenSettled;
            whenSettled = null;
            owner.host.handler.post(task);
        }
    }

    public void drawPiece(Piece p, float[] color) {
        if (p.texture == null) return;
        // The sheets hold one card per quad, in suit order; the back is the joker sheet's fourth.
        drawQuad(p.texture, p.kind == null ? 3 : p.kind.suit, color, p.x, p.y, p.z);
    }

    public final void drawQuad(Sprite sprite, int quad, float[] color, float x, float y, float angle) {
        if (sprite == null) return;
        GLES20.glUseProgram(program);
        Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0f);
        if (angle != 0f) {
            Matrix.rotateM(mvpMatrix, 0, angle, 0f, 0f, 1f);
        }
        GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mvpMatrix, 0);
        GlUtil.bindVertexAttributes(sprite.vertices, aPositionLocation, aTexCoordLocation);
        TextureLoader.bindTexture(uTextureLocation, textureIds, sprite.textureId);
        GLES20.glUniform4fv(uColorLocation, 1, color, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, quad * 6, 6);
    }

    public final int allocTextureSlot() {
        for (int slot = 0; slot < textureFree.length; slot++) {
            if (textureFree[slot]) {
                textureFree[slot] = false;
                return slot;
            }
        }
        return -1;
    }

    public final Sprite createSprite(Bitmap bitmap, float width, float height, int slot) {
        return upload(bitmap, width, height, slot, new float[][] {{0f, 0f, 1f, 1f}});
    }

    /** A sheet of four cards, one per quarter: top right, top left, bottom right, bottom left. */
    public final Sprite createCardSheet(Bitmap bitmap) {
        return upload(bitmap, pieceWidth, pieceHeight, allocTextureSlot(), new float[][] {
                {0.5f, 0f, 1f, 0.5f}, {0f, 0f, 0.5f, 0.5f}, {0.5f, 0.5f, 1f, 1f}, {0f, 0.5f, 0.5f, 1f}});
    }

    /** One quad of the given size per texture rectangle {u0, v0, u1, v1}. */
    public final Sprite upload(Bitmap bitmap, float width, float height, int slot, float[][] rects) {
        Sprite sprite = new Sprite();
        sprite.width = width;
        sprite.height = height;
        float w = width / 2f, h = height / 2f;
        float[] data = new float[rects.length * 24];
        for (int q = 0; q < rects.length; q++) {
            float[] r = rects[q];
            float[] quad = {
                    -w, -h, r[0], r[3],
                    w, -h, r[2], r[3],
                    w, h, r[2], r[1],
                    -w, -h, r[0], r[3],
                    w, h, r[2], r[1],
                    -w, h, r[0], r[1]};
            System.arraycopy(quad, 0, data, q * 24, 24);
        }
        sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(data.length * 4), data);
        sprite.textureId = slot;
        textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
        bitmap.recycle();
        return sprite;
    }

    public final Sprite createText(String text, float size, int background) {
        Bitmap bitmap = GlUtil.createTextBitmap(text, size, Color.WHITE, background, Bitmap.Config.ARGB_8888, screenWidth);
        return createSprite(bitmap, 2f * bitmap.getWidth() / screenWidth, 2f * bitmap.getHeight() / screenWidth, allocTextureSlot());
    }
}
