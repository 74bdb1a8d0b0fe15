/*
 * Shows Spades results per difficulty level in an OpenGL table and lets the player clear them. The
 * counts are read once from the statistics table on the UI thread and passed to StatsRenderer,
 * which turns each value into a text label per cell on the GL thread. Touches are converted to GL
 * coordinates on the UI thread and hit-tested against the reset button on the GL thread. A release
 * on the button turns input off and posts the confirmation dialog to the main Handler, since
 * dialogs belong on the UI thread.
 */
package com.altelix.bomg;


import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.game.storage.StatisticsDbHelper;
import app.stats.SpadesResetDialog;
import gl.ColorPalette;
import gl.Sprite;
import math.LayoutUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Spades statistics: games, wins, draws, losses and win rate for each level, as the games against
 * the computer recorded them. Reset asks first (SpadesResetDialog) and, on OK, empties the table.
 */
public class SpadesActivity extends Activity {

    /**
     * The order fixes the index in readCounts and the table column: 0 is column 1, up to 2 for
     * column 3.
     */
    public static final String[] LEVELS = {"Easy", "Medium", "Hard"};

    public GLSurfaceView glSurfaceView;
    public StatsRenderer renderer;
    public StatisticsDbHelper statsHelper;
    public Handler handler;
    /** Off while the reset dialog is open; the dialog and SpadesResetTask turn it on again. */
    public boolean inputEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);
        handler = new Handler();
        statsHelper = new StatisticsDbHelper(this);
        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLContextClientVersion(2);
        renderer = new StatsRenderer(this, readCounts());
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.setPreserveEGLContextOnPause(true);
        frameLayout.removeAllViews();
        frameLayout.addView(glSurfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        glSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final float x = LayoutUtils.toNormalized(event.getX(), glSurfaceView.getWidth(), 2, 1);
                final float y = -LayoutUtils.toNormalized(event.getY(), glSurfaceView.getHeight(), 2, 1) * renderer.aspect;
                final int action = event.getActionMasked();
                glSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Ignored while the dialog is open, before the button is loaded, or when
                        // DIM shows that no games are recorded.
                        if (!inputEnabled || renderer.resetButton == null || renderer.resetButtonColor == ColorPalette.DIM) {
                            return;
                        }
                        boolean on = Math.abs(x - renderer.resetPosition[0]) < renderer.resetButton.width / 2
                                && Math.abs(y - renderer.resetPosition[1]) < renderer.resetButton.height / 2;
                        // The button shows PRESSED while a finger is down over it and returns to
                        // WHITE when the finger moves off or lifts; a release away from it starts
                        // nothing.
                        renderer.resetButtonColor = on && action != MotionEvent.ACTION_UP ? ColorPalette.PRESSED : ColorPalette.WHITE;
                        if (on && action == MotionEvent.ACTION_UP) {
                            inputEnabled = false;
                            handler.post(new SpadesResetDialog(SpadesActivity.this));
                        }
                    }
                });
                return true;
            }
        });
    }

    /** Per level (Easy, Medium, Hard): games, wins, draws, losses; zeros for a level without a row. */
    public int[][] readCounts() {
        int[][] counts = new int[3][4];
        SQLiteDatabase db = statsHelper.getReadableDatabase();
        for (int level = 0; level < 3; level++) {
            // Each level has its own query; a level with no row keeps the zeros from the new
            // array, e.g. a player who only played Easy gets {0,0,0,0} for Medium and Hard.
            Cursor cursor = db.rawQuery("SELECT * FROM " + statsHelper.tableName + " WHERE Level = ?", new String[] {LEVELS[level]});
            if (cursor.moveToFirst()) {
                counts[level][0] = cursor.getInt(cursor.getColumnIndex("NumberOfGames"));
                counts[level][1] = cursor.getInt(cursor.getColumnIndex("NumberOfWins"));
                counts[level][2] = cursor.getInt(cursor.getColumnIndex("NumberOfDraws"));
                counts[level][3] = cursor.getInt(cursor.getColumnIndex("NumberOfLosses"));
            }
            // Each cursor is closed inside the loop, so at most one is open at a time.
            cursor.close();
        }
        return counts;
    }

    @Override
    public void onPause() {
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
         * Column is 1 to 3 (level) and row 1 to 5; row 5 is the win rate and is shown with a
         * percent sign.
         */
        public final int column, row;
        public Sprite sprite;

        public Cell(int column, int row) {
            this.column = column;
            this.row = row;
        }
    }

    /** The table, drawn with the Spades settings screen's background, labels and buttons. */
    public static class StatsRenderer extends SettingsActivity.SettingsRenderer {
        public static final String[] ROWS = {"Games", "Wins", "Draws", "Losses", "Win rate"};

        /** Per level (Easy, Medium, Hard): games, wins, draws, losses, win rate in percent. */
        public int[] column1Values, column2Values, column3Values;
        public Cell row1Column1 = new Cell(1, 1), row2Column1 = new Cell(1, 2), row3Column1 = new Cell(1, 3), row4Column1 = new Cell(1, 4), row5Column1 = new Cell(1, 5);
        public Cell row1Column2 = new Cell(2, 1), row2Column2 = new Cell(2, 2), row3Column2 = new Cell(2, 3), row4Column2 = new Cell(2, 4), row5Column2 = new Cell(2, 5);
        public Cell row1Column3 = new Cell(3, 1), row2Column3 = new Cell(3, 2), row3Column3 = new Cell(3, 3), row4Column3 = new Cell(3, 4), row5Column3 = new Cell(3, 5);
        public Cell[] cells = {row1Column1, row2Column1, row3Column1, row4Column1, row5Column1, row1Column2, row2Column2, row3Column2,
                row4Column2, row5Column2, row1Column3, row2Column3, row3Column3, row4Column3, row5Column3};
        public Sprite statsTitle;
        public Sprite resetButton;
        public Sprite[] headers;
        public float[] resetPosition;
        /** DIM when there is nothing to reset. */
        public float[] resetButtonColor;

        public StatsRenderer(Activity activity, int[][] counts) {
            super(activity, 3, 500, -200, 100, 1, 100);
            column1Values = values(counts[0]);
            column2Values = values(counts[1]);
            column3Values = values(counts[2]);
            // DIM only when the game counts of all three levels add up to zero, which is the case
            // that disables the reset touch handling.
            resetButtonColor = counts[0][0] + counts[1][0] + counts[2][0] > 0 ? ColorPalette.WHITE : ColorPalette.DIM;
        }

        public static int[] values(int[] count) {
            return new int[] {count[0], count[1], count[2], count[3], winRate(count[0], count[1])};
        }

        public static int winRate(int games, int wins) {
            // Integer division rounds down: 3 games with 2 wins give 66; no games give 0 instead
            // of dividing by zero.
            return games == 0 ? 0 : 100 * wins / games;
        }

        public int[] column(int column) {
            // Any column other than 1 or 2 falls through to the third level's values.
            return column == 1 ? column1Values : column == 2 ? column2Values : column3Values;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            if (layoutDone) {
                return;
            }
            // Every texture slot is marked free before the layout is built, so the labels below
            // can take slots from the start.
            for (int i = 0; i < textureSlotFree.length; i++) {
                textureSlotFree[i] = true;
            }
            // Both asset streams are closed by try-with-resources; if either fails to open,
            // background and resetButton keep their earlier values.
            try (InputStream backgroundStream = activity.getAssets().open("common/wooden-background.jpg");
                 InputStream resetStream = activity.getAssets().open("spades/reset-button.png")) {
                background = loadBackground(backgroundStream);
                resetButton = loadButton(resetStream, 0.6f);
            } catch (IOException e) {
                // ignore
            }
            statsTitle = createLabel("Spades Statistics", 32.0f, 1.6f, 0.2f);
            // 0.3 units above the bottom edge, which lies at -aspect.
            resetPosition = new float[] {0, -aspect + 0.3f};
            // The first three entries are the level names, followed by the five row names starting
            // at index 3.
            headers = new Sprite[LEVELS.length + ROWS.length];
            for (int i = 0; i < LEVELS.length; i++) {
                headers[i] = createLabel(LEVELS[i], 22.0f, 0.38f, 0.1f);
            }
            for (int i = 0; i < ROWS.length; i++) {
                headers[LEVELS.length + i] = createLabel(ROWS[i], 22.0f, 0.5f, 0.1f);
            }
            for (Cell cell : cells) {
                updateCell(cell);
            }
            layoutDone = true;
        }

        /** Redraws the cell's text from its column's values, freeing the old text's slot. */
        public void updateCell(Cell cell) {
            if (cell.sprite != null) {
                // The old label's slot is released first, so redrawing a cell does not use up a
                // new slot each time.
                textureSlotFree[cell.sprite.textureId] = true;
            }
            // Rows count from 1, so row 5 reads index 4 (the win rate); a win rate of 66 becomes
            // the text "66%".
            int value = column(cell.column)[cell.row - 1];
            cell.sprite = createLabel(cell.row == 5 ? value + "%" : String.valueOf(value), 22.0f, 0.38f, 0.1f);
        }

        /** Win rates follow the game and win counts. */
        public void refreshStats() {
            for (int column = 1; column <= 3; column++) {
                int[] values = column(column);
                // The rate is recomputed from the stored games and wins, but only the row 5 labels
                // are rebuilt, so other cells show whatever values their labels were last built
                // from.
                values[4] = winRate(values[0], values[1]);
            }
            for (Cell cell : cells) {
                if (cell.row == 5) {
                    updateCell(cell);
                }
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawSprite(background, ColorPalette.WHITE, 0, 0);
            drawSprite(statsTitle, ColorPalette.WHITE, 0, aspect - 0.2f);
            // With aspect 1.78, the level headers sit at 1.28 and the count rows at 1.08 down to
            // 0.28, 0.2 apart.
            float top = aspect - 0.5f;
            for (int i = 0; i < LEVELS.length; i++) {
                drawSprite(headers[i], ColorPalette.WHITE, -0.15f + 0.4f * i, top);
            }
            for (int i = 0; i < ROWS.length; i++) {
                drawSprite(headers[LEVELS.length + i], ColorPalette.WHITE, -0.7f, top - 0.2f * (i + 1));
            }
            for (Cell cell : cells) {
                // Columns are placed at x -0.15, 0.25 and 0.65, lined up under their level
                // headers, with the row names at -0.7 on the left.
                drawSprite(cell.sprite, ColorPalette.WHITE, -0.15f + 0.4f * (cell.column - 1), top - 0.2f * cell.row);
            }
            drawSprite(resetButton, resetButtonColor, resetPosition[0], resetPosition[1]);
        }
    }
}
