/*
 * One class serves two pages, chosen by mode. In mode 0 it is the empty page, and build, release
 * and hide do nothing. Any other mode is the init page, which shows the splash layout.
 * getInstance() lazily makes one shared mode-0 object. In the splash mode, release() rebuilds and
 * shows the layout, and hide() hides it and then calls app.onSplashHidden().
 */
package app.layouteditor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.Calendar;

public final class SplashScreen extends Screen {

	/**
	 * Holds only the mode-0 object made by getInstance(). Objects built directly with another mode
	 * are not stored here.
	 */
	public static SplashScreen instance;
	
	/**
	 * 0 selects the empty page and any other value the init page, as getType() shows.
	 */
	public final int mode;
	
	// Constructor
	public SplashScreen(int mode){this.mode = mode;}

	/** The shared instance (mode 0, the empty page), made on first use. */
	public static synchronized SplashScreen getInstance() {
		// Creating the object inside the synchronized method means concurrent first calls still
		// share one object.
		if (instance == null) {
			instance = new SplashScreen(0);
		}
		return instance;
	}

	@Override
	public final ScreenType getType() {
		switch(mode){
		case 0:
			return ScreenType.EMPTY;
		default:
			return ScreenType.INIT;
		}
	}
	
	@Override
    public void attach(ARC2 app, ViewGroup container) {
		switch(mode){
		// Mode 1 stores the app and container itself and skips super.attach(). Every other mode,
		// including 0, goes through the base class.
		case 1:
	        this.app = app;
	        this.container = container;
	        this.visible = false;
	    	break;
		default:
			super.attach(app, container);
			break;
		}

    }

	@Override
	public final void build() {
		switch(mode){
		case 0:
			break;
		default:
		    this.view = this.app.splashLayout;
		    // Adding is skipped when the layout already has a parent, because release() calls
		    // build() each time and a view with a parent cannot be added again.
		    if (this.view.getParent() == null) container.addView(this.view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			ImageView splashImage = (ImageView)this.view.findViewById(R.id.imageView_init_splash_image);
			
			Calendar calendarInstance = Calendar.getInstance();
			int year = calendarInstance.get(Calendar.YEAR);

			((TextView)this.view.findViewById(R.id.tv_copyright)).setText("Copyright © 2010-"+year+" Example Vendor Ltd."); 
		    break;
		}
	}

	private final void placeholderOne() {}
	private final void placeholderTwo() {}
	private final void placeholderThree() {}
	
	@Override
    public final void release() {
		switch(mode){
		case 0:
			break;
		default:
	        this.build();
		    this.view.setVisibility(View.VISIBLE);
		    this.visible = true;
		    break;
		}

    }

	@Override
    public final void hide() {
		switch(mode){
		case 0:
			break;
		default:
		    if(this.view != null) this.view.setVisibility(View.GONE);
		    this.visible = false;
		    // Called after visible is cleared on every non-empty hide(), even when view is null.
		    app.onSplashHidden();    	
		    break;
		}

    }
}
