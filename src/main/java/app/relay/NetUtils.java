/*
 * Finds a textual IPv4 address for this host. It walks each network interface and its addresses in
 * enumeration order and returns the first address that is not loopback, or null when none matches
 * or the interfaces cannot be listed.
 */
package app.relay;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.conn.util.InetAddressUtils;

public abstract class NetUtils {
    public static String getLocalIpv4Address() {
        try {
            ArrayList<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                ArrayList<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress inetAddress : inetAddresses) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String sAddr = inetAddress.getHostAddress();
                        // The check runs on the address text, so IPv6 addresses are passed over
                        // here.
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);

                        if (isIPv4) {
                            boolean isLinkLocal = inetAddress.isLinkLocalAddress();
                            boolean isAnyLocal = inetAddress.isAnyLocalAddress();

                            return sAddr;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // The exception is only printed, and the method falls through to return null.
            ex.printStackTrace();
        }

        return null;
    }
}
