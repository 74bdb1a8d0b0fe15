/*
 * Builds and shows the end-of-game dialog from the result code and the win, game and win-rate
 * counts. Text sizes and margins are derived from the screen width, so the dialog scales with the
 * device. There are three ways out: the cancel button, back or an outside touch, and OK. Each one
 * calls tryShowAd with the same result flag and game count; only OK passes true as the first
 * argument and posts a new game.
 */
package app.game.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;
import app.game.draw.Bridge;
import math.LayoutUtils;

public class ResultDialog implements Runnable {
	public final BoardView owner;
	public final int result;
	public final int wins;
	public final int games;
	public final int winRate;

	public ResultDialog(BoardView owner, int result, int wins, int games, int winRate) {
		this.owner = owner;
		this.result = result;
		this.wins = wins;
		this.games = games;
		this.winRate = winRate;
	}

	@Override
	public void run() {

		// create and style dialog
		final AlertDialog dialog = new AlertDialog.Builder(owner.activity).create();
		final View dialogView = owner.activity.getLayoutInflater().inflate(R.layout.dialog_win_message, null);

		// ============================= device specific parameters ============================================
		final DisplayMetrics dm = new DisplayMetrics();
		LayoutUtils.getDisplayMetrics(owner.activity, dm);
		// Sizes are fractions of the width in pixels; at 1080 px the title is 64.8 px, the content
		// 48.6 px, the buttons 54 px, the minimum width 162 px, marginDefault 36 and marginSmall 5
		// (1080/200 = 5.4, cut down by integer division).
		final float dialogMessageTitleTextSize = dm.widthPixels * 0.06f;
		final float dialogMessageContentTextSize = dm.widthPixels * 0.045f;
		final float dialogButtonTextSize = dm.widthPixels * 0.05f;
		final int dialogMessageMinWidth = (int) (dm.widthPixels * 0.15f);
		final int marginDefault = dm.widthPixels / 30;
		final int marginSmall = dm.widthPixels / 200;

		// =============================================================================================
		// ========================= styling the dialog's text messages ================================
		// =============================================================================================
		final TextView tv0 = (TextView) dialogView.findViewById(R.id.titleTextView);
		// The cast requires these text views to sit in a GridLayout in the inflated layout, or it
		// throws ClassCastException.
		GridLayout.LayoutParams gridLayoutParams0 = (GridLayout.LayoutParams) tv0.getLayoutParams();
		gridLayoutParams0.setMargins(marginDefault, marginDefault, marginDefault, 0);
		// 1 = won, -1 = lost, anything else = draw
		tv0.setText((result == 1) ?
				"You Win!" :
				((result == -1) ?
						"You Lose!" :
						"Draw!"));
		tv0.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageTitleTextSize);
		// Setting the edited params back on the view makes it lay itself out again with the new
		// margins.
		tv0.setLayoutParams(gridLayoutParams0);
		final TextView tv1 = (TextView) dialogView.findViewById(R.id.pointsTextView);
		GridLayout.LayoutParams params = (GridLayout.LayoutParams) tv1.getLayoutParams();
		params.setMargins(marginDefault, marginSmall, marginDefault, marginDefault);
		// Seat parity picks the team, and the player's own team score comes first; seat 3 shows
		// scores[1] versus scores[0].
		tv1.setText(Bridge.scores[owner.seat % 2] + "   versus   "
				+ Bridge.scores[(owner.seat + 1) % 2]);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
		tv1.setLayoutParams(params);
		// Label views such as this one keep their text from the layout; only their size and
		// margins are set here.
		final TextView tv2 = (TextView) dialogView.findViewById(R.id.levelTextView);
		params = (GridLayout.LayoutParams) tv2.getLayoutParams();
		params.setMargins(marginDefault, marginSmall, marginDefault, marginSmall);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
		tv2.setLayoutParams(params);
		final TextView tv3 = (TextView) dialogView.findViewById(R.id.levelNumberTextView);
		// gameType 1 shows Easy, 2 shows Medium, and every other value shows Hard.
		final String levelName = (owner.callback.gameType == 1 ?
				"Easy" :
				(owner.callback.gameType == 2 ?
						"Medium" :
						"Hard"));
		params = (GridLayout.LayoutParams) tv3.getLayoutParams();
		params.setMargins(marginDefault, marginSmall, marginDefault, marginSmall);
		tv3.setText(levelName);
		tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
		tv3.setLayoutParams(params);
		final TextView tv4 = (TextView) dialogView.findViewById(R.id.totalWinsTextView);
		params = (GridLayout.LayoutParams) tv4.getLayoutParams();
		params.setMargins(marginDefault, marginSmall, marginDefault, marginSmall);
		tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
		tv4.setLayoutParams(params);
		final TextView tv5 = (TextView) dialogView.findViewById(R.id.totalWinsNumberTextView);
		params = (GridLayout.LayoutParams) tv5.getLayoutParams();
		params.setMargins(marginDefault, marginSmall, marginDefault, marginSmall);
		// Concatenating with an empty string makes a String; passing the int straight to setText
		// would be taken as a string resource id.
		tv5.setText(wins + "");
		tv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
		tv5.setLayoutParams(params);
		final TextView tv6 = (TextView) dialogView.findViewById(R.id.totalGamesTextView);
		params = (GridLayout.LayoutParams) tv6.getLayoutParams();
		params.setMargins(marginDefault, marginSmall, marginDefault, marginSmall);
		tv6.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
		tv6.setLayoutParams(params);
		final TextView tv7 = (TextView) dialogView.findViewById(R.id.totalGamesNumberTextView);
		params = (GridLayout.LayoutParams) tv7.getLayoutParams();
		params.setMargins(marginDefault, marginSmall, marginDefault, marginSmall);
		tv7.setText(games + "");
		tv7.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
		tv7.setLayoutParams(params);
		TextView tv8 = (TextView) dialogView.findViewById(R.id.winRateTextView);
		params = (GridLayout.LayoutParams) tv8.getLayoutParams();
		params.setMargins(marginDefault, marginSmall, marginDefault, marginSmall);
		tv8.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
		tv8.setLayoutParams(params);
		TextView tv9 = (TextView) dialogView.findViewById(R.id.winRateNumberTextView);
		params = (GridLayout.LayoutParams) tv9.getLayoutParams();
		params.setMargins(marginDefault, marginSmall, marginDefault, marginSmall);
		// winRate is already a whole percentage, so only the sign is appended.
		tv9.setText(winRate + "%");
		tv9.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
		tv9.setLayoutParams(params);
		TextView tv10 = (TextView) dialogView.findViewById(R.id.playAgainMessageTextView);
		params = (GridLayout.LayoutParams) tv10.getLayoutParams();
		params.setMargins(marginDefault, marginDefault, marginDefault, marginDefault);
		tv10.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogMessageContentTextSize);
		tv10.setLayoutParams(params);

		// =============================================================================================
		// ========================== styling the dialog's buttons =====================================
		// =============================================================================================
		final Button cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);
		// The buttons must sit in a LinearLayout; their params are set back unchanged.
		LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogButtonTextSize);
		// A fully opaque ARGB colour, shared by both buttons.
		cancelButton.setTextColor(0xFF009688);
		cancelButton.setLayoutParams(linearLayoutParams);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// The second argument is true only for a draw (0) or a win (1), so a loss or any
				// other code passes false.
				owner.callback.tryShowAd(false, result == 0 || result == 1,games);
				// Cancel and back both clear showRing; OK leaves it set and starts a new game
				// instead.
				owner.renderer.showRing = false;
				dialog.dismiss();
			}
		});

		final Button OKButton = (Button) dialogView.findViewById(R.id.OKButton);
		linearLayoutParams = (LinearLayout.LayoutParams) OKButton.getLayoutParams();
		OKButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialogButtonTextSize);
		OKButton.setTextColor(0xFF009688);
		OKButton.setLayoutParams(linearLayoutParams);
		OKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				owner.callback.tryShowAd(true,result == 0 || result == 1,games);
				dialog.dismiss();
				// Posting the new game to the handler runs it in a later turn of the message loop,
				// after the dialog has been dismissed.
				owner.callback.handler.post(new NewGameRunnable(owner.callback));
			}
		});

		// onCancel runs for back or an outside touch but not for dismiss(), so the two button
		// paths never reach it; that is why the cancel button repeats the same ad call and
		// showRing reset itself.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				owner.callback.tryShowAd(false, result == 0 || result == 1,games);
				owner.renderer.showRing = false;
			}
		});

		// adjust the dialog's width to the size of the dialog view
		dialogView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		dialog.setView(dialogView);
		dialog.show();
		// The width is applied only after show(), once the dialog's window exists.
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = LayoutUtils.measureDialogWidth(dialog, lp, dialogView, dialogMessageMinWidth);
		dialog.getWindow().setAttributes(lp);
	}

}
