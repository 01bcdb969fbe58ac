/*
 * Turns one on-screen key button into a toggle whose pressed state is kept here and in the owning
 * TimedButtonController. A touch down presses the key and adds it to owner.itemList, or releases
 * it if it is already pressed. A touch up within 400 ms of that down releases it too, so a quick
 * tap is a momentary press and a longer hold leaves the key latched. Each release also restarts
 * the owner's 12-second CheckTask.
 */
package app.remote;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.rennezo.alrevel.R;

import app.controls.ControlLayout;

import java.util.Timer;

public final class KeyButtonTouchListener implements View.OnTouchListener {
    public final TimedButtonController owner;
    public final int[] position;
    public boolean pressed;
    public final View view;
    public final Button button;
    /**
     * A daemon timer shared by every instance. Each touch down queues a DelayedKeyTask on it, 400
     * ms later.
     */
    private static final Timer delayTimer = new Timer(true);

    public KeyButtonTouchListener(TimedButtonController owner, View view, int parent, String viewId) {
        this.owner = owner;
        position = new int[2];
        this.pressed = false;
        this.view = view;
        KeyMapper.parseKeyNames(viewId, position);
        Button keyButton = (Button) view.findViewById(parent);
        this.button = keyButton;
        keyButton.setEnabled(true);
        keyButton.setOnTouchListener(this);
    }

    public final void release() {
        if(!this.pressed) {
            return;
        }

        if(this.button != null) {
            this.button.setBackgroundResource(R.drawable.keyboard_rect);
        }

        ControlLayout.editor.requestRedraw();
        this.pressed = false;
        new Thread(new androidx.activity.b(28, this)).start();
        this.pressed = false;
        if(this.owner.timer != null) {
            this.owner.timer.cancel();
        }

        // A cancelled Timer can never schedule again, so a new one replaces it.
        this.owner.timer = new Timer();
        this.owner.timer.schedule(new CheckTask(3, this.owner), 12000L);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Action 0 is ACTION_DOWN and action 1 is ACTION_UP. The method consumes both and returns
        // false for all other actions.
        if(event.getAction() == 0) {
            this.owner.startTime = System.currentTimeMillis();
            if(this.pressed) {
                this.release();
            }
            else {
                this.button.setBackgroundResource(R.drawable.keyboard_rect_pressed);
                this.owner.itemList.add(this);
                this.pressed = true;
                view.performHapticFeedback(3);
            }

            delayTimer.schedule(new DelayedKeyTask(this, view, 1), 400L);
            return true;
        }
        else if(event.getAction() == 1) {
            // startTime is stored on the owner, so a down on another key of the same owner
            // restarts this 400 ms window.
            if(System.currentTimeMillis() - this.owner.startTime < 400L) {
                if(this.pressed) {
                    this.release();
                }
            }

            return true;
        }
        else {
            return false;
        }
    }
}
