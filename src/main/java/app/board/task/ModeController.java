package app.board.task;

import android.app.Activity;

import java.util.Arrays;

import app.bluetooth.game.BtConnection;
import app.dice.game.GameRules;
import app.dice.game.turn.GameController;
import app.dice.game.turn.OpponentMoveTask;
import gl.ColorPalette;
import util.GlUtil;

/**
 * The match over Bluetooth as the group owner plays it; the client's GameState extends it. Each
 * side plays the match of the game against the computer with the other device in the computer's
 * place: this side's steps are sent as Commands, the other side's arrive as Commands, and once the
 * link is lost the rules play the other side (TurnTask).
 */
public class ModeController extends GameController {

    public static class Settings {
        /** Play again is offered only while the other device is still there. */
        public boolean playAgainEnabled = true;
    }

    public GameHost host;
    public BtConnection connection;
    public Settings settings = new Settings();
    /** The link is lost and the computer plays the other side. */
    public boolean restartRequested;
    /** False once the screen is gone; the threads then stop. */
    public boolean alive = true;
    /** The other side rolled; its moves of the turn are awaited. */
    public boolean awaitingMoves;
    /**
     * done: the other side's move last received is played here (the tasks also set it at the end
     * of a turn or game); changed: an overlay's close changed the state; continued is set by none
     * of this side's steps.
     */
    public boolean done, changed, continued;
    /** Play again, as answered here [0] and on the other device [1]. */
    public boolean[] playAgain = new boolean[2];

    /** The group owner: its own name and the client's, the match settings from its settings screen. */
    public ModeController(Activity activity, BtConnection connection, int matchLength, boolean cube, int color, int direction) {
        this(activity, connection, matchLength, cube);
        playerNames = new String[]{GlUtil.getPlayerName(activity), connection.name};
        host = new GameHost(this, activity, matchLength, cube, color, direction);
        presenter = host;
        receiveLoop();
        handler.post(new Runnable() {
            @Override
            public void run() {
                resetTurn(true);
            }
        });
    }

    protected ModeController(Activity activity, BtConnection connection, int matchLength, boolean cube) {
        super(activity, matchLength, cube);
        this.connection = connection;
        // The computer that takes over a lost side plays its best.
        gameMode = 3;
    }

    /** A new game: the group owner rolls the opening and the client starts the same game. */
    @Override
    public void resetTurn(boolean newGame) {
        // Nothing of the game before is awaited: a side that resigned mid-turn sent no Command 11.
        awaitingMoves = false;
        super.resetTurn(newGame);
        announce();
    }

    public void announce() {
        emit(new Command(1, playerNames, new int[]{boardSize, allowDoubles ? 1 : 0, positions[0], positions[1],
                dice[0], dice[1], reachedEnd ? 1 : 0, host.color}));
    }

    /** This side's steps go to the other device; nothing is saved. */
    @Override
    public void recordMove(int player, int action, int[] params) {
        if (player == GameRules.HUMAN) {
            switch (action) {
                case 2:
                    emit(new Command(2, null, params));
                    break;
                case 3:
                    emit(new Command(3, null, null));
                    break;
                case 5:
                    emit(new Command(5, null, params));
                    break;
                case 6:
                    emit(new Command(8, null, params));
                    break;
            }
        }
        if (hasDoubleRoll())
            presenter.board.diceStyle.color = ColorPalette.WHITE;
        else
            presenter.board.diceStyle.color = ColorPalette.DIM;
    }

    /** The other side's turn: it resigns, doubles or rolls on its device, or the computer for it. */
    @Override
    public void finishTurn() {
        if (restartRequested)
            handler.post(new EvalTask(this));
    }

    /** This side's answer to the other side's double. */
    @Override
    public void answerDouble(boolean take) {
        emit(new Command(4, null, new int[]{take ? 1 : 0}));
        handler.post(new DoubleOrResetTask(this, take));
    }

    @Override
    public void computeMoves(boolean mustFlip) {
        if (mustFlip || restartRequested) {
            super.computeMoves(mustFlip);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                presenter.board.locked = true;
                state = 8;
                awaitingMoves = true;
                done = true;
            }
        });
    }

    /** This side doubles: the other device takes or drops, or the computer playing for it. */
    @Override
    public void cpuTurn() {
        presenter.board.locked = true;
        state = 12;
        moveMode = 2;
        if (restartRequested) {
            handler.post(new DelayedResumeTask(this));
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordMove(2, 3, null);
            }
        });
    }

    /** This side resigns: the other device accepts or refuses. */
    @Override
    public void cpuChooseMove(final int value) {
        if (restartRequested) {
            super.cpuChooseMove(value);
            return;
        }
        presenter.board.locked = true;
        state = 11;
        handler.post(new Runnable() {
            @Override
            public void run() {
                recordMove(2, 5, new int[]{value});
            }
        });
    }

    /** The computer takes this side's double when it must or stands well enough (as cpuTurn). */
    public static boolean canDouble(ModeController machine) {
        GameRules rules = machine.rules;
        if (machine.positions[0] + machine.multiplier >= machine.boardSize)
            return true;
        if (rules.engine.isRace() || !(rules.evaluator.score(rules.engine) > -0.65d))
            return rules.engine.isRace() && rules.winChance() > 0.38d;
        return true;
    }

    /** The other side's turn ends with the moves it sent. */
    public void commitMoves() {
        awaitingMoves = false;
        if (done)
            handler.post(new OpponentMoveTask(this));
    }

    @Override
    public Runnable select(int point) {
        return new TileSelectTask(this, point);
    }

    @Override
    public Runnable afterMove() {
        return new OutcomeTask(this);
    }

    @Override
    public Runnable endTurn() {
        return new ResetTask(this);
    }

    /** The other side's Commands, each once this side has got to the step it answers. */
    public void receive(final Command command) {
        if (!alive)
            return;
        if (!accepts(command)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    receive(command);
                }
            }, 20);
            return;
        }
        int[] values = command.extraValues;
        switch (command.type) {
            case 2:
                // As the computer's roll in FinishTurnTask
                dice = values;
                presenter.board.locked = true;
                presenter.showSummary(false, dice);
                break;
            case 3:
                presenter.board.locked = false;
                state = 10;
                moveMode = 3;
                presenter.showChoice(multiplier * 2, 3);
                break;
            case 4:
                // As the computer's answer in cpuTurn
                presenter.board.locked = false;
                state = values[0] == 1 ? 4 : 1;
                presenter.showChoice(values[0] == 1 ? multiplier * 2 : 64, values[0] == 1 ? 5 : 1);
                break;
            case 5:
                presenter.board.locked = false;
                state = 9;
                lastRoll = values[0];
                presenter.showTurnEnd(true, playerNames[1], lastRoll);
                break;
            case 8:
                presenter.board.locked = false;
                if (values[0] == 0)
                    state = 4;
                presenter.showOpponentResult(true, playerNames[1], values[0] == 1);
                break;
            case 9:
                // A move of the other side (the last pair of its turn's moves), played as the
                // computer's in computeMoves, a hit followed by this side's checker sent to the bar
                done = false;
                int from = moveHistory.size();
                GameRules.play(rules.engine.mode.clone(), rules.engine.size.clone(),
                        Arrays.copyOfRange(values, values.length - 2, values.length), moveHistory);
                state = 8;
                presenter.animateMoves(moveHistory, from);
                break;
            case 11:
                commitMoves();
                break;
            case 12:
                restartGame(command);
                break;
        }
    }

    public boolean accepts(Command command) {
        switch (command.type) {
            case 2:
            case 3:
                return state == 7 && !awaitingMoves;
            case 4:
                return state == 12;
            case 5:
                return state == 7 || awaitingMoves;
            case 8:
                return state == 11;
            case 9:
            case 11:
                // Once the move before is played here
                return awaitingMoves && done;
            default:
                return true;
        }
    }

    /** The answer in the match's result dialog; no ends the match on this device. */
    public void answerPlayAgain(boolean yes, boolean won) {
        if (yes)
            playAgain[0] = true;
        else
            activity.finish();
    }

    /** A new match once both devices answered yes (null: this one). */
    public void restartGame(Command command) {
        if (command != null)
            playAgain[1] = true;
        if (playAgain[0] && playAgain[1]) {
            playAgain = new boolean[2];
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resetTurn(true);
                }
            });
        }
    }

    public void emit(final Command command) {
        if (!alive || !connection.connected)
            return;
        connection.writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.output.writeObject(command);
                    connection.output.flush();
                } catch (Exception e) {
                    lost();
                }
            }
        });
    }

    /** Reads the other side's Commands one after another on the link's read thread. */
    public void receiveLoop() {
        connection.readHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Command command = (Command) connection.input.readObject();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            receive(command);
                        }
                    });
                    receiveLoop();
                } catch (Exception e) {
                    lost();
                }
            }
        });
    }

    /** The other device is gone: the computer plays its side from where the game stands. */
    public synchronized void lost() {
        if (!alive || !connection.connected)
            return;
        connection.connected = false;
        settings.playAgainEnabled = false;
        handler.post(new TurnTask(this));
    }
}
