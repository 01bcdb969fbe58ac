/*
 * Carries a ControlLayout and a mode so that UI work can be posted: mode 0 re-zooms the stream
 * view to the layout's gridScale, and any other mode refreshes the property panel for the current
 * selection.
 */
package app.controls;

import remote.display.CanvasHolder;
import remote.display.StreamView;

public final class ControlRunnable implements Runnable
{
	// 0 resets the stream view, any other value refreshes the property panel
	public final int i;

	public final ControlLayout owner;

	public ControlRunnable(ControlLayout owner, int i)
	{
		this.i=i;
		this.owner=owner;
	}

	@Override
	public final void run()
	{
		switch(i)
		{
			case 0:
				final StreamView view=CanvasHolder.streamView;
				// The offset is updated from gridScale before the zoom state is reset.
				view.updateOffsetForZoom(owner.gridScale);
				view.resetZoomState(true);
			break;
			default:
			case 1:
				owner.updateProperties(owner.selected);
			break;
		}
	}
}
