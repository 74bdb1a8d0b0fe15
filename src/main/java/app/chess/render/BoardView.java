/*
 * Hosts the chess board on a GLSurfaceView inside the activity's game frame, turns touches into
 * undo or square-selection actions, and lays out a new game's pieces and player labels. Work that
 * touches the renderer is queued onto the GL thread with queueEvent, while dialogs and polling
 * timers run on a main-looper Handler, and results go back to the GameController by posting tasks
 * to its handler. The awaitingMove flag gates square selection: setAwaitingMove(true) or
 * showMoveHints opens it, and a touch lift closes it before MoveCheckTask is posted.
 * checkConnection reschedules itself every 800 ms, counting polls where the other side is to move,
 * and offers a CPU substitute after three in a row.
 */
package app.chess.render;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;

import app.tables.BoardGeometry;
import gl.ColorPalette;
import gl.Sprite;
import math.LayoutUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BoardView
{
	public  GameController state;
	public  Activity       activity;
	/**
	 * Main-looper handler used for the result and disconnection dialogs and for the delayed
	 * connection polls.
	 */
	public Handler        handler;
	public  FrameLayout    container;
	public  GLSurfaceView  surface;
	public  BoardRenderer  renderer;
	public  View.OnTouchListener touchListener;
	public  int            playerSide; // 0 - white, 1 - black
	/**
	 * True when the next touch lift may pick a square; cleared as soon as one is picked, and
	 * setAwaitingMove keeps renderer.boardVisible as its inverse.
	 */
	public  boolean        awaitingMove = false;

	/**
	 * A connection poll checks whose turn it is only while this is true; otherwise each poll just
	 * resets disconnectCount.
	 */
	public  boolean        gameActive = false;
	/**
	 * Consecutive polls that found the local player waiting on the other side; the third in a row
	 * opens the disconnection dialog.
	 */
	public  int            disconnectCount = 0;

	/**
	 * Forwards touches to the GL thread, following only the pointer that started the gesture.
	 */
	public class TouchListener implements View.OnTouchListener
	{
		/**
		 * Pointer id taken from the last ACTION_DOWN; events from any other pointer are consumed
		 * and ignored.
		 */
		public int activePointerId = MotionEvent.INVALID_POINTER_ID;

		@Override
		public boolean onTouch(View view, final MotionEvent e)
		{
			if (e == null)
				return false;

			int     index;
			float[] coord;
			final float x, y;
			index = e.getActionIndex();
			coord = new float[]  { e.getX(index), e.getY(index) };
			// Pixel coordinates are mapped into the renderer's space, with y negated and
			// multiplied by aspectRatio, so they compare directly with sprite positions and
			// squareSize.
			coord[0] = LayoutUtils.toNormalized(coord[0], surface.getWidth(), 2.f, 1.f);
			coord[1] = LayoutUtils.toNormalized(coord[1], surface.getHeight(), 2.f, 1.f);
			x = coord[0]; y = -coord[1] * renderer.aspectRatio;
			final int action = e.getActionMasked();
			// Each new gesture resets the tracked pointer, so the first finger down is the one
			// followed.
			if (action == MotionEvent.ACTION_DOWN)
				activePointerId = e.getPointerId(e.getActionIndex());
			if (e.getPointerId(e.getActionIndex()) != activePointerId) // use the first touch only
				return true;

			// Renderer sprites and game flags are read on the GL thread; x, y and action are
			// captured as finals for the queued runnable.
			surface.queueEvent(new Runnable()
			{
				@Override public void run()
				{
					final GameController gameState = state;

					// Touches do nothing while a move is in progress or while inCheck is false.
					if (gameState.moveInProgress || !gameState.inCheck)
						return;

					BoardRenderer.Sprite undoButton = renderer.undoButtonSprite;
					// The hit box is a squareSize-wide square centred on the undo sprite; with
					// squareSize 0.25 the touch must be within 0.125 of its centre on both axes.
					boolean undoOverlayClicked = undoButton != null && undoButton.texture != null &&
					                             undoButton.position != null &&
					                             Math.abs(x - undoButton.position[0]) < renderer.squareSize / 2.f &&
					                             Math.abs(y - renderer.undoButtonSprite.position[1]) < renderer.squareSize / 2.f;
					if (undoOverlayClicked)
					{
						// Only a press or drag on the button undoes a pending promotion; a lift
						// there does nothing, and any touch inside the box returns without picking
						// a square.
						if (gameState.promotionPending &&
						    (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ||
							 action == MotionEvent.ACTION_MOVE)) // undo in-progress promotion
						{
							renderer.animating = false;
							awaitingMove = false;
							// While moveInProgress stays true every later touch returns at the
							// top; the button is dimmed and the promotion flag dropped before
							// PostMoveTask runs on the game handler.
							gameState.moveInProgress = true;
							renderer.undoButtonSprite.tint = ColorPalette.DIM;
							gameState.sendMessage(new GameMessage(3, null, -1, -1));
							gameState.promotionPending = false;
							gameState.handler.post(new PostMoveTask(gameState));
						}

						return;
					}
					// A touch outside the button while a promotion is pending brings the button's
					// tint back to white.
					if (gameState.promotionPending)
						renderer.undoButtonSprite.tint = ColorPalette.WHITE;
					if (!awaitingMove)
						return;
					// A square is chosen only on a lift, so a drag across the board selects the
					// square where the finger leaves it.
					if (action != MotionEvent.ACTION_POINTER_UP && action != MotionEvent.ACTION_UP)
						return;

					// Cleared before posting, so another lift cannot post a second MoveCheckTask
					// until awaitingMove is set again.
					awaitingMove = false;
					int square = BoardGeometry.toSquare(new float[] { x, y }, playerSide);
					gameState.handler.post(new MoveCheckTask(gameState, square));
				}
			});

			return true;
		}
	}

	/**
	 * Builds the GL surface and renderer and makes the surface the only child of the game frame;
	 * the touch listener is attached last, once the renderer and surface it reads exist.
	 */
	public BoardView(GameController gameState, Activity activity, int localSide)
	{
		this.state = gameState;
		this.activity = activity;
		this.playerSide = localSide;

		this.handler = new Handler(Looper.getMainLooper());
		this.container = (FrameLayout)activity.findViewById(R.id.gameFrameLayout);

		this.surface = new GLSurfaceView(this.activity);
		this.surface.setEGLContextClientVersion(2); // init. OpenGL ES 2.0
		this.renderer = new BoardRenderer(this.activity, this, this.state.playerNames, localSide);
		this.surface.setRenderer(this.renderer);
		// Asks Android to keep the EGL context, and with it the loaded textures, while the
		// activity is paused.
		this.surface.setPreserveEGLContextOnPause(true);
		this.container.removeAllViews();
		this.container.addView(this.surface,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.touchListener = new TouchListener();
		this.surface.setOnTouchListener(this.touchListener);
	}

	//
	// Public methods
	//

	public void startGame(final String[] playerNames, final int playerSide, final int[] initPieces)
	{
		// The parameter shadows the field; the field itself is written only inside the queued
		// runnable, together with the renderer state that depends on it.
		final int sideToMove = playerSide;
		// Runs on the GL thread because loadTextTexture and loadBoardTexture create GL textures.
		this.surface.queueEvent(new Runnable()
		{
			@Override public void run()
			{
				BoardView.this.playerSide = sideToMove;
				BoardRenderer r = BoardView.this.renderer;

				// The local labels use playerNames[1] and the opponent's use playerNames[0]; the
				// king icons follow sideToMove, white king for side 0.
				Sprite localIcon    = sideToMove == 0 ? BoardRenderer.whiteKing : BoardRenderer.blackKing;
				Sprite localName    = r.loadTextTexture(playerNames[1], -1, 0, 1.f, 0.17999999f, 20.f);
				Sprite opponentIcon = sideToMove == 0 ? BoardRenderer.blackKing : BoardRenderer.whiteKing;
				Sprite opponentName = r.loadTextTexture(playerNames[0], -1, 0, 1.f, 0.17999999f, 20.f);
				// The local name sprite sits 0.1 in from the -aspectRatio edge and the opponent's
				// 0.1 in from the +aspectRatio edge, both shifted left by half the icon width.
				r.highlightFrom    = new BoardRenderer.Sprite(localName,
						new float[] { -localIcon.width / 2.f, -r.aspectRatio + 0.1f }, new float[] { 1.f, 1.f });
				r.lastMoveFrom = new BoardRenderer.Sprite(opponentName,
						new float[] { -opponentIcon.width / 2.f, r.aspectRatio - 0.1f }, new float[] { 1.f, 1.f });

				// side icons are placed after the player names
				float[] iconPosition = new float[2];
				float[] namePosition = r.highlightFrom.position;
				// Each king icon is centred half its width past the end of the name computed by
				// offsetAfter, raised 0.015 above the name and drawn at 0.8 scale.
				float   nameEnd      = LayoutUtils.offsetAfter(localName.width, 2.f, namePosition[0], 0.02f);
				iconPosition[0] = localIcon.width / 2.f + nameEnd;
				iconPosition[1] = namePosition[1] + 0.015f;
				r.highlightTo = new BoardRenderer.Sprite(localIcon, iconPosition, new float[] { 0.8f, 0.8f });

				iconPosition = new float[2];
				namePosition = r.lastMoveFrom.position;
				nameEnd      = LayoutUtils.offsetAfter(opponentName.width, 2.f, namePosition[0], 0.02f);
				iconPosition[0] = opponentIcon.width / 2.f + nameEnd;
				iconPosition[1] = namePosition[1] + 0.015f;
				r.lastMoveTo = new BoardRenderer.Sprite(opponentIcon, iconPosition, new float[] { 0.8f, 0.8f });

				// The board image is reloaded only when the view orientation changes.
				if (r.playerColor != sideToMove)
				{
					r.playerColor = sideToMove;
					AssetManager assets = r.context.getAssets();
					try
					{
						// If opening or loading the image throws IOException, nothing is freed and
						// the previous board texture stays in use, while playerColor already holds
						// the new side.
						InputStream stream = assets.open(sideToMove == 0 ? "chess/board-white-view.jpg"
								: "chess/board-black-view.jpg");
						// The old texture's id doubles as its index into textureIds and
						// textureSlotFree, so once the new texture is loaded that GL texture is
						// deleted and its slot marked free; the stream is closed even if loading
						// throws.
						int oldSlot = r.boardSprite.texture.textureId;
						try { r.boardSprite.texture = r.loadBoardTexture(stream); } finally { stream.close(); }
						GLES20.glDeleteTextures(1, r.textureIds, oldSlot);
						r.textureSlotFree[oldSlot] = true;
					}
					catch (IOException e) { }
				}

				// Everything left from a previous game is cleared before the pieces are rebuilt.
				r.arrowPath.clear();
				r.selectedPieceCode = -1;
				r.hintSprites.clear();
				r.sidePieces1.clear();
				r.sidePieces2.clear();
				r.capturedOnTop.clear();
				r.capturedOnBottom.clear();

				float[] scale = { 1.f, 1.f };
				// initPieces holds one code per square, 0 for empty; color is code >>> 3, so code
				// 13 gives color 1, code 5 gives color 0, and codes of 16 or more match neither
				// branch and are skipped.
				for (int square = 0; square < 64; square++)
				{
					int piece = initPieces[square];
					if (piece != 0)
					{
						int color = piece >>> 3;
						// sidePieces1 always receives the local side's pieces and sidePieces2 the
						// opponent's, with square centres computed for sideToMove's orientation.
						if (color == 0)
						{
							if (sideToMove == 0)
								r.sidePieces1.add(new BoardRenderer.Sprite(r.pieceByCode(piece),
										BoardGeometry.squareCenter(square, 0), scale));
							else
								r.sidePieces2.add(new BoardRenderer.Sprite(r.pieceByCode(piece),
										BoardGeometry.squareCenter(square, 1), scale));
						}
						else if (color == 1)
						{
							if (sideToMove == 0)
								r.sidePieces2.add(new BoardRenderer.Sprite(r.pieceByCode(piece),
										BoardGeometry.squareCenter(square, 0), scale));
							else
								r.sidePieces1.add(new BoardRenderer.Sprite(r.pieceByCode(piece),
										BoardGeometry.squareCenter(square, 1), scale));
						}
					}
				}
				r.updateMoveArrow(0);
				r.updateMarker(false);
				// The board is marked ready before SyncStateTask is posted, so that task sees a
				// fully built board.
				r.initialized = true;
				GameController game = r.boardView.state;
				game.handler.post(new SyncStateTask(game));

				// The undo button starts dimmed for a new game.
				BoardView.this.renderer.undoButtonSprite.tint = ColorPalette.DIM;
			}
		});
	}

	/**
	 * Dims undo at once, then builds the result dialog on the main thread; playerNameText becomes
	 * the dialog's points line, levelNumberText its title, and localPlayerWon the flag its
	 * listeners pass to showAd.
	 */
	public void showResult(final boolean localPlayerWon, final String levelNumberText, final String playerNameText)
    {
	    this.renderer.undoButtonSprite.tint = ColorPalette.DIM;
        this.handler.post(new WinDialog(this, playerNameText, levelNumberText, localPlayerWon));
    }

	/**
	 * renderer.boardVisible is kept as the inverse of awaitingMove.
	 */
	public void setAwaitingMove(boolean awaiting)
	{
		this.awaitingMove = awaiting;
		this.renderer.boardVisible = !awaiting;
	}

	/**
	 * Each round reads renderer idleness on the GL thread, then waits 800 ms on the main handler
	 * before checking; polling goes on until the game has ended or the disconnection dialog is
	 * built.
	 */
	public void checkConnection()
	{
		this.surface.queueEvent(new Runnable()
		{
			@Override public void run()
			{
				if (gameActive && renderer.isIdle())
				{
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// An ended game stops polling and hides the board.
							if (state.gameEnded)
							{
								awaitingMove = false;
								renderer.boardVisible = false;
								return;
							}
							// A poll counts only when the other side is to move and inCheck is
							// false; three counted polls in a row, at least 800 ms apart, open the
							// dialog.
							if (gameActive &&
							    state.engineState != null && !state.gameEnded && !state.inCheck &&
							    state.playerColor != state.engineState.sideToMove)
							{
								++disconnectCount;
								if (disconnectCount > 2)
								{
									String opponentName = state.playerNames[0];
									AlertDialog dialog = new AlertDialog.Builder(activity).create();
									View dlgLayout = activity.getLayoutInflater().inflate(R.layout.dialog_disconnection_message, null);
									int dialogWidth;
									DisplayMetrics metrics = new DisplayMetrics();
									LayoutUtils.getDisplayMetrics(activity, metrics);
									// Sizes scale with screen width: at 1080 px the dialog is 810
									// px, margins 36 px, title text 64.8 px, message 48.6 px,
									// button text 54 px and button width 162 px.
									dialogWidth = metrics.widthPixels * 3 / 4;
									final int spacing = metrics.widthPixels / 30;
									float titleTextSize   = 0.06f  * metrics.widthPixels;
									float messageTextSize = 0.045f * metrics.widthPixels;
									float buttonTextSize  = 0.05f  * metrics.widthPixels;
									int buttonWidth = (int)(0.15f * metrics.widthPixels);
									LinearLayout.LayoutParams layoutParams;

									TextView titleTextView = (TextView)dlgLayout.findViewById(R.id.titleTextView);
									layoutParams = (LinearLayout.LayoutParams)titleTextView.getLayoutParams();
									layoutParams.setMargins(spacing, spacing, spacing, spacing);
									titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
									titleTextView.setLayoutParams(layoutParams);

									TextView   msgTextView    = (TextView)dlgLayout.findViewById(R.id.messageTextView);
									layoutParams = (LinearLayout.LayoutParams)msgTextView.getLayoutParams();
									layoutParams.setMargins(spacing, spacing, spacing, spacing);
									StringBuilder msgTextBuilder = new StringBuilder();
									LayoutUtils.appendAll(msgTextBuilder, "\u200E", opponentName,
															" disconnected!\n\n" +
															"Do you want CPU to substitute for \u200E",
															opponentName);
									msgTextView.setText(msgTextBuilder.append(" and continue the game?").toString());
									msgTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
									msgTextView.setLayoutParams(layoutParams);
									// Measuring with unspecified specs gives the text's natural
									// width; if that plus both margins exceeds the dialog width,
									// the width is fixed so the text wraps.
									msgTextView.measure(0,0);
									if (msgTextView.getMeasuredWidth() + spacing * 2 > dialogWidth)
										msgTextView.setWidth(dialogWidth);

									Button dlgButton = dlgLayout.findViewById(R.id.cancelButton);
									layoutParams = (LinearLayout.LayoutParams)dlgButton.getLayoutParams();
									dlgButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
									dlgButton.setTextColor(0xff009688);
									dlgButton.setLayoutParams(layoutParams);

									// Declining hides the board and stops accepting moves; no
									// further poll is scheduled.
									dlgButton.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											awaitingMove = false;
											renderer.boardVisible = false;
											dialog.dismiss();
										}
									});

									dlgButton = dlgLayout.findViewById(R.id.OKButton);
									layoutParams = (LinearLayout.LayoutParams)dlgButton.getLayoutParams();
									dlgButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
									dlgButton.setTextColor(0xff009688);
									dlgButton.setLayoutParams(layoutParams);

									// Accepting posts FirstPlayerCpuTask to the game handler.
									dlgButton.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											dialog.dismiss();
											state.handler.post(new FirstPlayerCpuTask(state));
										}
									});

									// Not cancelable, so the player has to choose one of the two
									// buttons.
									dialog.setCancelable(false);

									dlgLayout.measure(0, 0);
									dialog.setView(dlgLayout);
									// The dialog is shown only while the game state is active, and
									// no further poll is scheduled either way.
									if (state.active)
										dialog.show();

									WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
									wlp.width = LayoutUtils.measureDialogWidth(dialog, wlp, dlgLayout, buttonWidth);
									dialog.getWindow().setAttributes(wlp);
									return;
								}
								checkConnection();
								return;
							}
							// Any poll that does not count resets the streak.
							disconnectCount = 0;
							checkConnection();
						}
					}, 800);
				}
				else
				{
					// While the game is inactive or the renderer busy, the streak is reset and the
					// next round runs after 800 ms.
					handler.postDelayed(new Runnable()
					{
						@Override public void run()
						{
							disconnectCount = 0;
							checkConnection();
						}
					}, 800);
				}
			}
		});
	}

	/**
	 * Shows piece choices at a square on the GL thread: with ensureMoveTable, setMoveHints(-1,
	 * null) runs first; old hint sprites are always cleared, and fromSquare -1 leaves none.
	 */
	public void showMoveHints(final int fromSquare, final boolean ensureMoveTable)
	{
		this.surface.queueEvent(new Runnable()
		{
			@Override public void run()
			{
				if (ensureMoveTable)
					renderer.setMoveHints(-1, null);
				BoardRenderer r = renderer;
				r.hintSprites.clear();
				if (fromSquare != -1)
				{
					// piece choices stacked in a column starting at the square
					float[] scale = { 1.f, 1.f };
					// White uses codes 5 down to 2 at fromSquare, -8, -16 and -24, black codes 13
					// down to 10 at +8 steps; fromSquare 60 gives 60, 52, 44 and 36 for white.
					if (r.playerColor == 0)
					{
						r.hintSprites.add(new BoardRenderer.Sprite(r.pieceByCode(5),
								BoardGeometry.squareCenter(fromSquare, 0), scale));
						r.hintSprites.add(new BoardRenderer.Sprite(r.pieceByCode(4),
								BoardGeometry.squareCenter(fromSquare - 8, 0), scale));
						r.hintSprites.add(new BoardRenderer.Sprite(r.pieceByCode(3),
								BoardGeometry.squareCenter(fromSquare - 16, 0), scale));
						r.hintSprites.add(new BoardRenderer.Sprite(r.pieceByCode(2),
								BoardGeometry.squareCenter(fromSquare - 24, 0), scale));
					}
					else
					{
						r.hintSprites.add(new BoardRenderer.Sprite(r.pieceByCode(13),
								BoardGeometry.squareCenter(fromSquare, 1), scale));
						r.hintSprites.add(new BoardRenderer.Sprite(r.pieceByCode(12),
								BoardGeometry.squareCenter(fromSquare + 8, 1), scale));
						r.hintSprites.add(new BoardRenderer.Sprite(r.pieceByCode(11),
								BoardGeometry.squareCenter(fromSquare + 16, 1), scale));
						r.hintSprites.add(new BoardRenderer.Sprite(r.pieceByCode(10),
								BoardGeometry.squareCenter(fromSquare + 24, 1), scale));
					}
				}
				// Showing the choices also hides the board through setAwaitingMove(true), so the
				// next lift is taken as the pick.
				if (fromSquare != -1)
					setAwaitingMove(true);
			}
		});
	}

}
