/*
 * Draws the backgammon board each frame from its own copies of the checker counts and from fields
 * that the presenter and controller set, and turns taps into controller calls. Taps arrive on the
 * GL thread, where tap runs an overlay button, opens the menu, takes Roll or Double, or posts the
 * controller's select for the tapped point to its handler. A checker move is shown in three steps:
 * startMove takes the checker off its source, step lands it after MOVE_FRAMES frames, and
 * finishAnimation asks the controller for the next queued move or its afterMove. Overlay, banner,
 * score and cube texts are sprites rebuilt at draw time from change flags, so the setters only
 * store strings and raise flags.
 */
package app.dice.game.turn;

import android.opengl.GLES20;
import android.os.SystemClock;

import com.altelix.bomg.GameFourActivity;

import app.dice.game.GameRules;

import java.util.Set;

import gl.ColorPalette;
import gl.Sprite;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the backgammon board in landscape: 24 points, the bar, the borne-off tray, checkers,
 * dice, the cube, the scores, the Roll and Double buttons and one overlay at a time. Animations
 * count frames; when one ends the board hands on to the controller.
 */
public class BoardRenderer extends GameFourActivity.SettingsRenderer {

    /**
     * MOVE_FRAMES is how many frames step lets a moving checker travel before it lands;
     * TIMER_MILLIS is how long after timerStart step waits before posting the controller's
     * endTurn.
     */
    public static final int MOVE_FRAMES = 12, ROLL_FRAMES = 20, OPENING_FRAMES = 40, TIMER_MILLIS = 400, CUBE_FRAMES = 20;

    /** A tint, with a flag for what may be hidden. */
    public static class Style {
        /**
         * color is the tint passed to drawSprite; here visible is read only for turnIndicator, and
         * active greys the dice and places the turn marker (rollState).
         */
        public float[] color = ColorPalette.WHITE;
        public boolean visible;
        public boolean active;
    }

    public final GamePresenter presenter;
    /** Input lock while the computer plays. */
    public boolean locked;
    /** Set by the controller once the human has moved this turn; Roll/Double tint; the overlay's three button tints. */
    public Style diceStyle = new Style(), moveStyle = new Style(), tileStyle = new Style(), pieceStyle = new Style(), highlightStyle = new Style();
    /**
     * The turn marker is drawn beside the tray in its own colour: above the middle while
     * rollState.active, below it otherwise.
     */
    public Style turnIndicator = new Style();
    public float[] baseColor = ColorPalette.WHITE, altColor = ColorPalette.PRESSED;
    /** A checker is moving. */
    public boolean animating;
    /** The dice are rolling; the pre-roll choice is shown. */
    public Style rollState = new Style(), offerState = new Style();
    /** The points the human offered to resign for. */
    public int pendingSteps;
    /**
     * While true, step compares uptime with timerStart each frame and clears it once TIMER_MILLIS
     * have passed, so endTurn is posted only once.
     */
    public boolean timerRunning;
    public long timerStart;

    /**
     * The drawn checker counts, each in its own side's points as in the engine (0 tray, 25 bar);
     * during a move the moving checker is in neither count.
     */
    public int[] human = new int[26], cpu = new int[26];
    /**
     * names[0] is the human's, names[1] the computer's, both in the score texts and in the result
     * lines.
     */
    public String[] names = {"You", "CPU"};
    public int[] scores = new int[2];
    public boolean cubeShown, scoresChanged = true;
    public boolean preRoll, doubleOffered;
    /**
     * showMoves sets sources and clears targets, and applySelection does the reverse, so only one
     * marker set is drawn.
     */
    public Set<Integer> sources, targets;
    public int selected = -1;
    /** The dice shown, and whose: 0 the opening roll (one each), 1 the computer's, 2 the human's. */
    public int[] dice;
    /**
     * Picks the dice layout in drawDice.
     */
    public int diceSide;

    /**
     * moveSide is GameRules.HUMAN or CPU; moveFrom and moveTo are in that side's points, and
     * moveHit sends the opponent's checker on 25 - moveTo to its bar when the move lands.
     */
    public int moveSide, moveFrom, moveTo, moveFrame;
    public boolean moveHit;
    /**
     * One pending task only: delay overwrites it, and step counts delayFrames down.
     */
    public int delayFrames;
    public Runnable delayed;

    /** The open overlay: its lines, buttons and what each button does. */
    public String[] overlayLines;
    public String[] overlayButtons;
    public Runnable[] overlayActions;
    /**
     * Text sprites of the open overlay, rebuilt from overlayLines and overlayButtons whenever
     * overlayChanged is set.
     */
    public Sprite[] lineSprites = new Sprite[0], buttonSprites = new Sprite[0];
    public boolean overlayChanged;
    public String banner;
    public Sprite bannerSprite;
    public boolean bannerChanged;
    public Sprite[] scoreSprites = new Sprite[3];

    /**
     * Board geometry in GL units, set in onSurfaceChanged: x runs from left to right and includes
     * the bar, y is scaled by aspectRatio, and trayX is the borne-off column right of the board.
     */
    public float left, right, top, bottom, barWidth, pointWidth, checkerSize, trayX;
    public Sprite boardSprite, barSprite, lightPoint, darkPoint, whiteChecker, blackChecker, cube, rollButton, doubleButton,
            menuButton, panel, buttonSprite, sourceMarker, targetMarker, trayChecker;
    public Sprite[] dieSprites = new Sprite[7];
    public float[] rollPosition, doublePosition, menuPosition;
    public float[][] overlayButtonPositions = new float[0][];
    /**
     * -1 matches no cube value, so the first cube drawn builds its text.
     */
    public int cubeValueShown = -1;
    public Sprite cubeText;

    public BoardRenderer(GamePresenter presenter) {
        super(presenter.activity, null);
        this.presenter = presenter;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        // A new context has none of the old textures: besides the slots and flag that the settings
        // renderer clears, every sprite of the board is made again.
        scoreSprites = new Sprite[3];
        lineSprites = buttonSprites = new Sprite[0];
        cubeText = bannerSprite = null;
        cubeValueShown = -1;
        scoresChanged = overlayChanged = bannerChanged = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport follows every size change, but the layout and sprites below are built only
        // while initialized is false.
        GLES20.glViewport(0, 0, width, height);
        if (initialized) return;
        float a = aspectRatio;
        left = -0.96f;
        right = 0.56f;
        top = 0.92f * a;
        bottom = -0.92f * a;
        barWidth = 0.08f;
        // Twelve point columns share the board width minus the bar: (0.56 + 0.96 - 0.08) / 12 =
        // 0.12.
        pointWidth = (right - left - barWidth) / 12;
        // A checker must fit both its column and an eleventh of the board height; with aspectRatio
        // 0.5625 the height gives 1.035 / 11 ≈ 0.094, below 0.95 × 0.12 = 0.114, so the height
        // decides.
        checkerSize = Math.min(pointWidth * 0.95f, (top - bottom) / 11);
        trayX = 0.64f;
        boardSprite = quad(asset("backgammon/board.jpg"), right - left, top - bottom);
        barSprite = quad(asset("backgammon/bar.png"), barWidth, top - bottom);
        lightPoint = quad(asset("backgammon/point-light.png"), pointWidth * 0.8f, (top - bottom) * 0.4f);
        darkPoint = quad(asset("backgammon/point-dark.png"), pointWidth * 0.8f, (top - bottom) * 0.4f);
        whiteChecker = quad(asset("backgammon/white-checker.png"), checkerSize, checkerSize);
        blackChecker = quad(asset("backgammon/black-checker.png"), checkerSize, checkerSize);
        trayChecker = quad(asset("backgammon/panel.png"), checkerSize, checkerSize / 4);
        for (int i = 1; i <= 6; i++) dieSprites[i] = quad(asset("backgammon/die-" + i + ".png"), checkerSize, checkerSize);
        cube = quad(asset("backgammon/cube.png"), checkerSize * 1.2f, checkerSize * 1.2f);
        rollButton = assetQuad("backgammon/roll-button.png", 0.36f);
        doubleButton = assetQuad("backgammon/double-button.png", 0.36f);
        menuButton = assetQuad("common/menu-button.png", 0.14f);
        panel = quad(asset("backgammon/panel.png"), 1.3f, 1.2f * a);
        buttonSprite = assetQuad("backgammon/button.png", 0.36f);
        sourceMarker = quad(asset("backgammon/source-marker.png"), checkerSize * 0.5f, checkerSize * 0.5f);
        targetMarker = quad(asset("backgammon/target-marker.png"), checkerSize * 0.6f, checkerSize * 0.6f);
        // Roll and Double sit where the opening dice are drawn, in the columns of points 3 and 9
        // on the centre line.
        rollPosition = new float[]{pointX(3), 0};
        doublePosition = new float[]{pointX(9), 0};
        menuPosition = new float[]{0.87f, a - 0.1f};
        initialized = true;
    }

    /** The x of a point's column (1..24 in the human's points); 25 the bar, 0 the tray. */
    public float pointX(int p) {
        if (p == 25) return (left + right) / 2;
        if (p == 0) return trayX;
        // Points 12..1 run left to right along the bottom and 13..24 along the top; the second six
        // columns start past the bar. Point 1: column 11, x = -0.96 + 11.5 × 0.12 + 0.08 = 0.50.
        int column = p <= 12 ? 12 - p : p - 13;
        float x = left + (column + 0.5f) * pointWidth + (column >= 6 ? barWidth : 0);
        // direction 2 mirrors the points around the board centre, which puts point 1 at -0.4 -
        // 0.50 = -0.90; the bar and the tray keep their x.
        return presenter.direction == 2 ? left + right - x : x;
    }

    /** The centre of the n-th checker (from 0) on a point of the human's (humanSide) or the computer's side. */
    public float[] checkerAt(boolean humanSide, int p, int n) {
        // A computer point p is human point 25 - p; the tray and the bar keep their number and are
        // split by side below.
        int humanPoint = humanSide || p == 0 || p == 25 ? p : 25 - p;
        if (humanPoint == 0) {
            // Borne-off checkers are thin slices a quarter checker apart: the human's rise from
            // the bottom, the computer's hang from the top.
            float y = checkerSize / 8 + n * checkerSize / 4;
            return new float[]{trayX, humanSide ? bottom + y : top - y};
        }
        if (humanPoint == 25) {
            // Bar checkers stack outward from the centre, the human's below it and the computer's
            // above it.
            float y = checkerSize * (0.8f + n * 0.9f);
            return new float[]{pointX(25), humanSide ? -y : y};
        }
        // Five to a row; the next five lie half a checker further in, over the first.
        float offset = checkerSize / 2 + (n % 5) * checkerSize + (n / 5) * checkerSize / 2;
        // For n = 7 the offset is 0.5 + 2 + 0.5 = 3 checker sizes from the edge; points 1..12
        // count up from the bottom, 13..24 down from the top.
        return new float[]{pointX(humanPoint), humanPoint <= 12 ? bottom + offset : top - offset};
    }

    /** The human's point under (x, y): 1..24, 25 the bar, 0 the tray, -1 elsewhere. */
    public int pointAt(float x, float y) {
        // The tray is tested first and over the whole height, from the board's right edge to just
        // past trayX.
        if (x > right && x < trayX + checkerSize) return 0;
        if (y < bottom || y > top || x < left || x > right) return -1;
        // The bar is tested before the points, so a tap on the bar never falls into a neighbouring
        // column.
        if (Math.abs(x - pointX(25)) < barWidth / 2) return 25;
        for (int p = 1; p <= 24; p++) {
            // A column matches within half a point width of its centre, and y < 0 selects 1..12;
            // going through pointX keeps this right on a mirrored board.
            if (Math.abs(x - pointX(p)) < pointWidth / 2 && (p <= 12) == (y < 0)) return p;
        }
        return -1;
    }

    /** Runs on the GL thread. */
    public void tap(float x, float y) {
        if (!initialized) return;
        // An open overlay takes every tap: a hit runs that button's action, and any other tap is
        // dropped.
        if (overlayButtons != null) {
            for (int i = 0; i < overlayButtonPositions.length; i++) {
                if (hits(buttonSprite, overlayButtonPositions[i], x, y)) {
                    overlayActions[i].run();
                    return;
                }
            }
            return;
        }
        GameController controller = presenter.controller;
        if (hits(menuButton, menuPosition, x, y)) {
            // The menu opens only with the board idle (no lock, move or delayed task) and the
            // controller in state 4 or 5.
            if (!locked && !animating && delayed == null && (controller.state == 4 || controller.state == 5)) openMenu();
            return;
        }
        if (locked || delayed != null) return;
        if (preRoll) {
            if (hits(rollButton, rollPosition, x, y)) {
                // Roll passes the controller's dice to presenter.showSummary; Double clears the
                // pre-roll choice first and then hands the turn to controller.cpuTurn.
                presenter.showSummary(true, controller.dice);
            } else if (doubleOffered && hits(doubleButton, doublePosition, x, y)) {
                preRoll = false;
                offerState.active = false;
                controller.cpuTurn();
            }
            return;
        }
        // Board taps count in state 5 or while targets are shown. controller.select(point) is
        // called here on the GL thread, and only the Runnable it returns runs on the controller's
        // handler; point may be -1.
        if ((controller.state == 5 || targets != null) && !animating) {
            int point = pointAt(x, y);
            controller.handler.post(controller.select(point));
        }
    }

    public void openMenu() {
        // menuShown is set before open because nothing closes first here; each button below closes
        // first and then sets its own flag, since close clears every flag.
        messageState().menuShown = true;
        open(new String[]{"Menu"}, new String[]{"New game", "Resign", "Help"},
                new Runnable() {
                    @Override
                    public void run() {
                        close();
                        messageState().confirmShown = true;
                        open(new String[]{"Start a new match?", "This one counts as lost."}, new String[]{"Yes", "No"},
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        close();
                                        presenter.newGame();
                                    }
                                }, presenter.closeTask());
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        close();
                        openOptions();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        close();
                        messageState().helpShown = true;
                        open(new String[]{"Move all your checkers home and bear them off first.",
                                        "Tap a checker, then its target. A lone checker can be hit.",
                                        "Gammon 2 points, backgammon 3, times the cube."},
                                new String[]{"OK"}, presenter.closeTask());
                    }
                });
    }

    /** Resigning: the value offered, times the cube. */
    public void openOptions() {
        messageState().optionsShown = true;
        Runnable[] actions = new Runnable[3];
        for (int i = 0; i < 3; i++) {
            final int value = i + 1;
            actions[i] = new Runnable() {
                @Override
                public void run() {
                    close();
                    pendingSteps = value;
                    // Each button offers 1, 2 or 3 points, stored in both pendingSteps and the
                    // controller's pendingRoll before cpuChooseMove decides on them.
                    presenter.controller.pendingRoll = value;
                    presenter.controller.cpuChooseMove(value);
                }
            };
        }
        open(new String[]{"Resign: how many points?"}, new String[]{"Single", "Gammon", "Backgammon"}, actions);
    }

    public GamePresenter.MessageState messageState() {
        return presenter.messageState;
    }

    /** Opens an overlay; its sprites are made at the next frame. */
    public void open(String[] lines, String[] buttons, Runnable... actions) {
        // Only references are stored; drawOverlay builds the sprites at the next frame because
        // overlayChanged is set.
        overlayLines = lines;
        overlayButtons = buttons;
        overlayActions = actions;
        overlayChanged = true;
    }

    /** Closes the overlay and clears every overlay flag and button tint. */
    public void close() {
        overlayLines = null;
        overlayButtons = null;
        overlayActions = null;
        overlayChanged = true;
        GamePresenter.MessageState m = messageState();
        m.menuShown = m.optionsShown = m.helpShown = m.confirmShown = m.doubleOfferShown = m.resultShown = m.pauseShown = m.roundEndShown = false;
        // The three button tints go back to white, so a tint set for one overlay does not carry
        // into the next.
        tileStyle.color = pieceStyle.color = highlightStyle.color = ColorPalette.WHITE;
    }

    public void showBanner(String text) {
        banner = text;
        bannerChanged = true;
    }

    /** Runs the task on the GL thread after the frames. */
    public void delay(int frames, Runnable task) {
        // A second call before the first runs replaces it. Both delay(1, task) and delay(0, task)
        // run the task in the next frame's step, because the count is decremented before it is
        // tested.
        delayFrames = frames;
        delayed = task;
    }

    public boolean isIdle() {
        return !animating;
    }

    /** A move's animation is over: the next one, or the controller goes on. */
    public void finishAnimation() {
        final GameController controller = presenter.controller;
        // The check runs on the controller's handler, not on the GL thread: with moves left in
        // presenter.queue the next one is animated; otherwise the controller's afterMove Runnable
        // runs right there.
        controller.handler.post(new Runnable() {
            @Override
            public void run() {
                if (presenter.queue.isEmpty()) {
                    controller.afterMove().run();
                } else {
                    presenter.animateNext();
                }
            }
        });
    }

    public void startMove(int side, int from, int to, boolean hit) {
        moveSide = side;
        moveFrom = from;
        moveTo = to;
        moveHit = hit;
        moveFrame = 0;
        (side == GameRules.HUMAN ? human : cpu)[from]--;
        animating = true;
        // The selection markers are cleared while the move is shown.
        sources = null;
        targets = null;
        selected = -1;
    }

    /** The CPU's answer to the human's resignation (pause overlay), closed by ResumeTask (closeTask). */
    public void setHighlight(boolean visible, Object text, boolean animated) {
        if (!visible) {
            close();
            return;
        }
        messageState().pauseShown = true;
        open(new String[]{(String) text}, new String[]{"OK"}, presenter.closeTask());
    }

    /** The checker picked (or -1) and the points it may go to. */
    public void applySelection(int from, Set<Integer> targets) {
        selected = from;
        this.targets = targets;
        sources = null;
    }

    public void showMoves(Set<Integer> moves) {
        sources = moves;
        targets = null;
        selected = -1;
    }

    /** The game's result (show), or clears the board for the next game. */
    public void resetBoard(boolean show, boolean humanWon, Object opponent, int points, int cube, Object scoresAfter) {
        // When not shown, the overlay closes and the dice, markers and pre-roll buttons are
        // cleared for the next game.
        if (!show) {
            close();
            dice = null;
            sources = null;
            targets = null;
            preRoll = false;
            return;
        }
        int[] s = (int[]) scoresAfter;
        // Points 2 with cube 4 read "You win a gammon: 8 points"; the singular appears only when
        // points times cube is 1.
        String kind = points == 1 ? "a single game" : points == 2 ? "a gammon" : "a backgammon";
        messageState().roundEndShown = true;
        open(new String[]{(humanWon ? "You win " : opponent + " wins ") + kind + ": " + points * cube + (points * cube == 1 ? " point" : " points"),
                        names[0] + " " + s[0] + " - " + s[1] + " " + names[1] + " (match to " + presenter.matchLength + ")"},
                new String[]{"OK"}, presenter.closeTask());
    }

    public void updateDice(boolean visible, Object shown, int side) {
        dice = visible ? (int[]) shown : null;
        diceSide = side;
    }

    /** The opening roll's result. */
    public void showResult(boolean visible, boolean humanStarts, Object unused, Object unused2) {
        messageState().resultShown = visible;
        // A null banner makes drawOverlay drop the banner sprite.
        showBanner(visible ? (humanStarts ? "You start" : names[1] + " starts") : null);
    }

    /** The computer took the human's double; closing the message goes on to the roll. */
    public void showMessage(boolean visible, String title, boolean animated) {
        if (!visible) {
            close();
            return;
        }
        messageState().doubleOfferShown = true;
        // The multiplier is read when the overlay opens, so the text keeps the cube as it stood
        // then.
        open(new String[]{title + " takes the cube at " + presenter.controller.multiplier + "."}, new String[]{"OK"}, presenter.closeTask());
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // step runs first, so a move that lands in this frame is drawn in its target count.
        step();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawSprite(boardSprite, ColorPalette.WHITE, (left + right) / 2, 0);
        drawSprite(barSprite, ColorPalette.WHITE, pointX(25), 0);
        for (int p = 1; p <= 24; p++) {
            float y = p <= 12 ? bottom + lightPoint.height / 2 : top - lightPoint.height / 2;
            // Points alternate light and dark by parity; lightPoint's height positions both kinds.
            drawSprite(p % 2 == 0 ? lightPoint : darkPoint, ColorPalette.WHITE, pointX(p), y);
        }
        // presenter.color 2 gives the human the black checkers and the computer the white ones.
        Sprite humanChecker = presenter.color == 2 ? blackChecker : whiteChecker;
        Sprite cpuChecker = presenter.color == 2 ? whiteChecker : blackChecker;
        for (int p = 0; p <= 25; p++) {
            for (int n = 0; n < human[p]; n++) {
                float[] c = checkerAt(true, p, n);
                // Tray counts are drawn with the thin tray sprite.
                drawSprite(p == 0 ? trayChecker : humanChecker, ColorPalette.WHITE, c[0], c[1]);
            }
            for (int n = 0; n < cpu[p]; n++) {
                float[] c = checkerAt(false, p, n);
                drawSprite(p == 0 ? trayChecker : cpuChecker, ColorPalette.WHITE, c[0], c[1]);
            }
        }
        if (animating) {
            boolean h = moveSide == GameRules.HUMAN;
            int[] side = h ? human : cpu;
            // The source count is already one less, so index side[moveFrom] is the slot the
            // checker left; it travels to the next free slot of its target.
            float[] from = checkerAt(h, moveFrom, side[moveFrom]);
            float[] to = checkerAt(h, moveTo, side[moveTo]);
            // t is the fraction of MOVE_FRAMES that has passed.
            float t = moveFrame / (float) MOVE_FRAMES;
            drawSprite(h ? humanChecker : cpuChecker, ColorPalette.WHITE, from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t);
        }
        if (sources != null) {
            for (int p : sources) {
                int[] side = human;
                // The source marker sits on the point's top checker; Math.max keeps index 0 when
                // the count is empty.
                float[] c = checkerAt(true, p, Math.max(0, side[p] - 1));
                drawSprite(sourceMarker, ColorPalette.WHITE, c[0], c[1]);
            }
        }
        if (targets != null) {
            for (int p : targets) {
                // The target marker sits on the next free slot of the point, or of the tray when
                // bearing off.
                float[] c = checkerAt(true, p, p == 0 ? human[0] : human[p]);
                drawSprite(targetMarker, ColorPalette.WHITE, c[0], c[1]);
            }
        }
        drawDice();
        drawPanel();
        // Both buttons take moveStyle's tint; Double is drawn only while a double is offered.
        if (preRoll) {
            drawSprite(rollButton, moveStyle.color, rollPosition[0], rollPosition[1]);
            if (doubleOffered) drawSprite(doubleButton, moveStyle.color, doublePosition[0], doublePosition[1]);
        }
        // The overlay is drawn last so it covers the board.
        drawOverlay();
    }

    public void drawDice() {
        if (dice == null) return;
        // Rolling dice are greyed until they settle.
        float[] tint = rollState.active ? ColorPalette.PRESSED : ColorPalette.WHITE;
        if (diceSide == 0) {
            // A die's value indexes dieSprites, whose slots are 1..6. The opening roll shows one
            // die each, in the columns of points 3 and 9.
            drawSprite(dieSprites[dice[0]], tint, pointX(3), 0);
            drawSprite(dieSprites[dice[1]], tint, pointX(9), 0);
            return;
        }
        // The human rolls on the side of his home board, the computer on the other.
        float x = diceSide == 2 ? pointX(4) : pointX(10);
        // Two dice, 0.7 checker either side of the column of point 4 or 10.
        drawSprite(dieSprites[dice[0]], tint, x - checkerSize * 0.7f, 0);
        drawSprite(dieSprites[dice[1]], tint, x + checkerSize * 0.7f, 0);
    }

    public void drawPanel() {
        GameController controller = presenter.controller;
        if (scoresChanged) {
            scoresChanged = false;
            // Old textures are released before new ones are made; the computer's score (index 0)
            // is drawn at the top and the human's (index 1) at the bottom.
            for (Sprite s : scoreSprites) release(s);
            scoreSprites[0] = text(names[1] + " " + scores[1], 0.28f, 0.07f);
            scoreSprites[1] = text(names[0] + " " + scores[0], 0.28f, 0.07f);
            scoreSprites[2] = text("Match to " + presenter.matchLength, 0.28f, 0.06f);
        }
        drawSprite(menuButton, ColorPalette.WHITE, menuPosition[0], menuPosition[1]);
        // The panel right of the tray, top to bottom: menu, the computer's score, its cube, the match
        // length, the centred cube, the human's cube and score.
        drawSprite(scoreSprites[0], ColorPalette.WHITE, 0.83f, aspectRatio * 0.62f);
        drawSprite(scoreSprites[1], ColorPalette.WHITE, 0.83f, -aspectRatio * 0.62f);
        drawSprite(scoreSprites[2], ColorPalette.WHITE, 0.83f, aspectRatio * 0.12f);
        if (cubeShown) {
            // moveMode 1 is the centred cube showing 64; 2 and 3 show the offered value, twice the
            // multiplier; 4 and 5 show the multiplier. Multiplier 2 with moveMode 3 shows 4.
            int value = controller.moveMode == 1 ? 64 : controller.moveMode == 2 || controller.moveMode == 3 ? 2 * controller.multiplier : controller.multiplier;
            // The text is rebuilt only when the value shown changes.
            if (value != cubeValueShown) {
                release(cubeText);
                cubeText = text(String.valueOf(value), cube.width * 0.7f, cube.height * 0.6f);
                cubeValueShown = value;
            }
            // The cube sits low, on the human's side, for moveMode 2 and 4, high for 3 and 5, and
            // near the centre for 1.
            float y = controller.moveMode == 4 || controller.moveMode == 2 ? -aspectRatio * 0.35f
                    : controller.moveMode == 5 || controller.moveMode == 3 ? aspectRatio * 0.35f : -aspectRatio * 0.1f;
            drawSprite(cube, ColorPalette.WHITE, 0.83f, y);
            drawSprite(cubeText, ColorPalette.PRESSED, 0.83f, y);
        }
        if (turnIndicator.visible) {
            drawSprite(sourceMarker, turnIndicator.color, trayX, rollState.active ? checkerSize : -checkerSize);
        }
    }

    public void drawOverlay() {
        if (bannerChanged) {
            bannerChanged = false;
            release(bannerSprite);
            bannerSprite = banner == null ? null : text(banner, 1.0f, 0.1f);
        }
        if (bannerSprite != null) drawSprite(bannerSprite, ColorPalette.WHITE, (left + right) / 2, aspectRatio * 0.2f);
        if (overlayChanged) {
            overlayChanged = false;
            for (Sprite s : lineSprites) release(s);
            for (Sprite s : buttonSprites) release(s);
            int lines = overlayLines == null ? 0 : overlayLines.length, buttons = overlayButtons == null ? 0 : overlayButtons.length;
            lineSprites = new Sprite[lines];
            buttonSprites = new Sprite[buttons];
            overlayButtonPositions = new float[buttons][];
            for (int i = 0; i < lines; i++) lineSprites[i] = text(overlayLines[i], 1.2f, 0.08f);
            for (int i = 0; i < buttons; i++) {
                buttonSprites[i] = text(overlayButtons[i], buttonSprite.width * 0.85f, buttonSprite.height * 0.6f);
                // Buttons are 0.42 apart and centred on the board: three sit at -0.42, 0 and 0.42
                // from the centre, two at -0.21 and 0.21.
                overlayButtonPositions[i] = new float[]{(left + right) / 2 + (i - (buttons - 1) / 2f) * 0.42f, -aspectRatio * 0.35f};
            }
        }
        // Without buttons there is no overlay, so lines alone are never drawn.
        if (overlayButtons == null) return;
        float cx = (left + right) / 2;
        drawSprite(panel, ColorPalette.WHITE, cx, 0);
        for (int i = 0; i < lineSprites.length; i++) {
            // Lines run down 0.12 apart from 0.4 × aspectRatio.
            drawSprite(lineSprites[i], ColorPalette.WHITE, cx, aspectRatio * 0.4f - i * 0.12f);
        }
        Style[] tints = {tileStyle, pieceStyle, highlightStyle};
        for (int i = 0; i < buttonSprites.length; i++) {
            float[] p = overlayButtonPositions[i];
            // Buttons take the tileStyle, pieceStyle and highlightStyle tints in order, and any
            // button past the third keeps highlightStyle's.
            drawSprite(buttonSprite, tints[Math.min(i, 2)].color, p[0], p[1]);
            drawSprite(buttonSprites[i], ColorPalette.WHITE, p[0], p[1]);
        }
    }

    /** Advances the move animation, the delayed task and the end-of-turn timer by one frame. */
    public void step() {
        if (animating && ++moveFrame >= MOVE_FRAMES) {
            boolean h = moveSide == GameRules.HUMAN;
            (h ? human : cpu)[moveTo]++;
            if (moveHit) {
                (h ? cpu : human)[25 - moveTo]--;
                (h ? cpu : human)[25]++;
            }
            animating = false;
        }
        if (delayed != null && --delayFrames <= 0) {
            Runnable task = delayed;
            // delayed is cleared before the task runs, so the task may call delay again.
            delayed = null;
            task.run();
        }
        if (timerRunning && SystemClock.uptimeMillis() - timerStart >= TIMER_MILLIS) {
            timerRunning = false;
            // Fires once: presenter.ready is cleared, then endTurn() is called on the GL thread
            // and the Runnable it returns is posted to the controller's handler.
            presenter.ready = false;
            presenter.controller.handler.post(presenter.controller.endTurn());
        }
    }
}
