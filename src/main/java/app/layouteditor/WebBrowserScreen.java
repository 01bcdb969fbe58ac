/*
 * Shows web pages in a WebView panel with a back button. build inflates a fresh layout, replacing
 * any earlier one, and keeps it hidden unless the panel was visible. openUrl shows the panel and
 * loads the page. The back button hides the panel, may close the menu and pauses the backTarget
 * page.
 */
package app.layouteditor;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennezo.alrevel.R;

import java.util.HashMap;

import app.remote.KeyMapper;

public final class WebBrowserScreen extends Screen implements View.OnClickListener {
    public ImageView backButton;
    public ScreenType backTarget;
    public boolean returnToMenu;
    public WebView webView;

    @Override
    public ScreenType getType() {
        return ScreenType.WEB_BROWSER;
    }

    @Override
    public void hide() {
        super.hide();
        this.view.setVisibility(View.GONE);
        this.visible = false;
        this.returnToMenu = false;
    }

    @Override
    public void build() {
        boolean wasVisible = this.visible;
        // Any earlier view is hidden and removed first, so only one copy sits in the container.
        if (this.view != null && this.app != null && this.container != null) {
            hide();
            this.container.removeView(this.view);
        }
        View inflateLayout = KeyMapper.inflateLayout(this.app, R.layout.web_browser_screen);
        this.view = inflateLayout;
        this.container.addView(inflateLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.backButton = (ImageView) this.view.findViewById(R.id.imageView_menu_header_back);
        ((TextView) this.view.findViewById(R.id.textView_menu_header_title)).setText("");
        this.backButton.setOnClickListener(this);
        WebView webView = (WebView) this.view.findViewById(R.id.webView);
        this.webView = webView;
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        if (wasVisible) {
            release();
        } else {
            hide();
        }
    }

    /**
     * Enables JavaScript and pinch zoom without on-screen controls. It sets a fixed user agent and
     * two extra request headers and appends the literal ?app=android to the given URL. clearView
     * blanks the previous page first.
     */
    public void openUrl(String url) {
        release();
        this.view.setVisibility(View.VISIBLE);
        this.visible = true;
        this.backButton.setEnabled(true);
        this.webView.setEnabled(true);
        WebSettings settings = this.webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString("Monflo Android Client 1.0.0b");
        this.webView.clearView();
        HashMap hashMap = new HashMap();
        hashMap.put("App-Agent", "Monflo Android Client");
        hashMap.put("App-Agent-Version", "1.0.0b");
        this.webView.loadUrl(url + "?app=android", hashMap);
        this.view.bringToFront();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == this.backButton.getId()) {
            // returnToMenu is read before hide() because hide() resets it to false.
            boolean wasReturnToMenu = this.returnToMenu;
            hide();
            if (wasReturnToMenu) {
                this.app.setMenuOpen(false);
            }
            ScreenType screenType = this.backTarget;
            if (screenType != ScreenType.EMPTY) {
                PageManager.pausePage(screenType);
            }
        }
    }
}
