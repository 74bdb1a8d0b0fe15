/*
 * Hands out moves one at a time through a staged state machine. A constructor picks the starting
 * stage, and each next call resumes there, falling through cases that generate, score and order
 * moves, and returns 0 once that sequence is done. Each sequence begins with ttMove; when it is 0
 * the picker starts one stage later, and no later stage returns it again.
 */
package app.tables;

import util.GlUtil;

//TT > captures > killers > counter > quiet > bad captures
public class MovePicker {
    public ChessBoard b;
    public ScoredMove[] moves = new ScoredMove[256];
    public int[] killers = new int[2];
    public int refutation;
    public IntGrid[] tables;
    public HistoryTable main;
    public CounterHistoryTable counters;
    public int stage;
    public int margin, ttMove, badCount, end, cursor;
    public int depth, subMask;

    /**
     * Starts at 8 when in check, else by dpth: 0 or more gives 14, -4 to -1 gives 18 (e.g. -3), -5
     * or less gives 21.
     */
    public MovePicker(ChessBoard board, int ttm, int dpth, HistoryTable history, CounterHistoryTable counterHistoryTable, int subSq) {
        b = board;
        main = history;
        counters = counterHistoryTable;
        stage = board.state.checkers != 0 ? 8 : dpth > -1 ? 14 : dpth > -5 ? 18 : 21;
        // Returns before ttMove is set, so stage 21 has no tt stage.
        if(stage == 21) {
            subMask = subSq;
            return;
        }
        if(ttm == 0 || !board.isPseudoLegal(ttm)) ttm = 0;

        ttMove = ttm;
        stage += ttMove == 0 ? 1 : 0;
    }

    /**
     * main and tables stay null; stages 11 to 13 only call scoreMoves(0), which reads neither.
     */
    public MovePicker(ChessBoard board, int ttm, int threshold, CounterHistoryTable counterHistoryTable) {
        b = board;
        counters = counterHistoryTable;
        margin = threshold;
        stage = 11;
        // The tt move is kept only as a pseudo-legal capture passing margin.
        if(ttm == 0 || !board.isPseudoLegal(ttm) || !b.isCapture(ttm) || !b.passesThreshold(ttm, margin)) ttm = 0;
        ttMove = ttm;
        stage += (ttm == 0 ? 1 : 0);
    }

    /**
     * threshold is stored as depth for the stage 5 cut; starts at 0, or at 8 in check.
     */
    public MovePicker(ChessBoard board, int ttm, int threshold, HistoryTable history, CounterHistoryTable counterHistoryTable, IntGrid[] tableGrids, int refutationMove, int[] killerMoves) {
        b = board;
        main = history;
        counters = counterHistoryTable;
        tables = tableGrids;
        refutation = refutationMove;
        killers = new int[]{killerMoves[0], killerMoves[1]};
        depth = threshold;
        stage = board.state.checkers != 0 ? 8 : 0;
        if(ttm == 0 || !board.isPseudoLegal(ttm)) ttm = 0;
        ttMove = ttm;
        stage += ttm == 0 ? 1 : 0;

    }


    /**
     * Stages that end in break leave stage as it is, so later calls keep returning 0.
     */
    public int next(boolean isPVNode) {
        switch(stage) {
            case 0, 8, 11, 14, 18: //transposition table move
                stage++;
                return ttMove;
            case 1:
                cursor = 0;
                badCount = 0;
                end = GlUtil.generateMoves(0, b, moves, 0);
                scoreMoves(0);
                stage++;
            case 2: { //moves failing the threshold are set aside for stage 7
                while(cursor < end) {
                    int best = GlUtil.pickBest(moves, cursor, end);
                    cursor++;
                    if(best != ttMove) {
                        // The cut scales with the picked score: 2048 gives -55 * 2048 / 1024 =
                        // -110.
                        if(b.passesThreshold(best, -55 * moves[cursor - 1].score / 1024)) return best;
                        // badCount never exceeds cursor, so the set-aside list only reuses slots
                        // the loop has passed.
                        moves[badCount++].move = best;
                    }
                }
                stage++;
                if(killers[0] != 0 && killers[0] != ttMove && b.isPseudoLegal(killers[0]) && !b.isCapture(killers[0])) {
                    return killers[0];
                }
            }
            case 3: {
                stage++;
                if(killers[1] != 0 && killers[1] != ttMove && b.isPseudoLegal(killers[1]) && !b.isCapture(killers[1])) {
                    return killers[1];
                }
            }
            case 4: {
                stage++;
                if(refutation != 0 && refutation != ttMove && refutation != killers[0] && refutation != killers[1] && b.isPseudoLegal(refutation)
                        && !b.isCapture(refutation)) {
                    return refutation;
                }
            }
            case 5: //moves scoring at least the threshold are insertion-sorted to the front
                // Generating from badCount keeps the set-aside moves below it.
                cursor = badCount;
                end = GlUtil.generateMoves(1, b, moves, cursor);
                scoreMoves(1);
                ScoredMove temp;
                // Example: depth 2 gives a cut of -8000.
                int seeThreshold = -4000 * depth / 1;
                if(cursor < end) {
                    // Insertion sort of passing moves only: the first slot starts the prefix
                    // whatever its score, and each passing move is swapped to the prefix end, then
                    // shifted past lower scores, so the prefix stays descending.
                    for(int i = cursor, sorted = cursor, j; ++i < end; ) {
                        if(moves[i].score >= seeThreshold) {
                            temp = moves[i];
                            moves[i] = moves[j = ++sorted];
                            while(j != cursor && moves[j - 1].score < temp.score) {
                                moves[j] = moves[--j];
                            }
                            moves[j] = temp;
                        }
                    }
                }
                stage++;
            case 6: {
                // In PV nodes the walk stops at the first negative score, and the moves after it
                // are not returned; moves returned in earlier stages are skipped.
                while(cursor < end && (!isPVNode || moves[cursor].score >= 0)) {
                    int best = moves[cursor++].move;
                    if(best != ttMove && best != killers[0] && best != killers[1] && best != refutation) return best;
                }
                stage++;
                cursor = 0;
            }
            case 7: //moves set aside in stage 2
                if(cursor < badCount) return moves[cursor++].move;
                break;
            case 9:
                cursor = 0;
                end = GlUtil.generateCaptures(b, moves, 0);
                scoreMoves(3);
                stage++;
            case 10: {
                while(cursor < end) {
                    int best = GlUtil.pickBest(moves, cursor, end);
                    cursor++;
                    if(best != ttMove) return best;
                }
                break;
            }
            case 12:
                cursor = 0;
                end = GlUtil.generateMoves(0, b, moves, 0);
                scoreMoves(0);
                stage++;
            case 13: { //only moves passing the margin
                while(cursor < end) {
                    int best = GlUtil.pickBest(moves, cursor, end);
                    cursor++;
                    if(best != ttMove && b.passesThreshold(best, margin)) return best;
                }
                break;
            }
            // Stages 15 to 17 return type-0 moves best first, then quiet moves unscored in
            // generation order; stages 19 to 20 stop after the first list.
            case 15, 19:
                cursor = 0;
                end = GlUtil.generateMoves(0, b, moves, 0);
                scoreMoves(0);
                stage++;
            case 16, 20: {
                while(cursor < end) {
                    int best = GlUtil.pickBest(moves, cursor, end);
                    cursor++;
                    if(best != ttMove) return best;
                }
                if(stage == 20) break;
                cursor = 0;
                end = GlUtil.generateQuiet(b, moves, 0);
                stage++;
            }
            case 17: {
                while(cursor < end) {
                    int best = moves[cursor++].move;
                    if(best != ttMove) return best;
                }
                break;
            }
            case 21:
                cursor = 0;
                end = GlUtil.generateMoves(0, b, moves, 0);
                scoreMoves(0);
                stage++;
            case 22: { //only moves landing on subMask
                while(cursor < end) {
                    int best = GlUtil.pickBest(moves, cursor, end);
                    cursor++;
                    if((best & 63) == subMask) return best;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Scores moves[cursor..end) in place; the stage parameter hides the field. Mode 0 adds the
     * pieceSquare[0] value of the piece on the target square to counter history, mode 1 adds grids
     * to history, and any other mode ranks captures by victim and attacker.
     */
    public void scoreMoves(int stage) {
        ScoredMove move;
        for(int i = cursor; i < end; i++) {
            move = moves[i];
            if(stage == 0) {
                move.score = Evaluation.pieceSquare[0][b.squares[move.move & 63]] + counters.history[b.squares[(move.move >>> 6) & 63]][move.move & 63][b.squares[move.move & 63] & 7];
            }
            else if(stage == 1) {
                // Reads tables 0, 1 and 3; only the third constructor sets tables, and only its
                // stage 5 uses mode 1.
                move.score = main.history[b.sideToMove][move.move & 0xFFF] + tables[0].table[b.squares[(move.move >>> 6) & 63]][move.move & 63]
                        + tables[1].table[b.squares[(move.move >>> 6) & 63]][move.move & 63] + tables[3].table[b.squares[(move.move >>> 6) & 63]][move.move & 63];
            }
            else {
                if(b.isCapture(move.move)) {
                    move.score = Evaluation.pieceSquare[0][b.squares[move.move & 63]] - (b.squares[(move.move >>> 6) & 63] & 7);
                }
                else {
                    // Subtracting 0x10000000 drops non-captures far below capture scores.
                    move.score = main.history[b.sideToMove][move.move & 0xFFF] - 0x10000000;
                }
            }
        }
    }
}
