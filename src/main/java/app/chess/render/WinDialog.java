/*
 * Builds and shows the end-of-game dialog, sizing text and margins from the screen width. The
 * title is always shown, the points line only when points is non-null, and the level, totals and
 * win-rate rows are always hidden. While the game connection is connected, the play-again message
 * and both buttons are shown with WinCancelListener and WinOkListener; otherwise they are hidden
 * and the dialog closes by cancelling, handled by WinDismissListener.
 */
package app.chess.render;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;

import math.LayoutUtils;

public class WinDialog implements Runnable
{
	public final BoardView boardView;
	public final String points;
	public final String title;
	/**
	 * Passed to showAd by every listener of this dialog.
	 */
	public final boolean showAds;

	public WinDialog(BoardView view, String points, String title, boolean advertise)
	{
		boardView = view;
		this.points = points;
		this.title = title;
		this.showAds = advertise;
	}
	
	@Override
	public void run()
	{
		AlertDialog dialog = new AlertDialog.Builder(boardView.activity).create();
		View dlgLayout = boardView.activity.getLayoutInflater().inflate(R.layout.dialog_win_message, null);
		DisplayMetrics metrics = new DisplayMetrics();
		LayoutUtils.getDisplayMetrics(boardView.activity, metrics);
		// At 1080 px wide: title text 64.8 px, margins 36 px, points text 48.6 px with 5 px above
		// it, button text 54 px, and dialogWidth 162 px.
		float titleTextSize  = 0.06f  * metrics.widthPixels;
		int spacing = metrics.widthPixels / 30;
		float pointsTextSize = 0.045f * metrics.widthPixels;
		int pointsVSpacing = metrics.widthPixels / 200;
		LinearLayout.LayoutParams layoutParams;
		float buttonTextSize = 0.05f  * metrics.widthPixels;
		int dialogWidth = (int)(0.15f * metrics.widthPixels);

		TextView titleView = (TextView)dlgLayout.findViewById(R.id.titleTextView);
		GridLayout.LayoutParams titleParams = (GridLayout.LayoutParams) titleView.getLayoutParams();
		// Without a points line the title carries the bottom margin itself.
		titleParams.setMargins(spacing, spacing, spacing, points == null ? spacing : 0);
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
		titleView.setLayoutParams(titleParams);

		TextView   pointsView    = (TextView)   dlgLayout.findViewById(R.id.pointsTextView);
		if (points == null)
			pointsView.setVisibility(View.GONE);
		else
		{
			GridLayout.LayoutParams pointsParams = (GridLayout.LayoutParams) pointsView.getLayoutParams();
			pointsParams.setMargins(spacing, pointsVSpacing, spacing, spacing);
			pointsView.setText(points);
			pointsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pointsTextSize);
			pointsView.setLayoutParams(pointsParams);
		}
		// The statistic rows are hidden as label and number pairs.
		LayoutUtils.setVisibilities(dlgLayout, R.id.levelTextView, View.GONE, R.id.levelNumberTextView, View.GONE);
		LayoutUtils.setVisibilities(dlgLayout, R.id.totalWinsTextView, View.GONE, R.id.totalWinsNumberTextView, View.GONE);
		LayoutUtils.setVisibilities(dlgLayout, R.id.totalGamesTextView, View.GONE, R.id.totalGamesNumberTextView, View.GONE);
		LayoutUtils.setVisibilities(dlgLayout, R.id.winRateTextView, View.GONE, R.id.winRateNumberTextView, View.GONE);
		if (boardView.state.connection.connected)
		{
			TextView textView = (TextView)dlgLayout.findViewById(R.id.playAgainMessageTextView);
			GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams)textView.getLayoutParams();
			layoutParams1.setMargins(spacing, spacing, spacing, spacing);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pointsTextSize);
			textView.setLayoutParams(layoutParams1);
			Button dlgButton = dlgLayout.findViewById(R.id.cancelButton);
			layoutParams = (LinearLayout.LayoutParams)dlgButton.getLayoutParams();
			dlgButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
			dlgButton.setTextColor(0xff009688);
			dlgButton.setLayoutParams(layoutParams);
			dlgButton.setOnClickListener(new WinCancelListener(this, dialog));
			dlgButton = dlgLayout.findViewById(R.id.OKButton);
			layoutParams = (LinearLayout.LayoutParams)dlgButton.getLayoutParams();
			dlgButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
			dlgButton.setTextColor(0xff009688);
			dlgButton.setLayoutParams(layoutParams);
			dlgButton.setOnClickListener(new WinOkListener(this, dialog));
		}
		else
		{
			LayoutUtils.setVisibilities(dlgLayout, R.id.playAgainMessageTextView, View.GONE, R.id.cancelButton, View.GONE);
			dlgLayout.findViewById(R.id.OKButton).setVisibility(View.GONE);
		}
		// Cancelling the dialog goes through WinDismissListener, which does what the cancel button
		// does apart from dismissing.
		dialog.setOnCancelListener(new WinDismissListener(this));
		// Measuring with unspecified specs gives the layout's natural size before it is attached
		// to the dialog.
		dlgLayout.measure(0, 0);
		dialog.setView(dlgLayout);
		dialog.show();

		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		// The width is set once the dialog is shown, from measureDialogWidth given the measured
		// layout and dialogWidth.
		wlp.width = LayoutUtils.measureDialogWidth(dialog, wlp, dlgLayout, dialogWidth);
		dialog.getWindow().setAttributes(wlp);
	}

}
