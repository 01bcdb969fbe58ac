/*
 * Updates the UPnP label and switch of the CustomPortDialog held in its TaskRunner's target. It
 * touches views, so it must run on the UI thread. Mode 0 shows the external IP and enables the
 * switch when both IP fields are set. Every other case shows the permission-denied text and
 * disables and dims the switch.
 */
package app.dialog;

import com.rennezo.alrevel.R;

public final class UpnpStatusTask implements Runnable
{
   public final int mode;
   public final TaskRunner owner;
   
   public UpnpStatusTask(TaskRunner taskRunner, int mode)
   {
      this.mode = mode;
      owner = taskRunner;
   }

   @Override
   public final void run()
   {
      TaskRunner obj = owner;
      switch(mode) {
         case 0:
         {
            obj = owner;
            // Both IPs are required, not only the external one shown in the label.
            if (!(((CustomPortDialog) obj.target).externalIp == null) &&
                    !(((CustomPortDialog) obj.target).localIp == null)) {
               ((CustomPortDialog)obj.target).upnpLabel.setText("UPnP (" + ((CustomPortDialog)owner.target).externalIp + ")");
               ((CustomPortDialog)owner.target).upnpSwitch.setEnabled(true);
               ((CustomPortDialog)owner.target).upnpSwitch.setAlpha(1.0f);
               return;

            }
            ((CustomPortDialog)obj.target).upnpLabel.setText("UPnP (" + ((CustomPortDialog)owner.target).activity.context.getResources().getString(R.string.dialog_permissiondenied_content) + ")");
            ((CustomPortDialog)owner.target).upnpSwitch.setEnabled(false);
            ((CustomPortDialog)owner.target).upnpSwitch.setAlpha(0.3f);
            return;
         }
         // Mode 1, and any mode not listed, ends in the same disabled, dimmed state.
         case 1:{
            ((CustomPortDialog)((TaskRunner)obj).target).upnpLabel.setText("UPnP (" + ((CustomPortDialog)owner.target).activity.context.getResources().getString(R.string.dialog_permissiondenied_content) + ")");
            ((CustomPortDialog)owner.target).upnpSwitch.setEnabled(false);
            ((CustomPortDialog)owner.target).upnpSwitch.setAlpha(0.3f);
            return;
         }
      }
      ((CustomPortDialog)((TaskRunner)obj).target).upnpLabel.setText("UPnP (" + ((CustomPortDialog)owner.target).activity.context.getResources().getString(R.string.dialog_permissiondenied_content) + ")");
      ((CustomPortDialog)owner.target).upnpSwitch.setEnabled(false);
      ((CustomPortDialog)owner.target).upnpSwitch.setAlpha(0.3f);
   }

}
