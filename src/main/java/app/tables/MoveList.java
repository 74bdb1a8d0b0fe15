/*
 * Fills a fixed 256-slot move array by the generator that gen selects and keeps count as its
 * length. findMove reads each move's to square from bits 0 to 5 and its from square from bits 6 to
 * 11.
 */
package app.tables;

import util.GlUtil;

//moves generated for one generation type; type 5 drops the moves the board rejects
public class MoveList {
    public ScoredMove[] moves;
    public int count;

    public MoveList(int gen, ChessBoard b) {
        moves = new ScoredMove[256];
        count = 0;
        // gen is reused to hold the count that the chosen generator returns.
        gen = switch(gen) {
            case 2 -> GlUtil.generateQuiet(b, moves, 0);
            case 3 -> GlUtil.generateCaptures(b, moves, 0);
            case 5 -> {
                ChessBoard.Move state = b.state;
                // Pieces that are pinned and also in attackMasks for the side to move decide
                // whether every move needs a legality check.
                long pinned = state.pins[b.sideToMove] & b.attackMasks[b.sideToMove];
                int kingSq = b.pieceSquares[(b.sideToMove << 3) + 6][0];
                var x = state.checkers != 0 ? GlUtil.generateCaptures(b, moves, 0) : GlUtil.generateMoves(4, b, moves, 0);
                for(int i = 0; i != x; ) {
                    // isLegal runs only if such a pin exists, the move starts on the king square,
                    // or bits 14 and 15 equal 2. A rejected move is overwritten by the last one
                    // and x shrinks, so i stays put to check the move swapped in.
                    if((pinned != 0 || ((moves[i].move >>> 6) & 63) == kingSq || (moves[i].move & 0xc000) == 32768) && !b.isLegal(moves[i].move)) moves[i].move = moves[--x].move;
                    else i++;
                }
                yield x;
            }
            default -> GlUtil.generateMoves(gen, b, moves, 0);
        };
        count = gen;
    }

    public int findMove(int from, int to) {
        if(moves != null) {
            for(int i = 0; i < count; i++) {
                if(from == ((moves[i].move >>> 6) & 63) && to == (moves[i].move & 63)) return moves[i].move;
            }
        }
        // 0 means no move matches from and to.
        return 0;
    }
}
