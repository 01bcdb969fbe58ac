/*
 * Shows the licence text, taken from a string resource, on a full-size page with a back button.
 * build() swaps in the app's prepared layout and keeps the earlier visibility. release() shows the
 * page on top and makes the text scroll, and the back button only hides it.
 */
package app.layouteditor;

import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennezo.alrevel.R;

public final class EulaScreen extends Screen implements View.OnClickListener {
			
	// Interface components
	public View root;
	public ImageView backButton;
	public TextView eulaText;
	
	@Override
	public final ScreenType getType() {
		return ScreenType.EULA;
	}

    @Override
    public final void build() {
    	
    	// Read before hide() below sets visible to false, so a page that was showing is shown
    	// again after the rebuild.
    	boolean wasVisible = this.visible;
        if(this.root != null && app != null && container != null) {
    	 	this.hide();
            container.removeView(this.root);
    	}
        
        this.root = this.app.eulaLayout;
        container.addView(this.root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        
    	this.backButton = (ImageView)root.findViewById(R.id.imageView_menu_header_back);
        this.backButton.setOnClickListener(this);
        
        TextView title = (TextView)root.findViewById(R.id.textView_menu_header_title);
        title.setText("");
        
        this.eulaText = (TextView)root.findViewById(R.id.textView_eula);
        // The resource is parsed as HTML, so its markup becomes styled text rather than literal
        // tags.
        this.eulaText.setText(Html.fromHtml(this.app.context.getResources().getString(R.string.eula)));

        if(wasVisible) 
        	this.release();
        else
        	this.hide();
    }

    @Override
    public final void hide() {
    	root.setVisibility(View.GONE);
        visible = false;
    }

    @Override
    public final void release() {
    	super.release();
		
		this.root.setVisibility(View.VISIBLE);
		this.visible = true;
		
		// Raises the page above its siblings in the container so it covers whatever page is
		// showing.
		this.root.bringToFront();
		
		this.backButton.setEnabled(true);
		this.eulaText.setEnabled(true);
		// A new scrolling method is set on each release(), so long text can be scrolled inside the
		// TextView.
		this.eulaText.setMovementMethod(new ScrollingMovementMethod());
    }
    
    @Override
    public final void onClick(View view) {
        if(view.getId() == this.backButton.getId()) {
    		hide();
    	}
    }
}
