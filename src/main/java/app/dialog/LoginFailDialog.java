/*
 * Shows a modal login failure dialog whose message depends on the failure code passed in, then
 * resets login state when the user closes it. The constructor fills the texts, picks a reason by
 * code and shows the dialog, which cannot be cancelled by touch or by the back key, so the user
 * leaves it only through the close button or the forgot password link. Both clicks go through
 * onClick, which resets the pending login and pauses the login page; only the link then opens a
 * help page in the in-app browser.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import androidx.fragment.app.UiHelpers;

import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.layouteditor.WebBrowserScreen;
import app.remote.AppHolder;
import app.remote.PrefsStore;

public final class LoginFailDialog implements View.OnClickListener, DialogInterface.OnKeyListener, DialogInterface.OnDismissListener
{
    public final ARC2 activity;
    public AlertDialog dialog = null;
    public View view = null;
    /**
     * Kept as a field so onClick can tell a link click apart from the close button by view id.
     */
    public TextView forgotPasswordLink = null;

    public LoginFailDialog(ARC2 activity, int code)
    {
        super();

        this.activity = activity;

        Resources resources;
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        resources = activity.context.getResources();

        view = activity
          .getLayoutInflater()
          .inflate(
            R.layout.dialog_login_fail,
            null
          );

        ((TextView) (view).findViewById(R.id.textView_login_fail)).setText(resources.getString(R.string.dialog_loginfail_login_failed));

        TextView backButton = ((TextView) (view
          .findViewById(R.id.textView_login_fail_back)));
        (backButton).setText(resources.getString(R.string.close));

        backButton
          .setOnClickListener(this);

        TextView statusText = ((TextView) (view
          .findViewById(R.id.textView_login_fail_reason)));

        TextView chkFailLink = (forgotPasswordLink = (TextView) (view
          .findViewById(R.id.textView_login_fail_forgot_password_link)));

        // Stays empty for -100, which sets its message straight from resources.
        String failMessage = "";
        switch (code)
        {
            // Only wrong credentials show the forgot password link and give it a click listener;
            // every other case clears and hides it, so it can never be clicked there.
            case -100:
            {
                statusText.setText(resources.getString(R.string.InvalidUsernameOrPassword));
                chkFailLink.setText(resources.getString(R.string.dialog_loginfail_forgot_password));
                chkFailLink.setOnClickListener(this);
                break;
            }

            case -101:
            {
                failMessage = resources.getString(R.string.dialog_loginfail_invalid_username);
                statusText.setText(failMessage);
                chkFailLink.setText("");
                chkFailLink.setVisibility(View.GONE);
                break;
            }

            case -102:
            {
                failMessage = resources.getString(R.string.dialog_loginfail_too_many_attempts);
                statusText.setText(failMessage);
                chkFailLink.setText("");
                chkFailLink.setVisibility(View.GONE);
                // Too many attempts also clears setting 13, the same flag onClick clears.
                AppHolder.settings.setBoolean(13, false);
                break;
            }

            default:
            {
                // Any other code is put down to the network: with an active, connected network the
                // message is a connection error, and with none (null info) it is the no network
                // text.
                NetworkInfo info = ((ConnectivityManager) (activity
                  .getSystemService
                  (Context.CONNECTIVITY_SERVICE)))
                  .getActiveNetworkInfo();

                if (
                    info != null &&
                    info.isConnected()
                ) {
                    failMessage = resources.getString(R.string.dialog_loginfail_connection_error);
                }
                else {
                    failMessage = resources.getString(R.string.nonetwork_error_text);
                }

                statusText.setText(failMessage);

                chkFailLink.setText("");
                chkFailLink.setVisibility(View.GONE);
                break;
            }
        }

        dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setOnKeyListener(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The dismiss listener is attached after showDialog hands the dialog to the activity, and
        // onDismiss removes it from the activity again.
        activity.showDialog(dialog);
        dialog
          .setOnDismissListener(this);
        UiHelpers.showWithBackground(0, dialog.getWindow(), dialog);
    }

    public final void onDismiss(DialogInterface dialog)
    { activity.removeDialog(this.dialog); }

    // swallows the back key so the dialog can only be closed by its button
    public final boolean onKey(DialogInterface dialog, int code, KeyEvent event)
    {
        if (code == KeyEvent.KEYCODE_BACK) {
	        return true;
        }
	    return false;
    }

    public final void onClick(View view)
    {
        // Any click first closes the dialog and undoes the login state: setting 13 off,
        // loginPending false and the login page paused.
        dialog.dismiss();
        AppHolder.settings.setBoolean(13, false);
        activity.loginPending = false;
        PageManager.pausePage(ScreenType.LOGIN);

        if (view.getId() == forgotPasswordLink.getId()) {

          // contains matches anywhere in the stored language, so a value such as pl_PL also
          // qualifies; the whole stored value is inserted as the first path segment, giving a
          // localised page, while other languages get the unlocalised page.
          if (
              PrefsStore.defaultLanguage.contains("pl")==true ||
              PrefsStore.defaultLanguage.contains("tr")==true ||
              PrefsStore.defaultLanguage.contains("ar")==true ||
              PrefsStore.defaultLanguage.contains("es")==true
          ) {
            ((WebBrowserScreen) PageManager.findPage(ScreenType.WEB_BROWSER)).openUrl("https://service.example/" + PrefsStore.defaultLanguage + "/login-with-token");
          }
          else {
            ((WebBrowserScreen) PageManager.findPage(ScreenType.WEB_BROWSER)).openUrl("https://service.example/login-with-token");
          }
        }
    }
}
