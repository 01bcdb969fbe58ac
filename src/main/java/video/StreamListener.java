package video;

/**
 * Told by DecoderThread about the state of the video stream: 0 a key frame arrived while
 * waiting for one, 1 a key frame is needed (frames were lost), 2 the stream stalls, 3 it
 * recovered, 4 a key frame was decoded.
 */
public interface StreamListener {
    void onStreamEvent(int event);
}
