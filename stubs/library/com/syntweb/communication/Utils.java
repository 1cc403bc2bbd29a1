// Stand-in replacement of the outside library com.syntweb.communication: small helpers (pause,
// soft keyboard).
package com.syntweb.communication;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class Utils {

	/** Sleeps ms milliseconds; an interrupt ends it early and stays set on the thread. */
	public static void Wait(int ms) {
		if (ms <= 0)
			return;
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void ShowVirtualKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void HideVirtualKeyboard(Window window) {
		if (window == null)
			return;
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		View focus = window.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) window.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
