package app.board.task;

import android.app.Activity;

import app.bluetooth.game.BtConnection;
import util.GlUtil;

/**
 * The match over Bluetooth as the client plays it: the group owner starts each game (Command 1:
 * names, match settings, score and the opening dice), the rest goes as on the group owner.
 */
public class GameState extends ModeController {

    public AnimationHost animator;
    /** The group owner's start of the next game, kept until this side gets there. */
    public Command start;
    /** This side waits for the group owner to start a game. */
    public boolean waitingForStart = true;
    /** The opening dice of the game started, this side's first. */
    public int[] opening;

    public GameState(Activity activity, BtConnection connection, int direction) {
        super(activity, connection, 1, false);
        playerNames = new String[]{GlUtil.getPlayerName(activity), connection.name};
        animator = new AnimationHost(this, activity, direction);
        host = animator;
        presenter = animator;
        receiveLoop();
    }

    @Override
    public void resetTurn(boolean newGame) {
        if (restartRequested) {
            super.resetTurn(newGame);
            return;
        }
        waitingForStart = true;
        if (start != null)
            begin();
    }

    /** The game the group owner started, from this side: its names, scores and dice swapped. */
    public void begin() {
        Command command = start;
        start = null;
        waitingForStart = false;
        int[] values = command.values;
        playerNames = new String[]{command.names[1], command.names[0]};
        boardSize = values[0];
        allowDoubles = values[1] == 1;
        positions = new int[]{values[3], values[2]};
        opening = new int[]{values[5], values[4]};
        reachedEnd = values[6] == 1;
        animator.gameView.queueEvent(new ApplyCommandTask(animator, playerNames, values));
        super.resetTurn(false);
        animator.gameView.queueEvent(new ResetTurnTask(animator));
    }

    /** Only the group owner starts the games. */
    @Override
    public void announce() {
    }

    @Override
    public int[] openingRoll() {
        return opening != null && !restartRequested ? opening : super.openingRoll();
    }

    @Override
    public void finishTurn() {
        if (restartRequested)
            handler.post(new StateDecideTask(this));
    }

    /** This side's sources for its roll come from LayoutTask once it has a move. */
    @Override
    public void computeMoves(boolean mustFlip) {
        if (mustFlip && !(candidates = rules.engine.listMoves(dice[0], dice[1])).isEmpty())
            handler.post(new LayoutTask(this));
        else
            super.computeMoves(mustFlip);
    }

    @Override
    public Runnable select(int point) {
        return new SelectTask(this, point);
    }

    @Override
    public Runnable afterMove() {
        return new ResultTask(this);
    }

    @Override
    public Runnable endTurn() {
        return new UndoTask(this);
    }

    @Override
    public void answerDouble(boolean take) {
        emit(new Command(4, null, new int[]{take ? 1 : 0}));
        handler.post(new AdvanceTask(this, take));
    }

    @Override
    public void answerResignation(boolean accept) {
        handler.post(new ToggleTask(this, accept));
    }

    /** The computer playing for the group owner answers this side's double. */
    @Override
    public void cpuTurn() {
        if (!restartRequested) {
            super.cpuTurn();
            return;
        }
        presenter.board.locked = true;
        state = 12;
        moveMode = 2;
        handler.post(new ScheduleTask(this));
    }

    /** The computer playing for the group owner answers this side's resignation. */
    @Override
    public void cpuChooseMove(int value) {
        if (!restartRequested) {
            super.cpuChooseMove(value);
            return;
        }
        presenter.board.locked = true;
        state = 11;
        handler.post(new StepTask(this, value));
    }

    @Override
    public void receive(Command command) {
        if (command.type == 1) {
            start = command;
            if (waitingForStart)
                begin();
            return;
        }
        super.receive(command);
    }

    @Override
    public void answerPlayAgain(boolean yes, boolean won) {
        super.answerPlayAgain(yes, won);
        if (yes)
            waitingForStart = true;
    }
}
