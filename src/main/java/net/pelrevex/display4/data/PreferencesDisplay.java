package net.pelrevex.display4.data;

import java.io.Serializable;

/**
 * Public mutable fields with no checks. type defaults to 0 and the other fields to null or 0.
 */
public class PreferencesDisplay implements Serializable {
    private static final long serialVersionUID = 1L;

	public int id;
	
	public String mac;
	public String name;
	public String model;
	public String manufacturer;
	public byte type = 0;
	public String modelname;
	
	public String code;
	public String sku;
	public String policy_id;
	public String tag;
	// SCIDs of the controller and sensor pad this display is bound to
	public String ctlSCID;
	public String padSCID;
}
