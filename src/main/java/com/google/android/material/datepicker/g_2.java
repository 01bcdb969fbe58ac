package com.google.android.material.datepicker;

import java.io.IOException;

import app.dialog.CustomPortDialog;
import app.dialog.PortApplyTask;
import soap.ProtocolException;

/**
 * Small task carrying a target (d) and a number (c), picked by kind: 0 hands a RelayClient2
 * transport status to the session, 7 and 9 show the next port tried by a PortApplyTask, 8 drops the mapping of a removed port in the background.
 */
public final class g_2 implements Runnable {
	public Object d;
	public int c;
	public final int kind;

	public g_2() {
		this.kind = 0;
	}

	public g_2(Object target, int value, int kind) {
		this.d = target;
		this.c = value;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0: {
				// a status queued by RelayClient2.queueStatus, for its current connection
				app.tasks.ConnectionEventTask task = new app.tasks.ConnectionEventTask();
				task.client = (app.relay.RelayClient2) d;
				task.connection = task.client.activeConnection;
				task.code = c;
				task.run();
				break;
			}
			case 7:
			case 9: {
				// the router refused the port: the dialog and the settings row show the next one
				CustomPortDialog dialog = ((PortApplyTask) d).owner;
				String port = String.valueOf(c);
				if (dialog.portField != null) {
					dialog.portField.setText(port);
				}
				if (dialog.statusView != null) {
					dialog.statusView.setText(port);
				}
				break;
			}
			case 8: {
				CustomPortDialog dialog = (CustomPortDialog) d;
				try {
					dialog.gateway.deletePortMapping(dialog.externalIp, c);
				} catch (IOException e) {
				} catch (ProtocolException e) {
					e.toString();
				} catch (NullPointerException e) {
					e.toString();
				}
				break;
			}
		}
	}
}
