/*
 * Hosts the card table inside an Android activity: it puts a GLSurfaceView driven by a
 * TableRenderer2 into the game frame, turns game events from the controller into renderer changes,
 * and turns touches into moves reported back to the controller. Layout and animation changes to
 * the renderer are wrapped in Runnables and passed to glView.queueEvent, so they run on the GL
 * thread in the order queued. Moves that leave the table are posted to the controller's handler.
 * TouchHandler is a state machine whose mode selects the input stage, and setInteractive turns all
 * stages on or off together. The TableHost overrides answer the host's queries and forward its
 * completion notices to the GameController.
 */
package app.game.controller;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import gl.ColorPalette;
import app.game.draw.Bridge;
import app.game.draw.Bridge.Card;
import app.game.draw.Colors;
import app.game.ui.TableHost;
import app.game.ui.TableRenderer2;
import app.game.ui.TableRenderer2.PlayingCard;
import math.LayoutUtils;
import com.altelix.bomg.R;

import java.util.Collections;
import java.util.List;

/**
 * TableHost is parameterised by the nested TouchHandler, which the constructor creates and
 * installs as touchHandler.
 */
public class BoardView extends TableHost<BoardView.TouchHandler> {

	/**
	 * Receives the moves and turn changes reported from here; its handler runs the Runnables this
	 * class posts back.
	 */
	public GameController callback;
	
	public Activity activity;
	public Handler mainHandler;
	public FrameLayout gameContainer;
	
	public GLSurfaceView glView; 
	public TableRenderer2 renderer;
		
	/**
	 * Absolute seat of this device's player; the same value is passed to the renderer in the
	 * constructor.
	 */
	public int seat = 0;
	/**
	 * Set when the restart of a finished game is confirmed on the bottom button; after that each
	 * queued touch Runnable returns at once.
	 */
	public boolean completed = false;

	/**
	 * Constructor
	 */
	public BoardView(GameController callback, Activity activity, int mySeat) {
		
		// Configure
		this.callback = callback;
		this.activity = activity;
		this.mainHandler = new Handler(Looper.getMainLooper());
	
		// Create OpenGL view
		this.seat = mySeat;
		// The frame must exist in the activity's current layout; its previous children are removed
		// below so only this GL view remains.
		this.gameContainer = (FrameLayout) activity.findViewById(R.id.gameFrameLayout);
		this.glView = new GLSurfaceView(this.activity);
		// Requests an OpenGL ES 2.0 context; this has to happen before setRenderer, which starts
		// the GL thread.
		this.glView.setEGLContextClientVersion(2);
		this.renderer = new TableRenderer2(this.activity, this, mySeat);
		this.glView.setRenderer(this.renderer);
		// Asks to keep the EGL context while paused so loaded textures can survive; Android may
		// still drop it, which is the case tableReady handles through renderer.reloading.
		this.glView.setPreserveEGLContextOnPause(true);
		this.gameContainer.removeAllViews();
		this.gameContainer.addView(this.glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));	
		// Touches arrive on the UI thread; the handler forwards each one as a Runnable to the GL
		// thread.
		this.touchHandler = new TouchHandler();
		this.glView.setOnTouchListener(this.touchHandler);
	}
	
	/**
	 * Place a card on the board
	 * 
	 * @param seat
	 * @param card
	 */
	public void placeCard (final int seat, final Card card) {
		// owner lets the anonymous Runnable reach this BoardView; the whole card move runs on the
		// GL thread, in order with the renderer's other queued work.
		final BoardView owner = this;	
		this.glView.queueEvent(new Runnable() {
			@Override
			public void run() {	
				TableRenderer2 renderer = owner.renderer;
				renderer.startTime = System.currentTimeMillis();
				
				// Hand position relative to this device's seat
				int hand = (seat + 4 - renderer.seat) % 4;
				// hand maps the absolute seat to a position relative to this device as (seat + 4 -
				// renderer.seat) % 4; for example seat 1 seen from seat 2 gives (1 + 4 - 2) % 4 =
				// 3. remaining is the hand's size before the card is removed.
				int remaining = renderer.seatCards.get(hand).size();
				
				// Take the card out of its hand
				if (seat == renderer.seat) {
					List<PlayingCard> ownHand = renderer.seatCards.get(0);
					int found = -1;
					if (ownHand != null) {
						for (int i=0; i<ownHand.size(); i++) {
							if (ownHand.get(i).card.sameAs(card)) {
								found = i;
								break;
							}
						}
					}
					// playedFrom keeps the removed card's position and rotation as the starting
					// pose of the animation.
					PlayingCard placed = renderer.seatCards.get(hand).get(found);
					renderer.playedFrom = new float[]{placed.posX, placed.posY, placed.rotation};
					renderer.seatCards.get(0).remove(found);
				} else {
					PlayingCard placed = renderer.seatCards.get(hand).get(0);
					renderer.playedFrom = new float[]{placed.posX, placed.posY, placed.rotation};
					renderer.seatCards.get(hand).remove(0);
				}
				
				// Start the card's animation
				float[] start = renderer.playedFrom;
				// The animated copy starts at playedFrom with the played card's texture; animSeats
				// gets the absolute seat at the same index, keeping the two lists parallel.
				renderer.animCards.add(new PlayingCard(start[0], start[1], start[2], card, renderer.textureForCard(card)));
				renderer.animSeats.add(Integer.valueOf(seat));
				
				// Remember where the remaining cards are now
				renderer.currentPos.get(hand).clear();
				for (PlayingCard left : renderer.seatCards.get(hand)) {
					renderer.currentPos.get(hand).add(new float[]{left.posX, left.posY, left.rotation});
				}
				
				// Lay out the remaining cards again
				renderer.targetPos.get(hand).clear();
				// remaining drops by one for the card just removed; when it reaches 0 no targets
				// are added and the hand's target list stays empty.
				remaining--;
				float count = remaining;
				// Each relative hand has its own row: 0 along the bottom, 1 and 3 as columns
				// outside tableBounds[0] and tableBounds[2] turned -90 and 90 degrees, 2 beyond
				// tableBounds[3]. Each first checks whether the cards fit edge to edge and
				// otherwise spreads them with LayoutUtils.
				if (hand == 0) {
					// width is the x range from -1 to 1 less margin on each side.
					float width = (1.0F - renderer.margin) * 2.0F;
					// Cards fit edge to edge while count is less than width / cardWidth; for
					// example width 1.8 and cardWidth 0.2 allow up to 8 cards.
					if (count < width / renderer.cardWidth) {
						for (int i=0; i<remaining; i++) {
							// Centres the row on 0. Example: 3 cards sit at -1, 0 and +1 times
							// cardWidth.
							float px = ((1.0F - count) / 2.0F + i) * renderer.cardWidth;
							float py = renderer.cardHeight / 2.0F + (-renderer.aspect + renderer.topMargin);
							renderer.targetPos.get(0).add(new float[]{px, py, 0.0F});
						}
					} else {
						// Otherwise the card centres are spread over width minus one cardWidth,
						// passed to distribute with start -span/2.
						float span = width - renderer.cardWidth;
						for (int i=0; i<remaining; i++) {
							float px = LayoutUtils.distribute(i * 1.0F, remaining - 1, span, -span / 2.0F);
							float py = renderer.cardHeight / 2.0F + (-renderer.aspect + renderer.topMargin);
							renderer.targetPos.get(0).add(new float[]{px, py, 0.0F});
						}
					}
				} else if (hand == 1) {
					// Side columns lay cards along y, so the fit test uses the play area's height;
					// the cards are turned 90 degrees, so their width runs along y and sets the
					// spacing.
					float[] area = renderer.playAreaBounds;
					float height = area[3] - area[1];
					if (count < height / renderer.cardWidth) {
						for (int i=0; i<remaining; i++) {
							float px = renderer.tableBounds[0] - renderer.margin - renderer.cardHeight / 2.0F;
							// The leading minus runs this column from the top down: with count 2,
							// i = 0 sits 0.5 cardWidth above tableCenter[1] and i = 1 sits 0.5
							// cardWidth below it.
							float py = -((1.0F - count) / 2.0F + i) * renderer.cardWidth + renderer.tableCenter[1];
							renderer.targetPos.get(1).add(new float[]{px, py, -90.0F});
						}
					} else {
						float span = area[3] - area[1] - renderer.cardWidth;
						for (int i=0; i<remaining; i++) {
							float px = renderer.tableBounds[0] - renderer.margin - renderer.cardHeight / 2.0F;
							// Overflowing columns use spreadReversed with start +span/2 rather
							// than the -span/2 used for hands 0 and 3.
							float py = LayoutUtils.spreadReversed(i * 1.0F, remaining - 1, span, span / 2.0F) + renderer.tableCenter[1];
							renderer.targetPos.get(1).add(new float[]{px, py, -90.0F});
						}
					}
				} else if (hand == 2) {
					float[] area = renderer.playAreaBounds;
					float width = area[2] - area[0];
					if (count < width / renderer.cardWidth) {
						for (int i=0; i<remaining; i++) {
							// The negated x puts the first card on the right, the reverse of hand
							// 0's order; y sits cardHeight/2 beyond tableBounds[3] plus margin.
							float px = -((1.0F - count) / 2.0F + i) * renderer.cardWidth;
							float py = renderer.cardHeight / 2.0F + (renderer.tableBounds[3] + renderer.margin);
							renderer.targetPos.get(2).add(new float[]{px, py, 0.0F});
						}
					} else {
						float span = area[2] - area[0] - renderer.cardWidth;
						for (int i=0; i<remaining; i++) {
							float px = LayoutUtils.spreadReversed(i * 1.0F, remaining - 1, span, span / 2.0F);
							float py = renderer.cardHeight / 2.0F + (renderer.tableBounds[3] + renderer.margin);
							renderer.targetPos.get(2).add(new float[]{px, py, 0.0F});
						}
					}
				} else if (hand == 3) {
					float[] area = renderer.playAreaBounds;
					float height = area[3] - area[1];
					if (count < height / renderer.cardWidth) {
						for (int i=0; i<remaining; i++) {
							float px = renderer.cardHeight / 2.0F + (renderer.tableBounds[2] + renderer.margin);
							// Hand 3's y is not negated, so its order runs the opposite way to
							// hand 1's.
							float py = ((1.0F - count) / 2.0F + i) * renderer.cardWidth + renderer.tableCenter[1];
							renderer.targetPos.get(3).add(new float[]{px, py, 90.0F});
						}
					} else {
						float span = area[3] - area[1] - renderer.cardWidth;
						for (int i=0; i<remaining; i++) {
							float px = renderer.cardHeight / 2.0F + (renderer.tableBounds[2] + renderer.margin);
							float py = LayoutUtils.distribute(i * 1.0F, remaining - 1, span, -span / 2.0F) + renderer.tableCenter[1];
							renderer.targetPos.get(3).add(new float[]{px, py, 90.0F});
						}
					}
				}
			}
		});
	}
	
	/**
	 * Restart the game
	 */
	public void restartGame () {
		// Input goes off first and the handler returns to stage 1, the number buttons, with its
		// drag, drop, lock and restart flags cleared; these fields change on the calling thread
		// while the renderer reset below waits in the GL queue.
		setInteractive(false);
		this.touchHandler.mode = 1;
		this.touchHandler.dragState = 0;
		this.touchHandler.locked = false;
		this.touchHandler.restarting = false;
		this.touchHandler.dropping = false;
		this.touchHandler.dragging = false;
		final BoardView owner = this;	
		this.glView.queueEvent(new Runnable() {
			@Override
			public void run() {	
				// replaying comes from TableHost and is cleared on the GL thread together with the
				// renderer's hover, highlight, trick, pass and animation state.
				owner.replaying = false;
				owner.renderer.hoveredCard = null;
				owner.renderer.dealerColor = Colors.HIGHLIGHT;
				owner.renderer.highlightOn = false;
				owner.renderer.allowedCards = null;
				owner.renderer.trickAnimating = false;
				owner.renderer.currentPlayedPos = null;
				owner.renderer.passAnimating = false;
				owner.renderer.playedFrom = null;
				owner.renderer.layoutSeatViews(true);
				owner.renderer.playedCards.clear();
				owner.renderer.prepareAnimCards(-1, 0, null);
				owner.renderer.hoverIndex = -1;
				owner.renderer.hoverColor = Colors.HIGHLIGHT;
				owner.renderer.highlightSeat = -1;
				owner.renderer.activeTeamColor = Colors.HIGHLIGHT;
				owner.renderer.setPassCount(0);
			}
		});
	}
	
	/**
	 * Set the input flag
	 * 
	 * @param value
	 */
	public void setInteractive (boolean value) {
		// showRing is always the inverse of this flag. Note that onTouch handles the input stages
		// only while the flag is true, and each completed choice clears it.
		this.interactive = value;
		if (value) {
			this.renderer.showRing = false;
		} else {
			this.renderer.showRing = true;
		}
	}
	
	/**
	 * Report a seat's choice
	 * 
	 * @param index
	 */
	public void toggleCard (final int index) {
		final BoardView owner = this;
		// Bridge.blindNil and Bridge.bids hold each seat's choice; a blind nil is reported as move
		// type 2 with value 0 and any other bid as type 1 with the bid, the same codes the stage 0
		// and stage 1 touch handling passes to applyMove.
		if (Bridge.blindNil[index]) {
			this.callback.performMove(false, index, 2, 0);
		} else {
			this.callback.performMove(false, index, 1, Bridge.bids[index]);
		}
		// The seat views are rebuilt and the chosen seat highlighted on the GL thread only after
		// performMove has returned.
		this.glView.queueEvent(new Runnable() {
			@Override
			public void run() {	
				owner.renderer.layoutSeatViews(true);
				owner.renderer.highlightSeat(index);
			}
		});
	}
	
	/**
	 * Restore the board state
	 */
	public void restoreState () {
		// performMove(true, -1, -1, -1) returns before the snapshot below, so the copied counts
		// and hands are what it leaves in Bridge.
		this.callback.performMove(true, -1, -1, -1);
		// Counts and hands are copied on the calling thread so the GL Runnable works on fixed
		// arrays even if Bridge's static arrays change before it runs; the Card objects themselves
		// are shared, and a count of 0 gives an empty inner array.
		final int[][] cardCounts = new int[4][4];
		final Card[][][] cards = new Card[4][4][];
		for (int player=0; player<4; player++) {
			for (int trick=0; trick<4; trick++) {
				cardCounts[player][trick] = Bridge.cardCounts[player][trick];
				cards[player][trick] = new Card[cardCounts[player][trick]];
				for (int i=0; i<cardCounts[player][trick]; i++) {
					cards[player][trick][i] = Bridge.hands[player][trick][i];
				}
			}
		}
		final BoardView owner = this;	
		this.glView.queueEvent(new Runnable() {
			@Override
			public void run() {	
				// Pending animations are dropped before every hand is laid out again from the
				// snapshot.
				owner.renderer.animCards.clear();
				owner.renderer.animSeats.clear();
				owner.renderer.layoutSeatViews(true);
				owner.renderer.layoutAllHands(cards, cardCounts);
				owner.renderer.dealerColor = Colors.HIGHLIGHT;
			}
		});
	}
	
	/**
	 * Refresh the display
	 */
	public void refreshDisplay (final boolean setRestartNextTime) {
		final BoardView owner = this;
		this.glView.queueEvent(new Runnable() {
			@Override
			public void run() {	
				owner.renderer.layoutSeatViews(setRestartNextTime);
			}
		});
	}
	
	/**
	 * These overrides answer the host's queries from GameController fields and forward play, pass
	 * and bid completion to its turn methods, each with false.
	 */
	@Override
	public String[] playerNames() {
		return this.callback.playerNames;
	}

	@Override
	public boolean waitingForPass() {
		return this.callback.inProgress;
	}

	@Override
	public void playDone() {
		this.callback.advanceTurn(false);
	}

	@Override
	public void passDone() {
		this.callback.beginTurn(false);
	}

	@Override
	public void bidDone() {
		this.callback.rotatePlayer(false);
	}

	/**
	 * The table is ready: it gets the prompt texture and the Undo button, then the saved game is
	 * resumed or a new one dealt. Ready again in a new GL context, it only gets the textures again,
	 * into the same slots, and the game goes on where it was.
	 */
	@Override
	public void tableReady() {
		this.renderer.indicatorSprite = this.renderer.createScoreTexture();
		this.renderer.loadBottomButton();
		// While renderer.reloading is set no MoveRunnable is posted, so a new GL context neither
		// resumes nor deals a second time; otherwise the MoveRunnable goes to the controller's
		// handler instead of running here.
		if (!this.renderer.reloading) {
			this.callback.handler.post(new MoveRunnable(this.callback, false));
		}
	}
	
	/**
	 * TouchHandler. Stages (mode): 0 left/right buttons, 1 number buttons, 2 cards on the table
	 * and top button, 3 cards in hand.
	 */
	public class TouchHandler extends TableHost.Touch {
		
		/**
		 * Id of the pointer that began the gesture with ACTION_DOWN; events from any other pointer
		 * are consumed and ignored.
		 */
		public int pointerId = -1;
		/**
		 * Stage 1 only: true while the finger is on the isSelectedCardHit area after pressing
		 * there, so a move over it keeps the chosen number.
		 */
		public boolean pendingRelease = false;
		/**
		 * Touch point minus the card's position when a drag starts, so the card keeps its place
		 * under the finger instead of jumping to it.
		 */
		public float[] dragOffset = new float[2];
		/**
		 * In stage 3 a touch-down does nothing while this is set and a release hands over to
		 * PostFrameRunnable; it also skips the bottom button test.
		 */
		public boolean locked = false;
		/**
		 * In stage 2 a touch-down does nothing while this is set and a release returns the table
		 * cards to the hand and switches to stage 3.
		 */
		public boolean dragging = false;
		
		/**
		 * Get owner
		 */
		BoardView owner() {
			return BoardView.this;
		}
		
		/**
		 * Move a dragged card
		 * 
		 * @param dragged
		 * @param x
		 * @param y
		 */
		final void moveDragged (PlayingCard dragged, float x, float y) {
			// Example: a touch at (0.30, -0.50) with dragOffset (0.05, 0.02) puts the card at
			// (0.25, -0.52).
			dragged.posX = x - this.dragOffset[0];
			dragged.posY = y - this.dragOffset[1];
			// highlightOn is true only when the card is above tableBounds[1] and is not a table card
			// being dragged in stage 2.
			if (!(this.mode == 2 && owner().renderer.playedCards.contains(dragged)) && 
					dragged.posY > owner().renderer.tableBounds[1]) {
				owner().renderer.highlightOn = true;
			} else {
				owner().renderer.highlightOn = false;
			}
		}
	
		/**
		 * End pending drag
		 */
		public void endDrag () {
			// Clears the drop highlight, copies the table cards' poses into a fresh
			// currentPlayedPos in list order, then lays out the hand again.
			owner().renderer.highlightOn = false;
			if (!owner().renderer.playedCards.isEmpty()) {
				// When there are no trick cards, currentPlayedPos is left unchanged.
				owner().renderer.currentPlayedPos = new float[owner().renderer.playedCards.size()][3];
			}
			for (int i=0; i < owner().renderer.playedCards.size(); i++) {
				owner().renderer.currentPlayedPos[i] = new float[]{owner().renderer.playedCards.get(i).posX, owner().renderer.playedCards.get(i).posY, owner().renderer.playedCards.get(i).rotation};
			}
			owner().renderer.sortAndLayoutHand();
		}
		
		/**
		 * onTouch()
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A null event returns false so the view does not treat it as handled; any other event
			// returns true, ignored pointers included, so the gesture keeps coming to this
			// listener.
			if (event != null) { 
				
				// Determine coordinates
				final int index = event.getActionIndex();
				// x and y are computed here because the MotionEvent must not be read after onTouch
				// returns. The runnable captures only these finals. y is flipped so up is positive
				// and scaled by aspect to match the renderer's layout units.
				final float x = LayoutUtils.toNormalized(event.getX(index), owner().glView.getWidth(), 2, 1);
				final float y = -LayoutUtils.toNormalized(event.getY(index), owner().glView.getHeight(), 2, 1) * owner().renderer.aspect;
				final int action = event.getActionMasked();
				
				// Get the touch event's ID
				if (action == MotionEvent.ACTION_DOWN) {
					this.pointerId = event.getPointerId(event.getActionIndex());
				}
				// A second finger's events carry a different pointer id and stop here; only the
				// first finger's events are queued, each as its own Runnable that sees the finals
				// captured above.
				if (event.getPointerId(event.getActionIndex()) != this.pointerId) return true;
					
				// Queue event
				owner().glView.queueEvent(new Runnable() {
					@Override
					public void run() {

						// Stop event sequence
						if (owner().completed) {
							return;
						}
						
						// Bottom button, unless it is covered by a card
						if (!TouchHandler.this.locked) {
							TableRenderer2 renderer = owner().renderer;
							float[] center = renderer.bottomButtonCenter;
							// The button is hit when the touch lies within half buttonSize of its
							// centre on both axes, a square; both the button and its centre must
							// exist.
							boolean onButton = renderer.bottomButton != null && center != null
									&& Math.abs(x - center[0]) < renderer.buttonSize / 2.0F
									&& Math.abs(y - renderer.bottomButtonCenter[1]) < renderer.buttonSize / 2.0F;
							// A card drawn over the button takes the touch instead. Any hit on the
							// button ends the Runnable, so the stages below never see it, even
							// before the game is finished.
							if (onButton && owner().renderer.findCardAt(x, y) == null) {
								if (owner().callback.isFinished()) {
									
									// Grey out the button.
									if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) { 
										owner().renderer.dealerColor = Colors.GRAY;
									}
									
									// Restart the game.
									if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) { 
										if (owner().callback.isFinished()) {
											// completed and setInteractive(false) block further
											// touches before ResetRunnable is posted to the
											// controller's handler.
											owner().completed = true;
											owner().setInteractive(false);
											GameController controller = owner().callback;
											controller.handler.post(new ResetRunnable(controller));
										}
									}
								}
								
								// Stop event sequence
								return;
							}
						}
						
						// Reset the button colour
						if (owner().callback.isFinished()) {
							// Once the game is finished, a touch off the button turns it back to
							// white, undoing the grey press state.
							owner().renderer.dealerColor = ColorPalette.WHITE;
						}
						// With input off, only the bottom button above still responds.
						if (owner().interactive) {
						
							// Stage 0: left and right buttons
							if (TouchHandler.this.mode == 0) {	
								// Down and move only give press feedback: the button under the
								// finger turns gray and the other white.
								if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) { 
									if (owner().renderer.isBidButtonHit(x, y)) {
										owner().renderer.firstTeamColor = Colors.GRAY;
										owner().renderer.secondTeamColor = ColorPalette.WHITE;
									} else if (owner().renderer.isTrickButtonHit(x, y)) {
										owner().renderer.firstTeamColor = ColorPalette.WHITE;
										owner().renderer.secondTeamColor = Colors.GRAY;
									} else {
										owner().renderer.firstTeamColor = ColorPalette.WHITE;
										owner().renderer.secondTeamColor = ColorPalette.WHITE;
									}
								} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) { 
									owner().renderer.firstTeamColor = ColorPalette.WHITE;
									owner().renderer.secondTeamColor = ColorPalette.WHITE;
									// Release on the bid button records a blind nil for this seat:
									// bid 0, blindNil true, move type 2, then the seat views are
									// rebuilt with this seat highlighted.
									if (owner().renderer.isBidButtonHit(x, y)) {
										owner().setInteractive(false);
										Bridge.bids[owner().seat] = 0;
										Bridge.blindNil[owner().seat] = true;
										owner().callback.applyMove(false, 0, 2, 0);
										owner().renderer.layoutSeatViews(true);
										owner().renderer.highlightSeat(owner().seat);
									} else if (owner().renderer.isTrickButtonHit(x, y)) {
										// The trick button reports move type 3 with -1 and moves
										// on to stage 1 with input still on.
										owner().callback.applyMove(false, 0, 3, -1);
										TouchHandler.this.mode = 1;			
									}
								}
								
								// Stop event sequence
								return;
							}
							
							// Stage 1: number buttons
							if (TouchHandler.this.mode == 1) {
								// Down and move track the number button under the finger in
								// hoverIndex. The isSelectedCardHit area greys on press; sliding
								// onto it from elsewhere clears the chosen number, while a press
								// that began there keeps it through pendingRelease.
								if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) { 
									int buttonIndex = owner().renderer.findNumberButton(x, y);
									if (buttonIndex != -1) {
										owner().renderer.hoverIndex = buttonIndex;
										if (owner().renderer.hoverColor == Colors.GRAY) {
											owner().renderer.hoverColor = Colors.HIGHLIGHT;
										}
										TouchHandler.this.pendingRelease = false;
									} else if (owner().renderer.isSelectedCardHit(x, y)) {
										if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
											owner().renderer.hoverColor = Colors.GRAY;
										} else {
											if (!TouchHandler.this.pendingRelease) {
												owner().renderer.hoverIndex = -1;
												owner().renderer.hoverColor = Colors.HIGHLIGHT;
											}
										}
										TouchHandler.this.pendingRelease = true;
									} else {
										owner().renderer.hoverIndex = -1;
										owner().renderer.hoverColor = Colors.HIGHLIGHT;
										TouchHandler.this.pendingRelease = false;
									}
								} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) { 
									// Release on the isSelectedCardHit area commits hoverIndex as
									// the bid: hoverIndex 4 stores Bridge.bids[seat] = 4 and
									// applies move type 1 with 4.
									if (owner().renderer.isSelectedCardHit(x, y)) {
										owner().setInteractive(false);
										int tricks = owner().renderer.hoverIndex;
										owner().renderer.hoverIndex = -1;
										owner().renderer.hoverColor = Colors.HIGHLIGHT;
										Bridge.bids[owner().seat] = tricks;
										owner().callback.applyMove(false, 0, 1, tricks);
										owner().renderer.layoutSeatViews(true);
										owner().renderer.highlightSeat(owner().seat);
									} else if (owner().renderer.findNumberButton(x, y) == -1) {
										// Released away from every number button: the choice is
										// cleared.
										owner().renderer.hoverIndex = -1;
										owner().renderer.hoverColor = Colors.HIGHLIGHT;
									} else {
										// Released on a number button: it becomes the choice,
										// drawn white.
										owner().renderer.hoverIndex = owner().renderer.findNumberButton(x, y);
										owner().renderer.hoverColor = ColorPalette.WHITE;
									}
								}
								
								// Stop event sequence
								return;
							}
							
							// Stage 2: cards on the table and the top button
							if (TouchHandler.this.mode == 2) {
							    
							    // Touching down
							    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
							        // Each touch-down restarts drag tracking with a fresh offset;
							        // while dragging is set the press goes no further.
							        TouchHandler.this.dragOffset = new float[2];
							        TouchHandler.this.dragState = 0;
							        if (TouchHandler.this.dragging) return;
							        PlayingCard touched = owner().renderer.findCardAt(x, y);
							        // While dropping, the pass button greys only when no card lies
							        // over the touch point.
							        if (TouchHandler.this.dropping) {
							            if (owner().renderer.isPassButtonHit(x, y) && touched == null) {
							                owner().renderer.activeTeamColor = Colors.GRAY;
							            } else {
							                owner().renderer.activeTeamColor = ColorPalette.WHITE;
							            }
							        }
							        // Pressing empty space settles everything through endDrag;
							        // pressing a card starts a drag, a table card becoming
							        // hoveredCard directly and a hand card going through
							        // layoutHandWithHover.
							        if (touched == null) { // Touching background of phone
							            endDrag();
							        } else {
							            TouchHandler.this.dragState = 1; // dragging card
							            TouchHandler.this.dragOffset[0] = x - touched.posX;
							            TouchHandler.this.dragOffset[1] = y - touched.posY;
							            if (owner().renderer.playedCards.contains(touched)) { 
							                owner().renderer.hoveredCard = touched;
							            } else {
							                owner().renderer.layoutHandWithHover(touched);
							            }
							        }
							    }
							    
							    // Touching up
							    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
							        TouchHandler.this.dragState = 0;
							        // With dragging set, any release ends stage 2 with input off.
							        if (TouchHandler.this.dragging) {
							        	owner().setInteractive(false);
							            TouchHandler.this.dragging = false;
							            TouchHandler.this.mode = 3;
							            // Returns the table cards to the hand, restores hand order
							            // with cardComparator, then switches to stage 3.
							            owner().renderer.seatCards.get(0).addAll(owner().renderer.playedCards);
							            Collections.sort(owner().renderer.seatCards.get(0), TableRenderer2.cardComparator);
							            owner().renderer.playedCards.clear();
							            owner().renderer.updateCardPositions();
							            owner().callback.beginTurn(false);
							            return;
							        }
							        if (TouchHandler.this.dropping) {
							            // A release on an uncovered pass button ends dropping: the
							            // table cards' Card values are copied in order into an
							            // array, null when there are none, and CopyBoardRunnable
							            // takes that array, not the renderer's list, to the
							            // controller's handler.
							            if (owner().renderer.isPassButtonHit(x, y) && owner().renderer.findCardAt(x, y) == null) {
							                owner().setInteractive(false);
							                TouchHandler.this.dropping = false;
							                final GameController controller = owner().callback; 
							                List<PlayingCard> trickCopy = owner().renderer.playedCards;
							                Card[] copyToBoard = null;
							                if (trickCopy != null && !trickCopy.isEmpty()) {
								                copyToBoard = new Card[trickCopy.size()];
								                int k = 0;
								                for (PlayingCard mini : trickCopy) {
								                	copyToBoard[k++] = mini.card;
								                }
							                }
							                controller.handler.post(new CopyBoardRunnable(controller, copyToBoard));
							                return;
							            }
							            owner().renderer.activeTeamColor = ColorPalette.WHITE;
							        }
							        // Otherwise the dragged card is settled by where its position,
							        // touch y minus dragOffset, ends relative to tableBounds[1].
							        PlayingCard hovered = owner().renderer.hoveredCard;
							        if (hovered == null) {
							            endDrag();
							        } else {
							            float y0 = y - TouchHandler.this.dragOffset[1];
							            // A table card whose y0 is less than tableBounds[1] goes
							            // through moveCard with true; otherwise endDrag restores
							            // the table layout.
							            if (owner().renderer.playedCards.contains(hovered)) {
							                owner().renderer.hoveredCard = null;
							                if (y0 < owner().renderer.tableBounds[1]) { // released on upper portion of screen
							                    owner().renderer.moveCard(hovered, null, true);
							                } else {
							                    endDrag();
							                }
							            } else {
							                // A hand card whose y0 is greater than tableBounds[1],
							                // the same line that turns on highlightOn in
							                // moveDragged, goes through moveCard with false;
							                // otherwise the hand is laid out again with it
							                // hovered.
							                if (y0 > owner().renderer.tableBounds[1]) { // released on lower portion of screen
							                    owner().renderer.moveCard(hovered, null, false);
							                } else {
							                    owner().renderer.layoutHandWithHover(hovered);
							                }
							            }
							        }
							    }
							    
							    // Touching move
							    if (action == MotionEvent.ACTION_MOVE && !TouchHandler.this.dragging) {
							        // Moves are ignored while dragging is set; while dropping, the
							        // pass button's grey follows the finger.
							        if (TouchHandler.this.dropping) {
							            if (owner().renderer.isPassButtonHit(x, y) && owner().renderer.findCardAt(x, y) == null) {
							                owner().renderer.activeTeamColor = Colors.GRAY;
							            } else {
							                owner().renderer.activeTeamColor = ColorPalette.WHITE;
							            }
							        }
							        // A finger that slides onto a card with no drag in progress
							        // starts one as a touch-down would; during a drag only
							        // hoveredCard follows the finger.
							        if (TouchHandler.this.dragState == 0) { // Touching background of phone
							            PlayingCard touched = owner().renderer.findCardAt(x, y);
							            if (touched != null) {
							                TouchHandler.this.dragState = 1;
							                TouchHandler.this.dragOffset[0] = x - touched.posX;
							                TouchHandler.this.dragOffset[1] = y - touched.posY;
							                if (owner().renderer.playedCards.contains(touched)) { 
							                    owner().renderer.hoveredCard = touched;
							                } else {
							                    owner().renderer.layoutHandWithHover(touched);
							                }
							            }
							        } else if (TouchHandler.this.dragState == 1) { // dragging card
							            PlayingCard hovered = owner().renderer.hoveredCard;
							            if (hovered != null) {
							                moveDragged(hovered, x, y);
							            }
							        }
							    }
							// Stage 3: cards in hand
							} else if (TouchHandler.this.mode == 3) {
								// Stage 3 works like stage 2 but finds cards only in the hand,
								// through findHandCardAt.
								PlayingCard hovered = null;
								if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
									TouchHandler.this.dragOffset = new float[2];
									TouchHandler.this.dragState = 0;
									if (TouchHandler.this.locked) return;
									// While restarting is set, a touch-down only continues
									// play. Up and move events are ignored.
									if (TouchHandler.this.restarting) {
										owner().setInteractive(false);
										owner().renderer.restartAnimation(true);
										return;
									}
									// Pressing outside the hand sorts and lays it out again;
									// pressing a card starts a drag from it.
									PlayingCard touched = owner().renderer.findHandCardAt(x, y);
									if (touched == null) {
										owner().renderer.sortAndLayoutHand();
									} else {
										TouchHandler.this.dragState = 1;
										TouchHandler.this.dragOffset[0] = x - touched.posX;
										TouchHandler.this.dragOffset[1] = y - touched.posY;
										owner().renderer.layoutHandWithHover(touched);
									}
								}
								if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
									TouchHandler.this.dragState = 0;
									// A release while locked clears the lock with input off and
									// queues PostFrameRunnable, which runs on the GL thread after
									// this Runnable.
									if (TouchHandler.this.locked) {
										owner().setInteractive(false);
										owner().touchHandler.locked = false;
										owner().glView.queueEvent(new PostFrameRunnable(owner()));
										return;
									}
									if (TouchHandler.this.restarting) return;
									hovered = owner().renderer.hoveredCard;
									if (hovered != null) {
										float y0 = y - TouchHandler.this.dragOffset[1];
										// A hand card released with y0 greater than tableBounds[1]
										// is played: input goes off, hoveredCard is cleared and
										// ApplyMoveRunnable carries the card to the controller's
										// handler. Otherwise it goes back into the hand layout
										// with hover.
										if (y0 > owner().renderer.tableBounds[1]) {
											owner().setInteractive(false);
											hovered = owner().renderer.hoveredCard;
											owner().renderer.hoveredCard = null;
											final GameController game = owner().callback;
											game.handler.post(new ApplyMoveRunnable(game, hovered));
										} else {
											owner().renderer.layoutHandWithHover(hovered);
										}
									}
								}
								// Moves are ignored while locked or restarting; otherwise they
								// start or continue a drag as in stage 2.
								if (action == MotionEvent.ACTION_MOVE && !TouchHandler.this.locked && !TouchHandler.this.restarting) {
									if (TouchHandler.this.dragState == 0) { // Touching background of rectangle
										PlayingCard touched = owner().renderer.findHandCardAt(x, y);
										if (touched != null) {
											TouchHandler.this.dragState = 1;
											TouchHandler.this.dragOffset[0] = x - touched.posX;
											TouchHandler.this.dragOffset[1] = y - touched.posY;
											owner().renderer.layoutHandWithHover(touched);
										}
									} else if (TouchHandler.this.dragState == 1) { // Dragging hand card
										hovered = owner().renderer.hoveredCard;
										if (hovered != null) {
											moveDragged(hovered, x, y);
										}
									}
								}
							}
						}
					}
				});
				return true;
			} else {
				return false;
			}
		}
	}
}
