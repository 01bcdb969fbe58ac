package app.remote;

/** RemoteSession.callback: the activity that reacts to session changes. */
public interface SessionCallback extends SessionListener {
}
