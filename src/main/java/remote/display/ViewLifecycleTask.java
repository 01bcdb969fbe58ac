/*
 * Acts on a StreamView according to an action code. Action 0 resets zoom and makes the remote
 * activity non-interactive. Any other value cancels a pending connect on the PC list page, fixes
 * the surface buffer to the viewport size and marks it sized. It then clears interactivity and UI
 * state, resets zoom and clears the shared ready flag.
 */
package remote.display;

import java.io.PrintStream;

import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ScreenType;

public final class ViewLifecycleTask
        implements Runnable
{
    public final StreamView owner;
    public final int action;

    public ViewLifecycleTask(StreamView owner, int i)
    {
        this.action = i;
        this.owner = owner;
    }

    public final void run()
    {
        switch (action)
        {
            case 0:
                owner.resetZoomState(true);
                owner.remoteActivity.setInteractive(false);
                break;

            default:
                StreamView view = owner;
                ViewportState state = view.state;
                PcListFragment pcList = (PcListFragment) PageManager.findPage(
                        ScreenType.PCLIST
                );
                // findPage may return null here, and the cancel is skipped in that case.
                if (pcList != null)
                {
                    pcList.cancelConnect();
                }
                PrintStream out = System.out;
                int width = state.viewWidth;
                out.getClass();
                // setFixedSize makes the surface buffer use viewWidth by viewHeight, whatever the
                // view's on-screen size.
                view.surfaceView.getHolder()
                        .setFixedSize(
                                state.viewWidth,
                                state.viewHeight
                        );
                state.sized = true;
                view.remoteActivity.interactive = false;
                System.currentTimeMillis();
                view.dispatchUiState(0, false);
                view.resetZoomState(true);
                // Clears ready on the shared DecoderGlobals.viewport.
                DecoderGlobals.viewport.ready = false;
                break;
        }
    }
}
