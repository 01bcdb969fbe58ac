/*
 * Shows and hides the in-game layout editing overlay, using the editing flag as its shown state.
 * attach adds the activity's root view to the container at full size and wires the apply button,
 * then starts hidden; release enters editing and hide leaves it. Pressing apply saves layouts
 * through the layout manager and then hides, which switches off the static edit mode and refreshes
 * the current layout.
 */
package app.layouteditor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.controls.ControlLayout;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

public final class InGameEditMenu extends Screen implements View.OnClickListener {
    public View applyButton;
    /**
     * True while the overlay is open. isShown reports this flag rather than the inherited visible
     * flag, and hide and release each do nothing when it already has the value they would set.
     */
    public boolean editing;
    public ControlLayout layoutEditor;

    @Override
    public final ScreenType getType()
    {
        return ScreenType.INGAME_EDIT;
    }

    @Override
	public final void hide()
    {
        if (editing) {
            if (ControlLayout.editor != null) {
                // Drops the editor to opacity 0, undoing the 0.5 that release sets.
                ControlLayout.editor.setOpacity(0);
            }

            view.setVisibility(ViewGroup.GONE);
            editing = false;
            applyButton.setEnabled(false);
            ControlLayout.setEditMode(false);

            if (app != null && ARC2.layoutManager != null) {
                final ControlLayout currentLayout = ARC2.layoutManager.currentLayout;
                if (currentLayout != null) {
                    // Runs after edit mode is switched off, so the current layout is refreshed
                    // with edit mode already off.
                    currentLayout.refresh();
                }
            }
        }
    }

    @Override
	public final boolean isShown()
    {
        return editing;
    }

    /**
     * Does nothing; the view and the apply button are set up in attach instead.
     */
    @Override
	public final void build()
    {
        // nop
    }

    @Override
	public final void attach(ARC2 app, ViewGroup container)
    {

        this.app = app;
        this.container = container;
        visible = false;

        view = app.rootView;
        container.addView(view, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        applyButton = app.findViewById(R.id.apply_button);
        applyButton.setOnClickListener(this);

        view.setVisibility(ViewGroup.GONE);
        editing = false;
    }

    @Override
	public final void release()
    {
        if (!editing) {
            view.setVisibility(ViewGroup.VISIBLE);
            editing = true;
            applyButton.setEnabled(true);

            if (ControlLayout.editor != null) {
                ControlLayout.editor.setOpacity(0.5f);
                ControlLayout.editor.requestRedraw();
            }
        }
    }

    @Override
	public final void onClick(View v)
    {
        ARC2.layoutManager.saveLayouts();
        hide();
    }


}
