/*
 * Lights the name screen's confirm button only while the typed text holds at least one
 * non-whitespace character.
 */
package app.stats;

import android.text.Editable;
import android.text.TextWatcher;

import com.altelix.bomg.NameEntryActivity;

public class NameTextWatcher implements TextWatcher
{
	public final NameEntryActivity activity;
	
	public NameTextWatcher(NameEntryActivity t)
	{
		activity = t;
	}
	
	@Override
	public void afterTextChanged(Editable arg0) { }
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Trimming first makes input such as three spaces count as empty, so the button stays dim.
		if (s.toString().trim().length() > 0)
			activity.renderer.confirmButtonColor = gl.ColorPalette.WHITE;
		else
			activity.renderer.confirmButtonColor = gl.ColorPalette.DIM;
	}
}
