package com.rennezo.alrevel;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ARC2Test {
	@Test
	public void startsAndSetsUpItsHandlers() {
		stand.AndroidKeyStoreProvider.install();
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		ARC2 activity = Robolectric.buildActivity(ARC2.class).setup().get();
		assertNotNull(activity.handler);
		assertNotNull(activity.windowManager);
	}
}
