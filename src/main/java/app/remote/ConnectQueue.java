/*
 * Pops queued integer values one per call and starts a background connect to the shared target for
 * each.
 */
package app.remote;

import app.relay.DeviceInfo;

import java.util.ArrayList;

public final class ConnectQueue {
	public ArrayList pending = null;
	public ArrayList queue = null;
	public DeviceInfo target = null;
	public int index = 0;
	public boolean flag = false;
	public int retryCount = 0;

	/**
	 * Returns -1 on an empty queue; otherwise the removed head, which TransportTask maps to p2p
	 * when 0 and relay otherwise.
	 */
	public final int dequeueAndSend() {
		int nextValue;
		if (queue.size() > 0) {
			nextValue = (Integer)queue.get(0);
			queue.remove(0);
			TransportTask transportTask = new TransportTask(0);
			transportTask.target = target;
			transportTask.value = nextValue;
			transportTask.flag = flag;
			new Thread(transportTask).start();
		} else
			nextValue = -1;
		return nextValue;
	}
}
