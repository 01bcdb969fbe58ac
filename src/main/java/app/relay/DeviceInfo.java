package app.relay;

/**
 * A PC of the account as the PC list shows it (RelayClient.getDevices). The fields carry the
 * names the screens read: ssid is the PC name, ipAddress its state ("ready", "offline",
 * "sleeping", "booting", "connected"), vendor the device metadata tokens, connection the
 * constraint, roaming an invited PC (region = owner name, rssi = invitation time, quality = its
 * duration), apn (and hostname, which the PC list reads) the groups, mac the stream id, imsi the client id, serial the MAC address,
 * firmware the public host address and id the device id.
 */
public class DeviceInfo {
    public String ssid;
    public String ipAddress;
    public String altIpAddress;
    public String vendor;
    public String connection;
    public boolean roaming;
    public String region;
    public long quality;
    public long rssi;
    public String apn;
    public String mac;
    public String imsi;
    public String serial;
    public String firmware;
    public String id;
    public String hostname;
    public String appVersion;
    public String privateHost;
    public int privatePort;
    public int publicPort;
    public boolean readOnly;
    public boolean online;
    public boolean active;
    public boolean directMode;
    public boolean limited;
    /** Reported in crash reports: the host's minimum remote-action version and the owner's plan. */
    public String minRemoteActionVersion, subscription;

    /** A field-by-field copy, so a filtered list can be changed without touching the source. */
    public DeviceInfo copy() {
        DeviceInfo d = new DeviceInfo();
        d.ssid = ssid;
        d.ipAddress = ipAddress;
        d.altIpAddress = altIpAddress;
        d.vendor = vendor;
        d.connection = connection;
        d.roaming = roaming;
        d.region = region;
        d.quality = quality;
        d.rssi = rssi;
        d.apn = apn;
        d.mac = mac;
        d.imsi = imsi;
        d.serial = serial;
        d.firmware = firmware;
        d.id = id;
        d.hostname = hostname;
        d.appVersion = appVersion;
        d.privateHost = privateHost;
        d.privatePort = privatePort;
        d.publicPort = publicPort;
        d.readOnly = readOnly;
        d.online = online;
        d.active = active;
        d.directMode = directMode;
        d.limited = limited;
        d.minRemoteActionVersion = minRemoteActionVersion;
        d.subscription = subscription;
        return d;
    }
}
