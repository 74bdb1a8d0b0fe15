/*
 * Ties one game session to a GL board view and its BoardRenderer. Methods called by session code
 * queue work onto the GL thread through queueEvent, where they change renderer sprites: board
 * setup, slide and fade animations, and mill highlights. Dialogs are built on a main-looper
 * handler instead. Touches are mapped to board coordinates, filtered on session flags, and
 * forwarded as tasks posted to the session's handler. checkConnection reschedules itself every 800
 * ms and offers a CPU substitute after repeated suspicious checks. The selection methods look up
 * sprites that setupBoard creates.
 */
package app.morris.render;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.gl.BoardLayout;
import gl.ColorPalette;
import gl.Sprite;
import math.LayoutUtils;

import com.altelix.bomg.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class GameScreen
{
	public GameSession gameState;
	public GLSurfaceView surfaceView;
	public BoardRenderer renderer;
	public View.OnTouchListener touchListener;
	/**
	 * True while a board tap is accepted. The touch handler clears it on the first release it
	 * forwards, so each enable yields at most one CellTapTask.
	 */
	public boolean awaitingInput = false;
	public boolean connected = false;
	public FrameLayout frame;
	public Activity activity;
	/**
	 * Main-looper handler used for dialogs and the connection poll. It is separate from
	 * gameState.handler, which receives the game tasks.
	 */
	public Handler handler;
	/**
	 * Counts consecutive poll ticks on which the peer looked absent. It is reset to 0 whenever a
	 * tick finds the session offline, waiting on the player, or in another mode.
	 */
	public int disconnectCount = 0;
	public int playerSide;

	public GameScreen(GameSession gameState, Activity activity, int playerSide)
	{
		this.gameState = gameState;
		this.activity = activity;
		this.playerSide = playerSide;
		handler = new Handler(Looper.getMainLooper());
		frame = (FrameLayout) activity.findViewById(R.id.gameFrameLayout);

		this.surfaceView = new GLSurfaceView(this.activity);
		// Requests an OpenGL ES 2 context for the renderer.
		this.surfaceView.setEGLContextClientVersion(2);
		// The renderer receives this screen, so renderer code can reach the session through
		// gameScreen, as setupBoard does when posting NotifyTask.
		this.renderer = new BoardRenderer(this.activity, this, playerSide);

		this.surfaceView.setRenderer(this.renderer);
		// Asks Android to keep the EGL context across pause, so textures loaded in setupBoard need
		// not be reloaded when the context is kept.
		this.surfaceView.setPreserveEGLContextOnPause(true);

		//Swap GLSurfaceView
		this.frame.removeAllViews();
		// Earlier children were removed just above, so the GL surface is the frame's only child
		// and fills it.
		this.frame.addView(surfaceView, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		this.touchListener = (View.OnTouchListener) new TouchHandler();
		this.surfaceView.setOnTouchListener(this.touchListener);
	}

	public void scheduleRedraw()
	{
		// While a move is in progress the request is dropped, not deferred.
		if (gameState.moveInProgress) return;
		gameState.handler.post(new StateAdvanceTask(gameState));
	}

	/**
	 * Drops the newest history entry, recolours the undo button, then posts a TurnStarter so the
	 * session resumes from the shortened history.
	 */
	public void undoLastMove()
	{
		List moveHistory = gameState.moveHistory;
		moveHistory.remove(moveHistory.size()-1);
		// An emptied history clears gameEnded, so the next check dims the button; with entries
		// left, gameEnded keeps its value.
		if (gameState.moveHistory.isEmpty()) gameState.gameEnded = false;
		if (gameState.gameEnded) renderer.undoButton.color = ColorPalette.WHITE;
		else renderer.undoButton.color = ColorPalette.DIM;
		gameState.handler.post(new TurnStarter(gameState));
	}

	/**
	 * Runs as a polling loop. Each call queues a GL-thread check that schedules the next step 800
	 * ms later on the main handler. Every branch except the finished case and the dialog case
	 * calls checkConnection again, so polling stops only there.
	 */
	public void checkConnection()
	{
		surfaceView.queueEvent(new Runnable() {
			public void run() {
				int widgetID = R.layout.dialog_disconnection_message;
				// Only an idle renderer with a live connection moves toward the disconnect dialog.
				// Otherwise the counter resets and the poll reschedules.
				if (connected && renderer.isIdle())
				{
					handler.postDelayed(new Runnable() {
						public void run()
						{
							// A finished algorithm ends polling and leaves the board neither
							// waiting for input nor showing the ring.
							if (gameState.algorithm.isDone())
							{
								awaitingInput = false;
								renderer.drawRing = false;
								return;
							}
							// The peer is not suspected when offline, when the session awaits the
							// player, or when the algorithm mode is neither -1 nor 1. Such ticks
							// reset the count and poll again.
							if (!connected ||
								gameState.awaitingPlayer ||
									 gameState.algorithm.getMode() != -1 && gameState.algorithm.getMode() != 1)
							{
								disconnectCount = 0;
								checkConnection(); return;
							}
							else if (++disconnectCount > 2)
							{
								// Reached on the third suspicious tick in a row, when the count
								// goes 1, 2, 3 and 3 > 2, which takes at least 2.4 s of 800 ms
								// waits. No further poll is scheduled from this branch.
								String otherPlayerName = gameState.playerNames[0];
								final AlertDialog dialog = new AlertDialog.Builder(activity).create();
								LayoutInflater inflater = activity.getLayoutInflater();
								View dialogLayout = inflater.inflate(widgetID, null);
								DisplayMetrics metrics = new DisplayMetrics();
								LayoutUtils.getDisplayMetrics(activity, metrics);
								int dialogWidth = metrics.widthPixels;
								// Sizes scale with screen width. On a 1080 px screen the margin is
								// 36 px, the title 64.8 px, the message 48.6 px and the buttons 54
								// px; the message is capped at 810 px and minWidth is 162 px.
								int margin = dialogWidth / 30;
								float maxWidth = dialogWidth;
								maxWidth *= 0.75f;
								int maxMessageWidth = (int) maxWidth;  //in pixels
								float titleTextSize = dialogWidth * 0.06f;
								float messageTextSize = dialogWidth * 0.045f;
								float buttonTextSize = dialogWidth * 0.05f;
								int minWidth = (int) (dialogWidth * 0.15f);
								TextView titleTextView = (TextView) dialogLayout.findViewById(R.id.titleTextView);
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
								params.setMargins(margin, margin, margin, margin);
								titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
								titleTextView.setLayoutParams(params);
								String id = "\u200e"; //invisible left to right mark
								TextView messageTextView = (TextView) dialogLayout.findViewById(R.id.messageTextView);
								params = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
								params.setMargins(margin, margin, margin, margin);

								//Compose message
								StringBuilder sb = new StringBuilder();
								// The mark placed before each name keeps a right-to-left name from
								// reordering the English text around it.
								LayoutUtils.appendAll(sb,
									id, otherPlayerName, " disconnected!\n\nDo you want CPU to substitute for \u200e",
									otherPlayerName);
								sb.append(" and continue the game?");
								messageTextView.setText(sb.toString());

								messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
								messageTextView.setLayoutParams(params);
								// Measures without constraints to get the natural one-line width.
								// If that width plus both margins exceeds 75% of the screen width,
								// the view is fixed at that cap and the text wraps.
								messageTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
								if (2 * margin + messageTextView.getMeasuredWidth() > maxMessageWidth)
									messageTextView.setWidth(maxMessageWidth);

								Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancelButton);
								params = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
								cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
								cancelButton.setTextColor(-16738680);
								cancelButton.setLayoutParams(params);
								cancelButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// Declining stops polling, since no new check is
										// scheduled, and leaves the board neither waiting for
										// input nor showing the ring.
										awaitingInput = false;
										renderer.drawRing = false;
										dialog.dismiss();
									}
								});

								Button okButton = (Button) dialogLayout.findViewById(R.id.OKButton);
								params = (LinearLayout.LayoutParams) okButton.getLayoutParams();
								okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
								okButton.setTextColor(-16738680);
								okButton.setLayoutParams(params);
								okButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										dialog.dismiss();
										gameState.handler.post(new StartGameRunnable(gameState)); //continue with cpu substitute
									}
								});
								// Not cancelable, so the user must pick one of the two buttons.
								dialog.setCancelable(false);
								dialogLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
								dialog.setView(dialogLayout);
								// Shown only if the session's own connected flag is still set at
								// this point.
								if (gameState.connected) dialog.show();
								WindowManager.LayoutParams lp1 = new WindowManager.LayoutParams();
								// The window width comes from LayoutUtils using the measured
								// layout and minWidth, and is applied after show().
								lp1.width = LayoutUtils.measureDialogWidth(dialog, lp1, dialogLayout, minWidth);
								dialog.getWindow().setAttributes(lp1);
							}
							else checkConnection();
						}
					}, 800);
				} else handler.postDelayed(new Runnable() {public void run() {disconnectCount = 0; checkConnection();}}, 800);
			}
		});
	}

	/**
	 * Starts a slide on the GL thread. points[0] is the source point, or -1 for a piece entering
	 * from off the board, and points[1] is the destination. moveAnimation picks the white list,
	 * otherwise the black list.
	 */
	public void selectPieces(boolean moveAnimation,int[] points)
	{
		surfaceView.queueEvent(new Runnable()
		{
			public void run()
			{
				renderer.animationStartTime = System.currentTimeMillis();
				int target = points[1];
				renderer.placedSprites.clear();
				BoardRenderer.Sprite selectedSprite = null;
				boolean whitePieceIsSelected = moveAnimation;
				if (whitePieceIsSelected)
				{
					// For an entering piece, picks the off-board sprite with the smallest x, where
					// off-board means y below -1 for white or above 1 for black. For example, x
					// -0.6 wins over -0.2.
					if (points[0] == -1)
					{ //find slide-in piece
						for (BoardRenderer.Sprite sprite: renderer.whiteSprites)
							if (sprite.position[1] < -1 && (selectedSprite == null || sprite.position[0] < selectedSprite.position[0]))
								selectedSprite = sprite;
					}
					else
					{
						// For an on-board source, the mover is whichever sprite sits at that
						// point's board coordinates.
						float[] sourcePosition = BoardLayout.positionAt(true, points[0]);
						selectedSprite = BoardRenderer.findSpriteAt(renderer.whiteSprites, sourcePosition);
					}
				}
				else
				{
					if (points[0] == -1)
					{ //find slide-in piece
						for (BoardRenderer.Sprite sprite: renderer.blackSprites)
							if (sprite.position[1] > 1 && (selectedSprite == null || sprite.position[0] < selectedSprite.position[0]))
								selectedSprite = sprite;
					}
					else
					{
						float[] sourcePosition = BoardLayout.positionAt(true, points[0]);
						selectedSprite = BoardRenderer.findSpriteAt(renderer.blackSprites, sourcePosition);
					}
				}
				selectedSprite.sliding = true;
				// fromPosition is a copy, so later changes to position do not move the recorded
				// start.
				selectedSprite.fromPosition = Arrays.copyOf(selectedSprite.position, 2);
				selectedSprite.targetPosition = BoardLayout.positionAt(true, points[1]);
				// The undo button is bright only while the game has ended, and dim otherwise.
				if (gameState.gameEnded) renderer.undoButton.color = ColorPalette.WHITE;
				else renderer.undoButton.color = ColorPalette.DIM;
			}
		});
	}

	/**
	 * Sets the sprite at a point fading in, on the GL thread.
	 */
	public void selectMove(boolean white,int point)
	{
		surfaceView.queueEvent(new Runnable()
		{
			public void run()
			{
				renderer.animationStartTime = System.currentTimeMillis();
				BoardRenderer.Sprite selectedSprite;
				boolean whitePieceIsSelected = white;
				int square = point;
				if (whitePieceIsSelected)
				{
					float[] sourcePosition = BoardLayout.positionAt(true, square);
					selectedSprite = BoardRenderer.findSpriteAt(renderer.whiteSprites, sourcePosition);
				}
				else
				{
					float[] sourcePosition = BoardLayout.positionAt(true, square);
					selectedSprite = BoardRenderer.findSpriteAt(renderer.blackSprites, sourcePosition);
					// Before the black sprite fades in, every black sprite stops pulsing and
					// becomes fully opaque. This writes only each sprite's own colour array, which
					// setupBoard gives every sprite separately.
					for (BoardRenderer.Sprite sprite : renderer.blackSprites)
					{
						sprite.pulsing = false;
						sprite.color[3] = 1;
					}
				}
				selectedSprite.fadingIn = true;
				if (gameState.gameEnded) renderer.undoButton.color = ColorPalette.WHITE;
				else renderer.undoButton.color = ColorPalette.DIM;
			}
		});
	}

	/**
	 * On the GL thread, this loads the jpg asset chosen by large, builds the two name banners and
	 * the icons beside them, and creates one sprite per piece for each side at its start position.
	 * It then marks the surface ready and posts a NotifyTask.
	 */
	public void setupBoard(final String[] names, final boolean large, final int side)
	{
		surfaceView.queueEvent(new Runnable()
		{
			public void run()
			{
				AssetManager assets;
				InputStream in;
				Sprite blackTexture;
				Sprite whiteTexture;
				boolean largePiece = large;
				int playerSide = side;
				try
				{
					assets = renderer.activity.getAssets();
					// large selects the 12 asset and 12 sprites per side; otherwise 9 of each.
					renderer.boardMode = playerSide;
					renderer.isCompactBoard = largePiece;
					in = assets.open(largePiece ? "morris/morris-12.jpg" : "morris/morris-9.jpg");
					Sprite boardTexture = renderer.loadLargePieceSprite(in);
					in.close();
					// With side 1, whiteSprites use whitePieceTexture and blackSprites use
					// blackPieceTexture. Any other side reverses this.
					blackTexture = playerSide == 1 ? renderer.whitePieceTexture : renderer.blackPieceTexture;
					// names[1] goes to phaseBanner at y = -aspectRatio + 0.1, and names[0] goes to
					// playerBanner at y = aspectRatio - 0.1.
					Sprite banner2Texture = renderer.loadBitmapSprite(names[1], -1,
						Typeface.NORMAL, 1.0f, 0.2f, 20.0f);
					whiteTexture = playerSide == 1 ?
						renderer.blackPieceTexture : renderer.whitePieceTexture;
					Sprite banner1Texture = renderer.loadBitmapSprite(names[0], -1,
						Typeface.NORMAL, 1.0f, 0.2f, 20.0f);
					renderer.cursorSprite = new BoardRenderer.Sprite(boardTexture,
						new float[]{0, 0}, ColorPalette.WHITE);
					renderer.phaseBanner = new BoardRenderer.Sprite(banner2Texture,
						new float[]{-renderer.whitePieceTexture.width / 2,
							-renderer.aspectRatio + 0.1f}, ColorPalette.WHITE);
					renderer.playerBanner = new BoardRenderer.Sprite(banner1Texture,
						new float[]{-renderer.blackPieceTexture.width / 2,
							renderer.aspectRatio + -0.1f}, ColorPalette.WHITE);
					// scoreBanner and helpButton share their banner's y. Their x is
					// LayoutUtils.offsetAfter of the banner's width and x, plus half a piece
					// texture width.
					renderer.scoreBanner = new BoardRenderer.Sprite(blackTexture,
						new float[]{LayoutUtils.offsetAfter(banner2Texture.width, 2.0f,
							renderer.phaseBanner.position[0], 0.02f) + renderer.whitePieceTexture.width / 2,
							renderer.phaseBanner.position[1]}, ColorPalette.WHITE);
					renderer.helpButton = new BoardRenderer.Sprite(whiteTexture,
						new float[]{LayoutUtils.offsetAfter(banner1Texture.width, 2.0f,
							renderer.playerBanner.position[0], 0.02f) + renderer.blackPieceTexture.width / 2,
							renderer.playerBanner.position[1]}, ColorPalette.WHITE);
					renderer.millFormed = false;
					renderer.placedSprites.clear();
					// Both lists are cleared before refilling, so a repeat call replaces the
					// pieces instead of adding to them.
					renderer.whiteSprites.clear();
					renderer.blackSprites.clear();
					for (int i = largePiece ? 12 : 9, p = 0; p < i; ++p)
					{
						float[] startPosition = BoardLayout.startPosition(true,
							true, p);
						// Every sprite gets its own colour array, so per-sprite alpha changes
						// never alter ColorPalette.WHITE.
						renderer.whiteSprites.add(new BoardRenderer.Sprite(
							blackTexture,
							startPosition, new float[]{
							ColorPalette.WHITE[0], ColorPalette.WHITE[1],
							ColorPalette.WHITE[2], ColorPalette.WHITE[3]}));
						startPosition = BoardLayout.startPosition(true, false, p);
						renderer.blackSprites.add(new BoardRenderer.Sprite(
							whiteTexture, startPosition, new float[]{
							ColorPalette.WHITE[0], ColorPalette.WHITE[1],
							ColorPalette.WHITE[2], ColorPalette.WHITE[3]}));
					}
					// Set only after every sprite exists. An IOException from the asset skips this
					// flag and the NotifyTask.
					renderer.surfaceReady = true;
					NotifyTask task = new NotifyTask(renderer.gameScreen.gameState);
					renderer.gameScreen.gameState.handler.post(task);
				}
				catch (IOException ex)
				{
				}
			}
		});
	}

	/**
	 * On the GL thread, sets the white sprite at each listed point pulsing, then enables input,
	 * which also hides the ring.
	 */
	public void highlightPoints(List<Integer> intersectsFormingMill)
	{
		surfaceView.queueEvent(new Runnable()
		{
			public void run()
			{
				List<Integer> formingMill = intersectsFormingMill;
				renderer.placedSprites.clear();
				for (int i:formingMill)
				{
					float[] position = BoardLayout.positionAt(true, i);
					BoardRenderer.findSpriteAt(renderer.whiteSprites, position).pulsing = true;
				}
				setAwaitingInput(true);
			}
		});
	}

	/**
	 * Input and the ring are kept opposite: enabling input hides the ring, and disabling it shows
	 * the ring.
	 */
	public void setAwaitingInput(boolean value)
	{
		awaitingInput = value;
		renderer.drawRing = !value;
	}

	/**
	 * Dims the undo button and posts a ResultDialog to the main handler. id becomes the dialog's
	 * result code and playAgain becomes its local flag.
	 */
	public void showResult(boolean playAgain,int id)
	{
		renderer.undoButton.color = ColorPalette.DIM;
		handler.post(new ResultDialog(this, id, playAgain));
	}

	/**
	 * Tracks one pointer at a time. Events from any other pointer are consumed without effect.
	 */
	public class TouchHandler implements View.OnTouchListener
	{
		public int pointerId = -1; //there is at most one active pointer -1: no active

		public boolean onTouch(View v, final MotionEvent e)
		{
			if (e == null)
			{
				return false;
			}
			final int index = e.getActionIndex();
			// Normalizes pixel coordinates to GL space. y is negated and multiplied by aspectRatio
			// so it matches the sprites' vertical range.
			final float touchX = LayoutUtils.toNormalized(e.getX(index), surfaceView.getWidth(), 2.0f, 1.0f);
			final float touchY = -LayoutUtils.toNormalized(e.getY(index), surfaceView.getHeight(), 2.0f,
				1.0f) * renderer.aspectRatio;
			final int action = e.getActionMasked(); //MotionEvent.ACTION_POINTER_DOWN, ACTION_POINTER_UP
			// ACTION_DOWN starts a new gesture, so the tracked id is replaced there.
			if (action == MotionEvent.ACTION_DOWN)
				pointerId = e.getPointerId(e.getActionIndex());
			if (e.getPointerId(e.getActionIndex()) != pointerId) return true; //ignore extra touch
			// Handled on the GL thread, in order with the other queued renderer changes.
			surfaceView.queueEvent(new Runnable()
			{
				public void run()
				{
					final GameSession gs = gameState;
					// Nothing happens while a move is in progress, or unless the session awaits
					// the player.
					if  (gs.moveInProgress || !gs.awaitingPlayer) return;
					// Counts as a hit within half of pieceSize on both axes, a square pieceSize
					// wide centred on undoButton.
					boolean onResignButton =
						renderer.undoButton != null && renderer.undoButton.texture != null &&
						renderer.undoButton.position != null &&
						Math.abs(touchX - renderer.undoButton.position[0]) < renderer.pieceSize / 2 &&
						Math.abs(touchY - renderer.undoButton.position[1]) < renderer.pieceSize / 2;
					if (onResignButton)
					{
						// Acts only after the game has ended and only on a down or move event. It
						// then sends message code 4, marks a move in progress and posts a
						// ComputeMoveRunnable. Any touch on the button returns without reaching
						// the board.
						if (gs.gameEnded && (action == MotionEvent.ACTION_DOWN ||
							action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE))
						{
							renderer.resultPending = false;
							awaitingInput = false;
							gs.moveInProgress = true;
							renderer.undoButton.color = ColorPalette.DIM;
							gs.sendPacket(new Message(4, null, null, null, -1));
							gs.handler.post(new ComputeMoveRunnable(gs));
						}
						return;
					}
					if (gs.gameEnded) renderer.undoButton.color = ColorPalette.WHITE;
					// Board taps fire on release only, and once per enable, because awaitingInput
					// is cleared before CellTapTask is posted with the point index at the touch.
					if (!awaitingInput || (action != MotionEvent.ACTION_POINTER_UP &&
						action != MotionEvent.ACTION_UP)) return;
					else awaitingInput = false;

					gs.handler.post(new CellTapTask(gs, BoardLayout.indexOf(true, new float[]{touchX, touchY})));
				}
			});
			return true;
		}
	}
}
