package app.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.rennezo.alrevel.ARC2;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The desktop mode a session starts in, driven by touches on the activity's window: the touchpad
 * moves, clicks and scrolls the PC's pointer, the desktop panel's slots do their jobs, and an idle
 * session keeps the PC's input alive.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsInputTest extends LiveSession {
	static final int POINTER_2_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	static final int POINTER_2_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	/** A one-finger drag in steps of (dx, dy). */
	void drag(float x, float y, float dx, float dy) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 6; i++) touch(MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
		hold();
		touch(MotionEvent.ACTION_UP, x + 6 * dx, y + 6 * dy);
	}

	/** Whether the PC got a relative move (type 4) whose x and y have the signs given. */
	boolean moved(int sx, int sy) {
		for (String m : mouse()) {
			String[] v = m.split(" ");
			if (v[0].equals("4") && Integer.signum(Integer.parseInt(v[1])) == sx && Integer.signum(Integer.parseInt(v[2])) == sy) return true;
		}
		return false;
	}

	@Test
	public void aDragMovesThePointerTheWayTheFingerGoes() throws Exception {
		drag(100, 150, 15, 15);
		runUntil(() -> moved(1, 1));
		drag(220, 300, -15, -15);
		runUntil(() -> moved(-1, -1));
	}

	@Test
	public void aTapPressesAndReleasesTheButton() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		hold();
		touch(MotionEvent.ACTION_UP, 160, 200);
		runUntil(() -> mouse().contains("2 0 0"));
		List<String> mouse = mouse();
		assertTrue(mouse.toString(), mouse.indexOf("1 0 0") >= 0 && mouse.indexOf("1 0 0") < mouse.lastIndexOf("2 0 0"));
	}

	@Test
	public void twoFingersSpreadTurnTheTouchpadsLeftHalfIntoAScrollArea() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 150, 200);
		touch(POINTER_2_DOWN, 150, 200, 170, 200);
		for (int i = 1; i <= 8; i++) touch(MotionEvent.ACTION_MOVE, 150 - 10 * i, 200, 170 + 10 * i, 200);
		touch(POINTER_2_UP, 70, 200, 250, 200);
		touch(MotionEvent.ACTION_UP, 70, 200);
		// a drag there scrolls the view: the pointer stays where it is (absolute idle), it does not move
		drag(60, 200, 10, 10);
		runUntil(() -> mouse().get(mouse().size() - 1).startsWith("-120 "));
		assertFalse(moved(1, 1));
	}

	@Test
	public void theDesktopPanelSlotsDoTheirJobs() throws Exception {
		// right button: held while the finger is on it
		tap(slot(8));
		runUntil(() -> keyStates(2).equals("010"));
		// scroll: the strip shows; its knob pulled up turns the wheel up
		tap(slot(7));
		InputHandler strip = ARC2.layoutManager.inputHandler;
		runUntil(() -> strip.active);
		float[] knob = center(strip.handle);
		touch(MotionEvent.ACTION_DOWN, knob[0], knob[1]);
		for (int i = 1; i <= 5; i++) touch(MotionEvent.ACTION_MOVE, knob[0], knob[1] - 20 * i);
		runUntil(() -> mouse().stream().anyMatch(m -> m.startsWith("16 ") && Integer.parseInt(m.split(" ")[1]) > 0));
		touch(MotionEvent.ACTION_UP, knob[0], knob[1] - 100);
		// keyboard: the hidden field takes the soft keyboard's input
		tap(slot(1));
		runUntil(() -> activity.keyInput.hasFocus());
		// special keys: the panel shows; a key tapped on it goes to the PC
		tap(slot(2));
		runUntil(() -> activity.inputTimer.overlayView.isShown());
		android.view.View esc = activity.findViewById(com.rennezo.alrevel.R.id.button_special_keys_esc);
		int[] at = new int[2];
		esc.getLocationInWindow(at);
		touch(MotionEvent.ACTION_DOWN, at[0] + esc.getWidth() / 2f, at[1] + esc.getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, at[0] + esc.getWidth() / 2f, at[1] + esc.getHeight() / 2f);
		runUntil(() -> keyStates(27).equals("010"));
		// menu: the slide menu opens
		tap(slot(0));
		runUntil(() -> activity.slideMenu.menuShown);
	}

	@Test
	public void withNoInputOneKeepAliveComesAfterASecond() throws Exception {
		runUntil(() -> states().stream().filter(b -> b.get(56) == -128).count() >= 2);
		// nothing is sent between the first keep-alive and the next
		List<ByteBuffer> states = states();
		int first = 0;
		while (states.get(first).get(56) != -128) first++;
		assertEquals(-128, states.get(first + 1).get(56));
	}
}
