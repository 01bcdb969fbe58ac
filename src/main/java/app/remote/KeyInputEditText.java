package app.remote;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.relay.DataPacket;

import com.rennezo.alrevel.ARC2;

import java.nio.charset.StandardCharsets;

/**
 * Hidden text field that turns soft and hardware keyboard input into remote key events or text
 * packets.
 */
public final class KeyInputEditText extends EditText implements View.OnKeyListener {
    public String lastText;
    public byte[] keyBytes;
    public DataPacket keyMessage;
    public ARC2 activity;

    public KeyInputEditText(Context context) {
        super(context);
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        EditableInputConnection connection = new EditableInputConnection(this, this);
        // An input type of 0 asks the input method for no text features such as suggestions.
        info.inputType = 0;
        this.setSingleLine(false);
        return connection;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Volume up and down (24, 25) are never consumed, so the system still handles them.
        if(keyCode != 24 && keyCode != 25) {
            boolean fromHardware = false;
            int action = event.getAction();
            InputDevice device = event.getDevice();
            // A named non-virtual device counts as hardware, except events with device id -1 or
            // multi-character actions.
            if(device != null && !device.getName().equals("Virtual")) {
                fromHardware = true;
            }
            
            if(event.getDeviceId() == -1) {
                fromHardware = false;
            }
            
            if(action != 2) {
                // Keyboard-class sources whose character needs more than one UTF-8 byte are sent
                // as text, not as key codes.
                if((event.getSource() & 257) == 257 && ((char)event.getUnicodeChar()) != 0 && Character.toString(((char)event.getUnicodeChar())).getBytes(StandardCharsets.UTF_8).length > 1) {
                    fromHardware = false;
                }
            }
            else {
                fromHardware = false;
            }
            
            if(fromHardware) {
                if(action == 0) {
                    // Hardware delete (67) becomes key code 8, and its key-up is swallowed so no
                    // release is sent.
                    if(keyCode == 67) {
                        RemoteSession.instance.sendKey(8);
                        return true;
                    }
                    this.activity.onKeyDown(keyCode, event);
                    return true;
                }
                if(action == 1 && keyCode != 67) {
                    this.activity.onKeyUp(keyCode, event);
                    return true;
                }
                return true;
            }
            
            if(action == 2) {
                String characters = event.getCharacters();
                if(characters != null) {
                    if(!characters.equals(this.lastText)) {
                        // Text equal to lastText is not sent again.
                        this.keyMessage.payload = characters.getBytes();
                        this.keyMessage.tag = ((byte)0);
                        // The tag holds the byte length capped at 127; the payload itself is not
                        // truncated.
                        if(characters.getBytes().length > 0x7F) {
                            this.keyMessage.tag = 127;
                        }
                        else {
                            this.keyMessage.tag = ((byte)characters.getBytes().length);
                        }
                        
                        RemoteSession.instance.sendCommand(this.keyMessage);
                    }
                }
            }
            
            if(action == 0) {
                // Back (4) and Tab (61) are left unhandled on key down.
                if(keyCode != 4 && keyCode != 61) {
                    if(keyCode != 66) {
                        if(keyCode != 67) {
                            if(((char)event.getUnicodeChar()) != 0) {
                                // Only the first two UTF-8 bytes are copied, so a three-byte
                                // character is sent with a length of 3 while only two bytes were
                                // updated.
                                byte[] bytes = Character.toString(((char)event.getUnicodeChar())).getBytes(StandardCharsets.UTF_8);
                                if(bytes.length > 0) {
                                    this.keyBytes[0] = bytes[0];
                                }
                                
                                if(bytes.length > 1) {
                                    this.keyBytes[1] = bytes[1];
                                }
                                
                                if(bytes.length > 0) {
                                    this.keyMessage.payload = this.keyBytes;
                                    this.keyMessage.tag = ((byte)bytes.length);
                                    RemoteSession.instance.sendCommand(this.keyMessage);
                                    return true;
                                }
                            }
                            
                            return false;
                        }
                        
                        RemoteSession.instance.sendKey(8);
                    }
                    else {
                        // Enter (66) goes out as key code 13, and delete as 8.
                        RemoteSession.instance.sendKey(13);
                    }
                    
                    return true;
                }
                
                return false;
            }
            
            if(action != 1 || keyCode == 4 || keyCode == 61) {
                return false;
            }
            // Key ups are consumed only for Enter, delete or keys that produce a character,
            // matching the key downs already sent.
            if(keyCode != 66 && keyCode != 67 && ((char)event.getUnicodeChar()) == 0) {
                return false;
            }
            
            return true;
        }
        return false;
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back on release closes the keyboard overlay and disables the field before the input
        // method can handle it.
        if(event.getAction() == 1 && keyCode == 4) {
            this.activity.hideKeyboardOverlay();
            this.setEnabled(false);
            return true;
        }
        
        return super.onKeyPreIme(keyCode, event);
    }
}
