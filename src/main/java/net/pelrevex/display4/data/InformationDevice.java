/*
 * Holds identifiers and codes that Gson maps to JSON keys with the same names as the fields. Every
 * field is final and is assigned once by the constructor, and the getters only read them. Nothing
 * in the class rejects null values.
 */
package net.pelrevex.display4.data;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/*
 * Enrollment, location, fixture and position information of the device.
 * */
public final class InformationDevice {

    @SerializedName(value = "locationName")
    private final String locationName;

    @SerializedName(value = "locationKey")
    private final String locationKey;

    @SerializedName(value = "locationCode")
    private final String locationCode;

    @SerializedName(value = "locationId")
    private final int locationId;

    @SerializedName(value = "fixtureCode")
    private final String fixtureCode;

    @SerializedName(value = "fixtureId")
    private final int fixtureId;

    @SerializedName(value = "positionId")
    private final int positionId;

    @SerializedName(value = "positionCode")
    private final String positionCode;

    @SerializedName(value = "enrollmentCode")
    private final String enrollmentCode;

    /**
     * Boxed so it can be null when there is no campaign, unlike the int identifiers, which cannot.
     */
    @SerializedName(value = "campaignId")
    private final Integer campaignId;

    public InformationDevice(
            @NotNull String enrollmentCode,
            @NotNull String locationKey,
            String locationName,
            @NotNull String locationCode,
            int locationId,
            @NotNull String fixtureCode,
            int fixtureId,
            int positionId,
            @NotNull String positionCode,
            Integer campaignId) {
        this.enrollmentCode = enrollmentCode;
        this.locationKey = locationKey;
        this.locationName = locationName;
        this.locationCode = locationCode;
        this.locationId = locationId;
        this.fixtureCode = fixtureCode;
        this.fixtureId = fixtureId;
        this.positionId = positionId;
        this.positionCode = positionCode;
        this.campaignId = campaignId;
    }

    public String getEnrollmentCode() {
        return enrollmentCode;
    }
    /**
     * May return null; unboxing the result into an int then throws NullPointerException.
     */
    public Integer getCampaignId() { return campaignId; }

    public String getLocationKey() {
        return locationKey;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getFixtureCode() {
        return fixtureCode;
    }

    public int getFixtureId() {
        return fixtureId;
    }

    public int getPositionId() {
        return positionId;
    }

    public String getPositionCode() {
        return positionCode;
    }

}
