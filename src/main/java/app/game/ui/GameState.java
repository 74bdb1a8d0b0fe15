package app.game.ui;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * Serializable message whose kind selects which fields are copied; fields for other kinds keep
 * their defaults.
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
        // round is set for every kind, from the dealer argument.
        this.round = dealer;
        // Kind 1 copies nothing, not even dealerSeat, unless all three arrays are non-null.
        if (kind == 1 && cardsPerTrick != null && flags != null && names != null) {
            this.dealerSeat = dealerSeat;
            this.cardsPerTrick = new int[cardsPerTrick.length];
            for (int i = 0; i < cardsPerTrick.length; i++) {
                this.cardsPerTrick[i] = cardsPerTrick[i];
            }
            this.flags = new boolean[flags.length];
            for (int i2 = 0; i2 < flags.length; i2++) {
                this.flags[i2] = flags[i2];
            }
            this.names = new String[names.length];
            for (int i3 = 0; i3 < names.length; i3++) {
                this.names[i3] = names[i3];
            }
        }
        if (kind == 2 && flags != null && names != null) {
            this.flags = new boolean[flags.length];
            for (int i4 = 0; i4 < flags.length; i4++) {
                this.flags[i4] = flags[i4];
            }
            this.names = new String[names.length];
            for (int i5 = 0; i5 < names.length; i5++) {
                this.names[i5] = names[i5];
            }
        }
        // Kind 3 needs bidGrid and tricks at least 4x4 with every tricks[i][j] non-null; winner is
        // set only when both are given.
        if (kind == 3 && tricks != null && bidGrid != null) {
            this.bidGrid = (int[][]) Array.newInstance(Integer.TYPE, 4, 4);
            this.tricks = (int[][][]) Array.newInstance(int[].class, 4, 4);
            for (int i6 = 0; i6 < 4; i6++) {
                for (int j = 0; j < 4; j++) {
                    this.bidGrid[i6][j] = bidGrid[i6][j];
                    this.tricks[i6][j] = new int[tricks[i6][j].length];
                    for (int k = 0; k < tricks[i6][j].length; k++) {
                        this.tricks[i6][j][k] = tricks[i6][j][k];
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
            this.bidsByPlayer = new int[4][];
            for (int i7 = 0; i7 < 4; i7++) {
                // Null rows in bids stay null in the copy.
                if (bids[i7] != null) {
                    this.bidsByPlayer[i7] = new int[bids[i7].length];
                    for (int j2 = 0; j2 < bids[i7].length; j2++) {
                        this.bidsByPlayer[i7][j2] = bids[i7][j2];
                    }
                }
            }
        }
        if (kind == 6 && leadCounts != null) {
            this.leadCounts = new int[leadCounts.length];
            for (int i8 = 0; i8 < leadCounts.length; i8++) {
                this.leadCounts[i8] = leadCounts[i8];
            }
        }
        if (kind == 7) {
            // turn carries an encoded card, decoded by the display and trick tasks.
            this.turn = turn;
        }
    }
}
