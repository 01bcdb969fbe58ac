/*
 * Plain texture record; controls read width and height when sizing their items.
 */
package app.controls;

public final class Sprite
{
	public int textureId;
	public int width;
   	public int height;
   	public int offsetX, offsetY;
	public float scale;
}
