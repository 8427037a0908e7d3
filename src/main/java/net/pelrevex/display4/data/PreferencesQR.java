package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * The fixture and display codes the location's QR campaign is marked on.
 * Public mutable fields with no checks.
 */
public class PreferencesQR implements Serializable {
    private static final long serialVersionUID = 1L;

    public String fixture;
    public String display;
}
