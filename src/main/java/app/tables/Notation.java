package app.tables;

/**
 * Moves as text in coordinate notation, e.g. "e2e4" or "e7e8q".
 */
public class Notation {

    /**
     * Castling is written as the king's two-square step, or as king takes rook when chess960.
     */
    public static String format(int move, boolean chess960) {
        int from = (move >>> 6) & 63, to = move & 63;
        if ((move & 0xC000) == 0xC000 && !chess960) to = to > from ? from + 2 : from - 2;
        String text = "" + (char) ('a' + (from & 7)) + (char) ('1' + (from >>> 3)) + (char) ('a' + (to & 7)) + (char) ('1' + (to >>> 3));
        return (move & 0xC000) == 0x4000 ? text + "nbrq".charAt((move >>> 12) & 3) : text;
    }
}
