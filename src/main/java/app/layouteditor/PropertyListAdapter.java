/*
 * Binds a list of Property entries to editor rows for one control. Each row's layout is chosen
 * from the property key, and a row is recycled only when its tag matches that kind. Seek bars and
 * buttons in the rows call back here and write their changes into the edited control, the editor's
 * dimAlpha and gridScale, the stream view or the sprite renderer. The four value-label fields hold
 * the label of the most recently bound row of each kind, so progress callbacks can update its
 * text. Size and sensitivity changes apply live while dragging and are committed again in
 * onStopTrackingTouch.
 */
package app.layouteditor;

import static app.layouteditor.PropertyType.*;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import app.controls.BaseControl;
import app.controls.ControlLayout;
import app.controls.Property;
import app.controls.TouchpadControl;
import app.controls.TouchpadControl2;
import app.dialog.IconPickerClickHandler;
import app.dialog.MenuAdapter;
import app.remote.KeyMapper;
import app.touch.RendererHolder;
import app.touch.SpriteManager;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.ArrayList;

import remote.display.CanvasHolder;
import remote.display.DecoderGlobals;
import remote.display.StreamView;
import remote.display.ViewportState;

public final class PropertyListAdapter extends BaseAdapter implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Raw list whose elements getView casts to Property. It may be null, in which case getCount
     * reports 0.
     */
    public final ArrayList items;
    public final ARC2 activity;
    public final ControlLayout editor;
    /**
     * The control being edited. When it is null, the size row becomes the video-size row, which
     * edits the stream view instead.
     */
    public final BaseControl properties;
    /**
     * Reassigned on each bind of the matching row. onProgressChanged writes through these fields
     * after checking them for null.
     */
    public TextView sizeValueView = null;
    public TextView sensitivityValueView = null;
    public TextView videoSizeValueView = null;
    public TextView opacityValueView = null;

    public PropertyListAdapter(ARC2 activity, ControlLayout editor, ArrayList items, BaseControl properties) {
        this.activity = activity;
        this.editor = editor;
        this.items = items;
        this.properties = properties;
    }

    @Override
	public final int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
	public final Object getItem(int position) {
        // Returns a boxed 0 instead of an element when there is no list.
        return items == null ? 0 : items.get(position);
    }

    @Override
	public final long getItemId(int position) {
        return position;
    }

    @Override
	public final View getView(int position, View convertView, ViewGroup parent) {
    	PropertyType type = TYPE_OTHER;
    	View view = convertView;

    	final Property property = (Property) items.get(position);
    	// Keys are matched exactly. Any other key, for example "name", falls back to the plain
    	// name-and-value row.
    	if (property.key.equals("size")) {
    	    type = TYPE_SIZE;
    	} else if (property.key.equals("sensitivity")) {
    		type = TYPE_SENSITIVITY;
    	} else if (property.key.equals("color")) {
    	    type = TYPE_COLOR;
    	} else if (property.key.equals("icon")) {
    		type = TYPE_ICON;
    	} else if (property.key.equals("opacity")) {
    		type = TYPE_OPACITY;
    	} else if (property.key.equals("keySelector")) {
    		type = TYPE_KEYSELECTOR;
    	}

    	// The tags are enum constants, so reference comparison is exact. A recycled row of another
    	// kind is discarded, and a fresh one is inflated and tagged.
    	if (view == null || view.getTag() != type) {
            if (type == TYPE_COLOR) {
                view = KeyMapper.inflateLayout(activity, R.layout.property_list_color_item);
            } else if (type == TYPE_ICON) {
                view = KeyMapper.inflateLayout(activity, R.layout.property_list_icon_item);
            } else if (type == TYPE_SIZE) {
                view = KeyMapper.inflateLayout(activity, R.layout.property_list_size_item);
            } else if (type == TYPE_SENSITIVITY) {
                view = KeyMapper.inflateLayout(activity, R.layout.property_list_sensitivity_item);
            } else if (type == TYPE_OPACITY) {
                view = KeyMapper.inflateLayout(activity, R.layout.property_list_opacity_item);
            } else if (type == TYPE_KEYSELECTOR) {
                view = KeyMapper.inflateLayout(activity, R.layout.property_list_key_selector_item);
			} else {
                view = KeyMapper.inflateLayout(activity, R.layout.property_list_item);
            }

    		view.setTag(type);
    	}

        if (items == null) {
            return view;
        }

    	if (view.getTag() == TYPE_OTHER) {
            final TextView nameView = (TextView) view.findViewById(R.id.textView_property_name);
    		final TextView valueView = (TextView) view.findViewById(R.id.textView_property_value);
            nameView.setText(property.key);
    		valueView.setText(property.formatted);
        } else if (view.getTag() == TYPE_COLOR) {
            final TextView nameView = (TextView) view.findViewById(R.id.textView_layoutEditor_color_caption);
            nameView.setText(activity.context.getResources().getString(R.string.item_color));

            final Button blueButton = (Button) view.findViewById(R.id.button_layoutEditor_color_blue);
            final Button redButton = (Button) view.findViewById(R.id.button_layoutEditor_color_red);
            final Button greenButton = (Button) view.findViewById(R.id.button_layoutEditor_color_green);
            final Button yellowButton = (Button) view.findViewById(R.id.button_layoutEditor_color_yellow);
            final Button grayButton = (Button) view.findViewById(R.id.button_layoutEditor_color_gray);

            blueButton.setOnClickListener(this);
            redButton.setOnClickListener(this);
            greenButton.setOnClickListener(this);
            grayButton.setOnClickListener(this);
            yellowButton.setOnClickListener(this);
        } else if (view.getTag() == TYPE_ICON) {
            final TextView titleView = (TextView) view.findViewById(R.id.textView_layoutEdit_item_icon_caption);
            UiHelpers.setText(activity.context, R.string.item_icon, titleView);

            final int iconId = properties.icon;
            final ImageView iconView = (ImageView) view.findViewById(R.id.imageView_layoutEdit_item_icon);
            iconView.setImageDrawable(KeyMapper.loadButtonIcon(ControlLayout.activity.getResources(), iconId));

            final LinearLayout button = (LinearLayout) view.findViewById(R.id.layout_layoutEdit_item_icon);
            button.setOnClickListener(this);
        } else if (view.getTag() == TYPE_SIZE) {
    		if (properties != null) {
    			// Every bind wires the size row's seek bar and value label.
    				final TextView nameView = (TextView) view.findViewById(R.id.tv_layoutEdit_item_size_caption);
    				nameView.setText(activity.context.getResources().getString(R.string.item_size));
    				
    				final SeekBar sizeSeekBar = (SeekBar) view.findViewById(R.id.seekBar_layoutEdit_item_size);
    				sizeValueView = (TextView) view.findViewById(R.id.tv_layoutEdit_item_size);
    				sizeSeekBar.setOnSeekBarChangeListener(this);
					sizeSeekBar.setMax(100);

					// scale 0.5..2 maps to 0..100 on a log2 scale
    	        	final double weight = Math.log(properties.scale) / Math.log(2.0);
					// Worked through: scale 1 gives log2 0, so (0+1)*50+0.5 = 50.5, truncated to
					// 50. Scale 1.5 gives about 79, and scale 2 gives 100.
					sizeSeekBar.setProgress((int) ((weight + 1.0) * 100.0 / 2.0 + 0.5));
					// The label truncates to one decimal rather than rounding: scale 1.37 becomes
					// 13.7, then 13, then 1.3.
					sizeValueView.setText(Float.toString((float)((int)(properties.scale * 10f)) / 10f));
    		} else {
    	            // Without a control, a freshly inflated video-size row is used. It is returned
    	            // straight away, so the binding code further down never touches it.
    	            view = KeyMapper.inflateLayout(activity, R.layout.property_list_size_video);

    	            final SeekBar videoSeekBar = (SeekBar) view.findViewById(R.id.seekBar_layoutEdit_video_size);
    	            videoSizeValueView = (TextView) view.findViewById(R.id.tv_layoutEdit_video_size);

    	            final TextView headerView = (TextView) view.findViewById(R.id.tv_layoutEdit_video_size_header);
    	            headerView.setText(activity.context.getResources().getString(R.string.video_size));

    	            videoSeekBar.setOnSeekBarChangeListener(this);
	            	videoSeekBar.setMax(100);

	            	final ViewportState viewport = DecoderGlobals.viewport;
					// Inverse of the mapping in onProgressChanged: videoScale 0.81 has square root
					// 0.9, giving 0.1*500+0.5, which truncates to 50.
					videoSeekBar.setProgress((int) ((Math.sqrt(viewport.videoScale) - 0.8f) * 100.0 / 0.2f + 0.5));
    	            videoSizeValueView.setText(String.format("%.2f", viewport.videoScale));
    	            
    	            return view;
    		}
        } else if (view.getTag() == TYPE_SENSITIVITY) {
            final SeekBar sensitivitySeekBar = (SeekBar) view.findViewById(R.id.seekBar_layoutEdit_item_sensitivity);
            sensitivityValueView = (TextView) view.findViewById(R.id.tv_layoutEdit_item_sensitivity);

            final TextView headerView = (TextView) view.findViewById(R.id.tv_layoutEdit_item_sensitivity_header);
            headerView.setText(activity.context.getResources().getString(R.string.item_sensitivity));

            sensitivitySeekBar.setOnSeekBarChangeListener(this);
            sensitivitySeekBar.setMax(100);

            // Only variants 7 and 12 set the bar; other variants leave its progress as it was. A
            // control whose class does not match the cast is silently skipped.
            final int variant = properties.variant;
			try {
				if (variant == 7) {
					final TouchpadControl2 control2 = (TouchpadControl2) properties;
	            	final float valueMax = 6.0f;
	            	// Variant 7 spans 0..6: sensitivity 3.0 gives progress 50 and the label 3.0.
	            	final float progress = (100f * control2.sensitivity) / valueMax;
	    			sensitivitySeekBar.setProgress((int)(progress));
	    			sensitivityValueView.setText(String.format("%.1f", control2.sensitivity));
				} else if (variant == 12) {
					final TouchpadControl control = (TouchpadControl) properties;
	            	final float valueMax = 20.0f;
	            	// Variant 12 spans 0..20, but its label is divided by 10: sensitivity 10 gives
	            	// progress 50 and the label 1.0.
	            	final float progress = (100f * control.sensitivity) / valueMax;
	            	sensitivitySeekBar.setProgress((int)(progress));
	            	sensitivityValueView.setText(String.format("%.1f", control.sensitivity / 10f));
				}
			} catch(ClassCastException ignored) {
			}
        } else if (view.getTag() == TYPE_OPACITY) {
        	final SeekBar opacitySeekBar = (SeekBar) view.findViewById(R.id.seekBar_layoutEdit_item_opacity);
        	opacityValueView = (TextView) view.findViewById(R.id.tv_layoutEdit_item_opacity);

        	final TextView headerView = (TextView) view.findViewById(R.id.tv_layoutEdit_item_opacity_header);
        	headerView.setText(activity.context.getResources().getString(R.string.item_opacity));

        	opacitySeekBar.setOnSeekBarChangeListener(this);
        	opacitySeekBar.setMax(100);
        	// Maps dimAlpha 0.2..1.0 to 0..100 with truncation: 0.6 gives (0.4/0.8)*100 = 50.
        	opacitySeekBar.setProgress((int) ((editor.dimAlpha - 0.2f) / 0.8f * 100f));
        	opacityValueView.setText(String.format("%.2f", editor.dimAlpha));
		} else if (view.getTag() == TYPE_KEYSELECTOR) {
			final TextView nameView = (TextView) view.findViewById(R.id.textView_property_keyselector_name);
			nameView.setText(activity.context.getResources().getString(R.string.keyscheme));
			
			final Button wsadButton = (Button) view.findViewById(R.id.button_keySelector_wsad);
			final Button arrowsButton = (Button) view.findViewById(R.id.button_keySelector_arrows);
			final Button numpadButton = (Button) view.findViewById(R.id.button_keySelector_numpad);

			wsadButton.setOnClickListener(this);
			arrowsButton.setOnClickListener(this);
			numpadButton.setOnClickListener(this);
		}

        return view;
    }

	@Override
	public final void onClick(View v) {
    	final BaseControl control = properties;
    	final int variant = control.variant;

		// Only variants 4, 11, 5 and 15 react to clicks. For any other variant every button,
		// including the icon row, does nothing.
		if (!(variant == 4
				|| variant == 11
				|| variant == 5
				|| variant == 15)) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.layout_layoutEdit_item_icon) {
			// icon picker dialog
			final ARC2 host = ControlLayout.activity;
			// The handler serves as both the grid's item listener and the dialog's dismiss
			// listener. It receives the dialog only after create, and owner points it at the
			// control whose icon it changes.
			final IconPickerClickHandler handler = new IconPickerClickHandler(0);
			handler.dialog = null;
			handler.host = host;
			handler.owner = control;
			handler.anchorView = v;
			final AlertDialog.Builder builder = new AlertDialog.Builder(host);
			final View menuView = host.getLayoutInflater().inflate(R.layout.button_icons_menu, null);
			final GridView gridView = (GridView) menuView.findViewById(R.id.gridView_button_icons);
			gridView.setAdapter(new MenuAdapter(handler, host));
			gridView.setOnItemClickListener(handler);
			final AlertDialog dialog = builder.create();
			handler.dialog = dialog;
			// Zero spacing on all sides lets the icon grid fill the dialog.
			dialog.setView(menuView, 0, 0, 0, 0);
			host.showDialog(dialog);
			dialog.setOnDismissListener(handler);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			UiHelpers.showWithBackground(0, dialog.getWindow(), dialog);
		} else {
			switch (id) {
				case R.id.button_layoutEditor_color_blue:
					control.setProperty("color", "blue");
					break;
				case R.id.button_layoutEditor_color_red:
					control.setProperty("color", "red");
					break;
				case R.id.button_layoutEditor_color_yellow:
					control.setProperty("color", "yellow");
					break;
				case R.id.button_layoutEditor_color_green:
					control.setProperty("color", "green");
					break;
				case R.id.button_layoutEditor_color_gray:
					control.setProperty("color", "gray");
					break;
				// Each key scheme button sets all four direction properties and then refreshes the
				// list, so rows showing those keys rebind with the new values. The colour buttons
				// change the control without a refresh.
				case R.id.button_keySelector_wsad:
					control.setProperty("OnUp", "W");
					control.setProperty("OnDown", "S");
					control.setProperty("OnLeft", "A");
					control.setProperty("OnRight", "D");
					notifyDataSetChanged();
					break;
				case R.id.button_keySelector_arrows:
					control.setProperty("OnUp", "UP");
					control.setProperty("OnDown", "DOWN");
					control.setProperty("OnLeft", "LEFT");
					control.setProperty("OnRight", "RIGHT");
					notifyDataSetChanged();
					break;
				case R.id.button_keySelector_numpad:
					control.setProperty("OnUp", "NUMPAD UP");
					control.setProperty("OnDown", "NUMPAD DOWN");
					control.setProperty("OnLeft", "NUMPAD LEFT");
					control.setProperty("OnRight", "NUMPAD RIGHT");
					notifyDataSetChanged();
					break;
			}
		}
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == null) {
			return;
		}

		// Only user drags change values here. setProgress calls from getView and
		// onStopTrackingTouch arrive with fromUser false and are ignored.
		if (properties != null && seekBar.getId() == R.id.seekBar_layoutEdit_item_size && fromUser) {
			// 0..100 maps to scale 0.5..2 on a log2 scale
        	final float scale = (float) Math.pow(2.0, progress * 2.0 / 100.0 - 1.0);
			
			// Progress 50 gives 2^0 = 1, 25 gives about 0.71, and 0 gives 0.5. The scale is
			// applied while the thumb is still moving.
			properties.setScale(scale, false);
			if (sizeValueView != null) {
				sizeValueView.setText(Float.toString((float)((int)(properties.scale * 10f)) / 10f));
			}
		} else if (properties != null
				&& seekBar.getId() == R.id.seekBar_layoutEdit_item_sensitivity
				&& fromUser) {
			final BaseControl control = properties;
			int variant = control.variant;
			try {
				// Uses the same ranges as getView: progress 50 sets 3.0 for variant 7, and 10.0
				// (shown as 1.0) for variant 12. Only the field changes here; the property is
				// written when the bar is released.
				if (variant == 7) {
	        		final TouchpadControl2 control2 = (TouchpadControl2) control;
	            	final float valueMax = 6.0f;
	            	final float sensitivity = valueMax * (progress / 100f);
	            	control2.sensitivity = sensitivity;
	            	if (sensitivityValueView != null) {
	            		sensitivityValueView.setText(String.format("%.1f", control2.sensitivity));
	            	}
	        	} else if (variant == 12) {
	        		final TouchpadControl control2 = (TouchpadControl) control;
	            	final float valueMax = 20.0f;
	            	final float sensitivity = valueMax * (progress / 100f);
	            	control2.sensitivity = sensitivity;
	            	if (sensitivityValueView != null) {
	            		sensitivityValueView.setText(String.format("%.1f", control2.sensitivity / 10f));
	            	}
	        	}	
			} catch(ClassCastException ignored) {				
			}
		} else if (seekBar.getId() == R.id.seekBar_layoutEdit_video_size && fromUser) {
        	// Progress 0..100 maps to a base of 0.8..1.0, which is then squared, so the scale runs
        	// 0.64..1.0. For example, progress 50 gives 0.9 squared = 0.81.
        	final float scaleValue = progress * 0.2f / 100f + 0.8f;
        	final float scale = scaleValue * scaleValue;
        	final StreamView videoView = CanvasHolder.streamView;
        	// The new scale goes to the stream view's offset and layout, and the same value is
        	// stored in editor.gridScale.
        	videoView.updateOffsetForZoom(scale);
        	videoView.updateLayout(0, 0);

        	editor.gridScale = scale;

        	if (videoSizeValueView != null) {
	        	videoSizeValueView.setText(String.format("%.2f", scale));
	        }
        } else if (seekBar.getId() == R.id.seekBar_layoutEdit_item_opacity && fromUser) {
        	// dimAlpha runs 0.2..1.0 (progress 50 gives 0.6). It is passed to the sprite renderer
        	// as luminance, followed by a redraw so the change shows during the drag.
        	final float value = editor.dimAlpha = progress * 0.8f / 100f + 0.2f;

        	final SpriteManager spriteManager = RendererHolder.renderer;
        	spriteManager.surface.renderer.luminance = value;
        	spriteManager.requestRedraw();

        	if (opacityValueView != null) {
        		opacityValueView.setText(String.format("%.2f", editor.dimAlpha));
        	}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// Any drag the editor has in progress is cancelled when a seek-bar drag begins.
		editor.cancelDrag();
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar != null
				&& properties != null
				&& seekBar.getId() == R.id.seekBar_layoutEdit_item_size) {
			// Re-applies the scale reached during the drag, snaps the bar to match it, then
			// refreshes the render surface.
			properties.setScale(properties.scale, false);
			// Re-snaps the bar to the stored scale with the same +0.5 rounding used in getView.
			seekBar.setProgress((int) ((Math.log(properties.scale) / Math.log(2.0) + 1.0) * 100.0 / 2.0 + 0.5));
			RendererHolder.renderer.refreshSurface();
		}

		// Commits the live sensitivity as a string property, for example "3.0" for variant 7 at
		// progress 50.
		if (seekBar != null && seekBar.getId() == R.id.seekBar_layoutEdit_item_sensitivity) {
			final BaseControl control = properties;
			final int variant = control.variant;
			try {
				if (variant == 7) {
					final TouchpadControl2 control2 = (TouchpadControl2) control;
					control2.setProperty("sensitivity", Float.toString(control2.sensitivity));
				} else if (variant == 12) {
					final TouchpadControl control2 = (TouchpadControl) control;
					control2.setProperty("sensitivity", Float.toString(control2.sensitivity));
				}
			}
			catch(ClassCastException ignored) {				
			}
		}
	}
}
