package app.relay;

/** A control layout stored on the account: name (titleText), id (subtitle) and its content (iconUrl). */
public class HeaderInfo {
    public String titleText;
    public String subtitle;
    public String iconUrl;
}
