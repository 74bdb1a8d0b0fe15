/*
 * Builds and shows a confirmation dialog for wiping the Backgammon statistics, with every size
 * worked out from the screen width in pixels. Cancel, and cancelling the dialog any other way,
 * only re-enable the activity's input. OK drops and recreates the statistics table through the
 * activity's statsHelper, then queues a BackgammonResetTask on the GL surface. That task zeroes
 * the renderer's stat columns and re-enables input, so on the OK path input is not re-enabled in
 * this class.
 */
package app.stats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.game.hint.HintProvider;
import com.altelix.bomg.BackgammonActivity;
import com.altelix.bomg.R;
import math.LayoutUtils;

public class BackgammonResetDialog implements Runnable
{
	public final BackgammonActivity activity;
	
	public BackgammonResetDialog(BackgammonActivity t)
	{
		activity = t;
	}
	
	@Override
	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		AlertDialog dialog = builder.create();
		View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_disconnection_message, null);
		
		// Obtain the display dimensions in pixels
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Each size scales with width: a 1080-pixel-wide screen gives 36 px spacing, an 810 px
		// message cap, 48.6 px message text, 54 px button text and 162 for the window width
		// figure.
		final int widthPixels = dm.widthPixels;
		final int generalSpacing = widthPixels / 30;
		final int messageWidthPixels = (int) (0.75f * widthPixels);
		final float messageTextSize = 0.045f * widthPixels;
		final float buttonTextSize = 0.05f * widthPixels;
		final int dialogWindowWidth = (int) (0.15f * widthPixels);
		
		TextView dialogTitle = (TextView) dialogView.findViewById(R.id.titleTextView);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialogTitle.getLayoutParams();
		params.setMargins(generalSpacing, generalSpacing, generalSpacing, generalSpacing);
		dialogTitle.setText("Reset Statistics");
		// Title text is 6% of the width, 64.8 px on that screen; sizes use COMPLEX_UNIT_PX so
		// density does not rescale them.
		dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06f * widthPixels);
		dialogTitle.setLayoutParams(params);
		
		TextView dialogMessage = (TextView) dialogView.findViewById(R.id.messageTextView);
		params = (LinearLayout.LayoutParams) dialogMessage.getLayoutParams();
		params.setMargins(generalSpacing, generalSpacing, generalSpacing, generalSpacing);
		dialogMessage.setText("Are you sure you want to reset the statistics of Backgammon?");
		dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
		dialogMessage.setLayoutParams(params);
		
		// The following block is to handle the event when the dialog message is too wide
		dialogMessage.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Natural text width plus both side margins: 780 px of text plus 72 px gives 852, which is
		// over 810, so the message is fixed at 810 px and wraps.
		int messageWidth = generalSpacing*2 + dialogMessage.getMeasuredWidth();
		if (messageWidth > messageWidthPixels)
			dialogMessage.setWidth(messageWidthPixels);
		
		Button cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);
		params = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
		cancelButton.setTextColor(0xFF009688);
		cancelButton.setLayoutParams(params);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// dismiss() does not fire the cancel listener, so this button has to re-enable
				// input itself.
				activity.inputEnabled = true;
				dialog.dismiss();
			}
		});
		
		Button OKButton = (Button) dialogView.findViewById(R.id.OKButton);
		params = (LinearLayout.LayoutParams) OKButton.getLayoutParams();
		OKButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
		OKButton.setTextColor(0xFF009688);
		OKButton.setLayoutParams(params);
		OKButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog closes first, and the table reset below then runs on the UI thread.
				dialog.dismiss();
				
				// The following implementation resets a game database
				
				BackgammonActivity t = activity;
				
				HintProvider helper = t.statsHelper;
				SQLiteDatabase db = helper.getWritableDatabase();
				// Drop, VACUUM, then onCreate leaves a freshly created table, with VACUUM
				// shrinking the database file after the drop.
				db.execSQL("DROP TABLE IF EXISTS " + helper.tableName);
				db.execSQL("VACUUM");
				// The renderer's values are changed on the GL thread through queueEvent rather
				// than here, and that task re-enables input when it finishes.
				helper.onCreate(db);
				
				// Queue up the screen update to reflect the stat change
				
				t.glSurfaceView.queueEvent(new BackgammonResetTask(t));
			}
		});
		
		// Runs when the dialog is cancelled, for example by the back key, and not on dismiss(), so
		// it covers closing without either button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				activity.inputEnabled = true;
			}
		});
		
		// Display the dialog!
		dialogView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The view was measured just above, so its size is known when the window width is worked
		// out after show().
		dialog.setView(dialogView);
		dialog.show();
		WindowManager.LayoutParams dialogWindowParams = new WindowManager.LayoutParams();
		dialogWindowParams.width = LayoutUtils.measureDialogWidth(dialog, dialogWindowParams, dialogView, dialogWindowWidth);
		// A new LayoutParams replaces the window's attributes after show(), with its width taken
		// from LayoutUtils.measureDialogWidth.
		dialog.getWindow().setAttributes(dialogWindowParams);
	}
}
