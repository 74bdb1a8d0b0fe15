/*
 * Shows backgammon results for each level as a three-column, four-row table drawn with OpenGL,
 * plus a reset button. The counts come from HintProvider.read, and StatsRenderer turns each
 * level's matches, wins and losses into four displayed values. It borrows
 * GameFourActivity.SettingsRenderer's shader, sprite helpers and texture slots. Touches are
 * converted to projection units on the UI thread and handled on the GL thread. A release over the
 * reset button clears inputEnabled and posts BackgammonResetDialog through the UI-thread handler.
 * While the button is DIM, meaning no level has any match, every touch is ignored.
 */
package com.altelix.bomg;


import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.game.hint.HintProvider;
import app.stats.BackgammonResetDialog;
import gl.ColorPalette;
import gl.Sprite;
import math.LayoutUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Backgammon statistics: matches, wins, losses and win rate for each level. Reset asks first
 * (BackgammonResetDialog) and, on OK, empties the table.
 */
public class BackgammonActivity extends Activity {

    public GLSurfaceView glSurfaceView;
    public StatsRenderer renderer;
    public HintProvider statsHelper;
    /**
     * Created in onCreate, so it is bound to the UI thread's looper and its posts run there.
     */
    public Handler handler;
    /** Off while the reset dialog is open; the dialog and BackgammonResetTask turn it on again. */
    public boolean inputEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);
        handler = new Handler();
        statsHelper = new HintProvider(this);
        // Indexed [level][count]: three levels, each with at least matches, wins and losses at
        // indexes 0, 1 and 2, as values and the constructor read them.
        int[][] counts = statsHelper.read();
        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLContextClientVersion(2);
        renderer = new StatsRenderer(this, counts);
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.setPreserveEGLContextOnPause(true);
        frameLayout.removeAllViews();
        frameLayout.addView(glSurfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        glSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final float x = LayoutUtils.toNormalized(event.getX(), glSurfaceView.getWidth(), 2, 1);
                // Screen y grows downward and GL y grows upward, so the value is negated, then
                // scaled to the projection's -aspectRatio..aspectRatio range.
                final float y = -LayoutUtils.toNormalized(event.getY(), glSurfaceView.getHeight(), 2, 1) * renderer.aspectRatio;
                final int action = event.getActionMasked();
                // The renderer's tint and state are read in onDrawFrame on the GL thread, so the
                // test and update run there; x, y and action are captured as finals.
                glSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Touches are dropped while the dialog is open, before the first layout,
                        // and when there is nothing to reset.
                        if (!inputEnabled || !renderer.initialized || renderer.resetButtonColor == ColorPalette.DIM) return;
                        boolean on = GameFourActivity.SettingsRenderer.hits(renderer.resetButton, renderer.resetPosition, x, y);
                        // The button stays pressed while a finger is down or moving over it, and
                        // goes back to white on release or when the finger slides off.
                        renderer.resetButtonColor = on && action != MotionEvent.ACTION_UP ? ColorPalette.PRESSED : ColorPalette.WHITE;
                        if (on && action == MotionEvent.ACTION_UP) {
                            // Input is cleared first so touches already queued cannot open a
                            // second dialog before this one re-enables input.
                            inputEnabled = false;
                            // This runnable runs on the GL thread, so the dialog is posted to the
                            // UI thread.
                            handler.post(new BackgammonResetDialog(BackgammonActivity.this));
                        }
                    }
                });
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        // The GL thread is paused before the activity, and on resume it restarts after it.
        glSurfaceView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        glSurfaceView.onResume();
    }

    /** A table cell: its column (level) and row (count), and the text drawn for it. */
    public static class Cell {
        /**
         * Column 1 to 3 is the level; row 1 to 4 is one more than the index into that level's
         * values.
         */
        public final int column, row;
        /**
         * Null until the first updateCell; release ignores null, so the first call frees nothing.
         */
        public Sprite sprite;

        public Cell(int column, int row) {
            this.column = column;
            this.row = row;
        }
    }

    public static class StatsRenderer extends GameFourActivity.SettingsRenderer {
        public static final String[] ROWS = {"Matches", "Wins", "Losses", "Win rate"};

        /** Per level (Easy, Medium, Hard): matches, wins, losses, win rate in percent. */
        public int[] column1Values, column2Values, column3Values;
        public Cell row1Column1 = new Cell(1, 1), row2Column1 = new Cell(1, 2), row3Column1 = new Cell(1, 3), row4Column1 = new Cell(1, 4);
        public Cell row1Column2 = new Cell(2, 1), row2Column2 = new Cell(2, 2), row3Column2 = new Cell(2, 3), row4Column2 = new Cell(2, 4);
        public Cell row1Column3 = new Cell(3, 1), row2Column3 = new Cell(3, 2), row3Column3 = new Cell(3, 3), row4Column3 = new Cell(3, 4);
        public Cell[] cells = {row1Column1, row2Column1, row3Column1, row4Column1, row1Column2, row2Column2, row3Column2, row4Column2,
                row1Column3, row2Column3, row3Column3, row4Column3};
        public Sprite resetButton;
        public Sprite[] headers;
        public float[] resetPosition;
        /** DIM when there is nothing to reset. */
        public float[] resetButtonColor;

        public StatsRenderer(Activity activity, int[][] counts) {
            // No choice array is passed because this subclass overrides both layout and drawing,
            // so the settings rows are never built; the shader setup in onSurfaceCreated is still
            // inherited.
            super(activity, null);
            column1Values = values(counts[0]);
            column2Values = values(counts[1]);
            column3Values = values(counts[2]);
            // For example, three levels with 0 matches each give DIM, and the touch handler then
            // ignores every touch.
            resetButtonColor = counts[0][0] + counts[1][0] + counts[2][0] > 0 ? ColorPalette.WHITE : ColorPalette.DIM;
        }

        public static int[] values(int[] count) {
            // Integer division truncates: 7 matches and 3 wins give 100*3/7 = 42. Zero matches
            // give 0 instead of dividing by zero.
            return new int[]{count[0], count[1], count[2], count[0] == 0 ? 0 : 100 * count[1] / count[0]};
        }

        public int[] column(int column) {
            // Any column other than 1 or 2 selects column3Values.
            return column == 1 ? column1Values : column == 2 ? column2Values : column3Values;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // Sprites are built once per context; the inherited onSurfaceCreated clears
            // initialized, so a new context rebuilds them.
            if (initialized) return;
            background = quad(asset("common/wooden-background.jpg"), 2, 2 * aspectRatio);
            title = text("Backgammon Statistics", 1.6f, 0.14f);
            resetButton = assetQuad("backgammon/reset-button.png", 0.6f);
            resetPosition = new float[]{0, -aspectRatio + 0.3f};
            // Indexes 0 to 2 hold the level names across the top, and 3 to 6 hold the row names
            // down the left.
            headers = new Sprite[7];
            for (int i = 0; i < 3; i++) headers[i] = text(HintProvider.LEVELS[i], 0.4f, 0.08f);
            for (int i = 0; i < 4; i++) headers[3 + i] = text(ROWS[i], 0.5f, 0.08f);
            // Each cell's first sprite is built here.
            for (Cell cell : cells) updateCell(cell);
            initialized = true;
        }

        /** Redraws the cell's text from its column's values. */
        public void updateCell(Cell cell) {
            // The old texture slot is freed before text is called, so the new sprite can take the
            // slot back instead of using a fresh one.
            release(cell.sprite);
            // Row 4 reads values[3], the win rate, and is the only row shown with a percent sign.
            int value = column(cell.column)[cell.row - 1];
            cell.sprite = text(cell.row == 4 ? value + "%" : String.valueOf(value), 0.4f, 0.08f);
        }

        /** Win rates follow the match and win counts. */
        public void refreshStats() {
            // Only index 3 is recomputed, from the arrays' current matches and wins, so callers
            // must update those counts first. This calls updateCell, which uses GL calls, so it
            // must run on the GL thread.
            for (int column = 1; column <= 3; column++) {
                int[] values = column(column);
                values[3] = values[0] == 0 ? 0 : 100 * values[1] / values[0];
            }
            // Only win-rate cells get new sprites; if matches, wins or losses change, their cells
            // need their own updateCell to show it.
            for (Cell cell : cells) {
                if (cell.row == 4) updateCell(cell);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawSprite(background, ColorPalette.WHITE, 0, 0);
            drawSprite(title, ColorPalette.WHITE, 0, aspectRatio - 0.2f);
            float top = aspectRatio - 0.5f;
            // Level columns sit at x = -0.15, 0.25 and 0.65, matching the cells' -0.15 +
            // 0.4*(column-1).
            for (int i = 0; i < 3; i++) drawSprite(headers[i], ColorPalette.WHITE, -0.15f + 0.4f * i, top);
            for (int i = 0; i < 4; i++) drawSprite(headers[3 + i], ColorPalette.WHITE, -0.7f, top - 0.2f * (i + 1));
            for (Cell cell : cells) {
                // Row r sits 0.2*r below the header line, level with header 3+r-1; for example,
                // row 1 is drawn at top - 0.2.
                drawSprite(cell.sprite, ColorPalette.WHITE, -0.15f + 0.4f * (cell.column - 1), top - 0.2f * cell.row);
            }
            // resetButtonColor tints the button: WHITE, PRESSED, or DIM when there is nothing to
            // reset.
            drawSprite(resetButton, resetButtonColor, resetPosition[0], resetPosition[1]);
        }
    }
}
