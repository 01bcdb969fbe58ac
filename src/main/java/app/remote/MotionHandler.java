/*
 * Moves input between the device and the remote session. tick, called repeatedly, ends scrolling
 * after 500 ms and, when connected and not in P2P mode, calls sendRemoteState. sendRemoteState
 * compares RemoteSession.sharedState and the four RemoteSession.channelStates with the snapshots
 * in activity.lastFrame and activity.channelStates. It sends while the state keeps changing or for
 * a bounded number of ticks after the last change, and it may also push an overlay frame over the
 * relay. onMotionInput routes key and stick events to the fallback layout or to the edited layout.
 * onTouchInput forwards pointer positions as mouse or touch input. onDragInput moves the pressed
 * control in the layout editor.
 */
package app.remote;

import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.rennezo.alrevel.ARC2;

import app.controls.BaseControl;
import app.controls.ControlLayout;
import app.controls.DesktopControlPanel;
import app.layouteditor.PageManager;
import app.layouteditor.ScreenType;
import app.relay.ChannelContext;
import app.relay.DeviceInfo;
import app.relay.FrameEncoder;
import app.relay.PacketHeader;
import app.relay.RelayClient2;
import app.relay.RelayClient3;
import app.relay.SecureTransport;
import app.touch.RendererHolder;
import app.codec.base.BufferHolder;
import remote.display.DecoderGlobals;
import remote.display.ViewportState;

public final class MotionHandler {
    public final ARC2 activity;
    /**
     * Number of consecutive sendRemoteState calls whose state matched the stored snapshot. Any
     * detected change resets it to 0.
     */
    public long unchangedCount;
    /**
     * Holds touchController.moved from the previous onMotionInput call. It starts true, so the
     * first call that sees moved as false posts the UI task.
     */
    public boolean wasActive;

    public MotionHandler(ARC2 activity) {
        this.activity = activity;
        this.unchangedCount = 0L;
        this.wasActive = true;
    }

    /**
     * Builds the outgoing state in RemoteSession.sharedState, decides whether to send it, and then
     * clears the per-send extra channels. Flags and type bits are set before the comparison, so
     * they count as changes like any other field.
     */
    public final void sendRemoteState() {
        ARC2 activity = this.activity;
        // While the activity is not connected, channel 0 is rewritten each call: its flags count
        // up by one, its type becomes -120, and its sequence and length become 0.
        if(!activity.connected) {
            PacketHeader channel = RemoteSession.sharedState.fastChannels[0];
            channel.flags++;
            channel.type = -120;
            channel.sequence = 0;
            channel.length = 0;
        }

        // Bit 0x40 of the shared flags mirrors touchController.pressed on every call.
        if(activity.touchController.pressed) {
            RemoteSession.sharedState.flags |= 0x40;
        } else {
            RemoteSession.sharedState.flags &= ~0x40;
        }

        if(RemoteSession.instance.isConnected()) {
            // Bit 0x20 is only ORed in here. It is never cleared in this class, so the code that
            // builds the type must reset it.
            if(this.activity.mouseActive) {
                RemoteSession.sharedState.fastChannels[0].type |= 0x20;
            }

            FrameEncoder current = RemoteSession.sharedState;
            ARC2 owner = this.activity;
            FrameEncoder last = owner.lastFrame;
            byte[] currentBuffer = current.buffer;
            byte[] lastBuffer = last.buffer;
            unchanged: {
                // The check runs from cheap to expensive. First the scalar fields and buffer
                // length, then the six keyWords, the buffer bytes, the channel 0 header, and
                // finally each of the four channel states. The first mismatch jumps to the copy
                // below.
                if(current.writes == last.writes && current.sessionId == last.sessionId && current.counter == last.counter
                        && currentBuffer.length == lastBuffer.length && current.flags == last.flags
                        && current.hasChannels == last.hasChannels && current.channelCount == last.channelCount
                        && current.hasExtras == last.hasExtras) {
                    int word = 0;
                    compare: while(true) {
                        if(word >= 6) {
                            for(int index = 0; index < currentBuffer.length; index++) {
                                if(currentBuffer[index] != lastBuffer[index]) {
                                    break compare;
                                }
                            }
                            PacketHeader channel = current.fastChannels[0];
                            PacketHeader lastChannel = last.fastChannels[0];
                            if(channel.sequence == lastChannel.sequence && channel.length == lastChannel.length
                                    && channel.flags == lastChannel.flags && channel.type == lastChannel.type) {
                                for(int state = 0; state < 4; state++) {
                                    for(int key = 0; key < 6; key++) {
                                        if(owner.channelStates[state].keyWords[key] != RemoteSession.channelStates[state].keyWords[key]) {
                                            break compare;
                                        }
                                    }
                                    FrameEncoder ownState = owner.channelStates[state];
                                    FrameEncoder sessionState = RemoteSession.channelStates[state];
                                    if(ownState.hasExtras != sessionState.hasExtras || ownState.sessionId != sessionState.sessionId
                                            || ownState.counter != sessionState.counter) {
                                        break compare;
                                    }
                                }
                                // Nothing changed since the last sent state
                                this.unchangedCount += 1L;
                                break unchanged;
                            }
                            break;
                        }
                        if(current.keyWords[word] != last.keyWords[word]) {
                            break;
                        }
                        word++;
                    }
                }

                // The live state is copied field by field into the snapshot objects; the
                // references are never swapped, so later comparisons stay against copies.
                FrameEncoder lastFrame = this.activity.lastFrame;
                FrameEncoder source = RemoteSession.sharedState;
                lastFrame.writes = source.writes;
                for(int i = 0; i < 6; i++) {
                    lastFrame.keyWords[i] = source.keyWords[i];
                }

                // The loop indexes lastFrame.buffer with the source length. If the snapshot buffer
                // were shorter, this would throw ArrayIndexOutOfBoundsException.
                for(int i = 0; i < source.buffer.length; i++) {
                    lastFrame.buffer[i] = source.buffer[i];
                }

                lastFrame.sessionId = source.sessionId;
                lastFrame.counter = source.counter;
                lastFrame.hasExtras = source.hasExtras;
                lastFrame.flags = source.flags;
                lastFrame.channelCount = source.channelCount;
                lastFrame.hasChannels = source.hasChannels;
                PacketHeader target = lastFrame.fastChannels[0];
                PacketHeader origin = source.fastChannels[0];
                target.sequence = origin.sequence;
                target.length = origin.length;
                target.type = origin.type;
                target.flags = origin.flags;
                for(int state = 0; state < 4; state++) {
                    for(int key = 0; key < 6; key++) {
                        this.activity.channelStates[state].keyWords[key] = RemoteSession.channelStates[state].keyWords[key];
                    }

                    FrameEncoder ownState = this.activity.channelStates[state];
                    FrameEncoder sessionState = RemoteSession.channelStates[state];
                    ownState.sessionId = sessionState.sessionId;
                    ownState.hasExtras = sessionState.hasExtras;
                    ownState.counter = sessionState.counter;
                }

                this.unchangedCount = 0L;
            }

            // Stop resending once the state has stayed the same for 120 ticks
            if(this.unchangedCount < 120L) {
                // With the count reset to 0 on a change and raised by one per unchanged call, a
                // new state is sent on its own tick and on 119 further unchanged ticks. That is
                // 120 sends in all before sending stops until the next change.
                RemoteSession.instance.sendInputState();
            }
        }

        if(this.activity.activeKeys > 0) {
            ControlLayout.editor.requestRedraw();
        }

        // The extra channels are cleared after every call, whether or not a send happened, so each
        // entry lasts only one pass.
        RemoteSession.sharedState.channelCount = 0;
        int channelIndex;
        for(channelIndex = 0; channelIndex < RemoteSession.sharedState.extraChannels.length; ++channelIndex) {
            RemoteSession.sharedState.extraChannels[channelIndex].type = 0;
        }

        ARC2 owner = this.activity;
        byte[] overlay = owner.overlayBuf;
        if(overlay != null) {
            int frameNo = owner.lastFrameNo;
            // An overlay frame is pushed only when an overlay buffer exists, lastFrameNo is
            // nonzero, and currentFrame has moved past lastSentFrame.
            if(frameNo != 0 && owner.lastSentFrame != owner.currentFrame) {
                RemoteSession session = RemoteSession.instance;
                if(session.relayActive) {
                    RelayClient3 relay = session.session;
                    DeviceInfo peer = relay.peer;
                    // The relay path is used only when there is no peer or the peer is inactive,
                    // and only when both the transport and its channel exist.
                    if(peer == null || !peer.active) {
                        RelayClient2 transport = relay.transport;
                        if(transport != null) {
                            SecureTransport channel = transport.channel;
                            if(channel != null) {
                                ChannelContext frame = channel.pingFrame;
                                frame.priority = 32;
                                frame.window = 0;
                                frame.retries = 0;
                                frame.lastSeq = 0;
                                frame.kind = 0;
                                // The counter is raised before its value is read, so a bytesSent
                                // of 41 becomes 42 and 42 is written into sendBuffer.
                                long sequence = channel.bytesSent += 1L;
                                ((BufferHolder) frame.sendBuffer).setFromLong(sequence);
                                frame.offset = frameNo;
                                frame.length = 0;
                                frame.recvBuffer = overlay;
                                channel.sendFrame(frame);
                            }
                        }
                    }
                }

                // lastSentFrame is updated even when no relay send took place, so each frame
                // number is tried at most once.
                ARC2 target = this.activity;
                target.lastSentFrame = target.currentFrame;
            }
        }
    }

    public final void onMotionInput(int keyCode, int action, float[] event) {
        ScreenType layoutEditor = ScreenType.LAYOUT_EDITOR;
        // Action -1 passes the first test on its own but is then let through only while activeKeys
        // is positive. Any other action needs input enabled or the layout editor page active. In
        // every case the layout manager must exist.
        if((this.activity.inputEnabled || PageManager.isPageActive(layoutEditor) || action == -1) && ARC2.layoutManager != null && (action != -1 || this.activity.activeKeys > 0)) {
            if(this.activity.editorActive) {
                LayoutManager layoutManager = ARC2.layoutManager;
                if(layoutManager.layoutShown) {
                    DesktopControlPanel controls = layoutManager.primaryControls;
                    // Pauses the layout when an inactive primary control panel receives keyCode 0
                    // while the editor and the layout are both showing.
                    if(controls != null && !controls.active && keyCode == 0) {
                        layoutManager.setPaused(true);
                    }
                }
            }

            ARC2 owner = this.activity;
            boolean moved = owner.touchController.moved;
            // The task is posted only when moved changes from true to false between calls, not on
            // every call while moved stays false.
            if(!moved && this.wasActive) {
                owner.runOnUiThread(new androidx.activity.b(19, this));
            }

            this.wasActive = moved;
            // Events go to the fallback layout unless the editor is active with its layout hidden,
            // or the layout editor page is active. Only in those cases do they reach the current
            // layout, and only if it is non-null.
            if((ARC2.layoutManager.layoutShown || !this.activity.editorActive) && !PageManager.isPageActive(layoutEditor)) {
                ARC2.layoutManager.fallbackLayout.onTouch(keyCode, action, event);
                return;
            }

            ControlLayout currentLayout = ARC2.layoutManager.currentLayout;
            if(currentLayout != null) {
                currentLayout.onTouch(keyCode, action, event);
            }
        }
    }

    public final void onTouchInput(int action, int pressure, int yReal, int yAdjusted, MotionEvent event) {
        if(event.getActionMasked() == 3) {
            System.out.getClass();
            event.getActionMasked();
        }

        // When input is blocked, the event is dropped entirely: no idle-timer update and no
        // redraw.
        if(!this.activity.isInputBlocked()) {
            this.activity.mouseActive = true;
            this.activity.inputIdleThread.lastTouchTime = System.currentTimeMillis();
            this.activity.inputIdleThread.signal();
            // pressure and yReal are stored as the touch point's first and second values before
            // being sent.
            this.activity.touchController.touchPoint[0] = ((float)pressure);
            this.activity.touchController.touchPoint[1] = ((float)yReal);
            // The mouse path is taken only when both bits of 0x4002 are set in the event source.
            // All other sources go to the touch path.
            if((event.getSource() & 0x4002) == 16386) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.activity.surfaceView.getLayoutParams();
                ViewportState globals = DecoderGlobals.viewport;
                int leftMargin = layoutParams.leftMargin;
                if(action == 0) {
                    System.out.getClass();
                }
                else if(action == 1) {
                    System.out.getClass();
                }
                // In orientation 1, orientationOffset is added to the y value. For example, a
                // yReal of 300 with an offset of 40 is sent as 340.
                this.activity.sendMouse(pressure, yReal + (this.activity.orientation == 1 ? this.activity.orientationOffset : 0), event, true);
            }
            else {
                this.activity.sendTouch(pressure, yReal + (this.activity.orientation == 1 ? this.activity.orientationOffset : 0), false);
                if(action == 0) {
                    System.out.getClass();
                    // yAdjusted is compared against exact values, so a combined value such as 3
                    // presses no frameLock button.
                    if(yAdjusted == 1) {
                        ControlLayout.frameLock.setButton(1, true);
                    }

                    if(yAdjusted == 2) {
                        ControlLayout.frameLock.setButton(2, true);
                    }

                    if(yAdjusted == 4) {
                        ControlLayout.frameLock.setButton(4, true);
                    }
                }
                else if(action == 1) {
                    System.out.getClass();
                    // An up releases all three buttons, whichever ones were pressed.
                    ControlLayout.frameLock.setButton(1, false);
                    ControlLayout.frameLock.setButton(2, false);
                    ControlLayout.frameLock.setButton(4, false);
                }
            }

            ControlLayout.editor.requestRedraw();
        }
    }

    /**
     * Runs scroll timeout handling first, then the connected send path. sendRemoteState is skipped
     * entirely in P2P mode or while disconnected.
     */
    public final void tick() {
        ARC2 remoteActivity = this.activity;
        if(remoteActivity.scrolling) {
            // During a scroll, the shared input state is wiped on every tick, so nothing built
            // before the scroll is sent while it lasts.
            RemoteSession.sharedState.clear();
            ControlLayout.editor.requestRedraw();
            if(System.currentTimeMillis() - remoteActivity.scrollStart > 500L) {
                remoteActivity.scrolling = false;
                // The flag is captured and cleared before the runnable is posted, so the UI thread
                // gets the value from the moment the scroll ended.
                final boolean wasScrolling = remoteActivity.wasScrolling;
                remoteActivity.wasScrolling = false;
                remoteActivity.runOnUiThread(new DragEndRunnable(this, wasScrolling));
            }
        }

        RemoteSession session = RemoteSession.instance;
        if(!session.session.isP2pMode()) {
            if(remoteActivity.connected) {
                this.sendRemoteState();
                // If no send has happened for over 1 s, type -128 is sent once as a keep-alive.
                if(System.currentTimeMillis() - session.lastTickTime > 1000L) {
                    // The previous type is saved and put back after the send, so -128 appears only
                    // in this keep-alive and not in the next regular send.
                    byte type = RemoteSession.sharedState.fastChannels[0].type;
                    RemoteSession.sharedState.fastChannels[0].type = ((byte)-128);
                    session.sendInputState();
                    RemoteSession.sharedState.fastChannels[0].type = type;
                }
            }
        }
    }

    /**
     * Moves the control pressed in the current layout to follow the drag, with a 130 ms hold-off
     * after the press. Calls are ignored while ignoreTouch is set.
     */
    public final void onDragInput(float x, float y, int action) {
        System.out.getClass();
        if(!this.activity.ignoreTouch) {

            if(action == 0) {
                ControlLayout layout = ARC2.layoutManager.currentLayout;
                // A down with no pressed control clears the selection and refreshes the render
                // surface.
                if(layout.pressedId == -1) {
                    layout.select(null);
                    RendererHolder.renderer.refreshSurface();
                }
            }

            if(action == 2 || action == 0) {
                ControlLayout layout = ARC2.layoutManager.currentLayout;
                float[] point = layout.touchState;
                float lastX = point[0];
                if((lastX != x || point[1] != y) && layout.pressedId != -1) {
                    // Setting pressTime to 130 places it near the epoch, so currentTimeMillis
                    // minus 130 is far above 130. That forces the immediate-tracking branch below.
                    if(!ControlLayout.loaded && lastX != -1.0F) {
                        layout.pressTime = 130L;
                    }

                    // Within 130 ms of the press, only the first point moves the control, the one
                    // recorded while touchState x is still -1. Later moves in that window are
                    // ignored.
                    if(System.currentTimeMillis() - layout.pressTime < 130L) {
                        if(point[0] == -1.0F) {
                            point[0] = x;
                            point[1] = y;
                            BaseControl control = layout.findById(layout.pressedId);
                            if(control != null) {
                                control.moveTo(point[0], point[1]);
                                return;
                            }
                        }
                    }
                    else {
                        // Once the window has passed, every changed point is stored and the
                        // control moves to it.
                        point[0] = x;
                        point[1] = y;
                        BaseControl control1 = layout.findById(layout.pressedId);
                        if(control1 != null) {
                            control1.moveTo(point[0], point[1]);
                        }
                    }
                }
            }
        }
    }

}
