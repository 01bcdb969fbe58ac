/*
 * Loads, saves and switches control layouts for a remote session. loadLayouts reads an XML stream,
 * from a bundled resource picked by openDefaultLayouts or from a saved file, and hands each layout
 * element to parseLayout and each item to parseItem; new layouts are added to a shared list and
 * known ids are merged into it. saveLayouts writes that list back through serializeLayout into a
 * file per peer. selectDefaultLayout, setCurrentLayout and applyLayout choose and activate the
 * current layout, while resetState, exitEditor, setStickHeld and resetControls move between modes
 * by updating three control panels, the activity's cursor view and a shared input channel.
 * saveRecentLayout keeps a list of the last layout used for each app label and saves it per peer.
 */
package app.remote;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;

import app.relay.DeviceInfo;
import app.controls.BaseControl;
import app.controls.ControlLayout;
import app.controls.DesktopControlPanel;
import app.controls.InputHandler;
import app.controls.Property;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the layout list and the current, previous, linked and fallback layouts as public mutable
 * fields with no locking; alternateMode alone is volatile, so a write from setStickHeld is visible
 * to a later read on another thread, such as in resetControls.
 */
public final class LayoutManager {
	/**
	 * Set by selectDefaultLayout, and by setCurrentLayout for any layout except linkedLayout, so
	 * it still names the last non-linked layout after a switch to linkedLayout.
	 */
	public ControlLayout previousLayout;
	public ControlLayout currentLayout;

	/**
	 * Receives the gridScale of each non-null layout passed to setCurrentLayout.
	 */
	public ControlLayout linkedLayout;
	public boolean showExtras;
	/**
	 * Set to true by resetState and cleared by exitEditor; applyLayout only applies while it is
	 * false unless keepLayoutActive is set, and the fallback refreshes check it.
	 */
	public boolean layoutShown;
	/**
	 * Refreshed on orientation changes, control resets, resetState and the non-fps exit path, when
	 * it is set and neither editing page is active.
	 */
	public ControlLayout fallbackLayout;

	/**
	 * Disabled by resetState.
	 */
	public InputHandler inputHandler;
	/**
	 * onOrientationChanged shows the primary panel in landscape and the secondary and tertiary
	 * panels otherwise; resetControls rebuilds primary and tertiary and needs both non-null.
	 */
	public DesktopControlPanel primaryControls;
	public DesktopControlPanel secondaryControls;
	public DesktopControlPanel tertiaryControls;

	public ARC2 activity;
	/**
	 * ControlLayout entries; parseLayout appends a layout only when no entry has the same type,
	 * and otherwise merges into that entry.
	 */
	public ArrayList layouts;
	/**
	 * LayoutRequest entries, newest first, capped at 200 by saveRecentLayout.
	 */
	public ArrayList recentLayouts;
	public ArrayList pendingLayouts;
	
	/**
	 * Cursor position saved when the stick is held and written back on release; it needs at least
	 * two elements.
	 */
	public float[] savedStick;
	public volatile boolean alternateMode;
	
	/**
	 * Cleared by resetState and by the fps path of exitEditor.
	 */
	public boolean suppressed;
	
	// Maps gamepad key codes to the keyboard key codes they stand for
	public static int mapKeyCode(int keyCode) {
		// Codes with no case return 0. Several inputs share an output, e.g. BUTTON_Y and BUTTON_1
		// both give 39, and BUTTON_START and BUTTON_10 both give 111, so the result cannot be
		// mapped back to one button.
		switch (keyCode) {
		default:
			return 0;
		case KeyEvent.KEYCODE_BUTTON_START:
			return 111;

		case KeyEvent.KEYCODE_BUTTON_SELECT:
			return 46;

		case KeyEvent.KEYCODE_DPAD_UP:
			return 51;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 47;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 29;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 32;
			
		case KeyEvent.KEYCODE_BUTTON_A:
			return 40;
			
		case KeyEvent.KEYCODE_BUTTON_B:
			return 62;
			
		case KeyEvent.KEYCODE_BUTTON_C:
			return 92;
			
		case KeyEvent.KEYCODE_BUTTON_X:
			return 38;
			
		case KeyEvent.KEYCODE_BUTTON_Y:
			return 39;
			
		case KeyEvent.KEYCODE_BUTTON_Z:
			return 93;
			
		case KeyEvent.KEYCODE_BUTTON_L1:
			return 113;
			
		case KeyEvent.KEYCODE_BUTTON_R1:
			return 59;
			
		case KeyEvent.KEYCODE_BUTTON_L2:
			return 57;
			
		case KeyEvent.KEYCODE_BUTTON_R2:
			return 66;

		case KeyEvent.KEYCODE_BUTTON_1:
			return 39;

		case KeyEvent.KEYCODE_BUTTON_2:
			return 62;

		case KeyEvent.KEYCODE_BUTTON_3:
			return 40;

		case KeyEvent.KEYCODE_BUTTON_4:
			return 38;

		case KeyEvent.KEYCODE_BUTTON_5:
			return 113;

		case KeyEvent.KEYCODE_BUTTON_6:
			return 59;

		case KeyEvent.KEYCODE_BUTTON_7:
			return 57;

		case KeyEvent.KEYCODE_BUTTON_8:
			return 66;

		case KeyEvent.KEYCODE_BUTTON_9:
			return 46;

		case KeyEvent.KEYCODE_BUTTON_10:
			return 111;
		}
	}
	
	/**
	 * True while either the layout selection page or the layout editor page is active; several
	 * refresh paths skip their work in that case.
	 */
	public static boolean isEditing() {
		if (PageManager.isPageActive(ScreenType.LAYOUT_SELECTION)) return true;
		return PageManager.isPageActive(ScreenType.LAYOUT_EDITOR);
	}
	
	// Attribute values are escaped so that quotes, ampersands or brackets keep the written XML readable
	private static String escapeXml(String value) {
		// Ampersands are replaced first so that entities added by the later replacements are not
		// escaped again: a<b becomes a&lt;b, whereas replacing & last would turn it into
		// a&amp;lt;b. A null value is written as the text null.
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Builds one layout element as XML text, using the attribute names parseLayout reads back.
	 * With save true, the layout's type and dirty flag go into id and default, so reloading merges
	 * into the same entry. With save false, default is 0 and id is random, so reloading the text
	 * most likely adds a new layout instead of overwriting the source.
	 */
	public static String serializeLayout(ControlLayout layout, boolean save) 
	{
		String xml = "<layout name=\"" + escapeXml(layout.name) + "\" type=\"" + escapeXml(layout.title) + "\"";
    	if (save == true)
    	{
    		xml += " id=\"" + layout.type + "\" default=\"" + (layout.dirty ? 1 : 0) + "\" ";
    	}
    	else {
    		// The int addition wraps on overflow, so the id can be any int, including a negative
    		// one.
    		xml += " id=\"" + (12345+UUID.randomUUID().hashCode()) + "\" default=\"" + 0 + "\" ";    		
    	}
    	xml += " hardware=\"" + (layout.layoutEditable ? 1 : 0) + "\" ";
    	xml += " video_scale=\"" + layout.gridScale + "\" ";
    	xml += " opacity=\"" + layout.dimAlpha + "\"";
    	xml += ">\r\n";

    	// A null item list produces a layout element with no item children.
    	int limit = layout.items != null ? layout.items.size() : 0;
		for (int n = 0; n < limit; n++) 
		{
			BaseControl item = layout.getControlAt(n);
			xml += "<item type=\"";
			ArrayList properties = item.properties;

			int type = item.variant;
			
			float[] layoutPad = item.position;

			// Each variant has the name that parseItemType maps back to it. A variant with no
			// case, such as 3, is written as invalid; parseItemType turns that into 0, parseItem
			// rejects it, and on reload the whole layout is dropped.
			switch (type) {

			case 1:
				xml += "hslider";
				break;

			case 2:
				xml += "vslider";
				break;

			case 4:
				xml += "button";
				break;

			case 5:
				xml += "joystick";
				break;

			case 6:
				xml += "fullscreen-touchpad";
				break;

			case 7:
				xml += "touchpad";
				break;

			case 9:
				xml += "hjoystick";
				break;

			case 10:
				xml += "vjoystick";
				break;
				
			case 11:
				xml += "switch";
				break;

			case 12:
				xml += "analog";
				break;

			case 14:
				xml += "touch_table";
				break;

			case 15:
				xml += "sequence_button";
				break;
				
			case 100:
				xml += "accelerometer";
				break;
				
			case 101:
				xml += "magnetometer";
				break;
				
			case 234:
				xml += "arcmenubutton";
				break;
				
			case 235:
				xml += "arcgamekeyboardbutton";
				break;
				
			case 236:
				xml += "arcswitchcontrolbutton";
				break;
				
			case 237:
				xml += "arceditbutton";
				break;
				
			case 238:
				xml += "archidebutton";
				break;
				
			default:
				xml += "invalid";
				break;
			}

			// Coordinates use Java's float-to-string form, e.g. 1 becomes 1.0, which
			// Float.parseFloat reads back.
			xml += "\" x=\"" + layoutPad[0] + "\" y=\"" + layoutPad[1]
					+ "\" origin=\"";
			
			int anchor = item.anchor;
			String alignment = "";

			// The anchor values mirror parseOrigin: 0 upper_left, 2 lower_right, 3 upper_right, 4
			// center; any other value, including 1, is written as lower_left.
			switch (anchor) {
			case 0:
				alignment = "upper_left";
				break;

			case 2:
				alignment = "lower_right";
				break;

			case 3:
				alignment = "upper_right";
				break;

			case 4:
				alignment = "center";
				break;

			default:
				alignment = "lower_left";
				break;
			}
			xml += alignment + "\" ";
			
			// name is written only for labelled items, so parseItem leaves the label null for the
			// others.
			if (item.label != null) 
			{
				xml += "name=\"" + escapeXml(item.label) + "\" ";
			}
			xml += ">\r\n";
			
			// The cast below requires properties to be non-null and to hold only Property objects.
			int propcount = properties.size();

			for (int k=0; k < propcount; k++) {
				Property current = (Property) properties.get(k);
				xml += "<property name=\"" + escapeXml(current.key) + "\" value=\"" + escapeXml(current.value) + "\"/>\r\n";
			}
			
			// The scale element is written after the properties; parseItem applies it through
			// setScale with true as the second argument.
			xml += "<scale value=\"" + item.scale + "\"/>\r\n";
			xml += "</item>\r\n";
		}
		
    	xml += "</layout>\r\n";

		return xml;
	}
	
	/**
	 * Reads one item element whose start tag is current, adds its control to layout, then applies
	 * each property and scale child. It returns 0 on success and -1 when a required attribute is
	 * missing, the type is unknown, a property lacks name or value, or the parser throws. A
	 * control added before a later failure stays in layout.
	 */
	public static int parseItem(XmlPullParser parser, ControlLayout layout) {
		String type = null;
		String name = null;
		String x = null;
		String y = null;
		String origin = null;
		String prop_name;
		String prop_value;
		String scale_value;
		int item_type = 0;
		float x_pos = 0f;
		float y_pos = 0f;
		int alignment = 1;

		BaseControl item = null;

		try {
			parser.require(XmlPullParser.START_TAG, null, "item");

			for (int i = 0; i < parser.getAttributeCount(); i++) {

				if (parser.getAttributeName(i).equals("type")) {
					type = parser.getAttributeValue(i);
				}

				if (parser.getAttributeName(i).equals("x")) {
					x = parser.getAttributeValue(i);
				}

				if (parser.getAttributeName(i).equals("y")) {
					y = parser.getAttributeValue(i);
				}

				if (parser.getAttributeName(i).equals("origin")) {
					origin = parser.getAttributeValue(i);
				}

				if (parser.getAttributeName(i).equals("name")) {
					name = parser.getAttributeValue(i);
				}
			}

			// type, x, y and origin are required; name is optional.
			if (type == null || x == null || y == null || origin == null) {
				return -1;
			} else {
				item_type = parseItemType(type);
				x_pos = Float.parseFloat(x);
				y_pos = Float.parseFloat(y);
				alignment = parseOrigin(origin);
			}

			// Example: type="button" x="0.5" y="0.2" origin="center" gives addControl(0.5f, 0.2f,
			// 4, 4).
			if (item_type != 0) {
				item = layout.addControl(x_pos, y_pos, item_type,	alignment);
				item.label = name;
			} else {
				return -1;
			}

			// The loop stops at the item's own end tag because each child is consumed in full.
			// nextTag moves onto a property or scale element's end tag, which the next call then
			// passes, and skipElement consumes any other child together with its subtree.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				} else {
					prop_name = parser.getName();

					if (prop_name.equals("property")) 
					{
						prop_name = null;
						prop_value = null;

						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("name")) {
								prop_name = parser.getAttributeValue(i);
							}

							if (parser.getAttributeName(i).equals("value")) {
								prop_value = parser.getAttributeValue(i);
							}
						}

						if (prop_name == null || prop_value == null) {
							return -1;
						} else {
							item.setProperty(prop_name, prop_value);
							parser.nextTag();
						}
					} 
					else if (prop_name.equals("scale")) {
						// A scale element is applied only when value is its sole attribute;
						// otherwise it is ignored but still consumed.
						if (parser.getAttributeCount() == 1) {
							if (parser.getAttributeName(0).equals("value")) {
								scale_value = parser.getAttributeValue(0);
								item.setScale(Float.parseFloat(scale_value), true);
							}
						}
						parser.nextTag();
					}
					else {
						skipElement(parser);
					}
				}
			}

			return 0;

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Reads one layout element whose start tag is current, then appends it to layouts or merges it
	 * into the entry with the same id. Nothing is added when name or type is missing, when any
	 * item fails, or when the parser throws.
	 */
	public static void parseLayout(XmlPullParser parser, ArrayList layouts) 
	{
		String name = null;
		String type = null;
		String firmware = null;
		// Values used when attributes are absent: opacity 0.55, scale 1, id 0, and default and
		// hardware off.
		float dim_alpha = 0.55f;
		float scale = 1.0f;
		int layout_type = 0;
		int default_layout = 0;
		int isHardwareLayout = 0;

		try {
			parser.require(XmlPullParser.START_TAG, null, "layout");

			for (int i = 0; i < parser.getAttributeCount(); i++) {

				if (parser.getAttributeName(i).equals("name")) {
					name = parser.getAttributeValue(i);
				}

				if (parser.getAttributeName(i).equals("type")) {
					type = parser.getAttributeValue(i);
				}

				if (parser.getAttributeName(i).equals("id")) {
					firmware = parser.getAttributeValue(i);
					layout_type = (Integer.parseInt(firmware));
				}

				if (parser.getAttributeName(i).equals("default")) {
					firmware = parser.getAttributeValue(i);
					default_layout = (Integer.parseInt(firmware));
				}
				
				if (parser.getAttributeName(i).equals("hardware")) {
					firmware = parser.getAttributeValue(i);
					isHardwareLayout = (Integer.parseInt(firmware));
				}

				if (parser.getAttributeName(i).equals("video_scale")) {
					firmware = parser.getAttributeValue(i);
					scale = Float.parseFloat(firmware);
				}
				
				if (parser.getAttributeName(i).equals("opacity")) {
					firmware = parser.getAttributeValue(i);
					dim_alpha = Float.parseFloat(firmware);
					
					// Opacity is clamped to the range 0.2 to 1.0, e.g. 1.5 becomes 1.0 and 0.1
					// becomes 0.2.
					if (dim_alpha > 1.0f) {
						dim_alpha = 1.0f;
					}
					
					if (dim_alpha < 0.2f) {
						dim_alpha = 0.2f;
					}
				}
			}

			if (name == null || type == null) {
				return;
			}

			ControlLayout layout = new ControlLayout(name, type);
			layout.type = layout_type;
			// Only the exact value 1 sets these flags, which matches what serializeLayout writes.
			layout.dirty = default_layout == 1 ? true : false;
			layout.layoutEditable = isHardwareLayout == 1 ? true : false;
			layout.gridScale = scale;
			layout.dimAlpha = dim_alpha;
			layout.clearState();
			
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				} else {
					if (parser.getName().equals("item")) {
						// One failed item drops the whole layout and leaves the parser inside the
						// layout element.
						if (parseItem(parser, layout) < 0) {
							return;
						}
					} 

					else {
						skipElement(parser);
					}

				}
			}
			int size = layouts.size();

			// A layout with a known id updates the existing entry instead of being added again
			for (int i=0; i < size; i++) {
				if (((ControlLayout)layouts.get(i)).type == layout.type) {
					// An existing entry is left unchanged when the incoming name contains this
					// text; the parsed copy is discarded in both cases.
					if (layout.name.contains("Samsung Gamepad") == false) {
						((ControlLayout)layouts.get(i)).copyFrom(layout);
					}
					layout.clearState();
					return;
				}
			}
			layouts.add(layout);
			layout.clearState();
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Consumes the current element and everything inside it, leaving the parser on its matching
	 * end tag. The depth counts open tags: for <a><b/></a> it goes 1, then 2 at <b>, 1 at </b> and
	 * 0 at </a>. It throws IllegalStateException unless the current event is a start tag.
	 */
	public static void skipElement(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}

		int depth = 1;

		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	/**
	 * The inverse of the origin names serializeLayout writes. An unknown name gives 1, the value
	 * serializeLayout writes as lower_left.
	 */
	public static int parseOrigin(String alignment) {
		int origin = 1;

		if (alignment.equals("lower_left")) {
			origin = 1;
		} else if (alignment.equals("lower_right")) {
			origin = 2;
		} else if (alignment.equals("upper_left")) {
			origin = 0;
		} else if (alignment.equals("upper_right")) {
			origin = 3;
		} else if (alignment.equals("center")) {
			origin = 4;
		}
		
		return origin;

	}
	
	/**
	 * The inverse of serializeLayout's type names. Any other string, including invalid, gives 0,
	 * which parseItem treats as an error.
	 */
	public static int parseItemType(String type) {
		int t = 0;

		if (type.equals("hslider")) {
			t = 1;
		} else if (type.equals("vslider")) {
			t = 2;
		} else if (type.equals("button")) {
			t = 4;
		} else if (type.equals("touch_table")) {
			t = 14;
		} else if (type.equals("joystick")) {
			t = 5;
		} else if (type.equals("hjoystick")) {
			t = 9;
		} else if (type.equals("vjoystick")) {
			t = 10;
		} else if (type.equals("touchpad")) {
			t = 7;
		} else if (type.equals("fullscreen-touchpad")) {
			t = 6;
		} else if (type.equals("switch")) {
			t = 11;
		} else if (type.equals("analog")) {
			t = 12;
		} else if (type.equals("sequence_button")) {
			t = 15;
		} else if (type.equals("magnetometer")) {
			t = 101;
		} else if (type.equals("accelerometer")) {
			t = 100;
		} else if (type.equals("arcmenubutton")) {
			t = 234;
		} else if (type.equals("arcgamekeyboardbutton")) {
			t = 235;
		} else if (type.equals("arcswitchcontrolbutton")) {
			t = 236;
		} else if (type.equals("arceditbutton")) {
			t = 237;
		} else if (type.equals("archidebutton")) {
			t = 238;
		}

		return t;
	}
	
	/**
	 * Chooses one of two bundled layout resources from the screen density and size and returns the
	 * opened stream, which this method does not close; it returns null when activity is unset.
	 */
	public final InputStream openDefaultLayouts() 
	{
		if (activity == null) return null;
		InputStream in = null;
		
		DisplayMetrics dMetrics = activity.getResources().getDisplayMetrics();
		
		int dpi = dMetrics.densityDpi;
		int resX = dMetrics.widthPixels;
		int resY =  dMetrics.heightPixels;
		// minDim holds the larger of width and height.
		int minDim = resX > resY ? resX : resY;
		int targetSize = 0;
		
		int[] sizes = new int[] {36, 48, 64, 72, 96};
		int[] resDpi = new int[] {120, 160, 213, 240, 320};
		
		int i = 0;
		
		// Picks the first density bucket at or above dpi: 200 dpi stops at 213 and gives 64, while
		// anything above 320, such as 480, runs past the end and uses 96.
		for (i = 0; i < 5; i++) {
			if (dpi <= resDpi[i])
				break;
		}
		
		if (i < 5) {
			targetSize = sizes[i];
		}
		else {
			targetSize = sizes[4];
		}
		
		// The small set is used when a control of this density takes too much of the longer screen side
		double radius = minDim * 0.06;
		
		// Example: 320 dpi gives 96, and a 1920-pixel side gives a limit of 115.2, so the regular
		// set is used; a 1280-pixel side gives 76.8, so the small set is chosen.
		if (targetSize > radius)
		{
			in = activity.getApplicationContext().getResources().openRawResource(R.raw.default_layouts_small);
		}
		else {
			in = activity.getApplicationContext().getResources().openRawResource(R.raw.default_layouts);
		}
		return in;
	}
	
	/**
	 * Returns the first layout whose type equals the argument, or null if none does.
	 */
	public final ControlLayout findLayout(int type)
	{
		int count = layouts.size();
		
		for (int i=0; i < count; i++)
		{
			if (((ControlLayout)layouts.get(i)).type == type)
			{
				return (ControlLayout)layouts.get(i);
			}
		}

		return null;
	}
	
	/**
	 * Picks the starting layout. The default is index 0; otherwise it is the last dirty layout
	 * whose name contains Blank, or equals FPS in fps mode. A recent entry whose label matches
	 * activity.layoutKey overrides both, and the last such match wins. The choice becomes both the
	 * current and the previous layout, and it is applied only outside fps mode. Does nothing when
	 * the list is empty.
	 */
	public final void selectDefaultLayout()
	{
		ControlLayout layout = null;
		int count = layouts.size();
		int selected = 0;
		
		if (count > 0)
		{
			if (activity.fpsMode != true)
			{
				for (int i=0; i < count; i++)
				{
					if (((ControlLayout)layouts.get(i)).name.contains("Blank") && ((ControlLayout)layouts.get(i)).dirty)
					{
						selected = i;
					}
				}
			}
			else
			{
				for (int i=0; i < count; i++)
				{
					if (((ControlLayout)layouts.get(i)).name.equals("FPS") && ((ControlLayout)layouts.get(i)).dirty)
					{
						selected = i;
					}
				}
			}
			
			// the layout last applied for this app on this PC (<pc>_apps, read into recentLayouts) comes first
			for (Object recent : recentLayouts)
				if (((LayoutRequest)recent).label.equals(activity.layoutKey)) selected = layouts.indexOf(((LayoutRequest)recent).layout);
			layout = (ControlLayout)layouts.get(selected);
			currentLayout = layout;
			previousLayout = layout;
			
			if (activity.fpsMode != true)
			{
				applyLayout(false);
			}
		}
	}
	
	/**
	 * Parses a stream whose root element must be layout-data and passes each layout child to
	 * parseLayout, which adds to or merges into the given list. With any other root, or with
	 * malformed XML, the exception is printed and layouts read before the error are kept. The
	 * stream is not closed here.
	 */
	public final void loadLayouts(InputStream f, ArrayList layouts) 
	{
		if (activity == null) return;
		
		String name = null;
		XmlPullParser parser = Xml.newPullParser();

		activity.getApplicationContext();

		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(f, null);
			parser.nextTag();

			parser.require(XmlPullParser.START_TAG, null, "layout-data");

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				name = parser.getName();
				if (name.equals("layout")) {
					parseLayout(parser, layouts);
				}
			}
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Landscape shows only the primary panel; any other orientation hides it and shows the
	 * secondary and tertiary panels. Null panels are skipped.
	 */
	public final void onOrientationChanged(int orientation)
	{
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (primaryControls != null)
			{
				primaryControls.setVisible(true);
			}
	
			if (secondaryControls != null)
			{
				secondaryControls.setVisible(false);
			}
			
			if (tertiaryControls != null)
			{
				tertiaryControls.setVisible(false);
			}
		}
		else 
		{
			if (primaryControls != null)
			{
				primaryControls.setVisible(false);
			}
	
			if (secondaryControls != null)
			{
				secondaryControls.setVisible(true);
			}
			
			if (tertiaryControls != null)
			{
				tertiaryControls.setVisible(true);
			}
		}
		
		if (layoutShown && isEditing() == false)
		{
			if (fallbackLayout != null)
			{
				fallbackLayout.refresh();
			}
		}
	}

	/**
	 * Rebuilds the item registrations of the primary and tertiary panels for the current mode;
	 * both panels and activity must be non-null. Slots are reset to -1 and counters to 0 first, so
	 * the registerItem calls start from an empty panel.
	 */
	public final void resetControls()
	{
		primaryControls.itemTypes.clear();
		
		for (int i=0; i < primaryControls.itemSlots.length; i++)
		{
			primaryControls.itemSlots[i] = -1;
		}
		
		primaryControls.slotCounter = 0;
		tertiaryControls.itemTypes.clear();
		
		for (int i=0; i < tertiaryControls.itemSlots.length; i++)
		{
			tertiaryControls.itemSlots[i] = -1;
		}
		
		tertiaryControls.slotCounter = 0;
		
		tertiaryControls.registerItem(0);
		tertiaryControls.registerItem(3);
		
		primaryControls.registerItem(0);
		
		// Tertiary always gets 0 and 3 and primary gets 0. Outside fps mode, both panels then get
		// 5 when showExtras is on, and 6. In fps mode, primary also gets 1, 2, 4, 5 when
		// showExtras is on, 6, 9 or 11 depending on alternateMode, 7 and 8, while tertiary also
		// gets 5 when showExtras is on, 6, and 10 when alternateMode is off.
		if (activity.fpsMode != true)
		{
			if (showExtras == true)
			{
				primaryControls.registerItem(5);
				tertiaryControls.registerItem(5);
			}
			primaryControls.registerItem(6);
			tertiaryControls.registerItem(6);
		}
		else
		{
			primaryControls.registerItem(1);
			primaryControls.registerItem(2);
			primaryControls.registerItem(4);
			
			if (showExtras == true)
			{
				primaryControls.registerItem(5);
				tertiaryControls.registerItem(5);
			}
			primaryControls.registerItem(6);
			tertiaryControls.registerItem(6);
			
			if (alternateMode == false)
			{
				primaryControls.registerItem(9);
			}
			else
			{
				primaryControls.registerItem(11);
			}
			
			primaryControls.registerItem(7);
			primaryControls.registerItem(8);
			
			if (alternateMode == false)
			{
				tertiaryControls.registerItem(10);
			}
		}
		
		if (fallbackLayout != null && layoutShown && isEditing() == false)
		{
			fallbackLayout.refresh();
		}
	}
	
	/**
	 * Detaches both sensor listeners and resets the frame lock and editor counter before
	 * switching, then clears the old layout's state. A null layout is accepted and leaves no
	 * current layout.
	 */
	public final void setCurrentLayout(ControlLayout layout, boolean show) 
	{
		ControlLayout.controller.setAccelerometerListener(null);
		ControlLayout.controller.setMagnetometerListener(null);
		ControlLayout.frameLock.reset();
		ControlLayout.editor.resetCounter();
		
		if (currentLayout != null) 
		{
			currentLayout.clearState();
		}
		
		if (layout != linkedLayout)
		{
			previousLayout = layout;
		}
		
		currentLayout = layout;
		
		// With show false, the new layout becomes current without a refresh call.
		if (currentLayout != null && show == true) 
		{
			currentLayout.refresh();
		}
		
		// linkedLayout takes the new layout's gridScale, e.g. switching to a layout with scale 1.5
		// sets linkedLayout to 1.5.
		if (linkedLayout != null)
		{
			if (currentLayout != null)
			{
				linkedLayout.gridScale = currentLayout.gridScale;
			}
		}
	}
	
	/**
	 * Switches to the layout-shown mode, and only when the activity has a cursor view. It detaches
	 * the sensors, clears the current layout's state, sends one input state carrying the cursor
	 * position, stops the input timer, closes the slide menu, refreshes the fallback layout and
	 * disables inputHandler.
	 */
	public final void resetState()
	{
		if (activity == null)
		{
			return;
		}
		
    	if (activity.cursorView != null)
	    {
	    	suppressed = false;
	    	
	    	ControlLayout.controller.setAccelerometerListener(null);
	    	ControlLayout.controller.setMagnetometerListener(null);
	
	    	if (currentLayout != null)
	    	{
	    		currentLayout.clearState();
	    	}
	    	
	    	ControlLayout.frameLock.reset();
	    	// Channel 0 is filled before sendInputState so that the sent state carries these
	    	// values. The cursor coordinates are cast to short and lose any fraction, e.g. 412.7
	    	// becomes 412.
	    	RemoteSession.sharedState.fastChannels[0].type = -126;
	    	RemoteSession.sharedState.fastChannels[0].sequence = (short)activity.cursorView.cursorPosition[0];
	    	RemoteSession.sharedState.fastChannels[0].length = (short)activity.cursorView.cursorPosition[1];
			activity.sendInputState();
			ControlLayout.editor.resetCounter();
			activity.refreshControls();
			
			if (activity.inputTimer != null)
			{
				activity.inputTimer.stopTimer();
			}
	    	
			layoutShown = true;
					
			if (activity != null)
			{
				if (activity.slideMenu != null)
				{
					if (activity.slideMenu.menuShown == true)
					{
						SlideMenu.rootFrame.removeView(SlideMenu.menuView);
						activity.slideMenu.showMenu(false);
					}
				}
			}
	    	
	    	if (fallbackLayout != null)
	    	{
		    	if (isEditing() == false)
		    	{
		    		// Orientation is handed back to the sensor before the fallback layout is
		    		// refreshed.
		    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    		fallbackLayout.refresh();
		    	}
	    	}
			inputHandler.setEnabled(false);
			
			if (activity.keepLayoutActive != true)
			{
				activity.pendingRestore = false;
			}
	    }
	}
	
	/**
	 * With false, every non-null panel clears its items; with true, each one refreshes them.
	 */
	public final void setPaused(boolean paused)
	{
		if (paused == false)
		{
			if (primaryControls != null)
			{
				primaryControls.clearItems();
			}
			
			if (secondaryControls != null)
			{
				secondaryControls.clearItems();
			}
			
			if (tertiaryControls != null)
			{
				tertiaryControls.clearItems();
			}
		}
		else
		{
			if (primaryControls != null)
			{
				primaryControls.refreshItems();
			}
			
			if (secondaryControls != null)
			{
				secondaryControls.refreshItems();
			}
			
			if (tertiaryControls != null)
			{
				tertiaryControls.refreshItems();
			}
		}
	}
	
	/**
	 * Outside fps mode this only clears layoutShown and refreshes the fallback layout. In fps mode
	 * it hides the cursor, detaches the sensors, resets channel 0 to type 2 with zero values,
	 * hides the editor surface, replaces currentLayout when an override is given, dismisses the
	 * toolbar, closes the slide menu, marks an orientation change as pending, and refreshes the
	 * current layout unless an editing page is active.
	 */
	public final void exitEditor(final ControlLayout overrideLayout)
	{
		if (activity == null)
		{
			return;
		}
		
    	if (activity.fpsMode != true)
    	{
    		layoutShown = false;	
    		
    		if (fallbackLayout != null)
	    	{
		    	if (isEditing() == false)
		    	{
		    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    		fallbackLayout.refresh();
		    	}
	    	}
    	}
    	else
    	{
	    	if (activity.cursorView != null)
	    	{
	    		activity.cursorView.shouldShow = false;
	    		activity.cursorView.applyVisibility();
	    	}
	    	
	    	suppressed = false;
	    	
	    	if (ControlLayout.controller != null)
	    	{
	    		ControlLayout.controller.setAccelerometerListener(null);
	    		ControlLayout.controller.setMagnetometerListener(null);
	    	}
	    	
	    	if (ControlLayout.frameLock != null)
	    	{
	    		ControlLayout.frameLock.reset();
	    	}
	    	
	    	if (RemoteSession.sharedState != null)
	    	{
		    	RemoteSession.sharedState.fastChannels[0].type = 2;
		    	RemoteSession.sharedState.fastChannels[0].sequence = 0;
		    	RemoteSession.sharedState.fastChannels[0].length = 0;
	    	}
	    	
			if (ControlLayout.editor != null)
			{
				ControlLayout.editor.resetCounter();
				ControlLayout.editor.setSurfaceVisibility(View.GONE);
			}
			
			// A null overrideLayout keeps the current layout.
			if (overrideLayout != null)
			{
				currentLayout = overrideLayout;
			}
			
			if (activity != null)
			{
				if (activity.editorToolbar != null)
				{
					activity.editorToolbar.dismiss();
				}
			}
			
			if (activity != null)
			{
				activity.refreshControls();
			}
			
			layoutShown = false;
			
			if (activity != null)
			{
				if (activity.slideMenu != null)
				{
					if (activity.slideMenu.menuShown == true)
					{
						SlideMenu.rootFrame.removeView(SlideMenu.menuView);
						activity.slideMenu.showMenu(false);
					}
				}
			}

			if (activity != null)
			{
				activity.pendingOrientationChange = true;
			}
			
			if (currentLayout != null)
			{
	    		if (isEditing() == false)
	    		{
	    			currentLayout.refresh();
	    		}
			}
			
			if (activity.fpsMode != true)
			{
				applyLayout(false);
			}
    	}
	}
	
	/**
	 * Records layout as the last one used for appName and rewrites the peer's recent file. An
	 * existing entry is updated in place and keeps its position; a new entry goes to the front,
	 * and entries past 200 are dropped from the end.
	 */
	public final void saveRecentLayout(String appName, ControlLayout layout)
	{
		ArrayList layouts = recentLayouts;
		final int SIZE = 200;
		boolean foundLayout = false;
		
		for (int i=0; i < layouts.size(); i++)
		{
			if (((LayoutRequest)layouts.get(i)).label.equals(appName) == true)
			{
				((LayoutRequest)layouts.get(i)).layout = layout;
				((LayoutRequest)layouts.get(i)).index = layout.type;
				foundLayout = true;
				break;
			}
		}
		
		if (foundLayout == false)
		{
			LayoutRequest newLayout = new LayoutRequest();
			newLayout.label = appName;
			newLayout.index = layout.type;
			newLayout.layout = layout;
			
			layouts.add(0, newLayout);
			
			while (layouts.size() > SIZE)
			{
				layouts.remove(layouts.size() - 1);
			}
		}
		
		if (activity != null)
		{
	    	// RemoteSession.instance and its session must be non-null. With no peer, the list is
	    	// updated in memory but nothing is written.
	    	DeviceInfo deviceInfo = RemoteSession.instance.session.peer;
	    	if (deviceInfo == null)
	    	{
	    		return;
	    	}
	    	
	    	String saveFile = deviceInfo.id+"_apps";
			OutputStreamWriter out = null;
			
			try {
				// MODE_PRIVATE replaces any existing file, so the file holds the full current list
				// rather than appended entries.
				FileOutputStream outStream = activity.getApplicationContext().openFileOutput(saveFile, Context.MODE_PRIVATE);
				out = new OutputStreamWriter(outStream);
				
				String newLine = System.getProperty("line.separator");
				int tempSize = layouts.size();
				
				// Each entry takes two lines, the label and then the layout type, e.g. an app
				// label line followed by a line reading 3.
				for (int i=0; i < tempSize; i++)
				{
					LayoutRequest temp = (LayoutRequest)layouts.get(i);
					out.write(temp.label);
					out.write(newLine);
					out.write(String.valueOf(temp.index));
					out.write(newLine);
				}
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	/**
	 * Acts only with a cursor view: it sets alternateMode, clears the fallback layout's state and
	 * reapplies cursor visibility. Holding saves the cursor position into savedStick, and
	 * releasing writes it back and updates the cursor, so the cursor returns to where it was when
	 * the hold began.
	 */
	public final void setStickHeld(boolean held)
	{
		if (activity == null)
		{
			return;
		}
		
    	if (activity.cursorView != null)
	    {
	    	alternateMode = held;
	    	
			if (fallbackLayout != null) 
			{
				fallbackLayout.clearState();
			}
			
			if (activity.cursorView != null)
			{
				activity.cursorView.applyVisibility();
			}
			
			if (held == true)
			{
				savedStick[0] = activity.cursorView.cursorPosition[0];
				savedStick[1] = activity.cursorView.cursorPosition[1];
			}
			else
			{
				if (activity.cursorView != null)
				{
					activity.cursorView.cursorPosition[0] = savedStick[0];
					activity.cursorView.cursorPosition[1] = savedStick[1];
					activity.cursorView.updateCursorPosition(true);
				}
			}
	    }
	}
	
	/**
	 * Writes every layout, serialized with save true so that ids and default flags are kept, to a
	 * per-peer file in the layout-data form that loadLayouts reads. It returns without writing
	 * when there is no peer or no activity; RemoteSession.instance and its session must be
	 * non-null.
	 */
	public final void saveLayouts()
	{
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n";
		xml += "<layout-data>\r\n";
	       
		int count = layouts.size();
		DeviceInfo deviceInfo = RemoteSession.instance.session.peer;
		
		if (deviceInfo == null)
		{
			return;
		}
		
    	String saveFile = deviceInfo.id+"_layouts.xml";
	
        // Layouts are written in list order, so reading the file into an empty list restores the
        // same order.
        for (int z=0; z < count; z++)
        {
        	ControlLayout layout = (ControlLayout)layouts.get(z);
    		xml += serializeLayout(layout, true);
        	
        }
        
    	xml += "</layout-data>\r\n";
    	OutputStreamWriter out = null;
    	
    	if (activity == null)
    	{
    		return;
    	}

    	try {
    		FileOutputStream outStream = activity.getApplicationContext().openFileOutput(saveFile, Context.MODE_PRIVATE);
    		out = new OutputStreamWriter(outStream);
    		out.write(xml);
    		out.flush();
    		out.close();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		if (out != null) {
    			try {
    				out.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
        
	}
	
	/**
	 * Applies the current layout only while layoutShown is false or keepLayoutActive is set, and
	 * otherwise does nothing; activity must be non-null. ignore is passed to applyEnabled
	 * unchanged.
	 */
	public final void applyLayout(boolean ignore)
	{
		if (layoutShown == false || activity.keepLayoutActive == true)
		{
			if (currentLayout != null) 
			{
				currentLayout.applyEnabled(ignore);
			}
		}
	}


}
