/*
 * Shows a three page tip about editing control layouts, with a tutorial link and a don't show
 * again checkbox. The constructor inflates the main layout, adds the three pages into the pager so
 * they overlap, shows the dialog and makes only the first page visible. pageIndex tracks which
 * page is shown: the next text and the close image both advance it, and from the last page they
 * dismiss. The checkbox writes its inverse to setting 22 as it changes, and the link opens a
 * tutorial in the in-app browser.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.layouteditor.WebBrowserScreen;
import app.remote.AppHolder;

public final class TipLayoutDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        DialogInterface.OnDismissListener
{
    public final ARC2 activity;
    public View root = null;
    public AlertDialog dialog = null;
    public TextView linkText = null;
    public TextView nextButton = null;
    public ImageView closeButton = null;
    public View page1 = null;
    public View page2 = null;
    public View page3 = null;
    /**
     * 0, 1 or 2 for the visible page; onClick only moves it forward.
     */
    public int pageIndex = 0;

    public TipLayoutDialog(ARC2 activity)
    {
        super();
        View checkBox;
        RelativeLayout pager;

        this.activity = activity;
        LayoutInflater layoutInflater = (activity.getLayoutInflater());
        root = layoutInflater.inflate(
                R.layout.tip_layout_main,
                null);

        LinearLayout tipLayoutLayout = root.findViewById(R.id.layout_tip_layout);
        pager = (RelativeLayout) (root
                .findViewById(R.id.layout_tip_layouts_pager));


        linkText = ((TextView) (root
                .findViewById(R.id.textView_tip_layouts_link)));

        nextButton = ((TextView) (root
                .findViewById(R.id.button_tip_layout_close)));

        (nextButton).setText(activity.context.getResources().getString(R.string.next));

        checkBox = (root)
                .findViewById(R.id.checkBox_tip_layout_dontshow);

        ((CheckBox) (checkBox)).setText(activity.context.getResources().getString(R.string.mobilewarning_checkbox));

        (nextButton).setOnClickListener(this);

        closeButton = ((ImageView) (root
                .findViewById(R.id.imageview_tip_exit)));

        closeButton
                .setOnClickListener(this);

        ((CheckBox) (checkBox))
                .setOnCheckedChangeListener(this);
        ((CheckBox) (checkBox))
                .setChecked(false);


        (linkText).setText(activity.context.getResources().getString(R.string.loginscreen_read_tutorials));
        (linkText).setOnClickListener(this);

        // The pages are inflated and added only when the pager is present in the layout; they
        // stack in the RelativeLayout and are switched by visibility.
        if (pager != null) {
            (page1) = layoutInflater.inflate(
                    R.layout.tip_layout_page1,
                    null);
            (page2) = layoutInflater.inflate(
                    R.layout.tip_layout_page2,
                    null);
            (page3) = layoutInflater.inflate(
                    R.layout.tip_layout_page3,
                    null);

            pager.addView(page1);
            pager.addView(page2);
            pager.addView(page3);
        }

        pageIndex = 0;

        (dialog) = (new AlertDialog.Builder(this.activity))
                .create();
        dialog
                .setView((root), 0, 0, 0, 0);

        (dialog)
                .setOnDismissListener(this);
        // Page visibility and the transparent window background are set after the dialog is handed
        // to the activity but before show.
        activity.showDialog(dialog);

        (dialog).setOnDismissListener(this);

        (page1)
                .setVisibility(View.VISIBLE);

        (page2)
                .setVisibility(View.INVISIBLE);

        (page3)
                .setVisibility(View.INVISIBLE);


        (dialog).getWindow()
                .setBackgroundDrawable(
                        (new ColorDrawable(Color.TRANSPARENT)));
        (dialog).show();
    }

    public final void onDismiss(DialogInterface dialog)
    { activity.removeDialog(this.dialog); }

    public final void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
    {
        // Stored inverted: ticking don't show again writes false to setting 22, unticking writes
        // true.
        AppHolder.settings.setBoolean(22, !isChecked);
    }

    public final void onClick(View view)
    {
        // returnToMenu is set on the browser screen before the page is opened, and the tip closes
        // afterwards.
        if (view.getId() == linkText.getId()) {
            (((WebBrowserScreen) PageManager.findPage(ScreenType.WEB_BROWSER))).returnToMenu = true;

            (((WebBrowserScreen) PageManager.findPage(ScreenType.WEB_BROWSER))).openUrl("https://service.example/tutorials/how-to-edit-console-layouts");

            dialog.dismiss();
            return;
        }

        // The close image behaves the same as the next text, so it also steps through the pages
        // rather than closing at once.
        if (
            view.getId() == nextButton.getId() || view
              .getId() == (closeButton.getId())
        ) {
            // From page 0 only page2 becomes visible; each step hides the other two pages.
            if (pageIndex == 0)
            {
                (page1)
                  .setVisibility(View.INVISIBLE);

                (page2)
                  .setVisibility(View.VISIBLE);

                (page3)
                  .setVisibility(View.INVISIBLE);

                pageIndex = 1;
                return;
            }
            if (pageIndex == 1)
            {
                (page1)
                  .setVisibility(View.INVISIBLE);

                (page2)
                  .setVisibility(View.INVISIBLE);

                (page3)
                  .setVisibility(View.VISIBLE);

                pageIndex = 2;

                // On the last page the next text reads close and the exit image changes, since the
                // following click dismisses.
                nextButton.setText(activity.context.getResources().getString(R.string.close));
                closeButton
                  .setImageDrawable(
                    (activity
                      .getResources()
                      .getDrawable(R.drawable.ico_dark_remove)));
                return;
            }
            // Reached only with pageIndex 2 or more, so a click on the last page closes the
            // dialog.
            dialog.dismiss();
        }
    }
}
