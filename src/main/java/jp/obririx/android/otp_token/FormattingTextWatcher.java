/*
 * Reformats an editable field into upper-case groups of four separated by hyphens after every
 * edit, and makes backspace over a hyphen remove the character before it too. beforeTextChanged
 * records where a lone hyphen is being deleted, then afterTextChanged does the extra deletion and
 * calls formatText, with the formatting flag ignoring the watcher's own edits.
 */
package jp.obririx.android.otp_token;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;

public class FormattingTextWatcher implements TextWatcher {

	final static String TAG = "FormattingTextWatcher";

	private boolean formatting;
	private boolean deletingHyphen;
	private int deletePosition;

	/**
	 * Hyphens are removed and the rest upper-cased, then a hyphen goes after each full group of
	 * four up to 16 characters, so "abcdefgh" becomes "ABCD-EFGH-" with a trailing hyphen.
	 */
	void formatText(Editable s) {
		int i = 0;
		while (i < s.length()) {
			if (s.charAt(i)=='-') {
				s.delete(i, i + 1);
				continue;
			}
			s.replace(i, i + 1, String.valueOf(Character.toUpperCase(s.charAt(i))));
			i++;
		}

		// insert a hyphen every 4 characters
		int length = s.length();
		int hyphens = 0;
		for (i = 0; i <= length && i < 20; i += 4) {
			if (i != 0) {
				s.insert(i + hyphens, "-");
				hyphens++;
			}
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (formatting)
			return;
		formatting = true;

		// delete hyphen and a char before it.
		// allow to delete/back space over a hyphen one by one.
		if (deletingHyphen && 0 < deletePosition && deletePosition - 1 < s.length()) {
			s.delete(deletePosition - 1, deletePosition);
		}

		formatText(s);

		formatting = false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (formatting)
			return;

		int selectStart = Selection.getSelectionStart(s);
		int selectEnd = Selection.getSelectionEnd(s);

		deletingHyphen = false;
		// hyphen gets deleted.
		if (count == 1 && after == 0 && s.charAt(start) == '-' && selectStart == selectEnd) {
			Log.d(TAG, "delete hyphen.");
			deletingHyphen = true;
			deletePosition = start;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
