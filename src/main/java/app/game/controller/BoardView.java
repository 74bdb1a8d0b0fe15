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
import app.game.controller.CardTableRenderer.PlacedCard;
import math.LayoutUtils;
import com.altelix.bomg.R;

import java.util.Collections;
import java.util.List;

/**
 * Owns the GL surface and forwards game events to the renderer. Every change to renderer state is
 * queued onto the GL thread with glView.queueEvent, so the renderer only sees it between frames.
 */
public class BoardView {

	public GameController callback;
	
	public Activity activity;
	public Handler mainHandler;
	public FrameLayout gameContainer;
	
	public GLSurfaceView glView; 
	public CardTableRenderer renderer;
	public TouchHandler touchHandler;
		
	public boolean inputBlocked = false;
	public int seat = 0;
	public boolean completed = false;
	public boolean reset = false;

	/**
	 * Constructor
	 */
	public BoardView(GameController callback, Activity activity, int mySeat) {
		
		// Configure
		this.callback = callback;
		this.activity = activity;
		// Handler bound to the main looper, whatever thread built this object.
		this.mainHandler = new Handler(Looper.getMainLooper());
	
		// Create OpenGL view
		this.seat = mySeat;
		this.gameContainer = (FrameLayout) activity.findViewById(R.id.gameFrameLayout);
		this.glView = new GLSurfaceView(this.activity);
		// Requests an OpenGL ES 2.0 context. GLSurfaceView requires this before setRenderer.
		this.glView.setEGLContextClientVersion(2);
		this.renderer = new CardTableRenderer(this.activity, this, mySeat);
		this.glView.setRenderer(this.renderer);
		// Asks GLSurfaceView to keep the EGL context, and with it the loaded textures, across
		// pause where the device allows it.
		this.glView.setPreserveEGLContextOnPause(true);
		// Clears the container so it holds only this one GL view when a new board is created.
		this.gameContainer.removeAllViews();
		this.gameContainer.addView(this.glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));	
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
		final BoardView owner = this;	
		this.glView.queueEvent(new Runnable() {
			@Override
			public void run() {	
				CardTableRenderer renderer = owner.renderer;
				renderer.lastPlayTime = System.currentTimeMillis();
				
				// Hand position relative to this device's seat
				int hand = (seat + 4 - renderer.seat) % 4;
				// Captured before the removal below and decremented later, so it ends up as the
				// count left after this play.
				int remaining = renderer.playerCards.get(hand).size();
				
				// Take the card out of its hand
				if (seat == renderer.seat) {
					List<PlacedCard> ownHand = renderer.playerCards.get(0);
					int found = -1;
					if (ownHand != null) {
						for (int i=0; i<ownHand.size(); i++) {
							if (ownHand.get(i).card.sameAs(card)) {
								found = i;
								break;
							}
						}
					}
					// Precondition: the card must match one in the local hand. Otherwise found
					// stays -1 and get(-1) throws.
					PlacedCard placed = renderer.playerCards.get(hand).get(found);
					renderer.flyOffset = new float[]{placed.x, placed.y, placed.angle};
					renderer.playerCards.get(0).remove(found);
				} else {
					// Other seats always give up their first placed card. The face that is shown
					// comes from the card argument.
					PlacedCard placed = renderer.playerCards.get(hand).get(0);
					renderer.flyOffset = new float[]{placed.x, placed.y, placed.angle};
					renderer.playerCards.get(hand).remove(0);
				}
				
				// Start the card's animation
				float[] start = renderer.flyOffset;
				// animCards and animSeats are parallel lists and must always grow and shrink
				// together.
				renderer.animCards.add(new PlacedCard(start[0], start[1], start[2], card, renderer.getCardTexture(card)));
				renderer.animSeats.add(Integer.valueOf(seat));
				
				// Remember where the remaining cards are now
				renderer.handPositions.get(hand).clear();
				for (PlacedCard left : renderer.playerCards.get(hand)) {
					renderer.handPositions.get(hand).add(new float[]{left.x, left.y, left.angle});
				}
				
				// Lay out the remaining cards again
				renderer.handTargets.get(hand).clear();
				remaining--;
				// With zero cards left, every loop below is skipped and the hand's targets stay
				// empty.
				float count = remaining;
				if (hand == 0) {
					float width = (1.0F - renderer.edgeMargin) * 2.0F;
					// Cards keep their fixed spacing while they fit the available length. Example:
					// width 1.8 and spacing 0.2 keep fixed spacing for up to 8 cards; more are
					// spread over the span instead.
					if (count < width / renderer.cardSpacing) {
						for (int i=0; i<remaining; i++) {
							// Centres the row on 0. Example: 3 cards sit at -1, 0 and +1 times
							// cardSpacing.
							float px = ((1.0F - count) / 2.0F + i) * renderer.cardSpacing;
							float py = renderer.cardHeight / 2.0F + (-renderer.aspectRatio + renderer.bottomMargin);
							renderer.handTargets.get(0).add(new float[]{px, py, 0.0F});
						}
					} else {
						float span = width - renderer.cardSpacing;
						for (int i=0; i<remaining; i++) {
							float px = LayoutUtils.distribute(i * 1.0F, remaining - 1, span, -span / 2.0F);
							float py = renderer.cardHeight / 2.0F + (-renderer.aspectRatio + renderer.bottomMargin);
							renderer.handTargets.get(0).add(new float[]{px, py, 0.0F});
						}
					}
				} else if (hand == 1) {
					float[] area = renderer.playArea;
					float height = area[3] - area[1];
					if (count < height / renderer.cardSpacing) {
						for (int i=0; i<remaining; i++) {
							float px = renderer.tableBounds[0] - renderer.edgeMargin - renderer.cardHeight / 2.0F;
							float py = -((1.0F - count) / 2.0F + i) * renderer.cardSpacing + renderer.tableOrigin[1];
							// Side hands are rotated by ±90 degrees. Hands 1 and 2 negate the
							// offset, so their order runs opposite to hands 3 and 0.
							renderer.handTargets.get(1).add(new float[]{px, py, -90.0F});
						}
					} else {
						float span = area[3] - area[1] - renderer.cardSpacing;
						for (int i=0; i<remaining; i++) {
							float px = renderer.tableBounds[0] - renderer.edgeMargin - renderer.cardHeight / 2.0F;
							float py = LayoutUtils.spreadReversed(i * 1.0F, remaining - 1, span, span / 2.0F) + renderer.tableOrigin[1];
							renderer.handTargets.get(1).add(new float[]{px, py, -90.0F});
						}
					}
				} else if (hand == 2) {
					float[] area = renderer.playArea;
					float width = area[2] - area[0];
					if (count < width / renderer.cardSpacing) {
						for (int i=0; i<remaining; i++) {
							float px = -((1.0F - count) / 2.0F + i) * renderer.cardSpacing;
							float py = renderer.cardHeight / 2.0F + (renderer.tableBounds[3] + renderer.edgeMargin);
							renderer.handTargets.get(2).add(new float[]{px, py, 0.0F});
						}
					} else {
						float span = area[2] - area[0] - renderer.cardSpacing;
						for (int i=0; i<remaining; i++) {
							float px = LayoutUtils.spreadReversed(i * 1.0F, remaining - 1, span, span / 2.0F);
							float py = renderer.cardHeight / 2.0F + (renderer.tableBounds[3] + renderer.edgeMargin);
							renderer.handTargets.get(2).add(new float[]{px, py, 0.0F});
						}
					}
				} else if (hand == 3) {
					float[] area = renderer.playArea;
					float height = area[3] - area[1];
					if (count < height / renderer.cardSpacing) {
						for (int i=0; i<remaining; i++) {
							float px = renderer.cardHeight / 2.0F + (renderer.tableBounds[2] + renderer.edgeMargin);
							float py = ((1.0F - count) / 2.0F + i) * renderer.cardSpacing + renderer.tableOrigin[1];
							renderer.handTargets.get(3).add(new float[]{px, py, 90.0F});
						}
					} else {
						float span = area[3] - area[1] - renderer.cardSpacing;
						for (int i=0; i<remaining; i++) {
							float px = renderer.cardHeight / 2.0F + (renderer.tableBounds[2] + renderer.edgeMargin);
							float py = LayoutUtils.distribute(i * 1.0F, remaining - 1, span, -span / 2.0F) + renderer.tableOrigin[1];
							renderer.handTargets.get(3).add(new float[]{px, py, 90.0F});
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
		// These touch fields are reset on the calling thread, not inside the queued runnable.
		setInputBlocked(false);
		this.touchHandler.mode = 1;
		this.touchHandler.dragState = 0;
		this.touchHandler.locked = false;
		this.touchHandler.holdAfterMove = false;
		this.touchHandler.pendingLongPress = false;
		this.touchHandler.dragging = false;
		final BoardView owner = this;	
		this.glView.queueEvent(new Runnable() {
			@Override
			public void run() {	
				owner.reset = false;
				owner.renderer.hoveredCard = null;
				owner.renderer.dealerColor = Colors.HIGHLIGHT;
				owner.renderer.dirty = false;
				owner.renderer.allowedCards = null;
				owner.renderer.collectingTrick = false;
				owner.renderer.curPositions = null;
				owner.renderer.dealing = false;
				owner.renderer.flyOffset = null;
				owner.renderer.markDirty(true);
				owner.renderer.trickCards.clear();
				owner.renderer.prepareAnimCards(-1, 0, null);
				owner.renderer.selectedIndex = -1;
				owner.renderer.selectedTint = Colors.HIGHLIGHT;
				owner.renderer.winnerSeat = -1;
				owner.renderer.highlightColor = Colors.HIGHLIGHT;
				owner.renderer.setPassLayout(0);
			}
		});
	}
	
	/**
	 * Set the input blocked flag
	 * 
	 * @param value
	 */
	public void setInputBlocked (boolean value) {
		// showWaves is always the inverse of this flag. Note that onTouch handles the input stages
		// only while the flag is true, and each completed choice clears it.
		this.inputBlocked = value;
		if (value) {
			this.renderer.showWaves = false;
		} else {
			this.renderer.showWaves = true;
		}
	}
	
	/**
	 * Report a seat's choice
	 * 
	 * @param index
	 */
	public void toggleCard (final int index) {
		final BoardView owner = this;
		// Uses the same move encoding as local input: type 2 with value 0 for the left button,
		// type 1 with the trick count for a number.
		if (Bridge.blindNil[index]) {
			this.callback.performMove(false, index, 2, 0);
		} else {
			this.callback.performMove(false, index, 1, Bridge.bids[index]);
		}
		this.glView.queueEvent(new Runnable() {
			@Override
			public void run() {	
				owner.renderer.markDirty(true);
				owner.renderer.setWinnerSeat(index);
			}
		});
	}
	
	/**
	 * Restore the board state
	 */
	public void restoreState () {
		// The move is applied on the calling thread first; the renderer update follows later on
		// the GL thread.
		this.callback.performMove(true, -1, -1, -1);
		// Copies the played cards out of the shared Bridge arrays now, so later changes to those
		// arrays do not reach the queued layout. Only the arrays are copied; the Card objects are
		// shared.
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
				owner.renderer.animCards.clear();
				owner.renderer.animSeats.clear();
				owner.renderer.markDirty(true);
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
				owner.renderer.markDirty(setRestartNextTime);
			}
		});
	}
	
	/**
	 * TouchHandler
	 */
	public class TouchHandler implements View.OnTouchListener {
		
		/**
		 * Stages: 0 left/right buttons, 1 number buttons, 2 cards on the table and top button, 3
		 * cards in hand.
		 */
		public int mode = 1; // Input stage handled by onTouch(), 0 to 3
		public int pointerId = -1;
		public int dragState = 0; 
		public boolean pendingRelease = false;
		public float[] dragOffset = new float[2];
		public boolean locked = false;
		public boolean holdAfterMove = false;
		public boolean pendingLongPress = false;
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
		final void moveDragged (PlacedCard dragged, float x, float y) {
			// dragOffset keeps the grab point under the finger instead of snapping the card's
			// centre to it.
			dragged.x = x - this.dragOffset[0];
			dragged.y = y - this.dragOffset[1];
			// dirty is true only when the card is above tableBounds[1] and is not a table card
			// being dragged in stage 2.
			if (!(this.mode == 2 && owner().renderer.trickCards.contains(dragged)) && 
					dragged.y > owner().renderer.tableBounds[1]) {
				owner().renderer.dirty = true;
			} else {
				owner().renderer.dirty = false;
			}
		}
	
		/**
		 * End pending drag
		 */
		public void endDrag () {
			owner().renderer.dirty = false;
			if (!owner().renderer.trickCards.isEmpty()) {
				// When there are no trick cards, curPositions is left unchanged.
				owner().renderer.curPositions = new float[owner().renderer.trickCards.size()][3];
			}
			for (int i=0; i < owner().renderer.trickCards.size(); i++) {
				owner().renderer.curPositions[i] = new float[]{owner().renderer.trickCards.get(i).x, owner().renderer.trickCards.get(i).y, owner().renderer.trickCards.get(i).angle};
			}
			owner().renderer.layoutHand();
		}
		
		/**
		 * onTouch()
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event != null) { 
				
				// Determine coordinates
				final int index = event.getActionIndex();
				// x and y are computed here because the MotionEvent must not be read after onTouch
				// returns. The runnable captures only these finals. y is flipped so up is positive
				// and scaled by aspectRatio to match the renderer's layout units.
				final float x = LayoutUtils.toNormalized(event.getX(index), owner().glView.getWidth(), 2, 1);
				final float y = -LayoutUtils.toNormalized(event.getY(index), owner().glView.getHeight(), 2, 1) * owner().renderer.aspectRatio;
				final int action = event.getActionMasked();
				
				// Get the touch event's ID
				if (action == MotionEvent.ACTION_DOWN) {
					// Only the pointer that started the gesture drives input. Other pointers are
					// consumed but ignored. For ACTION_MOVE, getActionIndex is 0, so moves are
					// checked against the first pointer.
					this.pointerId = event.getPointerId(event.getActionIndex());
				}
				if (event.getPointerId(event.getActionIndex()) != this.pointerId) return true;
					
				// Queue event
				owner().glView.queueEvent(new Runnable() {
					@Override
					public void run() {

						// Stop event sequence
						if (owner().completed) {
							// Once the game is completed, every queued touch is dropped.
							return;
						}
						
						// Bottom button, unless it is covered by a card
						if (!TouchHandler.this.locked) {
							CardTableRenderer renderer = owner().renderer;
							float[] center = renderer.bottomButtonCenter;
							boolean onButton = renderer.bottomButton != null && center != null
									&& Math.abs(x - center[0]) < renderer.buttonSize / 2.0F
									&& Math.abs(y - renderer.bottomButtonCenter[1]) < renderer.buttonSize / 2.0F;
							// The button counts only when no card covers it. Any touch on it ends
							// handling here, even when the game is not finished.
							if (onButton && owner().renderer.findAnyCardAt(x, y) == null) {
								if (owner().callback.isFinished()) {
									
									// Grey out the button.
									if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) { 
										owner().renderer.dealerColor = Colors.GRAY;
									}
									
									// Restart the game.
									if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) { 
										if (owner().callback.isFinished()) {
											owner().completed = true;
											owner().setInputBlocked(false);
											GameController controller = owner().callback;
											// The reset runs on the controller's handler thread,
											// not the GL thread.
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
							// Restores the button colour once the finger leaves it.
							owner().renderer.dealerColor = ColorPalette.WHITE;
						}
						if (owner().inputBlocked) {
						
							// Stage 0: left and right buttons
							if (TouchHandler.this.mode == 0) {	
								if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) { 
									if (owner().renderer.isOnLeftButton(x, y)) {
										owner().renderer.baseColor = Colors.GRAY;
										owner().renderer.secondaryColor = ColorPalette.WHITE;
									} else if (owner().renderer.isOnRightButton(x, y)) {
										owner().renderer.baseColor = ColorPalette.WHITE;
										owner().renderer.secondaryColor = Colors.GRAY;
									} else {
										owner().renderer.baseColor = ColorPalette.WHITE;
										owner().renderer.secondaryColor = ColorPalette.WHITE;
									}
								} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) { 
									owner().renderer.baseColor = ColorPalette.WHITE;
									owner().renderer.secondaryColor = ColorPalette.WHITE;
									if (owner().renderer.isOnLeftButton(x, y)) {
										owner().setInputBlocked(false);
										Bridge.bids[owner().seat] = 0;
										Bridge.blindNil[owner().seat] = true;
										owner().callback.applyMove(false, 0, 2, 0);
										owner().renderer.markDirty(true);
										owner().renderer.setWinnerSeat(owner().seat);
									} else if (owner().renderer.isOnRightButton(x, y)) {
										// Input stays blocked, so the next touches are handled by
										// stage 1.
										owner().callback.applyMove(false, 0, 3, -1);
										TouchHandler.this.mode = 1;			
									}
								}
								
								// Stop event sequence
								return;
							}
							
							// Stage 1: number buttons
							if (TouchHandler.this.mode == 1) {
								if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) { 
									int buttonIndex = owner().renderer.findNumberButton(x, y);
									if (buttonIndex != -1) {
										owner().renderer.selectedIndex = buttonIndex;
										if (owner().renderer.selectedTint == Colors.GRAY) {
											owner().renderer.selectedTint = Colors.HIGHLIGHT;
										}
										TouchHandler.this.pendingRelease = false;
									} else if (owner().renderer.isOnSelectedSlot(x, y)) {
										if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
											owner().renderer.selectedTint = Colors.GRAY;
										} else {
											if (!TouchHandler.this.pendingRelease) {
												owner().renderer.selectedIndex = -1;
												owner().renderer.selectedTint = Colors.HIGHLIGHT;
											}
										}
										TouchHandler.this.pendingRelease = true;
									} else {
										owner().renderer.selectedIndex = -1;
										owner().renderer.selectedTint = Colors.HIGHLIGHT;
										TouchHandler.this.pendingRelease = false;
									}
								} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) { 
									if (owner().renderer.isOnSelectedSlot(x, y)) {
										owner().setInputBlocked(false);
										int tricks = owner().renderer.selectedIndex;
										owner().renderer.selectedIndex = -1;
										owner().renderer.selectedTint = Colors.HIGHLIGHT;
										Bridge.bids[owner().seat] = tricks;
										owner().callback.applyMove(false, 0, 1, tricks);
										owner().renderer.markDirty(true);
										owner().renderer.setWinnerSeat(owner().seat);
									} else if (owner().renderer.findNumberButton(x, y) == -1) {
										owner().renderer.selectedIndex = -1;
										owner().renderer.selectedTint = Colors.HIGHLIGHT;
									} else {
										// Releasing on a number only selects it. A later release
										// on the selected slot commits the choice.
										owner().renderer.selectedIndex = owner().renderer.findNumberButton(x, y);
										owner().renderer.selectedTint = ColorPalette.WHITE;
									}
								}
								
								// Stop event sequence
								return;
							}
							
							// Stage 2: cards on the table and the top button
							if (TouchHandler.this.mode == 2) {
							    
							    // Touching down
							    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
							        TouchHandler.this.dragOffset = new float[2];
							        TouchHandler.this.dragState = 0;
							        // A new touch during a drag only resets the drag state.
							        if (TouchHandler.this.dragging) return;
							        PlacedCard touched = owner().renderer.findAnyCardAt(x, y);
							        if (TouchHandler.this.pendingLongPress) {
							            if (owner().renderer.isOnTopButton(x, y) && touched == null) {
							                owner().renderer.highlightColor = Colors.GRAY;
							            } else {
							                owner().renderer.highlightColor = ColorPalette.WHITE;
							            }
							        }
							        if (touched == null) { // Touching background of phone
							            endDrag();
							        } else {
							            TouchHandler.this.dragState = 1; // dragging card
							            TouchHandler.this.dragOffset[0] = x - touched.x;
							            TouchHandler.this.dragOffset[1] = y - touched.y;
							            if (owner().renderer.trickCards.contains(touched)) { 
							                owner().renderer.hoveredCard = touched;
							            } else {
							                owner().renderer.highlightCard(touched);
							            }
							        }
							    }
							    
							    // Touching up
							    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
							        TouchHandler.this.dragState = 0;
							        if (TouchHandler.this.dragging) {
							        	owner().setInputBlocked(false);
							            TouchHandler.this.dragging = false;
							            TouchHandler.this.mode = 3;
							            // Returns the table cards to the hand, restores hand order
							            // with depthComparator, then switches to stage 3.
							            owner().renderer.playerCards.get(0).addAll(owner().renderer.trickCards);
							            Collections.sort(owner().renderer.playerCards.get(0), CardTableRenderer.depthComparator);
							            owner().renderer.trickCards.clear();
							            owner().renderer.relayoutCards();
							            owner().callback.beginTurn(false);
							            return;
							        }
							        if (TouchHandler.this.pendingLongPress) {
							            if (owner().renderer.isOnTopButton(x, y) && owner().renderer.findAnyCardAt(x, y) == null) {
							                owner().setInputBlocked(false);
							                TouchHandler.this.pendingLongPress = false;
							                final GameController controller = owner().callback; 
							                List<PlacedCard> trickCopy = owner().renderer.trickCards;
							                Card[] copyToBoard = null;
							                // Copied into an array so the handler thread never
							                // reads the renderer's list. The array is null when no
							                // cards lie on the table.
							                if (trickCopy != null && !trickCopy.isEmpty()) {
								                copyToBoard = new Card[trickCopy.size()];
								                int k = 0;
								                for (PlacedCard mini : trickCopy) {
								                	copyToBoard[k++] = mini.card;
								                }
							                }
							                controller.handler.post(new CopyBoardRunnable(controller, copyToBoard));
							                return;
							            }
							            owner().renderer.highlightColor = ColorPalette.WHITE;
							        }
							        PlacedCard hovered = owner().renderer.hoveredCard;
							        if (hovered == null) {
							            endDrag();
							        } else {
							            // y0 is the card's position at release, not the finger's.
							            float y0 = y - TouchHandler.this.dragOffset[1];
							            if (owner().renderer.trickCards.contains(hovered)) {
							                owner().renderer.hoveredCard = null;
							                // Uses < here and > for hand cards, so a card exactly
							                // on tableBounds[1] stays where it is in both cases.
							                if (y0 < owner().renderer.tableBounds[1]) { // released on upper portion of screen
							                    owner().renderer.moveCardBetween(hovered, null, true);
							                } else {
							                    endDrag();
							                }
							            } else {
							                if (y0 > owner().renderer.tableBounds[1]) { // released on lower portion of screen
							                    owner().renderer.moveCardBetween(hovered, null, false);
							                } else {
							                    owner().renderer.highlightCard(hovered);
							                }
							            }
							        }
							    }
							    
							    // Touching move
							    if (action == MotionEvent.ACTION_MOVE && !TouchHandler.this.dragging) {
							        if (TouchHandler.this.pendingLongPress) {
							            if (owner().renderer.isOnTopButton(x, y) && owner().renderer.findAnyCardAt(x, y) == null) {
							                owner().renderer.highlightColor = Colors.GRAY;
							            } else {
							                owner().renderer.highlightColor = ColorPalette.WHITE;
							            }
							        }
							        if (TouchHandler.this.dragState == 0) { // Touching background of phone
							            PlacedCard touched = owner().renderer.findAnyCardAt(x, y);
							            if (touched != null) {
							                TouchHandler.this.dragState = 1;
							                TouchHandler.this.dragOffset[0] = x - touched.x;
							                TouchHandler.this.dragOffset[1] = y - touched.y;
							                if (owner().renderer.trickCards.contains(touched)) { 
							                    owner().renderer.hoveredCard = touched;
							                } else {
							                    owner().renderer.highlightCard(touched);
							                }
							            }
							        } else if (TouchHandler.this.dragState == 1) { // dragging card
							            PlacedCard hovered = owner().renderer.hoveredCard;
							            if (hovered != null) {
							                moveDragged(hovered, x, y);
							            }
							        }
							    }
							// Stage 3: cards in hand
							} else if (TouchHandler.this.mode == 3) {
								PlacedCard hovered = null;
								if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
									TouchHandler.this.dragOffset = new float[2];
									TouchHandler.this.dragState = 0;
									if (TouchHandler.this.locked) return;
									// While holdAfterMove is set, a touch-down only continues
									// play. Up and move events are ignored.
									if (TouchHandler.this.holdAfterMove) {
										owner().setInputBlocked(false);
										owner().renderer.continuePlay(true);
										return;
									}
									PlacedCard touched = owner().renderer.findHandCardAt(x, y);
									if (touched == null) {
										owner().renderer.layoutHand();
									} else {
										TouchHandler.this.dragState = 1;
										TouchHandler.this.dragOffset[0] = x - touched.x;
										TouchHandler.this.dragOffset[1] = y - touched.y;
										owner().renderer.highlightCard(touched);
									}
								}
								if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
									TouchHandler.this.dragState = 0;
									if (TouchHandler.this.locked) {
										owner().setInputBlocked(false);
										owner().touchHandler.locked = false;
										// Queued from the GL thread, so it runs only after this
										// event has been handled.
										owner().glView.queueEvent(new PostFrameRunnable(owner()));
										return;
									}
									if (TouchHandler.this.holdAfterMove) return;
									hovered = owner().renderer.hoveredCard;
									if (hovered != null) {
										float y0 = y - TouchHandler.this.dragOffset[1];
										if (y0 > owner().renderer.tableBounds[1]) {
											owner().setInputBlocked(false);
											hovered = owner().renderer.hoveredCard;
											// hoveredCard is cleared before the play is posted, so
											// the next touch cannot pick the same card.
											owner().renderer.hoveredCard = null;
											final GameController game = owner().callback;
											game.handler.post(new ApplyMoveRunnable(game, hovered));
										} else {
											owner().renderer.highlightCard(hovered);
										}
									}
								}
								if (action == MotionEvent.ACTION_MOVE && !TouchHandler.this.locked && !TouchHandler.this.holdAfterMove) {
									if (TouchHandler.this.dragState == 0) { // Touching background of rectangle
										PlacedCard touched = owner().renderer.findHandCardAt(x, y);
										if (touched != null) {
											TouchHandler.this.dragState = 1;
											TouchHandler.this.dragOffset[0] = x - touched.x;
											TouchHandler.this.dragOffset[1] = y - touched.y;
											owner().renderer.highlightCard(touched);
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
				// Returning true keeps the gesture, so later MOVE and UP events keep arriving.
				return true;
			} else {
				return false;
			}
		}
	}
}
