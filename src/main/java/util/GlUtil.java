package util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import app.game.draw.DrawCall;
import app.game.draw.QuadDrawer;
import app.game.draw.TriangleStripDrawer;
import app.game.gl.ArrayDrawer;
import app.game.gl.BoardLayout;
import app.game.gl.VertexBatch;
import app.tables.BoardGeometry;
import app.tables.ChessBoard;
import app.tables.DrawBatch;
import app.tables.Drawable;
import app.tables.LargeShape;
import app.tables.ScoredMove;
import app.tables.SquareFill;
import app.tables.SquareOutline;
import app.tables.VariableShape;
import gl.ColorPalette;
import gl.Sprite;
import math.LayoutUtils;

import com.altelix.bomg.NameEntryActivity;

/**
 * GL and bitmap helpers the renderers share.
 */
public class GlUtil {

    /** Points the position and texture-coordinate attributes at a buffer of (x, y, u, v) vertices. */
    public static void bindVertexAttributes(FloatBuffer vertices, int positionLocation, int texCoordLocation) {
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertices.position(2);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        vertices.position(0);
    }

    /** Compiles both shaders and links them into a program. */
    public static int createProgram(String vertexShader, String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * One line of text on a background. size is in points of a 360-wide screen, so the text keeps
     * its share of the width on every screen.
     */
    public static Bitmap createTextBitmap(String text, float size, int color, int background, Bitmap.Config config, int screenWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size * screenWidth / 360f);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        canvas.drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /** Points the position and colour attributes at a buffer of (x, y, r, g, b, a) vertices. */
    public static void bindColorAttributes(FloatBuffer vertices, int positionLocation, int colorLocation) {
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 24, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertices.position(2);
        GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_FLOAT, false, 24, vertices);
        GLES20.glEnableVertexAttribArray(colorLocation);
        vertices.position(0);
    }

    /** Writes one (x, y, r, g, b, a) vertex at offset and returns the offset after it. */
    public static int putVertex(float[] data, float x, float y, float[] rgba, int offset) {
        data[offset] = x;
        data[offset + 1] = y;
        System.arraycopy(rgba, 0, data, offset + 2, 4);
        return offset + 6;
    }

    /** Sizes the sprite to the bitmap (2 units are width and height pixels) and gives it a centred quad. */
    public static void fitSprite(Sprite sprite, Bitmap bitmap, int width, int height) {
        float w = bitmap.getWidth() * 2f / width, h = bitmap.getHeight() * 2f / height;
        sprite.width = w;
        sprite.height = h;
        float[] quad = {-w / 2, -h / 2, 0, 1, w / 2, -h / 2, 1, 1, w / 2, h / 2, 1, 0,
                -w / 2, -h / 2, 0, 1, w / 2, h / 2, 1, 0, -w / 2, h / 2, 0, 0};
        sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(4 * quad.length), quad);
    }

    /** One band of width 2 * halfWidth from the first to the last point of each mill, in coloured vertices. */
    public static VertexBatch millHighlight(boolean reverse, List<int[]> mills, float halfWidth, float[] color) {
        float[] data = new float[mills.size() * 36];
        int offset = 0;
        for (int[] mill : mills) {
            float[] a = BoardLayout.positionAt(reverse, mill[0]), b = BoardLayout.positionAt(reverse, mill[2]);
            float dx = b[0] - a[0], dy = b[1] - a[1];
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            float nx = -dy / length * halfWidth, ny = dx / length * halfWidth;
            offset = putVertex(data, a[0] + nx, a[1] + ny, color, offset);
            offset = putVertex(data, a[0] - nx, a[1] - ny, color, offset);
            offset = putVertex(data, b[0] - nx, b[1] - ny, color, offset);
            offset = putVertex(data, a[0] + nx, a[1] + ny, color, offset);
            offset = putVertex(data, b[0] - nx, b[1] - ny, color, offset);
            offset = putVertex(data, b[0] + nx, b[1] + ny, color, offset);
        }
        return new VertexBatch(LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(4 * data.length), data), new ArrayDrawer(6 * mills.size()));
    }

    // A square of two triangles around (x, y).
    static int putSquare(float[] vertices, float x, float y, float half, float[] color, int offset) {
        offset = putVertex(vertices, x - half, y - half, color, offset);
        offset = putVertex(vertices, x + half, y - half, color, offset);
        offset = putVertex(vertices, x + half, y + half, color, offset);
        offset = putVertex(vertices, x - half, y - half, color, offset);
        offset = putVertex(vertices, x + half, y + half, color, offset);
        return putVertex(vertices, x - half, y + half, color, offset);
    }

    static DrawBatch batch(float[] vertices, Drawable drawable) {
        return new DrawBatch(LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(vertices.length * 4), vertices), drawable);
    }

    /** A frame around one square, centred on the origin. */
    public static DrawBatch createSelectionBatch() {
        float[] v = new float[24 * 6];
        float outer = 0.125f, thickness = 0.02f;
        int offset = 0;
        for (int side = 0; side < 4; side++) {
            // Bottom, top, left and right bars; each bar is a rectangle of two triangles.
            float x0 = side == 3 ? outer - thickness : -outer, x1 = side == 2 ? -outer + thickness : outer;
            float y0 = side == 1 ? outer - thickness : -outer, y1 = side == 0 ? -outer + thickness : outer;
            offset = putVertex(v, x0, y0, ColorPalette.SELECTED, offset);
            offset = putVertex(v, x1, y0, ColorPalette.SELECTED, offset);
            offset = putVertex(v, x1, y1, ColorPalette.SELECTED, offset);
            offset = putVertex(v, x0, y0, ColorPalette.SELECTED, offset);
            offset = putVertex(v, x1, y1, ColorPalette.SELECTED, offset);
            offset = putVertex(v, x0, y1, ColorPalette.SELECTED, offset);
        }
        return batch(v, new LargeShape());
    }

    /** A small square in the middle of a target square, centred on the origin. */
    public static DrawBatch createTargetBatch() {
        float[] v = new float[6 * 6];
        putSquare(v, 0f, 0f, 0.04f, ColorPalette.TARGET, 0);
        return batch(v, new SquareFill());
    }

    /** A whole square under a promotion choice, centred on the origin. */
    public static DrawBatch createHoverBatch() {
        float[] v = new float[6 * 6];
        putSquare(v, 0f, 0f, 0.125f, ColorPalette.HIGHLIGHT, 0);
        return batch(v, new SquareOutline());
    }

    /** The two squares of the last move, from and to, in board coordinates seen from side. */
    public static DrawBatch createLastMoveBatch(int side, int[] fromTo) {
        float[] v = new float[fromTo.length * 36];
        int offset = 0;
        for (int square : fromTo) {
            float[] c = BoardGeometry.squareCenter(square, side);
            offset = putSquare(v, c[0], c[1], 0.125f, ColorPalette.HIGHLIGHT, offset);
        }
        return batch(v, new VariableShape(fromTo.length * 6));
    }

    /** The king in check and the pieces giving check, in board coordinates seen from side. */
    public static DrawBatch createLegalMoveBatch(int side, List<Integer> checkers, int kingSquare) {
        float[] v = new float[(checkers.size() + 1) * 36];
        float[] c = BoardGeometry.squareCenter(kingSquare, side);
        int offset = putSquare(v, c[0], c[1], 0.125f, ColorPalette.CHECK, 0);
        for (int square : checkers) {
            c = BoardGeometry.squareCenter(square, side);
            offset = putSquare(v, c[0], c[1], 0.125f, ColorPalette.CHECK, offset);
        }
        return batch(v, new VariableShape((checkers.size() + 1) * 6));
    }

    /** The piece a promotion makes: 5 queen, 4 rook, 3 bishop, 2 knight. */
    public static int promotionType(int move) {
        return ((move >>> 12) & 3) + 2;
    }

    static int addMove(ScoredMove[] out, int n, int move) {
        if (out[n] == null) out[n] = new ScoredMove(move);
        else {
            out[n].move = move;
            out[n].score = 0;
        }
        return n + 1;
    }

    static int addTargets(ScoredMove[] out, int n, int from, long targets) {
        for (; targets != 0; targets &= targets - 1) n = addMove(out, n, from << 6 | Long.numberOfTrailingZeros(targets));
        return n;
    }

    static int addPromotions(ScoredMove[] out, int n, int from, int to) {
        for (int piece = 5; piece >= 2; piece--) n = addMove(out, n, 0x4000 | (piece - 2) << 12 | from << 6 | to);
        return n;
    }

    /**
     * Pseudo-legal moves of the side to move from index n on: captures (promotions counted among
     * them), quiet moves (castling among them, only when its squares are free and safe), or both.
     */
    static int generate(ChessBoard b, ScoredMove[] out, int n, boolean captures, boolean quiets) {
        int us = b.sideToMove;
        long own = b.attackMasks[us], enemy = b.attackMasks[us ^ 1], occupied = own | enemy;
        int forward = us == 0 ? 8 : -8;
        for (int code = (us << 3) + 1; code <= (us << 3) + 6; code++) {
            int type = code & 7;
            for (int i = 0; i < b.pieceCount[code]; i++) {
                int from = b.pieceSquares[code][i];
                if (type == 1) {
                    int one = from + forward;
                    boolean promotes = one >>> 3 == 0 || one >>> 3 == 7;
                    if (b.squares[one] == 0) {
                        if (promotes) {
                            if (captures) n = addPromotions(out, n, from, one);
                        } else if (quiets) {
                            n = addMove(out, n, from << 6 | one);
                            if (from >>> 3 == (us == 0 ? 1 : 6) && b.squares[one + forward] == 0) n = addMove(out, n, from << 6 | (one + forward));
                        }
                    }
                    if (!captures) continue;
                    for (long t = ChessBoard.pawnAttacks[us][from] & enemy; t != 0; t &= t - 1) {
                        int to = Long.numberOfTrailingZeros(t);
                        n = promotes ? addPromotions(out, n, from, to) : addMove(out, n, from << 6 | to);
                    }
                    int ep = b.state.epSquare;
                    if (ep != -1 && (ChessBoard.pawnAttacks[us][from] & (1L << ep)) != 0) n = addMove(out, n, 0x8000 | from << 6 | ep);
                    continue;
                }
                long targets = type == 2 ? ChessBoard.knightAttacks[from] : type == 6 ? ChessBoard.kingAttacks[from]
                        : ChessBoard.slide(from, occupied, type == 3 ? 4 : 0, type == 4 ? 3 : 7);
                targets &= ~own;
                if (!captures) targets &= ~enemy;
                if (!quiets) targets &= enemy;
                n = addTargets(out, n, from, targets);
            }
        }
        if (quiets && b.state.checkers == 0) {
            int king = us == 0 ? 4 : 60;
            int them = us ^ 1;
            if ((b.state.castling & (us == 0 ? ChessBoard.WHITE_OO : ChessBoard.BLACK_OO)) != 0
                    && b.squares[king + 1] == 0 && b.squares[king + 2] == 0
                    && !b.isAttacked(king + 1, them) && !b.isAttacked(king + 2, them)) {
                n = addMove(out, n, 0xC000 | king << 6 | (king + 3));
            }
            if ((b.state.castling & (us == 0 ? ChessBoard.WHITE_OOO : ChessBoard.BLACK_OOO)) != 0
                    && b.squares[king - 1] == 0 && b.squares[king - 2] == 0 && b.squares[king - 3] == 0
                    && !b.isAttacked(king - 1, them) && !b.isAttacked(king - 2, them)) {
                n = addMove(out, n, 0xC000 | king << 6 | (king - 4));
            }
        }
        return n;
    }

    /** Type 0 captures and promotions, 1 quiet moves, 4 all moves; the side to move is not in check. */
    public static int generateMoves(int type, ChessBoard b, ScoredMove[] out, int start) {
        return generate(b, out, start, type != 1, type != 0);
    }

    /**
     * The evasions of a side in check: king moves, and against a single checker the moves that take
     * it or step between it and the king.
     */
    public static int generateCaptures(ChessBoard b, ScoredMove[] out, int start) {
        int end = generate(b, out, start, true, true);
        int king = b.kingSquare(b.sideToMove);
        long checkers = b.state.checkers;
        long targets = 0;
        if (Long.bitCount(checkers) == 1) {
            int checker = Long.numberOfTrailingZeros(checkers);
            targets = checkers;
            for (int[] ray : ChessBoard.rays[king]) {
                long between = 0;
                for (int s : ray) {
                    if (s == checker) { targets |= between; break; }
                    between |= 1L << s;
                }
            }
        }
        for (int i = start; i < end; ) {
            int m = out[i].move;
            int to = (m & 0xC000) == 0x8000 ? (b.sideToMove == 0 ? (m & 63) - 8 : (m & 63) + 8) : m & 63;
            if (((m >>> 6) & 63) == king || (targets & (1L << to)) != 0 || (targets & (1L << (m & 63))) != 0) i++;
            else {
                ScoredMove dropped = out[i];
                out[i] = out[--end];
                out[end] = dropped;
            }
        }
        return end;
    }

    /** Quiet moves that give check. */
    public static int generateQuiet(ChessBoard b, ScoredMove[] out, int start) {
        int end = generate(b, out, start, false, true);
        for (int i = start; i < end; ) {
            if (b.getMoveFlags(out[i].move)) i++;
            else {
                ScoredMove dropped = out[i];
                out[i] = out[--end];
                out[end] = dropped;
            }
        }
        return end;
    }

    /** Moves the highest-scored move between begin and end to begin and returns it. */
    public static int pickBest(ScoredMove[] moves, int begin, int end) {
        int best = begin;
        for (int i = begin + 1; i < end; i++) if (moves[i].score > moves[best].score) best = i;
        ScoredMove top = moves[best];
        moves[best] = moves[begin];
        moves[begin] = top;
        return top.move;
    }

    /** As bindVertexAttributes, for quad index of a sheet that holds several quads of 24 floats each. */
    public static void bindTexturedQuad(FloatBuffer vertices, int positionLocation, int texCoordLocation, int index) {
        vertices.position(index * 24);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertices.position(index * 24 + 2);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        vertices.position(0);
    }

    /** A filled rectangle {left, bottom, right, top} in one colour. */
    public static DrawCall createRect(float[] bounds, float[] rgba) {
        float[] data = new float[36];
        int i = putVertex(data, bounds[0], bounds[1], rgba, 0);
        i = putVertex(data, bounds[2], bounds[1], rgba, i);
        i = putVertex(data, bounds[2], bounds[3], rgba, i);
        i = putVertex(data, bounds[0], bounds[1], rgba, i);
        i = putVertex(data, bounds[2], bounds[3], rgba, i);
        putVertex(data, bounds[0], bounds[3], rgba, i);
        return new DrawCall(LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(data.length * 4), data), new QuadDrawer());
    }

    /**
     * A band of the given thickness around a width x height box centred on 0, its corners rounded
     * with radius in segments / 4 steps each, drawn as one triangle strip.
     */
    public static DrawCall createRing(int segments, float width, float height, float thickness, float radius, float[] rgba) {
        int steps = Math.max(1, segments / 4);
        int points = 4 * (steps + 1) + 1;
        float[] data = new float[points * 12];
        float[][] corners = {{width / 2, height / 2}, {-width / 2, height / 2}, {-width / 2, -height / 2}, {width / 2, -height / 2}};
        int i = 0;
        for (int n = 0; n < points; n++) {
            int corner = n == points - 1 ? 0 : n / (steps + 1);
            int step = n == points - 1 ? 0 : n % (steps + 1);
            double angle = (corner + (double) step / steps) * Math.PI / 2;
            float cx = corners[corner][0] - Math.signum(corners[corner][0]) * radius;
            float cy = corners[corner][1] - Math.signum(corners[corner][1]) * radius;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            i = putVertex(data, cx + cos * radius, cy + sin * radius, rgba, i);
            i = putVertex(data, cx + cos * (radius + thickness), cy + sin * (radius + thickness), rgba, i);
        }
        return new DrawCall(LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(data.length * 4), data),
                new TriangleStripDrawer(points * 2 - 2));
    }

    /** The name the player entered on NameEntryActivity, or null before that. */
    public static String getPlayerName(Activity activity) {
        return activity.getSharedPreferences(NameEntryActivity.PREFERENCES, Context.MODE_PRIVATE)
                .getString(NameEntryActivity.NAME_KEY, null);
    }
}
