/*
 * Drives the create-account page. build() attaches the app's prepared layout and wires the
 * listeners, release() shows and resets the page, and onClick() checks the input and runs the
 * request. A valid submit starts a CreateAccountTask, a second thread joins it, and the outcome is
 * handled by posting to the view. The state bits are set just before release() so that a retry
 * keeps what was typed, and release() clears them again. On success the credentials are written to
 * settings, the login page's fields are refilled, and PageManager.pausePage(ScreenType.LOGIN) is
 * called.
 */
package app.layouteditor;

import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import app.dialog.AccountInfoDialog;
import app.remote.AppHolder;

import com.rennezo.alrevel.R;

public final class CreateAccountScreen extends Screen implements View.OnClickListener {

    // Interface components
    public ImageView backButton;
    /**
     * Checked against the e-mail pattern on submit, and read again by CreateAccountTask on its own
     * thread.
     */
    public TextView loginNameField;
    public TextView passwordField;
    public TextView confirmPasswordField;
    /**
     * Its checked state is what enables createButton, and release() unchecks it.
     */
    public CheckBox termsCheckBox;
    public TextView termsLink;
    public Button createButton;

    // Variables
    // Bit 1 keeps the login name, bit 2 keeps the passwords on the next release()
    public int state;

    @Override
    public final ScreenType getType() {
        return ScreenType.CREATE_ACCOUNT;
    }

    @Override
    public final void hide() {
        this.view.setVisibility(View.GONE);
        this.visible = false;
    }
	
	@Override
	public final void build() {
		
		// Captured before hide() below resets visible, so rebuilding a page that is showing leaves
		// it showing.
		boolean wasVisible = this.visible;
        // On the first build view is still null, so there is nothing to detach.
        if(view != null && app != null && container != null) {
            this.hide();
            container.removeView(this.view);
	    }
        
        this.view = this.app.createAccountLayout;
        container.addView(this.view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        
		this.backButton = (ImageView)this.view.findViewById(R.id.imageView_menu_header_back);
		this.backButton.setOnClickListener(this);

		LinearLayout headerLayout = (LinearLayout)this.view.findViewById(R.id.layout_menu_header);
		headerLayout.setOnClickListener(null);

		TextView titleText = (TextView)this.view.findViewById(R.id.textView_menu_header_title);
		UiHelpers.setText(this.app.context, R.string.menu_create_account_title, titleText);
		
		this.createButton = (Button)this.view.findViewById(R.id.button_create_account);
		
		this.loginNameField = (TextView)this.view.findViewById(R.id.editText_create_account_login_name);
		this.passwordField = (TextView)this.view.findViewById(R.id.editText_create_account_password);
		this.confirmPasswordField = (TextView)this.view.findViewById(R.id.editText_create_account_confirm_password);
			
		this.termsCheckBox = (CheckBox)this.view.findViewById(R.id.checkBox_create_account_terms_agreement);
		this.termsCheckBox.setOnClickListener(this);
		
		this.termsLink = (TextView)this.view.findViewById(R.id.textView_create_account_terms_agreement);
		this.termsLink.setOnClickListener(this);
		
		this.createButton.setOnClickListener(this);
		
		// With no keep bits set, the release() or later release() that follows clears all three
		// fields.
		this.state = 0;
		
		if(wasVisible) this.release();
        else this.hide();
	}

    @Override
    public final void release() {
    	super.release();
		
		this.view.setVisibility(View.VISIBLE);
		this.visible = true;
		
		this.backButton.setEnabled(true);
		// Unchecking here together with disabling createButton below keeps the rule that the
		// button is enabled only while the terms are checked.
		this.termsCheckBox.setChecked(false);
		
		this.visible = true;
			
		// Example: with state 3, (3 & 1) != 0 and (3 & 2) != 0, so every field keeps its text.
		// With state 1 only the name survives.
		if((this.state & 1) == 0) this.loginNameField.setText("");

		if((this.state & 2) == 0) {
			this.passwordField.setText("");
			this.confirmPasswordField.setText("");
		}
		
		this.createButton.requestFocus();
		
		this.view.setVisibility(View.VISIBLE);
		this.createButton.setEnabled(false);
		this.loginNameField.setEnabled(true);
		this.passwordField.setEnabled(true);
		this.confirmPasswordField.setEnabled(true);
		this.termsCheckBox.setEnabled(true);
		this.termsLink.setEnabled(true);
		
		// Keep bits apply to one release() only, so any later release() starts blank unless a
		// caller sets them again.
		this.state = 0;
	}

    @Override
    public final void onClick(View view) {

    	if(view.getId() == this.termsCheckBox.getId()) {
    		// Unchecking the box disables the button again.
    		this.createButton.setEnabled(this.termsCheckBox.isChecked());
    	}
    	
        if(view.getId() == this.backButton.getId()) {
	        this.hide();
	        PageManager.pausePage(ScreenType.LOGIN);
        }

    	if(view.getId() == this.createButton.getId()) {
    		
    		// Sets keep-name only, so an invalid submit re-shows the page with the name kept and
    		// the passwords cleared.
    		this.state = 1;
    		boolean inputValid = false;
    		if(!Patterns.EMAIL_ADDRESS.matcher(this.loginNameField.getText()).matches())
    			new AccountInfoDialog(app, this.app.context.getResources().getString(R.string.menu_create_account_incorrect_format));
    		else
    			if(passwordField.getText().length() < 6) 
    				new AccountInfoDialog(app, this.app.context.getResources().getString(R.string.menu_create_account_short_password));
    			else 
    				if(!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) 
    					new AccountInfoDialog(app, this.app.context.getResources().getString(R.string.menu_create_account_password_match));
    				else
    					inputValid = true;
    			
    		// Re-enables the fields and clears the passwords, but it also unchecks the terms, so
    		// the button stays off until the box is ticked again.
    		if(!inputValid) 
    			this.release();
	
    		if(inputValid) {
	    		// The screen waits off the UI thread; its input stays locked until release().
	    		this.createButton.setEnabled(false);
	    		this.loginNameField.setEnabled(false);
	    		this.passwordField.setEnabled(false);
	    		this.confirmPasswordField.setEnabled(false);
	    		CreateAccountTask createAccountTask = new CreateAccountTask(this);
	    		createAccountTask.start();
	    		// join() waits on this extra thread rather than the UI thread. If it is
	    		// interrupted, nothing is posted and the fields stay disabled.
	    		new Thread(() -> {
	    		try{createAccountTask.join();} catch(InterruptedException iex) {iex.printStackTrace(); return;}
	    		// The result is read and the widgets are changed inside the post, on the view's
	    		// thread.
	    		this.view.post(() -> {
    			// 0 means created, -2 shows the format message, -3 shows the exists message, and
    			// any other value, including the task's default of -1, shows the general failure.
    			switch(createAccountTask.result){
    			case 0: // all went OK
    				new AccountInfoDialog(app, this.app.context.getResources().getString(R.string.menu_create_account_ok));
    		        // Settings slots 14 and 15 are the ones the login page's fields are refilled
    		        // from just below.
    		        AppHolder.settings.setString(this.loginNameField.getText().toString(), 14);
    		        AppHolder.settings.setString(this.passwordField.getText().toString(), 15);
    		        
    		        if(PageManager.findPage(ScreenType.LOGIN) != null) {
	    		        LoginScreen loginScreen = (LoginScreen)PageManager.findPage(ScreenType.LOGIN);
	    		        // The refill is skipped when the login page's name field is still null.
	    		        if(loginScreen.usernameField != null) {
		    		        loginScreen.usernameField.setText(AppHolder.settings.getString(14));
		    		        loginScreen.passwordField.setText(AppHolder.settings.getString(15));
    		        	}
    		        }
    		        
	    			this.hide();
			     	PageManager.pausePage(ScreenType.LOGIN);
					return;
	    		case -2:
	    			new AccountInfoDialog(app, this.app.context.getResources().getString(R.string.menu_create_account_incorrect_format));
	    			// Both keep bits are set, so the user can retry without retyping anything.
	    			this.state = 3;
					this.release();
	    			return;
	    		case -3:
	    			new AccountInfoDialog(app, this.app.context.getResources().getString(R.string.menu_create_account_user_exists));
	    			this.state = 3;					
					this.release();
	    			return;
	    		default:
	    			new AccountInfoDialog(app, this.app.context.getResources().getString(R.string.menu_create_account_fail));
	    			this.state = 3;					
					this.release();
	    			return;
	    		}		
	    		});
	    		}).start();
			}
    	}
        
    	// Opens the terms page in the app's web browser page.
    	if(view.getId() == this.termsLink.getId()) {
			WebBrowserScreen webBrowser = (WebBrowserScreen)PageManager.findPage(ScreenType.WEB_BROWSER);
			webBrowser.openUrl("https://www.vendor.example/terms-of-use?app=android");
    	}
    	
    	
       return;
    }
}
