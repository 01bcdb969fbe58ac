/*
 * Runs an AAC audio decoder on its own thread and writes each decoded PCM buffer to the audio
 * track held by a StreamView. The constructor configures the codec and then starts the thread. The
 * thread's loop ignores output until the codec reports its output format. Once running turns
 * false, the loop stops and releases the codec.
 */
package video;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import remote.display.StreamView;

public final class DecoderSlot extends Thread {
   public MediaCodec codec;
   public MediaFormat format;
   public final MediaCodec.BufferInfo bufferInfo;
   public final int streamType;
   public final StreamView sink;
   public ByteBuffer outputBuffer;
   public byte[] pcmBuffer;
   public boolean firstOutput = true;
   public boolean outputReady;
   public boolean running;
   public boolean keepDecoding = true;
   public boolean needsTimestampReset;

   /**
    * running is set before start so that the loop does not exit at once.
    */
   public DecoderSlot(StreamView sink, int streamType) {
      this.streamType = streamType;
      this.sink = sink;
      this.bufferInfo = new MediaCodec.BufferInfo();
      this.outputReady = false;

      try {
         this.configure();
      } catch (IOException e) {
         e.printStackTrace();
      }
      this.running = true;
      this.start();
   }

   /**
    * Stops and reuses an existing codec and creates one only when none exists. Each call allocates
    * a fresh 64 KiB PCM buffer and configures 44.1 kHz stereo ADTS input with the given
    * codec-specific data.
    */
   public final void configure() throws IOException {
      if (this.codec != null) {
         this.codec.stop();
      }

      if (this.codec == null) {
         this.codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
      }

      this.pcmBuffer = java.nio.ByteBuffer.allocate(65536).array();
      this.format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
      this.format.setInteger("aac-profile", 2);
      this.format.setInteger("is-adts", 1);
      this.format.setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(new byte[]{18, 18}));
      this.codec.configure(this.format, null, null, 0);
      this.codec.start();
      PrintStream out = System.out;
      AudioTrack.getNativeOutputSampleRate(1);
      out.getClass();
   }

   public final void run() {
      Thread.currentThread().setPriority(10);

      while(this.running) {
         MediaCodec.BufferInfo info = this.bufferInfo;

         int index;
         try {
            // Waits up to 10 ms, and an IllegalStateException from a codec that is not executing
            // is treated like a timeout (-1).
            index = this.codec.dequeueOutputBuffer(info, 10000L);
         } catch (IllegalStateException e) {
            index = -1;
         }

         // -2 is MediaCodec.INFO_OUTPUT_FORMAT_CHANGED, the only path to the code below that sets
         // outputReady. Other negative codes, and buffers dequeued before that event, are not
         // processed.
         if (index != -2) {
            if (index != -1 && index >= 0 && this.outputReady) {
               this.outputBuffer = this.codec.getOutputBuffer(index);
               this.outputBuffer.get(this.pcmBuffer, 0, info.size);
               ((Buffer) this.outputBuffer).clear();
               if (this.firstOutput) {
                  System.nanoTime();
                  this.firstOutput = false;
               }

               byte[] pcm = this.pcmBuffer;
               int size = info.size;
               StreamView target = this.sink;
               // After more than 60 buffers the volume is set to full once, and audioOffset 1
               // marks it done; e.g. the 62nd buffer sees audioPos 61 and does it.
               if (target.audioOffset == 0 && target.audioPos > 60) {
                  target.audioOffset = 1;
                  target.audioTrack.setStereoVolume(1.0F, 1.0F);
               }

               ++target.audioPos;
               if (pcm != null) {
                  com.rennezo.nativeaudio.AudioTrack track = target.audioTrack;
                  if (track != null) {
                     track.write(pcm, 0, size, this.streamType);
                  }
               }

               // The buffer is released without rendering because its bytes were already copied
               // into pcmBuffer.
               this.codec.releaseOutputBuffer(index, false);
            }

            continue;
         }

         this.format = this.codec.getOutputFormat();
         this.format.getInteger("sample-rate");
         this.format.getInteger("channel-count");
         this.outputReady = true;
      }

      // Reached once running is false, so the decoding thread itself stops, releases and clears
      // the codec.
      if (this.codec != null) {
         this.codec.stop();
         this.codec.release();
         this.codec = null;
      }

   }

}
