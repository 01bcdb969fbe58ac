/*
 * Lists the user's favourite games and applications, switching between them with two toggles that
 * exclude each other. loadFavorites() splits the map in app.favoritesData.first into gamesList and
 * appsList by each PhotoItem's type, then queues TaskRunner(21, this) on the UI thread.
 * updateList() puts the chosen list into the ListView, or shows an empty panel with a help link.
 * Tapping an entry sends its path in a StringMessage on a background thread, hides the page and
 * shows a running status.
 */
package app.layouteditor;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.UiHelpers;

import app.dialog.MultiListAdapter;
import app.dialog.TaskRunner;
import app.relay.PhotoItem;
import app.relay.StringMessage;
import app.remote.KeyMapper;

import com.rennezo.alrevel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class FavoritesScreen extends Screen implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
			
	// Interface components
	public ImageView backButton;
	public ToggleButton gamesToggle;
	public ToggleButton appsToggle;
	public TextView helpLink;
	public ListView listView;
	
	// Variables
    public String helpUrl;	
	/**
	 * Refilled in place by loadFavorites(). updateList() passes these same list objects to each
	 * new adapter.
	 */
	public ArrayList appsList = new ArrayList();
	public ArrayList gamesList = new ArrayList();
   	
    @Override
    public final ScreenType getType() {
        return ScreenType.FAVORITES;
    }
	
	@Override
	public final void build() {
	
		// Read before hide() clears it, so a rebuild of a page that was showing shows it again.
		boolean wasVisible = this.visible;
        if(view != null && app != null && container != null) {
    	 	this.hide();
    	 	container.removeView(this.view);
    	}
        
        this.view = app.favoritesLayout;
        container.addView(this.view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        
        this.backButton = (ImageView)view.findViewById(R.id.imageView_menu_header_back);

    	TextView titleText = (TextView)view.findViewById(R.id.textView_menu_header_title);
    	UiHelpers.setText(this.app.context, R.string.menu_favourites_title, titleText);		
		
        this.listView = (ListView)view.findViewById(R.id.listView_favourite_screen);
        this.gamesToggle  = (ToggleButton)view.findViewById(R.id.btn_favscreen_games);
        this.appsToggle  = (ToggleButton)view.findViewById(R.id.btn_favscreen_apps);
        
    	// Only the toggle is set here; the list contents arrive later through updateList().
    	this.gamesToggle.setChecked(true);

		this.app.context.getResources().getString(R.string.applications);
		this.app.context.getResources().getString(R.string.games);
        
        this.gamesToggle.setOnClickListener(this);
        this.appsToggle.setOnClickListener(this);
		this.backButton.setOnClickListener(this);

        if (wasVisible) 
			this.release();
		else 
			this.hide();			
	}
    
    @Override
    public final void hide() {
    	// Runs the base hide() first, then hides this page's own view.
    	super.hide();
    	view.setVisibility(View.GONE);
        visible = false;
    }

    @Override
    public final void release() {
    	super.release();
    	// Runs before the view is made visible, so the lists are rebuilt from app data on every
    	// release().
    	this.loadFavorites();
		this.view.setVisibility(View.VISIBLE);
		this.visible = true;
		
		this.backButton.setEnabled(true);
		this.gamesToggle.setEnabled(true);
		this.appsToggle.setEnabled(true);
		this.listView.setEnabled(true);	
	    this.view.bringToFront();
		this.listView.setOnItemClickListener(this);
    }
    
    public final void loadFavorites() {

    	ArrayList thisGamesList = this.gamesList;
    	ArrayList thisAppsList = this.appsList;
    	
    	// With no data, both lists keep their previous contents rather than being cleared.
    	if(this.app != null && this.app.favoritesData != null && this.app.favoritesData.first != null) {
    		HashMap favoritesList = (HashMap)this.app.favoritesData.first;
    		thisAppsList.clear();
    		thisGamesList.clear();
    		for (final Object entrySetR : favoritesList.entrySet()) {
    			Map.Entry entry = (Map.Entry)entrySetR;
    			PhotoItem photoItem = (PhotoItem)entry.getValue();
    			
    			// Type 1 goes to games and type 0 to applications. Any other type, such as 2, ends
    			// up in neither list.
    			if(photoItem.type == 1) 
    				thisGamesList.add(photoItem);
    			else
	    			if(photoItem.type == 0) 
	        			thisAppsList.add(photoItem);
    			
    		}
    	}
    	this.app.runOnUiThread(new TaskRunner(21, this));
    }
    
    public final void updateList(int type) {
        
    	// Both the adapter swap and the helpUrl change are made under the same lock. Any type
    	// other than 1 shows the applications list.
    	if(type == 1) {
			synchronized (this) {
				this.listView.setAdapter(new MultiListAdapter(this.app, this.gamesList));
				this.helpUrl = "https://www.vendor.example/tutorials/favorite-games";
			}
		} else {
			synchronized (this) {
				this.listView.setAdapter(new MultiListAdapter(this.app, this.appsList));
				this.helpUrl = "https://www.vendor.example/tutorials/favorite-applications";
			}
		}
        
		boolean favs = false;
		// Only 0 and 1 count here. Example: type 2 gets the applications adapter, but favs stays
		// false, so the empty panel shows with the no-games text.
		if(type == 0 && this.appsList.size() > 0 || type == 1 && this.gamesList.size() > 0) favs = true;
		
		if(!favs) {
            this.view.findViewById(R.id.layout_favourite_screen_no_favourite).setVisibility(View.VISIBLE);
        	this.view.findViewById(R.id.listView_favourite_screen).setVisibility(View.GONE);
        	TextView alertText =(TextView)this.view.findViewById(R.id.textView_favourite_no_favourites);
 			if(type == 0)
 				UiHelpers.setText(this.app.context, R.string.no_applications_available, alertText);
 			else
 				UiHelpers.setText(this.app.context, R.string.no_games_available, alertText);
			      
 			// helpLink is looked up and given its listener only on this empty-list path.
 			this.helpLink = (TextView)this.view.findViewById(R.id.textView_favourite_online_help);
 			UiHelpers.setText(this.app.context, R.string.online_help, helpLink);
 			
 			this.helpLink.setOnClickListener(this);
 			this.helpLink.setEnabled(true);
         } else {
            this.view.findViewById(R.id.layout_favourite_screen_no_favourite).setVisibility(View.GONE);
        	this.view.findViewById(R.id.listView_favourite_screen).setVisibility(View.VISIBLE);
         }
		 
		// The list is re-enabled only while the page is showing, which undoes the disable made in
		// onItemClick().
		if(this.visible) this.listView.setEnabled(true);
    }
	
    @Override
    public final void onClick(View view) {
    	if(view.getId() == this.backButton.getId()) {
    		hide();
    		// Besides hiding this page, the back button asks the app to show its menu.
    		this.app.showMenu(true);
    		return;
    	}
    	
    	// Each toggle forces both checked states, so exactly one stays on even when the one
    	// already on is tapped.
    	if(view.getId() == this.gamesToggle.getId()) {
    		this.gamesToggle.setChecked(true);
    		this.appsToggle.setChecked(false);
	        this.updateList(1);
    		return;
    	}
    		
    	if(view.getId() == this.appsToggle.getId()) {
    		this.gamesToggle.setChecked(false);
    		this.appsToggle.setChecked(true);
	        this.updateList(0);
    		return;
    	}

    	if(view.getId() == this.helpLink.getId()) {
    		WebBrowserScreen webBrowser = (WebBrowserScreen)PageManager.findPage(ScreenType.WEB_BROWSER);
			webBrowser.openUrl(this.helpUrl);
    	}
    }

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// The path of the tapped item is what gets sent, and its base name is what the status line
		// shows.
		PhotoItem photoItem = (PhotoItem)parent.getItemAtPosition(position);
		String appName = ((PhotoItem)photoItem).path;

		StringMessage strMsg = new StringMessage();
		strMsg.type = 12; strMsg.text = appName;		

		// Disabled so that further taps are ignored until release() or updateList() enables the
		// list again.
		this.listView.setEnabled(false);

        TaskRunner runApp = new TaskRunner(22, strMsg);  		

        // The message is handed to TaskRunner(22, ...) on a new thread, and the UI thread does not
        // wait for it.
        new Thread(runApp).start();   
		
		if (this.visible) 
			hide();
		
		this.app.launchingApp = true;
		this.app.showStatus(this.app.context.getResources().getString(R.string.running) + " " + KeyMapper.fileBaseName(photoItem.path));
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Position 0 maps to applications and any other position to games.
		if (position == 0) this.updateList(0);
		else this.updateList(1);
	}

	@Override
	public final void onNothingSelected(AdapterView parent) { /* NOP */ }	
}
