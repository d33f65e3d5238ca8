/*
 * Caps an EditText's weighted length: on each change it measures the text with getWeightedLength
 * and, if it exceeds maxLength, truncates it with SubStringUTF8 and puts the cursor back.
 */
package app.util;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

public class LengthLimitWatcher implements TextWatcher {
	private EditText editText;
	private int maxLength;

	public LengthLimitWatcher(EditText view, int maxLength) {
		editText = view;
		this.maxLength = maxLength;
	}

	public static String SubStringUTF8(String s, int len) {
		try {
			if (s == null || s.getBytes("utf-8").length <= len) {
				return s;
			}

			char[] c_array = s.toCharArray();
			int tempLen = 0;
			for (int i = 0; i < c_array.length; ++i) {
				// (byte)c equals c only for chars 0 to 127, so non-ASCII counts 2 and ASCII 1;
				// e.g. len 2 on "中文字" passes 4 at the third char and keeps "中文".
				if ((byte) c_array[i] != c_array[i]) {
					tempLen += 2;
				} else {
					tempLen += 1;
				}

				if (tempLen > len * 2) {
					s = String.copyValueOf(c_array, 0, i);
					break;
				}
			}
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	public int getWeightedLength(char[] charSequence) {
		int engLength = 0;
		int chineseLength = 0;
		for (int i = 0; i < charSequence.length; ++i) {
			if ((byte) charSequence[i] != charSequence[i]) {
				chineseLength += 1;
			} else {
				engLength += 1;
			}
		}
		// Non-ASCII chars weigh 1 and ASCII chars 0.5, truncated, so "ab中" gives 1 + 1 = 2.
		return (int) (chineseLength + engLength / 2.0f);
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start,
			int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Editable editable = editText.getText();
		if (getWeightedLength(editable.toString().toCharArray()) > this.maxLength) {
			int selEndIndex = Selection.getSelectionEnd(editable);
			String str = SubStringUTF8(editable.toString(), this.maxLength);
			// setText fires onTextChanged again, but the truncated text is within the limit, so
			// the re-entry stops there; the old cursor position is then clamped to the new length.
			editText.setText(str);
			editable = editText.getText();
			int len = editable.length();
			// 设置新光标所在的位置
			Selection.setSelection(editable,
					selEndIndex > len ? len : selEndIndex);
		}
	}

	@Override
	public void afterTextChanged(Editable edit) {}
}
