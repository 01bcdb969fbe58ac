/*
 * Runs one of three background jobs chosen by mode: connect to a device now, connect after a
 * one-second pause, or set a stream view's background colour and the renderer's opacity.
 */
package app.remote;

import app.relay.DeviceInfo;
import app.touch.RendererHolder;
import remote.display.StreamView;

public final class TransportTask implements Runnable {
	public final int mode;
	public Object target;
	public boolean flag;
	public int value;

	/**
	 * This constructor always uses mode 2, the display branch.
	 */
	public TransportTask(StreamView streamView, boolean bool, int num) {
		this.mode = 2;
		this.target = streamView;
		this.flag = bool;
		this.value = num;
	}
	
	public TransportTask(int id) {
		this.mode = id;
	}

	@Override // java.lang.Runnable
	public final void run() {
		switch (mode) {
		case 0:
			// A value of 0 selects p2p; any other value selects relay.
			RemoteSession.instance.connect((DeviceInfo)target, value == 0 ? "p2p" : "relay", flag);
			return;
			
		case 1:
			try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
			RemoteSession.instance.connect((DeviceInfo)target, value == 0 ? "p2p" : "relay", flag);
			return;
			
		default:
			if (flag) {
                ((StreamView)target).surfaceView.setBackgroundColor(value);
                RendererHolder.renderer.setOpacity(1.0f);
            } else {
                ((StreamView)target).surfaceView.setBackgroundColor(0);
                RendererHolder.renderer.setOpacity(0.0f);
            }
            RendererHolder.renderer.refreshSurface();
			return;
		}
	}
}
