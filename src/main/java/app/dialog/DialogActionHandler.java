/*
 * Handles clicks and dismissal for two dialogs, chosen by mode: mode 0 is a menu dialog and any
 * other mode is a list of port pairs in an AlertDialog. The caller must set host and dialog first,
 * because both paths cast and use them directly. A pick always dismisses the dialog before acting.
 * On dismiss the dialog is removed from the host, and outside mode 0 a delayed check may also be
 * scheduled.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.rennezo.alrevel.ARC2;

import java.util.Timer;

import app.sheet.MenuDialog;
import app.remote.CheckTask;
import app.remote.RemoteSession;
import app.relay.ShortPortMessage;
import app.layouteditor.AvSettingsScreen;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;

public final class DialogActionHandler implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {
  public final int mode;
  public ARC2 host;
  public Dialog dialog;
  public Object  target;

  public DialogActionHandler(int mode) {
    this.mode = mode;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    switch (mode) {
      case 0:
        this.host.removeDialog((MenuDialog) this.dialog);
        return;
      default:
        this.host.removeDialog((AlertDialog) this.dialog);
        // The check is scheduled only when the AV settings page exists and its pcResolutionLayout
        // is set.
        if (PageManager.findPage(ScreenType.AVSETTINGS) != null && ((AvSettingsScreen) PageManager.findPage(ScreenType.AVSETTINGS)).pcResolutionLayout != null) {
          final Timer timer = new Timer();
          // CheckTask with code 8 and this handler runs once, 5000 ms later, on the Timer's own
          // thread rather than the UI thread.
          timer.schedule(new CheckTask(8, this), 5000);
        }
        return;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    switch (mode) {
      case 0:
        ARC2 activity = this.host;
        ((MenuDialog) this.dialog).dismiss();
        // Position 1 pauses INFO, 2 pauses GENERAL_SETTINGS, 3 opens settings and 4 shows the exit
        // dialog; any other position only closes the menu.
        if (position == 1) {
          PageManager.pausePage(ScreenType.INFO);
        } else if (position == 2) {
          PageManager.pausePage(ScreenType.GENERAL_SETTINGS);
        }
        if (position == 4) {
          new ExitAndErrorDialog(activity);
        } else if (position == 3) {
          activity.openSettings();
        }
        return;
      default:
        // Rows must be ShortPair objects: first becomes the local port and second the remote port.
        ShortPair portPair = (ShortPair) parent.getItemAtPosition(position);
        ((AlertDialog) this.dialog).dismiss();

        short localPort = portPair.first;
        short remotePort = portPair.second;
        ShortPortMessage message = new ShortPortMessage();
        message.type = 17;
        message.localPort = localPort;
        message.remotePort = remotePort;
        // A nonzero result counts as failure, and the message is then resent with type -1 up to
        // ten times, 100 ms apart, stopping at the first zero. That can block the calling thread
        // for about a second, and after ten failures nothing further happens.
        if (RemoteSession.instance.session.sendPortMessage(message) != 0) {
          message.type = -1;
          int attempt;
          for (attempt = 0; attempt < 10; ++attempt) {
            if (RemoteSession.instance.session.sendPortMessage(message) == 0) {
              break;
            }

            try {
              Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
          }
        }
    }
  }
}
