package app.game.board.anim;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.game.board.BoardStage;
import app.game.board.model.HeartsGame;
import app.game.board.model.PieceKind;
import app.game.hearts.HeartsStatsHelper;
import com.altelix.bomg.R;
import math.LayoutUtils;

/**
 * Runs a game of Hearts against three computer seats of the chosen level. Its steps run on the
 * handler; each one changes the game, then queues what the table has to show on the GL thread,
 * and the renderer posts the next step once its cards have stopped moving.
 */
public class BoardHost {

    public static final String[] SEAT_NAMES = {"You", "West", "North", "East"};

    public final Activity activity;
    public final int level;
    public final Handler handler;
    public final HeartsGame game;
    public final HeartsStatsHelper statsHelper;
    public final BoardController renderer;

    public BoardHost(Activity activity, int level) {
        this.activity = activity;
        this.level = level;
        handler = new Handler(Looper.getMainLooper());
        game = new HeartsGame();
        statsHelper = new HeartsStatsHelper(activity);
        renderer = new BoardController(activity, this);
    }

    /** Queues a step for the table on the GL thread. */
    public void show(Runnable task) {
        renderer.surface.queueEvent(task);
    }

    /** The table's waiting step: it runs on the handler once the cards have stopped moving. */
    public void afterMoves(final Runnable next) {
        show(new Runnable() {
            @Override
            public void run() {
                renderer.renderer.whenSettled = next;
            }
        });
    }

    /** Deals the next round and starts its pass, or plays at once in a round without one. */
    public void nextRound() {
        if (game.isOver()) {
            finishGame();
            return;
        }
        game.deal();
        show(new BoardRefreshTask(renderer, true, true));
        final int direction = game.passDirection();
        if (direction == 0) {
            afterMoves(new Runnable() {
                @Override
                public void run() {
                    startPlay();
                }
            });
            return;
        }
        show(new Runnable() {
            @Override
            public void run() {
                BoardRenderer r = renderer.renderer;
                // The button names the pass as the player sees it: 1 left, 2 across, 3 right.
                r.passDirection = direction;
                r.stage = BoardStage.PASSING;
                r.changeState(1);
            }
        });
    }

    /** The player passed: the computer seats pick theirs and every seat's cards go round. */
    @SuppressWarnings("unchecked")
    public void passCards(List<PieceKind> passed) {
        List<PieceKind>[] passes = new List[4];
        passes[0] = passed;
        for (int s = 1; s < 4; s++) {
            passes[s] = game.choosePass(s, level);
        }
        int direction = game.passDirection();
        List<PieceKind> received = passes[(4 - direction) % 4];
        game.pass(passes);
        show(new MoveRotateTask(renderer, direction, received.toArray(new PieceKind[3])));
    }

    /** The player took the received cards up: the hand is laid out again and play starts. */
    public void takePassedCards() {
        show(new BoardRefreshTask(renderer, true, false));
        // Play starts once the table has read the hands, so no card leaves them before.
        afterMoves(new Runnable() {
            @Override
            public void run() {
                startPlay();
            }
        });
    }

    public void startPlay() {
        game.startPlay();
        nextTurn();
    }

    /** The player gets the allowed cards; a computer seat plays at once. */
    public void nextTurn() {
        int seat = game.turn;
        if (seat == 0) {
            final List<PieceKind> legal = game.legalCards(0);
            show(new Runnable() {
                @Override
                public void run() {
                    renderer.renderer.stage = BoardStage.PLAYING;
                    renderer.renderer.changeState(2);
                }
            });
            show(new PieceListTask(renderer, legal));
        } else {
            play(seat, game.chooseCard(seat, level));
        }
    }

    public void play(final int seat, final PieceKind card) {
        game.play(seat, card);
        show(new Runnable() {
            @Override
            public void run() {
                renderer.renderer.playPiece(seat, card);
            }
        });
        afterMoves(new Runnable() {
            @Override
            public void run() {
                afterPlay();
            }
        });
    }

    /** A full trick goes to its winner, who leads next; after the last trick the round is scored. */
    public void afterPlay() {
        if (!game.trickComplete()) {
            nextTurn();
            return;
        }
        final int winner = game.collectTrick();
        show(new Runnable() {
            @Override
            public void run() {
                renderer.renderer.collectTrick(winner);
            }
        });
        afterMoves(new Runnable() {
            @Override
            public void run() {
                if (game.roundOver()) {
                    endRound();
                } else {
                    nextTurn();
                }
            }
        });
    }

    /** Scores the round and shows it; closing the overlay goes on to HostUpdateTask. */
    public void endRound() {
        int[] points = game.endRound();
        List<String> texts = new ArrayList<String>();
        List<Integer> columns = new ArrayList<Integer>();
        List<Integer> rows = new ArrayList<Integer>();
        String[] rowNames = {"", "Round", "Total"};
        for (int row = 0; row < 3; row++) {
            texts.add(rowNames[row]);
            columns.add(0);
            rows.add(row);
            for (int s = 0; s < 4; s++) {
                texts.add(row == 0 ? SEAT_NAMES[s] : String.valueOf(row == 1 ? points[s] : game.scores[s]));
                columns.add(s + 1);
                rows.add(row);
            }
        }
        int[] columnArray = new int[texts.size()];
        int[] rowArray = new int[texts.size()];
        for (int i = 0; i < texts.size(); i++) {
            columnArray[i] = columns.get(i);
            rowArray[i] = rows.get(i);
        }
        show(new ColorRedrawTask(renderer, texts.toArray(new String[0]), columnArray, rowArray));
        show(new Runnable() {
            @Override
            public void run() {
                renderer.showOverlay(true);
                renderer.state.overlayShown = true;
            }
        });
    }

    /** Counts the game for the level and shows the result; OK starts a new game. */
    public void finishGame() {
        int place = game.placeOf(0);
        int[] counts = statsHelper.recordResult(level, place);
        showResult(place, counts);
    }

    public void newGame() {
        game.newGame();
        nextRound();
    }

    public void showResult(int place, int[] counts) {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_win_message, null);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float textSize = dm.widthPixels * 0.045f;

        String[] titles = {"", "You Win!", "Second Place", "Third Place", "You Lose!"};
        StringBuilder scores = new StringBuilder();
        for (int s = 0; s < 4; s++) {
            scores.append(s == 0 ? "" : "   ").append(SEAT_NAMES[s]).append(' ').append(game.scores[s]);
        }
        setText(view, R.id.titleTextView, titles[place], dm.widthPixels * 0.06f);
        setText(view, R.id.pointsTextView, scores.toString(), textSize);
        setText(view, R.id.levelNumberTextView, HeartsStatsHelper.levelName(level), textSize);
        setText(view, R.id.totalWinsNumberTextView, String.valueOf(counts[1]), textSize);
        setText(view, R.id.totalGamesNumberTextView, String.valueOf(counts[0]), textSize);
        setText(view, R.id.winRateNumberTextView, counts[1] * 100 / counts[0] + "%", textSize);

        Button cancel = view.findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button ok = view.findViewById(R.id.OKButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Posted, so the new game starts once the dialog is gone.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        newGame();
                    }
                });
            }
        });
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        dialog.setView(view);
        dialog.show();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = LayoutUtils.measureDialogWidth(dialog, params, view, (int) (dm.widthPixels * 0.15f));
        dialog.getWindow().setAttributes(params);
    }

    static void setText(View view, int id, String text, float size) {
        TextView textView = view.findViewById(id);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
