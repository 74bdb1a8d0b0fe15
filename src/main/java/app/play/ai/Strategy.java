package app.play.ai;

import app.game.draw.Bridge;
import app.game.draw.Bridge.Card;
import app.game.draw.Bridge.SearchNode;

/**
 * The computer seats' decisions in Spades: the bid, the cards passed on a blind nil and the card
 * to play. Unknown hands are sampled with Bridge's guessing code, so the same position can give
 * another answer next time.
 */
public class Strategy {

    /** Sampled deals per decision: enough to smooth one unlucky deal, few enough for a phone. */
    public static final int SAMPLES = 8;

    /**
     * Tricks the seat expects to take, 0 to 13, from the likely tricks of each suit over sampled
     * deals of the unseen cards. 0 is a nil bid. The leader is the seat that plays first; leading
     * into a side suit gives the seat no extra trick, so only the hands count.
     */
    public static int estimateBid(int leader, int seat, int partnerBid, int[][] counts, Card[][][] hands) {
        int left = (seat + 1) % 4;
        int partner = (seat + 2) % 4;
        int right = (seat + 3) % 4;
        int total = 0;
        for (int n = 0; n < SAMPLES; n++) {
            Bridge.guessHandsFor(seat);
            int[][] guessedCounts = Bridge.guessedCounts;
            // Opponents' spades decide whether a won side-suit round stays safe from a ruff.
            int trumps = guessedCounts[left][3] + guessedCounts[right][3];
            for (int suit = 0; suit < 4; suit++) {
                total += SearchNode.estimateTricks(guessedCounts, Bridge.guessedHands, null, trumps, suit, seat,
                        left, partner, right)[0];
            }
        }
        int bid = Math.round((float) total / SAMPLES);
        return Math.max(0, Math.min(13, bid));
    }

    /**
     * 1 when the seat's team would win the game, -1 when it would lose, 0 while it goes on,
     * assuming every bid is made exactly and the spare tricks no bid claims fall to the seat's
     * team as bags. Bids of -1 (not made yet) count as nothing.
     */
    public static int compareOutcome(int seat, int spare, int[] bids, boolean[] blindNil, int[] scores, int[] bags) {
        int[] totals = new int[2];
        int[] bagCounts = new int[2];
        for (int team = 0; team < 2; team++) {
            totals[team] = scores[team];
            bagCounts[team] = bags[team];
            for (int p = team; p < 4; p += 2) {
                if (bids[p] > 0) {
                    totals[team] += bids[p] * 10;
                } else if (bids[p] == 0) {
                    totals[team] += blindNil[p] ? Bridge.vulnBonus : Bridge.nonVulnBonus;
                }
            }
        }
        int mine = seat % 2;
        int theirs = (seat + 1) % 2;
        totals[mine] += spare;
        bagCounts[mine] += spare;
        for (int team = 0; team < 2; team++) {
            while (bagCounts[team] >= 10) {
                bagCounts[team] -= 10;
                totals[team] -= 100;
            }
        }
        if (totals[mine] <= Bridge.lowBound || totals[theirs] >= Bridge.highLimit && totals[theirs] > totals[mine]) {
            return -1;
        }
        if (totals[theirs] <= Bridge.lowBound || totals[mine] >= Bridge.highLimit && totals[mine] > totals[theirs]) {
            return 1;
        }
        return 0;
    }

    /**
     * Plays the seat's card: each legal card is played out to the end of the hand over sampled
     * deals of the unseen cards, and the card with the best summed score is played through
     * Bridge.playCard, so Bridge.trickCards[seat] holds it afterwards.
     */
    public static void botPlay(int style, int seat, int[][] counts, Card[][][] hands, int[] playedCounts, Card[][] played,
            Card[] trick, int leadSuit, int playIndex, int leadSeat, boolean broken, int[] bids, boolean[] blindNil,
            int[] tricks, int[] scores) {
        int options = Bridge.playableCount();
        int best = 0;
        if (options > 1) {
            int[] sums = new int[options];
            for (int n = 0; n < SAMPLES; n++) {
                Bridge.guessHands();
                int[] playedCopy = playedCounts.clone();
                Card[][] playedRows = new Card[4][];
                for (int suit = 0; suit < 4; suit++) {
                    playedRows[suit] = played[suit].clone();
                }
                SearchNode root = new SearchNode(null, new int[]{style, style}, seat, Bridge.guessedCounts,
                        SearchNode.copyHands(Bridge.guessedHands, Bridge.guessedCounts), playedCopy, playedRows,
                        trick.clone(), leadSuit, playIndex, leadSeat, broken, bids, blindNil, tricks.clone(), scores);
                root.expandAll();
                for (int slot = 0; slot < options && slot < root.children.length; slot++) {
                    sums[slot] += root.evaluate(slot);
                }
            }
            for (int slot = 1; slot < options; slot++) {
                if (sums[slot] > sums[best]) {
                    best = slot;
                }
            }
        }
        int[] at = Bridge.locatePlayable(best);
        Bridge.playCard(at[0], at[1]);
    }

    /**
     * The suit whose lowest card the nil bidder's partner passes: low cards help the nil through.
     * Spades and the suit of the card already chosen are kept as long as another suit is held.
     */
    public static int choosePassSuit(Card first, int[][] counts, Card[][][] hands, int seat) {
        int best = -1;
        for (int suit = 0; suit < 3; suit++) {
            if (counts[seat][suit] == 0 || first != null && first.suit == suit) {
                continue;
            }
            if (best == -1 || hands[seat][suit][0].rank < hands[seat][best][0].rank) {
                best = suit;
            }
        }
        if (best == -1 && first != null && first.suit != 3 && counts[seat][first.suit] > 0) {
            best = first.suit;
        }
        return best == -1 ? 3 : best;
    }

    /**
     * The suit whose highest card the nil bidder passes: the card most likely to win a trick, a
     * high spade first, then a high card in a short suit that cannot be ducked for long.
     */
    public static int chooseNilPassSuit(int[][] counts, Card[][][] hands, int seat, int left, int partner, int right) {
        int best = -1;
        int bestDanger = Integer.MIN_VALUE;
        for (int suit = 0; suit < 4; suit++) {
            int held = counts[seat][suit];
            if (held == 0) {
                continue;
            }
            int danger = hands[seat][suit][held - 1].rank;
            if (suit == 3) {
                danger += 4;
            } else if (held <= 2) {
                danger += 3 - held;
            }
            if (danger > bestDanger) {
                bestDanger = danger;
                best = suit;
            }
        }
        return best;
    }

    /** True while the seat bid tricks (not nil) and its team has not yet taken what it bid. */
    public static boolean shouldTrack(int seat, int[] bids, int[] tricks) {
        if (bids[seat] <= 0) {
            return false;
        }
        int partner = (seat + 2) % 4;
        int teamBid = bids[seat] + Math.max(bids[partner], 0);
        return tricks[seat] + tricks[partner] < teamBid;
    }
}
