/*
 * Drives the card game from one background HandlerThread. The constructor writes the rule settings
 * into Bridge's static fields, starts that thread, picks the storage for the difficulty and builds
 * the BoardView. beginTurn, rotatePlayer, advanceTurn and performMove post their work to the
 * thread, where Handler runs it one item at a time in posting order. Each step reads and updates
 * Bridge state and the shared phase, saves moves through applyMove, and sends display work to the
 * GL thread with glView.queueEvent. A posted step does nothing while renderer.completed is true,
 * unless it was posted with restart set.
 */
package app.game.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import app.ads.AdManager;
import app.game.draw.Bridge;
import app.game.draw.Colors;
import app.game.storage.EasyGameStateDatabase;
import app.game.storage.GameDatabaseHelper;
import app.game.storage.GameSnapshot;
import app.game.storage.HardStateDatabase;
import app.game.storage.MediumStateDatabase;
import app.game.storage.StatisticsDbHelper;
import gl.ColorPalette;
import util.NetworkUtil;

import java.util.List;

public class GameController {

    // Core dependencies
    public BoardView renderer;
    public Activity activity;
    /**
     * The looper of this thread backs handler, so it must be started before getLooper is read. For
     * a thread not yet started, getLooper returns null.
     */
    public HandlerThread handlerThread;
    /**
     * Every posted step runs on handlerThread, so the steps never overlap each other.
     */
    public Handler handler;
    public GameDatabaseHelper player;  // base storage interface
    public StatisticsDbHelper helper;  // win/loss statistics
    public AdManager adManager;  // ad manager

    // difficulty level (1, 2 or 3), selects the storage and the AI strength
    public int gameType;
    /**
     * Copied into Bridge.passCount here, and again whenever NewGameRunnable, MoveRunnable or
     * NextTurnRunnable starts a game or round.
     */
    public int gameMode;
    public int currentPlayer;  // index 0-3, advanced by one each deal
    /**
     * Starts at 1. rotatePlayer moves it on one seat modulo 4, and advanceTurn copies it from
     * Bridge.currentSeat. Seat 0 is the one whose turn goes to the user through setInteractive or
     * SetListRunnable.
     */
    public int phase;              // index 0-3 for the player seat
    /**
     * advanceTurn sets it from Bridge.hasAllWinners at the start of each trick. While it is true,
     * cards are played with playFirstCard instead of by the user or the bots. It is cleared when a
     * game or round starts.
     */
    public boolean inProgress;

    public String[] playerNames = {"You", "Luke", "Lily", "Leo"};

    public GameController(Activity context, int difficulty, int maxTricks,
                          int minTricks, int minStart, int gameMode, int bonusPct) {
        new Bridge();
        this.handlerThread = new HandlerThread("AlgorithmHandlerThread");
        this.currentPlayer = 0;
        this.phase = 1;
        this.inProgress = false;
        this.adManager = new AdManager(context, "ca-app-pub-0000000000000000/0000000000");

        this.activity = context;
        this.gameMode = gameMode;
        this.gameType = difficulty;
        // These are static Bridge fields, so they are shared by the whole game rather than held
        // per controller.
        Bridge.highLimit = maxTricks;
        Bridge.lowBound = minTricks;
        Bridge.minDiff = minStart;
        Bridge.passCount = gameMode;
        Bridge.vulnBonus = bonusPct;
        handlerThread.start();                // start background thread
        handler = new Handler(handlerThread.getLooper());

        // Difficulty 1 uses EasyGameStateDatabase, 2 uses MediumStateDatabase and 3 uses
        // HardStateDatabase.
        if (difficulty != 1) {
            if (difficulty == 2) {
                player = new MediumStateDatabase(this.activity);
            } else if (difficulty == 3) {
                player = new HardStateDatabase(this.activity);
            }
        } else {
            player = new EasyGameStateDatabase(this.activity);
        }
        this.helper = new StatisticsDbHelper(this.activity);
        // Create renderer
        renderer = new BoardView(this, context, 0);
    }

    /**
     * Posts applyMove to the handler thread, so the storage write runs after any steps already
     * queued there.
     */
    public void performMove(boolean newGame, int seat, int move, long moveData) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                applyMove(newGame, seat, move, moveData);
            }
        });
    }

    /**
     * With initial true, a full snapshot is saved: the dealer index and Bridge's hands, card
     * counts, scores and bags; seat, move and moveData are then unused. Otherwise a single move is
     * appended. In both cases the dealer colour is refreshed afterwards: white once isFinished
     * reports true, the highlight colour otherwise.
     */
    public void applyMove(boolean initial, int seat, int move, long moveData) {
        GameSnapshot snapshot = null;

        if (initial) {
            snapshot = new GameSnapshot(currentPlayer,
                    Bridge.hands,
                    Bridge.cardCounts,
                    Bridge.scores,
                    Bridge.bags);
            player.saveInitialState(snapshot);
        } else {
            player.saveMove(seat, move, moveData);
        }
        if (isFinished()) {
            renderer.renderer.dealerColor = ColorPalette.WHITE;

        } else {
            renderer.renderer.dealerColor = Colors.HIGHLIGHT;
        }

    }

    /**
     * The storage decides; ResetStateRunnable uses the same result to pick the dealer colour.
     */
    public boolean isFinished() {
        return player.hasZeroPlayerMove();
    }

    // Run AI/animation once per event, from background thread via handler:
    public void beginTurn(boolean restart) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // completed is cleared before the check, so a restart resumes a view that was
                // marked completed, as MoveRunnable does while a saved game loads.
                if (restart) renderer.completed = false;
                if (renderer.completed) return;

                // Play starts at the seat in phase. Mode 3 is one of the modes that
                // DispatchRunnable and ResetStateRunnable route to advanceTurn.
                Bridge.currentSeat = phase;
                renderer.touchHandler.mode = 3;
                renderer.refreshDisplay(false);
                // For seat 0 the playable cards go to the GL thread and this step ends;
                // ApplyMoveRunnable carries on once the user picks a card.
                if (phase == 0) {
                    List<Bridge.Card> allowed = Bridge.playableCards();
                    renderer.glView.queueEvent(new SetListRunnable(renderer, allowed));
                } else {
                    // Seat 2 always plays at strength 3 whatever the difficulty; seats 1 and 3 use
                    // gameType. The bot's card is read back from Bridge.trickCards, saved with
                    // move code 5 and animated.
                    if (phase == 2) {
                        Bridge.botPlay(3);
                    } else {
                        Bridge.botPlay(gameType);
                    }
                    Bridge.Card card = Bridge.trickCards[phase];
                    applyMove(false, phase, 5, Bridge.encodeCard(card));
                    renderer.placeCard(phase, card);
                }
            }
        });
    }

    // Run AI/animation once per event, from background thread via handler:
    public void rotatePlayer(boolean restart) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (restart) renderer.completed = false;
                if (renderer.completed) return;

                // Moves to the next seat, e.g. phase 3 becomes (3 + 1) % 4 = 0.
                phase = (phase + 1) % 4;
                // If the new seat already holds a bid (not -1), passing or play starts. Otherwise
                // this seat still has to bid.
                if (Bridge.bids[phase] != -1) {
                    for (int i = 0; i < 4; i ++) {
                        // Any blind nil seat switches to passing mode 2, but only when passCount
                        // is above 0.
                        if (Bridge.passCount > 0 && Bridge.blindNil[i]) {
                            renderer.touchHandler.mode = 2;
                        }
                    }
                    if (renderer.touchHandler.mode == 2) {
                        renderer.refreshDisplay(true);
                        // If seat 0 or 2 bid blind nil, SetLevelTask is queued with passCount on
                        // the GL thread. Otherwise seats 1 and 3 pass here without waiting.
                        boolean teamHasLead = Bridge.blindNil[0] || Bridge.blindNil[2];
                        if (teamHasLead) {
                            renderer.glView.queueEvent(new SetLevelTask(renderer, Bridge.passCount));
                        } else {
                            // No seat supplies cards here, unlike CopyBoardRunnable, where seat
                            // 0's chosen cards go in.
                            Bridge.passCards(new Bridge.Card[4][]);
                            for (int seat : new int[]{1, 3}) {
                                long moveData = 0;
                                if (Bridge.passCount == 1) {
                                    moveData = Bridge.encodeCard(Bridge.passedCards[seat][0]);
                                } else {
                                    // Multiplying by 4294967296 (2^32) packs the codes the same
                                    // way as a 32-bit left shift. For example, codes 3 for [1] and
                                    // 7 for [0] give 3 * 4294967296 + 7 = 12884901895.
                                    moveData = Bridge.encodeCard(Bridge.passedCards[seat][1]) * 4294967296L;
                                    moveData += Bridge.encodeCard(Bridge.passedCards[seat][0]);
                                }
                                applyMove(false, seat, 4, moveData);
                            }
                            // hand a copy of the picked cards to the GL thread
                            Bridge.Card[][] picked = Bridge.passedCards;
                            // The outer array and each seat's array are cloned, so later changes
                            // to Bridge.passedCards do not reach the GL thread. Card objects are
                            // shared, and null seats stay null.
                            Bridge.Card[][] copy = new Bridge.Card[4][];
                            if (picked != null) {
                                for (int seat = 0; seat < 4; seat++) {
                                    if (picked[seat] != null) {
                                        copy[seat] = picked[seat].clone();
                                    }
                                }
                            }
                            renderer.glView.queueEvent(new LoadBoardTask(renderer, copy));
                        }
                    } else {
                        // The same start of play as beginTurn, done inline in this already-posted
                        // step.
                        Bridge.currentSeat = phase;
                        renderer.touchHandler.mode = 3;
                        renderer.refreshDisplay(false);
                        if (phase == 0) {
                            List<Bridge.Card> allowed = Bridge.playableCards();
                            renderer.glView.queueEvent(new SetListRunnable(renderer, allowed));
                        } else {
                            if (phase == 2) {
                                Bridge.botPlay(3);
                            } else {
                                Bridge.botPlay(gameType);
                            }
                            Bridge.Card card = Bridge.trickCards[phase];
                            applyMove(false, phase, 5, Bridge.encodeCard(card));
                            renderer.placeCard(phase, card);
                        }
                    }
                } else if (phase == 0) {
                    // The user still has to bid, so input is enabled and the step ends.
                    renderer.setInteractive(true);
                } else  {
                    // A bot bids here. The first argument is the seat after the dealer, e.g.
                    // dealer 0 gives seat 1.
                    Bridge.makeBid((currentPlayer + 1) % 4, phase);
                    renderer.toggleCard(phase);
                }
            }
        });
    }


    public void advanceTurn(boolean restart) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (restart) renderer.completed = false;
                if (renderer.completed) return;

                // The seat to act comes from Bridge.currentSeat, not from a rotation here.
                phase = Bridge.currentSeat;
                // inProgress is recomputed only when a trick starts (playIndex 0), and it keeps
                // that value for the later plays of the trick.
                if (Bridge.playIndex == 0) {
                    renderer.refreshDisplay(false);
                    inProgress = Bridge.hasAllWinners();
                }

                if (inProgress) {
                    // Reached once this seat has no cards left. Passing true makes
                    // ShowResultRunnable enable input again after the dialog loads.
                    if (Bridge.handSize(phase) == 0) {
                        // block input and show the round result
                        renderer.touchHandler.locked = true;
                        renderer.glView.queueEvent(new ShowResultRunnable(renderer, true));
                    } else {
                        Bridge.Card card = Bridge.playFirstCard();
                        renderer.placeCard(phase, card);
                    }
                } else {
                    if (phase == 0) {
                        List<Bridge.Card> allowed = Bridge.playableCards();
                        renderer.glView.queueEvent(new SetListRunnable(renderer, allowed));
                    } else {
                        if (phase == 2) {
                            Bridge.botPlay(3);
                        } else {
                            Bridge.botPlay(gameType);
                        }
                        Bridge.Card card = Bridge.trickCards[phase];
                        applyMove(false, phase, 5, Bridge.encodeCard(card));
                        renderer.placeCard(phase, card);
                    }
                }
            }
        });
    }

    /**
     * The ad is shown only once it is loaded. For difficulty 2 or 3 with hasPairCards and more
     * than one game, a missing network shows an error and returns without the ad; difficulty 1
     * never checks the network.
     */
    public void tryShowAd(boolean updateScores, boolean hasPairCards, int gameCount) {
        if (adManager.isLoaded()) {
            if ((gameType == 2
                    || gameType == 3)
                    && hasPairCards && gameCount > 1) {
                if (!NetworkUtil.hasNetwork(activity)){
                    NetworkUtil.showNetworkError(this.activity);
                    return;
                }
            }
            adManager.show(updateScores);
        }
    }
}
