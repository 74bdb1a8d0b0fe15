/*
 * Embeds a GLSurfaceView running a MorrisRenderer in the activity's game frame and passes work
 * between the game logic and that renderer. Methods that change renderer state wrap the change in
 * glView.queueEvent, so piece lists are edited on the GL thread. Touch input is converted to board
 * coordinates, forwarded the same way, and turned into tasks posted to game.handler.
 * game.pathSegments works as a queue of pending animations: processPendingMove animates its head
 * once the renderer is idle, and onMoveFinished removes that head and then either starts the next
 * step or posts SkipTurnTask. The dragging flag and game.busy decide which touches count.
 */
package app.chess.ui.board;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.game.gl.BoardLayout;
import com.altelix.bomg.R;
import gl.ColorPalette;
import gl.Sprite;
import math.LayoutUtils;

import java.util.List;

public class BoardController {

    public GameController game;

    public Activity activity;
    public boolean twelveMen;
    public int gameMode;

    /**
     * Bound to the main looper, so runnables posted here, such as ResultDialog and the 20 ms retry
     * in processPendingMove, run on the UI thread.
     */
    public Handler uiHandler;

    public GLSurfaceView glView;
    public MorrisRenderer renderer;
    public FrameLayout gameFrame;

    public View.OnTouchListener touchListener;
    /**
     * True while the touch listener may turn a release into a cell selection. setTouchEnabled and
     * ResumeTask set it; the listener clears it on a selection or an undo press.
     */
    public boolean dragging = false;

    public BoardController(GameController game, Activity activity,
                           boolean twelveMen, int gameMode) {

        this.game = game;
        this.activity = activity;
        this.twelveMen = twelveMen;
        this.gameMode = gameMode;

        uiHandler = new Handler(Looper.getMainLooper());

        gameFrame = activity.findViewById(R.id.gameFrameLayout);

        glView = new GLSurfaceView(this.activity);
        // The client version must be set before setRenderer, as GLSurfaceView requires; 2 asks for
        // an OpenGL ES 2.0 context.
        glView.setEGLContextClientVersion(2);
        renderer = new MorrisRenderer(this.activity, twelveMen, this, game.playerNames, this.gameMode);
        glView.setRenderer(renderer);

        // Asks to keep the EGL context, and with it the renderer's GL resources, across pause
        // where the device allows it.
        glView.setPreserveEGLContextOnPause(true);

        // Clearing first leaves exactly one surface in the frame if a controller is built again on
        // the same activity.
        gameFrame.removeAllViews();
        gameFrame.addView(glView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        touchListener = new TouchListener();
        glView.setOnTouchListener(touchListener);
    }

    /**
     * Does nothing while game.busy is set, which the undo release sets; otherwise it posts
     * TurnStateTask to the game handler.
     */
    public void requestRefresh() {

        if (game.busy)
            return;

        game.handler.post(new TurnStateTask(game));
    }

    /**
     * Called when the head of game.pathSegments has finished animating. The list must be non-empty
     * here, because index 0 is removed unconditionally.
     */
    public void onMoveFinished() {

        game.pathSegments.remove(0);

        if (game.pathSegments.isEmpty()) {

            // Once the queue is drained, the undo button is lit only if game.canMove() allows it,
            // and SkipTurnTask is then posted.
            if (game.canMove())
                renderer.undoButton.color = ColorPalette.WHITE;
            else
                renderer.undoButton.color = ColorPalette.DIM;

            game.handler.post(new SkipTurnTask(game));

        } else
            processPendingMove();
    }

    /**
     * Starts a slide for mv = {source index, destination index}, where a source of -1 means a
     * piece still waiting in reserve off the board. On the GL thread it sets sliding, fromPos,
     * toPos and animStartTime on the chosen piece.
     */
    public void applyMove(final boolean white, final int[] mv) {

        glView.queueEvent(new Runnable() {

            @Override
            public void run() {

                MorrisRenderer r = renderer;

                r.animStartTime = System.currentTimeMillis();

                MorrisRenderer.Piece movePiece = null;
                int dst = mv[1];

                // Clears the selection rings so none remain during the slide.
                r.overlays.clear();

                if (white) {

                    if (mv[0] == -1) {

                        // take the rightmost piece still waiting off the board
                        for (MorrisRenderer.Piece p : r.whitePieces) {

                            // White reserve pieces sit below the board (y < -1). With reserve
                            // pieces at x = 0.2, 0.5 and 0.8, the one at 0.8 is kept; a tie keeps
                            // the earlier piece, because only a strictly greater x replaces it.
                            if (p.pos[1] < -1.0f &&
                                    (movePiece == null || p.pos[0] > movePiece.pos[0])) {

                                movePiece = p;
                            }
                        }

                    } else {

                        // On-board pieces are found by their drawn position, so the piece lists
                        // and BoardLayout.positionAt must agree on coordinates.
                        float[] src = BoardLayout.positionAt(false, mv[0]);

                        movePiece = MorrisRenderer.findPiece(r.whitePieces, src);
                    }

                } else {

                    // Black reserve pieces sit above the board (y > 1) and are chosen by the same
                    // largest-x rule.
                    if (mv[0] == -1) {

                        for (MorrisRenderer.Piece p : r.blackPieces) {

                            if (p.pos[1] > 1.0f &&
                                    (movePiece == null || p.pos[0] > movePiece.pos[0])) {

                                movePiece = p;
                            }
                        }

                    } else {

                        float[] src = BoardLayout.positionAt(false, mv[0]);

                        movePiece = MorrisRenderer.findPiece(r.blackPieces, src);
                    }
                }

                movePiece.sliding = true;

                // fromPos is a fresh copy, so later writes to pos during the slide do not move the
                // start point.
                movePiece.fromPos = new float[]{
                        movePiece.pos[0], movePiece.pos[1]};

                movePiece.toPos = BoardLayout.positionAt(false, dst);

                if (game.canMove())
                    renderer.undoButton.color = ColorPalette.WHITE;
                else
                    renderer.undoButton.color = ColorPalette.DIM;
            }
        });
    }

    /**
     * Clears overlays, marks as highlighted the white piece standing on each listed board index,
     * and then enables touch so the next release off the undo button becomes a cell selection.
     */
    public void showHighlights(final List<Integer> idx) {
        glView.queueEvent(new Runnable() {

            @Override
            public void run() {

                MorrisRenderer r = renderer;

                r.overlays.clear();

                for (Object o : idx) {

                    int id = (int) o;

                    float[] pos = BoardLayout.positionAt(false, id);

                    MorrisRenderer.findPiece(r.whitePieces, pos).highlighted = true;
                }

                setTouchEnabled(true);
            }
        });
    }

    /**
     * Enables (true) or disables board selection; showCursor is always set to the opposite of b.
     */
    public void setTouchEnabled(boolean b) {

        dragging = b;
        renderer.showCursor = !b;
    }

    /**
     * Dims the undo button and shows the end-of-game dialog on the UI thread. state selects the
     * dialog's text, and generationComplete is stored as the dialog's humanWon flag.
     */
    public void showResult (boolean generationComplete, int state) {

        renderer.undoButton.color = ColorPalette.DIM;
        uiHandler.post(new ResultDialog (this, state, generationComplete));
    }

    /**
     * Animates the head of game.pathSegments without removing it; onMoveFinished removes it later.
     * If a mill is pending or any piece is sliding or fading out, it retries 20 ms later by
     * posting to uiHandler, and that retry queues a fresh GL event.
     */
    public void processPendingMove() {
        glView.queueEvent(new Runnable() {

            @Override
            public void run() {

                MorrisRenderer r = renderer;

                // the next move is applied only once no piece is still animating
                boolean ready = !r.millPending;

                if (ready) {

                    for (MorrisRenderer.Piece p : r.whitePieces)
                        if (p.sliding || p.fadingOut) {

                            ready = false;
                            break;
                        }

                    if (ready) {

                        for (MorrisRenderer.Piece p : r.blackPieces)
                            if (p.sliding || p.fadingOut) {

                                ready = false;
                                break;
                            }
                    }
                }

                if (ready) {

                    // mv as read here: mv[0] == 2 uses whitePieces for returns and blackPieces for
                    // new pieces, and any other value reverses this. mv[1] == 1 returns the piece
                    // at index mv[3] to mv[2], or to reserve when mv[2] is -1; otherwise a piece
                    // fades in at mv[2].
                    int[] mv = (int[]) game.pathSegments.get(0);

                    r.millPending = false;
                    r.overlays.clear();

                    // Resetting highlight, pulse and alpha on every piece removes any visible
                    // selection state while this step animates.
                    for (MorrisRenderer.Piece p : r.whitePieces) {

                        p.highlighted = false;
                        p.pulsing = false;
                        p.color[3] = 1;
                    }

                    for (MorrisRenderer.Piece p : r.blackPieces) {

                        p.highlighted = false;
                        p.pulsing = false;
                        p.color[3] = 1;
                    }

                    r.animStartTime = System.currentTimeMillis();

                    if (mv[0] == 2) {

                        if (mv[1] == 1) {

                            float[] src = BoardLayout.positionAt(false, mv[3]);

                            MorrisRenderer.Piece p = MorrisRenderer.findPiece(r.whitePieces, src);

                            // With no piece to move, the step finishes at once through the
                            // renderer's callback, so the queue still advances.
                            if (p == null)
                                r.callback.onMoveFinished();

                            else {

                                p.returning = true;
                                p.fromPos = new float[]{p.pos[0], p.pos[1]};

                                // The reserve slot is the count of white pieces already below the
                                // board. For example, 4 in reserve sends the piece to
                                // startPosition index 4, the same numbering ResetBoardTask uses
                                // for its initial layout.
                                if (mv[2] == -1) {

                                    int inBag = 0;

                                    for (MorrisRenderer.Piece s : r.whitePieces)
                                        if (s.pos[1] < -1.0f)
                                            inBag++;

                                    p.toPos = BoardLayout.startPosition(false, true, inBag);

                                } else
                                    p.toPos = BoardLayout.positionAt(false, mv[2]);
                            }

                        } else {

                            float[] src = BoardLayout.positionAt(false, mv[2]);

                            // If a black piece is already drawn at mv[2], nothing is added and the
                            // step finishes at once; otherwise a new piece is created there with
                            // fadingIn set.
                            if (MorrisRenderer.findPiece(r.blackPieces, src) != null)
                                r.callback.onMoveFinished();

                            else {

                                // With playerMode 1 the new piece in blackPieces uses the black
                                // sprite; otherwise it uses the white sprite.
                                Sprite sprite = r.playerMode == 1 ?
                                        r.blackPiece
                                        :
                                        r.whitePiece;

                                // Colour is copied so later alpha changes on this piece do not
                                // alter the shared ColorPalette.WHITE.
                                MorrisRenderer.Piece p = new MorrisRenderer.Piece(
                                        sprite, new float[]{
                                        src[0], src[1]}, new float[]{ColorPalette.WHITE[0],
                                        ColorPalette.WHITE[1], ColorPalette.WHITE[2], ColorPalette.WHITE[3]});

                                p.fadingIn = true;
                                r.blackPieces.add(p);
                            }
                        }

                    } else {

                        if (mv[1] == 1) {

                            float[] src = BoardLayout.positionAt(false, mv[3]);

                            MorrisRenderer.Piece p = MorrisRenderer.findPiece(r.blackPieces, src);

                            if (p == null)
                                r.callback.onMoveFinished();

                            else {

                                p.returning = true;
                                p.fromPos = new float[]{p.pos[0], p.pos[1]};

                                if (mv[2] == -1) {

                                    int inBag = 0;

                                    // Black reserve slots count the pieces above the board (y >
                                    // 1), mirroring the white case.
                                    for (MorrisRenderer.Piece s : r.blackPieces)
                                        if (s.pos[1] > 1.0f)
                                            inBag++;

                                    p.toPos = BoardLayout.startPosition(false, false, inBag);

                                } else
                                    p.toPos = BoardLayout.positionAt(false, mv[2]);
                            }

                        } else {

                            float[] src = BoardLayout.positionAt(false, mv[2]);

                            if (MorrisRenderer.findPiece(r.whitePieces, src) != null)
                                r.callback.onMoveFinished();

                            else {

                                // Mirrors the white-list case: playerMode 1 gives the white
                                // sprite, otherwise the black one.
                                Sprite sprite = r.playerMode == 1 ?
                                        r.whitePiece
                                        :
                                        r.blackPiece;

                                MorrisRenderer.Piece p = new MorrisRenderer.Piece(
                                        sprite, new float[]{
                                        src[0], src[1]}, new float[]{ColorPalette.WHITE[0],
                                        ColorPalette.WHITE[1], ColorPalette.WHITE[2], ColorPalette.WHITE[3]});

                                p.fadingIn = true;
                                r.whitePieces.add(p);
                            }
                        }
                    }

                } else {

                    // Polling every 20 ms keeps re-checking until the running animations end; each
                    // retry hops to the UI thread and back onto the GL queue.
                    uiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            processPendingMove();
                        }

                    }, 20);
                }
            }
        });
    }

    /**
     * Follows one pointer per gesture and does the hit testing on the GL thread.
     */
    public class TouchListener implements View.OnTouchListener {

        /**
         * Holds the pointer id captured on ACTION_DOWN; it is -1 until the first gesture starts.
         */
        public int activePointer = -1;

        @Override
        public boolean onTouch(View v, MotionEvent evt) {

            if (evt == null)
                return false;

            int idx = evt.getActionIndex();

            // x and y are read now because a MotionEvent may be recycled after onTouch returns, so
            // it must not be read inside the queued runnable. y is negated and scaled by
            // renderer.aspect to match the renderer's board coordinates.
            final float x = LayoutUtils.toNormalized(
                    evt.getX(idx), glView.getWidth(), 2.0f, 1.0f);

            final float y = -LayoutUtils.toNormalized(
                    evt.getY(idx), glView.getHeight(), 2.0f, 1.0f) * renderer.aspect;

            final int action = evt.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {

                activePointer = evt.getPointerId(evt.getActionIndex());
            }

            final int pointerIdx = evt.getPointerId(evt.getActionIndex());

            // only the pointer that started the gesture is followed
            if (pointerIdx != activePointer)
                return true;

            glView.queueEvent(new Runnable() {

                @Override
                public void run() {

                    // While game.busy is set, every touch is ignored, including undo presses.
                    if (game.busy)
                        return;

                    MorrisRenderer r = renderer;

                    boolean onRobot = false;

                    if (r.undoButton != null) {

                        if (r.undoButton.sprite != null &&
                                r.undoButton.pos != null) {

                            // The hit area is a square of side pieceSize centred on the undo
                            // button.
                            onRobot =
                                    Math.abs(x - r.undoButton.pos[0]) < r.pieceSize / 2.0f &&
                                            Math.abs(y - r.undoButton.pos[1]) < r.pieceSize / 2.0f;
                        }
                    }

                    // On the undo button, a press shows the pressed colour and a release hands
                    // control to RefreshBoardTask; neither happens when game.canMove() is false.
                    if (onRobot) {

                        if (game.canMove()) {

                            if (action == MotionEvent.ACTION_DOWN ||
                                    action == MotionEvent.ACTION_POINTER_DOWN ||
                                    action == MotionEvent.ACTION_MOVE)

                                renderer.undoButton.color = ColorPalette.PRESSED;

                            if (action == MotionEvent.ACTION_UP ||
                                    action == MotionEvent.ACTION_POINTER_UP) {

                                dragging = false;
                                // busy stays set from here, blocking requestRefresh and all
                                // further touches until it is cleared.
                                game.busy = true;

                                renderer.undoButton.color = ColorPalette.DIM;

                                game.handler.post(new RefreshBoardTask(game));
                            }
                        }

                    } else {

                        // A touch off the button restores its normal colour when undo is allowed.
                        if (game.canMove())
                            renderer.undoButton.color = ColorPalette.WHITE;

                        // A release off the undo button counts only while touch is enabled. Clearing
                        // dragging allows one selection per enable.
                        if (dragging) {

                            if (action == MotionEvent.ACTION_POINTER_UP ||
                                    action == MotionEvent.ACTION_UP) {

                                dragging = false;

                                // BoardLayout.indexOf maps the release point to a board index,
                                // using the coordinates captured before queueing.
                                game.handler.post(new CellSelectTask(game, BoardLayout.indexOf(
                                        false, new float[]{x, y})));
                            }
                        }
                    }
                }
            });

            // Returning true for every event, including ignored pointers, keeps this view
            // receiving the rest of the gesture.
            return true;
        }
    }
}
