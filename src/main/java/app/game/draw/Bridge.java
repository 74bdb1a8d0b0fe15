/*
 * Runs a four-seat trick-taking game in which suit 3 (spades) trumps, a zero bid is a nil scored
 * per seat, and every ten overtricks cost 100 points. All state lives in static fields that every
 * method shares: hands and counts per seat and suit, played cards, the open trick, bids, tricks
 * and team scores. A round is reset and dealt, bid through makeBid, optionally passed through
 * passCards, played card by card through playCard, then scored by updateScores. The guess methods
 * deal unseen cards into guessedHands, and SearchNode plays positions out under high or low
 * policies to rate moves.
 */
package app.game.draw;

import app.play.ai.Strategy;
import math.LayoutUtils;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Has no instance state of its own. The constructor only builds the shared deck and starts a new
 * game in the static fields, so creating a second instance resets any game in progress, scores
 * included.
 */
public class Bridge {
    /**
     * Per seat and suit, a card that playCard records while that seat still holds an unbroken nil
     * (bid 0, no tricks taken). resetRound starts every entry at rank 15, one above the ace.
     */
    public static Card[][] nilLimits;
    /**
     * Per seat and suit, a card that playCard records for the seat whose partner still holds an
     * unbroken nil. Every entry starts at rank 1, one below the two.
     */
    public static Card[][] partnerNilLimits;
    /**
     * Per seat and suit, a card that playCard records when Strategy.shouldTrack holds for that
     * seat. guessHandsWithBids keeps unseen cards ranked under it away from the seat unless every
     * rank in between is already played. Entries start at rank 1, so no card is kept away before
     * something is recorded.
     */
    public static Card[][] bidLimits;
    /**
     * Per seat, the cards it gave its partner in passCards, or null when it passed nothing.
     * resetRound and resetPlay clear every entry to null.
     */
    public static Card[][] passedCards;
    /**
     * Per seat. -1 means the seat has not bid yet. 0 is a nil bid, which updateScores scores for
     * that seat alone.
     */
    public static int[] bids;
    /**
     * Per seat. True marks a zero bid as blind, which changes the nil bonus or penalty from
     * nonVulnBonus to vulnBonus.
     */
    public static boolean[] blindNil;
    /**
     * Per seat, the tricks won this round. playCard adds one to the winner on every fourth card.
     */
    public static int[] tricksTaken;
    /**
     * Per team: index 0 for seats 0 and 2, index 1 for seats 1 and 3, as every use of seat % 2
     * assumes.
     */
    public static int[] scores;
    /**
     * Per team, the overtricks carried below ten. updateScores turns each full ten into a
     * 100-point loss.
     */
    public static int[] bags;
    /**
     * Shared by every random choice in this class. shuffleDeck may replace it with a fresh
     * instance.
     */
    public static Random random;
    public static int partScoreBonus;
    public static int gameBonus;
    public static long rubberBonus;
    public static int scoreLimit;
    public static int gameScoreLimit;
    public static long slamBonus;
    /**
     * The 52 cards. The constructor puts each card at suit * 13 + rank - 2, and shuffles then
     * reorder them in place. dealHands gives seat n the block of thirteen that starts at n * 13.
     */
    public static Card[] deck;
    /**
     * Number of cards each passing seat gives its partner. passCards reads each passed array for
     * this many entries, and its choice logic handles the values 1 and 2.
     */
    public static int passCount;
    /**
     * hands[seat][suit] is sorted by ascending rank in its live part, the first
     * cardCounts[seat][suit] slots. Slot 0 is the lowest card and the last live slot is the
     * highest. Slots past the count keep cards that were removed.
     */
    public static Card[][][] hands;
    /**
     * cardCounts[seat][suit] is how many live cards hands[seat][suit] holds. A seat's hand size is
     * the sum over its four suits.
     */
    public static int[][] cardCounts;
    /**
     * playedCards[suit] lists every card of that suit played this round, kept sorted ascending,
     * with playedCounts[suit] live entries.
     */
    public static Card[][] playedCards;
    public static int[] playedCounts;
    /**
     * canHoldSuit[seat][suit] turns false once the seat fails to follow that suit when it is led.
     * The guess methods deal that suit only to seats still marked true.
     */
    public static boolean[][] canHoldSuit;
    /**
     * Indexed by seat and never cleared between tricks. Only the seats from leadSeat up to the one
     * before currentSeat hold cards of the trick in progress.
     */
    public static Card[] trickCards;
    /**
     * Position inside the current trick. 0 means the next card leads; 1 to 3 count the cards
     * already on the table.
     */
    public static int playIndex;
    /**
     * Seat that led the current trick. The winner of each trick becomes the next leader.
     */
    public static int leadSeat;
    /**
     * Suit of the card that led the current trick. It is set only when playIndex is 0, so between
     * tricks it still names the last led suit.
     */
    public static int leadSuit;
    /**
     * Seat to play next. A reset sets it to -1, so a caller must set it before the first card is
     * played.
     */
    public static int currentSeat;
    /**
     * Becomes true when any spade is played. Until then a leader may not lead a spade unless
     * spades are all it holds.
     */
    public static boolean spadesBroken;
    /**
     * Margin that SearchNode.evaluate adds to the score gap, away from zero, when a play-out ends
     * the game.
     */
    public static int lowLimit;
    /**
     * A team that reaches this score ends the game in isGameOver.
     */
    public static int highLimit;
    /**
     * A team that falls to this score ends the game in isGameOver.
     */
    public static int lowBound;
    /**
     * Points won for a plain nil that is kept, and lost for one that is broken.
     */
    public static int nonVulnBonus;
    /**
     * Points won or lost for a blind nil.
     */
    public static int vulnBonus;
    /**
     * Deficit at which isFarBehind reports a team as far behind; makeBid can then bid blind nil.
     */
    public static int minDiff;
    /**
     * Points that evaluate deducts for each unit of a total's last digit while the game is still
     * undecided.
     */
    public static int penaltyUnit;
    /**
     * Filled by the guess methods. It holds the current seat's real hand plus a random deal of the
     * unseen cards to the other seats, in the same [seat][suit] layout as hands.
     */
    public static Card[][][] guessedHands;
    /**
     * Live counts for guessedHands. A guess is redone until each seat's total matches its real
     * hand size.
     */
    public static int[][] guessedCounts;

    static {
        random = new Random();
        partScoreBonus = 100;
        gameBonus = 70;
        rubberBonus = 300L;
        scoreLimit = 1000;
        gameScoreLimit = 700;
        slamBonus = 400L;
        deck = new Card[52];
        passCount = 1;
        // Array.newInstance with two lengths allocates only the first two levels, so each
        // hands[seat][suit] row stays null until dealHands fills it.
        hands = (Card[][][]) Array.newInstance(Card[].class, 4, 4);
        cardCounts = (int[][]) Array.newInstance(int.class, 4, 4);
        // One row per suit, with room for all 13 ranks.
        playedCards = (Card[][]) Array.newInstance(Card.class, 4, 13);
        playedCounts = new int[4];
        // Every entry starts false. resetRound, which the constructor reaches through initAll,
        // sets every entry to true.
        canHoldSuit = (boolean[][]) Array.newInstance(boolean.class, 4, 4);
        trickCards = new Card[4];
        playIndex = 0;
        // -1 marks that no trick has been led yet.
        leadSeat = -1;
        leadSuit = -1;
        currentSeat = -1;
        spadesBroken = false;
        lowLimit = 15;
        highLimit = 500;
        lowBound = -200;
        nonVulnBonus = 100;
        vulnBonus = 200;
        minDiff = 100;
        penaltyUnit = 7;
        guessedHands = (Card[][][]) Array.newInstance(Card[].class, 4, 4);
        guessedCounts = (int[][]) Array.newInstance(int.class, 4, 4);
    }

    /**
     * Builds each card once in deck order, then starts a fresh game and deals.
     */
    public Bridge() {
        int suit = 0;
        while (suit <= 3) {
            int rank = 2;
            while (rank <= 14) {
                // The index suit * 13 + rank - 2 puts the two of suit 0 at 0 and the ace of suit 3
                // at 51. For example, suit 2 rank 14 lands at 26 + 14 - 2 = 38.
                deck[(suit * 13 + rank) - 2] = new Card(suit, rank);

                rank++;
            }
            suit++;
        }
        // initAll already shuffles and deals through resetRound. The next two calls shuffle again
        // and overwrite that deal, and hands and cardCounts stay in step.
        initAll();
        shuffleDeck(false);
        dealHands();
    }

    /**
     * Converts four rows of card hands into int codes through encodeHands. A null input gives
     * null, and left must have at least four rows.
     */
    public static int[][][] encodeAll(Card[][][] left) {
        if (null == left) return null;
        int[][][] right = new int[4][][];
        int i = 0;
        while (i < 4) {
            right[i] = Bridge.encodeHands(left[i]);

            i++;
        }
        return right;
    }

    /**
     * Counts the legal cards for currentSeat under the same rules as playableCards. playRandom
     * draws a uniform index below this count and passes it to locatePlayable.
     */
    public static int playableCount() {
        if (playIndex == 0) {
            int count = handSize(currentSeat);
            // A leader may not lead spades before they are broken unless spades are all it holds.
            // For example, three clubs and two unbroken spades give 5 - 2 = 3 legal leads.
            if (!spadesBroken && count != cardCounts[currentSeat][3]) {
                count -= cardCounts[currentSeat][3];
            }
            return count;
        }
        // When following, the seat must play the led suit if it can; otherwise any card is legal.
        if (cardCounts[currentSeat][leadSuit] != 0) {
            return cardCounts[currentSeat][leadSuit];
        }
        return handSize(currentSeat);
    }

    /**
     * Returns the legal cards for currentSeat grouped by suit 0 to 3 and ascending inside each
     * suit, which is the same order locatePlayable indexes.
     */
    public static List<Card> playableCards() {
        ArrayList<Card> list = new ArrayList<>();
        if (playIndex == 0) {
            int count = handSize(currentSeat);
            // Spades are left out of a lead only while they are unbroken, and only when the seat
            // holds some other suit.
            if (!spadesBroken && count != cardCounts[currentSeat][3]) {
                for (int suit = 0; suit < 3; suit++) {
                    for (int idx = 0; idx < cardCounts[currentSeat][suit]; idx++) {
                        list.add(hands[currentSeat][suit][idx]);
                    }
                }
            } else {
                for (int suit = 0; suit < 4; suit++) {
                    for (int idx = 0; idx < cardCounts[currentSeat][suit]; idx++) {
                        list.add(hands[currentSeat][suit][idx]);
                    }
                }
            }
        } else {
            if (cardCounts[currentSeat][leadSuit] != 0) {
                for (int idx = 0; idx < cardCounts[currentSeat][leadSuit]; idx++) {
                    list.add(hands[currentSeat][leadSuit][idx]);
                }
                return list;
            }
            for (int suit = 0; suit < 4; suit++) {
                for (int idx = 0; idx < cardCounts[currentSeat][suit]; idx++) {
                    list.add(hands[currentSeat][suit][idx]);
                }
            }
        }
        return list;
    }

    public static int handSize(int seat) {
        int total = 0;
        for (int suit = 0; suit < 4; suit++) {
            total += cardCounts[seat][suit];
        }
        return total;
    }

    /**
     * Same sum as handSize, but over any counts table, such as the guessed or dealt counts.
     */
    public static int countCards(int[][] counts, int seat) {
        int total = 0;
        for (int suit = 0; suit < 4; suit++) {
            total += counts[seat][suit];
        }
        return total;
    }

    /**
     * Scores the finished round into scores and bags for both teams. SearchNode.evaluate applies
     * the same rules to its play-outs.
     */
    public static void updateScores() {
        // Team t is seats t and t + 2, so mate is always the partner seat.
        for (int team = 0; team < 2; team++) {
            scoring: {
                // When neither seat of the team bid zero, the bids and tricks are pooled. Bids of
                // 4 and 3 with 5 and 4 tricks give 9 against 7: +72 and 2 bags. Only 6 tricks
                // would give -70.
                if (bids[team] != 0) {
                    int mate = team + 2;
                    if (bids[mate] != 0) {
                        int teamBid = bids[team] + bids[mate];
                        int teamTricks = tricksTaken[team] + tricksTaken[mate];
                        if (teamTricks >= teamBid) {
                            int overtricks = teamTricks - teamBid;
                            bags[team] += overtricks;
                            scores[team] += teamBid * 10 + overtricks;
                            break scoring;
                        }
                        // A missed pooled bid loses ten points per trick bid and adds no bags.
                        scores[team] -= teamBid * 10;
                        break scoring;
                    }
                }
                // at least one nil bid: every seat of the team is scored on its own
                int[] seats = {team, team + 2};
                for (int n = 0; n < 2; n++) {
                    int seat = seats[n];
                    // A nil seat kept at zero tricks earns its bonus. A broken nil loses the
                    // bonus, but each trick it took still adds one point and one bag.
                    if (bids[seat] == 0) {
                        if (tricksTaken[seat] == 0) {
                            scores[team] += blindNil[seat] ? vulnBonus : nonVulnBonus;
                        } else {
                            scores[team] -= blindNil[seat] ? vulnBonus : nonVulnBonus;
                            int taken = tricksTaken[seat];
                            bags[team] += taken;
                            scores[team] += taken;
                        }
                    } else if (tricksTaken[seat] >= bids[seat]) {
                        int overtricks = tricksTaken[seat] - bids[seat];
                        bags[team] += overtricks;
                        scores[team] += bids[seat] * 10 + overtricks;
                    } else {
                        // A missed individual bid loses ten points per trick bid.
                        scores[team] -= bids[seat] * 10;
                    }
                }
            }
            // Every ten bags cost 100 points. For example, 8 bags plus 3 new ones make 11, which
            // leaves 1 bag and a 100-point loss.
            while (bags[team] >= 10) {
                bags[team] -= 10;
                scores[team] -= 100;
            }
        }
    }

    /** Maps an index into the playable cards to {suit, index in that suit}. */
    public static int[] locatePlayable(int index) {
        int suit;
        // The index points straight into the led suit only while following with cards of that
        // suit. Otherwise it runs across all the suits in order.
        if (playIndex != 0) {
            suit = leadSuit;
        } else {
            suit = -1;
        }
        // With counts 3, 2, 4 and 4 and index 6, the first 5 cards are skipped, giving suit 2,
        // index 1. When leading with spades unbroken, playableCount stays below the total of the
        // first three suits, so suit 3 is never reached.
        if (suit == -1 || cardCounts[currentSeat][suit] == 0) {
            int[] counts = cardCounts[currentSeat];
            if (index < counts[0]) {
                suit = 0;
            } else if (index < counts[0] + counts[1]) {
                index -= counts[0];
                suit = 1;
            } else if (index < counts[0] + counts[1] + counts[2]) {
                index = index - counts[0] - counts[1];
                suit = 2;
            } else {
                index = index - counts[0] - counts[1] - counts[2];
                suit = 3;
            }
        }
        return new int[]{suit, index};
    }

    /**
     * Plays a fixed card for currentSeat without any search and returns that card. Leading, it
     * plays the highest card of the lowest-numbered suit held. Void in the led suit, it plays the
     * lowest card of the highest-numbered suit held, spades first. Otherwise it plays the lowest
     * card of the led suit.
     */
    public static Card playFirstCard() {
        // The seat is saved first because playCard moves currentSeat on to the next player.
        int seat = currentSeat;
        if (playIndex == 0) {
            for (int suit = 0; suit < 4; suit++) {
                if (cardCounts[currentSeat][suit] > 0) {
                    playCard(suit, cardCounts[currentSeat][suit] - 1);
                    break;
                }
            }
        } else if (cardCounts[seat][leadSuit] <= 0) {
            for (int suit = 3; suit >= 0; suit--) {
                if (cardCounts[currentSeat][suit] > 0) {
                    playCard(suit, 0);
                    break;
                }
            }
        } else {
            playCard(leadSuit, 0);
        }
        return trickCards[seat];
    }

    /**
     * Returns 1, -1 or 0 as the seat's team is ahead of, behind, or level with the other team.
     */
    public static int compareScores(int seat) {
        int team = seat % 2;
        int other = (seat + 1) % 2;
        if (scores[team] > scores[other]) {
            return 1;
        }
        if (scores[team] < scores[other]) {
            return -1;
        }
        return 0;
    }

    /**
     * Finds the card's slot among the live cards of its suit, matching suit and rank, or returns
     * -1 when the seat does not hold it. play relies on the card being held.
     */
    public static int indexInHand(int seat, Card card) {
        for (int idx = 0; idx < cardCounts[seat][card.suit]; idx++) {
            if (hands[seat][card.suit][idx].sameAs(card)) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Moves passed cards to partners in two phases. First each seat's cards are chosen and taken
     * out of its hand; then every passed set is appended to the partner's hand, and copyHands
     * finally re-sorts all hands. A non-null chosen[seat] gives that seat's cards directly. A null
     * entry lets the code choose, but only when the seat or its partner bid blind nil.
     */
    public static void passCards(Card[][] chosen) {
        for (int seat = 0; seat < 4; seat++) {
            choose: {
                if (chosen[seat] != null) {
                    passedCards[seat] = chosen[seat];
                } else {
                    // Skips the seat, leaving passedCards[seat] as it is, unless the seat or its
                    // partner bid blind nil, meaning bid 0 with blindNil set.
                    if (bids[seat] != 0 || !blindNil[seat]) {
                        int mate = (seat + 2) % 4;
                        if (bids[mate] != 0 || !blindNil[mate]) {
                            break choose;
                        }
                    }
                    Card[] cards;
                    pick: {
                        // The nil bidder gives away high cards. With one card to pass, it gives
                        // the highest card of the suit Strategy.chooseNilPassSuit names. left,
                        // partner and right are the seats one, two and three places after it in
                        // turn order.
                        if (bids[seat] == 0) {
                            int left = (seat + 1) % 4;
                            int partner = (seat + 2) % 4;
                            int right = (seat + 3) % 4;
                            if (passCount == 1) {
                                int suit = Strategy.chooseNilPassSuit(cardCounts, hands, seat, left, partner, right);
                                cards = new Card[]{hands[seat][suit][cardCounts[seat][suit] - 1]};
                            } else {
                                // With two cards to pass, the first is still that highest card.
                                // counts then holds the seat's counts with that card removed, for
                                // choosing the second.
                                int suit = Strategy.chooseNilPassSuit(cardCounts, hands, seat, left, partner, right);
                                Card first = hands[seat][suit][cardCounts[seat][suit] - 1];
                                // Only the passing seat's row is filled; the other rows stay zero.
                                int[][] counts = (int[][]) Array.newInstance(int.class, 4, 4);
                                for (int s = 0; s < 4; s++) {
                                    counts[seat][s] = cardCounts[seat][s];
                                }
                                counts[seat][suit]--;
                                int second;
                                decide: {
                                    // On the reduced counts, spades supply the second card when
                                    // the seat keeps more than four spades, the ace of spades on
                                    // top, or the king and queen as its top two spades. In that
                                    // case the second card is the highest spade left after the
                                    // first.
                                    if (counts[seat][3] <= 4
                                            && (counts[seat][3] <= 0 || hands[seat][3][counts[seat][3] - 1].rank != 14)
                                            && (counts[seat][3] <= 1 || hands[seat][3][counts[seat][3] - 1].rank != 13
                                            || hands[seat][3][counts[seat][3] - 2].rank != 12)) {
                                        // A singleton ace in a side suit ends the choice at once,
                                        // with second left on that suit.
                                        for (second = 0; second < 3; second++) {
                                            if (counts[seat][second] == 1 && hands[seat][second][counts[seat][second] - 1].rank == 14) {
                                                break decide;
                                            }
                                        }
                                        // estimated tricks per suit over a few simulated deals
                                        int[] expected = new int[4];
                                        // Each of the three rounds deals the other ranks of the
                                        // suit round robin to the other three seats, starting from
                                        // a different seat each time. It then adds the likely
                                        // count from estimateTricks for the passing seat, so
                                        // expected sums three estimates.
                                        for (int round = 0; round < 3; round++) {
                                            for (int s = 0; s < 4; s++) {
                                                if (counts[seat][s] == 0) {
                                                    expected[s] = 0;
                                                } else {
                                                    int[][] simCounts = (int[][]) Array.newInstance(int.class, 4, 4);
                                                    // Five slots per seat are enough. At most twelve
                                                    // other ranks go round robin to three seats, which
                                                    // is four each, and the partner may also receive the
                                                    // first card.
                                                    Card[][][] simHands = (Card[][][]) Array.newInstance(Card.class, 4, 4, 5);
                                                    simCounts[seat][s] = counts[seat][s];
                                                    simHands[seat][s] = new Card[simCounts[seat][s]];
                                                    for (int idx = 0; idx < simCounts[seat][s]; idx++) {
                                                        simHands[seat][s][idx] = hands[seat][s][idx];
                                                    }
                                                    // The first card goes to the partner, which is where
                                                    // passCards will send it.
                                                    if (s == first.suit) {
                                                        simCounts[partner][s]++;
                                                        simHands[partner][s][0] = first;
                                                    }
                                                    // Round 0 starts the deal at left, round 1 at the
                                                    // partner and round 2 at right. The target skips the
                                                    // passing seat.
                                                    int target = (left + round) % 4;
                                                    for (int rank = 2; rank <= 14; rank++) {
                                                        Card card = new Card(s, rank);
                                                        if (!card.sameAs(first) && !containsRank(simHands[seat][s], simCounts[seat][s], card)) {
                                                            simHands[target][s][simCounts[target][s]++] = card;
                                                            target++;
                                                            target %= 4;
                                                            if (target == seat) {
                                                                target++;
                                                                target %= 4;
                                                            }
                                                        }
                                                    }
                                                    // Only the partner's row needs sorting, because the
                                                    // first card sits in slot 0 ahead of ranks that were
                                                    // dealt in ascending order.
                                                    Arrays.sort(simHands[partner][s], 0, simCounts[partner][s], Card.comparator);
                                                    expected[s] += SearchNode.estimateTricks(simCounts, simHands, null, 0, s, seat, left, partner, right)[0];
                                                }
                                            }
                                        }
                                        // second starts at the highest-numbered suit still held,
                                        // which is spades when any remain.
                                        for (second = 3; counts[seat][second] == 0; second--) {}
                                        // When any suit shows expected tricks, each lower suit is
                                        // compared with the current choice, and it replaces that
                                        // choice only under the tests below.
                                        if (expected[0] != 0 || expected[1] != 0 || expected[2] != 0 || expected[3] != 0) {
                                            for (int s = second - 1; s >= 0; s--) {
                                                if (counts[seat][s] > 0) {
                                                    // Spades stay the choice unless one of two cases
                                                    // holds. Either spades show no tricks, fewer than
                                                    // four spades remain, and the side suit shows some;
                                                    // or spades show under 3 while the side suit shows
                                                    // more than 5, or more than 1.49 per card.
                                                    if (second == 3) {
                                                        if ((expected[3] != 0 || counts[seat][3] >= 4 || expected[s] <= 0) && (expected[3]
                                                                >= 3 || expected[s] <= 5
                                                                && !((float) expected[s] / counts[seat][s] > 1.49F))) {
                                                            continue;
                                                        }
                                                    } else if ((float) expected[s] / counts[seat][s]
                                                            > (float) expected[second] / counts[seat][second] - 0.0001F && (float) expected[s]
                                                            / counts[seat][s] < (float) expected[second] / counts[seat][second] + 0.0001F) {
                                                        int sumThis = 0;
                                                        for (int idx = 0; idx < counts[seat][s]; idx++) {
                                                            sumThis += hands[seat][s][idx].rank;
                                                        }
                                                        int sumBest = 0;
                                                        for (int idx = 0; idx < counts[seat][second]; idx++) {
                                                            sumBest += hands[seat][second][idx].rank;
                                                        }
                                                        if (!((float) sumThis / counts[seat][s] > (float) sumBest / counts[seat][second])) {
                                                            continue;
                                                        }
                                                    } else if (!((float) expected[s] / counts[seat][s]
                                                            > (float) expected[second] / counts[seat][second])) {
                                                        continue;
                                                    }
                                                    second = s;
                                                }
                                            }
                                        } else if (counts[seat][3] <= 0) {
                                            for (int s = second - 1; s >= 0; s--) {
                                                if (counts[seat][s] > 0) {
                                                    int sumThis = 0;
                                                    for (int idx = 0; idx < counts[seat][s]; idx++) {
                                                        sumThis += hands[seat][s][idx].rank;
                                                    }
                                                    int sumBest = 0;
                                                    for (int idx = 0; idx < counts[seat][second]; idx++) {
                                                        sumBest += hands[seat][second][idx].rank;
                                                    }
                                                    if ((float) sumThis / counts[seat][s] > (float) sumBest / counts[seat][second]) {
                                                        second = s;
                                                    }
                                                }
                                            }
                                        } else {
                                            second = 3;
                                        }
                                    } else {
                                        second = 3;
                                    }
                                }
                                // cardCounts still counts the first card. So when both cards come
                                // from one suit, the second is the next highest, at count - 2.
                                cards = new Card[]{first, suit == second
                                        ? hands[seat][second][cardCounts[seat][second] - 2]
                                        : hands[seat][second][cardCounts[seat][second] - 1]};
                            }
                        } else {
                            // The partner of a blind nil gives away low cards: the lowest spade
                            // when the hand is all spades, otherwise the lowest card of the suit
                            // Strategy.choosePassSuit names.
                            if (passCount == 1) {
                                if (cardCounts[seat][3] == 13) {
                                    cards = new Card[]{hands[seat][3][0]};
                                } else {
                                    int suit = Strategy.choosePassSuit(null, cardCounts, hands, seat);
                                    cards = new Card[]{hands[seat][suit][0]};
                                }
                            } else if (cardCounts[seat][3] == 13) {
                                cards = new Card[]{hands[seat][3][0], hands[seat][3][1]};
                            } else if (cardCounts[seat][3] == 12) {
                                for (int s = 0; s < 3; s++) {
                                    if (cardCounts[seat][s] > 0) {
                                        cards = new Card[]{hands[seat][s][0], hands[seat][3][0]};
                                        break pick;
                                    }
                                }
                                cards = null;
                            } else {
                                // The first card is the lowest of the chosen suit. A copy of the
                                // hand without that card lets choosePassSuit pick the suit of the
                                // second card.
                                int suit = Strategy.choosePassSuit(null, cardCounts, hands, seat);
                                Card first = hands[seat][suit][0];
                                int[][] counts = (int[][]) Array.newInstance(int.class, 4, 4);
                                Card[][][] rest = (Card[][][]) Array.newInstance(Card[].class, 4, 4);
                                for (int s = 0; s < 4; s++) {
                                    counts[seat][s] = cardCounts[seat][s];
                                    rest[seat][s] = new Card[counts[seat][s]];
                                    for (int idx = 0; idx < counts[seat][s]; idx++) {
                                        rest[seat][s][idx] = hands[seat][s][idx];
                                    }
                                }
                                counts[seat][suit]--;
                                if (counts[seat][suit] > 0) {
                                    // The removed card sat in slot 0, so the last live card fills
                                    // that slot and the sort restores order. For example, ranks 3,
                                    // 7, 11 minus the 3 become 11, 7 and then 7, 11.
                                    rest[seat][suit][0] = rest[seat][suit][counts[seat][suit]];
                                }
                                Arrays.sort(rest[seat][suit], 0, counts[seat][suit], Card.comparator);
                                int secondSuit = Strategy.choosePassSuit(first, counts, rest, seat);
                                // When both cards come from one suit, the second is the next
                                // lowest, slot 1 of the unchanged hand.
                                cards = new Card[]{first, suit == secondSuit ? hands[seat][secondSuit][1] : hands[seat][secondSuit][0]};
                            }
                        }
                    }
                    passedCards[seat] = cards;
                }
            }
            // Each passed card is swapped to the end of its suit and dropped from the count. That
            // suit stays unsorted until copyHands runs.
            if (passedCards[seat] != null) {
                for (Card card : passedCards[seat]) {
                    int idx = indexInHand(seat, card);
                    swap(hands[seat][card.suit], idx, --cardCounts[seat][card.suit]);
                }
            }
        }
        // Runs only after every seat has given up its cards, so each new hand copies just the
        // cards its owner kept.
        for (int seat = 0; seat < 4; seat++) {
            int partner = (seat + 2) % 4;
            if (passedCards[seat] != null) {
                // Sizes each suit of the partner's new hand for its kept cards plus the incoming
                // ones.
                int[] counts = new int[4];
                for (int suit = 0; suit < 4; suit++) {
                    counts[suit] = cardCounts[partner][suit];
                }
                for (int n = 0; n < passCount; n++) {
                    counts[passedCards[seat][n].suit]++;
                }
                Card[][] newHand = new Card[4][];
                for (int suit = 0; suit < 4; suit++) {
                    newHand[suit] = new Card[counts[suit]];
                    for (int idx = 0; idx < cardCounts[partner][suit]; idx++) {
                        newHand[suit][idx] = hands[partner][suit][idx];
                    }
                }
                for (int n = 0; n < passCount; n++) {
                    Card card = passedCards[seat][n];
                    // Incoming cards go after the kept ones, and the partner's counts grow to
                    // include them.
                    newHand[card.suit][cardCounts[partner][card.suit]++] = card;
                }
                hands[partner] = newHand;
            }
        }
        // Rebuilds every hand from fresh Card copies, trimmed and sorted, which restores the
        // ascending order that other code relies on. passedCards still refers to the old objects,
        // so lookups against it compare suit and rank.
        hands = SearchNode.copyHands(hands, cardCounts);
    }

    /**
     * Plays one card for currentSeat, through either Strategy.botPlay or playRandom depending on
     * level.
     */
    public static void botPlay(int level) {
        if (level == 1) {
            // Level 1 always uses Strategy.botPlay while the seat's own nil is unbroken. Otherwise
            // it uses it on 3 of the 10 values of random.nextInt(10) and plays at random the rest
            // of the time. random is not drawn when the nil test already holds.
            if (bids[currentSeat] == 0 && tricksTaken[currentSeat] == 0 || random.nextInt(10) < 3) {
                Strategy.botPlay(3, currentSeat, cardCounts, hands, playedCounts, playedCards, trickCards, leadSuit, playIndex,
                        leadSeat, spadesBroken, bids, blindNil, tricksTaken, scores);
            } else {
                playRandom();
            }
        } else if (level == 2) {
            // Level 2 works the same way, with 6 of 10.
            if (bids[currentSeat] == 0 && tricksTaken[currentSeat] == 0 || random.nextInt(10) < 6) {
                Strategy.botPlay(3, currentSeat, cardCounts, hands, playedCounts, playedCards, trickCards, leadSuit, playIndex,
                        leadSeat, spadesBroken, bids, blindNil, tricksTaken, scores);
            } else {
                playRandom();
            }
        } else {
            // Any other level always uses Strategy.botPlay.
            Strategy.botPlay(3, currentSeat, cardCounts, hands, playedCounts, playedCards, trickCards, leadSuit, playIndex,
                    leadSeat, spadesBroken, bids, blindNil, tricksTaken, scores);
        }
    }

    /**
     * Plays hands[currentSeat][suit][index], where index is the card's slot among the live cards
     * of that suit. It records what the play shows about nil and tracked seats, then updates the
     * played lists, the trick and the hand. Finally it either moves the turn on or, on the fourth
     * card, awards the trick. No legality check is made here, so the caller must pass a legal
     * play.
     */
    public static void playCard(int suit, int index) {
        int winner = 0;
        boolean anyNil = false;
        // Limit tracking for nil seats applies while any seat still has an unbroken nil; otherwise
        // bidLimits may be tracked instead.
        for (int seat = 0; seat < 4; seat++) {
            if (bids[seat] == 0 && tricksTaken[seat] == 0) {
                anyNil = true;
                break;
            }
        }
        if (anyNil) {
            // Only following cards from a seat with an unbroken nil are recorded.
            if (bids[currentSeat] == 0 && tricksTaken[currentSeat] == 0 && playIndex > 0) {
                int lead = leadSuit;
                if (suit == lead) {
                    // Walks the seats that already played this trick, from leadSeat up to the seat
                    // before currentSeat.
                    for (int seat = leadSeat; seat != currentSeat; seat++, seat %= 4) {
                        // Records the card when an earlier card of this trick is a spade on a
                        // non-spade lead, or a led-suit card that allHigherPlayed shows no
                        // unplayed rank can beat.
                        if (trickCards[seat] != null && (trickCards[seat].suit == 3 && leadSuit != 3
                                || trickCards[seat].suit == leadSuit && allHigherPlayed(trickCards[seat]))) {
                            nilLimits[currentSeat][suit] = hands[currentSeat][suit][index];
                            break;
                        }
                    }
                } else if (suit != 3) {
                    nilLimits[currentSeat][lead] = new Card(lead, 1);
                    nilLimits[currentSeat][suit] = hands[currentSeat][suit][index];
                }
            }
            int seatNow = currentSeat;
            // The same recording happens, into partnerNilLimits for the current seat, when the
            // current seat's partner has an unbroken nil.
            if (bids[(seatNow + 2) % 4] == 0 && tricksTaken[(seatNow + 2) % 4] == 0 && playIndex > 0) {
                int lead = leadSuit;
                if (suit == lead) {
                    for (int seat = leadSeat; seat != currentSeat; seat++, seat %= 4) {
                        if (trickCards[seat] != null && (trickCards[seat].suit == 3 && leadSuit != 3
                                || trickCards[seat].suit == leadSuit && allHigherPlayed(trickCards[seat]))) {
                            partnerNilLimits[currentSeat][suit] = hands[currentSeat][suit][index];
                            break;
                        }
                    }
                } else if (suit != 3) {
                    partnerNilLimits[seatNow][lead] = new Card(lead, 1);
                    partnerNilLimits[currentSeat][suit] = hands[currentSeat][suit][index];
                }
            }
        } else if (Strategy.shouldTrack(currentSeat, bids, tricksTaken)) {
            if (suit == leadSuit) {
                for (int seat = leadSeat; seat != currentSeat; seat++, seat %= 4) {
                    if (trickCards[seat] != null && (trickCards[seat].suit == 3 && leadSuit != 3
                            || trickCards[seat].suit == leadSuit && allHigherPlayed(trickCards[seat]))) {
                        bidLimits[currentSeat][suit] = hands[currentSeat][suit][index];
                        break;
                    }
                }
            } else if (suit != 3) {
                bidLimits[currentSeat][suit] = hands[currentSeat][suit][index];
            }
        }
        // leadSuit must be set before the void check and the trick valuation below, which both
        // read it.
        if (playIndex == 0) {
            leadSuit = suit;
        }
        // The card is added before the hand changes because it is read from its hand slot. The
        // sort keeps each suit's played list ascending for allHigherPlayed and the other rank
        // lookups.
        playedCards[suit][playedCounts[suit]++] = hands[currentSeat][suit][index];
        Arrays.sort(playedCards[suit], 0, playedCounts[suit], Card.comparator);
        trickCards[currentSeat] = hands[currentSeat][suit][index];
        // Swapping with the last live card and shrinking the count removes the card, and the sort
        // repairs the order. For example, ranks 2, 5, 9, 13 after playing slot 1 become 2, 13, 9
        // and then 2, 9, 13.
        swap(hands[currentSeat][suit], index, --cardCounts[currentSeat][suit]);
        Arrays.sort(hands[currentSeat][suit], 0, cardCounts[currentSeat][suit], Card.comparator);
        int next = (playIndex + 1) % 4;
        playIndex = next;
        if (suit == 3) {
            spadesBroken = true;
        }
        // next is 1 only right after a lead. Any later card outside the led suit proves the seat
        // is void in that suit, which the guess methods use.
        if (next != 1) {
            int lead = leadSuit;
            if (suit != lead) {
                canHoldSuit[currentSeat][lead] = false;
            }
        }
        // On the fourth card the trick is valued: the led suit by rank, spades by rank plus 14,
        // other suits 0. With hearts led, a king scores 13 while a spade two scores 16 and wins.
        if (next == 0) {
            // spades count above every card of the led suit
            int[] values = new int[4];
            for (int seat = 0; seat < 4; seat++) {
                if (trickCards[seat].suit == leadSuit) {
                    values[seat] = trickCards[seat].rank;
                } else if (trickCards[seat].suit == 3) {
                    values[seat] = trickCards[seat].rank + 14;
                }
            }
            // Starting from seat 0 with a strict comparison is enough, because only cards worth 0
            // can tie.
            for (int seat = 1; seat < 4; seat++) {
                if (values[seat] > values[winner]) {
                    winner = seat;
                }
            }
            // The winner leads next; playIndex is already back to 0.
            leadSeat = winner;
            currentSeat = winner;
            tricksTaken[winner]++;
        } else {
            currentSeat = (currentSeat + 1) % 4;
        }
    }

    /**
     * Plays a card given by suit and rank, looking up its slot in the current seat's hand.
     */
    public static void play(Card card) {
        playCard(card.suit, indexInHand(currentSeat, card));
    }

    /**
     * Picks uniformly among the legal cards. playableCount and locatePlayable follow the same
     * ordering.
     */
    public static void playRandom() {
        int[] pick = locatePlayable(random.nextInt(playableCount()));
        playCard(pick[0], pick[1]);
    }

    /**
     * Starts a new round: clears passing, redeals, and resets the trick, bids, tricks and all
     * recorded limits. Scores and bags carry over.
     */
    public static void resetRound() {
        passedCards = new Card[4][];
        // Fresh hand and count arrays must exist before dealHands writes into them.
        hands = (Card[][][]) Array.newInstance(Card[].class, 4, 4);
        cardCounts = (int[][]) Array.newInstance(int.class, 4, 4);
        shuffleDeck(false);
        dealHands();
        playedCards = (Card[][]) Array.newInstance(Card.class, 4, 13);
        playedCounts = new int[4];
        for (int seat = 0; seat < canHoldSuit.length; seat++) {
            for (int suit = 0; suit < canHoldSuit[seat].length; suit++) {
                canHoldSuit[seat][suit] = true;
            }
        }
        trickCards = new Card[4];
        playIndex = 0;
        leadSeat = -1;
        leadSuit = -1;
        currentSeat = -1;
        spadesBroken = false;
        // -1 for every seat means no bid yet; makeBid reads -1 as a partner who has not bid.
        bids = new int[]{-1, -1, -1, -1};
        blindNil = new boolean[4];
        tricksTaken = new int[4];
        nilLimits = new Card[4][];
        for (int seat = 0; seat < 4; seat++) {
            // Nil limits start at rank 15 and the other two tables at rank 1, outside the real
            // ranks 2 to 14.
            nilLimits[seat] = new Card[]{new Card(0, 15), new Card(1, 15), new Card(2, 15), new Card(3, 15)};
        }
        partnerNilLimits = new Card[4][];
        for (int seat = 0; seat < 4; seat++) {
            partnerNilLimits[seat] = new Card[]{new Card(0, 1), new Card(1, 1), new Card(2, 1), new Card(3, 1)};
        }
        bidLimits = new Card[4][];
        for (int seat = 0; seat < 4; seat++) {
            bidLimits[seat] = new Card[]{new Card(0, 1), new Card(1, 1), new Card(2, 1), new Card(3, 1)};
        }
    }

    /**
     * Starts a whole new game: a fresh round, plus team scores and bags set to zero.
     */
    public static void initAll() {
        resetRound();
        scores = new int[2];
        bags = new int[2];
    }

    /**
     * Resets everything resetRound does except the deal, so the current hands and cardCounts stay
     * as they are.
     */
    public static void resetPlay() {
        passedCards = new Card[4][];
        playedCards = (Card[][]) Array.newInstance(Card.class, 4, 13);
        playedCounts = new int[4];
        for (int seat = 0; seat < canHoldSuit.length; seat++) {
            for (int suit = 0; suit < canHoldSuit[seat].length; suit++) {
                canHoldSuit[seat][suit] = true;
            }
        }
        trickCards = new Card[4];
        playIndex = 0;
        leadSeat = -1;
        leadSuit = -1;
        currentSeat = -1;
        spadesBroken = false;
        bids = new int[]{-1, -1, -1, -1};
        blindNil = new boolean[4];
        tricksTaken = new int[4];
        nilLimits = new Card[4][];
        for (int seat = 0; seat < 4; seat++) {
            nilLimits[seat] = new Card[]{new Card(0, 15), new Card(1, 15), new Card(2, 15), new Card(3, 15)};
        }
        partnerNilLimits = new Card[4][];
        for (int seat = 0; seat < 4; seat++) {
            partnerNilLimits[seat] = new Card[]{new Card(0, 1), new Card(1, 1), new Card(2, 1), new Card(3, 1)};
        }
        bidLimits = new Card[4][];
        for (int seat = 0; seat < 4; seat++) {
            bidLimits[seat] = new Card[]{new Card(0, 1), new Card(1, 1), new Card(2, 1), new Card(3, 1)};
        }
    }

    /**
     * Sets bids[seat] from Strategy.estimateBid, then adjusts it against the partner's bid, the
     * table total and Strategy.compareOutcome. Trial values are written into the shared bids array
     * during testing and are restored before each return, so only the seat's own final bid
     * remains.
     */
    public static void makeBid(int level, int seat) {
        int left = (seat + 1) % 4;
        int partner = (seat + 2) % 4;
        int right = (seat + 3) % 4;
        boolean behind = isFarBehind(seat);
        boolean twoMoreOk = false;
        // A team trailing by minDiff or more goes blind nil when the partner already bid more than
        // 3 with one card passed, or more than 1 with two.
        if (behind) {
            if (passCount == 1 && bids[partner] > 3 || passCount == 2 && bids[partner] > 1) {
                bids[seat] = 0;
                blindNil[seat] = true;
                return;
            }
        }
        bids[seat] = Strategy.estimateBid(level, seat, bids[partner], cardCounts, hands);
        // A seat whose partner has not bid keeps its estimate, trimmed by one when it is above 5.
        if (bids[partner] == -1) {
            if (bids[seat] > 5) {
                bids[seat]--;
            }
            return;
        }
        // Beside a partner's nil, a bid above 3 drops by one. Otherwise a team total above 8 drops
        // a bid above 1 by one.
        if (bids[partner] == 0 && bids[seat] > 3) {
            bids[seat]--;
        } else if (bids[seat] + bids[partner] > 8 && bids[seat] > 1) {
            bids[seat]--;
        }
        // The team total is held to 12. For example, partner 5 with an estimate of 9 gives 12 - 5
        // = 7. Partner 12 gives 1, and partner 13 or more gives 0.
        if (bids[seat] + bids[partner] >= 13) {
            if (bids[partner] <= 11) {
                bids[seat] = 12 - bids[partner];
            } else if (bids[partner] == 12) {
                bids[seat] = 1;
            } else {
                bids[seat] = 0;
            }
        }
        // Once left has bid, the bids of all four seats are summed and compared with the 13
        // tricks.
        if (bids[left] >= 0) {
            int total = bids[0] + bids[1] + bids[2] + bids[3];
            // More than 13 bid at the table cuts a bid above 2 by two, and a bid of 2 by one.
            if (total > 13) {
                if (bids[seat] > 2) {
                    bids[seat] -= 2;
                } else if (bids[seat] == 2) {
                    bids[seat]--;
                }
            } else {
                // compareOutcome is asked about the bids as they stand. A result of 1 leads to
                // tests of one bid higher or lower; a result of -1 leads to tests of lower bids.
                int outcome = Strategy.compareOutcome(seat, 0, bids, blindNil, scores, bags);
                if (outcome == 1) {
                    // A nil, with fewer than 11 bid in total, is weighed against bidding 1 when
                    // the hand holds a likely winner.
                    if (bids[seat] == 0 && total < 11) {
                        boolean hasWinner;
                        check: {
                            // A likely winner is four or more spades, or in some suit an ace on
                            // top, a king on top of two to four cards, or a queen on top of
                            // exactly three.
                            if (cardCounts[seat][3] <= 3) {
                                int suit = 0;
                                while (true) {
                                    if (suit >= 4) {
                                        hasWinner = false;
                                        break check;
                                    }
                                    int count = cardCounts[seat][suit];
                                    if (count > 0 && hands[seat][suit][count - 1].rank == 14
                                            || count > 1 && count < 5 && hands[seat][suit][count - 1].rank == 13) {
                                        break;
                                    }
                                    if (count == 3 && hands[seat][suit][count - 1].rank == 12) {
                                        break;
                                    }
                                    suit++;
                                }
                            }
                            hasWinner = true;
                        }
                        if (hasWinner) {
                            int[] trial = new int[4];
                            trial[0] = bids[0];
                            trial[1] = bids[1];
                            trial[2] = bids[2];
                            trial[3] = bids[3];
                            trial[seat]++;
                            // The raised bid is kept only when compareOutcome returns 1 with both
                            // 1 and 0 as its second argument. Either way, the decision ends here.
                            int withExtra = Strategy.compareOutcome(seat, 1, trial, blindNil, scores, bags);
                            int withoutExtra = Strategy.compareOutcome(seat, 0, trial, blindNil, scores, bags);
                            if (withExtra == 1 && withoutExtra == 1) {
                                bids[seat]++;
                            }
                            return;
                        }
                    }
                    // One bid lower is kept under the same double test.
                    if (bids[seat] > 1) {
                        int[] trial = {bids[0], bids[1], bids[2], bids[3]};
                        trial[seat]--;
                        int withExtra = Strategy.compareOutcome(seat, 1, trial, blindNil, scores, bags);
                        int withoutExtra = Strategy.compareOutcome(seat, 0, trial, blindNil, scores, bags);
                        if (withExtra == 1 && withoutExtra == 1) {
                            bids[seat]--;
                        }
                    }
                } else if (outcome == -1) {
                    // After -1, one less is taken when compareOutcome on it returns 1 or 0.
                    // Failing that, two less is tried, and then three less; success at either of
                    // those lowers the bid by two. For example, a bid of 5 that fails at 4 and 3
                    // but returns 0 at 2 ends at 3.
                    if (bids[seat] > 1) {
                        int[] trial = {bids[0], bids[1], bids[2], bids[3]};
                        trial[seat]--;
                        int oneLess = Strategy.compareOutcome(seat, 0, trial, blindNil, scores, bags);
                        if (oneLess != 1 && oneLess != 0) {
                            if (bids[seat] > 2) {
                                trial[seat]--;
                                int twoLess = Strategy.compareOutcome(seat, 0, trial, blindNil, scores, bags);
                                if (twoLess != 1 && twoLess != 0) {
                                    if (bids[seat] > 3) {
                                        trial[seat]--;
                                        int threeLess = Strategy.compareOutcome(seat, 0, trial, blindNil, scores, bags);
                                        if (threeLess == 1 || threeLess == 0) {
                                            bids[seat] -= 2;
                                        }
                                    }
                                } else {
                                    bids[seat] -= 2;
                                }
                            }
                        } else {
                            bids[seat]--;
                        }
                    }
                }
            }
        } else if (bids[partner] >= 0) {
            // Bids of 0 or 1 are never lowered here.
            if (bids[seat] <= 1) {
                return;
            }
            // With left counted as 0, a total of 13 or more lowers the bid by one at once.
            bids[left] = 0;
            int total = bids[0] + bids[1] + bids[2] + bids[3];
            if (total >= 13) {
                bids[seat]--;
                bids[left] = -1;
                return;
            }
            // The second argument is the tricks left over. For example, with the seat at 4,
            // partner 3, right 2 and left 0, the total is 9, so 4 is passed now and 5 after the
            // bid drops to 3.
            int current = Strategy.compareOutcome(seat, 13 - total, bids, blindNil, scores, bags);
            bids[seat]--;
            int lowered = Strategy.compareOutcome(seat, 14 - total, bids, blindNil, scores, bags);
            bids[seat]++;
            bids[left] = -1;
            // The bid stays when it rates 1 as it is and the lower bid does not.
            if (current == 1 && lowered != 1) {
                return;
            }
            // Next, left is set to take all the remaining tricks, first with the current bid and
            // then with one less. With one less, the left bid is also tried one lower, and two
            // lower when the other three bids total at most 10.
            bids[left] = 13 - bids[partner] - bids[right] - bids[seat];
            int fullLeft = Strategy.compareOutcome(seat, 0, bids, blindNil, scores, bags);
            bids[seat]--;
            bids[left] = 13 - bids[partner] - bids[right] - bids[seat];
            int fullLeftLowered = Strategy.compareOutcome(seat, 0, bids, blindNil, scores, bags);
            bids[left] = 12 - bids[partner] - bids[right] - bids[seat];
            int oneSpare = Strategy.compareOutcome(seat, 1, bids, blindNil, scores, bags);
            boolean roomForTwo = bids[partner] + bids[right] + bids[seat] <= 10;
            if (roomForTwo) {
                bids[left] = 11 - bids[partner] - bids[right] - bids[seat];
                if (Strategy.compareOutcome(seat, 2, bids, blindNil, scores, bags) == 1) {
                    twoMoreOk = true;
                }
            }
            bids[seat]++;
            bids[left] = -1;
            // The bid drops by one only when every one of these left-filled trials returns 1.
            if (fullLeft == 1 && fullLeftLowered == 1 && oneSpare == 1 && (!roomForTwo || twoMoreOk)) {
                bids[seat]--;
            }
        }
    }

    /**
     * When quick is false, 8 of 10 draws give a full shuffle: a fresh Random, then shuffleCards
     * three times over the whole deck. Otherwise a single pass runs with the current Random.
     */
    public static void shuffleDeck(boolean quick) {
        if (!quick && random.nextInt(10) < 8) {
            Card[] cards = deck;
            random = new Random();
            for (int n = 0; n < 3; n++) {
                shuffleCards(cards, 0, 51);
            }
        } else {
            shuffleCards(deck, 0, 51);
        }
    }

    /**
     * Walks pos from to down to 1, since every call here passes from = 0, and swaps each position
     * with one drawn anywhere in from..to.
     */
    public static void shuffleInts(int[] values, int from, int to) {
        int pos;
        int range = pos = to - from;
        for (; pos > from; pos--) {
            int other = random.nextInt(range + 1) + from;
            if (other != pos) {
                int temp = values[pos];
                values[pos] = values[other];
                values[other] = temp;
            }
        }
    }

    /**
     * Same walk as shuffleInts, over cards. shuffleDeck always passes the full range 0 to 51.
     */
    public static void shuffleCards(Card[] cards, int from, int to) {
        int pos;
        int range = pos = to - from;
        for (; pos > from; pos--) {
            int other = random.nextInt(range + 1) + from;
            if (other != pos) {
                Card temp = cards[pos];
                cards[pos] = cards[other];
                cards[other] = temp;
            }
        }
    }

    /**
     * Ends the game as soon as either team reaches highLimit or falls to lowBound; these are 500
     * and -200 unless changed.
     */
    public static boolean isGameOver() {
        boolean over = false;
        for (int team = 0; team < 2; team++) {
            if (scores[team] >= highLimit || scores[team] <= lowBound) {
                over = true;
                break;
            }
        }
        return over;
    }

    /** Whether the current seat holds the top card of every suit it still has. */
    public static boolean hasAllWinners() {
        // If the seat holds spades, it fails when any other seat holds more spades, or has a top
        // spade above the seat's lowest spade.
        if (cardCounts[currentSeat][3] > 0) {
            int seat = currentSeat + 1;
            while (true) {
                seat %= 4;
                if (seat == currentSeat) {
                    break;
                }
                if (cardCounts[seat][3] > cardCounts[currentSeat][3]) {
                    return false;
                }
                if (cardCounts[seat][3] > 0) {
                    if (hands[seat][3][cardCounts[seat][3] - 1].rank > hands[currentSeat][3][0].rank) {
                        return false;
                    }
                }
                seat++;
            }
        } else {
            int seat = currentSeat + 1;
            while (true) {
                seat %= 4;
                if (seat == currentSeat) {
                    break;
                }
                if (cardCounts[seat][3] > 0) {
                    return false;
                }
                seat++;
            }
        }
        // For each side suit the seat holds, two cases make the answer false. One is another seat
        // that holds fewer of that suit and any spade; the other is another seat whose top card of
        // the suit is above the seat's lowest.
        for (int suit = 0; suit < 3; suit++) {
            int seat = currentSeat;
            if (cardCounts[seat][suit] > 0) {
                while (true) {
                    seat++;
                    seat %= 4;
                    if (seat == currentSeat) {
                        break;
                    }
                    if (cardCounts[seat][suit] < cardCounts[currentSeat][suit] && cardCounts[seat][3] > 0) {
                        return false;
                    }
                    if (cardCounts[seat][suit] <= 0) {
                        continue;
                    }
                    if (hands[seat][suit][cardCounts[seat][suit] - 1].rank > hands[currentSeat][suit][0].rank) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when the seat holds no card of suits 0 to 2, which includes an empty hand.
     */
    public static boolean hasOnlySpades(int[][] counts, int seat) {
        for (int suit = 0; suit < 3; suit++) {
            if (counts[seat][suit] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the card is among those currentSeat passed to its partner. Suit and rank are
     * compared because hands hold copies of the passed cards.
     */
    public static boolean wasPassed(Card card) {
        if (passedCards[currentSeat] != null) {
            for (int n = 0; n < passCount; n++) {
                if (card.sameAs(passedCards[currentSeat][n])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether every rank strictly between the two cards of the suit has already been played. */
    public static boolean allBetweenPlayed(Card card, Card other) {
        int suit = card.suit;
        int rank = card.rank;
        int otherRank = other.rank;
        // Works with the two cards in either order, and neither card's own rank is checked. For
        // example, cards 9 and 5 check ranks 6, 7 and 8, and adjacent ranks return true. A limit
        // card of rank 1 checks every rank from 2 up to the other card's rank minus one.
        if (rank > otherRank) {
            for (int r = otherRank + 1; r < card.rank; r++) {
                Card[] played = playedCards[suit];
                int count = playedCounts[suit];
                if (suit == 0) {
                    LayoutUtils.concat("DIAMONDS-", r);
                } else if (suit == 1) {
                    LayoutUtils.concat("CLUBS-", r);
                } else if (suit == 2) {
                    LayoutUtils.concat("HEARTS-", r);
                } else if (suit == 3) {
                    LayoutUtils.concat("SPADES-", r);
                }
                // Linear search of the suit's played list for rank r.
                boolean found = false;
                for (int idx = 0; idx < count; idx++) {
                    if (r == played[idx].rank) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
        for (int r = rank + 1; r < other.rank; r++) {
            Card[] played = playedCards[suit];
            int count = playedCounts[suit];
            if (suit == 0) {
                LayoutUtils.concat("DIAMONDS-", r);
            } else if (suit == 1) {
                LayoutUtils.concat("CLUBS-", r);
            } else if (suit == 2) {
                LayoutUtils.concat("HEARTS-", r);
            } else if (suit == 3) {
                LayoutUtils.concat("SPADES-", r);
            }
            boolean found = false;
            for (int idx = 0; idx < count; idx++) {
                if (r == played[idx].rank) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every rank above the card in its suit is already in playedCards: always for an
     * ace, and for a queen once both the king and the ace are played. playCard adds each card to
     * playedCards as it is played, so cards of the current trick count.
     */
    public static boolean allHigherPlayed(Card card) {
        int suit = card.suit;
        for (int r = card.rank + 1; r <= 14; r++) {
            Card[] played = playedCards[suit];
            int count = playedCounts[suit];
            if (suit == 0) {
                LayoutUtils.concat("DIAMONDS-", r);
            } else if (suit == 1) {
                LayoutUtils.concat("CLUBS-", r);
            } else if (suit == 2) {
                LayoutUtils.concat("HEARTS-", r);
            } else if (suit == 3) {
                LayoutUtils.concat("SPADES-", r);
            }
            boolean found = false;
            for (int idx = 0; idx < count; idx++) {
                if (r == played[idx].rank) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares rank only. Every caller passes one suit's array together with a card of that suit,
     * so rank alone identifies the card.
     */
    public static boolean containsRank(Card[] cards, int count, Card card) {
        for (int idx = 0; idx < count; idx++) {
            if (card.rank == cards[idx].rank) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the other team leads the seat's team by at least minDiff points, which is 100
     * unless changed.
     */
    public static boolean isFarBehind(int seat) {
        return scores[(seat + 1) % 2] - scores[seat % 2] >= minDiff;
    }

    /**
     * Gives seat n the thirteen cards deck[n * 13] to deck[n * 13 + 12]; for example, seat 2 gets
     * deck[26] to deck[38]. A first pass sizes each suit and a second pass fills it.
     */
    public static void dealHands() {
        for (int seat = 0; seat < 4; seat++) {
            Card[][] hand = new Card[4][];
            int[] counts = new int[4];
            for (int n = 0; n < 13; n++) {
                counts[deck[seat * 13 + n].suit]++;
            }
            for (int suit = 0; suit < 4; suit++) {
                hand[suit] = new Card[counts[suit]];
                cardCounts[seat][suit] = counts[suit];
            }
            int[] filled = new int[4];
            for (int n = 0; n < 13; n++) {
                Card card = deck[seat * 13 + n];
                hand[card.suit][filled[card.suit]] = card;
                filled[card.suit]++;
            }
            hands[seat] = hand;
        }
        // copyHands sorts every suit, because the deal fills them in deck order.
        hands = SearchNode.copyHands(hands, cardCounts);
    }

    public static void swap(Card[] cards, int first, int second) {
        Card temp = cards[first];
        cards[first] = cards[second];
        cards[second] = temp;
    }

    /** Deals the unseen cards to the other seats, following which suits each seat may still hold. */
    public static void guessHands() {
        boolean anyNil = false;
        for (int seat = 0; seat < 4; seat++) {
            if (bids[seat] == 0 && tricksTaken[seat] == 0) {
                anyNil = true;
                break;
            }
        }
        // The plain guess runs whenever a nil is unbroken, and otherwise on 3 of 10 draws; the
        // remaining draws go to guessHandsWithBids.
        if (anyNil || random.nextInt(10) >= 7) {
            // A quick shuffle randomizes the order in which unseen cards are collected from the
            // deck, and so the deal.
            shuffleDeck(true);
            int partner = (currentSeat + 2) % 4;
            boolean knowsPassed = passedCards[currentSeat] != null;
            Card[][] unseen = (Card[][]) Array.newInstance(Card.class, 4, 13);
            int[] unseenCounts = new int[4];
            for (int suit = 0; suit < 4; suit++) {
                guessedCounts[currentSeat][suit] = cardCounts[currentSeat][suit];
                guessedHands[currentSeat][suit] = new Card[cardCounts[currentSeat][suit]];
                for (int idx = 0; idx < cardCounts[currentSeat][suit]; idx++) {
                    guessedHands[currentSeat][suit][idx] = hands[currentSeat][suit][idx];
                }
            }
            // Unseen cards are those not in the current seat's hand, not played, and not among the
            // cards it passed; the passed cards are placed with the partner below.
            for (int n = 0; n < 52; n++) {
                Card card = deck[n];
                if (!containsRank(hands[currentSeat][card.suit], cardCounts[currentSeat][card.suit], card)) {
                    if (!containsRank(playedCards[card.suit], playedCounts[card.suit], card) && (!knowsPassed || !wasPassed(card))) {
                        unseen[card.suit][unseenCounts[card.suit]++] = card;
                    }
                }
            }
            // holders[suit] counts the other seats still allowed that suit. The suit order is
            // shuffled four times, so suits with equal counts come in random order before the
            // sort.
            int[] holders = new int[4];
            for (int seat = 0; seat < 4; seat++) {
                for (int suit = 0; suit < 4; suit++) {
                    if (seat != currentSeat && canHoldSuit[seat][suit]) {
                        holders[suit]++;
                    }
                }
            }
            int[] order = {0, 1, 2, 3};
            shuffleInts(order, 0, 3);
            shuffleInts(order, 0, 3);
            shuffleInts(order, 0, 3);
            shuffleInts(order, 0, 3);
            // suits with fewer possible holders are dealt first
            for (int a = 0; a < 4; a++) {
                for (int b = a + 1; b < 4; b++) {
                    if (holders[order[b]] < holders[order[a]]) {
                        int temp = order[b];
                        order[b] = order[a];
                        order[a] = temp;
                    }
                }
            }
            // needed holds each other seat's real hand size, which its guessed hand must reach.
            int[] needed = new int[4];
            for (int n = 1; n < 4; n++) {
                int seat = (currentSeat + n) % 4;
                needed[seat] = handSize(seat);
            }
            // dealt has room for 13 cards of each suit per seat, enough for any suit.
            Card[][][] dealt = (Card[][][]) Array.newInstance(Card.class, 4, 4, 13);
            int[][] dealtCounts = (int[][]) Array.newInstance(int.class, 4, 4);
            // Cards the current seat passed that are still unplayed must be with the partner, so
            // they are dealt there first.
            if (knowsPassed) {
                for (int n = 0; n < passCount; n++) {
                    Card card = passedCards[currentSeat][n];
                    if (!containsRank(playedCards[card.suit], playedCounts[card.suit], card)) {
                        dealt[partner][card.suit][dealtCounts[partner][card.suit]++] = card;
                    }
                }
            }
            for (int n = 0; n < 4; n++) {
                int suit = order[n];
                int first = (currentSeat + 1) % 4;
                int second = (currentSeat + 2) % 4;
                int third = (currentSeat + 3) % 4;
                int holderCount = (canHoldSuit[first][suit] ? 1 : 0) + (canHoldSuit[second][suit] ? 1 : 0)
                        + (canHoldSuit[third][suit] ? 1 : 0);
                // When no other seat may hold the suit, none of its unseen cards are dealt.
                if (holderCount != 0) {
                    // A single allowed seat takes every unseen card of the suit.
                    if (holderCount == 1) {
                        if (!canHoldSuit[first][suit]) {
                            if (canHoldSuit[second][suit]) {
                                first = second;
                            } else {
                                first = third;
                            }
                        }
                        for (int idx = 0; idx < unseenCounts[suit]; idx++) {
                            dealt[first][suit][dealtCounts[first][suit]++] = unseen[suit][idx];
                        }
                    } else if (holderCount == 2) {
                        if (!canHoldSuit[first][suit]) {
                            first = second;
                            second = third;
                        } else if (!canHoldSuit[second][suit]) {
                            second = third;
                        }
                        for (int idx = 0; idx < unseenCounts[suit]; idx++) {
                            int target;
                            if (countCards(dealtCounts, first) == needed[first]) {
                                target = second;
                            } else if (countCards(dealtCounts, second) == needed[second]) {
                                target = first;
                            } else {
                                target = random.nextInt(2) == 0 ? first : second;
                            }
                            dealt[target][suit][dealtCounts[target][suit]++] = unseen[suit][idx];
                        }
                    } else {
                        for (int idx = 0; idx < unseenCounts[suit]; idx++) {
                            int target;
                            if (countCards(dealtCounts, first) == needed[first]) {
                                if (countCards(dealtCounts, second) == needed[second]) {
                                    target = third;
                                } else if (countCards(dealtCounts, third) == needed[third]) {
                                    target = second;
                                } else {
                                    target = random.nextInt(2) == 0 ? second : third;
                                }
                            } else if (countCards(dealtCounts, second) == needed[second]) {
                                if (countCards(dealtCounts, first) == needed[first]) {
                                    target = third;
                                } else if (countCards(dealtCounts, third) == needed[third]) {
                                    target = first;
                                } else {
                                    target = random.nextInt(2) == 0 ? first : third;
                                }
                            } else if (countCards(dealtCounts, third) == needed[third]) {
                                if (countCards(dealtCounts, first) == needed[first]) {
                                    target = second;
                                } else if (countCards(dealtCounts, second) == needed[second]) {
                                    target = first;
                                } else {
                                    target = random.nextInt(2) == 0 ? first : second;
                                }
                            } else {
                                int pick = random.nextInt(3);
                                if (pick == 0) {
                                    target = first;
                                } else if (pick == 1) {
                                    target = second;
                                } else {
                                    target = third;
                                }
                            }
                            dealt[target][suit][dealtCounts[target][suit]++] = unseen[suit][idx];
                        }
                    }
                }
            }
            // Builds each other seat's guessed hand trimmed to its dealt counts. guessedCounts
            // takes the dealt counts, with the current seat's real counts on its own row.
            for (int n = 1; n < 4; n++) {
                int seat = (currentSeat + n) % 4;
                Card[][] hand = new Card[4][];
                for (int suit = 0; suit < 4; suit++) {
                    hand[suit] = new Card[dealtCounts[seat][suit]];
                    for (int idx = 0; idx < dealtCounts[seat][suit]; idx++) {
                        hand[suit][idx] = dealt[seat][suit][idx];
                    }
                }
                guessedHands[seat] = hand;
                for (int a = 0; a < 4; a++) {
                    for (int b = 0; b < 4; b++) {
                        guessedCounts[a][b] = dealtCounts[a][b];
                    }
                }
                for (int suit = 0; suit < 4; suit++) {
                    guessedCounts[currentSeat][suit] = cardCounts[currentSeat][suit];
                }
            }
            // If any seat's guessed total differs from its real hand size, the whole guess starts
            // again.
            for (int seat = 0; seat < 4; seat++) {
                if (countCards(guessedCounts, seat) != handSize(seat)) {
                    guessHands();
                    return;
                }
            }
            return;
        }
        guessHandsWithBids();
    }

    /**
     * Guesses the other three hands from one seat's view alone. Every card not in that seat's
     * hand, whether played or not, is dealt at random to the other seats, with each taking at most
     * 13. Voids and passes are not considered.
     */
    public static void guessHandsFor(int seat) {
        int offset = 1;
        shuffleDeck(true);
        Card[][] unseen = (Card[][]) Array.newInstance(Card.class, 4, 13);
        int[] unseenCounts = new int[4];
        int check = 0;
        for (int suit = 0; suit < 4; suit++) {
            guessedCounts[seat][suit] = cardCounts[seat][suit];
            guessedHands[seat][suit] = new Card[cardCounts[seat][suit]];
            for (int idx = 0; idx < cardCounts[seat][suit]; idx++) {
                guessedHands[seat][suit][idx] = hands[seat][suit][idx];
            }
        }
        for (int n = 0; n < 52; n++) {
            Card card = deck[n];
            if (!containsRank(hands[seat][card.suit], cardCounts[seat][card.suit], card)) {
                unseen[card.suit][unseenCounts[card.suit]++] = card;
            }
        }
        Card[][][] dealt = (Card[][][]) Array.newInstance(Card.class, 4, 4, 13);
        int[][] dealtCounts = (int[][]) Array.newInstance(int.class, 4, 4);
        for (int suit = 0; suit < 4; suit++) {
            int left = (seat + 1) % 4;
            int partner = (seat + 2) % 4;
            int right = (seat + 3) % 4;
            for (int idx = 0; idx < unseenCounts[suit]; idx++) {
                int target;
                // A full seat is skipped, and the card goes at random to one of the seats with
                // room.
                if (countCards(dealtCounts, left) == 13) {
                    if (countCards(dealtCounts, partner) == 13) {
                        target = right;
                    } else if (countCards(dealtCounts, right) == 13) {
                        target = partner;
                    } else {
                        target = random.nextInt(2) == 0 ? partner : right;
                    }
                } else if (countCards(dealtCounts, partner) == 13) {
                    if (countCards(dealtCounts, left) == 13) {
                        target = right;
                    } else if (countCards(dealtCounts, right) == 13) {
                        target = left;
                    } else {
                        target = random.nextInt(2) == 0 ? left : right;
                    }
                } else if (countCards(dealtCounts, right) == 13) {
                    if (countCards(dealtCounts, left) == 13) {
                        target = partner;
                    } else if (countCards(dealtCounts, partner) == 13) {
                        target = left;
                    } else {
                        target = random.nextInt(2) == 0 ? left : partner;
                    }
                } else {
                    int pick = random.nextInt(3);
                    if (pick == 0) {
                        target = left;
                    } else if (pick == 1) {
                        target = partner;
                    } else {
                        target = right;
                    }
                }
                dealt[target][suit][dealtCounts[target][suit]++] = unseen[suit][idx];
            }
        }
        for (; offset < 4; offset++) {
            int other = (seat + offset) % 4;
            Card[][] hand = new Card[4][];
            for (int suit = 0; suit < 4; suit++) {
                hand[suit] = new Card[dealtCounts[other][suit]];
                for (int idx = 0; idx < dealtCounts[other][suit]; idx++) {
                    hand[suit][idx] = dealt[other][suit][idx];
                }
            }
            guessedHands[other] = hand;
            for (int a = 0; a < 4; a++) {
                for (int b = 0; b < 4; b++) {
                    guessedCounts[a][b] = dealtCounts[a][b];
                }
            }
            for (int suit = 0; suit < 4; suit++) {
                guessedCounts[seat][suit] = cardCounts[seat][suit];
            }
        }
        // The deal is redone while any seat's guessed total differs from its real hand size.
        for (; check < 4; check++) {
            if (countCards(guessedCounts, check) != handSize(check)) {
                guessHandsFor(seat);
                break;
            }
        }
    }

    /** Like guessHands, but keeps low cards away from seats whose earlier plays show they could not hold them. */
    public static void guessHandsWithBids() {
        for (int seat = 0; seat < 4 && (bids[seat] != 0 || tricksTaken[seat] != 0); seat++) {}
        // The dealing follows guessHands step by step; only the random choices below differ.
        shuffleDeck(true);
        int partner = (currentSeat + 2) % 4;
        boolean knowsPassed = passedCards[currentSeat] != null;
        Card[][] unseen = (Card[][]) Array.newInstance(Card.class, 4, 13);
        int[] unseenCounts = new int[4];
        for (int suit = 0; suit < 4; suit++) {
            guessedCounts[currentSeat][suit] = cardCounts[currentSeat][suit];
            guessedHands[currentSeat][suit] = new Card[cardCounts[currentSeat][suit]];
            for (int idx = 0; idx < cardCounts[currentSeat][suit]; idx++) {
                guessedHands[currentSeat][suit][idx] = hands[currentSeat][suit][idx];
            }
        }
        for (int n = 0; n < 52; n++) {
            Card card = deck[n];
            if (!containsRank(hands[currentSeat][card.suit], cardCounts[currentSeat][card.suit], card)) {
                if (!containsRank(playedCards[card.suit], playedCounts[card.suit], card) && (!knowsPassed || !wasPassed(card))) {
                    unseen[card.suit][unseenCounts[card.suit]++] = card;
                }
            }
        }
        int[] holders = new int[4];
        for (int seat = 0; seat < 4; seat++) {
            for (int suit = 0; suit < 4; suit++) {
                if (seat != currentSeat && canHoldSuit[seat][suit]) {
                    holders[suit]++;
                }
            }
        }
        int[] order = {0, 1, 2, 3};
        shuffleInts(order, 0, 3);
        shuffleInts(order, 0, 3);
        shuffleInts(order, 0, 3);
        shuffleInts(order, 0, 3);
        for (int a = 0; a < 4; a++) {
            for (int b = a + 1; b < 4; b++) {
                if (holders[order[b]] < holders[order[a]]) {
                    int temp = order[b];
                    order[b] = order[a];
                    order[a] = temp;
                }
            }
        }
        int[] needed = new int[4];
        for (int n = 1; n < 4; n++) {
            int seat = (currentSeat + n) % 4;
            needed[seat] = handSize(seat);
        }
        Card[][][] dealt = (Card[][][]) Array.newInstance(Card.class, 4, 4, 13);
        int[][] dealtCounts = (int[][]) Array.newInstance(int.class, 4, 4);
        if (knowsPassed) {
            for (int n = 0; n < passCount; n++) {
                Card card = passedCards[currentSeat][n];
                if (!containsRank(playedCards[card.suit], playedCounts[card.suit], card)) {
                    dealt[partner][card.suit][dealtCounts[partner][card.suit]++] = card;
                }
            }
        }
        // tracked marks the other seats for which Strategy.shouldTrack holds; only their bidLimits
        // steer the deal.
        boolean[] tracked = new boolean[4];
        int other = currentSeat + 1;
        while (true) {
            other %= 4;
            if (other == currentSeat) {
                break;
            }
            tracked[other] = Strategy.shouldTrack(other, bids, tricksTaken);
            other++;
        }
        for (int n = 0; n < 4; n++) {
            int suit = order[n];
            int seatNow = currentSeat;
            int holderCount = (canHoldSuit[(seatNow + 1) % 4][suit] ? 1 : 0) + (canHoldSuit[(seatNow + 2) % 4][suit] ? 1 : 0)
                    + (canHoldSuit[(seatNow + 3) % 4][suit] ? 1 : 0);
            if (holderCount != 0) {
                if (holderCount == 1) {
                    int only;
                    if (canHoldSuit[(seatNow + 1) % 4][suit]) {
                        only = (seatNow + 1) % 4;
                    } else if (canHoldSuit[(seatNow + 2) % 4][suit]) {
                        only = (seatNow + 2) % 4;
                    } else {
                        only = (seatNow + 3) % 4;
                    }
                    for (int idx = 0; idx < unseenCounts[suit]; idx++) {
                        dealt[only][suit][dealtCounts[only][suit]++] = unseen[suit][idx];
                    }
                } else if (holderCount == 2) {
                    int first;
                    int second;
                    if (!canHoldSuit[(seatNow + 1) % 4][suit]) {
                        first = (seatNow + 2) % 4;
                        second = (seatNow + 3) % 4;
                    } else if (!canHoldSuit[(seatNow + 2) % 4][suit]) {
                        first = (seatNow + 1) % 4;
                        second = (seatNow + 3) % 4;
                    } else {
                        first = (seatNow + 1) % 4;
                        second = (seatNow + 2) % 4;
                    }
                    for (int idx = 0; idx < unseenCounts[suit]; idx++) {
                        Card card = unseen[suit][idx];
                        int target;
                        if (countCards(dealtCounts, first) == needed[first]) {
                            target = second;
                        } else if (countCards(dealtCounts, second) == needed[second]) {
                            target = first;
                        } else {
                            // A random pick that lands on a tracked seat moves to the other seat
                            // when the card ranks under that seat's bidLimits card and some rank
                            // in between is unplayed. For example, with a limit of 9, an unseen 5
                            // moves away unless 6, 7 and 8 are all played.
                            target = random.nextInt(2) == 0 ? first : second;
                            if (tracked[target]) {
                                if (card.rank < bidLimits[target][suit].rank && !allBetweenPlayed(card, bidLimits[target][suit])) {
                                    target = target == first ? second : first;
                                }
                            }
                        }
                        dealt[target][suit][dealtCounts[target][suit]++] = card;
                    }
                } else {
                    int first = (seatNow + 1) % 4;
                    int second = (seatNow + 2) % 4;
                    int third = (seatNow + 3) % 4;
                    for (int idx = 0; idx < unseenCounts[suit]; idx++) {
                        Card card = unseen[suit][idx];
                        int target;
                        if (countCards(dealtCounts, first) == needed[first]) {
                            if (countCards(dealtCounts, second) == needed[second]) {
                                target = third;
                            } else if (countCards(dealtCounts, third) == needed[third]) {
                                target = second;
                            } else {
                                target = random.nextInt(2) == 0 ? second : third;
                                if (tracked[target]) {
                                    if (card.rank < bidLimits[target][suit].rank && !allBetweenPlayed(card, bidLimits[target][suit])) {
                                        target = target == second ? third : second;
                                    }
                                }
                            }
                        } else if (countCards(dealtCounts, second) == needed[second]) {
                            if (countCards(dealtCounts, first) == needed[first]) {
                                target = third;
                            } else if (countCards(dealtCounts, third) == needed[third]) {
                                target = first;
                            } else {
                                target = random.nextInt(2) == 0 ? first : third;
                                if (tracked[target]) {
                                    if (card.rank < bidLimits[target][suit].rank && !allBetweenPlayed(card, bidLimits[target][suit])) {
                                        target = target == first ? third : first;
                                    }
                                }
                            }
                        } else if (countCards(dealtCounts, third) == needed[third]) {
                            if (countCards(dealtCounts, first) == needed[first]) {
                                target = second;
                            } else if (countCards(dealtCounts, second) == needed[second]) {
                                target = first;
                            } else {
                                target = random.nextInt(2) == 0 ? first : second;
                                if (tracked[target]) {
                                    if (card.rank < bidLimits[target][suit].rank && !allBetweenPlayed(card, bidLimits[target][suit])) {
                                        target = target == first ? second : first;
                                    }
                                }
                            }
                        } else {
                            int pick = random.nextInt(3);
                            if (pick == 0) {
                                target = first;
                            } else if (pick == 1) {
                                target = second;
                            } else {
                                target = third;
                            }
                            // With three seats open, a rejected card tries a random other seat. If
                            // that seat is tracked and rejects it too, the card goes to the
                            // remaining seat regardless.
                            if (tracked[target]) {
                                if (card.rank < bidLimits[target][suit].rank && !allBetweenPlayed(card, bidLimits[target][suit])) {
                                    int alternative;
                                    if (target != first) {
                                        if (target == second) {
                                            alternative = random.nextInt(2) != 0 ? third : first;
                                        } else {
                                            alternative = random.nextInt(2) != 0 ? second : first;
                                        }
                                    } else {
                                        alternative = random.nextInt(2) == 0 ? second : third;
                                    }
                                    if (tracked[alternative]) {
                                        if (card.rank < bidLimits[alternative][suit].rank
                                                && !allBetweenPlayed(card, bidLimits[alternative][suit])) {
                                            if (target != first && alternative != first) {
                                                target = first;
                                            } else if (target != second && alternative != second) {
                                                target = second;
                                            } else {
                                                target = third;
                                            }
                                        } else {
                                            target = alternative;
                                        }
                                    } else {
                                        target = alternative;
                                    }
                                }
                            }
                        }
                        dealt[target][suit][dealtCounts[target][suit]++] = card;
                    }
                }
            }
        }
        for (int n = 1; n < 4; n++) {
            int seat = (currentSeat + n) % 4;
            Card[][] hand = new Card[4][];
            for (int suit = 0; suit < 4; suit++) {
                hand[suit] = new Card[dealtCounts[seat][suit]];
                for (int idx = 0; idx < dealtCounts[seat][suit]; idx++) {
                    hand[suit][idx] = dealt[seat][suit][idx];
                }
            }
            guessedHands[seat] = hand;
            for (int a = 0; a < 4; a++) {
                for (int b = 0; b < 4; b++) {
                    guessedCounts[a][b] = dealtCounts[a][b];
                }
            }
            for (int suit = 0; suit < 4; suit++) {
                guessedCounts[currentSeat][suit] = cardCounts[currentSeat][suit];
            }
        }
        // A mismatch in any seat's total falls back to guessHands, which may in turn choose either
        // method.
        for (int seat = 0; seat < 4; seat++) {
            if (countCards(guessedCounts, seat) != handSize(seat)) {
                guessHands();
                break;
            }
        }
    }

    /** Reverses encodeCard; -1 stands for no card. */
    public static Card decodeCard(int code) {
        if (code == -1) {
            return null;
        }
        // For example, 196620 is 3 << 16 plus 12, the queen of suit 3.
        return new Card(code >> 16, code & 0xffff);
    }

    /**
     * Decodes element by element, turning -1 entries into null cards; a null input gives null.
     */
    public static Card[] decodeCards(int[] codes) {
        if (codes == null) {
            return null;
        }
        int length = codes.length;
        Card[] cards = new Card[length];
        for (int i = 0; i < length; i++) {
            cards[i] = decodeCard(codes[i]);
        }
        return cards;
    }

    /**
     * Decodes exactly four rows, so codes must have at least four.
     */
    public static Card[][] decodeHands(int[][] codes) {
        if (codes == null) {
            return null;
        }
        Card[][] cards = new Card[4][];
        for (int i = 0; i < 4; i++) {
            cards[i] = decodeCards(codes[i]);
        }
        return cards;
    }

    /**
     * Decodes four hands of four rows each; a null input gives null.
     */
    public static Card[][][] decodeAll(int[][][] codes) {
        if (codes == null) {
            return null;
        }
        Card[][][] cards = new Card[4][][];
        for (int i = 0; i < 4; i++) {
            cards[i] = decodeHands(codes[i]);
        }
        return cards;
    }

    /**
     * Projects each team's bag penalty as if the round ended now: whole tens of (bags +
     * overtricks), times -100. For example, 7 bags plus 5 overtricks make 12, which gives -100.
     */
    public static int[] bagPenalties() {
        int[] result = new int[2];
        int[] over = overtricks();
        for (int team = 0; team < 2; team++) {
            result[team] = (bags[team] + over[team]) / 10 * -100;
        }
        return result;
    }

    /**
     * The bags each team would carry after that penalty; the same 7 plus 5 leave 2.
     */
    public static int[] bagRemainders() {
        int[] result = overtricks();
        for (int team = 0; team < 2; team++) {
            result[team] = (bags[team] + result[team]) % 10;
        }
        return result;
    }

    /**
     * Only the nil bonuses and penalties for each team this round: plain nils at nonVulnBonus and
     * blind nils at vulnBonus. Seats 0 and 2 feed index 0, and seats 1 and 3 feed index 1.
     */
    public static int[] nilScores() {
        int[] result = new int[2];
        int[] evenSeats = {0, 2};
        for (int n = 0; n < 2; n++) {
            int seat = evenSeats[n];
            if (bids[seat] == 0) {
                if (tricksTaken[seat] == 0) {
                    if (blindNil[seat]) {
                        result[0] += vulnBonus;
                    } else {
                        result[0] += nonVulnBonus;
                    }
                } else if (blindNil[seat]) {
                    result[0] -= vulnBonus;
                } else {
                    result[0] -= nonVulnBonus;
                }
            }
        }
        int[] oddSeats = {1, 3};
        for (int n = 0; n < 2; n++) {
            int seat = oddSeats[n];
            if (bids[seat] == 0) {
                if (tricksTaken[seat] == 0) {
                    if (blindNil[seat]) {
                        result[1] += vulnBonus;
                    } else {
                        result[1] += nonVulnBonus;
                    }
                } else if (blindNil[seat]) {
                    result[1] -= vulnBonus;
                } else {
                    result[1] -= nonVulnBonus;
                }
            }
        }
        return result;
    }

    /**
     * Counts each team's bags from this round the way updateScores does. A team without a nil
     * counts its pooled surplus. Otherwise each seat counts its own surplus, and a broken nil
     * counts every trick it took.
     */
    public static int[] overtricks() {
        int[] result = new int[2];
        if (bids[0] != 0 && bids[2] != 0) {
            if (tricksTaken[0] + tricksTaken[2] > bids[0] + bids[2]) {
                result[0] = tricksTaken[0] + tricksTaken[2] - (bids[0] + bids[2]);
            }
        } else {
            int[] evenSeats = {0, 2};
            for (int n = 0; n < 2; n++) {
                int seat = evenSeats[n];
                if (bids[seat] == 0) {
                    if (tricksTaken[seat] != 0) {
                        result[0] += tricksTaken[seat];
                    }
                } else if (tricksTaken[seat] > bids[seat]) {
                    result[0] += tricksTaken[seat] - bids[seat];
                }
            }
        }
        if (bids[1] != 0 && bids[3] != 0) {
            if (tricksTaken[1] + tricksTaken[3] > bids[1] + bids[3]) {
                result[1] = tricksTaken[1] + tricksTaken[3] - (bids[1] + bids[3]);
            }
        } else {
            int[] oddSeats = {1, 3};
            for (int n = 0; n < 2; n++) {
                int seat = oddSeats[n];
                if (bids[seat] == 0) {
                    if (tricksTaken[seat] != 0) {
                        result[1] += tricksTaken[seat];
                    }
                } else if (tricksTaken[seat] > bids[seat]) {
                    result[1] += tricksTaken[seat] - bids[seat];
                }
            }
        }
        return result;
    }

    /**
     * Bid points per team, without overtricks: plus or minus ten per trick bid, judged against
     * tricksForBids. For example, a seat bidding 4 beside a nil takes 3 while the nil takes 2;
     * made is 3, so the team scores -40.
     */
    public static int[] bidScores() {
        int[] result = new int[2];
        int[] made = tricksForBids();
        result[0] = made[0] >= bids[0] + bids[2] ? (bids[0] + bids[2]) * 10 : -(bids[0] + bids[2]) * 10;
        result[1] = (made[1] >= bids[1] + bids[3] ? bids[1] + bids[3] : -(bids[1] + bids[3])) * 10;
        return result;
    }

    /**
     * Tricks won by each team's non-nil seats only; tricks taken by a zero-bid seat are left out.
     */
    public static int[] tricksForBids() {
        int[] result = new int[2];
        result[0] = (bids[0] != 0 ? tricksTaken[0] : 0) + (bids[2] != 0 ? tricksTaken[2] : 0);
        result[1] = (bids[1] != 0 ? tricksTaken[1] : 0) + (bids[3] != 0 ? tricksTaken[3] : 0);
        return result;
    }

    /** Suit in the high 16 bits, rank in the low 16 bits; -1 for no card. */
    public static int encodeCard(Card card) {
        if (card == null) {
            return -1;
        }
        // Ranks up to 15 fit well within the low 16 bits, so decodeCard recovers suit and rank
        // exactly.
        return (card.suit << 16) + card.rank;
    }

    /**
     * A null input gives null, and null entries become -1.
     */
    public static int[] encodeCards(Card[] cards) {
        if (cards == null) {
            return null;
        }
        int[] codes = new int[cards.length];
        for (int i = 0; i < cards.length; i++) {
            codes[i] = encodeCard(cards[i]);
        }
        return codes;
    }

    /**
     * Encodes exactly four rows, so cards must have at least four.
     */
    public static int[][] encodeHands(Card[][] cards) {
        if (cards == null) {
            return null;
        }
        int[][] codes = new int[4][];
        for (int i = 0; i < 4; i++) {
            codes[i] = encodeCards(cards[i]);
        }
        return codes;
    }

    /**
     * A card value: suit 0 to 3, rank 2 to 14 (with 1 and 15 used as limits outside the real
     * ranks), a display name and a sort key.
     */
    public static class Card {
        /**
         * Sorting by order groups cards by suit and then by rank, so a single-suit array sorts by
         * ascending rank. order stays small, so the subtraction cannot overflow.
         */
        public static Comparator<Card> comparator = new Comparator<Card>() {
            @Override
            public int compare(Card first, Card second) {
                return first.order - second.order;
            }
        };
        public int suit;
        public int rank;
        /**
         * Built from the suit label and the rank through LayoutUtils.concat; it stays null for a
         * suit outside 0 to 3.
         */
        public String name;
        /** Position in a full deck sorted by suit, then rank. */
        public int order;

        public Card(int suit, int rank) {
            this.suit = suit;
            this.rank = rank;
            if (suit == 0) {
                name = LayoutUtils.concat("DIAMONDS-", rank);
                // order runs 2 to 14 for suit 0, 15 to 27 for suit 1, 28 to 40 for suit 2 and 41
                // to 53 for suit 3.
                order = rank;
            } else if (suit == 1) {
                name = LayoutUtils.concat("CLUBS-", rank);
                order = rank + 13;
            } else if (suit == 2) {
                name = LayoutUtils.concat("HEARTS-", rank);
                order = rank + 26;
            } else if (suit == 3) {
                name = LayoutUtils.concat("SPADES-", rank);
                order = rank + 39;
            }
        }

        /**
         * Card does not override equals, so cards from different copies are matched by this suit
         * and rank test.
         */
        public boolean sameAs(Card card) {
            return card.suit == suit && card.rank == rank;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Copies every field; copyHands uses it to give each deal its own Card objects.
         */
        public Card(Card card) {
            suit = card.suit;
            rank = card.rank;
            order = card.order;
            name = card.name;
        }
    }

    /** A position in the play-out search; each child slot holds one node per play style pair. */
    public static class SearchNode {
        /**
         * children[option][variant]: one row per legal move, with four play-out variants per move
         * as built by expand.
         */
        public SearchNode[][] children;
        /**
         * The seat to move at this node. play advances it, and evaluate rates play-outs for the
         * team of this seat.
         */
        public int seat = -1;
        public int leadSuit = -1;
        public int playIndex = 0;
        public int leadSeat = -1;
        public boolean spadesBroken = false;
        /** Play style per team: 3 plays high, anything else plays low. */
        public int[] styles;
        /**
         * Per-node game state in the same layout as Bridge's static fields; play changes these
         * arrays in place.
         */
        public int[][] counts;
        public Card[][][] hands;
        public int[] playedCounts;
        public Card[][] played;
        /**
         * Indexed by seat, like Bridge.trickCards.
         */
        public Card[] trick;
        public int[] tricks;
        /**
         * Hand size of the node's seat when the node was built; expandAll uses it to count moves.
         */
        public int cardsLeft;
        /**
         * Shared with the parent and all siblings rather than copied; no play changes it.
         */
        public int[] bids;
        /**
         * Read by evaluate when scoring. Children built by expand get null here and in scores.
         */
        public boolean[] blindNil;
        public int[] scores;

        static {
            new Random();
        }

        /**
         * Stores the given arrays as they are, without copying. A node therefore owns them only
         * when the caller built them fresh, as expand does.
         */
        public SearchNode(SearchNode parent, int[] styles, int seat, int[][] counts, Card[][][] hands, int[] playedCounts,
                Card[][] played, Card[] trick, int leadSuit, int playIndex, int leadSeat, boolean spadesBroken, int[] bids,
                boolean[] blindNil, int[] tricks, int[] scores) {
            this.styles = styles;
            this.seat = seat;
            this.counts = counts;
            this.hands = hands;
            this.playedCounts = playedCounts;
            this.played = played;
            this.trick = trick;
            this.leadSuit = leadSuit;
            this.playIndex = playIndex;
            this.leadSeat = leadSeat;
            this.spadesBroken = spadesBroken;
            this.bids = bids;
            this.blindNil = blindNil;
            this.tricks = tricks;
            this.scores = scores;
            // cardsLeft is fixed here; play does not update it.
            cardsLeft = countCards(counts, seat);
        }

        public static boolean hasOnlySpades(int[][] counts, int seat) {
            for (int suit = 0; suit < 3; suit++) {
                if (counts[seat][suit] > 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Arrays are ascending, so this finds the lowest card above the given one. For example,
         * ranks 3, 8, 12 against a 10 give slot 2; the result is -1 when no card is higher.
         */
        public static int firstAbove(int count, Card[] cards, Card card) {
            for (int idx = 0; idx < count; idx++) {
                if (cards[idx].rank > card.rank) {
                    return idx;
                }
            }
            return -1;
        }

        /**
         * Same search, against a bare rank.
         */
        public static int firstAboveRank(int count, Card[] cards, int rank) {
            for (int idx = 0; idx < count; idx++) {
                if (cards[idx].rank > rank) {
                    return idx;
                }
            }
            return -1;
        }

        /**
         * Scans from the top for the highest card below the given one. For example, ranks 3, 8, 12
         * against a 10 give slot 1; the result is -1 when no card is lower.
         */
        public static int lastBelow(int count, Card[] cards, Card card) {
            for (int idx = count - 1; idx >= 0; idx--) {
                if (cards[idx].rank < card.rank) {
                    return idx;
                }
            }
            return -1;
        }

        /**
         * Same search, against a bare rank. A limit of 15 returns the highest card, and a limit of
         * -1 returns -1.
         */
        public static int lastBelowRank(int count, Card[] cards, int rank) {
            for (int idx = count - 1; idx >= 0; idx--) {
                if (cards[idx].rank < rank) {
                    return idx;
                }
            }
            return -1;
        }

        /** Estimates the tricks a seat takes in one suit; returns {likely, sure}. */
        public static int[] estimateTricks(int[][] counts, Card[][][] hands, int[] played, int trumps, int suit, int seat,
                int left, int partner, int right) {
            // Simulates only when the seat holds the suit and, when played counts are given, does
            // not hold every unplayed card of it. Otherwise spades count every held card as sure,
            // and a side suit counts nothing.
            if (counts[seat][suit] != 0 && (played == null || counts[seat][suit] + played[suit] != 13)) {
                // Copies the suit's cards for each seat, so the simulation can remove them freely.
                int[] remaining = new int[4];
                Card[][] cards = new Card[4][];
                for (int p = 0; p < 4; p++) {
                    remaining[p] = counts[p][suit];
                    cards[p] = new Card[remaining[p]];
                    for (int idx = 0; idx < remaining[p]; idx++) {
                        cards[p][idx] = hands[p][suit][idx];
                    }
                }
                Card[] taken = new Card[4];
                int[] result = new int[2];
                // Each pass plays one round of the suit, until the seat runs out or no other seat
                // holds any. The seat plays under the cards around it when it can; each time it
                // must play its highest card instead, a trick is counted in result[0].
                while (remaining[seat] > 0 && (remaining[left] > 0 || remaining[partner] > 0 || remaining[right] > 0)) {
                    // When right holds the suit, it leads its lowest card. If the seat can play
                    // under it, left follows with its highest and the partner with its lowest.
                    if (remaining[right] > 0) {
                        take(right, 0, remaining, cards, taken);
                        int below = lastBelow(remaining[seat], cards[seat], taken[right]);
                        if (below != -1) {
                            take(seat, below, remaining, cards, taken);
                            if (remaining[left] > 0) {
                                take(left, remaining[left] - 1, remaining, cards, taken);
                            }
                            if (remaining[partner] > 0) {
                                take(partner, 0, remaining, cards, taken);
                            }
                            continue;
                        }
                        // If the seat cannot play under right's card, it tries to play under the
                        // partner's highest card, then under left's lowest.
                        if (remaining[partner] > 0) {
                            int underPartner = lastBelow(remaining[seat], cards[seat], cards[partner][remaining[partner] - 1]);
                            if (underPartner != -1) {
                                take(seat, underPartner, remaining, cards, taken);
                                if (remaining[left] > 0) {
                                    // If left can play under the seat's card, it does, and the
                                    // partner then plays its highest. Otherwise left plays its
                                    // highest and the partner its lowest.
                                    int leftBelow = lastBelow(remaining[left], cards[left], taken[seat]);
                                    if (leftBelow != -1) {
                                        take(left, leftBelow, remaining, cards, taken);
                                        take(partner, remaining[partner] - 1, remaining, cards, taken);
                                        continue;
                                    }
                                    take(left, remaining[left] - 1, remaining, cards, taken);
                                    take(partner, 0, remaining, cards, taken);
                                    continue;
                                }
                                // With left void, the partner plays its highest card.
                                take(partner, remaining[partner] - 1, remaining, cards, taken);
                                continue;
                            }
                            if (remaining[left] > 0) {
                                int underLeft = lastBelow(remaining[seat], cards[seat], cards[left][0]);
                                if (underLeft != -1) {
                                    take(seat, underLeft, remaining, cards, taken);
                                    take(left, remaining[left] - 1, remaining, cards, taken);
                                    take(partner, 0, remaining, cards, taken);
                                    continue;
                                }
                                // underLeft is -1 only when every card the seat holds beats left's
                                // lowest. So left always has a card below the seat's highest, and
                                // lastBelow cannot return -1 here.
                                take(seat, remaining[seat] - 1, remaining, cards, taken);
                                take(left, lastBelow(remaining[left], cards[left], taken[seat]), remaining, cards, taken);
                                take(partner, 0, remaining, cards, taken);
                                result[0]++;
                                result[1]++;
                                continue;
                            }
                            // With left void and no seat card under the partner's highest, the
                            // seat must win with its highest; this counts as both likely and sure.
                            take(seat, remaining[seat] - 1, remaining, cards, taken);
                            take(partner, 0, remaining, cards, taken);
                            result[0]++;
                            result[1]++;
                            continue;
                        }
                        if (remaining[left] > 0) {
                            int underLeft = lastBelow(remaining[seat], cards[seat], cards[left][0]);
                            if (underLeft != -1) {
                                take(seat, underLeft, remaining, cards, taken);
                                take(left, remaining[left] - 1, remaining, cards, taken);
                                continue;
                            }
                            take(seat, remaining[seat] - 1, remaining, cards, taken);
                            take(left, lastBelow(remaining[left], cards[left], taken[seat]), remaining, cards, taken);
                            result[0]++;
                            // A forced win in a side suit counts as sure only once trumps has
                            // dropped to zero. Otherwise it counts as likely only, and one trump
                            // is used up at the end of the pass.
                            if (suit == 3 || trumps <= 0) {
                                result[1]++;
                                continue;
                            }
                        } else {
                            // Only right and the seat hold the suit here, and the seat has no card
                            // under right's lead, so it plays its highest.
                            take(seat, remaining[seat] - 1, remaining, cards, taken);
                            result[0]++;
                            if (suit == 3 || trumps <= 0) {
                                result[1]++;
                                continue;
                            }
                        }
                    } else {
                        // When right is void, the partner leads its highest card, and the seat
                        // again tries to play under it, then under left's lowest.
                        if (remaining[partner] > 0) {
                            take(partner, remaining[partner] - 1, remaining, cards, taken);
                            int below = lastBelow(remaining[seat], cards[seat], taken[partner]);
                            if (below != -1) {
                                take(seat, below, remaining, cards, taken);
                                if (remaining[left] > 0) {
                                    take(left, remaining[left] - 1, remaining, cards, taken);
                                }
                                continue;
                            }
                            if (remaining[left] > 0) {
                                int underLeft = lastBelow(remaining[seat], cards[seat], cards[left][0]);
                                if (underLeft != -1) {
                                    take(seat, underLeft, remaining, cards, taken);
                                    take(left, remaining[left] - 1, remaining, cards, taken);
                                    continue;
                                }
                                take(seat, remaining[seat] - 1, remaining, cards, taken);
                                take(left, lastBelow(remaining[left], cards[left], taken[seat]), remaining, cards, taken);
                                result[0]++;
                                result[1]++;
                                continue;
                            }
                            take(seat, remaining[seat] - 1, remaining, cards, taken);
                            result[0]++;
                            result[1]++;
                            continue;
                        }
                        // With right and the partner both void, left leads its lowest card.
                        take(left, 0, remaining, cards, taken);
                        int below = lastBelow(remaining[seat], cards[seat], taken[left]);
                        if (below != -1) {
                            take(seat, below, remaining, cards, taken);
                            continue;
                        }
                        take(seat, remaining[seat] - 1, remaining, cards, taken);
                        result[0]++;
                        if (suit == 3 || trumps <= 0) {
                            result[1]++;
                            continue;
                        }
                    }
                    // Reached only after a side-suit win that is likely but not sure, so each such
                    // win spends one of the trumps.
                    trumps--;
                }
                // These are the seat's cards left after the others run out of the suit. In spades
                // they all count; in a side suit they count only if a trick was already likely,
                // with one card adding 1 likely and more adding 2 likely and 1 sure.
                if (remaining[seat] > 0) {
                    if (suit == 3) {
                        result[0] += remaining[seat];
                        result[1] += remaining[seat];
                    } else if (result[0] > 0) {
                        if (remaining[seat] == 1) {
                            result[0]++;
                        } else {
                            result[0] += 2;
                            result[1]++;
                        }
                    }
                }
                return result;
            }
            if (suit == 3) {
                return new int[]{counts[seat][suit], counts[seat][suit]};
            }
            return new int[]{0, 0};
        }

        public static int countCards(int[][] counts, int seat) {
            int total = 0;
            for (int suit = 0; suit < 4; suit++) {
                total += counts[seat][suit];
            }
            return total;
        }

        /**
         * Values the trick the way Bridge.playCard does, with the leader's card naming the led
         * suit, and returns the winning seat.
         */
        public static int trickWinner(Card[] trick, int leader) {
            int[] values = new int[4];
            int winner = 0;
            for (int seat = 0; seat < 4; seat++) {
                if (trick[seat].suit == trick[leader].suit) {
                    values[seat] = trick[seat].rank;
                } else if (trick[seat].suit == 3) {
                    values[seat] = trick[seat].rank + 14;
                }
            }
            for (int seat = 1; seat < 4; seat++) {
                if (values[seat] > values[winner]) {
                    winner = seat;
                }
            }
            return winner;
        }

        /**
         * Records the card in taken, fills its slot with the last live card, and re-sorts so the
         * row stays ascending.
         */
        public static void take(int seat, int index, int[] counts, Card[][] cards, Card[] taken) {
            taken[seat] = cards[seat][index];
            cards[seat][index] = cards[seat][--counts[seat]];
            Arrays.sort(cards[seat], 0, counts[seat], Card.comparator);
        }

        /**
         * Deep-copies only the live cards of each seat and suit into exactly sized, sorted arrays.
         */
        public static Card[][][] copyHands(Card[][][] hands, int[][] counts) {
            Card[][][] copy = (Card[][][]) Array.newInstance(Card[].class, 4, 4);
            for (int seat = 0; seat < 4; seat++) {
                for (int suit = 0; suit < 4; suit++) {
                    copy[seat][suit] = new Card[counts[seat][suit]];
                    for (int idx = 0; idx < counts[seat][suit]; idx++) {
                        copy[seat][suit][idx] = new Card(hands[seat][suit][idx]);
                    }
                    Arrays.sort(copy[seat][suit], Card.comparator);
                }
            }
            return copy;
        }

        /**
         * Builds the four children for playing this seat's card at hands[seat][suit][index]. Each
         * child gets its own copies of the hands, counts, played cards, trick and trick totals,
         * plus one style pair: {3,3}, {3,4}, {4,3} or {4,4}.
         */
        public void expand(int slot, int suit, int index) {
            for (int variant = 0; variant < 4; variant++) {
                Card[][][] nextHands = (Card[][][]) Array.newInstance(Card[].class, 4, 4);
                int[][] nextCounts = (int[][]) Array.newInstance(int.class, 4, 4);
                for (int p = 0; p < 4; p++) {
                    for (int s = 0; s < 4; s++) {
                        nextHands[p][s] = new Card[counts[p][s]];
                        nextCounts[p][s] = counts[p][s];
                        for (int idx = 0; idx < nextCounts[p][s]; idx++) {
                            nextHands[p][s][idx] = hands[p][s][idx];
                        }
                    }
                }
                Card[][] nextPlayed = (Card[][]) Array.newInstance(Card.class, 4, 13);
                int[] nextPlayedCounts = new int[4];
                for (int s = 0; s < 4; s++) {
                    nextPlayedCounts[s] = playedCounts[s];
                    for (int idx = 0; idx < nextPlayedCounts[s]; idx++) {
                        nextPlayed[s][idx] = played[s][idx];
                    }
                }
                Card[] nextTrick = new Card[4];
                for (int p = 0; p < 4; p++) {
                    nextTrick[p] = trick[p];
                }
                int nextIndex = (playIndex + 1) % 4;
                boolean broken = spadesBroken;
                if (suit == 3) {
                    broken = true;
                }
                int[] nextTricks = new int[4];
                for (int p = 0; p < 4; p++) {
                    nextTricks[p] = tricks[p];
                }
                // The played card is read from this node's hand, which stays unchanged; only the
                // copies are altered.
                nextPlayed[suit][nextPlayedCounts[suit]++] = hands[seat][suit][index];
                Arrays.sort(nextPlayed[suit], 0, nextPlayedCounts[suit], Card.comparator);
                nextTrick[seat] = hands[seat][suit][index];
                Card[] row = nextHands[seat][suit];
                int last = nextCounts[seat][suit] - 1;
                nextCounts[seat][suit] = last;
                Card temp = row[index];
                row[index] = row[last];
                row[last] = temp;
                Arrays.sort(nextHands[seat][suit], 0, nextCounts[seat][suit], Card.comparator);
                int nextSeat;
                int nextLeader;
                int nextLead;
                // A completed trick goes to trickWinner, whose seat leads next with no led suit
                // yet. A lead makes this seat the leader and its suit the led suit. Otherwise the
                // leader and led suit carry over.
                if (nextIndex == 0) {
                    nextSeat = trickWinner(nextTrick, leadSeat);
                    nextTricks[nextSeat]++;
                    nextLeader = nextSeat;
                    nextLead = -1;
                } else if (nextIndex == 1) {
                    nextLeader = seat;
                    nextSeat = (nextLeader + 1) % 4;
                    nextLead = suit;
                } else {
                    nextLeader = leadSeat;
                    nextSeat = (seat + 1) % 4;
                    nextLead = leadSuit;
                }
                if (variant == 0) {
                    // blindNil and scores are passed as null; evaluate reads both from the node it
                    // is called on.
                    children[slot][0] = new SearchNode(this, new int[]{3, 3}, nextSeat, nextCounts, nextHands, nextPlayedCounts,
                            nextPlayed, nextTrick, nextLead, nextIndex, nextLeader, broken, this.bids, null, nextTricks, null);
                } else if (variant == 1) {
                    children[slot][1] = new SearchNode(this, new int[]{3, 4}, nextSeat, nextCounts, nextHands, nextPlayedCounts,
                            nextPlayed, nextTrick, nextLead, nextIndex, nextLeader, broken, this.bids, null, nextTricks, null);
                } else if (variant == 2) {
                    children[slot][2] = new SearchNode(this, new int[]{4, 3}, nextSeat, nextCounts, nextHands, nextPlayedCounts,
                            nextPlayed, nextTrick, nextLead, nextIndex, nextLeader, broken, this.bids, null, nextTricks, null);
                } else {
                    children[slot][3] = new SearchNode(this, new int[]{4, 4}, nextSeat, nextCounts, nextHands, nextPlayedCounts,
                            nextPlayed, nextTrick, nextLead, nextIndex, nextLeader, broken, this.bids, null, nextTricks, null);
                }
            }
        }

        /**
         * Builds one child row per legal move, using the same rules as Bridge.playableCount, and
         * maps row n to a card the same way as Bridge.locatePlayable.
         */
        public void expandAll() {
            int options;
            if (playIndex == 0) {
                if (!spadesBroken) {
                    // While spades are unbroken, a leader holding other suits has only non-spade
                    // moves. Those come first in suit order, so n never reaches the spades.
                    if (cardsLeft != counts[seat][3]) {
                        options = cardsLeft - counts[seat][3];
                    } else {
                        options = cardsLeft;
                    }
                } else {
                    options = cardsLeft;
                }
            } else {
                options = counts[seat][leadSuit] != 0 ? counts[seat][leadSuit] : cardsLeft;
            }
            // The rows are created empty; expand fills all four variants of row n.
            children = new SearchNode[options][4];
            if (playIndex != 0 && counts[seat][leadSuit] != 0) {
                for (int n = 0; n < children.length; n++) {
                    expand(n, leadSuit, n);
                }
            } else {
                for (int n = 0; n < children.length; n++) {
                    int[] own = counts[seat];
                    if (n < own[0]) {
                        expand(n, 0, n);
                    } else if (n < own[0] + own[1]) {
                        expand(n, 1, n - own[0]);
                    } else if (n < own[0] + own[1] + own[2]) {
                        expand(n, 2, n - own[0] - own[1]);
                    } else {
                        expand(n, 3, n - own[0] - own[1] - own[2]);
                    }
                }
            }
        }

        /**
         * Picks a suit for a seat that evaluate finds holding an unbroken nil and no card of the
         * led suit. A return of 3 makes the caller play a spade under the spades in play; any
         * other suit makes it play that suit's highest card.
         */
        public int chooseLead(int left, int partner, int right) {
            int fallback = 0;
            // On a non-spade lead, a spade already played to the trick above the seat's lowest
            // spade makes spades the choice. The walk covers the seats after leadSeat, up to the
            // seat itself.
            if (leadSuit != 3 && counts[seat][3] > 0) {
                int p = leadSeat + 1;
                while (true) {
                    p %= 4;
                    if (p == seat) {
                        break;
                    }
                    // hands[seat][3][0] is the seat's lowest spade.
                    if (trick[p].suit == 3 && hands[seat][3][0].rank < trick[p].rank) {
                        return 3;
                    }
                    p++;
                }
            }
            // Next comes the first side suit in which the seat does not hold every unplayed card
            // and its lowest card is above left's and right's lowest and above the partner's
            // highest.
            for (int s = 0; s < 3; s++) {
                boolean winner;
                if (counts[seat][s] != 0 && counts[seat][s] + playedCounts[s] != 13) {
                    if (counts[left][s] != 0 && hands[left][s][0].rank >= hands[seat][s][0].rank) {
                        winner = false;
                    } else if (counts[partner][s] != 0 && hands[partner][s][counts[partner][s] - 1].rank >= hands[seat][s][0].rank) {
                        winner = false;
                    } else if (counts[right][s] != 0 && hands[right][s][0].rank >= hands[seat][s][0].rank) {
                        winner = false;
                    } else {
                        winner = true;
                    }
                } else {
                    winner = false;
                }
                if (winner) {
                    return s;
                }
            }
            // Then comes the first side suit with a sure trick from estimateTricks, with the
            // partner's spades counted as trumps. Reaching the step after this means all three
            // estimates have been filled.
            int[][] estimates = (int[][]) Array.newInstance(int.class, 3, 2);
            for (int s = 0; s < 3; s++) {
                estimates[s] = estimateTricks(counts, hands, playedCounts, counts[partner][3], s, seat, left, partner, right);
                if (estimates[s][1] > 0) {
                    return s;
                }
            }
            // If every side suit is either empty for the seat or entirely in its hand, the first
            // held side suit is returned; with only spades left, spades are returned.
            boolean[] exhausted = {true, true, true};
            for (int s = 0; s < 3; s++) {
                if (counts[seat][s] > 0 && counts[seat][s] + playedCounts[s] < 13) {
                    exhausted[s] = false;
                }
            }
            if (exhausted[0] && exhausted[1] && exhausted[2]) {
                for (int s = 0; s < 3; s++) {
                    if (counts[seat][s] > 0) {
                        return s;
                    }
                }
            }
            if (counts[seat][0] == 0 && counts[seat][1] == 0 && counts[seat][2] == 0) {
                return 3;
            }
            // Otherwise the start is the first side suit the seat holds with unplayed cards
            // elsewhere, and a later such suit replaces it when its likely tricks per card are
            // higher. Such a suit must exist, because the test above did not return.
            int best = 0;
            while (true) {
                if (counts[seat][best] != 0 && counts[seat][best] + playedCounts[best] != 13) {
                    for (int s = best + 1; s < 3; s++) {
                        if (counts[seat][s] > 0 && counts[seat][s] + playedCounts[s] < 13
                                && (float) estimates[s][0] / counts[seat][s] > (float) estimates[best][0] / counts[seat][best]) {
                            best = s;
                        }
                    }
                    if (counts[seat][best] > 0) {
                        return best;
                    }
                    for (; fallback < 4; fallback++) {
                        if (counts[seat][fallback] > 0) {
                            return fallback;
                        }
                    }
                    return -1;
                }
                best++;
            }
        }

        /** Picks a suit for a seat whose partner bid nil, covering the partner where possible. */
        public int chooseCoverSuit(int left, int partner, int right) {
            int fallback = 0;
            // As second to play, spades are chosen in two cases. One is when the partner holds
            // only spades and left either holds side cards or only lower spades. The other is when
            // the partner's lowest led-suit card beats right's lead and left's lowest of that
            // suit, and left does not hold only spades.
            if (playIndex == 1) {
                if (counts[seat][3] > 0) {
                    if (hasOnlySpades(counts, partner)) {
                        if (!hasOnlySpades(counts, left)) {
                            return 3;
                        }
                        if (hands[partner][3][0].rank > hands[left][3][0].rank) {
                            return 3;
                        }
                    }
                    if (counts[partner][leadSuit] > 0 && hands[partner][leadSuit][0].rank > trick[right].rank
                            && !hasOnlySpades(counts, left)) {
                        if (counts[left][leadSuit] == 0) {
                            return 3;
                        }
                        if (hands[partner][leadSuit][0].rank > hands[left][leadSuit][0].rank) {
                            return 3;
                        }
                    }
                }
            } else if (playIndex == 2) {
                if (counts[seat][3] > 0) {
                    if (trick[right].suit == leadSuit && trick[partner].rank > trick[right].rank && !hasOnlySpades(counts, left)) {
                        if (counts[left][leadSuit] == 0 || trick[partner].rank > hands[left][leadSuit][0].rank) {
                            return 3;
                        }
                    }
                }
            } else if (counts[seat][3] > 0) {
                if (trick[partner].suit == 3 && (trick[right].suit != 3 || trick[partner].rank > trick[right].rank)) {
                    return 3;
                }
                if (trick[partner].suit == leadSuit && trick[partner].rank > trick[left].rank && trick[right].suit != 3
                        && (trick[right].suit != leadSuit || trick[partner].rank > trick[right].rank)) {
                    return 3;
                }
            }
            // If either opponent holds only spades, the first side suit the seat holds is
            // returned.
            if (hasOnlySpades(counts, right) || hasOnlySpades(counts, left)) {
                for (int s = 0; s < 3; s++) {
                    if (counts[seat][s] > 0) {
                        return s;
                    }
                }
            }
            // Next, a side suit where the partner's lowest card is above the seat's highest and
            // above both opponents' lowest cards.
            for (int s = 0; s < 3; s++) {
                if (counts[seat][s] > 0 && counts[partner][s] > 0) {
                    if (hands[partner][s][0].rank > hands[seat][s][counts[seat][s] - 1].rank
                            && (counts[left][s] == 0 || hands[partner][s][0].rank > hands[left][s][0].rank)
                            && (counts[right][s] == 0 || hands[partner][s][0].rank > hands[right][s][0].rank)) {
                        return s;
                    }
                }
            }
            // Otherwise, of the side suits both hold, the one where the seat's lowest card is
            // lowest; callers play that lowest card.
            int lowest = 15;
            int lowestSuit = -1;
            for (int s = 0; s < 3; s++) {
                if (counts[seat][s] > 0 && counts[partner][s] > 0) {
                    if (hands[seat][s][0].rank < lowest) {
                        lowest = hands[seat][s][0].rank;
                        lowestSuit = s;
                    }
                }
            }
            if (lowestSuit != -1) {
                return lowestSuit;
            }
            for (; fallback < 4; fallback++) {
                if (counts[seat][fallback] > 0) {
                    return fallback;
                }
            }
            return -1;
        }

        /**
         * Picks the longest side suit whose lowest card beats both opponents' lowest cards, or
         * where they are void; otherwise the first held suit. Callers discard its highest card.
         */
        public int chooseHighDiscard(int left, int right) {
            boolean[] candidates = {false, false, false};
            int fallback = 0;
            for (int s = 0; s < 3; s++) {
                if (counts[seat][s] > 0) {
                    if (counts[left][s] != 0) {
                        if (hands[seat][s][0].rank <= hands[left][s][0].rank) {
                            continue;
                        }
                    }
                    if (counts[right][s] != 0) {
                        if (hands[seat][s][0].rank <= hands[right][s][0].rank) {
                            continue;
                        }
                    }
                    candidates[s] = true;
                }
            }
            int best = -1;
            int most = 0;
            for (int s = 0; s < 3; s++) {
                if (candidates[s]) {
                    if (counts[seat][s] > most) {
                        most = counts[seat][s];
                        best = s;
                    }
                }
            }
            if (best != -1) {
                return best;
            }
            for (; fallback < 4; fallback++) {
                if (counts[seat][fallback] > 0) {
                    return fallback;
                }
            }
            return -1;
        }

        /**
         * Picks the longest side suit whose highest card is below left's highest or below right's
         * highest; otherwise the first held suit. Callers discard its lowest card.
         */
        public int chooseLowDiscard(int left, int right) {
            boolean[] candidates = {false, false, false};
            int fallback = 0;
            for (int s = 0; s < 3; s++) {
                if (counts[seat][s] > 0) {
                    if (counts[left][s] <= 0
                            || hands[seat][s][counts[seat][s] - 1].rank >= hands[left][s][counts[left][s] - 1].rank) {
                        if (counts[right][s] <= 0) {
                            continue;
                        }
                        if (hands[seat][s][counts[seat][s] - 1].rank >= hands[right][s][counts[right][s] - 1].rank) {
                            continue;
                        }
                    }
                    candidates[s] = true;
                }
            }
            int best = -1;
            int most = 0;
            for (int s = 0; s < 3; s++) {
                if (candidates[s]) {
                    if (counts[seat][s] > most) {
                        most = counts[seat][s];
                        best = s;
                    }
                }
            }
            if (best != -1) {
                return best;
            }
            for (; fallback < 4; fallback++) {
                if (counts[seat][fallback] > 0) {
                    return fallback;
                }
            }
            return -1;
        }

        /** Plays out every style variant of a child to the end and returns the minimax score difference. */
        public int evaluate(int slot) {
            // results[variant] holds the final score gap, from the side of this node's seat, for
            // each style pair of the child.
            int[] results = new int[4];
            for (int variant = 0; variant < 4; variant++) {
                int[] totals = new int[2];
                int[] bagCounts = new int[2];
                for (int team = 0; team < 2; team++) {
                    totals[team] = scores[team];
                    // Starting bags are read as the last digit of each team's score, mapped into 0
                    // to 9 for negative scores; for example, -37 gives 3.
                    bagCounts[team] = (scores[team] < 0 ? scores[team] % 10 + 10 : scores[team]) % 10;
                }
                SearchNode node = this.children[slot][variant];
                // Plays until the mover's hand is empty. A mover with an unbroken nil follows nil
                // rules, one whose partner's nil is unbroken follows cover rules, and any other
                // mover uses playLow, which switches to playHigh for style 3.
                simulation: while (countCards(node.counts, node.seat) > 0) {
                    int turn = node.seat;
                    int left = (turn + 1) % 4;
                    int partner = (turn + 2) % 4;
                    int right = (turn + 3) % 4;
                    int[][] nodeCounts = node.counts;
                    Card[][][] nodeHands = node.hands;
                    Card[] onTable = node.trick;
                    int[] nodeBids = node.bids;
                    if (nodeBids[turn] == 0) {
                        if (node.tricks[turn] == 0) {
                            int lead = node.leadSuit;
                            // Without the led suit, a non-spade choice from chooseLead plays that
                            // suit's highest card. A spade choice plays the highest spade under a
                            // limit taken from the spades already on the table or sure to follow.
                            if (nodeCounts[turn][lead] == 0) {
                                int choice = node.chooseLead(left, partner, right);
                                if (choice == 3) {
                                    int stage = node.playIndex;
                                    int limit;
                                    // As second to play, the limit is left's lowest spade when
                                    // left holds only spades. It is raised to the partner's top
                                    // spade when the partner is void in the led suit and holds
                                    // spades.
                                    if (stage == 1) {
                                        if (hasOnlySpades(nodeCounts, left)) {
                                            limit = nodeHands[left][3][0].rank;
                                        } else {
                                            limit = -1;
                                        }
                                        if (nodeCounts[partner][node.leadSuit] == 0 && nodeCounts[partner][3] > 0) {
                                            if (nodeHands[partner][3][nodeCounts[partner][3] - 1].rank > limit) {
                                                limit = nodeHands[partner][3][nodeCounts[partner][3] - 1].rank;
                                            }
                                        }
                                    } else if (stage == 2) {
                                        if (onTable[right].suit == 3) {
                                            limit = onTable[right].rank;
                                        } else {
                                            limit = -1;
                                        }
                                        if (hasOnlySpades(nodeCounts, left)) {
                                            if (nodeHands[left][3][0].rank > limit) {
                                                limit = nodeHands[left][3][0].rank;
                                            }
                                        }
                                    } else {
                                        if (onTable[partner].suit == 3) {
                                            limit = onTable[partner].rank;
                                        } else {
                                            limit = -1;
                                        }
                                        if (onTable[right].suit == 3 && onTable[right].rank > limit) {
                                            limit = onTable[right].rank;
                                        }
                                    }
                                    // With no spade under the limit, the choice is left to
                                    // playLow.
                                    int idx = lastBelowRank(nodeCounts[node.seat][3], nodeHands[node.seat][3], limit);
                                    if (idx != -1) {
                                        node.play(3, idx);
                                        continue;
                                    }
                                    node.playLow(left, partner, right);
                                    continue;
                                }
                                node.play(choice, nodeCounts[node.seat][choice] - 1);
                                continue;
                            }
                            int stage = node.playIndex;
                            // As second to play with the led suit, the seat tries, in order, the
                            // highest card under right's lead, under the partner's highest, and
                            // under left's lowest. When none fits, playLow or the seat's highest
                            // card decides.
                            if (stage == 1) {
                                int idx = lastBelow(nodeCounts[turn][lead], nodeHands[turn][lead], onTable[right]);
                                if (idx != -1) {
                                    node.play(lead, idx);
                                    continue;
                                }
                                if (nodeCounts[partner][lead] > 0) {
                                    int underPartner = lastBelow(nodeCounts[turn][lead], nodeHands[turn][lead],
                                            nodeHands[partner][lead][nodeCounts[partner][lead] - 1]);
                                    if (underPartner != -1) {
                                        node.play(lead, underPartner);
                                        continue;
                                    }
                                    if (nodeCounts[left][lead] > 0) {
                                        int underLeft = lastBelow(nodeCounts[turn][lead], nodeHands[turn][lead], nodeHands[left][lead][0]);
                                        if (underLeft != -1) {
                                            node.play(lead, underLeft);
                                            continue;
                                        }
                                        node.playLow(left, partner, right);
                                        continue;
                                    }
                                    node.playLow(left, partner, right);
                                    continue;
                                }
                                // With the partner void, the seat plays under left's lowest card,
                                // or plays its highest when the partner holds spades. With both
                                // void, it plays its highest when left holds only spades or the
                                // partner holds spades, and otherwise uses playLow.
                                if (nodeCounts[left][lead] > 0) {
                                    int underLeft = lastBelow(nodeCounts[turn][lead], nodeHands[turn][lead], nodeHands[left][lead][0]);
                                    if (underLeft != -1) {
                                        node.play(lead, underLeft);
                                        continue;
                                    }
                                    if (nodeCounts[partner][3] > 0) {
                                        node.play(lead, nodeCounts[turn][lead] - 1);
                                        continue;
                                    }
                                    node.playLow(left, partner, right);
                                    continue;
                                }
                                if (!hasOnlySpades(nodeCounts, left) && nodeCounts[partner][3] <= 0) {
                                    node.playLow(left, partner, right);
                                    continue;
                                }
                                node.play(lead, nodeCounts[turn][lead] - 1);
                                continue;
                            }
                            // As third to play, the limit is the higher led-suit card of partner
                            // and right. It becomes 15 when right played a spade, so any card of
                            // the led suit fits.
                            if (stage == 2) {
                                int limit = onTable[partner].rank;
                                if (onTable[right].suit == lead) {
                                    if (onTable[right].rank > limit) {
                                        limit = onTable[right].rank;
                                    }
                                } else if (onTable[right].suit == 3) {
                                    limit = 15;
                                }
                                int idx = lastBelowRank(nodeCounts[turn][lead], nodeHands[turn][lead], limit);
                                if (idx != -1) {
                                    node.play(lead, idx);
                                    continue;
                                }
                                // If nothing fits under the limit, the seat tries under left's
                                // lowest. Failing that, it plays its highest when left holds only
                                // spades on a side lead, and otherwise uses playLow.
                                if (nodeCounts[left][lead] > 0) {
                                    int underLeft = lastBelow(nodeCounts[turn][lead], nodeHands[turn][lead], nodeHands[left][lead][0]);
                                    if (underLeft != -1) {
                                        node.play(lead, underLeft);
                                        continue;
                                    }
                                }
                                if (lead != 3 && hasOnlySpades(nodeCounts, left)) {
                                    node.play(lead, nodeCounts[turn][lead] - 1);
                                    continue;
                                }
                                node.playLow(left, partner, right);
                                continue;
                            }
                            // For any other position, the limit is the highest led-suit card among
                            // left, partner and right, raised to 15 by any spade from partner or
                            // right.
                            int limit = onTable[left].rank;
                            if (onTable[partner].suit == lead) {
                                if (onTable[partner].rank > limit) {
                                    limit = onTable[partner].rank;
                                }
                            } else if (onTable[partner].suit == 3) {
                                limit = 15;
                            }
                            if (onTable[right].suit == lead) {
                                if (onTable[right].rank > limit) {
                                    limit = onTable[right].rank;
                                }
                            } else if (onTable[right].suit == 3) {
                                limit = 15;
                            }
                            int idx = lastBelowRank(nodeCounts[turn][lead], nodeHands[turn][lead], limit);
                            if (idx != -1) {
                                node.play(lead, idx);
                                continue;
                            }
                            node.playLow(left, partner, right);
                            continue;
                        }
                        node.playLow(left, partner, right);
                        continue;
                    }
                    if (nodeBids[partner] == 0) {
                        if (node.tricks[partner] == 0) {
                            int stage = node.playIndex;
                            // When leading, the seat plays its highest spade if it may lead spades
                            // and either the partner has none, or the seat's top spade or either
                            // opponent's lowest spade is above the partner's lowest. Otherwise it
                            // plays the highest card of the first side suit, skipping suits where
                            // the partner's lowest card is at or above the seat's highest and both
                            // opponents' lowest.
                            if (stage == 0) {
                                if (node.spadesBroken && nodeCounts[turn][3] > 0 || hasOnlySpades(nodeCounts, turn)) {
                                    if (nodeCounts[partner][3] == 0) {
                                        node.play(3, nodeCounts[node.seat][3] - 1);
                                        continue;
                                    }
                                    int me = node.seat;
                                    if (nodeHands[me][3][nodeCounts[me][3] - 1].rank > nodeHands[partner][3][0].rank
                                            || nodeCounts[right][3] > 0 && nodeHands[right][3][0].rank > nodeHands[partner][3][0].rank
                                            || nodeCounts[left][3] > 0 && nodeHands[left][3][0].rank > nodeHands[partner][3][0].rank) {
                                        node.play(3, nodeCounts[node.seat][3] - 1);
                                        continue;
                                    }
                                }
                                for (int s = 0; s < 3; s++) {
                                    int me = node.seat;
                                    if (nodeCounts[me][s] > 0) {
                                        if (nodeCounts[partner][s] != 0) {
                                            if (nodeHands[me][s][nodeCounts[me][s] - 1].rank <= nodeHands[partner][s][0].rank
                                                    && (nodeCounts[right][s] <= 0 || nodeHands[right][s][0].rank <= nodeHands[partner][s][0].rank)
                                                    && (nodeCounts[left][s] <= 0 || nodeHands[left][s][0].rank <= nodeHands[partner][s][0].rank)) {
                                                continue;
                                            }
                                        }
                                        node.play(s, nodeCounts[me][s] - 1);
                                        continue simulation;
                                    }
                                }
                                for (int s = 0; s < 4; s++) {
                                    int me = node.seat;
                                    if (nodeCounts[me][s] > 0) {
                                        node.play(s, nodeCounts[me][s] - 1);
                                        break;
                                    }
                                }
                                continue;
                            }
                            // As second to play and void, chooseCoverSuit decides. A spade choice
                            // plays the highest spade when the partner is void in the led suit,
                            // and the lowest spade otherwise; any other suit plays its lowest
                            // card.
                            if (stage == 1) {
                                int lead = node.leadSuit;
                                if (nodeCounts[turn][lead] == 0) {
                                    int choice = node.chooseCoverSuit(left, partner, right);
                                    if (choice == 3) {
                                        if (nodeCounts[partner][node.leadSuit] == 0) {
                                            node.play(3, nodeCounts[node.seat][3] - 1);
                                            continue;
                                        }
                                        node.play(3, 0);
                                        continue;
                                    }
                                    node.play(choice, 0);
                                    continue;
                                }
                                // Holding the led suit, the seat plays its highest when the
                                // partner's lowest card of that suit is at or above right's lead
                                // and left's lowest; otherwise it plays its lowest.
                                if (nodeCounts[partner][lead] != 0) {
                                    if (nodeHands[partner][lead][0].rank >= onTable[right].rank
                                            && (nodeCounts[left][lead] <= 0 || nodeHands[partner][lead][0].rank >= nodeHands[left][lead][0].rank)) {
                                        node.play(lead, nodeCounts[turn][lead] - 1);
                                        continue;
                                    }
                                }
                                node.play(lead, 0);
                                continue;
                            }
                            // As third to play, when the partner's lead is winning and left cannot
                            // top it, the seat plays the lowest card above the partner's card, or
                            // falls back to playLow. Otherwise it plays its lowest.
                            if (stage == 2) {
                                int lead = node.leadSuit;
                                if (nodeCounts[turn][lead] == 0) {
                                    node.play(node.chooseCoverSuit(left, partner, right), 0);
                                    continue;
                                }
                                if (onTable[right].suit != 3 && (onTable[right].suit != lead || onTable[partner].rank >= onTable[right].rank)
                                        && (nodeCounts[left][lead] <= 0 || onTable[partner].rank >= nodeHands[left][lead][0].rank)) {
                                    int idx = firstAbove(nodeCounts[turn][lead], nodeHands[turn][lead], onTable[partner]);
                                    if (idx != -1) {
                                        node.play(lead, idx);
                                        continue;
                                    }
                                    node.playLow(left, partner, right);
                                    continue;
                                }
                                node.play(lead, 0);
                                continue;
                            }
                            // As last to play and void, a spade choice plays the lowest spade
                            // above a partner spade that is still on top. When right's spade
                            // topped it, or the partner played no spade, the seat plays its lowest
                            // spade.
                            int lead = node.leadSuit;
                            if (nodeCounts[turn][lead] == 0) {
                                int choice = node.chooseCoverSuit(left, partner, right);
                                if (choice == 3) {
                                    if (onTable[partner].suit == 3) {
                                        if (onTable[right].suit == 3 && onTable[partner].rank < onTable[right].rank) {
                                            node.play(3, 0);
                                            continue;
                                        }
                                        int me = node.seat;
                                        int idx = firstAbove(nodeCounts[me][3], nodeHands[me][3], onTable[partner]);
                                        if (idx != -1) {
                                            node.play(3, idx);
                                            continue;
                                        }
                                        node.playLow(left, partner, right);
                                        continue;
                                    }
                                    node.play(3, 0);
                                    continue;
                                }
                                node.play(choice, 0);
                                continue;
                            }
                            // On a spade lead, the seat overtakes a winning partner spade with its
                            // lowest higher spade. A partner that is not winning, or that played
                            // no spade, leaves the choice to playLow.
                            if (lead == 3) {
                                if (onTable[partner].suit != 3) {
                                    node.playLow(left, partner, right);
                                    continue;
                                }
                                if (onTable[partner].rank >= onTable[left].rank
                                        && (onTable[right].suit != 3 || onTable[partner].rank >= onTable[right].rank)) {
                                    int idx = firstAbove(nodeCounts[turn][3], nodeHands[turn][3], onTable[partner]);
                                    if (idx != -1) {
                                        node.play(3, idx);
                                        continue;
                                    }
                                    node.playLow(left, partner, right);
                                    continue;
                                }
                                node.playLow(left, partner, right);
                                continue;
                            }
                            // On a side lead, a partner spade leaves the choice to playLow. A
                            // winning partner card of the led suit is overtaken with the seat's
                            // lowest higher card; otherwise the seat plays its lowest.
                            if (onTable[partner].suit == 3) {
                                node.playLow(left, partner, right);
                                continue;
                            }
                            if (onTable[partner].suit == lead && onTable[right].suit != 3) {
                                if (onTable[partner].rank >= onTable[left].rank
                                        && (onTable[right].suit != lead || onTable[partner].rank >= onTable[right].rank)) {
                                    int idx = firstAbove(nodeCounts[turn][lead], nodeHands[turn][lead], onTable[partner]);
                                    if (idx != -1) {
                                        node.play(lead, idx);
                                        continue;
                                    }
                                    node.playLow(left, partner, right);
                                    continue;
                                }
                                node.play(lead, 0);
                                continue;
                            }
                            node.play(lead, 0);
                            continue;
                        }
                        node.playLow(left, partner, right);
                        continue;
                    }
                    node.playLow(left, partner, right);
                }
                // Scores the play-out with the same rules as Bridge.updateScores, using this
                // node's bids and blindNil and the child's trick totals.
                for (int team = 0; team < 2; team++) {
                    scoring: {
                        if (bids[team] != 0) {
                            int mate = team + 2;
                            if (bids[mate] != 0) {
                                int teamBid = bids[team] + bids[mate];
                                int teamTricks = node.tricks[team] + node.tricks[mate];
                                if (teamTricks >= teamBid) {
                                    int overtricks = teamTricks - teamBid;
                                    bagCounts[team] += overtricks;
                                    totals[team] += teamBid * 10 + overtricks;
                                    break scoring;
                                }
                                totals[team] -= teamBid * 10;
                                break scoring;
                            }
                        }
                        int[] seats = {team, team + 2};
                        for (int n = 0; n < 2; n++) {
                            int p = seats[n];
                            if (bids[p] == 0) {
                                if (node.tricks[p] == 0) {
                                    if (blindNil[p]) {
                                        totals[team] += Bridge.vulnBonus;
                                    } else {
                                        totals[team] += Bridge.nonVulnBonus;
                                    }
                                } else {
                                    if (blindNil[p]) {
                                        totals[team] -= Bridge.vulnBonus;
                                    } else {
                                        totals[team] -= Bridge.nonVulnBonus;
                                    }
                                    int taken = node.tricks[p];
                                    bagCounts[team] += taken;
                                    totals[team] += taken;
                                }
                            } else if (node.tricks[p] >= bids[p]) {
                                int overtricks = node.tricks[p] - bids[p];
                                bagCounts[team] += overtricks;
                                totals[team] += bids[p] * 10 + overtricks;
                            } else {
                                totals[team] -= bids[p] * 10;
                            }
                        }
                    }
                    while (bagCounts[team] >= 10) {
                        bagCounts[team] -= 10;
                        totals[team] -= 100;
                    }
                }
                // bags count against a team unless the game is already decided
                int[] adjusted = new int[2];
                // Each point in a total's last digit costs penaltyUnit; for example, 243 becomes
                // 243 - 7 * 3 = 222. This does not apply once this team has reached highLimit or
                // the other team has fallen to lowBound.
                for (int team = 0; team < 2; team++) {
                    int remainder = (totals[team] < 0 ? totals[team] % 10 + 10 : totals[team]) % 10;
                    adjusted[team] = totals[team] < Bridge.highLimit && totals[(team + 1) % 2] > Bridge.lowBound
                            ? totals[team] - Bridge.penaltyUnit * remainder : totals[team];
                }
                int mine = seat % 2;
                int theirs = (seat + 1) % 2;
                int difference = adjusted[mine] - adjusted[theirs];
                // A play-out that ends the game pushes the gap lowLimit further from zero: 40
                // becomes 55, -40 becomes -55, and 0 stays 0.
                if (totals[mine] >= Bridge.highLimit || totals[mine] <= Bridge.lowBound || totals[theirs] >= Bridge.highLimit
                        || totals[theirs] <= Bridge.lowBound) {
                    if (difference > 0) {
                        difference += Bridge.lowLimit;
                    } else if (difference >= 0) {
                        difference = 0;
                    } else {
                        difference += -Bridge.lowLimit;
                    }
                }
                results[variant] = difference;
            }
            // Variants 0 and 1 give team 0 style 3, and variants 2 and 3 give it style 4. An even
            // seat therefore takes the better of its two styles against the other team's worse
            // reply. An odd seat pairs variant 0 with 2 and 1 with 3 for the same max of mins.
            if (this.seat % 2 == 0) {
                return Math.max(Math.min(results[0], results[1]), Math.min(results[2], results[3]));
            }
            return Math.max(Math.min(results[0], results[2]), Math.min(results[1], results[3]));
        }

        /**
         * Plays the card in this node's own arrays with the same steps as Bridge.playCard, but
         * without limit tracking or void marks.
         */
        public void play(int suit, int index) {
            if (playIndex == 0) {
                this.leadSuit = suit;
            }
            played[suit][playedCounts[suit]++] = hands[seat][suit][index];
            Arrays.sort(played[suit], 0, playedCounts[suit], Card.comparator);
            trick[seat] = hands[seat][suit][index];
            Card[] row = hands[seat][suit];
            int last = counts[seat][suit] - 1;
            counts[seat][suit] = last;
            Card temp = row[index];
            row[index] = row[last];
            row[last] = temp;
            Arrays.sort(hands[seat][suit], 0, counts[seat][suit], Card.comparator);
            // next is 0 on the fourth card: the winner takes the trick and leads next.
            int next = playIndex = (playIndex + 1) % 4;
            if (suit == 3) {
                spadesBroken = true;
            }
            if (next == 0) {
                int winner = trickWinner(trick, leadSeat);
                leadSeat = winner;
                seat = winner;
                tricks[winner]++;
            } else {
                seat = (seat + 1) % 4;
            }
        }

        /**
         * Plays to win tricks for the seat's team, choosing by the seat's position in the trick:
         * leading, second, third or last.
         */
        public void playHigh(int left, int partner, int right) {
            int chosen = -1;
            if (playIndex == 0) {
                int s = 0;
                // When leading, the seat looks for the first side suit where the team's top card
                // beats the opponents' top cards. A void partner counts as its top spade plus 14,
                // and void opponents are valued the same way.
                search: while (true) {
                    if (s < 3) {
                        if (counts[seat][s] <= 0) {
                            s++;
                            continue;
                        }
                        int ours = hands[seat][s][counts[seat][s] - 1].rank;
                        if (counts[partner][s] > 0) {
                            if (hands[partner][s][counts[partner][s] - 1].rank > ours) {
                                ours = hands[partner][s][counts[partner][s] - 1].rank;
                            }
                        } else if (counts[partner][3] > 0) {
                            ours = hands[partner][3][counts[partner][3] - 1].rank + 14;
                        }
                        int theirs;
                        if (counts[left][s] > 0) {
                            theirs = hands[left][s][counts[left][s] - 1].rank;
                        } else if (counts[left][3] > 0) {
                            theirs = hands[left][3][counts[left][3] - 1].rank + 14;
                        } else {
                            theirs = -1;
                        }
                        if (counts[right][s] > 0) {
                            if (hands[right][s][counts[right][s] - 1].rank > theirs) {
                                theirs = hands[right][s][counts[right][s] - 1].rank;
                            }
                        } else if (counts[right][3] > 0 && hands[right][3][counts[right][3] - 1].rank + 14 > theirs) {
                            theirs = hands[right][3][counts[right][3] - 1].rank + 14;
                        }
                        if (ours <= theirs) {
                            s++;
                            continue;
                        }
                    } else {
                        // With no such side suit, spades are led when allowed and the team's top
                        // spade beats both opponents' spades; otherwise the seat leads the first
                        // suit it holds.
                        if (spadesBroken && counts[seat][3] > 0 || hasOnlySpades(counts, seat)) {
                            int ours = hands[seat][3][counts[seat][3] - 1].rank;
                            if (counts[partner][3] > 0 && hands[partner][3][counts[partner][3] - 1].rank > ours) {
                                ours = hands[partner][3][counts[partner][3] - 1].rank;
                            }
                            if ((counts[left][3] == 0 || hands[left][3][counts[left][3] - 1].rank < ours)
                                    && (counts[right][3] == 0 || hands[right][3][counts[right][3] - 1].rank < ours)) {
                                chosen = 3;
                                break;
                            }
                        }
                        s = 0;
                        while (true) {
                            if (s >= 4) {
                                break search;
                            }
                            if (counts[seat][s] > 0) {
                                break;
                            }
                            s++;
                        }
                    }
                    chosen = s;
                    break;
                }
                // A spade lead plays the lowest spade when the partner's top spade is above the
                // seat's, and the seat's top spade otherwise.
                if (chosen == 3) {
                    if (counts[partner][3] > 0) {
                        if (hands[partner][3][counts[partner][3] - 1].rank > hands[seat][3][counts[seat][3] - 1].rank) {
                            play(3, 0);
                            return;
                        }
                    }
                    play(3, counts[seat][3] - 1);
                    return;
                }
                // A side lead plays low when left may beat it or ruff it. Otherwise it leads high
                // when it beats right's top or when right can neither follow nor ruff, and low in
                // any other case.
                lowLead: {
                    if (counts[left][chosen] > 0) {
                        if (hands[seat][chosen][counts[seat][chosen] - 1].rank > hands[left][chosen][counts[left][chosen] - 1].rank) {
                            break lowLead;
                        }
                    }
                    if (counts[left][chosen] != 0 || counts[left][3] != 0) {
                        play(chosen, 0);
                        return;
                    }
                }
                if (counts[right][chosen] > 0) {
                    if (hands[seat][chosen][counts[seat][chosen] - 1].rank > hands[right][chosen][counts[right][chosen] - 1].rank) {
                        play(chosen, counts[seat][chosen] - 1);
                        return;
                    }
                }
                if (counts[right][chosen] == 0 && counts[right][3] == 0) {
                    play(chosen, counts[seat][chosen] - 1);
                    return;
                }
                play(chosen, 0);
                return;
            }
            // As second to play and void, the seat ruffs unless the partner is void with spades,
            // or the partner's top can beat right's lead without left beating or ruffing it. When
            // left may ruff, it ruffs above left's top spade if it can.
            if (playIndex == 1) {
                int lead = leadSuit;
                if (counts[seat][lead] == 0) {
                    if (counts[seat][3] == 0) {
                        play(chooseLowDiscard(left, right), 0);
                    } else {
                        trump: {
                            if (counts[partner][lead] != 0 || counts[partner][3] <= 0) {
                                if (counts[partner][lead] > 0) {
                                    if (hands[partner][lead][counts[partner][lead] - 1].rank > trick[right].rank
                                            && (counts[left][lead] == 0 && counts[left][3] == 0 || counts[left][lead] > 0
                                            && hands[partner][lead][counts[partner][lead] - 1].rank > hands[left][lead][counts[left][lead] - 1].rank)) {
                                        break trump;
                                    }
                                }
                                if (counts[left][lead] == 0 && counts[left][3] > 0) {
                                    int idx = firstAbove(counts[seat][3], hands[seat][3], hands[left][3][counts[left][3] - 1]);
                                    if (idx != -1) {
                                        play(3, idx);
                                        return;
                                    }
                                    play(3, 0);
                                    return;
                                }
                                play(3, 0);
                                return;
                            }
                        }
                        play(chooseLowDiscard(left, right), 0);
                    }
                } else {
                    // When following, the seat plays the lowest card above right's lead, and above
                    // left's top as well when it can beat both; otherwise it plays its lowest.
                    int ourTop = hands[seat][lead][counts[seat][lead] - 1].rank;
                    if (ourTop > trick[right].rank) {
                        if (counts[left][lead] > 0
                                && hands[seat][lead][counts[seat][lead] - 1].rank > hands[left][lead][counts[left][lead] - 1].rank) {
                            int rightRank = trick[right].rank;
                            int beat = hands[left][lead][counts[left][lead] - 1].rank > rightRank
                                    ? hands[left][lead][counts[left][lead] - 1].rank : rightRank;
                            int idx = firstAboveRank(counts[seat][lead], hands[seat][lead], beat);
                            play(leadSuit, idx);
                        } else {
                            int idx = firstAbove(counts[seat][lead], hands[seat][lead], trick[right]);
                            play(leadSuit, idx);
                        }
                    } else {
                        play(lead, 0);
                    }
                }
            } else if (playIndex == 2) {
                int lead = leadSuit;
                if (counts[seat][lead] == 0) {
                    if (counts[seat][3] == 0) {
                        play(chooseLowDiscard(left, right), 0);
                    } else {
                        if (trick[right].suit != 3 && (trick[right].suit != lead || trick[partner].rank >= trick[right].rank)
                                && (counts[left][lead] != 0 || counts[left][3] <= 0)
                                && (counts[left][lead] <= 0 || trick[partner].rank >= hands[left][lead][counts[left][lead] - 1].rank)) {
                            play(chooseLowDiscard(left, right), 0);
                        } else {
                            int rightTrump = trick[right].suit == 3 ? trick[right].rank : 0;
                            int beat = counts[left][lead] == 0 && counts[left][3] > 0
                                    ? hands[left][3][counts[left][3] - 1].rank : rightTrump;
                            int idx = firstAboveRank(counts[seat][3], hands[seat][3], beat);
                            if (idx != -1) {
                                play(3, idx);
                            } else {
                                if (trick[right].suit != 3) {
                                    play(3, 0);
                                } else {
                                    int overRight = firstAbove(counts[seat][3], hands[seat][3], trick[right]);
                                    if (overRight != -1) {
                                        play(3, overRight);
                                    } else {
                                        play(chooseLowDiscard(left, right), 0);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Following, right's ruff makes the seat play low. When right is above the
                    // partner, the seat beats right, and left's top where it can, or else plays
                    // its highest or lowest. With the partner winning, it covers only a higher
                    // card left holds.
                    if (trick[right].suit == 3 && lead != 3) {
                        play(lead, 0);
                    } else if (trick[right].suit == lead && trick[partner].rank < trick[right].rank) {
                        if (hands[seat][lead][counts[seat][lead] - 1].rank < trick[right].rank) {
                            play(lead, 0);
                        } else if (counts[left][lead] == 0) {
                            int idx = firstAbove(counts[seat][lead], hands[seat][lead], trick[right]);
                            play(leadSuit, idx);
                        } else {
                            int beat = trick[right].rank;
                            if (hands[left][lead][counts[left][lead] - 1].rank > trick[right].rank) {
                                beat = hands[left][lead][counts[left][lead] - 1].rank;
                            }
                            if (hands[seat][lead][counts[seat][lead] - 1].rank > beat) {
                                int idx = firstAboveRank(counts[seat][lead], hands[seat][lead], beat);
                                play(leadSuit, idx);
                            } else {
                                play(lead, counts[seat][lead] - 1);
                            }
                        }
                    } else {
                        if (counts[left][lead] != 0) {
                            if (hands[left][lead][counts[left][lead] - 1].rank >= trick[partner].rank) {
                                int beat = hands[left][lead][counts[left][lead] - 1].rank;
                                if (hands[seat][lead][counts[seat][lead] - 1].rank > beat) {
                                    int idx = firstAboveRank(counts[seat][lead], hands[seat][lead], beat);
                                    play(leadSuit, idx);
                                    return;
                                }
                                play(lead, counts[seat][lead] - 1);
                                return;
                            }
                        }
                        play(lead, 0);
                    }
                }
            } else {
                // As last to play, left led. Void, the seat discards when the partner is winning
                // and ruffs with its lowest spade when a led-suit card is winning. It overtrumps
                // right's spade if it can, and otherwise discards.
                int lead = leadSuit;
                if (counts[seat][lead] == 0) {
                    if (counts[seat][3] == 0) {
                        play(chooseLowDiscard(left, right), 0);
                    } else {
                        int leftValue = trick[left].rank;
                        int partnerValue;
                        if (trick[partner].suit == lead) {
                            partnerValue = trick[partner].rank;
                        } else if (trick[partner].suit == 3) {
                            partnerValue = trick[partner].rank + 14;
                        } else {
                            partnerValue = 0;
                        }
                        int rightValue;
                        if (trick[right].suit == lead) {
                            rightValue = trick[right].rank;
                        } else if (trick[right].suit == 3) {
                            rightValue = trick[right].rank + 14;
                        } else {
                            rightValue = 0;
                        }
                        if (partnerValue > leftValue && partnerValue > rightValue) {
                            play(chooseLowDiscard(left, right), 0);
                        } else if (leftValue > rightValue) {
                            play(3, 0);
                        } else if (rightValue > 14) {
                            if (hands[seat][3][counts[seat][3] - 1].rank > trick[right].rank) {
                                play(3, firstAbove(counts[seat][3], hands[seat][3], trick[right]));
                            } else {
                                play(chooseLowDiscard(left, right), 0);
                            }
                        } else {
                            play(3, 0);
                        }
                    }
                } else {
                    // Following, a spade from the partner or right on a side lead makes the seat
                    // play low. Otherwise it plays low under a winning partner, or plays the
                    // lowest card above the winning opponent's card.
                    if (lead != 3) {
                        if (trick[partner].suit == 3 || trick[right].suit == 3) {
                            play(lead, 0);
                            return;
                        }
                    }
                    int leftValue = trick[left].rank;
                    int partnerValue;
                    if (trick[partner].suit == lead) {
                        partnerValue = trick[partner].rank;
                    } else {
                        partnerValue = 0;
                    }
                    int rightValue;
                    if (trick[right].suit == lead) {
                        rightValue = trick[right].rank;
                    } else {
                        rightValue = 0;
                    }
                    if (partnerValue > leftValue && partnerValue > rightValue) {
                        play(lead, 0);
                    } else if (leftValue > rightValue) {
                        if (hands[seat][lead][counts[seat][lead] - 1].rank > trick[left].rank) {
                            int idx = firstAbove(counts[seat][lead], hands[seat][lead], trick[left]);
                            play(leadSuit, idx);
                        } else {
                            play(lead, 0);
                        }
                    } else {
                        if (hands[seat][lead][counts[seat][lead] - 1].rank > trick[right].rank) {
                            int idx = firstAbove(counts[seat][lead], hands[seat][lead], trick[right]);
                            play(leadSuit, idx);
                        } else {
                            play(lead, 0);
                        }
                    }
                }
            }
        }

        /**
         * Uses playHigh for style 3; otherwise plays to lose tricks, again by the seat's position
         * in the trick.
         */
        public void playLow(int left, int partner, int right) {
            int style = styles[seat % 2];
            int chosen = 3;
            if (style == 3) {
                playHigh(left, partner, right);
            } else {
                // When leading, the seat picks the first side suit where the team's lowest card,
                // the higher of its own and the partner's, is below the opponents' higher lowest
                // card, and leads its lowest card there.
                if (playIndex == 0) {
                    int s = 0;
                    while (true) {
                        if (s < 3) {
                            if (counts[seat][s] <= 0) {
                                s++;
                                continue;
                            }
                            int ours = hands[seat][s][0].rank;
                            if (counts[partner][s] > 0 && hands[partner][s][0].rank > ours) {
                                ours = hands[partner][s][0].rank;
                            }
                            int theirs;
                            if (counts[left][s] > 0) {
                                theirs = hands[left][s][0].rank;
                            } else {
                                theirs = 0;
                            }
                            if (counts[right][s] > 0 && hands[right][s][0].rank > theirs) {
                                theirs = hands[right][s][0].rank;
                            }
                            if (ours >= theirs) {
                                s++;
                                continue;
                            }
                        } else {
                            // Failing that, it leads spades when allowed and another seat holds
                            // one; then the first side suit another seat holds; then any suit it
                            // holds. The break out of the loop leaves chosen at its starting 3.
                            if (spadesBroken && counts[seat][3] > 0 || hasOnlySpades(counts, seat)) {
                                if (counts[left][3] > 0 || counts[partner][3] > 0 || counts[right][3] > 0) {
                                    break;
                                }
                            }
                            s = 0;
                            while (true) {
                                if (s >= 3) {
                                    for (chosen = 0; chosen < 4; chosen++) {
                                        if (counts[seat][chosen] > 0) {
                                            play(chosen, 0);
                                            return;
                                        }
                                    }
                                    chosen = -1;
                                    play(chosen, 0);
                                    return;
                                }
                                if (counts[seat][s] > 0 && (counts[left][s] > 0 || counts[partner][s] > 0 || counts[right][s] > 0)) {
                                    break;
                                }
                                s++;
                            }
                        }
                        chosen = s;
                        break;
                    }
                    play(chosen, 0);
                    return;
                }
                // As second to play and void, the seat discards the highest card of
                // chooseHighDiscard's suit. Otherwise it plays the highest card under right's
                // lead, or its lowest.
                if (playIndex == 1) {
                    int lead = leadSuit;
                    if (counts[seat][lead] == 0) {
                        int discard = chooseHighDiscard(left, right);
                        play(discard, counts[seat][discard] - 1);
                    } else {
                        int idx = lastBelow(counts[seat][lead], hands[seat][lead], trick[right]);
                        if (idx != -1) {
                            play(leadSuit, idx);
                        } else {
                            play(leadSuit, 0);
                        }
                    }
                } else if (playIndex == 2) {
                    int lead = leadSuit;
                    if (counts[seat][lead] == 0) {
                        if (counts[seat][3] > 0) {
                            if (trick[right].suit == 3) {
                                int idx = lastBelow(counts[seat][3], hands[seat][3], trick[right]);
                                if (idx != -1) {
                                    play(3, idx);
                                    return;
                                }
                            }
                        }
                        int discard = chooseHighDiscard(left, right);
                        play(discard, counts[seat][discard] - 1);
                    } else if (lead != 3 && trick[right].suit == 3) {
                        play(lead, counts[seat][lead] - 1);
                    } else {
                        int high = trick[partner].rank;
                        int beat = trick[right].suit == lead && trick[right].rank > high ? trick[right].rank : high;
                        int idx = lastBelowRank(counts[seat][lead], hands[seat][lead], beat);
                        if (idx != -1) {
                            play(leadSuit, idx);
                        } else {
                            play(leadSuit, 0);
                        }
                    }
                } else {
                    int lead = leadSuit;
                    if (counts[seat][lead] == 0) {
                        int leftValue;
                        if (trick[left].suit == 3) {
                            leftValue = trick[left].rank + 14;
                        } else {
                            leftValue = trick[left].rank;
                        }
                        int rightValue;
                        if (trick[right].suit == 3) {
                            rightValue = trick[right].rank + 14;
                        } else if (trick[right].suit == lead) {
                            rightValue = trick[right].rank;
                        } else {
                            rightValue = 0;
                        }
                        int best = rightValue > leftValue ? rightValue : leftValue;
                        if ((trick[partner].suit == 3 ? trick[partner].rank + 14
                                : trick[partner].suit == lead ? trick[partner].rank : 0) > best) {
                            if (counts[seat][3] > 0) {
                                play(3, counts[seat][3] - 1);
                            } else {
                                int discard = chooseHighDiscard(left, right);
                                play(discard, counts[seat][discard] - 1);
                            }
                        } else {
                            if (counts[seat][3] > 0 && trick[right].suit == 3) {
                                if (hands[seat][3][0].rank < trick[right].rank) {
                                    play(3, lastBelow(counts[seat][3], hands[seat][3], trick[right]));
                                    return;
                                }
                            }
                            int discard = chooseHighDiscard(left, right);
                            play(discard, counts[seat][discard] - 1);
                        }
                    } else {
                        // Following, the seat sheds its highest card when the partner or right
                        // ruffed a side lead, or when the partner is winning. Otherwise it plays
                        // the highest card under the winning card, or its highest.
                        if (lead != 3) {
                            if (trick[partner].suit == 3 || trick[right].suit == 3) {
                                play(lead, counts[seat][lead] - 1);
                                return;
                            }
                        }
                        int beat = trick[left].rank;
                        if (trick[right].suit == lead && trick[right].rank > beat) {
                            beat = trick[right].rank;
                        }
                        if ((trick[partner].suit == lead ? trick[partner].rank : 0) > beat) {
                            play(lead, counts[seat][lead] - 1);
                        } else {
                            int idx = lastBelowRank(counts[seat][lead], hands[seat][lead], beat);
                            if (idx != -1) {
                                play(leadSuit, idx);
                            } else {
                                int current = leadSuit;
                                play(current, counts[seat][current] - 1);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Root node for a deal not yet started: nothing played, the seat leads, both teams use
         * style 3, and 13 cards are counted for the seat.
         */
        public SearchNode(int seat, int[][] counts, Card[][][] hands) {
            styles = new int[]{3, 3};
            this.seat = seat;
            this.counts = counts;
            this.hands = hands;
            playedCounts = new int[]{0, 0, 0, 0};
            played = (Card[][]) Array.newInstance(Card.class, 4, 13);
            trick = new Card[4];
            leadSuit = -1;
            playIndex = 0;
            leadSeat = seat;
            spadesBroken = false;
            tricks = new int[]{0, 0, 0, 0};
            cardsLeft = 13;
        }
    }
}
