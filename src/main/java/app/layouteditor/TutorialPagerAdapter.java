package app.layouteditor;

import com.rennezo.alrevel.ARC2;

import java.util.ArrayList;

/**
 * TutorialPage.build sets both fields before handing this adapter to the pager.
 */
public final class TutorialPagerAdapter extends pager.BasePagerAdapter {
    public ArrayList pages;
    public ARC2 app;
}
