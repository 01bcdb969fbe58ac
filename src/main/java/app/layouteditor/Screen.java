/*
 * Base for panels shown inside a container. attach stores the host and container, marks the panel
 * hidden and calls build, where subclasses create views and then call hide or release. When the
 * host uses the menu controller, the base hide shows it and the base release hides it; release
 * also clears screenActive.
 */
package app.layouteditor;

import android.view.View;
import android.view.ViewGroup;

import com.rennezo.alrevel.ARC2;

import app.remote.MenuController;

public abstract class Screen {
    public ARC2 app = null;
    public View view = null;
    public boolean visible = false;
    public ViewGroup container = null;

    public abstract void build();

    public abstract ScreenType getType();

    public void hide() {
        if (this.app.useMenuController) {
            MenuController.getInstance().show();
        }
    }

    public void attach(ARC2 activity, ViewGroup viewGroup) {
        this.app = activity;
        this.container = viewGroup;
        this.visible = false;
        build();
    }

    public boolean isShown() {
        return this.visible;
    }

    public void release() {
        ARC2 activity = this.app;
        if (activity != null) {
            activity.screenActive = false;
        }
        if (activity.useMenuController) {
            MenuController.getInstance().hide();
        }
    }
}
