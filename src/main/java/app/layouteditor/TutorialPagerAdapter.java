package app.layouteditor;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.rennezo.alrevel.ARC2;

import app.remote.KeyMapper;

import java.util.ArrayList;

/**
 * TutorialPage.build sets both fields before handing this adapter to the pager. Each entry of
 * pages is a page key; its view is the layout named "tutorial_" + key.
 */
public final class TutorialPagerAdapter extends PagerAdapter {
    public ArrayList pages;
    public ARC2 app;

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String key = (String) pages.get(position);
        int layoutId = app.getResources().getIdentifier("tutorial_" + key, "layout", app.getPackageName());
        View page = KeyMapper.inflateLayout(app, layoutId);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
