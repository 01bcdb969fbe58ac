package app.relay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A relay server from the account's list: its address, country, name, TLS domain, position and
 * ports, with the ping the worker thread measures on each tick (Integer.MAX_VALUE while unknown)
 * and the distance worked out when a stream is opened.
 */
public class ConnectionConfig implements Ticker {
    public final Endpoint address = new Endpoint();
    public String countryCode = "";
    public String name = "";
    public String domain;
    public final Vector2 location = new Vector2(0.0, 0.0);
    public final ArrayList ports = new ArrayList<>();
    public int ping = Integer.MAX_VALUE;
    public double distance;
    public boolean pinging;

    /** Marks the relay for measuring; the worker thread's ticks do the pings. */
    public void startPing() {
        this.ping = Integer.MAX_VALUE;
        this.pinging = true;
    }

    /** One ping of the relay's host with the system ping tool; keeps the best time seen. */
    @Override
    public void tick() {
        if (!pinging || !address.isValid()) {
            return;
        }
        String host = address.toHostString();
        host = host.substring(0, host.indexOf(':'));
        try {
            Process process = new ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "1", host).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                int at = line.indexOf("time=");
                if (at >= 0) {
                    String ms = line.substring(at + 5).split(" ")[0];
                    int value = (int) Math.ceil(Double.parseDouble(ms));
                    if (value < ping) {
                        ping = value;
                    }
                }
            }
            process.waitFor();
        } catch (Exception e) {
            // No ping tool or no answer: the ping stays unknown.
        }
    }
}
