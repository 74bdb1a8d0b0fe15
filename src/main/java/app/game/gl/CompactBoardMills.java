package app.game.gl;

/**
 * Twelve men's morris: twelve pieces each and the four corner diagonals, which add four mills and
 * their links. The statics hide LocalEngine's, so CompactBoardMills.MILLS is this board's table.
 */
public class CompactBoardMills extends LocalEngine {

    public static final int[][] MILLS = {
            {0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13, 14}, {15, 16, 17}, {18, 19, 20}, {21, 22, 23},
            {0, 9, 21}, {3, 10, 18}, {6, 11, 15}, {1, 4, 7}, {16, 19, 22}, {8, 12, 17}, {5, 13, 20}, {2, 14, 23},
            {0, 3, 6}, {2, 5, 8}, {15, 18, 21}, {17, 20, 23}};

    public static final int[][] NEIGHBOURS = neighbours(MILLS);

    public static int[][] millsAt(int point) {
        return millsAt(MILLS, point);
    }

    public CompactBoardMills() {
        super(12, MILLS, NEIGHBOURS);
    }
}
