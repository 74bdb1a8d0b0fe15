package app.game.ui;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * Serializable message in which kind chooses which constructor arguments are kept: 1 takes
 * dealerSeat, per-trick counts, flags and names; 2 flags and names; 3 the bid grid, tricks and
 * winner; 4 score limit and spades-broken flag; 5 per-player bids; 6 lead counts; 7 turn. round is
 * set for every kind, and fields a kind does not choose keep their Java defaults of null, 0 or
 * false.
 */
public class GameState implements Serializable {
    public int[] cardsPerTrick;
    public int dealerSeat;
    public boolean[] flags;
    public int kind;
    public int[] leadCounts;
    public String[] names;
    public int round;
    public int winner;
    public int[][] bidsByPlayer;
    public int[][] bidGrid;
    public int[][][] tricks;
    public int scoreLimit;
    public boolean spadesBroken;
    public int turn;

    public GameState(int kind, int dealer, int dealerSeat, int[] cardsPerTrick, boolean[] flags, String[] names, int[][] bidGrid, int[][][] tricks, int winner, int score, boolean broken, int[][] bids, int[] leadCounts, int turn) {
        this.kind = kind;
        this.round = dealer;
        // Arrays are copied element by element, so the caller's later edits do not reach the
        // state; if any required array is null, the whole block is skipped and those fields stay
        // at their defaults.
        if (kind == 1 && cardsPerTrick != null && flags != null && names != null) {
            this.dealerSeat = dealerSeat;
            this.cardsPerTrick = new int[cardsPerTrick.length];
            for (int i = 0; i < cardsPerTrick.length; i++) {
                this.cardsPerTrick[i] = cardsPerTrick[i];
            }
            this.flags = new boolean[flags.length];
            for (int i = 0; i < flags.length; i++) {
                this.flags[i] = flags[i];
            }
            this.names = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                this.names[i] = names[i];
            }
        }
        if (kind == 2 && flags != null && names != null) {
            this.flags = new boolean[flags.length];
            for (int i = 0; i < flags.length; i++) {
                this.flags[i] = flags[i];
            }
            this.names = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                this.names[i] = names[i];
            }
        }
        if (kind == 3 && tricks != null && bidGrid != null) {
            // Both outputs are fixed at 4x4, so the inputs must be at least that size and every
            // tricks[i][j] must be non-null.
            this.bidGrid = (int[][]) Array.newInstance(Integer.TYPE, 4, 4);
            this.tricks = (int[][][]) Array.newInstance(int[].class, 4, 4);
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    this.bidGrid[i][j] = bidGrid[i][j];
                    // Each cell keeps its own length, so cells may hold different trick counts.
                    this.tricks[i][j] = new int[tricks[i][j].length];
                    for (int k = 0; k < tricks[i][j].length; k++) {
                        this.tricks[i][j][k] = tricks[i][j][k];
                    }
                }
            }
            this.winner = winner;
        }
        if (kind == 4) {
            this.scoreLimit = score;
            this.spadesBroken = broken;
        }
        if (kind == 5 && bids != null) {
            // The outer array is always four long, so bids needs at least four rows.
            this.bidsByPlayer = new int[4][];
            for (int i = 0; i < 4; i++) {
                // A null row stays null; bids {{1, 2}, null, {3}, {}} becomes the same shape.
                if (bids[i] != null) {
                    this.bidsByPlayer[i] = new int[bids[i].length];
                    for (int j = 0; j < bids[i].length; j++) {
                        this.bidsByPlayer[i][j] = bids[i][j];
                    }
                }
            }
        }
        if (kind == 6 && leadCounts != null) {
            this.leadCounts = new int[leadCounts.length];
            for (int i = 0; i < leadCounts.length; i++) {
                this.leadCounts[i] = leadCounts[i];
            }
        }
        if (kind == 7) {
            // NotifyTrickTask and UpdateDisplayTask decode this value as a card.
            this.turn = turn;
        }
    }
}
