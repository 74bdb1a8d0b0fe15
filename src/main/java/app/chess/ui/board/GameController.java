package app.chess.ui.board;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import app.ads.AdManager;
import util.NetworkUtil;
import app.game.gl.CompactBoardMills;
import app.game.gl.GameState;
import app.game.gl.LocalEngine;
import app.morris.db.Medium12StateDatabase;
import app.morris.db.Medium9StateDatabase;
import app.morris.db.MorrisDatabase;
import app.morris.db.MorrisEasy12Database;
import app.morris.db.MorrisEasy9Database;
import app.morris.db.MorrisHard12Database;
import app.morris.db.MorrisHard9Database;

import java.util.List;

/**
 * Controller of a game against the engine
 */
public class GameController {
    //Interstitial advertising
    public AdManager interstitialAd;
    //Player display names
    public String[] playerNames = new String[]{"You", "CPU"};
    //Android unit of current activity
    public Activity activity;
    //View of the game
    public BoardController boardView;
    //Engine of the game
    public GameState engine;
    //Database of the game
    public MorrisDatabase gameRules;
    //Handler for using the engine and other operations
    public Handler handler;
    //Differentiate who is the corresponding player
    public int turnState;
    //Initial player
    public int initialTurn;
    //Level of difficulty
    public int difficulty;
    //Selects the engine and database variant
    public boolean twelveMen;
    //Selected game token
    public int selectedCell = -1;
    //Candidate cells that can be selected
    public List<Integer> candidateCells;
    //Cells where the game token can move
    public List<Integer> selectedCells;
    //Cells of group 1 reported by the engine
    public List<Integer> jumpCells;
    //Moves taken back from the database
    public List<int[]> pathSegments;
    //Required for using an engine
    public HandlerThread handlerThread = new HandlerThread("AlgorithmHandlerThread");
    //True while touch input and engine moves are ignored
    public boolean busy = false;

    /**
     * Constructor of the game controller
     * @param host - Android unit of current activity
     * @param twelveMen - Selects the engine and database variant
     * @param dTurn - Type of difficulty
     * @param tTurn - Initial turn
     */
    public GameController(Activity host, boolean twelveMen, int dTurn, int tTurn) {
        super();
        interstitialAd = new AdManager(host, "ca-app-pub-0000000000000000/0000000000");
        // twelveMen picks CompactBoardMills with the 12 databases, otherwise LocalEngine
        // with the 9 databases; RestartGameTask and ContinueGameTask repeat this engine choice and
        // must stay in step.
        engine = (twelveMen) ? new CompactBoardMills() : new LocalEngine();
        activity = host;
        this.twelveMen = twelveMen;
        difficulty = dTurn;
        initialTurn = tTurn;
        // turnState starts at initialTurn; ContinueGameTask sets it back to this value on restart.
        turnState = initialTurn;

        // Difficulty 1, 2 and 3 select the easy, medium and hard databases; gameRules is assigned
        // only for these values.
        if (twelveMen) switch (difficulty) {
            case 1:
                gameRules = new MorrisEasy12Database(host);
                break;
            case 2:
                gameRules = new Medium12StateDatabase(host);
                break;
            case 3:
                gameRules = new MorrisHard12Database(host);
        } else switch (difficulty) {
            case 1:
                gameRules = new MorrisEasy9Database(host);
                break;
            case 2:
                gameRules = new Medium9StateDatabase(host);
                break;
            case 3:
                gameRules = new MorrisHard9Database(host);
        }

        // Initialisation of the engine thread
        handlerThread.start();
        // getLooper waits until the started thread has a looper, so start() must come first.
        // Everything posted to this handler, including requestMove, runs off the UI thread in post
        // order.
        handler = new Handler(handlerThread.getLooper());
        // Instance of the board object
        boardView = new BoardController(this, host, twelveMen, turnState);
    }

    /**
     * Delegates to the state check of the game database
     * @return result of the database check
     */
    public boolean canMove() {
        // Used by the continue button of UnfinishedGameDialogTask to pick the undo button color.
        return gameRules.isGameOver();
    }

    /**
     * Process call to the opponent engine
     */
    public void requestMove() {
        // The busy check runs when the post executes, not when requestMove is called, so a restore
        // that starts in between skips the engine move.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Ignore while the controller is busy
                if (busy) return;

                // Index 1: the engine returns a source and target. Otherwise it returns one cell,
                // saved with -1 as the empty target and only highlighted.
                if (engine.getIndex() == 1) {
                    // Reception of the move from the engine
                    int[] turnMove = engine.getColors(difficulty);

                    //Saving the move in the history
                    gameRules.saveMove(1, 1, turnMove[0], turnMove[1]);

                    //Applying the move
                    boardView.applyMove(false, turnMove);
                } else {
                    // Reception of the chosen cell from the engine
                    int level = engine.getLevel(difficulty);

                    //Saving the move in the history
                    gameRules.saveMove(1, 2, level, -1);

                    //Application highlighting
                    boardView.glView.queueEvent(new HighlightTask(boardView, true, level));
                }
            }
        });
    }

    /**
     * Delegate advertising management
     * @param pseudoRandom   - Passed on to the ad manager
     * @param showAdOverride - True iif. the medium and hard levels check the activity before showing the ad
     */
    public void showInterstitial(boolean pseudoRandom, boolean showAdOverride) {
        //In the medium and hard levels the activity check may replace the ad
        if (interstitialAd.isLoaded())
            if (((difficulty == 2 || difficulty == 3) && showAdOverride) && !NetworkUtil.hasNetwork(activity))
                NetworkUtil.showNetworkError(activity);
            else interstitialAd.show(pseudoRandom);
    }
}
