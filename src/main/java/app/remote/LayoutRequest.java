package app.remote;

import app.controls.ControlLayout;

/**
 * Plain holder with a label, an index and a layout; all fields start empty.
 */
public final class LayoutRequest {
    public String label = null;
    public int index = 0;
    public ControlLayout layout = null;
}
