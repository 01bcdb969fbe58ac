package app.controls;

import android.app.Activity;
import android.util.SparseArray;

import org.xmlpull.v1.XmlPullParser;

/**
 * The sprite catalog read from R.raw.texture_properties: one Sprite per drawable, keyed by its
 * resource id. The controls look sprites up under three names (sprites, allItems, spriteMap);
 * they are one map.
 */
public final class TextureCatalog {
	public final SparseArray<Sprite> sprites = new SparseArray<Sprite>();
	public final SparseArray<Sprite> allItems = sprites;
	public final SparseArray<Sprite> spriteMap = sprites;
	/** Density the drawables are decoded at, and the screen's density (dpi). */
	public int resourceDensity = 160;
	public int screenDensity = 160;

	/**
	 * Reads one {@code <bitmap name="arc_control_button" width="88" height="88" offset_x="0"
	 * offset_y="0"/>} entry: the drawable's tile size and the spacing between tiles, in pixels of
	 * the drawable. An unknown drawable name is skipped. The parser stays on the start tag.
	 */
	public final void parseBitmap(Activity activity, XmlPullParser parser) {
		String name = parser.getAttributeValue(null, "name");
		if (name == null) {
			return;
		}
		int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
		if (id == 0) {
			return;
		}
		Sprite sprite = new Sprite();
		sprite.textureId = id;
		sprite.width = intAttribute(parser, "width");
		sprite.height = intAttribute(parser, "height");
		sprite.offsetX = intAttribute(parser, "offset_x");
		sprite.offsetY = intAttribute(parser, "offset_y");
		sprite.scale = resourceDensity > 0 ? screenDensity / (float) resourceDensity : 1.0f;
		sprites.put(id, sprite);
	}

	static int intAttribute(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? 0 : Integer.parseInt(value);
	}
}
