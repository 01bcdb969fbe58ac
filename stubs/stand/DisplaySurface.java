package stand;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display surface of a SurfaceView, a device Robolectric lacks (its holder hands
 * out no Surface, so nothing can decode onto it): the holder hands out a Surface over a
 * SurfaceTexture, made once per view. Used as shadows:
 * @Config(shadows = {DisplaySurface.class, DisplaySurface.Gl.class}).
 */
@Implements(SurfaceView.class)
public class DisplaySurface extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	static final class Holder extends FakeSurfaceHolder {
		private Surface surface;

		@Override
		public synchronized Surface getSurface() {
			if (surface == null) {
				surface = new Surface(new SurfaceTexture(0));
			}
			return surface;
		}
	}

	/** The same for a GLSurfaceView; like Robolectric's own shadow, its pause and resume do nothing. */
	@Implements(GLSurfaceView.class)
	public static class Gl extends DisplaySurface {
		@Implementation
		protected void onPause() {
		}

		@Implementation
		protected void onResume() {
		}
	}

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}
}
