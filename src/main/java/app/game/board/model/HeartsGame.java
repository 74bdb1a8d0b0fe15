package app.game.board.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * The Hearts rules and the computer players. Seat 0 is the player, then clockwise 1 (left),
 * 2 (across) and 3 (right). The two of clubs leads the first trick, the leader's suit must be
 * followed, hearts are not led before one was played and no points go on the first trick; each
 * heart counts 1 and the queen of spades 13, and whoever takes all 26 shoots the moon. Rounds pass
 * three cards left, right, across, then none; the game ends once someone reaches 100, and the lowest
 * score wins.
 */
public class HeartsGame {

    public static final int GAME_OVER_SCORE = 100;

    /** The receiving seat's offset for rounds 1, 2, 3, 4, ...: left, right, across, no pass. */
    public static final int[] PASS_DIRECTIONS = {1, 3, 2, 0};

    public static final Comparator<PieceKind> BY_ORDER = new Comparator<PieceKind>() {
        @Override
        public int compare(PieceKind a, PieceKind b) {
            return a.order() - b.order();
        }
    };

    public Random random = new Random();

    @SuppressWarnings("unchecked")
    public List<PieceKind>[] hands = new List[4];

    /** The current trick by seat; null where the seat has not played yet. */
    public PieceKind[] trick = new PieceKind[4];
    public int leader;
    public int turn;
    public int played;
    public int tricksPlayed;
    public boolean heartsBroken;

    /** The cards already played this round, by DECK index. */
    public boolean[] gone = new boolean[52];

    /** Points taken in this round's tricks. */
    public int[] roundPoints = new int[4];
    public int[] scores = new int[4];

    /** Rounds dealt so far in this game. */
    public int round;

    public HeartsGame() {
        for (int s = 0; s < 4; s++) {
            hands[s] = new ArrayList<PieceKind>();
        }
    }

    public void newGame() {
        scores = new int[4];
        round = 0;
    }

    public void deal() {
        List<PieceKind> deck = new ArrayList<PieceKind>();
        Collections.addAll(deck, PieceKind.DECK);
        Collections.shuffle(deck, random);
        for (int s = 0; s < 4; s++) {
            hands[s] = new ArrayList<PieceKind>(deck.subList(13 * s, 13 * s + 13));
            Collections.sort(hands[s], BY_ORDER);
        }
        trick = new PieceKind[4];
        played = 0;
        tricksPlayed = 0;
        heartsBroken = false;
        gone = new boolean[52];
        roundPoints = new int[4];
        round++;
    }

    /** The offset of the seat each one passes to this round; 0 when there is no pass. */
    public int passDirection() {
        return PASS_DIRECTIONS[(round - 1) % 4];
    }

    /** Every seat gives its three cards to the seat passDirection() on. */
    public void pass(List<PieceKind>[] passes) {
        int dir = passDirection();
        for (int s = 0; s < 4; s++) {
            hands[s].removeAll(passes[s]);
        }
        for (int s = 0; s < 4; s++) {
            hands[(s + dir) % 4].addAll(passes[s]);
        }
        for (int s = 0; s < 4; s++) {
            Collections.sort(hands[s], BY_ORDER);
        }
    }

    /** The holder of the two of clubs leads. */
    public void startPlay() {
        for (int s = 0; s < 4; s++) {
            if (hands[s].contains(PieceKind.of(PieceKind.CLUBS, 2))) {
                leader = turn = s;
            }
        }
    }

    public List<PieceKind> legalCards(int seat) {
        List<PieceKind> hand = hands[seat];
        List<PieceKind> legal = new ArrayList<PieceKind>();
        if (played == 0) {
            if (tricksPlayed == 0) {
                legal.add(PieceKind.of(PieceKind.CLUBS, 2));
                return legal;
            }
            if (!heartsBroken) {
                for (PieceKind c : hand) {
                    if (c.suit != PieceKind.HEARTS) legal.add(c);
                }
            }
        } else {
            int suit = trick[leader].suit;
            for (PieceKind c : hand) {
                if (c.suit == suit) legal.add(c);
            }
            if (legal.isEmpty() && tricksPlayed == 0) {
                for (PieceKind c : hand) {
                    if (c.points() == 0) legal.add(c);
                }
            }
        }
        // Where a rule leaves nothing, any card goes.
        if (legal.isEmpty()) {
            legal.addAll(hand);
        }
        return legal;
    }

    public void play(int seat, PieceKind card) {
        hands[seat].remove(card);
        trick[seat] = card;
        gone[card.index()] = true;
        if (card.suit == PieceKind.HEARTS) {
            heartsBroken = true;
        }
        played++;
        turn = (seat + 1) % 4;
    }

    public boolean trickComplete() {
        return played == 4;
    }

    /** The highest card of the led suit takes the trick. */
    public int trickWinner() {
        int winner = leader;
        for (int s = 0; s < 4; s++) {
            PieceKind c = trick[s];
            if (c != null && c.suit == trick[leader].suit && c.rank > trick[winner].rank) {
                winner = s;
            }
        }
        return winner;
    }

    public int trickPoints() {
        int points = 0;
        for (PieceKind c : trick) {
            if (c != null) points += c.points();
        }
        return points;
    }

    /** Gives the trick to its winner, who leads the next one; returns the winner. */
    public int collectTrick() {
        int winner = trickWinner();
        roundPoints[winner] += trickPoints();
        tricksPlayed++;
        trick = new PieceKind[4];
        played = 0;
        leader = turn = winner;
        return winner;
    }

    public boolean roundOver() {
        return tricksPlayed == 13;
    }

    /**
     * Adds the round to the scores and returns what each seat scored: its points, or for a seat
     * that took all 26, 0 for it and 26 for each other seat.
     */
    public int[] endRound() {
        int[] points = roundPoints.clone();
        for (int s = 0; s < 4; s++) {
            if (roundPoints[s] == 26) {
                for (int o = 0; o < 4; o++) {
                    points[o] = o == s ? 0 : 26;
                }
            }
        }
        for (int s = 0; s < 4; s++) {
            scores[s] += points[s];
        }
        return points;
    }

    public boolean isOver() {
        for (int score : scores) {
            if (score >= GAME_OVER_SCORE) return true;
        }
        return false;
    }

    /** 1 for the lowest score; seats with equal scores share the better place. */
    public int placeOf(int seat) {
        int place = 1;
        for (int s = 0; s < 4; s++) {
            if (scores[s] < scores[seat]) place++;
        }
        return place;
    }

    // ---------------------------------------------------------------- the computer players

    /**
     * Level 1 passes three cards at random; level 2 its three highest; level 3 the queen, king and
     * ace of spades and high hearts first, then the highest of its shortest other suit.
     */
    public List<PieceKind> choosePass(int seat, int level) {
        List<PieceKind> hand = new ArrayList<PieceKind>(hands[seat]);
        if (level == 1) {
            Collections.shuffle(hand, random);
            return new ArrayList<PieceKind>(hand.subList(0, 3));
        }
        final int[] suitCounts = new int[4];
        for (PieceKind c : hand) suitCounts[c.suit]++;
        final boolean hard = level >= 3;
        Collections.sort(hand, new Comparator<PieceKind>() {
            @Override
            public int compare(PieceKind a, PieceKind b) {
                return passWeight(b, hard, suitCounts) - passWeight(a, hard, suitCounts);
            }
        });
        return new ArrayList<PieceKind>(hand.subList(0, 3));
    }

    static int passWeight(PieceKind c, boolean hard, int[] suitCounts) {
        if (!hard) return c.rank;
        if (c.suit == PieceKind.SPADES && c.rank >= 12) return 100 + c.rank;
        if (c.suit == PieceKind.HEARTS && c.rank >= 11) return 60 + c.rank;
        return c.rank * 3 - suitCounts[c.suit] * 2;
    }

    /**
     * Level 1 plays a random allowed card. Levels 2 and 3 lead low, stay under the trick's winning
     * card where they can, and throw the queen of spades or their highest hearts when void; level 3
     * also takes a trick without points with its highest card (but the queen of spades) when it
     * plays last, and leads no king or ace of spades while the queen is out.
     */
    public PieceKind chooseCard(int seat, int level) {
        List<PieceKind> legal = legalCards(seat);
        if (level == 1) {
            return legal.get(random.nextInt(legal.size()));
        }
        PieceKind lowest = legal.get(0), highest = legal.get(0);
        for (PieceKind c : legal) {
            if (c.rank < lowest.rank) lowest = c;
            if (c.rank > highest.rank) highest = c;
        }
        if (played == 0) {
            if (level >= 3 && !gone[PieceKind.of(PieceKind.SPADES, 12).index()]) {
                // A king or ace of spades led while the queen is out may draw her onto the own trick.
                PieceKind best = null;
                for (PieceKind c : legal) {
                    if ((c.suit != PieceKind.SPADES || c.rank < 13) && (best == null || c.rank < best.rank)) best = c;
                }
                if (best != null) return best;
            }
            return lowest;
        }
        int suit = trick[leader].suit;
        int winning = trick[trickWinner()].rank;
        if (legal.get(0).suit == suit) {
            PieceKind under = null;
            for (PieceKind c : legal) {
                if (c.rank < winning && (under == null || c.rank > under.rank)) under = c;
            }
            if (level >= 3 && played == 3 && trickPoints() == 0) {
                PieceKind queen = PieceKind.of(PieceKind.SPADES, 12);
                return highest == queen && legal.size() > 1 ? (under != null ? under : lowest) : highest;
            }
            if (under != null) return under;
            return played == 3 ? highest : lowest;
        }
        // Void in the led suit: the queen of spades, else the highest heart, else the highest card.
        PieceKind queen = PieceKind.of(PieceKind.SPADES, 12);
        if (legal.contains(queen)) return queen;
        PieceKind heart = null;
        for (PieceKind c : legal) {
            if (c.suit == PieceKind.HEARTS && (heart == null || c.rank > heart.rank)) heart = c;
        }
        return heart != null ? heart : highest;
    }
}
