package app.game.board.model;

/**
 * A card. Suits 0-3 are diamonds, clubs, hearts and spades (the order of the quads on the card
 * sheets); ranks run 2-14 with the ace as 14. There is one object per card, so cards compare by
 * identity.
 */
public class PieceKind {
    public static final int DIAMONDS = 0, CLUBS = 1, HEARTS = 2, SPADES = 3;

    public static final PieceKind[] DECK = new PieceKind[52];

    static {
        for (int i = 0; i < 52; i++) {
            DECK[i] = new PieceKind(i / 13, i % 13 + 2);
        }
    }

    public final int suit;
    public final int rank;

    PieceKind(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public static PieceKind of(int suit, int rank) {
        return DECK[suit * 13 + rank - 2];
    }

    /** The card's place in DECK. */
    public int index() {
        return suit * 13 + rank - 2;
    }

    /** Each heart is worth 1 and the queen of spades 13. */
    public int points() {
        return suit == HEARTS ? 1 : (suit == SPADES && rank == 12) ? 13 : 0;
    }

    /** Hands are shown in suit order and, inside a suit, by rank. */
    public int order() {
        return suit * 13 + rank;
    }

    @Override
    public String toString() {
        return "23456789TJQKA".charAt(rank - 2) + "" + "DCHS".charAt(suit);
    }
}
