package app.relay;

import android.graphics.drawable.BitmapDrawable;

/**
 * One application or game shortcut of a PC, as listed by the relay's shortcuts request: the icon
 * arrives as bytes and is decoded into icon when the favourites are loaded.
 */
public final class PhotoItem {
    public String id;

    /** Path of the program on the PC; its base name is the caption shown in the favourites. */
    public String path;

    public String title;

    /** 1 for a game, 0 for an application. */
    public int type;

    public byte[] iconData;

    public BitmapDrawable icon;
}
