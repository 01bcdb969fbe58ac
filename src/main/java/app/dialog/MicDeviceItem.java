/*
 * Holds a microphone device name for one row of a selection list.
 */
package app.dialog;

public final class MicDeviceItem
{
    public String name = null;

    public MicDeviceItem() { super(); }
}
