/*
 * Shows the Hearts statistics table on an OpenGL ES 2.0 surface, reusing
 * GameTwoActivity.SettingsRenderer's shader, sprite creation and drawing. onCreate reads the
 * counts of the three levels through HeartsStatsHelper and gives them to StatsRenderer. On the
 * first surface change the renderer turns each count into a text sprite in one of fifteen Cells
 * and draws them with the labels and a Reset button. StatsTouchListener queues touch handling on
 * the GL thread; a release on Reset turns input off and posts HeartsResetDialog to the UI thread
 * through handler. inputEnabled, set in onResume, gates that handling.
 */
package com.altelix.bomg;


import android.app.Activity;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.game.hearts.HeartsStatsHelper;
import app.stats.HeartsResetDialog;
import gl.ColorPalette;
import gl.Sprite;
import math.LayoutUtils;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

/**
 * Statistics of Hearts against the computer: per level (the columns) the games played and the
 * player's first to fourth places (the rows), and a Reset button that empties the table.
 */
public class HeartsActivity extends Activity {

    public GLSurfaceView glSurfaceView;

    public StatsRenderer renderer;

    public HeartsStatsHelper statsHelper;

    /**
     * Created in onCreate on the UI thread, so work posted to it runs there even when posted from
     * the GL thread.
     */
    public Handler handler;

    // whether touch input is accepted; the reset dialog turns it off while it is open
    public boolean inputEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        FrameLayout frameLayout = findViewById(R.id.gameFrameLayout);

        handler = new Handler();
        statsHelper = new HeartsStatsHelper(this);

        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLContextClientVersion(2);
        // Counts are read once here; the renderer keeps the arrays it is given.
        renderer = new StatsRenderer(this, statsHelper.readLevel(1), statsHelper.readLevel(2), statsHelper.readLevel(3));
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.setPreserveEGLContextOnPause(true);

        frameLayout.removeAllViews();
        frameLayout.addView(glSurfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        glSurfaceView.setOnTouchListener(new StatsTouchListener());
    }

    @Override
    public void onPause() {
        // Pauses the GL thread before the activity pauses; onResume restarts it.
        glSurfaceView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        inputEnabled = true;
        glSurfaceView.onResume();
    }

    /** Only a release on the Reset button acts, and only while there is something to reset. */
    public class StatsTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the first pointer is used, converted as on the settings screen: y negated and
            // scaled by aspect.
            final float x = LayoutUtils.toNormalized(event.getX(), glSurfaceView.getWidth(), 2, 1);
            final float y = -LayoutUtils.toNormalized(event.getY(), glSurfaceView.getHeight(), 2, 1) * renderer.aspect;
            final int action = event.getActionMasked();
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // refreshStats sets DIM when every count is zero, and then touches are ignored
                    // entirely; the check compares the reference to the shared constant.
                    if (!inputEnabled || renderer.resetButtonColor == ColorPalette.DIM) {
                        return;
                    }
                    boolean onReset = renderer.isResetButton(x, y);
                    // PRESSED while the finger is down or moving on Reset, WHITE when it moves off
                    // or releases.
                    renderer.resetButtonColor = onReset && action != MotionEvent.ACTION_UP ? ColorPalette.PRESSED : ColorPalette.WHITE;
                    if (onReset && action == MotionEvent.ACTION_UP) {
                        // HeartsResetDialog turns input back on on every way out.
                        inputEnabled = false;
                        // Posted because this runs on the GL thread while a dialog must be shown
                        // from the UI thread.
                        handler.post(new HeartsResetDialog(HeartsActivity.this));
                    }
                }
            });
            // Consumed so the view keeps receiving the rest of the gesture.
            return true;
        }
    }

    /** One number of the table: its column (level), its row and where it is drawn. */
    public static class Cell {
        public final int column;
        public final int row;
        public final float x;
        public final float y;
        /**
         * Text of the current value, replaced by updateCell.
         */
        public Sprite sprite;

        public Cell(int column, int row, float x, float y) {
            this.column = column;
            this.row = row;
            this.x = x;
            this.y = y;
        }
    }

    /** The table, drawn with the Hearts settings screen's program, texts and sprites. */
    public static class StatsRenderer extends GameTwoActivity.SettingsRenderer {

        // Games, first, second, third and fourth places of Easy, Medium and Hard.
        public int[] column1Values;
        /**
         * Each array is indexed by Cell.row: 0 is games played, 1 to 4 the places.
         */
        public int[] column2Values;
        public int[] column3Values;

        public Cell row1Column1, row2Column1, row3Column1, row4Column1, row5Column1;
        public Cell row1Column2, row2Column2, row3Column2, row4Column2, row5Column2;
        public Cell row1Column3, row2Column3, row3Column3, row4Column3, row5Column3;
        /**
         * Column-major, index column × 5 + row; the rowNColumnM fields point at the same objects.
         */
        public Cell[] cells;

        public Sprite title;
        public Sprite[] labels;
        public float[][] labelPositions;
        public Sprite resetButton;
        /**
         * Centre of the Reset text, one unit below the middle of the screen.
         */
        public float[] resetPosition = {0f, -1f};
        public float[] resetButtonColor = ColorPalette.WHITE;

        public StatsRenderer(Activity activity, int[] easy, int[] medium, int[] hard) {
            // The level has no use here: onDrawFrame is overridden and never draws levelValues.
            super(activity, 1);
            column1Values = easy;
            column2Values = medium;
            column3Values = hard;

            // Columns at x 0.05, 0.4 and 0.75 beside the row labels; rows 0.2 apart from y 0.6 down.
            cells = new Cell[15];
            for (int c = 0; c < 3; c++) {
                for (int r = 0; r < 5; r++) {
                    // E.g. column 1, row 2 is cells[7] at (0.4, 0.2).
                    cells[c * 5 + r] = new Cell(c, r, 0.05f + 0.35f * c, 0.6f - 0.2f * r);
                }
            }
            row1Column1 = cells[0]; row2Column1 = cells[1]; row3Column1 = cells[2]; row4Column1 = cells[3]; row5Column1 = cells[4];
            row1Column2 = cells[5]; row2Column2 = cells[6]; row3Column2 = cells[7]; row4Column2 = cells[8]; row5Column2 = cells[9];
            row1Column3 = cells[10]; row2Column3 = cells[11]; row3Column3 = cells[12]; row4Column3 = cells[13]; row5Column3 = cells[14];
        }

        public boolean isResetButton(float x, float y) {
            // The hit box is the text sprite's own size; false until onSurfaceChanged creates it.
            return resetButton != null && hits(resetPosition, resetButton.width, resetButton.height, x, y);
        }

        public int valueOf(Cell cell) {
            int[] values = cell.column == 0 ? column1Values : cell.column == 1 ? column2Values : column3Values;
            return values[cell.row];
        }

        /** Makes the cell's number again from its column's values, freeing the old text's slot. */
        public void updateCell(Cell cell) {
            if (cell.sprite != null) {
                // allocTextureSlot hands out the lowest free slot, so the new text takes this one
                // unless a lower slot is free.
                textureFree[cell.sprite.textureId] = true;
            }
            cell.sprite = createText(String.valueOf(valueOf(cell)), 16f, Color.TRANSPARENT);
        }

        /** Reset is offered only while some count is above zero. */
        public void refreshStats() {
            boolean any = false;
            for (Cell cell : cells) {
                // One count above zero is enough to offer Reset.
                any |= valueOf(cell) > 0;
            }
            resetButtonColor = any ? ColorPalette.WHITE : ColorPalette.DIM;
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            if (initialized) {
                return;
            }
            // The settings screen's layout is not built: this override replaces it without calling
            // super.
            try {
                background = createSprite(activity.getAssets().open("common/wooden-background.jpg"), 2f, 2f * aspect);
            } catch (IOException ignored) {
            }
            title = createText("Statistics of Hearts", 20f, 0xFF495252);
            String[] texts = {"Easy", "Medium", "Hard", "Games", "1st", "2nd", "3rd", "4th"};
            labels = new Sprite[texts.length];
            labelPositions = new float[texts.length][];
            for (int i = 0; i < texts.length; i++) {
                labels[i] = createText(texts[i], 14f, Color.TRANSPARENT);
                // The first three labels head the columns at y 0.8; the other five head the rows
                // at x -0.6, e.g. 1st (i = 4) at y 0.4, level with its cells.
                labelPositions[i] = i < 3 ? new float[] {0.05f + 0.35f * i, 0.8f} : new float[] {-0.6f, 0.6f - 0.2f * (i - 3)};
            }
            // The spaces widen the red background around the word, and with it the hit box.
            resetButton = createText("  Reset  ", 18f, 0xFFB23A3A);
            // 26 slots in all (background, title, 8 labels, Reset and 15 cells) out of 32.
            for (Cell cell : cells) {
                updateCell(cell);
            }
            refreshStats();
            initialized = true;
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawSprite(background, ColorPalette.WHITE, 0f, 0f, 0f);
            // Centred so the title's top edge meets the top of the visible area at y = aspect.
            drawSprite(title, ColorPalette.WHITE, 0f, aspect - title.height / 2f, 0f);
            for (int i = 0; i < labels.length; i++) {
                drawSprite(labels[i], ColorPalette.WHITE, labelPositions[i][0], labelPositions[i][1], 0f);
            }
            for (Cell cell : cells) {
                drawSprite(cell.sprite, ColorPalette.WHITE, cell.x, cell.y, 0f);
            }
            // Tinted PRESSED, WHITE or DIM as set by the touch runnable and refreshStats.
            drawSprite(resetButton, resetButtonColor, resetPosition[0], resetPosition[1], 0f);
        }
    }
}
