/*
 * Toggles a clear icon through a ClearableView callback as the text of one EditText changes. Only
 * edits made while the field has focus update the icon.
 */
package app.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows the clear icon of a field while it has focus and text.
 */
public class ClearableTextWatcher implements TextWatcher {
	public interface ClearableView {
		void setClearIconVisible(boolean visible);
	}

	public final EditText editText;
	public final ClearableView clearableView;

	public ClearableTextWatcher(EditText editText, ClearableView clearableView) {
		this.editText = editText;
		this.clearableView = clearableView;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A change made without focus, such as setText from code, leaves the icon as it was. Empty
		// text hides the icon.
		if (editText.isFocused())
			clearableView.setClearIconVisible(s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
