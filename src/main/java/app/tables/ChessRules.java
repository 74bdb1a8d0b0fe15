package app.tables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules as the game screens ask for them (movable squares, targets, the move a tap means, the
 * end of the game) and the computer's search. Everything runs on the engine thread.
 */
public class ChessRules {

    /** King distance between two squares; move animations take their length from it. */
    public static final int[][] moveTable = new int[64][64];

    static {
        for (int a = 0; a < 64; a++) {
            for (int b = 0; b < 64; b++) {
                moveTable[a][b] = Math.max(Math.abs((a & 7) - (b & 7)), Math.abs((a >>> 3) - (b >>> 3)));
            }
        }
    }

    static final int MATE = 32000, INFINITE = 32001, MAX_PLY = 100;
    static final int TT_SIZE = 1 << 16;

    // The search's memory: transposition table, move-ordering histories and killers.
    static final long[] ttKeys = new long[TT_SIZE];
    static final int[] ttMoves = new int[TT_SIZE], ttScores = new int[TT_SIZE], ttDepths = new int[TT_SIZE], ttBounds = new int[TT_SIZE];
    static HistoryTable history = new HistoryTable();
    static CounterHistoryTable captureHistory = new CounterHistoryTable();
    static TableGrid continuation = new TableGrid();
    static IntTable counterMoves = new IntTable();
    static final int[][] killers = new int[MAX_PLY + 2][2];
    static final int[] movedPiece = new int[MAX_PLY + 2], movedTo = new int[MAX_PLY + 2];
    static long deadline;
    static boolean timed, stopped;
    static int nodes, rootDepth;

    /** Forgets what earlier searches learned, for a new game. */
    public void init() {
        synchronized (ChessRules.class) {
            java.util.Arrays.fill(ttKeys, 0L);
            history = new HistoryTable();
            captureHistory = new CounterHistoryTable();
            continuation = new TableGrid();
            counterMoves = new IntTable();
        }
    }

    /** The start position, white to move. */
    public static ChessBoard newBoard() {
        return new ChessBoard(ChessBoard.START, 0);
    }

    /** A copy of the piece codes by square. */
    public static int[] getPieceCodes(ChessBoard b) {
        return b.squares.clone();
    }

    /** The squares of the pieces that give check; empty when there is no check. */
    public static List<Integer> getCapturedPieces(ChessBoard b) {
        List<Integer> list = new ArrayList<>();
        for (long c = b.state.checkers; c != 0; c &= c - 1) list.add(Long.numberOfTrailingZeros(c));
        return list;
    }

    /** The square of the king in check, or -1. */
    public static int getFlags(ChessBoard b) {
        return b.state.checkers != 0 ? b.kingSquare(b.sideToMove) : -1;
    }

    /**
     * 0 while the game goes on (or ends in mate), 1 fifty-move rule, 2 stalemate, 3 threefold
     * repetition, 4 insufficient material.
     */
    public static int getGameEndState(ChessBoard b) {
        if (new MoveList(5, b).count == 0) return b.state.checkers != 0 ? 0 : 2;
        if (b.state.rule50 >= 100) return 1;
        if (b.isRepetition(true)) return 3;
        if (b.isInsufficientMaterial()) return 4;
        return 0;
    }

    public static boolean isCheckmate(ChessBoard b) {
        return b.state.checkers != 0 && new MoveList(5, b).count == 0;
    }

    /** The squares of the pieces that have a legal move. */
    public static Set<Integer> getLegalSquares(ChessBoard b) {
        MoveList list = new MoveList(5, b);
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < list.count; i++) set.add((list.moves[i].move >>> 6) & 63);
        return set;
    }

    /** Where the piece on from may go; castling shows as the king's two-square step. */
    public static Set<Integer> getTargetSquares(ChessBoard b, int from) {
        MoveList list = new MoveList(5, b);
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < list.count; i++) {
            int m = list.moves[i].move;
            if (((m >>> 6) & 63) != from) continue;
            set.add((m & 0xC000) == 0xC000 ? ((m & 63) > from ? from + 2 : from - 2) : m & 63);
        }
        return set;
    }

    /** The legal move from one tapped square to the other, or 0; any of a promotion's four stands for them. */
    public static int validateMove(ChessBoard b, int from, int to) {
        MoveList list = new MoveList(5, b);
        int m = list.findMove(from, to);
        if (m == 0 && (b.squares[from] & 7) == 6 && (to == from + 2 || to == from - 2)) {
            m = list.findMove(from, to > from ? from + 3 : from - 4);
            if ((m & 0xC000) != 0xC000) m = 0;
        }
        return m;
    }

    /**
     * The promotion chosen by the tap on the column of pieces shown from the target square
     * backwards: queen, rook, bishop, knight. 0 when the tap is off the column.
     */
    public static int tryMove(int side, int tap, int from, int to) {
        int step = side == 0 ? -8 : 8;
        for (int piece = 5; piece >= 2; piece--) {
            if (tap == to + (5 - piece) * step) return 0x4000 | (piece - 2) << 12 | from << 6 | to;
        }
        return 0;
    }

    /**
     * The computer's move for the side to move, searched deeper at higher levels (1 Easy, 2 Medium,
     * 3 Hard). The board is left as it was.
     */
    public static synchronized int computeBestMove(ChessBoard b, int level) {
        MoveList list = new MoveList(5, b);
        if (list.count == 0) return 0;
        int maxDepth = level <= 1 ? 1 : level == 2 ? 3 : 6;
        deadline = System.currentTimeMillis() + (level <= 1 ? 1000 : level == 2 ? 2000 : 4000);
        stopped = false;
        timed = false;
        for (int[] k : killers) k[0] = k[1] = 0;
        int best = list.moves[0].move;
        for (int depth = 1; depth <= maxDepth; depth++) {
            // The first depth always finishes, so there is always a move.
            timed = depth > 1;
            rootDepth = depth;
            for (int i = 0; i < list.count; i++) {
                if (list.moves[i].move == best) {
                    ScoredMove first = list.moves[i];
                    list.moves[i] = list.moves[0];
                    list.moves[0] = first;
                }
            }
            int alpha = -INFINITE, bestThis = 0;
            for (int i = 0; i < list.count && !stopped; i++) {
                int m = list.moves[i].move;
                movedPiece[0] = b.squares[(m >>> 6) & 63];
                movedTo[0] = m & 63;
                b.applyMove(m, new ChessBoard.Move(), true);
                int score;
                if (i == 0) score = -search(b, -INFINITE, -alpha, depth - 1, 1);
                else {
                    score = -search(b, -alpha - 1, -alpha, depth - 1, 1);
                    if (score > alpha) score = -search(b, -INFINITE, -alpha, depth - 1, 1);
                }
                b.undoMove(m);
                if (stopped) break;
                if (score > alpha) {
                    alpha = score;
                    bestThis = m;
                }
            }
            if (stopped) break;
            best = bestThis;
            if (alpha >= MATE - MAX_PLY || System.currentTimeMillis() > deadline) break;
        }
        return best;
    }

    static boolean outOfTime() {
        if (timed && (++nodes & 1023) == 0 && System.currentTimeMillis() > deadline) stopped = true;
        return stopped;
    }

    /** Whether a generated move must be tried on the board: king moves, pinned pieces and en passant. */
    static boolean needsLegalityCheck(ChessBoard b, int m) {
        int from = (m >>> 6) & 63;
        long pinned = b.state.pins[b.sideToMove] & b.attackMasks[b.sideToMove];
        return (pinned & (1L << from)) != 0 || from == b.kingSquare(b.sideToMove) || (m & 0xC000) == 0x8000;
    }

    static IntGrid continuationAt(int ply) {
        return ply >= 0 ? continuation.tables[movedPiece[ply]][movedTo[ply]] : continuation.tables[0][0];
    }

    static int search(ChessBoard b, int alpha, int beta, int depth, int ply) {
        if (depth <= 0) return quiescence(b, alpha, beta, 0, ply, -1);
        if (outOfTime()) return 0;
        if (b.state.rule50 >= 100 || b.isRepetition(false) || b.isInsufficientMaterial()) return 0;
        if (ply >= MAX_PLY) return Evaluation.evaluate(b);

        boolean pvNode = beta - alpha > 1;
        boolean inCheck = b.state.checkers != 0;
        int index = (int) (b.state.key & (TT_SIZE - 1));
        int ttMove = 0;
        if (ttKeys[index] == b.state.key) {
            ttMove = ttMoves[index];
            int score = fromTable(ttScores[index], ply);
            if (!pvNode && ttDepths[index] >= depth
                    && (ttBounds[index] == 0 || (ttBounds[index] > 0 ? score >= beta : score <= alpha))) return score;
        }

        IntGrid[] grids = {continuationAt(ply - 1), continuationAt(ply - 2), continuationAt(ply - 3), continuationAt(ply - 4)};
        int refutation = counterMoves.table[movedPiece[ply - 1]][movedTo[ply - 1]];
        MovePicker picker = new MovePicker(b, ttMove, depth, history, captureHistory, grids, refutation, killers[ply]);

        int us = b.sideToMove, alphaAtStart = alpha;
        int best = -INFINITE, bestMove = 0, legal = 0;
        for (int m; (m = picker.next(false)) != 0; ) {
            if (needsLegalityCheck(b, m) && !b.isLegal(m)) continue;
            legal++;
            int from = (m >>> 6) & 63, to = m & 63;
            movedPiece[ply] = b.squares[from];
            movedTo[ply] = to;
            boolean capture = b.isCapture(m);
            int victim = b.squares[to] & 7;
            b.applyMove(m, new ChessBoard.Move(), true);
            // Checks are searched one ply deeper, up to twice the iteration's depth from the root.
            int extension = b.state.checkers != 0 && ply < 2 * rootDepth ? 1 : 0;
            int score;
            if (legal == 1) score = -search(b, -beta, -alpha, depth - 1 + extension, ply + 1);
            else {
                score = -search(b, -alpha - 1, -alpha, depth - 1 + extension, ply + 1);
                if (score > alpha && score < beta) score = -search(b, -beta, -alpha, depth - 1 + extension, ply + 1);
            }
            b.undoMove(m);
            if (stopped) return 0;
            if (score > best) {
                best = score;
                bestMove = m;
                if (score > alpha) alpha = score;
                if (score >= beta) {
                    int bonus = Math.min(depth * depth, 400);
                    if (capture) captureHistory.updateHistory(movedPiece[ply], to, victim, bonus);
                    else {
                        if (killers[ply][0] != m) {
                            killers[ply][1] = killers[ply][0];
                            killers[ply][0] = m;
                        }
                        history.updateHistory(us, m, bonus);
                        for (int g : new int[]{0, 1, 3}) grids[g].table[movedPiece[ply]][to] += bonus;
                        counterMoves.table[movedPiece[ply - 1]][movedTo[ply - 1]] = m;
                    }
                    break;
                }
            }
        }
        if (legal == 0) return inCheck ? -MATE + ply : 0;

        ttKeys[index] = b.state.key;
        ttMoves[index] = bestMove;
        ttScores[index] = toTable(best, ply);
        ttDepths[index] = depth;
        ttBounds[index] = best >= beta ? 1 : best > alphaAtStart ? 0 : -1;
        return best;
    }

    /**
     * Captures until the position is quiet; at depth 0 also quiet checks, from depth -5 on only
     * recaptures on the square of the last move. In check every evasion is searched.
     */
    static int quiescence(ChessBoard b, int alpha, int beta, int depth, int ply, int lastTo) {
        if (outOfTime()) return 0;
        if (b.state.rule50 >= 100 || b.isRepetition(false)) return 0;
        if (ply >= MAX_PLY) return Evaluation.evaluate(b);
        boolean inCheck = b.state.checkers != 0;
        int best = -INFINITE;
        if (!inCheck) {
            best = Evaluation.evaluate(b);
            if (best >= beta) return best;
            if (best > alpha) alpha = best;
        }
        MovePicker picker = new MovePicker(b, 0, depth, history, captureHistory, lastTo);
        int legal = 0;
        for (int m; (m = picker.next(false)) != 0; ) {
            if (needsLegalityCheck(b, m) && !b.isLegal(m)) continue;
            legal++;
            if (!inCheck && !b.passesThreshold(m, 0)) continue;
            b.applyMove(m, new ChessBoard.Move(), true);
            int score = -quiescence(b, -beta, -alpha, depth - 1, ply + 1, m & 63);
            b.undoMove(m);
            if (stopped) return 0;
            if (score > best) {
                best = score;
                if (score > alpha) alpha = score;
                if (score >= beta) break;
            }
        }
        if (inCheck && legal == 0) return -MATE + ply;
        return best;
    }

    // Mate scores are kept in the table as distances from the stored position.
    static int toTable(int score, int ply) {
        return score >= MATE - MAX_PLY ? score + ply : score <= -MATE + MAX_PLY ? score - ply : score;
    }

    static int fromTable(int score, int ply) {
        return score >= MATE - MAX_PLY ? score - ply : score <= -MATE + MAX_PLY ? score + ply : score;
    }
}
