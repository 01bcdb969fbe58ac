package app.relay;

/** An IPv4 address (in a long, first octet highest) and a port. */
public class Endpoint {
    public long address;
    public int port;

    public Endpoint() {
    }

    public Endpoint(Endpoint other) {
        this.address = other.address;
        this.port = other.port;
    }

    public Endpoint(String hostPort) {
        parseHostPort(hostPort);
    }

    public boolean isValid() {
        return address != 0 && port != 0;
    }

    /** "a.b.c.d:port" */
    public String toHostString() {
        return ((address >> 24) & 255) + "." + ((address >> 16) & 255) + "." + ((address >> 8) & 255) + "." + (address & 255) + ":" + port;
    }

    /** Sets the address from a dotted quad; anything else leaves address 0. */
    public void setFromDotted(String host, int port) {
        this.port = port;
        this.address = 0;
        String[] parts = host.trim().split("\\.");
        if (parts.length != 4) {
            return;
        }
        long value = 0;
        try {
            for (String part : parts) {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return;
                }
                value = (value << 8) | octet;
            }
        } catch (NumberFormatException e) {
            return;
        }
        this.address = value;
    }

    /** Parses "ip:port". */
    public void parseHostPort(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
            setFromDotted(hostPort, 0);
            return;
        }
        int p;
        try {
            p = Integer.parseInt(hostPort.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            p = 0;
        }
        setFromDotted(hostPort.substring(0, colon), p);
    }
}
