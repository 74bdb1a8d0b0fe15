package app.game.gl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * Nine men's morris: the rules and the computer player. Player 1 is the computer (or the remote
 * player), player 2 the local user; either may act first. A turn is a placement while pieces are
 * in hand, then a move to a neighbouring point, or to any empty point with three pieces left. A
 * placement or move that closes a mill is followed by a removal by the same player. Every applied
 * action pushes a snapshot, so setRegion takes actions back newest first.
 */
public class LocalEngine extends GameState {

    /** The mills in line order: the mill highlight runs from the first point to the last. */
    public static final int[][] MILLS = {
            {0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}, {12, 13, 14}, {15, 16, 17}, {18, 19, 20}, {21, 22, 23},
            {0, 9, 21}, {3, 10, 18}, {6, 11, 15}, {1, 4, 7}, {16, 19, 22}, {8, 12, 17}, {5, 13, 20}, {2, 14, 23}};

    public static final int[][] NEIGHBOURS = neighbours(MILLS);

    public static int[][] millsAt(int point) {
        return millsAt(MILLS, point);
    }

    /** Two points are neighbours when they follow each other in a mill. */
    protected static int[][] neighbours(int[][] mills) {
        List<List<Integer>> lists = new ArrayList<>();
        for (int i = 0; i < 24; i++) lists.add(new ArrayList<Integer>());
        for (int[] m : mills) {
            for (int i = 0; i < 2; i++) {
                lists.get(m[i]).add(m[i + 1]);
                lists.get(m[i + 1]).add(m[i]);
            }
        }
        int[][] result = new int[24][];
        for (int i = 0; i < 24; i++) {
            result[i] = new int[lists.get(i).size()];
            for (int j = 0; j < result[i].length; j++) result[i][j] = lists.get(i).get(j);
        }
        return result;
    }

    protected static int[][] millsAt(int[][] mills, int point) {
        List<int[]> found = new ArrayList<>();
        for (int[] m : mills) {
            if (m[0] == point || m[1] == point || m[2] == point) found.add(m);
        }
        return found.toArray(new int[0][]);
    }

    // Scores of the search, from player 1's side.
    static final int WIN = 100000;
    // The search stops deepening once a level has used this many positions.
    static final int NODE_BUDGET = 60000;

    public final int[][] mills;
    public final int[][] neighbours;

    // Owner of each point: 0 empty, 1 or 2.
    public int[] board = new int[24];
    // Pieces in hand and on the board, indexed by player.
    public int[] hand;
    public int[] onBoard = new int[3];
    // Side to act, -1 before the first action.
    public int mode = -1;
    // The side to act closed a mill and must remove a piece.
    public boolean removing = false;
    // Positions after each turn once both hands are empty, for the threefold repetition.
    public List<Long> history = new ArrayList<>();
    public Deque<Object[]> snapshots = new ArrayDeque<>();

    public Random random = new Random();
    public int nodes;

    public LocalEngine() {
        this(9, MILLS, NEIGHBOURS);
    }

    protected LocalEngine(int men, int[][] mills, int[][] neighbours) {
        this.mills = mills;
        this.neighbours = neighbours;
        hand = new int[]{0, men, men};
    }

    // ---- the rules ----

    void push() {
        snapshots.push(new Object[]{board.clone(), hand.clone(), onBoard.clone(), mode, removing, history.size()});
    }

    void pop() {
        Object[] s = snapshots.pop();
        board = (int[]) s[0];
        hand = (int[]) s[1];
        onBoard = (int[]) s[2];
        mode = (Integer) s[3];
        removing = (Boolean) s[4];
        int size = (Integer) s[5];
        while (history.size() > size) history.remove(history.size() - 1);
    }

    boolean flies(int player) {
        return hand[player] == 0 && onBoard[player] == 3;
    }

    boolean inMill(int point) {
        int owner = board[point];
        for (int[] m : mills) {
            if ((m[0] == point || m[1] == point || m[2] == point)
                    && board[m[0]] == owner && board[m[1]] == owner && board[m[2]] == owner) return true;
        }
        return false;
    }

    List<Integer> empties() {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < 24; i++) if (board[i] == 0) result.add(i);
        return result;
    }

    List<Integer> targets(int point) {
        int owner = board[point];
        if (owner == 0) return new ArrayList<>();
        if (flies(owner)) return empties();
        List<Integer> result = new ArrayList<>();
        for (int n : neighbours[point]) if (board[n] == 0) result.add(n);
        return result;
    }

    List<Integer> movable(int player) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            if (board[i] == player && !targets(i).isEmpty()) result.add(i);
        }
        return result;
    }

    List<Integer> removable(int player) {
        List<Integer> free = new ArrayList<>(), all = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            if (board[i] != player) continue;
            all.add(i);
            if (!inMill(i)) free.add(i);
        }
        return free.isEmpty() ? all : free;
    }

    boolean hasMove(int player) {
        if (hand[player] > 0) return onBoard[1] + onBoard[2] < 24;
        return !movable(player).isEmpty();
    }

    boolean lost(int player) {
        return hand[player] + onBoard[player] < 3 || (mode == player && !removing && !hasMove(player));
    }

    long position() {
        long key = mode;
        for (int i = 0; i < 24; i++) key = key * 3 + board[i];
        return key;
    }

    void endTurn(int player) {
        removing = false;
        mode = 3 - player;
        if (hand[1] == 0 && hand[2] == 0) history.add(position());
    }

    /** A placement (from -1) or move; returns false and changes nothing when it is not legal. */
    boolean move(int player, int[] m) {
        int from = m[0], to = m[1];
        if ((mode != -1 && mode != player) || removing || to < 0 || to > 23 || board[to] != 0) return false;
        if (from == -1 ? hand[player] == 0 : (hand[player] > 0 || board[from] != player || !targets(from).contains(to))) return false;
        push();
        mode = player;
        if (from == -1) {
            hand[player]--;
            onBoard[player]++;
        } else board[from] = 0;
        board[to] = player;
        // A closed mill asks for a removal, unless the opponent has nothing on the board to remove.
        if (inMill(to) && onBoard[3 - player] > 0) removing = true;
        else endTurn(player);
        return true;
    }

    boolean remove(int player, int point) {
        if (mode != player || !removing || !removable(3 - player).contains(point)) return false;
        push();
        board[point] = 0;
        onBoard[3 - player]--;
        endTurn(player);
        return true;
    }

    // ---- GameState ----

    @Override
    public boolean canMove(int[] m) {
        return move(1, m);
    }

    @Override
    public boolean isValidMove(int[] m) {
        return move(2, m);
    }

    @Override
    public boolean isMarked(int point) {
        return remove(1, point);
    }

    @Override
    public boolean isLocked(int point) {
        return remove(2, point);
    }

    /** Takes back the newest action; the arguments are the logged action, which the snapshot already holds. */
    @Override
    public void setRegion(int player, int type, int m0, int m1) {
        if (!snapshots.isEmpty()) pop();
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public int getIndex() {
        return removing ? 2 : 1;
    }

    @Override
    public long getStartTime() {
        return hand[2];
    }

    @Override
    public List<Integer> getIndices() {
        return movable(2);
    }

    @Override
    public List<Integer> getIndicesAt(int point) {
        return point == -1 ? empties() : targets(point);
    }

    @Override
    public List<Integer> getGroup(int player) {
        return removable(player);
    }

    /** 1: the board is full and nobody can move; 2: the position has come up a third time. */
    @Override
    public int getSize() {
        if (removing) return 0;
        if (onBoard[1] + onBoard[2] == 24) return 1;
        if (!history.isEmpty() && Collections.frequency(history, history.get(history.size() - 1)) >= 3) return 2;
        return 0;
    }

    @Override
    public boolean isVisible() {
        return lost(2);
    }

    @Override
    public long getEndTime() {
        return hand[2] + onBoard[2];
    }

    @Override
    public boolean isEnabled() {
        return lost(1);
    }

    @Override
    public long getTime() {
        return hand[1] + onBoard[1];
    }

    @Override
    public boolean isDone() {
        return getSize() != 0 || lost(1) || lost(2);
    }

    /** Bits 0-23 player 2's points (bit k is point 23 - k), 28-31 its hand; 32-55 and 60-63 the same for player 1. */
    @Override
    public long getDuration() {
        long packed = ((long) hand[1] << 60) | ((long) hand[2] << 28);
        for (int i = 0; i < 24; i++) {
            if (board[i] == 2) packed |= 1L << (23 - i);
            else if (board[i] == 1) packed |= 1L << (55 - i);
        }
        return packed;
    }

    /** Picks and applies player 1's placement or move; returns {from, to}. */
    @Override
    public int[] getColors(int level) {
        int[] best = (int[]) choose(level, actions(1, false));
        move(1, best);
        return best;
    }

    /** Picks and applies player 1's removal; returns the point. */
    @Override
    public int getLevel(int level) {
        int[] best = (int[]) choose(level, actions(1, true));
        remove(1, best[0]);
        return best[0];
    }

    // ---- the computer player ----

    /** Removals as {point}, placements and moves as {from, to}; mill-closing moves first. */
    List<int[]> actions(int player, boolean removal) {
        List<int[]> result = new ArrayList<>();
        if (removal) {
            for (int p : removable(3 - player)) result.add(new int[]{p});
            return result;
        }
        List<int[]> quiet = new ArrayList<>();
        if (hand[player] > 0) {
            for (int to : empties()) (closes(player, -1, to) ? result : quiet).add(new int[]{-1, to});
        } else {
            for (int from = 0; from < 24; from++) {
                if (board[from] != player) continue;
                for (int to : targets(from)) (closes(player, from, to) ? result : quiet).add(new int[]{from, to});
            }
        }
        result.addAll(quiet);
        return result;
    }

    boolean closes(int player, int from, int to) {
        for (int[] m : mills) {
            if (m[0] != to && m[1] != to && m[2] != to) continue;
            boolean closed = true;
            for (int p : m) if (p != to && (board[p] != player || p == from)) closed = false;
            if (closed) return true;
        }
        return false;
    }

    /** Level 1 looks two actions ahead with noise, 2 three, 3 five, each within the node budget. */
    Object choose(int level, List<int[]> candidates) {
        Collections.shuffle(candidates, random);
        int depth = level <= 1 ? 2 : level == 2 ? 3 : 5;
        int[] best = candidates.get(0);
        nodes = 0;
        for (int d = 1; d <= depth && nodes < NODE_BUDGET; d++) {
            int[] found = null;
            int bestScore = Integer.MIN_VALUE;
            for (int[] a : candidates) {
                apply(1, a);
                int score = search(d - 1, Integer.MIN_VALUE, Integer.MAX_VALUE);
                pop();
                if (level <= 1) score += random.nextInt(120);
                if (score > bestScore) {
                    bestScore = score;
                    found = a;
                }
            }
            // A level cut short by the budget is not trusted over the last complete one.
            if (nodes < NODE_BUDGET || d == 1) best = found;
        }
        return best;
    }

    void apply(int player, int[] a) {
        if (a.length == 1) remove(player, a[0]);
        else move(player, a);
    }

    int search(int depth, int alpha, int beta) {
        nodes++;
        // The same order as the game's own checks: a draw comes before a loss.
        if (getSize() != 0) return 0;
        if (lost(1)) return -WIN - depth;
        if (lost(2)) return WIN + depth;
        if (depth == 0 || nodes >= NODE_BUDGET) return evaluate();
        int player = mode;
        boolean max = player == 1;
        int best = max ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        for (int[] a : actions(player, removing)) {
            apply(player, a);
            int score = search(depth - 1, alpha, beta);
            pop();
            if (max) {
                best = Math.max(best, score);
                alpha = Math.max(alpha, score);
            } else {
                best = Math.min(best, score);
                beta = Math.min(beta, score);
            }
            if (alpha >= beta) break;
        }
        return best;
    }

    /** Material, a pending removal, closed and open mills and, when moving, mobility. */
    int evaluate() {
        int score = 100 * ((hand[1] + onBoard[1]) - (hand[2] + onBoard[2]));
        if (removing) score += mode == 1 ? 80 : -80;
        for (int[] m : mills) {
            int a = 0, b = 0;
            for (int p : m) {
                if (board[p] == 1) a++;
                else if (board[p] == 2) b++;
            }
            if (a == 3) score += 12;
            else if (b == 3) score -= 12;
            else if (a == 2 && b == 0) score += 6;
            else if (b == 2 && a == 0) score -= 6;
        }
        if (hand[1] == 0 && !flies(1)) score += 3 * movable(1).size();
        if (hand[2] == 0 && !flies(2)) score -= 3 * movable(2).size();
        return score;
    }
}
