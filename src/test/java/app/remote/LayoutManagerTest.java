package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rennezo.alrevel.ARC2;

import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.controls.BaseControl;
import app.controls.ControlLayout;
import app.controls.TextureCatalogHolder;
import app.relay.DeviceInfo;
import app.relay.FrameEncoder;
import app.relay.RelayClient3;
import app.touch.RendererHolder;

/**
 * LayoutManager reads the built-in layouts from R.raw.default_layouts(_small) and keeps a PC's
 * changed layouts in <PC id>_layouts.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutManagerTest {
	ARC2 activity;

	@Before
	public void setUp() {
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		activity = Robolectric.buildActivity(ARC2.class).get();
		RemoteSession.sharedState = new FrameEncoder();
		ControlLayout.activity = activity;
		ControlLayout.frameLock = RemoteSession.sharedState;
		ControlLayout.editor = RendererHolder.renderer;
		ControlLayout.dragSelection = TextureCatalogHolder.instance;
	}

	LayoutManager load(InputStream in) {
		LayoutManager manager = new LayoutManager();
		manager.activity = activity;
		manager.layouts = new ArrayList();
		manager.loadLayouts(in, manager.layouts);
		return manager;
	}

	static ControlLayout find(LayoutManager manager, String name) {
		for (Object layout : manager.layouts) {
			if (((ControlLayout) layout).name.equals(name)) return (ControlLayout) layout;
		}
		return null;
	}

	@Test
	public void loadsTheBuiltInLayouts() {
		LayoutManager manager = new LayoutManager();
		manager.activity = activity;
		manager.layouts = new ArrayList();
		manager.loadLayouts(manager.openDefaultLayouts(), manager.layouts);
		ControlLayout blank = find(manager, "Blank Layout");
		ControlLayout fps = find(manager, "FPS");
		assertNotNull(blank);
		assertNotNull(fps);
		assertTrue(fps.dirty);
		// The FPS layout has its joystick, touchpad, buttons and the five built-in buttons
		assertEquals(11, fps.items.size());
		manager.selectDefaultLayout();
		assertEquals("Blank Layout", manager.currentLayout.name);
	}

	@Test
	public void aChangedLayoutIsThereAfterARestart() throws Exception {
		LayoutManager manager = load(activity.getResources().openRawResource(com.rennezo.alrevel.R.raw.default_layouts));
		ControlLayout fps = find(manager, "FPS");
		BaseControl added = fps.addControl(0.4f, 0.2f, 4, 1);
		added.setProperty("OnPress", "F");
		added.setProperty("color", "blue");
		RemoteSession.instance = new RemoteSession();
		RemoteSession.instance.session = new RelayClient3();
		DeviceInfo pc = new DeviceInfo();
		pc.id = "pc42";
		RemoteSession.instance.session.peer = pc;
		manager.saveLayouts();

		LayoutManager restarted = load(activity.openFileInput("pc42_layouts.xml"));
		ControlLayout reloaded = find(restarted, "FPS");
		BaseControl last = reloaded.getControlAt(reloaded.items.size() - 1);
		assertEquals(4, last.variant);
		assertEquals(0.4f, last.position[0], 0.0001f);
		boolean keyKept = false;
		for (Object p : last.properties) {
			app.controls.Property property = (app.controls.Property) p;
			if (property.key.equals("OnPress") && property.value.equals("F")) keyKept = true;
		}
		assertTrue(keyKept);
	}

	@Test
	public void aLayoutWithoutANameEndsTheReading() {
		String xml = "<layout-data><layout name=\"Ok\" type=\"none\" id=\"10\"></layout>"
				+ "<layout type=\"none\" id=\"9\"/><layout name=\"Lost\" type=\"none\" id=\"11\"></layout></layout-data>";
		LayoutManager manager = load(new java.io.ByteArrayInputStream(xml.getBytes()));
		assertEquals(1, manager.layouts.size());
		assertEquals("Ok", ((ControlLayout) manager.layouts.get(0)).name);
	}
}
