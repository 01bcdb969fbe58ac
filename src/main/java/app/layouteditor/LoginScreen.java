/*
 * Runs the login screen. build() attaches the layout chosen by app.layoutMode, caches its views
 * and sends their clicks to onClick; release() shows it filled from PrefsStore keys 13, 14 and 15,
 * which this code uses for the remember flag, username and password. With a remembered password or
 * app.skipLogin, release() shows the mini layout and clicks login itself, unless autoLoginPending
 * is set, as build() does around its own release() call. onClick locks the inputs, saves the
 * trimmed entries and starts TaskRunner on a new thread, while the other views open web pages or
 * PageManager pages.
 */
package app.layouteditor;

import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.UiHelpers;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import app.remote.AppHolder;
import app.remote.PrefsStore;

import app.dialog.LayoutRefresher;
import app.dialog.TaskRunner;

public final class LoginScreen extends Screen implements View.OnClickListener {

    public Button   loginButton;
    public TextView usernameField;
    public TextView passwordField;
    public CheckBox rememberPasswordBox;
    public ImageView helpImage;

    public TextView createAccountView;
    public TextView forgotPasswordView;
    public TextView eulaView;

    public View mainLayout;              // R.id.LoginLayoutMain
    public View miniLayout;              // R.id.LoginLayoutMini

    public boolean autoLoginPending; // while set, release() does not auto-login
    public boolean relayoutPending;  // when set, release() rebuilds the view first
    public ARC2 listener;            // told about the login button (onLogin)

    @Override
    public final ScreenType getType() {
        return ScreenType.LOGIN;
    }

    /**
     * Only hides the view and clears visible; the view stays in the container until build()
     * removes it.
     */
    @Override
    public final void hide() {
        view.setVisibility(View.GONE);
        visible = false;
    }

    /**
     * Rebuilds from scratch each time, so every cached view field is replaced and the new screen
     * keeps the old visibility.
     */
    @Override
    public final void build() {
        // hide() clears the visible flag, so remember it before tearing down.
        boolean wasVisible = visible;

        // Tear down any previous login layout before rebuilding.
        if (view != null && app != null && container != null) {
            hide();
            container.removeView(view);
        }

        if (app != null) {
            app.applyLanguage(PrefsStore.defaultLanguage);
        }

        // Pick the login layout for the current layout mode and attach it to the container.
        view = (app.layoutMode == 1) ? app.wideLayout : app.narrowLayout;
        container.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        listener = app;

        // Resolve and cache the child views.
        loginButton        = view.findViewById(R.id.button_login);
        usernameField      = view.findViewById(R.id.editText_login_name);
        passwordField      = view.findViewById(R.id.editText_login_password);
        rememberPasswordBox = view.findViewById(R.id.checkBox_remember_password);
        helpImage          = view.findViewById(R.id.imageView_loginscreen_help);

        createAccountView = view.findViewById(R.id.textView_login_create_account);
        // Each link gets its localized text and this screen as listener, so onClick tells them
        // apart by view id.
        UiHelpers.setText(app.context, R.string.loginscreen_create_account,
                createAccountView);
        createAccountView.setOnClickListener(this);

        forgotPasswordView = view.findViewById(R.id.textView_login_forgot_password);
        UiHelpers.setText(app.context, R.string.dialog_loginfail_forgot_password,
                forgotPasswordView);
        forgotPasswordView.setOnClickListener(this);

        eulaView = view.findViewById(R.id.textView_login_eula);
        UiHelpers.setText(app.context, R.string.loginscreen_eula,
                eulaView);
        eulaView.setOnClickListener(this);

        loginButton.setOnClickListener(this);
        helpImage.setOnClickListener(this);
        // Raises the help image above its siblings in the drawing order so the other views do not
        // cover it.
        helpImage.bringToFront();

        if (wasVisible) {
            // Re-show the rebuilt screen without triggering auto-login.
            autoLoginPending = true;
            release();
            autoLoginPending = false;
        } else {
            hide();
        }

        // Marks the rebuild done; release() checks this flag to decide whether to call build().
        relayoutPending = false;
    }

    @Override
    public final void release() {
        PrefsStore store = AppHolder.settings;

        // Read once here and used for layout choice, password restore, checkbox state and
        // auto-login; onClick writes it from the checkbox.
        boolean rememberPassword = store.getBoolean(13);

        // Choose the main vs. mini layout. In mini mode, push the remembered username into the
        // mini label. The mini layout is shown if rememberPassword || skipLogin.
        super.release();
        mainLayout = view.findViewById(R.id.LoginLayoutMain);
        miniLayout = view.findViewById(R.id.LoginLayoutMini);

        // If either layout is missing from the current view, both keep their present visibility.
        if (mainLayout != null && miniLayout != null) {
            if (rememberPassword || app.skipLogin) {
                mainLayout.setVisibility(View.GONE);
                helpImage.setVisibility(View.GONE);
                TextView miniUser = (TextView) view.findViewById(R.id.textView_login_mini_username);
                if (miniUser != null) {
                    // The mini label shows the username last saved by onClick.
                    miniUser.setText(store.getString(14));
                }
                miniLayout.setVisibility(View.VISIBLE);
            } else {
                miniLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                helpImage.setVisibility(View.VISIBLE);
            }
        }

        // build() replaces view and every cached field, so everything below works on the rebuilt
        // layout.
        if (relayoutPending) {
            build();
        }

        // Fill in edit texts from prefs; the stored password is cleared unless it is remembered.
        usernameField.setText(store.getString(14));
        if (rememberPassword || app.skipLogin) {
            passwordField.setText(store.getString(15));
        } else {
            // A login click saves the password whatever the checkbox says; here it is blanked
            // again when it is not meant to be kept, so a later release() has nothing to restore.
            store.setString("", 15);
        }

        // Restore the remember-password checkbox state.
        rememberPasswordBox = view.findViewById(R.id.checkBox_remember_password);
        rememberPasswordBox.setChecked(rememberPassword);

        visible = true;

        // Clear focus from all fields before choosing the next one.
        usernameField.clearFocus();
        passwordField.clearFocus();
        loginButton.clearFocus();

        // Focus routing: user field -> password field -> button.
        if (passwordField.getText().length() > 0) {
            loginButton.requestFocus();
        } else if (usernameField.getText().length() > 0) {
            passwordField.requestFocus();
        } else {
            usernameField.requestFocus();
        }

        // Next-focus linkage between fields/button.
        usernameField.setNextFocusDownId(R.id.editText_login_password);
        passwordField.setNextFocusDownId(R.id.button_login);
        loginButton.setNextFocusUpId(R.id.editText_login_password);
        passwordField.setNextFocusUpId(R.id.editText_login_name);

        view.setVisibility(View.VISIBLE);

        LayoutRefresher.getInstance().refresh();

        // Auto-login shortcut: with remembered credentials (or skipLogin) and not re-shown from
        // build(), hide the soft keyboard and click login.
        if ((rememberPassword || app.skipLogin) && !autoLoginPending) {
            app.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            onClick(loginButton);
        } else {
            loginButton.setEnabled(true);
            usernameField.setEnabled(true);
            passwordField.setEnabled(true);
            rememberPasswordBox.setEnabled(true);
            createAccountView.setEnabled(true);
            forgotPasswordView.setEnabled(true);
            eulaView.setEnabled(true);
            helpImage.setEnabled(true);
            helpImage.setOnClickListener(this);
        }
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == loginButton.getId()) {
            // Lock the login UI and persist credentials.
            rememberPasswordBox.setEnabled(false);
            loginButton.setEnabled(false);
            usernameField.setEnabled(false);
            passwordField.setEnabled(false);

            PrefsStore store = AppHolder.settings;
            // Both entries are trimmed before saving, e.g. " bob " is stored as "bob"; the
            // password is saved whether or not the box is checked.
            String username = usernameField.getText().toString().trim();
            store.setString(username, 14);
            boolean remember = rememberPasswordBox.isChecked();
            store.setBoolean(13, remember);
            String password = passwordField.getText().toString().trim();
            store.setString(password, 15);

            // Flags are set before start(), so the new thread sees loginPending true and
            // loginCancelled false from its first step.
            app.loginPending   = true;
            app.loginCancelled = false;
            // TaskRunner receives code 23 and this screen and runs off the UI thread.
            Thread t = new Thread(new TaskRunner(23, this));
            t.start();
        } else {
            int vid = v.getId();
            if (vid == createAccountView.getId()) {
                // "Create account" link: open the registration page in the web browser, returning
                // to LOGIN afterwards. These languages use a language-specific page.
                hide();
                WebBrowserScreen browser =
                        (WebBrowserScreen) PageManager.findPage(ScreenType.WEB_BROWSER);
                browser.backTarget = ScreenType.LOGIN;
                // Matching uses contains(), and the whole language value becomes a path segment:
                // for "es" the path is es/register, otherwise just register.
                if (PrefsStore.defaultLanguage.contains("pl")
                        || PrefsStore.defaultLanguage.contains("tr")
                        || PrefsStore.defaultLanguage.contains("ar")
                        || PrefsStore.defaultLanguage.contains("es")) {
                    browser.openUrl("https://portal.example/"
                            + PrefsStore.defaultLanguage + "/register");
                } else {
                    browser.openUrl("https://portal.example/register");
                }
            } else if (v.getId() == forgotPasswordView.getId()) {
                hide();
                WebBrowserScreen browser =
                        (WebBrowserScreen) PageManager.findPage(ScreenType.WEB_BROWSER);
                browser.backTarget = ScreenType.LOGIN;
                // Same language rule as the account link, for the login-with-token page.
                if (PrefsStore.defaultLanguage.contains("pl")
                        || PrefsStore.defaultLanguage.contains("tr")
                        || PrefsStore.defaultLanguage.contains("ar")
                        || PrefsStore.defaultLanguage.contains("es")) {
                    browser.openUrl("https://portal.example/"
                            + PrefsStore.defaultLanguage + "/login-with-token");
                } else {
                    browser.openUrl("https://portal.example/login-with-token");
                }
            } else if (v.getId() == eulaView.getId()) {
                // Unlike the two web links, the EULA and help views do not hide this screen before
                // PageManager.pausePage().
                PageManager.pausePage(ScreenType.EULA);
            } else if (v.getId() == helpImage.getId()) {
                PageManager.pausePage(ScreenType.TUTORIAL);
            }
        }
    }
}
