package app.dice.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Backgammon rules and the computer player. Each side counts its checkers on its own points:
 * index 0 holds the checkers borne off, 1..24 the points (1 is the last point of its home board,
 * 24 the farthest) and 25 the bar. A point p of one side is point 25 - p of the other.
 * Moves are from/to pairs in the mover's points; bearing off goes to 0.
 */
public class GameRules {

    public static final int HUMAN = 2, CPU = 1;

    public Engine engine = new Engine();
    public Evaluator evaluator = new Evaluator();
    public Random random = new Random();

    /** The position and the legal moves of either side. */
    public static class Engine {
        /** The human's checkers. */
        public int[] size = new int[26];
        /** The computer's checkers. */
        public int[] mode = new int[26];
        /** Set by the controller: true after the computer moved, false after the human did. */
        public boolean playerTurn;

        public void reset(boolean start) {
            size = new int[26];
            mode = new int[26];
            for (int[] side : new int[][]{size, mode}) {
                side[24] = 2;
                side[13] = 5;
                side[8] = 3;
                side[6] = 5;
            }
        }

        /** The human's legal plays for the roll, each flattened to from, to, from, to... */
        public List<int[]> listMoves(int d1, int d2) {
            return sequences(size, mode, d1, d2);
        }

        /** The dice still to play once the moves taken (from/to pairs) are played. */
        public int[] computeMoves(int d1, int d2, int[] taken) {
            List<Integer> dice = new ArrayList<>();
            int n = d1 == d2 ? 4 : 2;
            for (int i = 0; i < n; i++) dice.add(i % 2 == 0 ? d1 : d2);
            if (taken != null) {
                for (int i = 0; i < taken.length; i += 2) {
                    int distance = taken[i] - taken[i + 1];
                    // A checker borne off with a higher die than its distance used the smallest such die.
                    Integer used = null;
                    for (Integer d : dice) {
                        if (d == distance || (taken[i + 1] == 0 && d > distance && (used == null || d < used))) {
                            used = d;
                            if (d == distance) break;
                        }
                    }
                    if (used != null) dice.remove(used);
                }
            }
            int[] left = new int[dice.size()];
            for (int i = 0; i < left.length; i++) left[i] = dice.get(i);
            return left;
        }

        /** The points a checker may be moved from, after the moves taken, in the plays that follow them. */
        public Set<Integer> filterMoves(List<int[]> plays, int[] dice, int[] taken) {
            Set<Integer> sources = new LinkedHashSet<>();
            int k = taken == null ? 0 : taken.length;
            for (int[] play : plays) {
                if (play.length > k && startsWith(play, taken)) sources.add(play[k]);
            }
            return sources;
        }

        /** The points the checker on from may go to after the moves taken; the plays keep to the dice left. */
        public Set<Integer> cellsFor(int from, int[] dice, List<int[]> plays, int[] taken) {
            Set<Integer> targets = new LinkedHashSet<>();
            int k = taken == null ? 0 : taken.length;
            for (int[] play : plays) {
                if (play.length > k + 1 && play[k] == from && startsWith(play, taken)) targets.add(play[k + 1]);
            }
            return targets;
        }

        /** The moves taken with from/to added; from/to is one of the plays' next moves. */
        public int[] applyMove(int from, int to, List<int[]> plays, int[] taken) {
            int[] updated = Arrays.copyOf(taken, taken.length + 2);
            updated[taken.length] = from;
            updated[taken.length + 1] = to;
            return updated;
        }

        public static boolean startsWith(int[] play, int[] taken) {
            if (taken == null) return true;
            for (int i = 0; i < taken.length; i++) {
                if (play[i] != taken[i]) return false;
            }
            return true;
        }

        /** A side that cannot move keeps its position; only the turn passes. */
        public void skipTurn(Object unused) {
            playerTurn = false;
        }

        /** True when the human's move from/to lands on a lone computer checker. */
        public boolean hits(int[] me, int[] opponent, int to) {
            return to >= 1 && to <= 24 && opponent[25 - to] == 1;
        }

        public void applyHumanMove(int from, int to, boolean hit) {
            move(size, mode, from, to, hit);
        }

        public void applyCpuMove(int from, int to, boolean hit) {
            move(mode, size, from, to, hit);
        }

        public static void move(int[] me, int[] opponent, int from, int to, boolean hit) {
            me[from]--;
            me[to]++;
            if (hit) {
                opponent[25 - to]--;
                opponent[25]++;
            }
        }

        /** The game is over: one side has borne off all fifteen checkers. */
        public boolean isGameOver() {
            return size[0] == 15 || mode[0] == 15;
        }

        /**
         * The finished game's value, positive when the computer won: 1, a gammon 2 (the loser bore
         * off none), a backgammon 3 (and still has a checker on the bar or in the winner's home board).
         */
        public int gameValue() {
            boolean cpuWon = mode[0] == 15;
            int[] loser = cpuWon ? size : mode;
            int value = 1;
            if (loser[0] == 0) {
                value = 2;
                for (int p = 19; p <= 25; p++) {
                    if (loser[p] > 0) value = 3;
                }
            }
            return cpuWon ? value : -value;
        }

        /** The engine offers nothing to choose before a roll besides the cube. */
        public boolean canDouble() {
            return false;
        }

        /** A pure race: no checker of one side still has to pass one of the other. */
        public boolean isRace() {
            int humanBack = 0, cpuBack = 0;
            for (int p = 25; p >= 1; p--) {
                if (humanBack == 0 && size[p] > 0) humanBack = p;
                if (cpuBack == 0 && mode[p] > 0) cpuBack = p;
            }
            // In the human's points the computer's rearmost checker stands on 25 - cpuBack.
            return humanBack < 25 - cpuBack;
        }

        public static int pips(int[] side) {
            int pips = 0;
            for (int p = 1; p <= 25; p++) pips += p * side[p];
            return pips;
        }

        /**
         * Every legal play of the roll for the side me: as many dice as can be played, and with
         * only one die playable, the higher one when it can be.
         */
        public static List<int[]> sequences(int[] me, int[] opponent, int d1, int d2) {
            List<int[]> plays = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            int[] dice = d1 == d2 ? new int[]{d1, d1, d1, d1} : new int[]{d1, d2};
            search(me.clone(), opponent.clone(), dice, new boolean[dice.length], new int[2 * dice.length], 0, plays, seen);
            int longest = 0;
            for (int[] play : plays) longest = Math.max(longest, play.length);
            List<int[]> legal = new ArrayList<>();
            for (int[] play : plays) {
                if (play.length == longest) legal.add(play);
            }
            if (longest == 2 && d1 != d2) {
                int high = Math.max(d1, d2);
                List<int[]> withHigh = new ArrayList<>();
                for (int[] play : legal) {
                    if (usesDie(me, play[0], play[1], high)) withHigh.add(play);
                }
                if (!withHigh.isEmpty()) legal = withHigh;
            }
            return legal;
        }

        /** Whether moving from/to can be done with the die (exactly, or bearing off from below it). */
        static boolean usesDie(int[] me, int from, int to, int die) {
            return from - to == die || (to == 0 && from < die);
        }

        static void search(int[] me, int[] opponent, int[] dice, boolean[] used, int[] play, int depth,
                           List<int[]> plays, Set<String> seen) {
            boolean moved = false;
            Set<Integer> triedDice = new HashSet<>();
            for (int i = 0; i < dice.length; i++) {
                if (used[i] || !triedDice.add(dice[i])) continue;
                for (int from = 25; from >= 1; from--) {
                    if (me[from] == 0 || (me[25] > 0 && from != 25)) continue;
                    int to = target(me, opponent, from, dice[i]);
                    if (to < 0) continue;
                    boolean hit = to >= 1 && opponent[25 - to] == 1;
                    move(me, opponent, from, to, hit);
                    used[i] = true;
                    play[2 * depth] = from;
                    play[2 * depth + 1] = to;
                    search(me, opponent, dice, used, play, depth + 1, plays, seen);
                    used[i] = false;
                    me[from]++;
                    me[to]--;
                    if (hit) {
                        opponent[25 - to]++;
                        opponent[25]--;
                    }
                    moved = true;
                }
            }
            if (!moved && depth > 0) {
                int[] done = new int[2 * depth];
                System.arraycopy(play, 0, done, 0, done.length);
                StringBuilder key = new StringBuilder();
                for (int v : done) key.append(v).append(',');
                if (seen.add(key.toString())) plays.add(done);
            }
        }

        /** Where a checker from the point goes with the die, or -1 when it may not. */
        static int target(int[] me, int[] opponent, int from, int die) {
            int to = from - die;
            if (to >= 1) {
                return opponent[25 - to] >= 2 ? -1 : to;
            }
            for (int p = 7; p <= 25; p++) {
                if (me[p] > 0) return -1;
            }
            if (to == 0) return 0;
            // A higher die bears off only the rearmost checker.
            for (int p = from + 1; p <= 6; p++) {
                if (me[p] > 0) return -1;
            }
            return 0;
        }
    }

    /** How good a position is for the computer. */
    public static class Evaluator {
        /** The computer's equity, about -1.5..1.5: its chance to win and to win a gammon. */
        public double score(Engine engine) {
            double h = heuristic(engine.mode, engine.size);
            double win = 1 / (1 + Math.exp(-h / 12));
            double gammon = engine.size[0] == 0 && h > 30 ? 0.4 : 0;
            return (2 * win - 1) * (1 + gammon);
        }

        /** Positive when me stands better than opponent: pips, made points, blots, bar and borne off. */
        public double heuristic(int[] me, int[] opponent) {
            double h = Engine.pips(opponent) - Engine.pips(me);
            h += 4 * me[0] - 4 * opponent[0];
            h += 6 * opponent[25] - 6 * me[25];
            // The rearmost opponent checker in my points: my blots before it cannot be hit.
            int opponentBack = 0;
            for (int p = 25; p >= 1; p--) {
                if (opponent[p] > 0) {
                    opponentBack = 25 - p;
                    break;
                }
            }
            for (int p = 1; p <= 24; p++) {
                if (me[p] >= 2) {
                    h += p <= 6 ? 3 : p <= 11 ? 2 : 0.5;
                } else if (me[p] == 1 && p > opponentBack) {
                    h -= 2 + (25 - p) / 5.0;
                }
            }
            return h;
        }
    }

    /** The computer's chance to win a race. */
    public double winChance() {
        int cpu = Engine.pips(engine.mode), human = Engine.pips(engine.size);
        return 1 / (1 + Math.exp(-(human - cpu + 4) / (0.07 * cpu + 3)));
    }

    /**
     * The computer's play for the roll, appended to out as {1, from, to}, each hit followed by
     * {2, point, 25} for the human's checker sent to the bar. Level 1 picks any legal play, level 2
     * one of the three best, level 3 the best.
     */
    public void applyMoves(List<int[]> out, int d1, int d2, int level) {
        List<int[]> plays = Engine.sequences(engine.mode, engine.size, d1, d2);
        if (plays.isEmpty()) return;
        List<double[]> ranked = new ArrayList<>();
        for (int i = 0; i < plays.size(); i++) {
            int[] me = engine.mode.clone(), opponent = engine.size.clone();
            play(me, opponent, plays.get(i), null);
            ranked.add(new double[]{evaluator.heuristic(me, opponent), i});
        }
        ranked.sort((a, b) -> Double.compare(b[0], a[0]));
        int pick = level == 1 ? random.nextInt(ranked.size())
                : level == 2 ? random.nextInt(Math.min(3, ranked.size())) : 0;
        play(engine.mode.clone(), engine.size.clone(), plays.get((int) ranked.get(pick)[1]), out);
    }

    public static void play(int[] me, int[] opponent, int[] play, List<int[]> out) {
        for (int i = 0; i < play.length; i += 2) {
            boolean hit = play[i + 1] >= 1 && opponent[25 - play[i + 1]] == 1;
            Engine.move(me, opponent, play[i], play[i + 1], hit);
            if (out != null) {
                out.add(new int[]{CPU, play[i], play[i + 1]});
                if (hit) out.add(new int[]{HUMAN, 25 - play[i + 1], 25});
            }
        }
    }

    /**
     * Appends the last of the moves taken (from/to pairs) to moves as {2, from, to}, a hit followed
     * by {1, point, 25} for the computer's checker sent to the bar; returns how many it appended.
     */
    public int countMatches(List<int[]> moves, int[] taken) {
        int to = taken[taken.length - 1];
        moves.add(new int[]{HUMAN, taken[taken.length - 2], to});
        if (!engine.hits(engine.size, engine.mode, to))
            return 1;
        moves.add(new int[]{CPU, 25 - to, 25});
        return 2;
    }

    /**
     * What the computer expects to win from the position, 1..3: a backgammon or gammon when the
     * human has borne off nothing and is far behind.
     */
    public int countMoves(List<int[]> moves, int[] dice) {
        double h = evaluator.heuristic(engine.mode, engine.size);
        if (engine.size[0] > 0 || h < 40) return 1;
        for (int p = 19; p <= 25; p++) {
            if (engine.size[p] > 0 && h > 80) return 3;
        }
        return 2;
    }

    /** The points the computer resigns for, or -1: only a lost race, a gammon when it has borne off nothing. */
    public int moveGain() {
        if (!engine.isRace() || winChance() > 0.02) return -1;
        return engine.mode[0] == 0 && Engine.pips(engine.size) < 20 ? 2 : 1;
    }
}
