package app.sorting;

import java.util.Comparator;

import app.relay.ConnectionConfig;

/** Orders relays: mode 1 by ping, 2 by ping then distance, 3 by distance. */
public final class PeerComparator implements Comparator {
    public final int mode;

    public PeerComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        ConnectionConfig first = (ConnectionConfig) a;
        ConnectionConfig second = (ConnectionConfig) b;
        switch (mode) {
            case 1:
                return Integer.compare(first.ping, second.ping);
            case 2: {
                int byPing = Integer.compare(first.ping, second.ping);
                return byPing != 0 ? byPing : Double.compare(first.distance, second.distance);
            }
            default:
                return Double.compare(first.distance, second.distance);
        }
    }
}
