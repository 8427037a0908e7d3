package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * A product (SKU) a display can be assigned with.
 * Public mutable fields with no checks.
 */
public class PreferencesSKU implements Serializable {
    private static final long serialVersionUID = 1L;

    public String sku = "";
    public String name = "";
    public String brand = "";
    public String model = "";
}
