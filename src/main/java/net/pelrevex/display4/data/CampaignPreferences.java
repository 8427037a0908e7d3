/*
 * Empty abstract serializable type whose only member is its serialVersionUID of 3.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public abstract class CampaignPreferences implements Serializable {
    private static final long serialVersionUID = 3L;
}
