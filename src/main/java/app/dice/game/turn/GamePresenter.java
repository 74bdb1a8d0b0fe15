package app.dice.game.turn;

import android.app.Activity;
import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altelix.bomg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import math.LayoutUtils;

/**
 * The backgammon table against the computer: the GL board, its overlays and the taps. Calls from
 * the controller's thread are queued onto the GL thread, where the board is drawn; taps are read
 * there and handed back to the controller's handler.
 */
public class GamePresenter {

    /** Which overlay is open; BACK closes them in the activity's order. */
    public static class MessageState {
        public boolean menuShown, optionsShown, helpShown, confirmShown, doubleOfferShown, resultShown, pauseShown, roundEndShown;
    }

    public static class InputState {
        /** The pre-roll choice is waiting for Roll or Double. */
        public boolean waiting;
    }

    public final GameController controller;
    public final Activity activity;
    /** One surface under two names, for queueing and pausing. */
    public GLSurfaceView gameView, surfaceView;
    /** Posts to the UI thread. */
    public View view;
    public BoardRenderer board;
    public MessageState messageState = new MessageState();
    public InputState inputState = new InputState();
    /** Human input on the board is accepted. */
    public boolean ready;
    /** The computer accepted the human's resignation; closing its answer ends the game. */
    public boolean replaying;
    public int matchLength;
    public boolean cubeUsed;
    /** 1: the human plays white; 2: black. */
    public int color;
    /** 1: the human's home board on the right; 2: on the left. */
    public int direction;
    /** The moves still to animate after the current one, filled by animateMoves. */
    public final List<int[]> queue = new ArrayList<>();

    public GamePresenter(GameController controller, Activity activity, int matchLength, boolean cubeUsed, int color, int direction) {
        this.controller = controller;
        this.activity = activity;
        this.matchLength = matchLength;
        this.cubeUsed = cubeUsed;
        this.color = color;
        this.direction = direction;
        gameView = new GLSurfaceView(activity);
        gameView.setEGLContextClientVersion(2);
        board = new BoardRenderer(this);
        gameView.setRenderer(board);
        gameView.setPreserveEGLContextOnPause(true);
        surfaceView = gameView;
        // The setup on the controller's thread may post before the surface is attached to the
        // window, when a View would keep the task until it is attached (and could lose it): this
        // one hands its tasks to the main thread at once.
        final Handler main = new Handler(Looper.getMainLooper());
        view = new View(activity) {
            @Override
            public boolean post(Runnable action) {
                return main.post(action);
            }

            @Override
            public boolean postDelayed(Runnable action, long delayMillis) {
                return main.postDelayed(action, delayMillis);
            }
        };
        FrameLayout frame = (FrameLayout) activity.findViewById(R.id.gameFrameLayout);
        frame.removeAllViews();
        frame.addView(gameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        gameView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
                final float x = LayoutUtils.toNormalized(event.getX(), gameView.getWidth(), 2, 1);
                final float y = -LayoutUtils.toNormalized(event.getY(), gameView.getHeight(), 2, 1) * board.aspectRatio;
                gameView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        board.tap(x, y);
                    }
                });
                return true;
            }
        });
    }

    public void setup(final int[] human, final int[] cpu, final String[] names, final int[] scores, final boolean cube, final int cubeValue, final int cubePosition) {
        final int[] h = human.clone(), c = cpu.clone();
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                board.human = h;
                board.cpu = c;
                board.names = names;
                board.scores = scores;
                board.cubeShown = cube;
                board.sources = null;
                board.targets = null;
                board.preRoll = false;
                board.scoresChanged = true;
            }
        });
    }

    /** Redraws the checkers from the engine, and with choice offers Roll (and Double when the human may double). */
    public void refresh(final boolean redraw, final boolean choice) {
        final int[] h = controller.rules.engine.size.clone(), c = controller.rules.engine.mode.clone();
        final boolean canDouble = controller.canDouble();
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (redraw) {
                    board.human = h;
                    board.cpu = c;
                }
                board.preRoll = choice;
                board.doubleOffered = choice && canDouble;
                board.offerState.active = choice;
                inputState.waiting = choice;
                board.scoresChanged = true;
            }
        });
    }

    /** The opening roll: each side's die, then the side with the higher one plays both. */
    public void showRoll(boolean unused, int cpuDie) {
        final int[] dice = controller.dice.clone();
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                board.updateDice(true, dice, 0);
                board.showResult(true, dice[0] > dice[1], null, null);
                board.delay(BoardRenderer.OPENING_FRAMES, new Runnable() {
                    @Override
                    public void run() {
                        board.showResult(false, false, null, null);
                        controller.startRolling();
                    }
                });
            }
        });
    }

    /** A game's end: who won, for how much, and the match score. */
    public void showMove(boolean show, boolean humanWon, String opponent, int points, int cube, int[] scoresBefore) {
        final int[] scores = scoresBefore.clone();
        scores[humanWon ? 0 : 1] += points * cube;
        final boolean won = humanWon;
        final int value = points, multiplier = cube;
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                board.resetBoard(true, won, opponent, value, multiplier, scores);
            }
        });
    }

    public void showMoves(final Set<Integer> moves) {
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                board.showMoves(moves);
            }
        });
    }

    /** Shows the targets of the chosen checker. */
    public void showTargets(final int from, final Set<Integer> targets) {
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                board.applySelection(from, targets);
            }
        });
    }

    /** The menu's new match, the one under way counted as lost. */
    public void newGame() {
        controller.handler.post(new ResetGameTask(controller));
    }

    /**
     * Animates the entries of moves from index on, one move (with its hit) at a time: each is put
     * back at the end of moves as it starts, where MoveApplyTask reads it.
     */
    public void animateMoves(List<int[]> moves, int from) {
        queue.clear();
        while (moves.size() > from) {
            queue.add(moves.remove(from));
        }
        animateNext();
    }

    /** Runs on the controller's handler. */
    public void animateNext() {
        List<int[]> moves = controller.moveHistory;
        final int[] move = queue.remove(0);
        moves.add(move);
        final boolean hit = !queue.isEmpty() && queue.get(0)[0] != move[0];
        if (hit) moves.add(queue.remove(0));
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                board.startMove(move[0], move[1], move[2], hit);
            }
        });
        controller.handler.post(new MoveApplyTask(controller));
    }

    /** The cube: offered by the computer (position 3), or the computer's answer to the human's double. */
    public void showChoice(final int cubeFace, final int cubePosition) {
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (cubePosition == 3) {
                    board.open(new String[]{controller.playerNames[1] + " doubles to " + cubeFace + ".", "Take or drop?"}, new String[]{"Take", "Drop"},
                            new Runnable() {
                                @Override
                                public void run() {
                                    board.close();
                                    controller.answerDouble(true);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    board.close();
                                    controller.answerDouble(false);
                                }
                            });
                } else {
                    board.showBanner(controller.playerNames[1] + (cubePosition == 5 ? " takes" : " drops"));
                    board.delay(BoardRenderer.CUBE_FRAMES, new Runnable() {
                        @Override
                        public void run() {
                            board.showBanner(null);
                            controller.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    controller.doubleOrHold(cubePosition == 5);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /** The task that closes the overlay on top, in this order, for BACK and for its own button. */
    public Runnable closeTask() {
        if (messageState.menuShown) return new HideMenuTask(this);
        if (messageState.optionsShown) return new HideOptionsTask(this);
        if (messageState.helpShown) return new HideHelpTask(this);
        if (messageState.confirmShown) return new HideConfirmTask(this);
        if (messageState.doubleOfferShown) return new HideDoubleOfferTask(this);
        if (messageState.resultShown) return new ViewResetTask(this);
        if (messageState.pauseShown) return new ResumeTask(this);
        if (messageState.roundEndShown) return new StartRoundTask(this);
        return null;
    }

    /** Waits on the GL thread for the move's animation to end. */
    public Runnable poll() {
        return new PollTask(this);
    }

    /** The message that the computer took the cube, as a task for the GL thread. */
    public Runnable message(boolean visible, String title, boolean animated) {
        return new DisplayEvent(this, visible, title, animated);
    }

    /** The computer's answer to the human's resignation; closing it goes on in ResumeTask. */
    public void showOpponentResult(boolean show, final String name, final boolean accepted) {
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                replaying = accepted;
                board.setHighlight(true, name + (accepted ? " accepts your resignation." : " refuses your resignation."), true);
            }
        });
    }

    /** The computer offers to resign a game of level points. */
    public void showTurnEnd(boolean show, final String name, final int level) {
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                board.open(new String[]{name + " resigns: you win " + level + (level == 1 ? " point" : " points") + " times the cube.", "Accept?"},
                        new String[]{"Accept", "Refuse"},
                        new Runnable() {
                            @Override
                            public void run() {
                                board.close();
                                controller.answerResignation(true);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                board.close();
                                controller.answerResignation(false);
                            }
                        });
            }
        });
    }

    /** Rolls the dice on the board; once they settle the controller goes on with them. */
    public void showSummary(final boolean human, int[] dice) {
        final int[] shown = dice.clone();
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                board.preRoll = false;
                board.offerState.active = false;
                inputState.waiting = false;
                board.rollState.active = true;
                board.updateDice(true, shown, human ? 2 : 1);
                board.delay(BoardRenderer.ROLL_FRAMES, new Runnable() {
                    @Override
                    public void run() {
                        board.rollState.active = false;
                        controller.handler.post(human ? new RetryRollTask(controller) : new HintRollTask(controller));
                    }
                });
            }
        });
    }

    /** The dice as they lie, without rolling (a restored game). */
    public void showDice(final boolean human, int[] dice) {
        final int[] shown = dice.clone();
        gameView.queueEvent(new Runnable() {
            @Override
            public void run() {
                board.updateDice(true, shown, human ? 2 : 1);
            }
        });
    }

    /**
     * The match is over: it is counted in the statistics, the saved game is dropped and the
     * result dialog offers another match.
     */
    public void showGameEnd() {
        final boolean won = controller.positions[0] > controller.positions[1];
        final int[] counts = controller.helper.prepare(controller.gameMode, won ? 1 : 2);
        controller.player.reset();
        controller.showInterstitial(true, false, 0);
        view.post(new Runnable() {
            @Override
            public void run() {
                showResultDialog(won, counts);
            }
        });
    }

    public void showResultDialog(boolean won, int[] counts) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_win_message, null);
        float textSize = 0.03f * activity.getResources().getDisplayMetrics().widthPixels;
        ((TextView) dialogView.findViewById(R.id.titleTextView)).setText(won ? "You win!" : "You lose!");
        ((TextView) dialogView.findViewById(R.id.pointsTextView)).setText(
                "You " + controller.positions[0] + " - " + controller.positions[1] + " CPU");
        ((TextView) dialogView.findViewById(R.id.levelNumberTextView)).setText(
                com.altelix.bomg.GameFourActivity.VALUES[0][controller.gameMode - 1]);
        ((TextView) dialogView.findViewById(R.id.totalWinsNumberTextView)).setText(String.valueOf(counts[1]));
        ((TextView) dialogView.findViewById(R.id.totalGamesNumberTextView)).setText(String.valueOf(counts[0]));
        ((TextView) dialogView.findViewById(R.id.winRateNumberTextView)).setText(
                (counts[0] == 0 ? 0 : 100 * counts[1] / counts[0]) + "%");
        Button ok = (Button) dialogView.findViewById(R.id.OKButton);
        Button cancel = (Button) dialogView.findViewById(R.id.cancelButton);
        ok.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                controller.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        controller.resetTurn(true);
                    }
                });
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        dialog.setCancelable(false);
        dialog.setView(dialogView);
        dialog.show();
    }
}
