package app.remote;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRouter;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import app.audio.AudioDeviceHelper;
import app.devices.AudioDeviceLogger;
import app.relay.RelayWorkerThread;
import com.rennezo.alrevel.ARC2;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

/**
 * Captures microphone audio on its own thread, converts it to 16-bit little-endian stereo PCM and
 * feeds it to an AAC encoder until running is cleared.
 */
public final class AudioEncoderThread extends Thread {
   public final ARC2 activity;
   public AudioRecord recorder = null;
   public AcousticEchoCanceler echoCanceler = null;
   public NoiseSuppressor noiseSuppressor = null;
   public MediaCodec encoder = null;
   public ByteBuffer inputBuffer;
   public final MediaCodec.BufferInfo bufferInfo;
   public long presentationTimeUs = 0L;
   public volatile boolean running;
   public RelayWorkerThread monitor = null;
   /** Set by this thread once the encoder has input; RelayWorkerThread kind 4 polls it, so volatile. */
   public volatile boolean hasData = false;
   public AudioDeviceInfo commDevice = null;
   public AudioManager audioManager = null;
   public int savedMode = 0;
   public boolean bluetoothActive = false;
   public boolean speakerphoneWas = false;
   public MediaRouter mediaRouter = null;
   public MediaRouter.RouteInfo defaultRoute = null;
   public int bufferSize = 0;
   public int minBufferSize = 0;
   public short[] pcmBuffer = null;
   public int channelCount = 2;
   public int channelConfig = 1;
   public byte[] directBytes;
   public MediaFormat format;
   public ByteBuffer scratchBuffer;
   public boolean commDeviceSet;
   public boolean speakerphoneForced;

    public AudioEncoderThread(ARC2 activity) {
        this.running = true;
        this.activity = activity;
        this.bufferInfo = new MediaCodec.BufferInfo();
        // The thread is started before monitor is assigned, so run() must not rely on monitor
        // being set yet.
        this.start();
        this.monitor = new RelayWorkerThread(this);
    }

    /**
     * Releases any previous recorder and audio effects, picks the audio route, builds a new
     * AudioRecord and encoder and starts recording. Returns false only when the encoder cannot be
     * created.
     */
    public final boolean setupRecorder() {
        AudioDeviceInfo[] inputDevices = null;
        if (this.recorder != null) {
            try {
                this.recorder.stop();
                this.recorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.recorder = null;
        }

        if (this.noiseSuppressor != null) {
            this.noiseSuppressor.setEnabled(false);
            this.noiseSuppressor.release();
            this.noiseSuppressor = null;
        }

        if (this.echoCanceler != null) {
            this.echoCanceler.setEnabled(false);
            this.echoCanceler.release();
            this.echoCanceler = null;
        }

        this.bluetoothActive = false;
        // Remembered so the speakerphone state can be restored when the thread ends.
        if (!this.speakerphoneForced) {
            this.speakerphoneWas = this.audioManager.isSpeakerphoneOn();
        }
        System.out.getClass();
        if (Build.VERSION.SDK_INT >= 23) {
            for (AudioDeviceInfo device : AudioDeviceHelper.listDevices(this.audioManager)) {
                if (device.getType() == 2) {
                    this.commDevice = device;
                }
            }

            inputDevices = AudioDeviceHelper.listInputDevices(this.audioManager);
        }

        // any device other than earpiece, speaker, safe speaker or telephony counts as external
        boolean externalDevice = false;
        if (inputDevices != null) {
            for (AudioDeviceInfo device : inputDevices) {
                if (Build.VERSION.SDK_INT >= 23) {
                    PrintStream out = System.out;
                    AudioDeviceHelper.logDevice(device);
                    AudioDeviceHelper.logDetails(device);
                    out.getClass();
                    if (device.getType() != 1 && device.getType() != 2 && device.getType() != 24 && device.getType() != 18) {
                        externalDevice = true;
                        break;
                    }
                }
            }
        }

        System.out.getClass();
        this.mediaRouter = (MediaRouter) this.activity.getApplicationContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo selectedRoute = this.mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        this.defaultRoute = this.mediaRouter.getDefaultRoute();
        PrintStream out = System.out;
        selectedRoute.toString();
        out.getClass();
        out = System.out;
        this.defaultRoute.toString();
        out.getClass();
        // A non-default live-audio route counts as Bluetooth only when an external input device
        // was also found.
        if (!selectedRoute.toString().equals(this.defaultRoute.toString()) && externalDevice) {
            this.bluetoothActive = true;
        }

        if (this.audioManager.isBluetoothScoOn() || this.audioManager.isBluetoothA2dpOn()) {
            this.bluetoothActive = true;
        }

        if (!this.bluetoothActive) {
            // Communication mode is used only for built-in audio; on API 31+ the communication
            // device is switched to type 2, on older versions the speakerphone is forced on
            // instead.
            this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= 31) {
                for (AudioDeviceInfo device : this.audioManager.getAvailableCommunicationDevices()) {
                    out = System.out;
                    AudioDeviceHelper.logDevice(device);
                    AudioDeviceHelper.logDetails(device);
                    Objects.toString(this.audioManager.getCommunicationDevice().getProductName());
                    out.getClass();
                    if (device.getType() == 2) {
                        this.commDevice = device;
                        break;
                    }
                }

                int currentType = this.audioManager.getCommunicationDevice().getType();
                out = System.out;
                AudioDeviceHelper.logDetails(this.audioManager.getCommunicationDevice());
                out.getClass();
                if (currentType != 2) {
                    out = System.out;
                    AudioDeviceHelper.logDetails(this.commDevice);
                    out.getClass();
                    // commDeviceSet records success so that clearCommunicationDevice is called on
                    // exit only when this call actually changed the device.
                    if (!this.audioManager.setCommunicationDevice(this.commDevice)) {
                        System.out.getClass();
                    } else {
                        this.commDeviceSet = true;
                    }

                    out = System.out;
                    AudioDeviceHelper.logDetails(this.audioManager.getCommunicationDevice());
                    out.getClass();
                }
            } else {
                if (!this.speakerphoneForced) {
                    this.speakerphoneWas = this.audioManager.isSpeakerphoneOn();
                }
                this.speakerphoneForced = true;
                System.out.getClass();
                this.audioManager.setSpeakerphoneOn(true);
            }
        }

        // The recorder is created with the current bufferSize; the rounded size computed below
        // takes effect only in pcmBuffer and in the next rebuild. Source 1 is used for Bluetooth
        // and 7 otherwise.
        this.recorder = new AudioRecord(this.bluetoothActive ? 1 : 7, 44100, this.channelConfig, 2, this.bufferSize);
        // Rounds the minimum size up to 2048, 4096 or 8192; above 8192 the previous value is kept.
        if (this.minBufferSize <= 2048) {
            this.bufferSize = 2048;
        } else if (this.minBufferSize <= 4096) {
            this.bufferSize = 4096;
        } else if (this.minBufferSize <= 8192) {
            this.bufferSize = 8192;
        }

        this.channelCount = this.recorder.getChannelCount();
        System.out.getClass();

        try {
            this.configureEncoder();
        } catch (IOException e) {
            return false;
        }

        // A non-"Auto" mode holds a device address; the recorder is pinned to the matching type-15
        // device on API 28+, otherwise any preferred device is cleared.
        if (!PrefsStore.micDevice.equals("Auto")) {
            if (Build.VERSION.SDK_INT >= 28) {
                for (AudioDeviceInfo device : AudioDeviceHelper.listInputDevices(this.audioManager)) {
                    if (device.getType() == 15) {
                        out = System.out;
                        AudioDeviceHelper.logDevice(device);
                        AudioDeviceHelper.logDetails(device);
                        AudioDeviceLogger.log(device);
                        out.getClass();
                        if (device.getAddress().equals(PrefsStore.micDevice) && this.recorder.setPreferredDevice(device)) {
                            System.out.getClass();
                            break;
                        }
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            AudioDeviceHelper.resetPreferredDevice(this.recorder);
        }

        // Echo cancelling and noise suppression are attached to the recorder session only on
        // non-Bluetooth routes and are force-enabled if they start disabled.
        if (!this.bluetoothActive) {
            boolean suppressorAvailable = NoiseSuppressor.isAvailable();
            boolean cancelerAvailable = AcousticEchoCanceler.isAvailable();
            AutomaticGainControl.isAvailable();
            int sessionId = this.recorder.getAudioSessionId();
            System.out.getClass();
            if (cancelerAvailable) {
                this.echoCanceler = AcousticEchoCanceler.create(sessionId);
                boolean enabled = this.echoCanceler.getEnabled();
                System.out.getClass();
                if (!enabled) {
                    this.echoCanceler.setEnabled(true);
                    this.echoCanceler.getEnabled();
                    System.out.getClass();
                }
            }

            if (suppressorAvailable) {
                this.noiseSuppressor = NoiseSuppressor.create(sessionId);
                boolean enabled = this.noiseSuppressor.getEnabled();
                System.out.getClass();
                if (!enabled) {
                    this.noiseSuppressor.setEnabled(true);
                    this.noiseSuppressor.getEnabled();
                    System.out.getClass();
                }
            }
        }

        this.pcmBuffer = new short[this.bufferSize];
        this.recorder.startRecording();
        return true;
    }

    /**
     * Reuses an existing codec after stopping it; configure() with flag 1 sets it up as an encoder
     * for 44.1 kHz stereo AAC at 48 kbit/s.
     */
    public final void configureEncoder() throws IOException {
        if (this.encoder != null) {
            this.encoder.stop();
        }

        if (this.encoder == null) {
            this.encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        }

        // a heap buffer: only Android's direct buffers have a backing array (the JVM's throw)
        this.directBytes = ByteBuffer.allocate(65536).array();
        this.format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        this.format.setInteger("aac-profile", 2);
        this.format.setInteger("bitrate", 48000);
        this.encoder.configure(this.format, null, null, 1);
        this.encoder.start();
        AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
    }

    /**
     * Order matters: the monitor and this thread are joined before the encoder is released, so the
     * loop never touches a released codec.
     */
    public final void stopAndJoin() throws InterruptedException {
        this.running = false;
        this.monitor.join();
        this.join();
        if (this.encoder != null) {
            System.out.getClass();
            this.encoder.stop();
            this.encoder.release();
            this.encoder = null;
        }
    }

    @Override
    public final void run() {
        try {
            // Falls back to channel config 12 when the first config is unsupported (non-positive
            // minimum size).
            this.minBufferSize = AudioRecord.getMinBufferSize(44100, this.channelConfig, 2);
            if (this.minBufferSize <= 0) {
                System.out.getClass();
                this.channelConfig = 12;
                this.minBufferSize = AudioRecord.getMinBufferSize(44100, 12, 2);
            }

            this.bufferSize = this.minBufferSize;
            System.out.getClass();
            this.commDeviceSet = false;
            this.speakerphoneForced = false;
            this.commDevice = null;
            this.audioManager = (AudioManager) this.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            this.savedMode = this.audioManager.getMode();
            try {
            if (!this.setupRecorder()) {
                this.running = false;
            }

            long lastRouteCheck = System.currentTimeMillis();

            while (this.running) {
                long now = System.currentTimeMillis();
                // Every second the mode follows the route: mode 0 off the default route, mode 3 on
                // it, rebuilding the recorder on each change and stopping the loop if that fails.
                if (now - lastRouteCheck > 1000L) {
                    // once a second, switch the audio mode to follow the selected route and rebuild the recorder
                    if (!this.mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO).toString().equals(this.defaultRoute.toString())) {
                        if (this.audioManager.getMode() != 0) {
                            this.audioManager.setMode(0);
                            if (!this.setupRecorder()) {
                                break;
                            }
                        }
                    } else if (this.audioManager.getMode() != 3) {
                        this.audioManager.setMode(3);
                        if (!this.setupRecorder()) {
                            break;
                        }
                    }

                    lastRouteCheck = now;
                }

                int read = this.recorder.read(this.pcmBuffer, 0, this.pcmBuffer.length);
                // Mono input needs 4 bytes per sample once duplicated to stereo; stereo needs 2.
                // For example 2048 shorts gives 8192 bytes for mono.
                ByteBuffer samples = ByteBuffer.allocate(this.pcmBuffer.length * (this.channelCount >= 2 ? 2 : 4));
                samples.order(ByteOrder.LITTLE_ENDIAN);
                if (this.channelCount >= 2) {
                    samples.asShortBuffer().put(this.pcmBuffer, 0, Math.max(read, 0));
                } else {
                    // duplicate each mono sample into both stereo channels
                    byte[] bytes = samples.array();
                    int position = 0;

                    for (int index = 0; index < read; ++index) {
                        short sample = this.pcmBuffer[index];
                        byte low = (byte) (sample & 255);
                        byte high = (byte) (sample >> 8 & 255);
                        bytes[position] = low;
                        bytes[position + 1] = high;
                        bytes[position + 2] = low;
                        bytes[position + 3] = high;
                        position += 4;
                    }
                }

                byte[] data = samples.array();
                // Counts only the bytes actually read; a negative read error would make this
                // non-positive and skip encoding.
                int remaining = read * (this.channelCount >= 2 ? 2 : 4);
                int offset = 0;

                while (remaining > 0 && this.running) {
                    // Waits up to 1 ms for an input buffer; when none is free the chunk is 0 and
                    // the same data is retried.
                    int bufferIndex = this.encoder.dequeueInputBuffer(1000L);
                    int chunk;
                    if (bufferIndex >= 0) {
                        this.inputBuffer = this.encoder.getInputBuffer(bufferIndex);
                        // Each chunk fills the codec buffer, limited to the bytes still remaining
                        // from this read.
                        chunk = Math.min(this.inputBuffer.capacity(), remaining);
                        this.inputBuffer.clear();
                        this.inputBuffer.put(data, offset, chunk);
                        this.encoder.queueInputBuffer(bufferIndex, 0, chunk, this.presentationTimeUs, 0);
                        // duration of 1024 samples at 44.1 kHz, in microseconds
                        this.presentationTimeUs += 23219L;
                        this.inputBuffer.clear();
                        this.inputBuffer = null;
                        this.hasData = true;
                    } else {
                        chunk = 0;
                    }

                    remaining -= chunk;
                    offset += chunk;
                }
            }

            } finally {
            if (this.recorder != null) {
                try {
                    this.recorder.stop();
                    this.recorder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.recorder = null;
            }

            if (this.noiseSuppressor != null) {
                this.noiseSuppressor.setEnabled(false);
                this.noiseSuppressor.release();
                this.noiseSuppressor = null;
            }

            if (this.echoCanceler != null) {
                this.echoCanceler.setEnabled(false);
                this.echoCanceler.release();
                this.echoCanceler = null;
            }

            System.out.getClass();
            if (this.speakerphoneForced) {
                this.audioManager.setSpeakerphoneOn(this.speakerphoneWas);
            }

            // Restores the audio mode saved at start, after the speakerphone state, and then
            // releases any communication device set here.
            this.audioManager.setMode(this.savedMode);
            if (Build.VERSION.SDK_INT >= 31 && this.commDeviceSet) {
                this.audioManager.clearCommunicationDevice();
            }
            }

        } catch (Exception e) {
            e.getMessage();
            Objects.toString(e.getCause());
            e.toString();
        }
    }

}
