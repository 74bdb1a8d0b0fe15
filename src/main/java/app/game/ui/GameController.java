/*
 * Runs a single read loop over the connection. Each message is read on the read handler and held
 * until the table is idle and every acknowledgement flag is true. It then becomes a task on the
 * algorithm thread, chosen by its kind. Dispatching a kind clears its matching flag, so later
 * messages wait until that flag is set true again. Reads and writes each retry up to ten times
 * before the connection is marked lost, and the disconnect check runs once. canAct decides from
 * gameState and the seats whether local play may go ahead.
 */
package app.game.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import app.ads.AdManager;
import app.bluetooth.game.BtConnection;
import app.game.draw.Bridge;
import com.altelix.bomg.ThisApp;
import util.GlUtil;
import util.NetworkUtil;

/**
 * Client side of a Bluetooth game: reads the group owner's messages, hands them to the algorithm
 * thread and sends this player's messages back over the active connection.
 */
public class GameController {

  /**
   * Values of gameState; other tasks also store 1 to 6 as plain numbers, and 6 has no constant
   * here.
   */
  static final int INTRO = 1;

  static final int DURING_ROUND = 2;

  static final int PASSING_CARDS = 3;

  static final int AFTER_ROUND = 4;

  static final int LOADING = 5;
  public AdManager adManager;

  public Activity activity;

  public TableView tableView;

  public Handler handler;

  public BtConnection connection;

  public String[] playerNames;

  public boolean running;

  public int gameState = INTRO;

  /**
   * Per-seat flags, replaced wholesale by kind 1 and 2 messages; RoundTask2 turns flagged seats
   * other than the local one into CPU seats.
   */
  public boolean[] cardPlayed = new boolean[4];

  public boolean reconnecting;

  public boolean firstTurn = true;

  /**
   * Runs every task posted through handler, so game logic happens on this thread rather than on
   * the connection handlers.
   */
  public HandlerThread handlerThread = new HandlerThread("AlgorithmHandlerThread");

  /**
   * Stays 1 until a kind 1 message assigns the seat from its dealerSeat field.
   */
  public int mySeat = 1;

  public int dealer = -1;

  public int currentSeat;

  public boolean waitingForPass = false;

  /**
   * Counts consecutive failed reads and is cleared by each non-null message.
   */
  public int retryCount = 0;

  private int writeRetryCount = 0;

  /**
   * Each flag is cleared when a message of its kind is dispatched, and the read loop holds the
   * next message until all six are true again; kinds 1 and 2 share dealAcked.
   */
  public boolean dealAcked = true;
  public boolean bidAcked = true;
  public boolean passAcked = true;
  public boolean cardAcked = true;
  public boolean trickAcked= true;
  public boolean resultAcked = true;

  public GameController(Activity acty) {
    super();
    new Bridge();
    adManager = new AdManager(acty, "ca-app-pub-0000000000000000/0000000000");
    activity = acty;
    running = true;

    // The thread must be started before getLooper is called, and the Handler is bound to that
    // looper.
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
    connection = ((ThisApp) activity.getApplicationContext()).connection;

    // Seat 1 holds the local player's name; the others stay placeholders until a kind 1 or 2
    // message replaces the array.
    playerNames = new String[4];
    playerNames[0] = "Group Owner(CPU)";
    playerNames[1] = GlUtil.getPlayerName(acty);
    playerNames[2] = "CPU-1";
    playerNames[3] = "CPU-2";
    tableView = new TableView(this, activity, mySeat);
    // Reading starts last because dispatched messages use tableView and handler.
    startReading();
  }

  /**
   * Always true after the first turn. During the first turn, DURING_ROUND needs a live connection.
   * AFTER_ROUND also needs no passed cards from the three other seats (for seat 1, that means
   * seats 2, 3 and 0). PASSING_CARDS and LOADING return false on the local seat's turn and
   * otherwise need the connection. Any other state gives false.
   */
  public boolean canAct() {
    if (!firstTurn) return true;
    if (gameState == DURING_ROUND) {
      return connection.connected;
    }
    if (gameState == AFTER_ROUND) {
      if (Bridge.passedCards[(mySeat + 1) % 4] == null
          && Bridge.passedCards[(mySeat + 2) % 4] == null
          && Bridge.passedCards[(mySeat + 3) % 4] == null) {
        return connection.connected;
      }
    } else {
      if (gameState == PASSING_CARDS || gameState == LOADING) {
        if (mySeat == currentSeat) {
          return false;
        } else {
          return connection.connected;
        }
      }
    }
    return false;
  }

  /**
   * Reads the next message sent by the group owner and dispatches it once the table is idle.
   */
  public void startReading() {
    // Does nothing once stopped or disconnected, so the loop ends there.
    if (running && connection.connected) {
      connection.readHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            // Blocks until the next object arrives; any failure, including a wrong type, goes to
            // the catch below.
            final GameState state = (GameState) connection.input.readObject();

            if (running && (state != null)) {
              retryCount = 0;

              // Dispatch is posted to the same handler and re-posts itself every 10 ms until ok
              // holds, so only one message waits at a time and the next read starts only after
              // this one is dispatched.
              connection.readHandler.post(new Runnable() {
                @Override
                public void run() {
                  TableView tv = tableView;
                  // Requires auto-play on, all six acknowledgement flags set, and no quit,
                  // restart, drop or pause in progress.
                  boolean ok =
                      tv.autoPlaying
                          && dealAcked
                          && bidAcked
                          && passAcked
                          && cardAcked
                          && trickAcked
                          && resultAcked
                          && !tv.touchHandler.quitting
                          && !tv.touchHandler.restarting
                          && !tv.touchHandler.dropping
                          && !tv.touchHandler.paused;
                  if (ok) {
                    // Clears the matching flag before posting the task, so the next message waits
                    // for this one; kind 6 and unknown kinds clear none.
                    if (state.kind == 1) {
                      dealAcked = false;
                    } else if (state.kind == 2) {
                      dealAcked = false;
                    } else if (state.kind == 3) {
                      bidAcked = false;
                    } else if (state.kind == 4) {
                      passAcked = false;
                    } else if (state.kind == 5) {
                      cardAcked = false;
                    } else if (state.kind == 7) {
                      trickAcked = false;
                    } else if (state.kind == 8) {
                      resultAcked = false;
                    }

                    switch (state.kind) {
                      case 1:
                        mySeat = state.dealerSeat;
                        tableView.setSeatIndex(mySeat);
                        cardPlayed = state.flags;
                        playerNames = state.names;
                        handler.post(new ApplyScoreTask(GameController.this, state));
                        break;
                      case 2:
                        cardPlayed = state.flags;
                        playerNames = state.names;
                        handler.post(new StateCheckTask(GameController.this));
                        break;
                      case 3:
                        handler.post(new ReadyCheckTask(GameController.this, state));
                        break;
                      case 4:
                        handler.post(new MoveApplier(GameController.this, state));
                        break;
                      case 5:
                        handler.post(new CheckTurnTask(GameController.this, state));
                        break;
                      case 7:
                        handler.post(new NotifyTrickTask(GameController.this, state));
                        break;
                      case 8:
                        handler.post(new RefreshTask(GameController.this));
                        break;
                      default:
                        break;
                    }

                    // Unknown kinds are dropped, but reading still continues.
                    startReading();
                  } else if (running) {
                    connection.readHandler.postDelayed(this, 10);
                  }
                }
              });
            }
          } catch (Exception e2) {
            // Retries while the earlier count is below 10, so ten retries follow the first failure
            // before the connection is marked lost.
            if (running && (retryCount++ < 10)) {
              startReading();
            } else if (connection.connected) {
              connection.connected = false;
              // reconnecting keeps checkDisconnect from running more than once.
              if (running && (!reconnecting)) {
                reconnecting = true;
                tableView.checkDisconnect();
              }
            }
          }
        }
      });
    }
  }

  /**
   * Sends a message to the group owner.
   *
   * @param state the message
   */
  public void sendMessage(final GameState state) {
    if (running && connection.connected) {
      // Writes go one at a time through the write handler, and flush sends each object out
      // immediately.
      connection.writeHandler.post(new Runnable() {
        @Override
        public void run() {
          try {
            connection.output.writeObject(state);
            connection.output.flush();
            writeRetryCount = 0;
          } catch (Exception e) {
            // A failed write re-posts the same message, up to ten retries, then takes the same
            // lost-connection path as reading.
            if (running && (writeRetryCount++ < 10)) {
              sendMessage(state);
            } else if (connection.connected) {
              connection.connected = false;
              if (running && (!reconnecting)) {
                reconnecting = true;
                tableView.checkDisconnect();
              }
            }
          }
        }
      });
    }
  }

  /**
   * Acts only when an ad is loaded. If the table should show and there is no network, a network
   * error is shown instead of the ad.
   */
  public void showAd(boolean interstitialAllowed, boolean showTable) {
    if (adManager.isLoaded()) {
      if (showTable && (!NetworkUtil.hasNetwork(activity))) {
        NetworkUtil.showNetworkError(activity);
      } else {
        adManager.show(interstitialAllowed);
      }
    }
  }
}
