package app.device;

/**
 * Status values a LAN peer reports (DeviceConnection.onPacket fills them from TLV ids 8196-8214
 * and 8268). Plain field holder; shared by reference between connections in copyFrom.
 */
public class DeviceStatus {
    /** Remote timestamp (ids 8204 and the 8-byte read of the connect thread). */
    public volatile long timestamp = 0L;
    public volatile long value8208 = 0L;
    public volatile int value8196 = 0;
    public volatile int value8197 = 0;
    public volatile int value8199 = 0;
    public volatile int value8200 = 0;
    public volatile int value8201 = 0;
    public volatile int value8202 = 0;
    public volatile int value8268 = 0;
    public volatile boolean flag8198 = false;
    public volatile String text8203 = "";
    public volatile String text8207 = "";
    public volatile String text8210 = "";
    public volatile String text8211 = "";
    public volatile String text8212 = "";
    public volatile String text8213 = "";
    public volatile String text8214 = "";
    public volatile String hardware = "";
    public volatile String firmware = "";
}
