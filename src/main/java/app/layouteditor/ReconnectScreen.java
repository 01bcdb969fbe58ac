package app.layouteditor;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.R;

public final class ReconnectScreen extends Screen {

    public TextView reconnectLabel;

    @Override
    public final ScreenType getType() {
        return ScreenType.RECONNECT;
    }

    @Override
    public final void hide() {
        view.setVisibility(View.GONE);
        visible = false;
    }

    @Override
    public final void release() {
        super.release();
        view.setVisibility(View.VISIBLE);
        visible = true;
    }

    @Override
    public final void build() {
        // hide() clears the visible flag, so remember it before tearing down.
        boolean wasVisible = visible;

        // Release the existing view, if any (tear-down guard).
        if (view != null && app != null && container != null) {
            hide();
            container.removeView(view);
        }

        // Attach the activity's reconnect view to the container.
        view = app.reconnectView;
        container.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Localize the "connecting" label.
        reconnectLabel =
                (TextView) view.findViewById(R.id.textView_reconnectScreen_logo_text);
        UiHelpers.setText(app.context, R.string.connecting, reconnectLabel);

        // Draw the first layer of the reconnect logo at full alpha.
        ImageView logo = (ImageView) view.findViewById(R.id.imageView_reconnectScreen_logo);
        LayerDrawable logoLayers = (LayerDrawable) logo.getDrawable();
        Drawable ring = logoLayers.getDrawable(0);
        ring.setAlpha(255);

        // release() if it was visible, else hide().
        if (wasVisible) {
            release();
        } else {
            hide();
        }
    }
}
