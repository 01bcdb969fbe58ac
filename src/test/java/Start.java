import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;

import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the program under Robolectric, its host here: launches ARC2, lets the main looper run
 * past the splash, prints the page shown and its visible texts and writes a PNG of the window
 * (target/start.png). Run with: mvn -q test-compile exec:java
 */
public class Start {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Run.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			stand.AndroidKeyStoreProvider.install();
			// The account server (user demo@example.com, password demo, two PCs) on 127.0.0.1.
			app.core.AppHolder.serverUrl = stand.AccountServer.demo().baseUrl();
			org.robolectric.shadows.ShadowChoreographer.setPaused(true);
			ActivityController<ARC2> controller = Robolectric.buildActivity(ARC2.class).setup();
			ARC2 activity = controller.get();
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			// the splash is hidden by a java.util.Timer after 1.5 s of real time
			Thread.sleep(1700);
			ShadowLooper.idleMainLooper();
			for (ScreenType type : ScreenType.values()) {
				if (PageManager.isPageActive(type))
					System.out.println("Page shown: " + type);
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("Started: " + activity.getLocalClassName());
			printTexts(root);
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Window written to target/start.png");
		}

		static void printTexts(View view) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					printTexts(group.getChildAt(i));
				}
			}
		}
	}
}
