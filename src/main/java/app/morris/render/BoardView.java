/*
 * Builds the OpenGL ES 2.0 board surface inside the game frame and turns game events into renderer
 * changes and dialogs. selectMove, applyPlacement and highlightTargets queue work onto the GL
 * thread, where each finds a sprite by its board coordinates and starts a slide, appear or pulse
 * animation. Touches are converted to renderer coordinates, limited to the first pointer and
 * queued as well. A tap on the undo button stops the session, while a finger lift during a pending
 * selection becomes a TapHandler on the session handler. checkConnection polls every 800 ms and,
 * after three unreachable polls in a row, offers a CPU substitute in a dialog.
 */
package app.morris.render;

import android.app.Activity;
import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;

import app.game.gl.BoardLayout;
import gl.ColorPalette;
import math.LayoutUtils;

import java.util.List;

/**
 * Owns the GL surface, its renderer and the touch routing. Renderer state is changed only inside
 * glView.queueEvent so it runs on the GL thread, while dialogs go through the main-looper handler.
 */
public class BoardView {
    public Session session;
    public Activity activity;
    public MorrisRenderer rend;
    public GLSurfaceView glView;
    /**
     * Main-looper handler used for dialogs and for the delayed polls in checkConnection, so view
     * work stays on the UI thread.
     */
    public Handler handler;
    public FrameLayout router;
    /**
     * True while a board tap is awaited; onTouch turns a finger lift into a TapHandler only while
     * this is set, and clears it first so one lift is consumed once.
     */
    public boolean selectProcessing = false;
    public int boardStyle;
    public View.OnTouchListener listener;

    public boolean playAsWhite;

    public BoardView(Session session, Activity activity, boolean playAsWhite, int boardStyle) {
        this.session = session;
        this.activity = activity;
        this.playAsWhite = playAsWhite;
        this.boardStyle = boardStyle;

        // Bound to the main looper, so runnables posted from the GL thread in checkConnection can
        // build dialogs.
        handler = new Handler(Looper.getMainLooper());
        router = (FrameLayout) activity.findViewById(R.id.gameFrameLayout);
        glView = new GLSurfaceView(this.activity);
        // The client version must be set before setRenderer for the surface to create an ES 2.0
        // context.
        glView.setEGLContextClientVersion(2);

        rend = new MorrisRenderer(this.activity, playAsWhite, this, session.names, boardStyle);
        glView.setRenderer(rend);
        // Asks Android to keep the EGL context while paused, so the renderer's textures can
        // survive a pause where the device allows it.
        glView.setPreserveEGLContextOnPause(true);

        // The frame holds only this surface, so any board view from an earlier game is replaced.
        router.removeAllViews();
        router.addView(glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        listener = new BoardTouchListener();
        glView.setOnTouchListener(listener);
    }

    public void refreshBoard() {
        // Does nothing once the session is stopped; otherwise the turn is processed on the session
        // handler, not on the GL thread.
        if (session.stopped) return;
        session.handler.post(new ProcessTurnRunnable(session));
    }

    public void undoMove() {
        // Expects at least one recorded action, since it removes the entry at size() - 1.
        session.actions.remove(session.actions.size() - 1);
        // Once the last action is gone, undo is no longer available, so the check below dims the
        // button.
        if (session.actions.isEmpty()) session.undone = false;
        if (session.undone) rend.undoButton.transform = ColorPalette.WHITE;
        else rend.undoButton.transform = ColorPalette.DIM;
        // The board is rebuilt by RestartTask on the session handler after the action list has
        // shrunk.
        session.handler.post(new RestartTask(session));
    }


    /**
     * Counts consecutive polls in which the opponent looked unreachable; any poll that finds
     * another state sets it back to 0.
     */
    public int disCount = 0;
    /**
     * Polls look at the connection only while this is true; otherwise they just keep rescheduling.
     */
    public boolean gameActive = false;
    // to detect disconnection
    public void checkConnection() {
        // Reads canAcceptInput on the GL thread, then returns to the main handler after 800 ms.
        // Each path below schedules the next poll, except a finished strategy and a shown dialog,
        // so one call starts a loop that ends only in those two cases.
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (gameActive && rend.canAcceptInput()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A finished strategy ends polling and clears the pending selection.
                            if (session.strategy.isDone()) {
                                selectProcessing = false;
                                rend.drawRing = false;
                            } else {
                                // The unreachable state: the game is active, the session is not
                                // running and the strategy mode is -1 or 1.
                                if (gameActive && !session.running
                                        && (session.strategy.getMode() == -1 || session.strategy.getMode() == 1)) {
                                    // the opponent stayed unreachable for several checks in a row
                                    if (++disCount > 2) {
                                        // The first two unreachable polls only bump the count to 1
                                        // and 2; on the third, 3 > 2 and the dialog is built.
                                        String otherName = session.names[1];
                                        final AlertDialog ad = new AlertDialog.Builder(activity).create();
                                        //create and load custom view into dialog
                                        DisplayMetrics outMetrics = new DisplayMetrics();
                                        LayoutUtils.getDisplayMetrics(activity, outMetrics);
                                        int screenWidth = outMetrics.widthPixels;
                                        // Sizes scale with screen width: at 1080 px the title is
                                        // 64.8 px, padding 36, message 48.6, buttons 54, the width
                                        // cap 810 and the image size 162.
                                        float titleFontSize = screenWidth * 0.06f;
                                        int padding = screenWidth / 30;
                                        float messageFontSize = screenWidth * 0.045f;
                                        float buttonFontSize = screenWidth * 0.05f;
                                        int maxDialogWidth = (int) (screenWidth * 0.75f);
                                        int imageSize = (int) (screenWidth * 0.15f);
                                        View root = activity.getLayoutInflater().inflate(R.layout.dialog_disconnection_message, null);
                                        TextView titleTextView = (TextView) root.findViewById(R.id.titleTextView);
                                        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleTextView
                                                                                                                    .getLayoutParams();
                                        titleParams.setMargins(padding, padding, padding, padding);
                                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
                                        titleTextView.setLayoutParams(titleParams);
                                        TextView mText = (TextView) root.findViewById(R.id.messageTextView);
                                        LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) mText.getLayoutParams();
                                        messageParams.setMargins(padding, padding, padding, padding);
                                        StringBuilder msgBuilder = new StringBuilder();
                                        // The left-to-right mark before each name keeps a
                                        // right-to-left name from reordering the English text
                                        // around it.
                                        LayoutUtils.appendAll(msgBuilder, "\u200e", otherName, " disconnected!\n\nDo you want CPU to substitute for \u200e", otherName);
                                        msgBuilder.append(" and continue the game?");
                                        mText.setText(msgBuilder.toString());
                                        mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageFontSize);
                                        mText.setLayoutParams(messageParams);
                                        // Measuring with an unspecified spec gives the text's
                                        // natural width. With 1080 px, a natural width of 800 plus
                                        // 72 of padding is 872, which is over 810, so the width is
                                        // capped and the text wraps.
                                        mText.measure(0, 0);
                                        int mTextWidth = mText.getMeasuredWidth();
                                        if (mTextWidth + padding * 2 > maxDialogWidth)
                                            mText.setWidth(maxDialogWidth);
                                        Button cancelButton = (Button) root.findViewById(R.id.cancelButton);
                                        LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancelButton
                                                                                                                     .getLayoutParams();
                                        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
                                        cancelButton.setTextColor(0xff009688);
                                        cancelButton.setLayoutParams(cancelParams);
                                        cancelButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Cancel clears the selection state; polling does
                                                // not resume because this path returned without
                                                // rescheduling.
                                                selectProcessing = false;
                                                rend.drawRing = false;
                                                ad.dismiss();
                                            }
                                        });
                                        Button OKButton = (Button) root.findViewById(R.id.OKButton);
                                        LinearLayout.LayoutParams OKParams = (LinearLayout.LayoutParams) OKButton.getLayoutParams();
                                        OKButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
                                        OKButton.setTextColor(0xff009688);
                                        OKButton.setLayoutParams(OKParams);
                                        OKButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ad.dismiss();
                                                // Choosing OK hands the opponent's side to a CpuTask
                                                // on the session handler.
                                                session.handler.post(new CpuTask(session));
                                            }
                                        });
                                        // Not cancelable, so the dialog closes only through one of
                                        // its two buttons.
                                        ad.setCancelable(false);
                                        root.measure(0, 0);
                                        ad.setView(root);
                                        // Shown only while the session is alive; the window
                                        // attributes below are set either way.
                                        if (session.alive) ad.show();
                                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                        lp.width = LayoutUtils.measureDialogWidth(ad, lp, root, imageSize);
                                        ad.getWindow().setAttributes(lp);
                                        // Returning here without calling checkConnection ends the
                                        // poll loop.
                                        return;
                                    }
                                    // Below the threshold, poll again and keep the count.
                                    checkConnection();
                                    return;
                                }
                                // Any other state breaks the run, so only consecutive unreachable
                                // polls add up to the threshold.
                                disCount = 0;
                                checkConnection();
                            }
                        }
                    }, 800);
                } else {
                    // While the game is inactive or the renderer is not accepting input, keep
                    // polling with the count reset.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disCount = 0;
                            checkConnection();
                        }
                    }, 800);
                }
            }
        });

    }

    /**
     * positions[0] is the source board index, or -1 for a piece not yet placed; positions[1] is
     * the target index. On the GL thread the chosen sprite starts sliding from its current spot to
     * the target.
     */
    public void selectMove(final boolean white, final int[] positions) {
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                rend.millStartTime = System.currentTimeMillis();
                rend.extraSprites.clear();
                MorrisRenderer.Piece moved = null;
                if (white) {
                    // White pieces not yet placed sit below the board (y < -1). Of those, the one
                    // with the greatest x is taken: pieces at x -0.6, -0.3 and 0.0 give the one at
                    // 0.0.
                    if (positions[0] == -1) {
                        // take the rightmost piece still waiting below the board
                        for (MorrisRenderer.Piece piece : rend.whiteSprites) {
                            float[] position = piece.position;
                            if (position[1] < -1.0f && (moved == null || position[0] > moved.position[0])) {
                                moved = piece;
                            }
                        }
                    } else {
                        // positionAt maps the board index to coordinates, and findPieceAt finds
                        // the white sprite standing there.
                        float[] from = BoardLayout.positionAt(false, positions[0]);
                        moved = MorrisRenderer.findPieceAt(rend.whiteSprites, from);
                    }
                } else if (positions[0] == -1) {
                    // take the rightmost piece still waiting above the board
                    for (MorrisRenderer.Piece piece : rend.blackSprites) {
                        float[] position = piece.position;
                        // Black pieces not yet placed wait above the board, at y > 1.
                        if (position[1] > 1.0f && (moved == null || position[0] > moved.position[0])) {
                            moved = piece;
                        }
                    }
                } else {
                    float[] from = BoardLayout.positionAt(false, positions[0]);
                    moved = MorrisRenderer.findPieceAt(rend.blackSprites, from);
                }
                // Expects a piece to have been found; with no candidate, moved is still null here.
                moved.sliding = true;
                // A fresh array, so the slide start stays fixed while position is updated during
                // the animation.
                moved.startPosition = new float[] {moved.position[0], moved.position[1]};
                moved.targetPosition = BoardLayout.positionAt(false, positions[1]);
                // The undo button is bright only while undo is available.
                if (session.undone)
                    rend.undoButton.transform = ColorPalette.WHITE;
                else rend.undoButton.transform = ColorPalette.DIM;
            }
        });
    }

    /**
     * Starts the appear animation of the sprite already standing at the given board index. For
     * black it also stops every black pulse and sets the fourth transform entry back to 1.
     */
    public void applyPlacement(final boolean white, final int position) {
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                rend.millStartTime = System.currentTimeMillis();
                MorrisRenderer.Piece piece;
                if (white) {
                    float[] coords = BoardLayout.positionAt(false, position);
                    piece = MorrisRenderer.findPieceAt(rend.whiteSprites, coords);
                } else {
                    float[] coords = BoardLayout.positionAt(false, position);
                    piece = MorrisRenderer.findPieceAt(rend.blackSprites, coords);
                    for (MorrisRenderer.Piece other : rend.blackSprites) {
                        other.pulsing = false;
                        other.transform[3] = 1.0f;
                    }
                }
                piece.appearing = true;
                if (session.undone)
                    rend.undoButton.transform = ColorPalette.WHITE;
                else rend.undoButton.transform = ColorPalette.DIM;
            }
        });
    }

    /**
     * Marks the white sprite at each listed index as pulsing, so a white piece is expected at
     * every position, and then opens the selection on the GL thread.
     */
    public void highlightTargets(final List<Integer> positions) {
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                rend.extraSprites.clear();
                for (Integer position : positions) {
                    float[] coords = BoardLayout.positionAt(false, position);
                    MorrisRenderer.findPieceAt(rend.whiteSprites, coords).pulsing = true;
                }
                // Clears the ring and makes the next finger lift on the board count as a tap.
                setSelectionPending(true);
            }
        });
    }

    /**
     * selectProcessing and drawRing are always set as opposites.
     */
    public void setSelectionPending(boolean waiting) {
        // Called from highlightTargets on the GL thread, and written from onTouch there too.
        this.selectProcessing = waiting;
        rend.drawRing = !waiting;
    }

    public void showResult(boolean myturn, int result) {
        // The undo button is dimmed at once; the dialog itself must be built on the UI thread, so
        // it goes through the main handler.
        rend.undoButton.transform = ColorPalette.DIM;
        handler.post(new ResultDialogTask(this, result, myturn));
    }

    /**
     * Forwards taps on the board to the GL thread for the undo button and position selection.
     */
    public class BoardTouchListener implements View.OnTouchListener {
        /**
         * Pointer id of the current gesture's first finger; events from other pointers are
         * ignored.
         */
        public int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event == null) return false;
            int pointerIndex = event.getActionIndex();
            final float x = LayoutUtils.toNormalized(event.getX(pointerIndex), glView.getWidth(), 2f, 1f);
            // Negated because screen y grows downward, and multiplied by aspectRatio to match the
            // renderer's vertical range.
            final float y = -LayoutUtils.toNormalized(event.getY(pointerIndex), glView.getHeight(), 2f, 1f) * rend.aspectRatio;

            final int action = event.getActionMasked();

            // if more than one tap then ignore the others
            if (action == MotionEvent.ACTION_DOWN) mActivePointerId = event.getPointerId(event.getActionIndex());
            // Events from other pointers are still consumed by returning true, but never reach the
            // board.
            if (event.getPointerId(event.getActionIndex()) != mActivePointerId) return true;

            // The hit test reads renderer state, so it runs on the GL thread with the coordinates
            // and action captured as finals.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // No input is handled while the session is stopped or not running.
                    if (session.stopped || !session.running) return;
                    MorrisRenderer.Piece undoButton = rend.undoButton;
                    // whether the tap lies within the undo button
                    if (undoButton != null && undoButton.texture != null && undoButton.position != null
                            && Math.abs(x - undoButton.position[0]) < rend.pieceSize / 2.0f
                            && Math.abs(y - rend.undoButton.position[1]) < rend.pieceSize / 2.0f) {
                        // Acts on press or move while undo is available: clears removing and the
                        // pending selection, stops the session, sends message code 4 and posts
                        // ResultTask.
                        if (session.undone && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE)) {
                            rend.removing = false;
                            selectProcessing = false;
                            session.stopped = true;
                            rend.undoButton.transform = ColorPalette.DIM;
                            session.send(new Message(4, null, null, null, -1));
                            session.handler.post(new ResultTask(session));
                        }
                        // Any touch on the button is swallowed here, even when undo is not
                        // available.
                        return;
                    } else if (session.undone) {
                        rend.undoButton.transform = ColorPalette.WHITE;
                    }
                    // Only a lift counts as a tap, and the flag is cleared before posting so a
                    // later lift cannot post a second one.
                    if (selectProcessing && (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP)) {
                        selectProcessing = false;
                        // Maps the tap coordinates back to a board index for TapHandler.
                        int tapped = BoardLayout.indexOf(false, new float[] {x, y});
                        session.handler.post(new TapHandler(session, tapped));
                    }
                }
            });
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        }
    }
}
