/*
 * Immutable holder for a server address, connection id and token, all set once by the constructor.
 */
package app.dialog;

public final class ServerInfo
{
    public final String address;
    public final String connectId;
    public final String token;

    public ServerInfo(String addr, String id, String token)
    {
        address = addr;
        connectId = id;
        this.token = token;
    }
}
