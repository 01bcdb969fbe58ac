package app.remote;

import android.view.View;
import android.widget.Button;

import app.layouteditor.PageManager;
import app.layouteditor.PcListFragment;
import app.layouteditor.ScreenType;
import app.relay.ParamPacket;
import app.touch.RendererHolder;

import com.rennezo.alrevel.ARC2;
import com.rennezo.alrevel.R;

import java.util.Timer;

/**
 * Overlay of recovery buttons shown over the remote session; one shared instance is kept in the
 * static field and its views are wired in from outside.
 */
public final class ErrorOverlay implements View.OnClickListener {
    public static ErrorOverlay instance;
    public ARC2 activity;
    public Button disconnectButton;
    public Button escapeButton;
    public Button altF4Button;
    public Button altTabButton;
    public int[] keyBuffer;
    public Button lockPcButton;
    public View panelView;
    public Button tryCompatButton;
    public boolean visible;
    
    /**
     * Sends a -1 terminated key list; keys[0] == -1 sends nothing. A single key is pressed here
     * and handed to a timer, several keys go to a worker thread.
     */
    public static void sendKeys(int[] keys) {
        if(keys[0] != -1) {
            keys = keys.clone();
            if(keys[1] == -1) {
                // Only the press is sent here; the scheduled timer action receives a copy of the
                // array 30 ms later.
                RemoteSession.sharedState.setKeyState(keys[0], true);
                new Timer().schedule(new TimerAction(5, keys), 30);
                return;
            }
            // The thread receives a copy, so keyBuffer may be rewritten while it runs.
            new Thread(new androidx.activity.b(29, keys)).start();
        }
    }
    
    public final void hide() {
        this.panelView.setVisibility(View.GONE);
        this.visible = false;
    }
    
    /**
     * Shows the panel only while the session is connected, otherwise it hides it, so a stale
     * overlay never stays up after a drop.
     */
    public final void show() {
        if(RemoteSession.instance.isConnected()) {
            // A pending connect attempt from the PC list is cancelled before the overlay takes
            // over.
            PcListFragment pcList = (PcListFragment) PageManager.findPage(ScreenType.PCLIST);
            if(pcList != null) {
                pcList.cancelConnect();
            }
            this.panelView.setVisibility(View.VISIBLE);
            // Listeners are reattached and buttons re-enabled on every show, so a panel hidden
            // with disabled buttons becomes usable again.
            this.escapeButton.setOnClickListener(this);
            this.altF4Button.setOnClickListener(this);
            this.altTabButton.setOnClickListener(this);
            this.tryCompatButton.setOnClickListener(this);
            this.lockPcButton.setOnClickListener(this);
            this.disconnectButton.setOnClickListener(this);
            this.escapeButton.setEnabled(true);
            this.altF4Button.setEnabled(true);
            this.altTabButton.setEnabled(true);
            this.tryCompatButton.setEnabled(true);
            this.lockPcButton.setEnabled(true);
            this.disconnectButton.setEnabled(true);
            this.visible = true;
            return;
        }
        this.hide();
    }
    
    /**
     * Synchronized so two threads cannot create two instances; every field starts null and must be
     * assigned before show() or onClick() runs.
     */
    public static synchronized ErrorOverlay getInstance() {
        if(ErrorOverlay.instance == null) {
            ErrorOverlay.instance = new ErrorOverlay();
            ErrorOverlay.instance.panelView = null;
            ErrorOverlay.instance.activity = null;
            ErrorOverlay.instance.escapeButton = null;
            ErrorOverlay.instance.altF4Button = null;
            ErrorOverlay.instance.altTabButton = null;
            ErrorOverlay.instance.lockPcButton = null;
            ErrorOverlay.instance.disconnectButton = null;
            ErrorOverlay.instance.tryCompatButton = null;
            ErrorOverlay.instance.keyBuffer = null;
            ErrorOverlay.instance.visible = false;
        }
        
        return ErrorOverlay.instance;
    }
    
    @Override
    public final void onClick(View view) {
        // keyBuffer must be allocated with room for at least three entries before any key button
        // is pressed.
        if(view.getId() == R.id.button_video_error_escape) {
            this.keyBuffer[0] = 27;
            this.keyBuffer[1] = (-1);
            ErrorOverlay.sendKeys(this.keyBuffer);
            // Every key button also calls resetCounter on the renderer after sending.
            RendererHolder.renderer.resetCounter();
            return;
        }
        if(view.getId() == R.id.button_video_error_alt_f4) {
            this.keyBuffer[0] = 164;
            this.keyBuffer[1] = 115;
            this.keyBuffer[2] = (-1);
            ErrorOverlay.sendKeys(this.keyBuffer);
            RendererHolder.renderer.resetCounter();
            return;
        }
        if(view.getId() == R.id.button_video_error_alt_tab) {
            this.keyBuffer[0] = 164;
            this.keyBuffer[1] = 9;
            this.keyBuffer[2] = (-1);
            ErrorOverlay.sendKeys(this.keyBuffer);
            RendererHolder.renderer.resetCounter();
            return;
        }
        if(view.getId() == R.id.button_video_error_lock_pc) {
            // Lock PC goes out as a command packet, not as keystrokes, and leaves the overlay
            // visible.
            ParamPacket packet = new ParamPacket(((byte)0));
            RemoteSession.instance.sendCommand(packet);
            return;
        }
        if(view.getId() == R.id.button_video_error_disconnect) {
            this.hide();
            this.activity.leaveSession();
            return;
        }
        if(view.getId() == R.id.button_video_error_try_compat_mode) {
            // The overlay is hidden first; compat mode and a new stream configuration are applied
            // only if the session is still connected.
            this.hide();
            RemoteSession session = RemoteSession.instance;
            if(session.isConnected()) {
                this.activity.tryCompatMode = true;
                session.configureStream();
            }
        }
    }
}
