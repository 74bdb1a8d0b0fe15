/*
 * Sets up the Hearts table's GL surface and turns taps into game steps. Each touch is converted to
 * table coordinates on the UI thread, then queued to the GL thread, where it reads and changes the
 * renderer's fields. A press remembers the hand card under the finger. A release acts through
 * released, which branches on the renderer's stage. Moves that change the game are handed to the
 * host on its handler; before that, the stage becomes IDLE and the prompt is cleared, so taps made
 * meanwhile do nothing.
 */
package app.game.board.anim;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.game.board.BoardStage;
import app.game.board.model.PieceKind;
import com.altelix.bomg.R;
import math.LayoutUtils;

/**
 * The Hearts table's GL view and its touch: it fills the game frame, and a released tap acts on
 * the GL thread according to the renderer's stage.
 */
public class BoardController {

    /** What the table shows that a tap or BACK has to close or take up first. */
    public static class InputState {
        /**
         * Set once the round overlay is shown; the next tap only closes it.
         */
        public boolean overlayShown;
        /**
         * Lets a tap in ROTATING take the received cards up.
         */
        public boolean rotated;
    }

    public final Activity activity;
    public final BoardHost host;
    public GLSurfaceView surface;
    public BoardRenderer renderer;
    public InputState state = new InputState();

    public BoardController(Activity activity, BoardHost host) {
        this.activity = activity;
        this.host = host;
        surface = new GLSurfaceView(activity);
        surface.setEGLContextClientVersion(2);
        renderer = new BoardRenderer(this);
        surface.setRenderer(renderer);
        // Keeps textures and the program across a pause, so onSurfaceChanged need not load them
        // again.
        surface.setPreserveEGLContextOnPause(true);
        FrameLayout frame = activity.findViewById(R.id.gameFrameLayout);
        // Clears the frame first, so only one table surface is ever attached to it.
        frame.removeAllViews();
        frame.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        surface.setOnTouchListener(new TouchHandler());
    }

    public void showOverlay(boolean show) {
        renderer.overlayVisible = show;
    }

    public void requestRender(boolean now) {
        if (now) {
            surface.requestRender();
        }
    }

    public class TouchHandler implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final float x = LayoutUtils.toNormalized(event.getX(), surface.getWidth(), 2, 1);
            // The y axis is flipped and scaled by aspect, matching the renderer's y range of
            // -aspect..aspect.
            final float y = -LayoutUtils.toNormalized(event.getY(), surface.getHeight(), 2, 1) * renderer.aspect;
            final int action = event.getActionMasked();
            // Runs on the GL thread, the same thread that draws, so nothing changes while a frame
            // is being drawn.
            surface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (action == MotionEvent.ACTION_DOWN) {
                        renderer.selection = renderer.handPieceAt(x, y);
                        renderer.dragging = renderer.selection != null;
                    } else if (action == MotionEvent.ACTION_UP) {
                        released(x, y);
                        renderer.selection = null;
                        renderer.dragging = false;
                    }
                }
            });
            // Claiming the touch is what makes ACTION_UP arrive after ACTION_DOWN.
            return true;
        }
    }

    /** A tap: closes the overlay, or picks, passes, takes up or plays a card. */
    public void released(float x, float y) {
        final BoardRenderer r = renderer;
        // An overlay tap only closes it; the game goes on.
        if (state.overlayShown) {
            showOverlay(false);
            state.overlayShown = false;
            surface.queueEvent(new PostRedrawTask(this));
            return;
        }
        // Taps made while cards are still moving are dropped, not kept for later.
        if (r.isBusy()) {
            return;
        }
        switch (r.stage) {
            case PASSING:
                BoardRenderer.Piece picked = r.removedPieceAt(x, y);
                if (picked != null) {
                    // A picked card goes back into the hand.
                    r.removedPieces.remove(picked);
                    r.removedSides.remove(0);
                    List<BoardRenderer.Piece> hand = r.sidePieces.get(0);
                    int at = 0;
                    while (at < hand.size() && hand.get(at).kind.order() < picked.kind.order()) at++;
                    hand.add(at, picked);
                    r.selectedPosition = null;
                    r.updateLayout();
                    r.changeState(1);
                } else if (r.removedPieces.size() == 3 && r.isPassButton(x, y)) {
                    final List<PieceKind> passed = new ArrayList<PieceKind>();
                    for (BoardRenderer.Piece p : r.removedPieces) passed.add(p.kind);
                    // The picked cards stay drawn in the edge row after the selection is cleared.
                    r.edgePieces.clear();
                    r.edgePieces.addAll(r.removedPieces);
                    r.clearSelection();
                    r.stage = BoardStage.IDLE;
                    r.changeState(0);
                    host.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            host.passCards(passed);
                        }
                    });
                } else if (r.selection != null && r.selection == r.handPieceAt(x, y) && r.removedPieces.size() < 3) {
                    new PieceSelectTask(this, r.selection).run();
                    r.changeState(r.removedPieces.size() == 3 ? 0 : 1);
                }
                break;
            case ROTATING:
                // r.rotating becomes false once the received cards have finished moving, so an
                // early tap does nothing.
                if (state.rotated && !r.rotating) {
                    state.rotated = false;
                    r.stage = BoardStage.IDLE;
                    r.changeState(0);
                    host.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            host.takePassedCards();
                        }
                    });
                }
                break;
            case PLAYING:
                // Only a card in the allowed list can be played; pieces becomes null at once, so a
                // second tap cannot play another card.
                if (r.pieces != null && r.selection != null && r.selection == r.handPieceAt(x, y) && r.pieces.contains(r.selection.kind)) {
                    final PieceKind card = r.selection.kind;
                    r.pieces = null;
                    r.stage = BoardStage.IDLE;
                    r.changeState(0);
                    host.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            host.play(0, card);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
}
