package app.remote;

/** What RemoteSession tells about the session (the activity; callers cast it back to ARC2). */
public interface SessionListener {
}
