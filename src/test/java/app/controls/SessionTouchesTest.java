package app.controls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.touch.TouchTarget;

/**
 * Touches on the session's window where the desktop panel and the remote cursor meet: the panel's
 * slots on a landscape phone, the panel making way for the cursor, and a touchpad tap that shows
 * a hidden cursor again.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTouchesTest extends LiveSession {
	static final String LANDSCAPE = "w800dp-h400dp-land-xxhdpi";

	/** The host moves its cursor to (x, y) of its screen. */
	void cursorAt(int x, int y) throws Exception {
		host.send(64, 0, 0, 1, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(x).putInt(y).putInt(1).array(), 17_000_000L);
		runUntil(() -> activity.cursorView.cursorPosition[1] == y);
		idle(100);
	}

	/** Whether the desktop panel's strip is shown (its sprite takes touches). */
	boolean panelShown() {
		return ((TouchTarget) ControlLayout.editor.sprites.get(ARC2.layoutManager.primaryControls.handle)).enabled;
	}

	@Test
	@Config(qualifiers = LANDSCAPE)
	public void onALandscapePhoneThePanelsMenuAndKeyboardSlotsTakeTaps() throws Exception {
		tap(slot(1));
		runUntil(() -> activity.keyInput.hasFocus());
		tap(slot(0));
		runUntil(() -> activity.slideMenu.menuShown);
	}

	@Test
	@Config(qualifiers = LANDSCAPE)
	public void thePanelMakesWayWhileTheCursorIsOverIt() throws Exception {
		int[] screen = app.remote.PrefsStore.defaultResolution;
		assertTrue(panelShown());
		cursorAt(screen[0] / 2, screen[1] - 2);
		assertFalse(panelShown());
		cursorAt(screen[0] / 2, screen[1] / 2);
		assertTrue(panelShown());
	}

	@Test
	public void aTouchpadTapShowsTheHiddenCursorAndClicks() throws Exception {
		// the layout screen hides the cursor; back in the session it stays hidden
		openLayouts().view.findViewById(R.id.imageView_menu_header_back).performClick();
		runUntil(() -> !PageManager.isPageActive(ScreenType.LAYOUT_SELECTION) && ARC2.layoutManager.layoutShown);
		assertFalse(activity.cursorView.isShown());
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		hold();
		touch(MotionEvent.ACTION_UP, 160, 200);
		runUntil(() -> mouse().contains("2 0 0") && activity.cursorView.isShown());
		List<String> mouse = mouse();
		assertTrue(mouse.toString(), mouse.indexOf("1 0 0") >= 0 && mouse.indexOf("1 0 0") < mouse.lastIndexOf("2 0 0"));
		assertFalse(activity.isFinishing());
	}
}
