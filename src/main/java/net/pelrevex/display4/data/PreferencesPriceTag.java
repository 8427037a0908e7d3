package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * A price tag a campaign page follows (WebBridge.setPriceTagURL): its data URL, the last data and
 * its version, and the page's script to call when the data changes.
 */
public class PreferencesPriceTag implements Serializable {
    private static final long serialVersionUID = 1L;

    public long ver;
    public String url = "";
    public String data = "";
    public boolean notify;
    public String callback = "";
}
