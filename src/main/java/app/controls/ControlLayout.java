/*
 * Holds one on-screen control layout: a list of BaseControl items plus selection and drag state,
 * alongside static fields that every layout shares (edit mode, editor, activity, frame lock).
 * addControl builds a control from a numeric variant with default properties, and copyFrom
 * rebuilds another layout's items through it. refresh, onTouch, dispatchToNamed and addControl all
 * work on the items while holding BaseControl.renderLock. UI work is handed to ControlRunnable:
 * mode 0 is posted after refresh, and mode 1 is run from select to redraw the property panel
 * through updateProperties.
 */
package app.controls;

import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.layouteditor.PageManager;
import app.layouteditor.PropertyListAdapter;
import app.layouteditor.ScreenType;
import app.relay.FrameEncoder;
import app.touch.SpriteManager;

import java.util.ArrayList;

public final class ControlLayout
{
	public static boolean loaded=false;

	public static PageManager screenManager=null;

	public static FrameEncoder frameLock=null;

	public static SensorRouter controller=null;

	public static ARC2 activity;

	public static boolean editMode=false;

	public static float scale=1.0f;

	public static SpriteManager editor;

	public static TextureCatalog dragSelection;

	public static RelativeLayout overlayLayout;

	/**
	 * Bound to the main looper, so runnables posted from refresh run on the UI thread.
	 */
	public final Handler handler=new Handler(Looper.getMainLooper());

	public ArrayList items=null;

	/**
	 * Shared property list that updateProperties shows when no control is selected.
	 */
	public final static ArrayList rootItems=new ArrayList();

	public BaseControl selected=null;

	/**
	 * Handle of the control pressed in edit mode, or -1 when none; set on a down event in onTouch
	 * and cleared on release or by cancelDrag.
	 */
	public int pressedId=-1;

	public long pressTime=-1;

	/**
	 * onTouch sets the first entry back to -1 when the tracked press is released.
	 */
	public final float[] touchState={-1.0f, 0.0f};

	public int type=0;
	public String name=null;

	public String title=null;

	public boolean dirty=false;

	/**
	 * Gates both the hiding of non-built-in controls in refresh and the whole of dispatchToNamed.
	 */
	public boolean layoutEditable=false;

	/**
	 * Passed to the stream view's updateOffsetForZoom by ControlRunnable mode 0; copied by
	 * copyFrom.
	 */
	public float gridScale=1.0f;

	/**
	 * Copied into the renderer's luminance on each refresh.
	 */
	public float dimAlpha=0.55f;

	/**
	 * Static and acts on ARC2.layoutManager.currentLayout, not on any particular instance, so
	 * editor must already be set. Leaving edit mode ends any drag and clears the selection.
	 * Entering it resets every item through clearState. With no current layout, only the flag and
	 * editor slots change.
	 */
	public static void setEditMode(boolean b)
	{
		editMode=b;
		editor.flushSlots();
		editor.slotTable.wakeRequested=editMode;
		if(!editMode)
		{
			ControlLayout layout=ARC2.layoutManager.currentLayout;
			if(layout!=null)
			{
				layout.cancelDrag();
				layout.select(null);
				editor.requestRedraw();
			}
		}
		else
		{
			ControlLayout layout=ARC2.layoutManager.currentLayout;
			if(layout!=null)
			{
				layout.clearState();
				editor.requestRedraw();
			}
		}
	}

	public ControlLayout(String name, String title)
	{
		this.items=new ArrayList();

		this.name=name;

		this.title=title;
	}

	/**
	 * Rebuilds every item for display, then hands the stream view reset to the main thread.
	 */
	public final void refresh()
	{
		this.selected=null;

		// Held while items are reset and rebuilt so that onTouch and addControl, which take the
		// same lock, never see a half-built list.
		BaseControl.renderLock.acquireUninterruptibly();

		this.clearState();

		editor.clearAll();

		// Set before the loop so that applyEnabled(false) below can still turn it off again for
		// the restricted case.
		this.active=true;

		for(int i=0; i<this.items.size(); i++)
		{
			((BaseControl)this.items.get(i)).build();

			// Outside the layout screens only the built-in buttons (234-238) stay visible
			if(this.layoutEditable && (!PageManager.isPageActive(ScreenType.LAYOUT_SELECTION)) && !PageManager.isPageActive(ScreenType.LAYOUT_EDITOR))
			{
				switch(((BaseControl)this.items.get(i)).variant)
				{
					case 234:
					case 235:
					case 236:
					case 237:
					case 238:
					break;

					default:
						((BaseControl)this.items.get(i)).setVisible(false);
				}
			}
		}

		// In the non-full version, a layout whose name contains "Blank Layout" gets its controls
		// hidden and active set to false.
		if(!activity.fullVersion)
		{
			if(this.name.contains("Blank Layout")) this.applyEnabled(false);
		}

		// Released before the surface refresh, so the renderer can take the lock again.
		BaseControl.renderLock.release();

		editor.surface.renderer.luminance=this.dimAlpha;
		editor.refreshSurface();

		handler.post(new ControlRunnable(this, 0));
	}

	/**
	 * Creates the control for the given variant, appends it to items and returns it. Any type
	 * without a case here returns null and adds nothing; for example, type 3 and 244 have labels
	 * in updateProperties but produce no control. The list is changed under renderLock.
	 */
	public final BaseControl addControl(float x, float y, int type, int anchorMode)
	{
		BaseControl.renderLock.acquireUninterruptibly();

		BaseControl control;

		switch(type)
		{
			// Variants 1, 2, 9 and 10 all build DpadControl and differ only in its two boolean
			// flags.
			case 1: this.items.add(control=new DpadControl(x, y, anchorMode, true, false)); break;
			case 2: this.items.add(control=new DpadControl(x, y, anchorMode, false, false)); break;

			case 4:
			{
				ArcControlButton button=new ArcControlButton(x, y, anchorMode);
				button.skinId=R.drawable.arc_control_button;
				button.keyCodes=new int[5];
				button.spriteInfo=null;
				button.spriteLoaded=false;
				button.variant=4;
				button.setProperty("color", "gray");
				button.setProperty("icon", "0");
				button.setProperty("size", "1.0");
				button.setProperty("OnPress", "");
				this.items.add(control=button);
			}
			break;

			case 5:
			{
				Joystick2DControl joystick=new Joystick2DControl(x, y, anchorMode);
				joystick.upKeys=new int[5];
				joystick.downKeys=new int[5];
				joystick.leftKeys=new int[5];
				joystick.rightKeys=new int[5];
				joystick.dpadIcon=null;
				joystick.iconReady=false;
				joystick.variant=5;
				joystick.setProperty("size", "1.0");
				joystick.setProperty("keySelector", "true");
				joystick.setProperty("OnUp", "W");
				joystick.setProperty("OnDown", "S");
				joystick.setProperty("OnLeft", "A");
				joystick.setProperty("OnRight", "D");
				this.items.add(control=joystick);
			}
			break;

			// Mouse-move and divider controls (6 and 14) ignore x, y and anchorMode.
			case 6: this.items.add(control=new MouseMoveControl()); break;
			case 7: this.items.add(control=new TouchpadControl2(x, y, anchorMode)); break;

			case 8:
			{
				// The desktop panel is always placed at 0,0, whatever x and y were given.
				DesktopControlPanel panel=new DesktopControlPanel(0.0f, 0.0f, anchorMode);
				panel.backgroundSprite=null;
				panel.menuIconSprite=null;
				panel.clickSprite=null;
				panel.spritesLoaded=false;
				panel.children=new ArrayList();
				panel.dirty=true;
				panel.itemWidth=0.125f;
				panel.pressStartTime=-1L;
				panel.releaseTime=-1L;
				panel.holdCount=0;
				panel.muted=false;
				panel.itemTypes=null;
				panel.itemSlots=null;
				panel.itemIcons=null;
				panel.slotCounter=0;
				panel.visible=true;
				panel.variant=8;
				panel.itemTypes=new ArrayList();
				// Twelve slots, one for each of the twelve icons in itemIcons below.
				panel.itemSlots=new int[12];
				// -1 marks an icon without a sprite yet
				for(int i=0; i<panel.itemSlots.length; i++)
				{
					panel.itemSlots[i]=-1;
				}
				panel.itemIcons=new int[]{R.drawable.arc_desktop_control_icon_menu,
						R.drawable.arc_desktop_control_icon_keyboard,
						R.drawable.arc_desktop_control_icon_special_keys,
						R.drawable.arc_desktop_control_icon_game_mode,
						R.drawable.arc_desktop_control_icon_pin,
						R.drawable.arc_desktop_control_icon_monitors,
						R.drawable.arc_desktop_control_icon_favorites,
						R.drawable.arc_desktop_control_icon_scroll,
						R.drawable.arc_desktop_control_icon_rmb,
						R.drawable.arc_desktop_control_icon_fit,
						R.drawable.arc_desktop_control_icon_fit_portrait,
						R.drawable.arc_desktop_control_icon_panel_align};
				panel.slotCounter=0;
				this.items.add(panel);
				control=panel;
			}
			break;

			case 9: this.items.add(control=new DpadControl(x, y, anchorMode, true, true)); break;
			case 10: this.items.add(control=new DpadControl(x, y, anchorMode, false, true)); break;

			case 11:
			{
				ToggleControl toggle=new ToggleControl(x, y, anchorMode, 2);
				toggle.keys=new int[5];
				toggle.buttonSprite=null;
				toggle.spriteLoaded=false;
				toggle.variant=11;
				toggle.setProperty("icon", "0");
				toggle.setProperty("size", "1.0");
				toggle.setProperty("OnSet", "");
				this.items.add(control=toggle);
			}
			break;

			case 12:
			{
				TouchpadControl pad=new TouchpadControl(x, y, anchorMode);
				pad.touchpad=null;
				pad.touchpadLoaded=false;
				pad.sensitivity=10.0f;
				pad.pressTime=0L;
				pad.travel=new float[2];
				pad.clickKeys=new int[5];
				pad.variant=12;
				pad.setProperty("size", "1.0");
				pad.setProperty("sensitivity", Float.toString(pad.sensitivity));
				pad.setProperty("OnClick", "LButton");
				this.items.add(control=pad);
			}
			break;

			case 13:
			{
				InputHandler input=new InputHandler(x, y, anchorMode);
				input.bitmap=null;
				input.bitmapReady=false;
				this.items.add(control=input);
			}
			break;

			case 14: this.items.add(control=new DividerControl()); break;

			case 15:
			{
				IconButton sequence=new IconButton(x, y, anchorMode);
				sequence.iconResource=R.drawable.arc_control_button;
				// Up to 100 keys; every entry starts at -1.
				sequence.sequenceKeys=new int[100];
				sequence.sprite=null;
				sequence.spriteLoaded=false;
				sequence.blinkTask=null;
				sequence.blinkThread=null;
				for(int i=0; i<sequence.sequenceKeys.length; i++)
				{
					sequence.sequenceKeys[i]=-1;
				}
				sequence.variant=15;
				sequence.setProperty("color", "gray");
				sequence.setProperty("icon", "0");
				sequence.setProperty("size", "1.0");
				sequence.setProperty("Sequence", "");
				this.items.add(control=sequence);
			}
			break;

			case 100:
			{
				TiltControl tilt=new TiltControl(x, y, anchorMode);
				tilt.lastValues=null;
				tilt.outputs=new float[1];
				tilt.upKeys=new int[5];
				tilt.downKeys=new int[5];
				tilt.leftKeys=new int[5];
				tilt.rightKeys=new int[5];
				tilt.lastDirection=0;
				tilt.timeSprite=null;
				tilt.spriteLoaded=false;
				tilt.variant=100;
				// One threshold of 2.0 for each of three entries.
				tilt.thresholds=new float[]{2.0f, 2.0f, 2.0f};
				tilt.enabled=false;
				tilt.setProperty("OnUp", "");
				tilt.setProperty("OnDown", "");
				tilt.setProperty("OnLeft", "");
				tilt.setProperty("OnRight", "");
				this.items.add(control=tilt);
			}
			break;

			case 101:
			{
				MagnetoControl magneto=new MagnetoControl(x, y, anchorMode);
				magneto.threshold=150.0f;
				magneto.pressKeys=new int[5];
				magneto.sprite=null;
				magneto.spriteLoaded=false;
				magneto.magnetoActive=false;
				magneto.variant=101;
				magneto.enabled=false;
				magneto.setProperty("OnPress", "");
				this.items.add(magneto);
				control=magneto;
			}
			break;

			case 234:
			{
				// Variants 100, 101 and 234 to 238 are created with enabled set to false.
				ToggleControl toggle=new ToggleControl(x, y, anchorMode, 1);
				toggle.buttonSprite=null;
				toggle.spriteLoaded=false;
				toggle.keys=new int[5];
				toggle.variant=234;
				toggle.enabled=false;
				this.items.add(control=toggle);
			}
			break;

			case 235:
			{
				ModeButtonControl modeButton=new ModeButtonControl(x, y, anchorMode, 1);
				modeButton.buttonSprite=null;
				modeButton.spriteLoaded=false;
				modeButton.variant=235;
				modeButton.enabled=false;
				this.items.add(control=modeButton);
			}
			break;

			case 236:
			{
				ModeButtonControl modeButton=new ModeButtonControl(x, y, anchorMode, 2);
				modeButton.buttonSprite=null;
				modeButton.spriteLoaded=false;
				modeButton.variant=236;
				modeButton.enabled=false;
				this.items.add(control=modeButton);
			}
			break;

			case 237:
			{
				ModeButtonControl modeButton=new ModeButtonControl(x, y, anchorMode, 0);
				modeButton.buttonSprite=null;
				modeButton.spriteLoaded=false;
				modeButton.variant=237;
				modeButton.enabled=false;
				this.items.add(control=modeButton);
			}
			break;

			case 238:
			{
				ToggleControl toggle=new ToggleControl(x, y, anchorMode, 0);
				toggle.buttonSprite=null;
				toggle.spriteLoaded=false;
				toggle.keys=new int[5];
				toggle.variant=238;
				toggle.icon=100;
				toggle.enabled=false;
				this.items.add(control=toggle);
			}
			break;

			default: control=null; break;
		}

		BaseControl.renderLock.release();
		return control;
	}

	/**
	 * Needs frameLock and activity to be set. It sets touchMode to 0, drops the selection and
	 * calls reset on every item.
	 */
	public final void clearState()
	{
		frameLock.reset();
		activity.touchMode=0;

		this.selected=null;
		for(int i=0; i<this.items.size(); i++)
		{
			((BaseControl)this.items.get(i)).reset();
		}
	}

	/**
	 * A null source is a no-op. The items list is created if missing, which is the case when the
	 * copy constructor calls this, because the field starts as null. Each source control is
	 * recreated through addControl from its position, variant and anchor, and then copyFrom fills
	 * in the rest. The active flag is not copied.
	 */
	public final void copyFrom(ControlLayout src)
	{
		if(src==null) return;

		if(this.items==null)
		{
			this.items=new ArrayList();
		}

		this.selected=null;

		this.name=src.name;

		this.title=src.title;

		// Existing items are discarded before the copy, so copying into a used layout replaces
		// rather than merges.
		this.items.clear();

		this.name=src.name;

		this.title=src.title;

		this.layoutEditable=src.layoutEditable;

		for(int i=0; i<src.items.size(); i++)
		{
			BaseControl source=(BaseControl)src.items.get(i);

			this.addControl(source.position[0], source.position[1], source.variant, source.anchor).copyFrom((BaseControl)src.items.get(i));
		}

		this.gridScale=src.gridScale;

		this.dimAlpha=src.dimAlpha;
	}

	/**
	 * The previous selection is scaled back to 1.0 and the new one up to 3.5 by handle. A null
	 * item only clears the selection. The property panel is then refreshed on the UI thread
	 * through ControlRunnable mode 1.
	 */
	public final void select(BaseControl item)
	{
		if(this.selected!=null)
		{
			editor.setScaleFactor(this.selected.handle, 1.0f);
		}

		if(item!=null)
		{
			editor.setScaleFactor(item.handle, 3.5f);
		}

		this.selected=item;

		activity.runOnUiThread(new ControlRunnable(this, 1));
	}

	/**
	 * Returns null when items is missing or the index is at or past its size.
	 */
	public final BaseControl getControlAt(int i)
	{
		return this.items!=null && i<this.items.size() ? (BaseControl)this.items.get(i) : null;
	}

	/**
	 * Linear scan; returns the first item whose handle matches, else null.
	 */
	public final BaseControl findById(int id)
	{
		for(int i=0; i<this.items.size(); i++)
		{
			if(((BaseControl)this.items.get(i)).handle==id)
			{
				return (BaseControl)this.items.get(i);
			}
		}

		return null;
	}

	/**
	 * Set to true by refresh and to the given value by applyEnabled.
	 */
	public boolean active=true;

	/**
	 * In edit mode, pointers is used as a control handle. For example, a down event (action 0)
	 * with pointers 7 and no press active sets pressedId to 7 and selects the control with handle
	 * 7. Further downs are ignored for selection until an up (action 1) with pointers 7 clears the
	 * press. In both modes every item receives the event, all under renderLock.
	 */
	public final void onTouch(int action, int pointers, float[] params)
	{
		BaseControl.renderLock.acquireUninterruptibly();

		if(editMode)
		{
			if(action==0 && pressedId==-1)
			{
				pressedId=pointers;

				BaseControl selectedTarget=findById(pointers);
				select(selectedTarget);
				editor.requestRedraw();

				// Posts a task carrying the newly selected control to the UI thread.
				activity.runOnUiThread(new androidx.fragment.app.c_2(this, selectedTarget, 14, false));

				pressTime=System.currentTimeMillis();
			}

			if(action==1 && pressedId==pointers)
			{
				pressedId=-1;
				pressTime=-1;
				touchState[0]=-1.0f;
			}

			for(int i=0; i<this.items.size(); i++)
			{
				((BaseControl)this.items.get(i)).onEvent(action, pointers, params);
			}
		}
		else
		{
			// Outside edit mode, no press is tracked.
			pressedId=-1;

			for(int i=0; i<this.items.size(); i++)
			{
				((BaseControl)this.items.get(i)).onEvent(action, pointers, params);
			}
		}

		BaseControl.renderLock.release();
	}

	/**
	 * Only for layouts with layoutEditable set. The first item whose label equals name receives
	 * onEvent with state as the action and its own handle. Items with a null label are skipped.
	 * When nothing matches, nothing is sent and the counter is not reset.
	 */
	public final void dispatchToNamed(String name, int state)
	{
		BaseControl.renderLock.acquireUninterruptibly();

		if(this.layoutEditable)
		{
			BaseControl target=null;

			if(this.layoutEditable)
			{
				for(int i=0; i<this.items.size(); i++)
				{
					if(((BaseControl)this.items.get(i)).label!=null)
					{
						if(((BaseControl)this.items.get(i)).label.equals(name))
						{
							target=(BaseControl)this.items.get(i);
							break;
						}
					}
				}
			}

			if(target!=null)
			{
				target.onEvent(state, target.handle, null);
				editor.resetCounter();
			}
		}

		BaseControl.renderLock.release();
	}

	/**
	 * Fills the property list and title view. A null control shows rootItems with an empty title.
	 * Otherwise the control's own properties are shown.
	 */
	public final void updateProperties(BaseControl control)
	{
		TextView view=(TextView)activity.findViewById(R.id.textView_item_name);
		ListView list=(ListView)activity.findViewById(R.id.listView_item_properties);
		String s="";

		if(control==null)
		{
			list.setAdapter(new PropertyListAdapter(activity, this, rootItems, control));

			if(view!=null)
			{
				s="";

				view.setText(s);
			}
		}
		else
		{
			list.setAdapter(new PropertyListAdapter(activity, this, control.properties, control));

			if(view!=null)
			{
				// Variants without a case here, such as 8, 13 and 14, leave the title empty.
				switch(control.variant)
				{
					case 1: s=activity.context.getResources().getString(R.string.horizontal_slider); break;
					case 2: s=activity.context.getResources().getString(R.string.vertical_slider); break;
					case 3: s=activity.context.getResources().getString(R.string.button); break;
					case 4: s=activity.context.getResources().getString(R.string.button); break;
					case 5: s=activity.context.getResources().getString(R.string.joystick); break;
					case 6: s=activity.context.getResources().getString(R.string.touchpad); break;
					case 7: s=activity.context.getResources().getString(R.string.game_touchpad); break;
					case 9: s=activity.context.getResources().getString(R.string.horizontal_joystick); break;
					case 10: s=activity.context.getResources().getString(R.string.vertical_joystick); break;
					case 11: s=activity.context.getResources().getString(R.string.switch_button); break;
					case 12: s=activity.context.getResources().getString(R.string.game_touchpad_analog); break;
					case 15: s=activity.context.getResources().getString(R.string.sequence_button); break;
					case 100: s=activity.context.getResources().getString(R.string.accelerometer); break;
					case 101: s=activity.context.getResources().getString(R.string.magnetometer); break;
					case 234: s=activity.context.getResources().getString(R.string.arc_menu_button); break;
					case 235: s=activity.context.getResources().getString(R.string.keyboard_button); break;
					case 236: s=activity.context.getResources().getString(R.string.mouse_control_button); break;
					case 237: s=activity.context.getResources().getString(R.string.arc_edit_button); break;
					case 238: s=activity.context.getResources().getString(R.string.arc_hide_button); break;
					case 244: s="Test pattern"; break;
				}

				view.setText(s);
			}
		}
	}

	/**
	 * Puts the pressed control back at its targetPosition and clears its drag offsets to -1.
	 * pressedId is cleared only when a control with that handle is found.
	 */
	public final void cancelDrag()
	{
		if(this.pressedId!=-1)
		{
			BaseControl control=this.findById(this.pressedId);
			if(control!=null)
			{
				control.position[0]=control.targetPosition[0];
				control.position[1]=control.targetPosition[1];

				control.dragOffsetX=-1;
				control.dragOffsetY=-1;

				this.pressedId=-1;
			}
		}
	}

	/**
	 * Shows or hides every item except variants 234, 238, 100 and 101, then records the flag in
	 * active. Variant 238 is also toggled, but only in the non-full version. A missing items list
	 * leaves active unchanged.
	 */
	public final void applyEnabled(boolean enabled)
	{
		if(this.items==null) return;

		for(int i=0; i<this.items.size(); i++)
		{
			if(((BaseControl)this.items.get(i)).variant!=234 && ((BaseControl)this.items.get(i)).variant!=238
					&& ((BaseControl)this.items.get(i)).variant!=100
					&& ((BaseControl)this.items.get(i)).variant!=101)
			{
				((BaseControl)this.items.get(i)).setVisible(enabled);
			}

			if(!activity.fullVersion && ((BaseControl)this.items.get(i)).variant==238)
			{
				((BaseControl)this.items.get(i)).setVisible(enabled);
			}
		}

		this.active=enabled;
	}

	/**
	 * items is still null here, and copyFrom creates it.
	 */
	public ControlLayout(ControlLayout src)
	{
		copyFrom(src);
	}
}
