/*
 * Holds the state of one dice match and drives its turns. Public fields hold the totals, dice,
 * stake, the current turn's moves and a numeric state that StateDispatchTask and the task classes
 * read and write. Engine and scoring work is posted as Runnable tasks to a handler on its own
 * HandlerThread, while GamePresenter draws the results. A game goes from resetTurn's opening roll
 * through startRolling and computeMoves to move animation. AdvanceTask or OpponentMoveTask then
 * either score a finished game or roll again.
 */
package app.dice.game.turn;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import app.ads.AdManager;
import app.dice.game.GameRules;
import app.dice.game.players.CpuPlayer;
import app.game.hint.HintProvider;
import app.dice.game.players.HumanPlayer;
import app.dice.game.players.PlayerStrategy;
import app.dice.game.players.RandomPlayer;
import gl.ColorPalette;
import util.NetworkUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class GameController {

    /**
     * Target total: ContinueCheckTask ends the match once either total reaches it, unless both
     * totals are equal.
     */
    public int boardSize;
    public String[] playerNames = new String[]{"You", "CPU"};
    /**
     * Running totals for the two sides. Index 0 grows in AdvanceTask, DoubleOfferTask and
     * doubleOrHold; index 1 grows in OpponentMoveTask, DoubleResultTask and advanceBy.
     */
    public int[] positions;
    /**
     * Current dice, each 1 to 6 after a roll; both are -1 before the first roll.
     */
    public int[] dice;
    /**
     * Set in startRolling when dice[0] is greater than dice[1]. It decides whether cpuChooseMove
     * passes the dice to countMoves.
     */
    public boolean needsFlip;
    public int gameMode;
    public boolean allowDoubles;
    public boolean hasExtra;
    /**
     * Set when a result is scored while the other side's total is exactly boardSize - 1. While it
     * is false and positions[1] sits at boardSize - 1, canDouble refuses.
     */
    public boolean reachedEnd;
    /**
     * Stake of the current game: starts at 1, is doubled by doubleOrHold and DoubleResultTask, and
     * is put back to 1 by resetTurn.
     */
    public int multiplier;
    /**
     * Takes the values 1, 2, 4 and 5 here; canDouble allows doubling only in modes 1 and 4.
     */
    public int moveMode;
    public Activity activity;
    public GameRules rules;
    public PlayerStrategy player;
    public HintProvider helper;
    public GamePresenter presenter;
    public HandlerThread handlerThread;
    public Handler handler;
    public AdManager interstitialAd;
    /**
     * Step that StateDispatchTask resumes from; the values used are 1, 4, 5, 7, 8, 9, 10, 11 and
     * 12.
     */
    public int state;
    public int pendingIndex;
    public List<int[]> candidates;
    /**
     * Current turn's moves as int arrays. Element 0 is compared with 1 or 2, and elements 1 and 2
     * form the move's pair. hasDoubleRoll and collectMoves go by element 0 of the first entry.
     */
    public List<int[]> moveHistory;
    public Set<Integer> selectedMoves;
    /**
     * Set by the start-up task and cleared by ResetGameTask and StateDispatchTask; RollResultTask
     * does nothing while it is set.
     */
    public boolean busy;
    public Set<Integer> validMoves;
    /**
     * Whether each recent roll was a double, oldest first; rollDice drops the oldest entry before
     * adding, so the list holds at most twelve.
     */
    public LinkedList<Boolean> rollHistory;
    /**
     * Read by DoubleOfferTask and by state 9 in StateDispatchTask; -1 until set.
     */
    public int lastRoll;
    /**
     * Roll handed to cpuChooseMove when StateDispatchTask resumes state 11; -1 until set.
     */
    public int pendingRoll;

    /**
     * Builds a single-device game. After the defaults are set, it starts the handler thread and
     * creates the presenter. The player strategy is picked by playerType 1, 2 or 3; any other
     * value leaves player null. A start-up task is then posted to the handler thread.
     */
    public GameController(Activity activity, int playerType, int boardSize, boolean allowDoubles, int color, int direction) {
        this.boardSize = 1;
        this.positions = new int[2];
        this.needsFlip = false;
        this.allowDoubles = false;
        this.hasExtra = false;
        this.reachedEnd = false;
        this.multiplier = 1;
        this.moveMode = 1;
        this.handlerThread = new HandlerThread("AlgorithmHandlerThread");
        this.state = 1;
        this.dice = new int[]{-1, -1};
        this.pendingIndex = -1;
        this.moveHistory = new ArrayList<>();
        this.busy = false;
        this.rollHistory = new LinkedList<>();
        this.lastRoll = -1;
        this.pendingRoll = -1;
        interstitialAd = new AdManager(activity, "ca-app-pub-0000000000000000/0000000000");
        this.activity = activity;
        this.gameMode = playerType;
        this.boardSize = boardSize;
        this.allowDoubles = allowDoubles;
        rules = new GameRules();
        // The thread must run before getLooper is called, since a HandlerThread that has not
        // started gives no looper.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        presenter = new GamePresenter(this, activity, boardSize, allowDoubles, color, direction);
        switch (playerType) {
            case 1:
                player = new HumanPlayer(activity);
                break;
            case 2:
                player = new CpuPlayer(activity);
                break;
            case 3:
                player = new RandomPlayer(activity);
                break;
        }
        helper = new HintProvider(activity);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // When the strategy reports ready, the presenter is set up from the engine's size
                // and mode and the current totals, and a ScheduleEvent is posted to the view.
                // Otherwise resetTurn(true) starts a game from zero totals.
                if (player.isReady()) {
                    busy = true;
                    presenter.board.locked = false;
                    player.attach(GameController.this);
                    boolean t = allowDoubles || hasExtra;
                    presenter.setup(rules.engine.size, rules.engine.mode, playerNames, positions, t, multiplier, moveMode);
                    presenter.view.post(new ScheduleEvent(presenter));
                } else {
                    resetTurn(true);
                }
            }
        });
    }

    /**
     * A match against another device: the subclass makes its presenter and starts the games, and
     * no saved game or statistics are kept.
     */
    protected GameController(Activity activity, int boardSize, boolean allowDoubles) {
        // Unlike the public constructor, this leaves presenter, player, helper and interstitialAd
        // null.
        this.positions = new int[2];
        this.multiplier = 1;
        this.moveMode = 1;
        this.handlerThread = new HandlerThread("AlgorithmHandlerThread");
        this.state = 1;
        this.dice = new int[]{-1, -1};
        this.pendingIndex = -1;
        this.moveHistory = new ArrayList<>();
        this.rollHistory = new LinkedList<>();
        this.lastRoll = -1;
        this.pendingRoll = -1;
        this.activity = activity;
        this.boardSize = boardSize;
        this.allowDoubles = allowDoubles;
        rules = new GameRules();
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Rolls both dice into a new array and appends to rollHistory whether the roll was a double. A
     * double is counted against the entries at size-2, size-4 and so on, after the oldest entry
     * may have been dropped. If more than one of those was a double, the dice are rerolled until
     * they differ. Example: history T,F,T,F and a double: j=2 and j=0 are both true, i=2, so the
     * roll is redrawn and false is logged.
     */
    public static void rollDice(GameController controller) {
        Random random = new Random(new Random().nextLong());
        controller.dice = new int[2];
        controller.dice[0] = random.nextInt(6) + 1;
        controller.dice[1] = random.nextInt(6) + 1;
        if (controller.rollHistory.size() > 11) {
            controller.rollHistory.removeFirst();
        }
        if (controller.dice[0] != controller.dice[1]) {
            controller.rollHistory.addLast(false);
            return;
        }
        int i = 0;

        for (int j = controller.rollHistory.size() - 2; j >= 0; j -= 2)
            if (controller.rollHistory.get(j))
                i++;
        if (i > 1) {
            while (controller.dice[0] == controller.dice[1]) {
                controller.dice[0] = random.nextInt(6) + 1;
                controller.dice[1] = random.nextInt(6) + 1;
            }
            controller.rollHistory.addLast(false);
        } else {
            controller.rollHistory.addLast(true);
        }
    }

    public static void postFinishTurn(GameController controller) {
        controller.finishTurn();
    }

    /** The computer's turn begins: before its roll it may resign or double. */
    public void finishTurn() {
        handler.post(new FinishTurnTask(this));
    }

    /**
     * Passes the entry to the player strategy, then recolours the dice. They turn white when the
     * first history entry has element 0 equal to 2, and dim otherwise, including when the history
     * is empty.
     */
    public void recordMove(int player, int action, int[] params) {
        this.player.record(player, action, params);
        if (hasDoubleRoll())
            presenter.board.diceStyle.color = ColorPalette.WHITE;
        else
            presenter.board.diceStyle.color = ColorPalette.DIM;
    }

    public boolean hasDoubleRoll() {
        return !moveHistory.isEmpty() && moveHistory.get(0)[0] == 2;
    }

    /**
     * Allows doubling only when allowDoubles is set, moveMode is 1 or 4, and positions[0] plus the
     * stake stays below boardSize. It also refuses while positions[1] is boardSize - 1 and
     * reachedEnd is false. Example: boardSize 7 and positions[0] 4 give true with multiplier 2 (6
     * < 7) and false with 4.
     */
    public boolean canDouble() {
        if (!allowDoubles)
            return false;
        if (moveMode == 1 || moveMode == 4) {
            if (!reachedEnd && positions[1] == boardSize - 1)
                return false;
            return positions[0] + multiplier < boardSize;
        }
        return false;
    }

    /**
     * Starts a game on the current totals, or on zero totals when newGame is set. It rolls an
     * opening pair that never matches, and engine.playerTurn becomes true when dice[1] is higher.
     * Selections and history are then cleared, stake and moveMode go back to 1, and the board is
     * redrawn.
     */
    public void resetTurn(boolean newGame) {
        if (newGame) {
            positions = new int[2];
            GameController.this.reachedEnd = false;
        }
        state = 1;
        needsFlip = false;
        dice = openingRoll();
        rules.engine.reset(true);
        rules.engine.playerTurn = dice[1] > dice[0];
        presenter.board.locked = false;
        presenter.ready = false;
        pendingIndex = -1;
        validMoves = null;
        selectedMoves = null;
        candidates = null;
        moveHistory.clear();
        lastRoll = -1;
        multiplier = 1;
        moveMode = 1;
        presenter.setup(rules.engine.size, rules.engine.mode, playerNames, positions,
                allowDoubles, 1, 1);
        presenter.refresh(true, false);
        presenter.showRoll(false, dice[1]);
    }

    /**
     * Draws fresh pairs until the two dice differ, so the opening never ties.
     */
    public int[] openingRoll() {
        Random random;
        int[] dice;
        do {
            random = new Random(new Random().nextLong());
            dice = new int[]{random.nextInt(6) + 1, random.nextInt(6) + 1};
        } while (dice[0] == dice[1]);
        return dice;
    }

    /**
     * Flattens the entries whose element 0 matches the first entry's into pairs of elements 1 and
     * 2, in history order. The first pass only sizes the array. Example: {2,5,3},{2,3,1},{1,4,2}
     * gives {5,3,3,1}; an empty history gives an empty array.
     */
    public final int[] collectMoves() {
        if (moveHistory.isEmpty())
            return new int[0];

        int takenMoves = 0;
        for (int[] move : moveHistory) {
            if (move[0] == moveHistory.get(0)[0]) {
                takenMoves++;
            }
        }

        int[] takenMovesArray = new int[takenMoves * 2];
        takenMoves = 0;
        for (int[] move : moveHistory) {
            if (move[0] == moveHistory.get(0)[0]) {
                takenMovesArray[takenMoves * 2] = move[1];
                takenMovesArray[takenMoves * 2 + 1] = move[2];
                takenMoves++;
            }
        }
        return takenMovesArray;
    }

    /**
     * Runs on the handler thread: it records the roll, then needsFlip decides which branch of
     * computeMoves runs. Example: dice {5,2} list moves for selection, while {2,5} let
     * rules.applyMoves play them.
     */
    public void startRolling() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordMove(2, 1, dice);
                needsFlip = dice[0] > dice[1];
                computeMoves(needsFlip);
            }
        });
    }

    /**
     * With hold set, the stake doubles, moveMode becomes 5 and state 4, and a message is queued on
     * the game view. Without it, state and moveMode return to 1, and positions[0] gains the stake
     * after reachedEnd is judged from positions[1].
     */
    public void doubleOrHold(boolean hold) {
        if (hold) {
            state = 4;
            presenter.board.moveStyle.color = ColorPalette.WHITE;
            multiplier *= 2;
            moveMode = 5;
            String title = playerNames[1];
            presenter.gameView.queueEvent(presenter.message(true, title, true));
            return;
        } else {
            state = 1;
        }
        moveMode = 1;
        presenter.showMove(true, true, playerNames[1],
                1, multiplier, positions);
        if (positions[1] == boardSize - 1)
            GameController.this.reachedEnd = true;
        positions[0] += multiplier;
    }

    /** The step a tap on point takes while the human moves. */
    public Runnable select(int point) {
        return new SelectTask(this, point);
    }

    /** The step after a move's animation. */
    public Runnable afterMove() {
        return new RollResultTask(this);
    }

    /** The end of the human's turn, once the dice are played. */
    public Runnable endTurn() {
        return new AdvanceTask(this);
    }

    /** The human's answer to the computer's double. */
    public void answerDouble(boolean take) {
        handler.post(new DoubleResultTask(this, take));
    }

    /** The human's answer to the computer's offer to resign. */
    public void answerResignation(boolean accept) {
        handler.post(new DoubleOfferTask(this, accept));
    }

    /**
     * Shows the result, judges reachedEnd from positions[0], then adds cpuPosition times
     * multiplier to positions[1]. For example, cpuPosition 2 with multiplier 2 adds 4.
     */
    public void advanceBy(int cpuPosition) {
        presenter.board.locked = false;
        state = 1;
        presenter.showMove(true, false, playerNames[1],
                cpuPosition, multiplier, positions);
        if (positions[0] == boardSize - 1)
            reachedEnd = true;
        positions[1] += cpuPosition * multiplier;
    }

    /**
     * Runs on the handler thread. With mustFlip, legal moves for the dice are listed and filtered.
     * An empty list skips the turn and posts endTurn after 800 ms; otherwise state 5 shows the
     * moves. Without mustFlip, the board is locked and rules.applyMoves fills moveHistory. A
     * non-empty result is animated in state 8, and an empty one posts OpponentMoveTask after 700
     * ms.
     */
    public void computeMoves(boolean mustFlip) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mustFlip) {
                    candidates = rules.engine.listMoves(dice[0], dice[1]);
                    int[] validIndices = rules.engine.computeMoves(dice[0], dice[1], null);
                    validMoves = rules.engine.filterMoves(candidates, validIndices, null);
                    if (validMoves.isEmpty()) {
                        rules.engine.skipTurn(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.post(endTurn());
                            }
                        }, 800);
                    } else {
                        presenter.board.moveStyle.color = ColorPalette.WHITE;
                        GameController.this.state = 5;
                        presenter.showMoves(validMoves);
                    }
                } else {
                    presenter.board.locked = true;
                    rules.applyMoves(moveHistory, dice[0], dice[1], gameMode);
                    if (!moveHistory.isEmpty()) {
                        state = 8;
                        presenter.animateMoves(moveHistory, 0);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new OpponentMoveTask(GameController.this));
                            }
                        }, 700);
                    }
                }
            }
        });
    }

    /**
     * Decision is true when positions[0] plus the stake reaches boardSize. Outside a race, it is
     * true when the evaluator's score is above -0.65; in a race, when winChance exceeds 0.38. True
     * sets state 4 and shows a choice at twice the stake; false sets state 1.
     */
    public void cpuTurn() {
        presenter.board.locked = true;
        state = 12;
        moveMode = 2;
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordMove(2, 3, null);
                boolean decision = false;
                presenter.board.locked = false;
                if (positions[0] + multiplier < boardSize) {
                    if (rules.engine.isRace() || !(rules.evaluator.score(rules.engine) > -0.65d)) {
                        if (rules.engine.isRace() && rules.winChance() > 0.38d)
                            decision = true;
                    } else {
                        decision = true;
                    }
                } else {
                    decision = true;
                }
                if (decision) {
                    state = 4;
                    recordMove(1, 4, new int[]{1});
                    presenter.showChoice(multiplier * 2, 5);
                } else {
                    state = 1;
                    recordMove(1, 4, new int[]{0});
                    presenter.showChoice(64, 1);
                }
            }
        });
    }

    /**
     * Records cpuRoll, then answer 0 and state 4 when multiplier * cpuRoll + positions[1] stays
     * below boardSize and cpuRoll is below countMoves (dice passed only when needsFlip is set).
     * Otherwise it records answer 1 and leaves state unchanged. Example: boardSize 7, positions[1]
     * 3, multiplier 1, cpuRoll 2 gives 5 < 7, so countMoves decides.
     */
    public void cpuChooseMove(int cpuRoll) {
        presenter.board.locked = true;
        state = 11;
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordMove(2, 5, new int[]{cpuRoll});
                if (multiplier * cpuRoll + positions[1] < boardSize &&
                        cpuRoll < rules.countMoves(moveHistory, needsFlip ? dice : null)) {
                    presenter.board.locked = false;
                    state = 4;
                    recordMove(1, 6, new int[]{0});
                    presenter.showOpponentResult(true, playerNames[1], false);
                } else {
                    presenter.board.locked = false;
                    recordMove(1, 6, new int[]{1});
                    presenter.showOpponentResult(true, playerNames[1], true);
                }
            }
        });
    }

    /**
     * Does nothing until the ad has loaded. In gameMode 2 or 3, after a roll with skip above 1 and
     * no network, a network error is shown instead of the ad.
     */
    public void showInterstitial(boolean turnOver, boolean rolled, int skip) {
        if (!interstitialAd.isLoaded()) return;
        if ((gameMode == 2 || gameMode == 3) && rolled && skip > 1 && !NetworkUtil.hasNetwork(activity)) {
            NetworkUtil.showNetworkError(activity);
        } else {
            interstitialAd.show(turnOver);
        }
    }

}
