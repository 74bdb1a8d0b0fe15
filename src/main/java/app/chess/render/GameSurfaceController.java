/*
 * Owns the OpenGL board view for a networked game and routes work between threads. Renderer
 * sprites, idle checks and touch hit tests run inside glView.queueEvent, dialogs are built on the
 * main-looper handler, and game actions are posted to game.handler as task objects. The
 * constructor replaces the contents of gameFrameLayout with a new GLES 2 surface drawn by
 * ChessRenderer. checkConnection is a self-rescheduling poll that can end in a CPU-substitution
 * dialog. dialogShowing is the flag that lets a finger lift become a SquareClickTask;
 * setInputEnabled sets it and TouchListener clears it.
 */
package app.chess.render;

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

import app.tables.BoardGeometry;
import gl.ColorPalette;
import math.LayoutUtils;

public class GameSurfaceController {
    public View.OnTouchListener touchListener;
    public Handler handler;
    /**
     * checkConnection counts polls only while this is true; otherwise the counter keeps resetting.
     */
    public boolean gameActive = false;
    public GLSurfaceView glView;
    public ChessRenderer renderer;
    public NetworkGameController game;
    public Activity activity;
    /**
     * Despite its name, this works as the input gate. TouchListener turns a finger lift into a
     * square click only while it is true, and clears it on use.
     */
    public boolean dialogShowing = false;
    /**
     * Number of consecutive polls that found it was the other player's turn. Any poll that does
     * not find this resets it.
     */
    public int disconnectCount = 0;
    /**
     * Passed to the renderer and also used by TouchListener to map touch points to squares.
     */
    public int side;
    public FrameLayout frameLayout;

    public GameSurfaceController(NetworkGameController game, Activity activity, int side) {
        this.game = game;
        this.activity = activity;
        this.side = side;
        // Main-looper handler, so dialog creation and polling delays run on the UI thread;
        // renderer state is only touched through glView.queueEvent.
        handler = new Handler(Looper.getMainLooper());
        frameLayout = activity.findViewById(R.id.gameFrameLayout);
        glView = new GLSurfaceView(this.activity);
        // The GLES version must be set before setRenderer, which starts the render thread.
        glView.setEGLContextClientVersion(2);
        renderer = new ChessRenderer(this.activity, this, game.playerNames, side);
        glView.setRenderer(renderer);
        // Asks Android to keep the EGL context, and with it loaded textures, across pause when the
        // device allows.
        glView.setPreserveEGLContextOnPause(true);
        // Clears the frame first, so only one surface sits in the layout when a controller is
        // created again.
        frameLayout.removeAllViews();
        frameLayout.addView(glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        touchListener = new TouchListener();
        glView.setOnTouchListener((View.OnTouchListener) touchListener);
    }

    /**
     * Polls every 800 ms while the game is active and the renderer is idle.
     * Shows the disconnection dialog after more than two consecutive polls in which
     * it is still the other player's turn.
     */
    public void checkConnection() {
        // Runs on the GL thread so renderer.isIdle is read there. Scheduling and dialogs then go
        // back through the main handler.
        glView.queueEvent(new Runnable() {
            public void run() {
                // If the game is inactive or the renderer is busy, the else branch resets the
                // counter and retries in 800 ms. As a result, only back-to-back idle polls
                // accumulate.
                if (gameActive && renderer.isIdle())
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Game over ends polling. This branch and the dialog branch are the
                            // only two that do not reschedule.
                            if (game.gameEnded) {
                                dialogShowing = false;
                                renderer.spinning = false;
                            } else if (gameActive && game.board != null && !game.gameEnded && !game.waitingForRemote && game.localPlayer != game.board.sideToMove)
                                if (++disconnectCount > 2) {
                                    // The message always names playerNames[1].
                                    final String name = game.playerNames[1];
                                    final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                                    final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_disconnection_message, null);
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    LayoutUtils.getDisplayMetrics(activity, metrics);
                                    int width = metrics.widthPixels;
                                    // Example at 1080 px wide: margin 36, maxWidth 810, message
                                    // text 48.6 px, button text 54 px, minWidth 162, title 64.8
                                    // px.
                                    int margin = (int) (width / 30);
                                    int maxWidth = (int) (width * 0.75f);
                                    final float desiredTextSize = (int) width * 0.045f;
                                    float buttonTextSize = (int) width * 0.05f;
                                    int minWidth = (int) (width * 0.15f);
                                    final TextView titleTextView = dialogView.findViewById(R.id.titleTextView);
                                    final LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
                                    titleLayoutParams.setMargins(margin, margin, margin, margin);
                                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) width * 0.06f);
                                    titleTextView.setLayoutParams(titleLayoutParams);
                                    final TextView messageTextView = dialogView.findViewById(R.id.messageTextView);
                                    final LinearLayout.LayoutParams messageLayoutParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
                                    messageLayoutParams.setMargins(margin, margin, margin, margin);
                                    StringBuilder sb = new StringBuilder();
                                    LayoutUtils.appendAll(sb, "\u200e", name, " disconnected!\n\nDo you want CPU to substitute for \u200e", name);
                                    sb.append(" and continue the game?");
                                    messageTextView.setText(sb.toString());
                                    messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredTextSize);
                                    messageTextView.setLayoutParams(messageLayoutParams);
                                    // measure(0, 0) uses an unspecified spec, which gives the
                                    // unwrapped text width. If that width plus both margins
                                    // exceeds maxWidth (for example 800 + 72 > 810), the text is
                                    // fixed at 810 px and wraps.
                                    messageTextView.measure(0, 0);
                                    if (messageTextView.getMeasuredWidth() + margin * 2 > maxWidth)
                                        messageTextView.setWidth(maxWidth);
                                    final Button cancelButton = dialogView.findViewById(R.id.cancelButton);
                                    final LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
                                    cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
                                    cancelButton.setTextColor(0xFF009688);
                                    cancelButton.setLayoutParams(buttonLayoutParams);
                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Cancel only reopens input and clears spinning.
                                            // disconnectCount stays above 2, so if polling starts
                                            // again, the next qualifying poll opens the dialog at
                                            // once.
                                            dialogShowing = false;
                                            renderer.spinning = false;
                                            dialog.dismiss();
                                        }
                                    });
                                    final Button okButton = dialogView.findViewById(R.id.OKButton);
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
                                    okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
                                    okButton.setTextColor(0xFF009688);
                                    okButton.setLayoutParams(layoutParams);
                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            // The dialog closes first, then SecondPlayerCpuTask is
                                            // queued on the game's handler.
                                            game.handler.post(new SecondPlayerCpuTask(game));
                                        }
                                    });
                                    // Not cancellable, so this dialog closes only through one of
                                    // its two buttons.
                                    dialog.setCancelable(false);
                                    dialogView.measure(0, 0);
                                    dialog.setView(dialogView);
                                    // The dialog is shown only while game.active, but the window
                                    // width below is set either way.
                                    if (game.active) dialog.show();
                                    final WindowManager.LayoutParams layoutParams1 = new WindowManager.LayoutParams();
                                    layoutParams1.width = LayoutUtils.measureDialogWidth(dialog, layoutParams1, dialogView, minWidth);
                                    dialog.getWindow().setAttributes(layoutParams1);
                                } else checkConnection();
                            else {
                                disconnectCount = 0;
                                checkConnection();
                            }
                        }
                    }, 800);
                else
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            disconnectCount = 0;
                            checkConnection();
                        }
                    }, 800);
            }
        });
    }

    /**
     * true lets the next finger lift become a square click and clears renderer.spinning; false
     * blocks square clicks and sets spinning.
     */
    public void setInputEnabled(boolean enabled) {
        dialogShowing = enabled;
        renderer.spinning = !enabled;
    }

    /**
     * Queued on the GL thread because it rebuilds renderer.highlightedSprites.
     */
    public void highlightMoves(int square, boolean hintMode) {
        final boolean updatePlayer;
        updatePlayer = hintMode;
        final int selected = square;
        glView.queueEvent(new Runnable() {
            public void run() {
                // In hint mode, the renderer's selection is cleared before new sprites are added.
                if (updatePlayer) renderer.setSelection(-1, null);
                int position = selected;
                // Cleared on every call, so passing square -1 only removes the existing
                // highlights.
                renderer.highlightedSprites.clear();
                if (position != -1) {
                    float[] scale = {1.0f, 1.0f};
                    // Four sprites placed one board row apart, starting at the selected square
                    if (renderer.playerSide == 0) {
                        // Example for playerSide 0 and square 52: sprites go on squares 52, 44, 36
                        // and 28, with texture codes 5 down to 2.
                        renderer.highlightedSprites.add(new ChessRenderer.Sprite(renderer.textureForCode(5), BoardGeometry.squareCenter(position, 0), scale));
                        renderer.highlightedSprites.add(new ChessRenderer.Sprite(renderer.textureForCode(4), BoardGeometry.squareCenter(position - 8, 0), scale));
                        renderer.highlightedSprites.add(new ChessRenderer.Sprite(renderer.textureForCode(3), BoardGeometry.squareCenter(position - 16, 0), scale));
                        renderer.highlightedSprites.add(new ChessRenderer.Sprite(renderer.textureForCode(2), BoardGeometry.squareCenter(position - 24, 0), scale));
                    } else {
                        // Example for the other side and square 11: sprites go on squares 11, 19,
                        // 27 and 35, with texture codes 13 down to 10.
                        renderer.highlightedSprites.add(new ChessRenderer.Sprite(renderer.textureForCode(13), BoardGeometry.squareCenter(position, 1), scale));
                        renderer.highlightedSprites.add(new ChessRenderer.Sprite(renderer.textureForCode(12), BoardGeometry.squareCenter(position + 8, 1), scale));
                        renderer.highlightedSprites.add(new ChessRenderer.Sprite(renderer.textureForCode(11), BoardGeometry.squareCenter(position + 16, 1), scale));
                        renderer.highlightedSprites.add(new ChessRenderer.Sprite(renderer.textureForCode(10), BoardGeometry.squareCenter(position + 24, 1), scale));
                    }
                }
                // Input is re-enabled only when a real square was given.
                if (selected != -1) setInputEnabled(true);
            }
        });
    }

    /**
     * Note the argument order: endState becomes the dialog's points line and message becomes its
     * title.
     */
    public void showGameOver(boolean playerVictory, String message, String endState) {
        renderer.undoButton.color = ColorPalette.DIM;
        handler.post(new WinDialogRunnable(this, endState, message, playerVictory));
    }

    /**
     * Follows one pointer per gesture and hit-tests its events on the GL thread. Each event is
     * checked against the undo button, or, on a lift, treated as a board square.
     */
    public class TouchListener implements View.OnTouchListener {
        /**
         * Pointer id from the last ACTION_DOWN. Events from other fingers are consumed but
         * ignored.
         */
        public int activePointer = MotionEvent.INVALID_POINTER_ID;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event == null) return false;
            int pointerIndex = event.getActionIndex();
            // Coordinates are converted with LayoutUtils.toNormalized against the view size. y is
            // also negated and scaled by renderer.aspectHeight before hit-testing.
            final float x = LayoutUtils.toNormalized(event.getX(pointerIndex), glView.getWidth(), 2f, 1f);
            final float y = -LayoutUtils.toNormalized(event.getY(pointerIndex), glView.getHeight(), 2f, 1f) * renderer.aspectHeight;
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN)
                activePointer = event.getPointerId(event.getActionIndex());
            if (event.getPointerId(event.getActionIndex()) != activePointer) return true;
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Touches do nothing while awaitingMove is true or waitingForRemote is false.
                    if (game.awaitingMove || !game.waitingForRemote) return;
                    ChessRenderer.Sprite undoButton = renderer.undoButton;
                    float[] position;
                    // The hit box is a square of side pieceSize around the button's position; with
                    // pieceSize 0.2, both offsets must be under 0.1. A null button, sprite or
                    // position counts as a miss.
                    boolean undoHit = undoButton != null && undoButton.sprite != null && (position = undoButton.position) != null
                            && Math.abs(x - position[0]) < renderer.pieceSize / 2.0f
                            && Math.abs(y - renderer.undoButton.position[1]) < renderer.pieceSize / 2.0f;
                    if (undoHit) {
                        // Acts only when moveStalled is set and the finger goes down or moves; a
                        // lift over the button does nothing.
                        if (game.moveStalled &&
                                (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
                            renderer.undoAnimating = false;
                            dialogShowing = false;
                            // Setting awaitingMove makes the check at the top ignore later
                            // touches. Clearing moveStalled below stops further events over the
                            // button from sending the message twice.
                            game.awaitingMove = true;
                            renderer.undoButton.color = ColorPalette.DIM;
                            GameMessage message = new GameMessage(3, null, -1, -1);
                            game.sendMessage(message);
                            game.moveStalled = false;
                            game.handler.post(new SubmitMoveTask2(game));
                        }
                    } else {
                        // Any touch off the button while moveStalled is set turns the undo button
                        // back to white.
                        if (game.moveStalled) renderer.undoButton.color = ColorPalette.WHITE;
                        if (dialogShowing &&
                                (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
                            // Clearing the gate first lets only one lift become a SquareClickTask,
                            // until setInputEnabled(true), for example from highlightMoves, opens
                            // it again.
                            dialogShowing = false;
                            int squareFromTouch = BoardGeometry.toSquare(new float[]{x, y}, side);
                            game.handler.post(new SquareClickTask(game, squareFromTouch));
                        }
                    }
                }
            });
            // Returns true for every non-null event so the view keeps receiving the rest of the
            // gesture.
            return true;
        }
    }
}
