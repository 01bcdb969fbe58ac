/*
 * Per-sprite drawing state: position, scale, flip, pixel placement, pivot, depth, layer, texture,
 * and a 4x4 matrix that starts as identity. SpriteManager fills one through its active-state
 * setters and hands it to the renderer list. The static stateLock is the permit SpriteManager
 * takes around those lists and around the per-item layer and zoom updates.
 */
package app.touch;

import java.util.concurrent.Semaphore;

public final class SpriteState {

	public final float position[] = {
			0.0F, 0.0F
		};
	public final float scale[] = {
			1.0F, 1.0F
		};
	public boolean flip[] = {
			true, true
		};
	public final int pixelOffset[] = {
			0, 0
		};
	public final int pixelSize[] = {
			0, 0
		};
	public final float pivot[] = {
			0.0F, 0.0F
		};
	public final int anchor[] = {
			0, 0
		};

	public float depth;
	public float layer;
	public float angle;
	public int type;
	public Texture texture;
	public boolean visible;
	public boolean locked;
	public int style;
	public int priority;
	public final float matrix[];
	public final float minBounds[];
	public final float maxBounds[];
	public final static Semaphore stateLock;
	public float zoom;

	public SpriteState() {
		depth = 0.0F;
		layer = 0.0F;
		angle = 0.0F;
		type = 0;
		texture = null;
		visible = true;
		locked = false;
		style = 0;
		priority = 0;
		matrix = (new float[] {
				1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F,
				0.0F, 0.0F, 0.0F, 1.0F
			});
		minBounds = (new float[] {
				-1F, -1F, -1F
			});
		maxBounds = (new float[] {
				-1F, -1F, -1F
			});
		// zoom stays -1 until setScaleFactor sets it for every item of the control.
		zoom = -1F;
	}

	static 
	{
		// One permit and no owner, so a thread that already holds it blocks if it takes it again.
		stateLock = new Semaphore(1);
	}
}
