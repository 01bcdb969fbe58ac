/*
 * Screen backed by an empty full-size RelativeLayout: attach() creates it, adds it to the
 * container and hides it before the generic attach runs; release() shows it and sets
 * app.rootReady, hide() hides it, and build() does nothing.
 */
package app.layouteditor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rennezo.alrevel.ARC2;

public final class RootScreen extends Screen {

    public RelativeLayout rootLayout;

    @Override
    public final ScreenType getType() {
        return ScreenType.ROOT;
    }

    @Override
    public final void hide() {
        rootLayout.setVisibility(View.GONE);
        visible = false;
    }

    @Override
    public final void build() {
        // No-op.
    }

    @Override
    public final void release() {
        rootLayout.setVisibility(View.VISIBLE);
        visible = true;
        // hide() does not clear rootReady.
        app.rootReady = true;
    }

    @Override
    public final void attach(ARC2 activity, ViewGroup container) {
        // Create the empty root RelativeLayout, add it to the container with MATCH_PARENT/
        // MATCH_PARENT params, hide() it, then call the generic attach().
        this.rootLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.addView(rootLayout, params);
        // hide() dereferences rootLayout, so it must run after the layout is created.
        hide();
        super.attach(activity, container);
    }
}
