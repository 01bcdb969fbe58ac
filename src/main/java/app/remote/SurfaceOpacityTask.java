package app.remote;

import app.controls.ControlLayout;

/**
 * Switches the editor surface between opaque and transparent.
 */
public final class SurfaceOpacityTask implements Runnable {
    public final boolean visible;
    
    public SurfaceOpacityTask(boolean visible) {
        super();
        this.visible = visible;
    }
    
    @Override
    public final void run() {
        boolean visible = this.visible;
        // Does nothing until the editor surface exists.
        if(ControlLayout.editor.surface == null) {
            return;
        }
        
        ControlLayout.editor.released = visible;
        if(ControlLayout.editor.released) {
            ControlLayout.editor.surface.renderer.clearAlpha = 1f;
            // -1 is PixelFormat.OPAQUE and -3 is PixelFormat.TRANSLUCENT; the alpha is changed
            // together with the format so both match.
            ControlLayout.editor.surface.getHolder().setFormat(-1);
            return;
        }
        
        ControlLayout.editor.surface.renderer.clearAlpha = 0f;
        ControlLayout.editor.surface.getHolder().setFormat(-3);
    }
}
