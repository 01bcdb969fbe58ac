/*
 * Loops forever as a notify-driven timer: each notify sets ackPending, then after up to 200 ms (or
 * another notify) the first shared header is checked against expectedKey and, on a match, retyped
 * with ackPending cleared.
 */
package app.remote;

import app.relay.PacketHeader;

public class AckWaiterThread extends Thread {
	/**
	 * Pair compared with the header's sequence and length.
	 */
	final public short[] expectedKey = new short[2];
	public volatile boolean ackPending = false;
	
	
	@Override
	public void run() {
		while (true) {
			try {
				synchronized (this) {
					wait();
				}
				ackPending = true;
				
				synchronized (this) {
					wait(200);
				}
				
				// switch the first header's type once it still carries the expected key
				final PacketHeader head = RemoteSession.sharedState.headers[0];
				if (head.type == 0xFFFFFF84 && head.sequence == expectedKey[0] && head.length == expectedKey[1]) {
					head.type = (byte) 0xFFFFFF88;
					head.sequence = expectedKey[0];
					head.length = expectedKey[1];
					
					ackPending = false;
				}
			} catch (InterruptedException ignored) {
				ignored.printStackTrace();
			}
		}
	}
}
