package app.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.layouteditor.PcListFragment;

/**
 * Touch listener for lists. Kind 1 (the PC list): a touch on the list closes the soft keyboard
 * the search box opened; the touch itself still goes to the list.
 */
public final class VoiceChatSession implements View.OnTouchListener {
	public final int kind;
	public final Object owner;

	public VoiceChatSession(int kind, Object owner) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (kind) {
			case 1: {
				PcListFragment fragment = (PcListFragment) owner;
				if (event.getAction() == MotionEvent.ACTION_DOWN && fragment.searchEdit != null) {
					InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(fragment.searchEdit.getWindowToken(), 0);
				}
				return false;
			}
			default:
				return false;
		}
	}
}
