package app.tables;

import java.util.Random;

/**
 * A chess position: piece codes by square (type | colour << 3, 0 empty; square = rank * 8 + file,
 * 0 is a1), the side to move (0 white, 1 black) and a chain of states, one per move made, which
 * undoMove walks back and the draw rules read.
 */
public class ChessBoard {

    public static final int WHITE_OO = 1, WHITE_OOO = 2, BLACK_OO = 4, BLACK_OOO = 8;

    /** Castling rights kept when a piece leaves or reaches the square. */
    public static final int[] castleMask = new int[64];

    static final long[][] pieceKeys = new long[16][64];
    static final long[] castleKeys = new long[16];
    static final long[] epKeys = new long[8];
    static final long sideKey;

    public static final long[] knightAttacks = new long[64], kingAttacks = new long[64];
    public static final long[][] pawnAttacks = new long[2][64];

    /** Squares along each direction, nearest first; directions 0-3 are straight, 4-7 diagonal. */
    public static final int[][][] rays = new int[64][8][];
    static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    static final int[] START = {
            4, 2, 3, 5, 6, 3, 2, 4,
            1, 1, 1, 1, 1, 1, 1, 1,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            9, 9, 9, 9, 9, 9, 9, 9,
            12, 10, 11, 13, 14, 11, 10, 12};

    static {
        // A fixed seed gives the same keys on every run.
        Random random = new Random(20260101L);
        for (int p = 0; p < 16; p++) for (int s = 0; s < 64; s++) pieceKeys[p][s] = random.nextLong();
        for (int i = 0; i < 16; i++) castleKeys[i] = random.nextLong();
        for (int i = 0; i < 8; i++) epKeys[i] = random.nextLong();
        sideKey = random.nextLong();

        for (int s = 0; s < 64; s++) {
            castleMask[s] = 15;
            int f = s & 7, r = s >>> 3;
            for (int d = 0; d < 8; d++) {
                int n = 0;
                int[] line = new int[7];
                for (int x = f + DIRECTIONS[d][0], y = r + DIRECTIONS[d][1]; x >= 0 && x < 8 && y >= 0 && y < 8;
                     x += DIRECTIONS[d][0], y += DIRECTIONS[d][1]) {
                    line[n++] = y * 8 + x;
                }
                rays[s] [d] = java.util.Arrays.copyOf(line, n);
            }
            int[][] jumps = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
            for (int[] j : jumps) knightAttacks[s] |= bit(f + j[0], r + j[1]);
            for (int[] d : DIRECTIONS) kingAttacks[s] |= bit(f + d[0], r + d[1]);
            pawnAttacks[0][s] = bit(f - 1, r + 1) | bit(f + 1, r + 1);
            pawnAttacks[1][s] = bit(f - 1, r - 1) | bit(f + 1, r - 1);
        }
        castleMask[4] = 15 & ~(WHITE_OO | WHITE_OOO);
        castleMask[7] = 15 & ~WHITE_OO;
        castleMask[0] = 15 & ~WHITE_OOO;
        castleMask[60] = 15 & ~(BLACK_OO | BLACK_OOO);
        castleMask[63] = 15 & ~BLACK_OO;
        castleMask[56] = 15 & ~BLACK_OOO;
    }

    static long bit(int file, int rank) {
        return file >= 0 && file < 8 && rank >= 0 && rank < 8 ? 1L << (rank * 8 + file) : 0L;
    }

    /**
     * What a move changed and what held before it: one per move made, linked to the one before.
     */
    public static class Move {
        public long checkers;
        /** By colour: the pieces (of either side) that stand alone between a slider and that colour's king. */
        public long[] pins = new long[2];
        public int castling, epSquare = -1, rule50, captured;
        public long key;
        public Move previous;
    }

    public int[] squares = new int[64];
    public int sideToMove;
    public Move state;
    /** By colour: the squares that colour's pieces stand on. */
    public long[] attackMasks = new long[2];
    /** By piece code: the squares of those pieces; pieceCount says how many are valid. */
    public int[][] pieceSquares = new int[16][10];
    public int[] pieceCount = new int[16];
    int[] listIndex = new int[64];

    /**
     * The position with these pieces and side to move. Castling rights go to kings and rooks still
     * on their first squares; no en passant capture is open.
     */
    public ChessBoard(int[] codes, int side) {
        state = new Move();
        for (int s = 0; s < 64; s++) if (codes[s] != 0) put(codes[s], s);
        sideToMove = side;
        if (codes[4] == 6 && codes[7] == 4) state.castling |= WHITE_OO;
        if (codes[4] == 6 && codes[0] == 4) state.castling |= WHITE_OOO;
        if (codes[60] == 14 && codes[63] == 12) state.castling |= BLACK_OO;
        if (codes[60] == 14 && codes[56] == 12) state.castling |= BLACK_OOO;
        state.key ^= castleKeys[state.castling] ^ (side == 1 ? sideKey : 0);
        updateCheckInfo(state);
    }

    void put(int code, int s) {
        squares[s] = code;
        attackMasks[code >>> 3] |= 1L << s;
        listIndex[s] = pieceCount[code];
        pieceSquares[code][pieceCount[code]++] = s;
        state.key ^= pieceKeys[code][s];
    }

    void remove(int s) {
        int code = squares[s];
        squares[s] = 0;
        attackMasks[code >>> 3] &= ~(1L << s);
        int last = pieceSquares[code][--pieceCount[code]];
        listIndex[last] = listIndex[s];
        pieceSquares[code][listIndex[s]] = last;
        state.key ^= pieceKeys[code][s];
    }

    public int kingSquare(int side) {
        return pieceSquares[(side << 3) + 6][0];
    }

    /** Makes the move with its own new state. */
    public void makeMove(int m) {
        applyMove(m, new Move(), true);
    }

    /**
     * Makes a legal or pseudo-legal move. givesCheck tells whether the move checks (getMoveFlags);
     * when false the checkers are not looked for.
     */
    public void applyMove(int m, Move st, boolean givesCheck) {
        int from = (m >>> 6) & 63, to = m & 63, kind = m & 0xC000;
        int us = sideToMove;
        st.previous = state;
        st.key = state.key ^ sideKey;
        st.castling = state.castling;
        st.rule50 = state.rule50 + 1;
        st.epSquare = -1;
        st.captured = 0;
        if (state.epSquare != -1) st.key ^= epKeys[state.epSquare & 7];
        state = st;

        if (kind == 0xC000) {
            int king = squares[from], rook = squares[to];
            remove(from);
            remove(to);
            put(king, to > from ? from + 2 : from - 2);
            put(rook, to > from ? from + 1 : from - 1);
        } else {
            int capSq = kind == 0x8000 ? (us == 0 ? to - 8 : to + 8) : to;
            if (squares[capSq] != 0) {
                st.captured = squares[capSq];
                remove(capSq);
                st.rule50 = 0;
            }
            int piece = squares[from];
            remove(from);
            put(kind == 0x4000 ? ((m >>> 12) & 3) + 2 + (us << 3) : piece, to);
            if ((piece & 7) == 1) {
                st.rule50 = 0;
                if ((to ^ from) == 16 && (pawnAttacks[us][from + (us == 0 ? 8 : -8)] & pieces(us ^ 1, 1)) != 0) {
                    st.epSquare = (from + to) >>> 1;
                    st.key ^= epKeys[st.epSquare & 7];
                }
            }
        }
        st.key ^= castleKeys[st.castling];
        st.castling &= castleMask[from] & castleMask[to];
        st.key ^= castleKeys[st.castling];
        sideToMove = us ^ 1;
        if (givesCheck) updateCheckInfo(st);
        else {
            st.checkers = 0;
            st.pins[0] = blockers(0);
            st.pins[1] = blockers(1);
        }
    }

    /** Takes back the last move made, which must be m. */
    public void undoMove(int m) {
        int from = (m >>> 6) & 63, to = m & 63, kind = m & 0xC000;
        sideToMove ^= 1;
        int us = sideToMove;
        Move st = state;
        if (kind == 0xC000) {
            int kingTo = to > from ? from + 2 : from - 2, rookTo = to > from ? from + 1 : from - 1;
            int king = squares[kingTo], rook = squares[rookTo];
            remove(kingTo);
            remove(rookTo);
            put(king, from);
            put(rook, to);
        } else {
            int piece = squares[to];
            remove(to);
            put(kind == 0x4000 ? 1 + (us << 3) : piece, from);
            if (st.captured != 0) put(st.captured, kind == 0x8000 ? (us == 0 ? to - 8 : to + 8) : to);
        }
        state = st.previous;
    }

    void updateCheckInfo(Move st) {
        st.checkers = attackersTo(kingSquare(sideToMove), attackMasks[0] | attackMasks[1]) & attackMasks[sideToMove ^ 1];
        st.pins[0] = blockers(0);
        st.pins[1] = blockers(1);
    }

    public long pieces(int side, int type) {
        long b = 0;
        int code = (side << 3) + type;
        for (int i = 0; i < pieceCount[code]; i++) b |= 1L << pieceSquares[code][i];
        return b;
    }

    /** Squares reached from s along the given directions, each ray stopping at the first occupied square. */
    public static long slide(int s, long occupied, int firstDir, int lastDir) {
        long b = 0;
        for (int d = firstDir; d <= lastDir; d++) {
            for (int t : rays[s][d]) {
                b |= 1L << t;
                if ((occupied & (1L << t)) != 0) break;
            }
        }
        return b;
    }

    /** Pieces of both sides that attack s, with occupied standing for the board. */
    public long attackersTo(int s, long occupied) {
        long rooksQueens = pieces(0, 4) | pieces(0, 5) | pieces(1, 4) | pieces(1, 5);
        long bishopsQueens = pieces(0, 3) | pieces(0, 5) | pieces(1, 3) | pieces(1, 5);
        return ((pawnAttacks[1][s] & pieces(0, 1)) | (pawnAttacks[0][s] & pieces(1, 1))
                | (knightAttacks[s] & (pieces(0, 2) | pieces(1, 2)))
                | (kingAttacks[s] & (pieces(0, 6) | pieces(1, 6)))
                | (slide(s, occupied, 0, 3) & rooksQueens)
                | (slide(s, occupied, 4, 7) & bishopsQueens)) & occupied;
    }

    public boolean isAttacked(int s, int bySide) {
        return (attackersTo(s, attackMasks[0] | attackMasks[1]) & attackMasks[bySide]) != 0;
    }

    /** Pieces standing alone between side's king and an enemy slider on its line. */
    long blockers(int side) {
        long result = 0;
        int k = kingSquare(side);
        for (int d = 0; d < 8; d++) {
            int first = -1;
            for (int t : rays[k][d]) {
                int code = squares[t];
                if (code == 0) continue;
                if (first == -1) { first = t; continue; }
                int type = code & 7;
                if ((code >>> 3) != side && (type == 5 || (d < 4 ? type == 4 : type == 3))) result |= 1L << first;
                break;
            }
        }
        return result;
    }

    /** Whether the pseudo-legal move m leaves the mover's king safe. */
    public boolean isLegal(int m) {
        int us = sideToMove;
        applyMove(m, new Move(), false);
        boolean legal = !isAttacked(kingSquare(us), us ^ 1);
        undoMove(m);
        return legal;
    }

    /** Whether m is among the moves the generators give in this position. */
    public boolean isPseudoLegal(int m) {
        ScoredMove[] list = new ScoredMove[256];
        int n = state.checkers != 0 ? util.GlUtil.generateCaptures(this, list, 0) : util.GlUtil.generateMoves(4, this, list, 0);
        for (int i = 0; i < n; i++) if (list[i].move == m) return true;
        return false;
    }

    /** Captures and promotions: the moves that change the material. */
    public boolean isCapture(int m) {
        int kind = m & 0xC000;
        return kind == 0x4000 || kind == 0x8000 || (kind == 0 && squares[m & 63] != 0);
    }

    /** Whether the side to move is in check after the move. */
    public boolean getMoveFlags(int m) {
        applyMove(m, new Move(), true);
        boolean check = state.checkers != 0;
        undoMove(m);
        return check;
    }

    static final int[] SEE_VALUE = {0, 100, 320, 330, 500, 900, 20000, 0};

    /**
     * Whether the exchange the move starts on its target square wins at least threshold, each
     * side taking back with its least valuable attacker.
     */
    public boolean passesThreshold(int m, int threshold) {
        if ((m & 0xC000) != 0) return 0 >= threshold;
        int from = (m >>> 6) & 63, to = m & 63;
        int swap = SEE_VALUE[squares[to] & 7] - threshold;
        if (swap < 0) return false;
        swap = SEE_VALUE[squares[from] & 7] - swap;
        if (swap <= 0) return true;
        long occupied = (attackMasks[0] | attackMasks[1]) ^ (1L << from) ^ (1L << to);
        int stm = sideToMove;
        long attackers = attackersTo(to, occupied);
        int res = 1;
        while (true) {
            stm ^= 1;
            attackers &= occupied;
            long mine = attackers & attackMasks[stm];
            if (mine == 0) break;
            res ^= 1;
            int type = 1;
            long bb = 0;
            for (; type <= 6; type++) if ((bb = mine & pieces(stm, type)) != 0) break;
            if (type == 6) return (attackers & ~attackMasks[stm]) != 0 ? res == 0 : res == 1;
            if ((swap = SEE_VALUE[type] - swap) < res) break;
            occupied ^= Long.lowestOneBit(bb);
            attackers |= attackersTo(to, occupied);
        }
        return res == 1;
    }

    /** The position has stood before, twice before when threefold, since the last capture or pawn move. */
    public boolean isRepetition(boolean threefold) {
        int count = 0;
        Move st = state;
        for (int i = 2; i <= state.rule50; i += 2) {
            if (st.previous == null || st.previous.previous == null) break;
            st = st.previous.previous;
            if (st.key == state.key && ++count == (threefold ? 2 : 1)) return true;
        }
        return false;
    }

    /** No pawn, rook or queen, and at most one minor piece or only bishops all on one colour of square. */
    public boolean isInsufficientMaterial() {
        for (int side = 0; side < 2; side++) {
            if (pieceCount[(side << 3) + 1] + pieceCount[(side << 3) + 4] + pieceCount[(side << 3) + 5] != 0) return false;
        }
        int knights = pieceCount[2] + pieceCount[10];
        long bishops = pieces(0, 3) | pieces(1, 3);
        if (knights + Long.bitCount(bishops) <= 1) return true;
        long dark = 0xAA55AA55AA55AA55L;
        return knights == 0 && ((bishops & dark) == 0 || (bishops & ~dark) == 0);
    }
}
