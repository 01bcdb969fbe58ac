package com.rennezo.nativeaudio;

import android.media.AudioAttributes;
import android.media.AudioFormat;

/**
 * PCM sink for the stream's sound: 16-bit stereo at 44100 Hz, one android.media.AudioTrack per
 * stream index (0 the main sound, 1 the second stream), created on its first write. Volume and
 * play state apply to every stream.
 */
public final class AudioTrack {
    public static final int SAMPLE_RATE = 44100;

    public final android.media.AudioTrack[] tracks = new android.media.AudioTrack[2];
    public float leftVolume = 1.0f;
    public float rightVolume = 1.0f;
    public boolean playing;
    public long bytesWritten;

    private android.media.AudioTrack track(int stream) {
        if (this.tracks[stream] == null) {
            int min = android.media.AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            android.media.AudioTrack t = new android.media.AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                    .setBufferSizeInBytes(Math.max(min, 16384) * 2)
                    .setTransferMode(android.media.AudioTrack.MODE_STREAM)
                    .build();
            t.setStereoVolume(this.leftVolume, this.rightVolume);
            if (this.playing) {
                t.play();
            }
            this.tracks[stream] = t;
        }
        return this.tracks[stream];
    }

    public synchronized void play() {
        this.playing = true;
        for (android.media.AudioTrack t : this.tracks) {
            if (t != null) {
                t.play();
            }
        }
    }

    public synchronized void stop() {
        this.playing = false;
        for (android.media.AudioTrack t : this.tracks) {
            if (t != null) {
                t.stop();
            }
        }
    }

    public synchronized void release() {
        this.playing = false;
        for (int i = 0; i < this.tracks.length; i++) {
            if (this.tracks[i] != null) {
                this.tracks[i].release();
                this.tracks[i] = null;
            }
        }
    }

    public synchronized void setStereoVolume(float left, float right) {
        this.leftVolume = left;
        this.rightVolume = right;
        for (android.media.AudioTrack t : this.tracks) {
            if (t != null) {
                t.setStereoVolume(left, right);
            }
        }
    }

    /** Queues len bytes of PCM at off for the given stream (0 or 1); returns the bytes taken. */
    public int write(byte[] pcm, int off, int len, int stream) {
        android.media.AudioTrack t;
        synchronized (this) {
            if (stream < 0 || stream >= this.tracks.length) {
                return -1;
            }
            t = track(stream);
        }
        int n = t.write(pcm, off, len);
        if (n > 0) {
            synchronized (this) {
                this.bytesWritten += n;
            }
        }
        return n;
    }
}
