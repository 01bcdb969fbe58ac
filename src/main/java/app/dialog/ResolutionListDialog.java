/*
 * Shows a list of video sizes with a radio mark on the current one, adapts the top row to the
 * device screen, and reports the picked size to a DimensionListener along with the caller's
 * request code. The constructor measures the display, relabels or hides the top row and sets its
 * flags, then marks the current size through selectResolution. onClick maps the tapped row to a
 * size, marks it with the same method, hands its return value to the listener and closes the
 * dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import androidx.fragment.app.UiHelpers;

import app.remote.DimensionListener;

public final class ResolutionListDialog implements View.OnClickListener, DialogInterface.OnDismissListener
{
    public final ARC2 activity;
    public AlertDialog dialog = null;
    public RelativeLayout layout1440p = null;
    public RelativeLayout layout1080p = null;
    public RelativeLayout layout720p = null;
    public RelativeLayout layout480p = null;
    public ImageView radio1440p = null;
    public ImageView radio1080p = null;
    public ImageView radio720p = null;
    public ImageView radio480p = null;
    /**
     * Held as Object and cast back to DimensionListener on each click.
     */
    public final Object listener;
    public final int requestCode;
    /**
     * Set from the screen's short side; together they decide whether the top row stands for 1600,
     * 1440 or 1200.
     */
    public boolean is1600 = false;
    public boolean is1440 = false;

    public ResolutionListDialog(ARC2 activity, DimensionListener listener, int currentResolution, int requestCode)
    {
        super();
        int shortSide, longSide;
        View dialogView;
        LayoutInflater layoutInflater;
        AlertDialog.Builder alertBuilder;
        TextView snotTue;
        Point deviceLcdDimens;

        this.activity = activity;
        this.listener = listener;
        this.requestCode = requestCode;
        alertBuilder = new AlertDialog.Builder(activity);

        layoutInflater = (activity.getLayoutInflater());
        dialogView = layoutInflater.inflate(R.layout.resolution_list_menu, null);

        snotTue = ((TextView) (dialogView
            .findViewById(R.id.layout_resolution_list_header)));

        snotTue.setText(activity.context.getResources().getString(R.string.video_size));

        (layout1440p = ((RelativeLayout) (dialogView
          .findViewById(R.id.layout_resolution_list_1440p)))).setOnClickListener(this);
        (layout1080p = ((RelativeLayout) (dialogView
          .findViewById(R.id.layout_resolution_list_1080p)))).setOnClickListener(this);
        (layout720p = ((RelativeLayout) (dialogView
          .findViewById(R.id.layout_resolution_list_720p)))).setOnClickListener(this);
        (layout480p = ((RelativeLayout) (dialogView
          .findViewById(R.id.layout_resolution_list_480p)))).setOnClickListener(this);

        radio1440p = ((ImageView) (dialogView
            .findViewById(R.id.radioButton_resolution_list_1440p)));
        radio1080p = ((ImageView) (dialogView
            .findViewById(R.id.radioButton_resolution_list_1080p)));
        radio720p = ((ImageView) (dialogView
            .findViewById(R.id.radioButton_resolution_list_720p)));
        radio480p = ((ImageView) (dialogView
            .findViewById(R.id.radioButton_resolution_list_480p)));

        TextView radioText = ((TextView) (dialogView
          .findViewById(R.id.textView_resolution_list_1440p)));

        deviceLcdDimens = new Point();
        activity.getDisplaySize(deviceLcdDimens);


        shortSide = deviceLcdDimens.x;
        longSide = deviceLcdDimens.y;

        // The short side is the smaller of the two display dimensions, so orientation does not
        // matter: a 2560 by 1600 display gives 1600.
        if (shortSide > longSide) shortSide = longSide;

        // the top entry shows the highest resolution the screen supports
        if (shortSide >= 1600) {

          radioText.setText("1600p");

          is1600 = true;
          is1440 = true;
        }

        else if (shortSide >= 1440) {

          // Between 1440 and 1599 the top row keeps the label from the layout.
          is1440 = true;
        }

        else if (shortSide >= 1200) {

          radioText.setText("1200p");
        }

        else {
          // Below 1200, for example on a 1080 by 2400 screen, the top row is hidden and made
          // unclickable.
          layout1440p.setVisibility(View.GONE);
          layout1440p.setOnClickListener(null);
        }

        dialog = alertBuilder.create();
        dialog.setView(dialogView, 0, 0, 0, 0);

        // The current size is marked before showing; a value not in the list marks 720.
        selectResolution(currentResolution);

        activity.showDialog(dialog);
        dialog
          .setOnDismissListener(this);
        dialog
	      .setCancelable(true);
        dialog
          .setCanceledOnTouchOutside(true);
        UiHelpers.showWithBackground(0, dialog.getWindow(), dialog);
    }

    /**
     * Hides every radio mark, shows the one for the given size and returns the size that is now
     * marked. 1600, 1440 and 1200 all mark the top row; any other value falls back to 720, so
     * selectResolution(900) marks the 720 row and returns 720.
     */
    public final int selectResolution(int resolution)
    {

      radio1440p.setVisibility(View.GONE);
      radio1080p.setVisibility(View.GONE);
      radio720p.setVisibility(View.GONE);
      radio480p.setVisibility(View.GONE);

      switch(resolution)
      {
      case 1600: case 1440: {
        radio1440p.setVisibility(View.VISIBLE);
        return resolution;
      }

      case 1080: {
        radio1080p.setVisibility(View.VISIBLE);
        return resolution;
      }

      case 1200: {
        radio1440p.setVisibility(View.VISIBLE);
        return resolution;
      }

      case 720: {
        radio720p.setVisibility(View.VISIBLE);
        return resolution;
      }

      case 480: {
        radio480p.setVisibility(View.VISIBLE);
        return resolution;
      }
      }

      radio720p.setVisibility(View.VISIBLE);
      return 720;
    }

    public final void onDismiss(DialogInterface dialog)
    {
        activity.removeDialog(this.dialog);
    }

    public final void onClick(View view)
    {
        // The top row reports 1600 if is1600, else 1440 if is1440, else 1200; the chain below
        // matches none of its ids, so the dialog then just closes.
        if (view.getId() == layout1440p.getId()) {
            ((DimensionListener) listener).onSizeChanged(
              requestCode,
              selectResolution(
              ((
                  is1600
              ) ?
               1600 :
               ((
                  is1440
              ) ?
               1440 :
               1200))));
        }

        // Each fixed row reports its own size; the value sent is selectResolution's return, which
        // equals the argument for these.
        if (view.getId() == layout1080p.getId()) {
            ((DimensionListener) listener).onSizeChanged(requestCode, selectResolution(1080));
        }
        else if (view.getId() == layout720p.getId()) {
            ((DimensionListener) listener).onSizeChanged(requestCode, selectResolution(720));
        }
        else if (view.getId() == layout480p.getId()) {
            ((DimensionListener) listener).onSizeChanged(requestCode, selectResolution(480));
        }

        // Every click closes the dialog, including taps that matched no row.
        dialog.dismiss();
    }
}
