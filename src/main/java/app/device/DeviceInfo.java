package app.device;

/**
 * Descriptive values a LAN peer reports (DeviceConnection.onPacket fills them from TLV ids
 * 8704-8722). Plain field holder; shared by reference between connections in copyFrom.
 */
public class DeviceInfo {
    public volatile String text8704 = "";
    public volatile String text8706 = "";
    public volatile String text8708 = "";
    public volatile String text8709 = "";
    public volatile String text8722 = "";
    /** "major.minor.patch" from id 8705. */
    public volatile String version = "";
    public volatile double value8707 = 0d;
    public volatile double value8715 = 0d;
    public volatile double value8716 = 0d;
    public volatile double value8717 = 0d;
    public volatile double value8718 = 0d;
    public volatile double value8719 = 0d;
    public volatile double value8720 = 0d;
    public volatile double value8721 = 0d;
    public volatile float value8714 = 0f;
    public volatile byte value8710 = 0;
    public volatile byte value8713 = 0;
}
