/*
 * Shows a full-screen tutorial pager inside the screen container and toggles it with hide and
 * release. build inflates the layout, fills a TutorialPagerAdapter with three page keys, wires the
 * close, left and right buttons, and then restores the earlier visibility. release rebuilds the
 * page, returns to the first page and shows it on top.
 */
package app.layouteditor;

import android.database.DataSetObservable;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.rennezo.alrevel.R;

import java.util.ArrayList;

import app.remote.KeyMapper;
import app.alrevel.support.MultiTypeHolder;

public final class TutorialPage extends Screen implements View.OnClickListener
{
    public View tutorialView;
    public ViewPager pager;

    @Override
    public ScreenType getType()
    {
        return ScreenType.TUTORIAL;
    }

    @Override
    public void hide()
    {
        tutorialView.setVisibility(View.GONE);
        visible = false;
        super.hide();
    }

    @Override
    public void build()
    {
        // Visibility is captured first because hide() below clears it.
        final boolean pageVisible = visible;

        // On the first build there is no old view to remove.
        if(tutorialView != null && app != null && container != null)
        {
            hide();
            container.removeView(tutorialView);
        }

        tutorialView = KeyMapper.inflateLayout(app, R.layout.screen_tutorial);
        container.addView(tutorialView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        pager = (ViewPager) tutorialView.findViewById(R.id.tutorial_pager);

        TutorialPagerAdapter adapter = new TutorialPagerAdapter();
        new DataSetObservable();
        adapter.app = app;
        ArrayList pages = new ArrayList<String>();
        adapter.pages = pages;

        pages.add("page1");
        pages.add("page3");
        pages.add("page_last");

        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new MultiTypeHolder(0x15, this, this));
        tutorialView.findViewById(R.id.imageView_tutorial_close_page).setOnClickListener(this);
        tutorialView.findViewById(R.id.imageView_tutorial_left_page).setOnClickListener(this);
        tutorialView.findViewById(R.id.imageView_tutorial_right_page).setOnClickListener(this);

        // If the page was visible, release() runs build() again with visible now false, so the
        // recursion ends after one extra rebuild.
        if(pageVisible)
        {
            release();
        }else{
            hide();
        }
    }

    @Override
    public void release()
    {
        // This resets the old pager. build() then replaces it with a fresh pager, which also
        // starts at page 0.
        pager.setCurrentItem(0);

        boolean isTablet = app.isTablet;

        build();
        // After build(), whose hide() shows the menu controller again.
        super.release();

        tutorialView.setVisibility(View.VISIBLE);
        visible = true;
        tutorialView.bringToFront();
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.imageView_tutorial_close_page)
        {
            hide();
        }
        else if(view.getId() == R.id.imageView_tutorial_left_page)
        {
            // ViewPager clamps out-of-range items, so left on the first page and right on the last
            // page do nothing.
            pager.setCurrentItem(pager.getCurrentItem()-1);
        }
        else if(view.getId() == R.id.imageView_tutorial_right_page)
        {
            pager.setCurrentItem(pager.getCurrentItem()+1);
        }
    }
}
