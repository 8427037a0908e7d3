/*
 * Builds a campaign configuration from a server JSON object and exposes it read-only through
 * getters. fromJson creates the instance through the private constructor and stamps device
 * identity from DeviceConfig and Build. It then copies each key that is present and not JSON null
 * into its field, and any other field keeps its initializer default. No method changes a field
 * after a factory returns. fromPreferences stamps the same device fields and then always throws,
 * so fromJson is the only way to obtain an instance.
 */
package net.pelrevex.display4.data;

import app.device.DeviceConfig;

import android.content.pm.ActivityInfo;
import android.os.Build;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignPreferencesV4 implements Serializable {

	private static final long serialVersionUID = 4L;

	/**
	 * Stays -1 when the JSON has no usable CampaignID.
	 */
	private int ID = -1;
	/**
	 * Filled from the device at creation, together with deviceBrand and deviceModel, never from
	 * the JSON.
	 */
	private String targetMAC=  "";
	private String deviceBrand = "";
	private String deviceModel = "";
	
	private String mediaExitEvent = "";
	private String liftAction = "";
	private String touchAction = "";
	private String idleAction = "";
	private String idleURL = "";
	private String liftURL = "";
	private String touchURL = "";
	private String mediaServerURL = "";
	private String liftAPP = "";
	private String touchAPP = "";
	private boolean active = false;

	private String lastEdit = "";
	private String downloadTime = "";
	/**
	 * Comma-separated list built from the InfoType object; stays empty when InfoType is absent or
	 * null.
	 */
	private String infoType = "";
	private boolean enableMediaAudio = false;
	private boolean touchEnabled = false;
	private boolean allowMediaInterrupt = false;

	private boolean useNativeVideo = false;

	/**
	 * Replaced by the ScreenOrientation integer when one is present; otherwise the platform's
	 * unspecified-orientation constant remains.
	 */
	private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	private String scheduleFrom = "";
	private String scheduleTo = "";
	private String recurringTimeFrom = "";
	private String recurringTimeTo = "";

	private boolean defaultCampaign = false;
	private boolean touchedSameAsLifted = false;
	/**
	 * Defaults to 1 rather than 0 when CampaignType is missing.
	 */
	private int campaignType = 1;
	/**
	 * Filled from the JSON key ScreenRotation, not from a key named after this field.
	 */
	private int campaignRotation = 0;
	private boolean dndIdle = false;
	private String mediaServerToken = "";
	private String mediaServerType = "";
	private boolean scidCampaign = false;
	private boolean resumeIdleVideo = false;
	private boolean isIdlePlaylist = false;
	private String introAction = "";
	private String introURL = "";

	private String idlePlayList = "";
	private String idlePlayListHtml = "";
	/**
	 * Taken from the top-level Version key, not from inside the playlist data.
	 */
	private int idlePlayListVersion = 0;
	/**
	 * Filled from the PlaylistOverlayEnabled key.
	 */
	private boolean idlePlayListOvBanner = false;


	/**
	 * Private, so instances can only come from the static factories.
	 */
	private CampaignPreferencesV4(){
	}
	public final String getTouchAction() {return touchAction;}

	public final boolean isActive() {
		return active;
	}
	
	public final boolean isAllowMediaInterrupt() {
		return allowMediaInterrupt;
	}

	public final String getTouchURL() {return touchURL;}

	public final boolean isDefaultCampaign() {
		return defaultCampaign;
	}

	
	public final boolean isEnableMediaAudio() {
		return enableMediaAudio;
	}

	public boolean isIdlePlayListOvBanner() {
		return idlePlayListOvBanner;
	}
	
	public final boolean isTouchEnabled() {
		return touchEnabled;
	}

	public final boolean isTouchedSameAsLifted() {
		return touchedSameAsLifted;
	}
	
	public boolean isUseNativeVideo() {return useNativeVideo;}
	
	public final int getCampaignType() {
		return campaignType;
	}

	public final boolean isDndIdle() {return dndIdle;}

	public final int getID() {
		return ID;
	}
	
	public final String getIdleAction() {
		return idleAction;
	}

	public final String getIdlePlayList() {
		return idlePlayList;
	}

	public String getIdlePlayListHtml() {
		return idlePlayListHtml;
	}

	public int getIdlePlayListVersion() {
		return idlePlayListVersion;
	}
	
	public final String getIdleURL() {			
		return idleURL;
	}

	public final String getIntroAction() {
		return introAction;
	}

	public final String getIntroURL() {
		return introURL;
	}
	
	public final String getLastEdit() {
		return lastEdit;
	}
	
	public final String getLiftAPP() {
		return liftAPP;
	}
	
	public final String getLiftAction() {
		return liftAction;
	}
	
	public final String getLiftURL() {			
		return liftURL;
	}

	public final String getMediaServerToken() {
		return mediaServerToken;
	}
	public final String getMediaServerType(){ return mediaServerType;}

	public final String getMediaServerURL() {
		return mediaServerURL;
	}

	public final String getRecurringTimeFrom() {
		return recurringTimeFrom;
	}
	
	public final String getRecurringTimeTo() {
		return recurringTimeTo;
	}
	
	public final int getCampaignRotation() {
		return campaignRotation;
	}

	public final boolean isScidCampaign() {
		return scidCampaign;
	}

	public final String getScheduleFrom() {
		return scheduleFrom;
	}
	
	public final String getScheduleTo() {
		return scheduleTo;
	}

	// The schedule fields under the names PreferencesManager reads them by.
	public final String getStartDate() { return scheduleFrom; }
	public final String getEndDate() { return scheduleTo; }
	public final String getStartTime() { return recurringTimeFrom; }
	public final String getEndTime() { return recurringTimeTo; }
	public final String getDate() { return lastEdit; }
	
	public final int getScreenOrientation() {
		return screenOrientation;
	}
	
	public final String getTouchAPP() {
		return touchAPP;
	}
	
	public final boolean isResumeIdleVideo(){
		return resumeIdleVideo;
	}

	public final boolean isIdlePlaylist(){
		return isIdlePlaylist;
	}

	/**
	 * Keys are matched case-sensitively, and a missing or null key leaves its default in place. A
	 * present value that org.json cannot coerce to the requested type throws JSONException, and
	 * the partly filled instance is discarded. For example, {"CampaignID":7,"Active":true} yields
	 * ID 7, active true, campaignType 1 and empty strings for the rest.
	 */
	public static final CampaignPreferencesV4 fromJson( JSONObject _jsonObject ) throws JSONException {
		CampaignPreferencesV4 preferencesV4 = new CampaignPreferencesV4();
		
		// Device identity is set before any parsing, so it is the same whatever the JSON contains.
		preferencesV4.targetMAC = DeviceConfig.getScid();
		preferencesV4.deviceBrand = Build.MANUFACTURER;
		preferencesV4.deviceModel = Build.MODEL;

		if( _jsonObject.has( "MediaExitEvent" ) && !_jsonObject.isNull( "MediaExitEvent" ) ) preferencesV4.mediaExitEvent = _jsonObject.getString( "MediaExitEvent" );
		if( _jsonObject.has( "LiftAction" ) && !_jsonObject.isNull( "LiftAction" ) ) preferencesV4.liftAction = _jsonObject.getString( "LiftAction" );
		if( _jsonObject.has( "TouchAction" ) && !_jsonObject.isNull( "TouchAction" ) ) preferencesV4.touchAction = _jsonObject.getString( "TouchAction" );
		if( _jsonObject.has( "IdleAction" ) && !_jsonObject.isNull( "IdleAction" ) ) preferencesV4.idleAction = _jsonObject.getString( "IdleAction" );
		if( _jsonObject.has( "IdleURL" ) && !_jsonObject.isNull( "IdleURL" ) ) preferencesV4.idleURL = _jsonObject.getString( "IdleURL" );
		if( _jsonObject.has( "LiftURL" ) && !_jsonObject.isNull( "LiftURL" ) ) preferencesV4.liftURL = _jsonObject.getString( "LiftURL" );
		if( _jsonObject.has( "TouchURL" ) && !_jsonObject.isNull( "TouchURL" ) ) preferencesV4.touchURL = _jsonObject.getString( "TouchURL" );
		if( _jsonObject.has( "MediaServerURL" ) && !_jsonObject.isNull( "MediaServerURL" ) ) preferencesV4.mediaServerURL = _jsonObject.getString( "MediaServerURL" );
		if( _jsonObject.has( "LiftAPP" ) && !_jsonObject.isNull( "LiftAPP" ) ) preferencesV4.liftAPP = _jsonObject.getString( "LiftAPP" );
		if( _jsonObject.has( "TouchAPP" ) && !_jsonObject.isNull( "TouchAPP" ) ) preferencesV4.touchAPP = _jsonObject.getString( "TouchAPP" );		
		if( _jsonObject.has( "Active" ) && !_jsonObject.isNull( "Active" ) ) preferencesV4.active = _jsonObject.getBoolean( "Active" );
		if( _jsonObject.has( "LastEdit" ) && !_jsonObject.isNull( "LastEdit" ) ) preferencesV4.lastEdit = _jsonObject.getString( "LastEdit" );
		if( _jsonObject.has( "DownloadTime" ) && !_jsonObject.isNull( "DownloadTime" ) ) preferencesV4.downloadTime = _jsonObject.getString( "DownloadTime" );
		// CampaignID supplies the campaign's ID.
		if( _jsonObject.has( "CampaignID" ) && !_jsonObject.isNull( "CampaignID" ) ) preferencesV4.ID = _jsonObject.getInt( "CampaignID" );
		if( _jsonObject.has( "InfoType" ) && !_jsonObject.isNull( "InfoType" ) ) {
			// Joins entries "0".."2" with commas; falls back to all three types when none are set
			StringBuilder builder = new StringBuilder( 64 );
			// Throws JSONException when InfoType is present but is not an object.
			JSONObject infoTypes = _jsonObject.getJSONObject( "InfoType" );
			
			// Formatting with "%s" leaves the string unchanged. The length checks before entries
			// "1" and "2" prevent a leading comma when earlier entries are missing, so
			// {"1":"phone"} gives "phone" and {"0":"zip","2":"email"} gives "zip,email".
			if( infoTypes.has( "0" ) && !infoTypes.isNull( "0" ) ) builder.append( String.format( "%s", infoTypes.getString( "0" )));
			if( infoTypes.has( "1" ) && !infoTypes.isNull( "1" ) ) { if( builder.length() > 0 ) builder.append( ',' ); builder.append( String.format( "%s", infoTypes.getString( "1" ))); }
			if( infoTypes.has( "2" ) && !infoTypes.isNull( "2" ) ) { if( builder.length() > 0 ) builder.append( ',' ); builder.append( String.format( "%s", infoTypes.getString( "2" ))); }
			
			// An InfoType object with none of the keys "0" to "2", such as {}, yields the
			// three-value default.
			preferencesV4.infoType = builder.length() > 0 ? builder.toString() : "zip,phone,email";
		}
				
		if( _jsonObject.has( "EnableMediaAudio" ) && !_jsonObject.isNull( "EnableMediaAudio" ) ) preferencesV4.enableMediaAudio = _jsonObject.getBoolean( "EnableMediaAudio" );				
		if( _jsonObject.has( "TouchEnabled" ) && !_jsonObject.isNull( "TouchEnabled" ) ) preferencesV4.touchEnabled = _jsonObject.getBoolean( "TouchEnabled" );				
		// The key is read exactly as spelled here, AllowMediaInterupt, so a payload must use that
		// spelling to set the flag.
		if( _jsonObject.has( "AllowMediaInterupt" ) && !_jsonObject.isNull( "AllowMediaInterupt" ) ) preferencesV4.allowMediaInterrupt = _jsonObject.getBoolean( "AllowMediaInterupt" );
		if( _jsonObject.has( "UseNativeVideo" ) && !_jsonObject.isNull( "UseNativeVideo" ) ) preferencesV4.useNativeVideo = _jsonObject.getBoolean( "UseNativeVideo" );
		if( _jsonObject.has( "ScreenOrientation" ) && !_jsonObject.isNull( "ScreenOrientation" ) ) preferencesV4.screenOrientation = _jsonObject.getInt( "ScreenOrientation" );
		if( _jsonObject.has( "ScheduleFrom" ) && !_jsonObject.isNull( "ScheduleFrom" ) ) preferencesV4.scheduleFrom = _jsonObject.getString( "ScheduleFrom" );
		if( _jsonObject.has( "ScheduleTo" ) && !_jsonObject.isNull( "ScheduleTo" ) ) preferencesV4.scheduleTo = _jsonObject.getString( "ScheduleTo" );
		if( _jsonObject.has( "RecurringTimeFrom" ) && !_jsonObject.isNull( "RecurringTimeFrom" ) ) preferencesV4.recurringTimeFrom = _jsonObject.getString( "RecurringTimeFrom" );
		if( _jsonObject.has( "RecurringTimeTo" ) && !_jsonObject.isNull( "RecurringTimeTo" ) ) preferencesV4.recurringTimeTo = _jsonObject.getString( "RecurringTimeTo" );
		if( _jsonObject.has( "DefaultCampaign" ) && !_jsonObject.isNull( "DefaultCampaign" ) ) preferencesV4.defaultCampaign = _jsonObject.getBoolean( "DefaultCampaign" );
		if( _jsonObject.has( "TouchedSameAsLifted" ) && !_jsonObject.isNull( "TouchedSameAsLifted" ) ) preferencesV4.touchedSameAsLifted = _jsonObject.getBoolean( "TouchedSameAsLifted" );
		if( _jsonObject.has( "CampaignType" ) && !_jsonObject.isNull( "CampaignType" ) ) preferencesV4.campaignType = _jsonObject.getInt( "CampaignType" );
		// ScreenRotation feeds campaignRotation, which getCampaignRotation returns.
		if( _jsonObject.has( "ScreenRotation" ) && !_jsonObject.isNull( "ScreenRotation" ) ) preferencesV4.campaignRotation = _jsonObject.getInt( "ScreenRotation" );
		if( _jsonObject.has( "DNDIdle" ) && !_jsonObject.isNull( "DNDIdle" ) ) preferencesV4.dndIdle = _jsonObject.getBoolean( "DNDIdle" );
		if( _jsonObject.has( "MediaServerToken" ) && !_jsonObject.isNull( "MediaServerToken" ) ) preferencesV4.mediaServerToken = _jsonObject.getString( "MediaServerToken" );
		if( _jsonObject.has( "MediaServerType" ) && !_jsonObject.isNull( "MediaServerType" ) ) preferencesV4.mediaServerType = _jsonObject.getString( "MediaServerType" );
		if( _jsonObject.has( "SCIDCampaign" ) && !_jsonObject.isNull( "SCIDCampaign" ) ) preferencesV4.scidCampaign = _jsonObject.getBoolean( "SCIDCampaign" );
		if( _jsonObject.has( "ResumeIdleVideo" ) && !_jsonObject.isNull( "ResumeIdleVideo" ) ) preferencesV4.resumeIdleVideo = _jsonObject.getBoolean( "ResumeIdleVideo" );
		if( _jsonObject.has( "IntroAction" ) && !_jsonObject.isNull( "IntroAction" ) ) preferencesV4.introAction = _jsonObject.getString( "IntroAction" );
		if( _jsonObject.has( "IntroURL" ) && !_jsonObject.isNull( "IntroURL" ) ) preferencesV4.introURL = _jsonObject.getString( "IntroURL" );
		// Idle playlist settings
		if( _jsonObject.has( "IsIdlePlaylist" ) && !_jsonObject.isNull( "IsIdlePlaylist" ) ) preferencesV4.isIdlePlaylist = _jsonObject.getBoolean( "IsIdlePlaylist" );
		if( _jsonObject.has( "IdlePlaylistItems" ) && !_jsonObject.isNull( "IdlePlaylistItems" ) ) preferencesV4.idlePlayList = _jsonObject.getString( "IdlePlaylistItems" );
		if( _jsonObject.has( "IdlePlaylistHtml" ) && !_jsonObject.isNull( "IdlePlaylistHtml" ) ) preferencesV4.idlePlayListHtml = _jsonObject.getString( "IdlePlaylistHtml" );

		if (_jsonObject.has("Version") && !_jsonObject.isNull("Version"))
			preferencesV4.idlePlayListVersion = _jsonObject.getInt("Version");

		if (_jsonObject.has("PlaylistOverlayEnabled") && !_jsonObject.isNull("PlaylistOverlayEnabled"))
			preferencesV4.idlePlayListOvBanner= _jsonObject.getBoolean("PlaylistOverlayEnabled");

		return preferencesV4;

	}

	/**
	 * The instance built here never reaches the caller, because the method ends in the throw below
	 * after stamping the device fields.
	 */
	public final static CampaignPreferencesV4 fromPreferences( CampaignPreferences _oldPreferences ){
		CampaignPreferencesV4 preferencesV4 = new CampaignPreferencesV4();
		preferencesV4.targetMAC = DeviceConfig.getScid();
		preferencesV4.deviceBrand = Build.MANUFACTURER;
		preferencesV4.deviceModel = Build.MODEL;

		// The legacy preferences hold no values to convert; this always fails.
		throw new NullPointerException();
	}
	

    /**
     * Always returns an empty string.
     */
    @Override
    public String toString(){
        return "";
    }

}
