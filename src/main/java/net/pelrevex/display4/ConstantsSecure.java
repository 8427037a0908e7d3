package net.pelrevex.display4;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The vendor backend's hosts. They come from a setting, not from the code: the Java system
 * property display4.api.host (a host with optional port, or several separated by commas; default
 * 127.0.0.1:8089, this machine) and display4.api.scheme (default https; local runs and tests
 * against the stand-in backend set http). The US pool is the same setting unless
 * display4.api.host.us names other hosts.
 */
public final class ConstantsSecure {
    public static final String HOST_PROPERTY = "display4.api.host";
    public static final String HOST_US_PROPERTY = "display4.api.host.us";
    public static final String SCHEME_PROPERTY = "display4.api.scheme";
    public static final String DEFAULT_HOST = "127.0.0.1:8089";
    public static final String DEFAULT_SCHEME = "https";

    private ConstantsSecure() {
    }

    /** The URL scheme of every backend call, without "://". */
    public static String getAPISCHEME() {
        String scheme = System.getProperty(SCHEME_PROPERTY);
        return (scheme == null || scheme.trim().isEmpty()) ? DEFAULT_SCHEME : scheme.trim();
    }

    /** The default host (the first of the pool) of the environment, e.g. "127.0.0.1:8089". */
    public static String getAPIHOST(EnviromentApp env) {
        return getAPIHOSTLIST(env).iterator().next();
    }

    /** The host pool PreferencesManager spreads requests over. Never empty. */
    public static Collection<String> getAPIHOSTLIST(EnviromentApp env) {
        return hosts(System.getProperty(HOST_PROPERTY));
    }

    /** The host pool of devices deployed in the US. Never empty. */
    public static Collection<String> getAPIHOSTLISTUS(EnviromentApp env) {
        String us = System.getProperty(HOST_US_PROPERTY);
        return hosts(us == null || us.trim().isEmpty() ? System.getProperty(HOST_PROPERTY) : us);
    }

    /** scheme://host/ of the default host; callers append their path. */
    public static String getBaseUrl(EnviromentApp env) {
        return getAPISCHEME() + "://" + getAPIHOST(env) + "/";
    }

    private static Collection<String> hosts(String setting) {
        ArrayList<String> list = new ArrayList<>();
        if (setting != null) {
            for (String host : setting.split(",")) {
                if (!host.trim().isEmpty()) {
                    list.add(host.trim());
                }
            }
        }
        if (list.isEmpty()) {
            list.add(DEFAULT_HOST);
        }
        return list;
    }
}
