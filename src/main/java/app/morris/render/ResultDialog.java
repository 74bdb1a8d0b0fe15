/*
 * Builds and shows the end-of-game dialog on the main thread from a result code. Codes pair into
 * draw (1–2), win (3–4) and loss (5–6) titles, and codes 1, 2, 4 and 6 add a reason line. When the
 * session connection reports connected, a play-again prompt appears with decline and accept
 * buttons, wired to DeclineClickListener and AcceptClickListener; otherwise those views are
 * hidden. Cancelling goes to DismissListener. local is passed to those listeners unchanged.
 */
package app.morris.render;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import math.LayoutUtils;

import com.altelix.bomg.R;

public class ResultDialog implements Runnable
{
	public final int result;
	public final boolean local;
	public final GameScreen screen;

	public ResultDialog(GameScreen screen, int result, boolean local)
	{
		this.screen = screen;
		this.result = result;
		this.local = local;
	}

	public void run()
	{
		final String title;
	  String message = null;
		String title1;
	  // Codes outside 1 to 6 leave the title null.
	  switch (result)
	  {
	    case 1:
	    case 2: title1 = "Draw!";
	      break;
	    case 3:
	    case 4: title1 = "You Win!";
	      break;
	    case 5:
	    case 6: title1 = "You Lose!";
	      break;
	    default:
		    title1 = null;
	  }
	  title = title1;
		String message2 = null;
		// Codes 3 and 5 give no message, so the points line is hidden and the title keeps its
		// bottom margin. For example, code 4 gives "You Win!" over "<playerNames[0]> has no
		// move!".
		switch (result)
		{
			case 2: message2 = "There is no move for any side!";
			    break;
			case 3: break;
			case 4: message2 = LayoutUtils.concat(new StringBuilder(), screen.gameState.playerNames[0],
					" has no move!");
			    break;
			case 1: message2 = "This position has repeated 3 times!";
				  break;
			case 5: break;
			case 6: message2 = "You have no move!";
				  break;
		}
		message = message2;
		final AlertDialog dialog = new AlertDialog.Builder(screen.activity).create();
		LayoutInflater inflater = screen.activity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_win_message, null);

		DisplayMetrics metrics = new DisplayMetrics();
		LayoutUtils.getDisplayMetrics(screen.activity, metrics);
		// Uses the same width-based sizing as the disconnect dialog, plus smallM. On a 1080 px
		// screen smallM is 5 px, used as the gap above the message.
		int dialogWidth = metrics.widthPixels;
		float titleTextSize = dialogWidth * 0.06f;
		int margin = dialogWidth / 30;
		float messageTextSize = dialogWidth * 0.045f;
		int smallM = dialogWidth / 200;
		float buttonTextSize = dialogWidth * 0.05f;
		int minWidth = (int) (dialogWidth * 0.15f);

		TextView titleTextView = (TextView) dialogLayout.findViewById(R.id.titleTextView);
		GridLayout.LayoutParams params = (GridLayout.LayoutParams) titleTextView.getLayoutParams();
		// The title's bottom margin is dropped when a message follows, since the message adds its
		// own small top margin.
		params.setMargins(margin, margin, margin, message != null ? 0 : margin);
		titleTextView.setText(title);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
		titleTextView.setLayoutParams(params);//replace with the new params

		TextView pointsTextView = (TextView) dialogLayout.findViewById(R.id.pointsTextView);
		if (message == null)
			pointsTextView.setVisibility(View.GONE);//remove blank line
		else
		{
			params = (GridLayout.LayoutParams) pointsTextView.getLayoutParams();
			params.setMargins(margin, smallM, margin, margin);
			pointsTextView.setText(message);
			pointsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
			pointsTextView.setLayoutParams(params);//replace with the new params
		}

		// The level, wins, games and win-rate rows are always hidden here.
		LayoutUtils.setVisibilities(dialogLayout, R.id.levelTextView, View.GONE,
				R.id.levelNumberTextView, View.GONE);
		LayoutUtils.setVisibilities(dialogLayout, R.id.totalWinsTextView, View.GONE,
				R.id.totalWinsNumberTextView, View.GONE);
		LayoutUtils.setVisibilities(dialogLayout, R.id.totalGamesTextView, View.GONE,
				R.id.totalGamesNumberTextView, View.GONE);
		LayoutUtils.setVisibilities(dialogLayout, R.id.winRateTextView, View.GONE,
				R.id.winRateNumberTextView, View.GONE);

		//Add Yes/No question
		if (screen.gameState.connection.connected)
		{
			// The play-again text and both buttons are sized and wired only when connected. Each
			// listener receives this instance so it can reach screen and local.
			TextView messageTextView = (TextView) dialogLayout.findViewById(R.id.playAgainMessageTextView);
			params = (GridLayout.LayoutParams) messageTextView.getLayoutParams();
			params.setMargins(margin, margin, margin, margin);
			messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
			messageTextView.setLayoutParams(params);

			Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancelButton);
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
			cancelButton.setTextColor(-16738680);
			cancelButton.setLayoutParams(params1);
			cancelButton.setOnClickListener(new DeclineClickListener(this, dialog));

			Button OKButton = (Button) dialogLayout.findViewById(R.id.OKButton);
			params1 = (LinearLayout.LayoutParams) OKButton.getLayoutParams();
			OKButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
			OKButton.setTextColor(-16738680);
			OKButton.setLayoutParams(params1);
			OKButton.setOnClickListener(new AcceptClickListener(this, dialog));
		}
		else //no rematch
		{
			LayoutUtils.setVisibilities(dialogLayout, R.id.playAgainMessageTextView, View.GONE,
				R.id.cancelButton, View.GONE);
			dialogLayout.findViewById(R.id.OKButton).setVisibility(View.GONE);
		}
		// Set in both branches, so cancelling still runs the ad step and hides the ring even when
		// no buttons are shown.
		dialog.setOnCancelListener(new DismissListener(this));
		dialogLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		dialog.setView(dialogLayout);
		dialog.show();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// The width is applied after show(), computed by LayoutUtils from the layout and minWidth,
		// which is 15% of the screen width.
		lp.width = LayoutUtils.measureDialogWidth(dialog, lp, dialogLayout, minWidth);
		dialog.getWindow().setAttributes(lp);
	}
}
