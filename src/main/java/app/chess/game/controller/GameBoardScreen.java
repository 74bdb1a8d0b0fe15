/*
 * Hosts the chess board as a GLSurfaceView drawn by a BoardRenderer inside the activity's game
 * frame, and turns touches into game actions. Touch coordinates are converted on the UI thread,
 * then handled on the GL thread through queueEvent. A press on the undo button posts
 * LoadMoveListTask; a release elsewhere while locked becomes a square index, posted as
 * HandleSquareTapTask. applyMove, restoreGame and highlightMoves queue renderer changes on the GL
 * thread the same way. The shared locked flag arms one board tap: setting it hides the indicator,
 * and the tap clears it.
 */
package app.chess.game.controller;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.tables.BoardGeometry;
import app.tables.ChessRules;
import gl.ColorPalette;
import math.LayoutUtils;

import com.altelix.bomg.R;

import java.util.List;

public class GameBoardScreen {
    public Handler mainHandler;
    public Activity activity;
    public View.OnTouchListener touchListener;
    public GLSurfaceView glView;
    public FrameLayout gameFrame;
    public BoardRenderer renderer;
    /**
     * Board orientation passed to BoardGeometry.toSquare; restoreGame replaces it with its
     * modeIndex.
     */
    public int turn;
    /**
     * True means the next release on the board is accepted as a square tap; it is cleared as soon
     * as one tap is taken.
     */
    public boolean locked = false;
    public GameController game;

    public GameBoardScreen(GameController game, Activity activity, int turn) {
        this.game = game;
        this.activity = activity;
        this.turn = turn;
        // Bound to the main looper so tasks posted from the GL thread, such as dialogs, run on the
        // UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        gameFrame = activity.findViewById(R.id.gameFrameLayout);
        glView = new GLSurfaceView(this.activity);
        // The renderer needs an OpenGL ES 2.0 context, and the client version must be set before
        // setRenderer.
        glView.setEGLContextClientVersion(2);
        renderer = new BoardRenderer(this.activity,this,this.game.playerNames,turn);
        glView.setRenderer(renderer);
        // Keeps the GL context across pause so the renderer's textures are not lost when the
        // activity pauses.
        glView.setPreserveEGLContextOnPause(true);
        // Clears the frame first so building a new screen replaces any earlier surface instead of
        // stacking another on top.
        gameFrame.removeAllViews();
        gameFrame.addView(glView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        touchListener = new BoardTouchListener();
        glView.setOnTouchListener(touchListener);
    }

    public class BoardTouchListener implements View.OnTouchListener {
        /**
         * Only events from the pointer that last went down are handled; events from other fingers
         * are consumed and ignored.
         */
        public int activePointerId = MotionEvent.INVALID_POINTER_ID;

        @Override
        public boolean onTouch(View v, MotionEvent e) { if (e != null && game.player != null) {
            int pointerIndex = e.getActionIndex();
            final float glX = LayoutUtils.toNormalized(e.getX(pointerIndex),glView.getWidth(),2f,1f);
            // Y is negated because screen y grows downward while GL y grows upward, and it is
            // scaled by the renderer's aspect so both axes use the same units.
            final float glY = -LayoutUtils.toNormalized(e.getY(pointerIndex),glView.getHeight(),2f,1f)*renderer.aspect;
            final int action = e.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    activePointerId = e.getPointerId(e.getActionIndex());
                    break;
                }
            }
            if (e.getPointerId(e.getActionIndex()) != activePointerId) return true;
            // glX, glY and action are captured as finals so the hit test runs on the GL thread,
            // which owns the renderer's state.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Ignores every touch while a request is in flight; resignOrUndo sets busy
                    // before posting LoadMoveListTask.
                    if (game.busy) return;
                    BoardRenderer.Piece undoButton = renderer.undoButton;
                    // Hit test against a square box of side pieceSize centred on the button. For
                    // example, with pieceSize 0.25 and the button at (0.8, -1.2), a touch counts
                    // only if glX is within 0.125 of 0.8 and glY within 0.125 of -1.2.
                    if (undoButton != null && undoButton.texture != null && undoButton.position != null
                            && Math.abs(glX - undoButton.position[0]) < renderer.pieceSize / 2.0f
                            && Math.abs(glY - renderer.undoButton.position[1]) < renderer.pieceSize / 2.0f) {
                        resignOrUndo(action);
                    } else {
                        // A touch away from the button restores it to white, undoing the pressed
                        // shade when the finger slides off.
                        if (game.isReady()) renderer.undoButton.color = ColorPalette.WHITE;
                        // Only a release completes a tap, and only while locked. Clearing locked
                        // first stops a second release from posting another tap before the screen
                        // is armed again.
                        if (locked && (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)) {
                            locked = false;
                            int square = BoardGeometry.toSquare(new float[]{glX, glY}, turn);
                            game.handler.post(new HandleSquareTapTask(game, square));
                        }
                  }
                }
            });
            return true;
        } return false;}

        /**
         * Press and move show the pressed shade. Release clears locked, marks the game busy, dims
         * the button and asks for the move list. Nothing happens unless the game is ready.
         */
        private void resignOrUndo(int action) {
            if (game.isReady()) {
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) {
                    renderer.undoButton.color = ColorPalette.PRESSED;
                } if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                    locked = false;
                    game.busy = true;
                    renderer.undoButton.color = ColorPalette.DIM;
                    game.handler.post(new LoadMoveListTask(game));
                }
            }
        }
    }

    /**
     * Resets all animation lists, records the move and selection, and clears the old highlights,
     * last-move and legal-move markers. It then decodes the move and sets up the animation of the
     * moving piece, plus the rook when castling.
     */
    public void applyMove(final boolean turn, final int move, final List<Integer> highlightList, final int selectedSquare) {
        glView.queueEvent(new Runnable() { @Override public void run() {
            BoardRenderer renderer = GameBoardScreen.this.renderer;
            renderer.animStartTime = System.currentTimeMillis();
            renderer.animatingPieces.clear();
            renderer.capturingPieces.clear();
            renderer.fadingPieces.clear();
            renderer.pendingMove = move;
            renderer.highlightList = highlightList;
            renderer.selectedSquare = selectedSquare;
            renderer.setHighlights(-1, null);
            renderer.updateLastMove(0);
            renderer.updateLegalMoves(false);
            // the move holds flags in the top bits, the origin in bits 6-11 and the target in bits 0-5
            int flags = move & 0xc000;
            int from = move >>> 6 & 0x3f;
            int to = move & 0x3f;
            int moveType = ChessRules.moveTable[from][to];
            // Castling uses duration class 2 in place of the move table's value, so the king and
            // rook animate on the same timing.
            renderer.animDuration = BoardGeometry.timeLimit(flags == 0xc000 ? 2 : moveType);
            // The turn flag picks the upper or lower piece set; a piece must stand on the origin
            // square, or the next line throws.
            BoardRenderer.Piece piece = turn ? renderer.findUpperPieceAt(from) : renderer.findLowerPieceAt(from);
            renderer.animatingPieces.add(piece);
            // PendingMoveTask keeps waiting while any piece still has moved set.
            piece.moved = true;
            piece.animFrom = BoardGeometry.squareCenter(from, renderer.side);
            if (flags == 0xc000) {
                // castling: the king moves two squares and the rook lands beside it
                if (to > from) {
                    piece.animTo = BoardGeometry.squareCenter(from + 2, renderer.side);
                    BoardRenderer.Piece rook = turn ? renderer.findUpperPieceAt(to) : renderer.findLowerPieceAt(to);
                    renderer.animatingPieces.add(rook);
                    rook.moved = true;
                    rook.animFrom = BoardGeometry.squareCenter(to, renderer.side);
                    rook.animTo = BoardGeometry.squareCenter(from + 1, renderer.side);
                } else {
                    piece.animTo = BoardGeometry.squareCenter(from - 2, renderer.side);
                    BoardRenderer.Piece rook = turn ? renderer.findUpperPieceAt(to) : renderer.findLowerPieceAt(to);
                    renderer.animatingPieces.add(rook);
                    rook.moved = true;
                    rook.animFrom = BoardGeometry.squareCenter(to, renderer.side);
                    rook.animTo = BoardGeometry.squareCenter(from - 1, renderer.side);
                }
            } else {
                piece.animTo = BoardGeometry.squareCenter(to, renderer.side);
            }
            // Keeps the undo button's shade in step with whether the game can accept an undo right
            // now.
            if (GameBoardScreen.this.game.isReady()) GameBoardScreen.this.renderer.undoButton.color = ColorPalette.WHITE; else GameBoardScreen.this.renderer.undoButton.color = ColorPalette.DIM;
        } });
    }

    /**
     * modeIndex also becomes the screen's turn, so later taps map squares with the restored
     * orientation.
     */
    public void restoreGame(final int modeIndex, final int[] grid, final int move, final List<Integer> highlightList, final List<Integer> blackList, final List<Integer> whiteList, final int selectedSquare) {
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                turn = modeIndex;
                renderer.loadPosition(modeIndex,grid,move,highlightList,blackList,whiteList,selectedSquare);
                // Starts dimmed; ApplyMoveAndPromptTask and the continue button set the real shade
                // afterwards.
                renderer.undoButton.color = ColorPalette.DIM;
            }
        });
    }

    /**
     * The indicator is shown exactly when the screen is not armed for a tap.
     */
    public void setLocked(boolean l) { locked = l; renderer.showIndicator = !locked; }

    /**
     * Optionally clears highlights, then replaces the fading pieces. For a selected square it
     * stacks four textures a rank apart, going down on side 0 and up on side 1. Example: square 60
     * on side 0 gives 60, 52, 44 and 36; square 4 on side 1 gives 4, 12, 20 and 28. A selection
     * also arms the next tap.
     */
    public void highlightMoves(final int selectedSquare, final boolean deselect) {
        glView.queueEvent(new Runnable() { @Override public void run() {
            if (deselect) renderer.setHighlights(-1, null);
                renderer.fadingPieces.clear();
                if (selectedSquare != -1) {
                    // four pieces in a column, one rank apart
                    float[] scale = {1.0f, 1.0f};
                    if (renderer.side == 0) {
                        renderer.fadingPieces.add(new BoardRenderer.Piece(renderer.textureForCode(5), BoardGeometry.squareCenter(selectedSquare, 0), scale));
                        renderer.fadingPieces.add(new BoardRenderer.Piece(renderer.textureForCode(4), BoardGeometry.squareCenter(selectedSquare - 8, 0), scale));
                        renderer.fadingPieces.add(new BoardRenderer.Piece(renderer.textureForCode(3), BoardGeometry.squareCenter(selectedSquare - 16, 0), scale));
                        renderer.fadingPieces.add(new BoardRenderer.Piece(renderer.textureForCode(2), BoardGeometry.squareCenter(selectedSquare - 24, 0), scale));
                    } else {
                        renderer.fadingPieces.add(new BoardRenderer.Piece(renderer.textureForCode(13), BoardGeometry.squareCenter(selectedSquare, 1), scale));
                        renderer.fadingPieces.add(new BoardRenderer.Piece(renderer.textureForCode(12), BoardGeometry.squareCenter(selectedSquare + 8, 1), scale));
                        renderer.fadingPieces.add(new BoardRenderer.Piece(renderer.textureForCode(11), BoardGeometry.squareCenter(selectedSquare + 16, 1), scale));
                        renderer.fadingPieces.add(new BoardRenderer.Piece(renderer.textureForCode(10), BoardGeometry.squareCenter(selectedSquare + 24, 1), scale));
                    }
                }
                if (selectedSquare!=-1) setLocked(true);
        } });
    }

    /**
     * Note the argument order: difficultyLevel becomes the dialog's points line and difficulty its
     * title.
     */
    public void showResult(boolean win, String difficulty, String difficultyLevel) {
        renderer.undoButton.color = ColorPalette.DIM;
        mainHandler.post(new WinDialogTask(this, difficultyLevel, difficulty, win));
    }
}
