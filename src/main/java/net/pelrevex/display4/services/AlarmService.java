package net.pelrevex.display4.services;

import app.device.DeviceConfig;

import app.campaign.PreferencesManager;

import app.network.NetworkHelper;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.data.PreferencesAlarmEvent;

import timber.log.Timber;

import java.io.IOException;

/**
 * Background service that polls SIM, headphones, WiFi and charger state on one thread, raises
 * removal alarms after their delays, and plays the alarm tone and vibration while the state
 * machine fires. State is static and shared with other services.
 */
public class AlarmService extends Service
{
	// Members
	private static Vibrator vibrator = null;
	private static AudioManager audioManager = null;
	private static TelephonyManager telephonyManager = null;
	private static ActivityManager activityManager = null;
	private static SoundPool soundPool = null;
	private static int alarmStreamId = 0;
	/**
	 * Written by the monitor thread and read by other threads, hence volatile.
	 */
	public static volatile long powerRemainingSeconds = 0;
	private static volatile boolean serviceRunning = false;
	private static volatile Thread monitorThread = null;
	private static int [] toneIds = { 0, 0, 0, 0, 0 };

	static long removalDelayMs = 5 * 1000;
	static long wifiLostDelayMs = 5 * 1000;
	static long ringTimeoutMs = 5 * 1000;
	static long powerLossDelayMs = 10 * 1000;
	static long powerAlarmDurationMs = 20 * 1000;

	public static volatile boolean alarmActive = false;
	public static volatile boolean simRemovalAlarm = false;
	public static volatile boolean wifiLostAlarm = false;
	public static volatile boolean powerRemovalAlarm = false;
	public static volatile boolean smartPowerRemovalAlarm = false;
	public static volatile boolean headphonesRemovalAlarm = false;

	// Binding is not supported
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	// True when the alarm is active but none of the removal alarms caused it
	public static boolean isAlarmOnlyAudible()
	{
		// smartPowerRemovalAlarm is not part of this check, so the warning stage does not count as
		// a removal cause.
		boolean alarmOnlyAudible = AlarmService.alarmActive && !AlarmService.simRemovalAlarm && !AlarmService.wifiLostAlarm && !AlarmService.powerRemovalAlarm && !AlarmService.headphonesRemovalAlarm;
		return alarmOnlyAudible;
	}

	// Background thread
	private final static Runnable monitorTask = new Runnable() { @Override public void run() { AlarmService.monitorLoop(); } };

	// Main loop
	public static void monitorLoop()
	{
		try
		{
			// Ramp up
			try { Thread.sleep(10000); } catch (InterruptedException e) { if (!serviceRunning) { return; } }

			// Init
			boolean simReady = false;
			int simActive = 0;
			boolean wiredPhonesOn = false;
			int wiredPhonesActive = 0;
			boolean wifiConnected = false;
			int wifiActive = 0;
			boolean pluggedInCharger = false;
			boolean powerActive = false;
			long now;
			long timePowerAlarm = 0;
			long timeRemovalAlarm = 0;
			long timeHeadphonesAlarm = 0;
			long timeWifiAlarm = 0;
			long timeAlarmed = 0;
			boolean lowMemory;
			PreferencesAlarmEvent prefAlarmLog = new PreferencesAlarmEvent();
			// Starts as true so that the first pass that finds the player running removes log 42
			// and records log 41.
			prefAlarmLog.event = true;
			PreferencesAlarmEvent prefLowMemoryLog = new PreferencesAlarmEvent();
			PreferencesAlarmEvent prefServerTimeLog = new PreferencesAlarmEvent();

			// Enabled flags for each feature
			boolean alarmsEnabled = false;
			boolean powerAlarmEnabled = false;
			boolean powerWarnEnabled = false;
			boolean wiredPhonesAlarmEnabled = false;
			boolean wifiAlarmEnabled = false;
			boolean simAlarmEnabled = false;

			// Main infinite loop
			while (AlarmService.serviceRunning)
			{
				// Check which alarms are enabled, flags that could not be read stay off
				powerAlarmEnabled = false;
				powerWarnEnabled = false;
				wiredPhonesAlarmEnabled = false;
				wifiAlarmEnabled = false;
				simAlarmEnabled = false;
				try
				{
					powerAlarmEnabled = DeviceConfig.getEventPowerRemoval();
					powerWarnEnabled = DeviceConfig.getEventWarningPower();
					wiredPhonesAlarmEnabled = DeviceConfig.getEventHeadphonesRemoval();
					wifiAlarmEnabled = DeviceConfig.getEventLostWifi();
					simAlarmEnabled = DeviceConfig.getEventSimRemoval();
				}
				catch (Exception e) {}
				// Current time
				now = System.currentTimeMillis();

				// Mirror device enabled state
				if (StateMachineService.isEnabled())
				{
					// Alarms state
					alarmsEnabled = StateMachineService.areAlarmsEnabled();
					boolean armed = StateMachineService.isArmed();
					boolean playerRunning = MediaPlayerActivity.isRunning;

					// If device is armed and the player activity is gone for a while then log it
					if (armed && alarmsEnabled && !playerRunning)
					{
						if (prefAlarmLog.time == 0)
						{
							prefAlarmLog.time = now;
						}
						else if (!prefAlarmLog.event && (now < prefAlarmLog.time || now - prefAlarmLog.time > 20 * 1000))
						{
							prefAlarmLog.event = true;
							PreferencesManager.getInstance().removeSentLog(41, "");
							PreferencesManager.getInstance().addRealtimeLog(42, now, "");
						}
					}
					// If device is armed and the player activity is running, then make sure the log is reverted
					else if (armed && alarmsEnabled && playerRunning)
					{
						if (prefAlarmLog.event)
						{
							prefAlarmLog.event = false;
							PreferencesManager.getInstance().removeSentLog(42, "");
							PreferencesManager.getInstance().addRealtimeLog(41, now, "");
						}

						if (prefAlarmLog.time != 0)
						{
							prefAlarmLog.time = 0;
						}
					}
					// If device is not armed then reset the timer
					else if (!armed || (armed && !alarmsEnabled))
					{
						if (!prefAlarmLog.event && prefAlarmLog.time != 0)
						{
							prefAlarmLog.time = 0;
						}
					}

					// Check how much ram
					try
					{
						ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
						activityManager.getMemoryInfo(memInfo);
						lowMemory = memInfo.lowMemory;
					}
					// Assume low = 0
					catch (Exception e) { e.printStackTrace(); lowMemory = false; }

					// If device is low on ram
					if (lowMemory)
					{
						// If first time found, then store time
						if (prefLowMemoryLog.time == 0)
						{
							prefLowMemoryLog.time = now;
						}
						// If not sent to server yet, and alarm is older than 20 seconds
						else if (!prefLowMemoryLog.event && (now < prefLowMemoryLog.time || now - prefLowMemoryLog.time > 20 * 1000))
						{
							prefLowMemoryLog.event = true;
							PreferencesManager.getInstance().addRealtimeLog(29, now, "ON");
						}
					}
					else
					{
						// If sent to server before, then send the end of it now
						if (prefLowMemoryLog.event)
						{
							prefLowMemoryLog.event = false;
							PreferencesManager.getInstance().addRealtimeLog(29, now, "OFF");
						}

						// If time is stored, then reset data, alarm is no longer necessary
						if (prefLowMemoryLog.time != 0)
						{
							prefLowMemoryLog.time = 0;
						}
					}

					// If device shows that it doesn't know time
					if (DeviceConfig.getServerTimeWarning())
					{
						// If first time found, then store time
						if (prefServerTimeLog.time == 0)
						{
							prefServerTimeLog.time = now;
						}
						// If not sent to server yet, and alarm is older than 20 seconds
						else if (!prefServerTimeLog.event && (now < prefServerTimeLog.time || now - prefServerTimeLog.time > 20 * 1000))
						{
							prefServerTimeLog.event = true;
							PreferencesManager.getInstance().addRealtimeLog(27, now, "ON");
						}
					}
					else
					{
						// If sent to server before, then send the end of it now
						if (prefServerTimeLog.event)
						{
							prefServerTimeLog.event = false;
							PreferencesManager.getInstance().addRealtimeLog(27, now, "OFF");
						}

						// If time is stored, then reset data, alarm is no longer necessary
						if (prefServerTimeLog.time != 0)
						{
							prefServerTimeLog.time = 0;
						}
					}

					// If all alarms are disabled and the state machine is not firing an alarm
					// then remove alarms and wait 10 seconds
					if ((!powerAlarmEnabled && !powerWarnEnabled && !wiredPhonesAlarmEnabled && !wifiAlarmEnabled && !simAlarmEnabled) && !StateMachineService.isAlarmFiring())
					{
						// If SIM card alarm was started or is running
						if (simActive != 0)
						{
							if (simRemovalAlarm)
							{
								simRemovalAlarm = false;
								SensorService.updateState();
							}
							simActive = 0;
						}

						// If plugged in headphones alarm was started or running
						if (wiredPhonesActive != 0)
						{
							if (headphonesRemovalAlarm)
							{
								headphonesRemovalAlarm = false;
								SensorService.updateState();
							}
							wiredPhonesActive = 0;
						}

						// If WiFi available alarm was started or running
						if (wifiActive != 0)
						{
							if (wifiLostAlarm)
							{
								wifiLostAlarm = false;
								SensorService.updateState();
							}
							wifiActive = 0;
						}

						// If Power available alarm was started or running
						if (powerActive)
						{
							if (powerRemovalAlarm)
							{
								powerRemovalAlarm = false;
								SensorService.updateState();
							}

							if (smartPowerRemovalAlarm)
							{
								smartPowerRemovalAlarm = false;
								SensorService.updateState();
								StateMachineService.setSmartPowerAlarm(false);
								cancelVibration();
							}
							powerActive = false;
						}

						// If alarm tone is running then stop it
						if (alarmActive)
						{
							alarmActive = false;
							SensorService.updateState();
							StateMachineService.setAlarmActive(false);
							stopAlarmTone();
							cancelVibration();
						}

						// Wait 10 seconds to recheck
						try { Thread.sleep(10000); } catch (InterruptedException e) { if (!serviceRunning) { return; } }
						continue;
					}

					// Set delays
					try
					{
						// Config values are in seconds. Example: 5 gives 5000 ms. If a getter
						// throws, the values after it keep their previous pass (or initial)
						// values.
						removalDelayMs = DeviceConfig.getAlarmDelay() * 1000 ;
						// When the state machine has alarms enabled, WiFi loss waits a fixed 40 s.
						// Otherwise it uses the removal delay.
						wifiLostDelayMs = StateMachineService.areAlarmsEnabled() ? 40 * 1000 : removalDelayMs;
						ringTimeoutMs = DeviceConfig.getSirenTimeout() * 1000;
						powerLossDelayMs = DeviceConfig.getEventWarningPowerN() * 1000;
						// The duration is measured from the start of the power loss, so it
						// includes the loss delay. Example: delay 10 s and duration 20 s give
						// 30000 ms. The smart alarm fires after 10 s unplugged and the full power
						// alarm after 30 s.
						powerAlarmDurationMs = powerLossDelayMs + (DeviceConfig.getEventWarningPowerX() * 1000);
					}
					catch (Exception e) {}

					// 1st alarm ---------------------------------------------------------------------------------------
					// If we are active
					if (simAlarmEnabled && telephonyManager != null)
					{
						// Get SIM read status
						simReady = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;

						// If we were active or alarm was sent
						if (simActive != 0)
						{
							// If present, then clear counters
							if (simReady)
							{
								if (timeRemovalAlarm > 0)
								{
									timeRemovalAlarm = 0;
								}

								if (AlarmService.simRemovalAlarm)
								{
									AlarmService.simRemovalAlarm = false;
									SensorService.updateState();
								}
							}
							// SIM is removed and alarm has not been fired yet
							else if (!AlarmService.simRemovalAlarm)
							{
								// Removal found, then start timer
								if (removalDelayMs != 0 && timeRemovalAlarm <= 0)
								{
									timeRemovalAlarm = now;
								}
								// SIM is removed long enough then start alarm
								else if (removalDelayMs == 0 || now < timeRemovalAlarm || now - timeRemovalAlarm > removalDelayMs)
								{
									NetworkHelper.logEvent(now, "SimRemoval");
									AlarmService.simRemovalAlarm = true;
									SensorService.updateState();
								}
							}
						}
						else
						{
							// Make sure it is present initially
							if (simReady)
							{
								simActive = 1;
								timeRemovalAlarm = 0;
							}
						}
					}
					// Make sure all timers and alarm are gone
					else if (simActive != 0)
					{
						if (AlarmService.simRemovalAlarm)
						{
							AlarmService.simRemovalAlarm = false;
							SensorService.updateState();
						}
						simActive = 0;
					}

					//	2nd alarm ---------------------------------------------------------------------------------------
					// If we are active
					if (wiredPhonesAlarmEnabled)
					{
						// Get headphones status
						wiredPhonesOn = audioManager.isWiredHeadsetOn();

						// If we were active or alarm was sent
						if (wiredPhonesActive != 0)
						{
							// If present, then clear counters
							if (wiredPhonesOn)
							{
								if (timeHeadphonesAlarm > 0)
								{
									timeHeadphonesAlarm = 0;
								}

								if (AlarmService.headphonesRemovalAlarm)
								{
									AlarmService.headphonesRemovalAlarm = false;
									SensorService.updateState();
								}
							}
							// Headphones are removed and alarm has not been fired yet
							else if (!AlarmService.headphonesRemovalAlarm)
							{
								// Removal found, then start timer
								if (removalDelayMs != 0 && timeHeadphonesAlarm <= 0)
								{
									timeHeadphonesAlarm = now;
								}
								// Headphones are removed long enough then start alarm
								else if (removalDelayMs == 0 || now < timeHeadphonesAlarm || now - timeHeadphonesAlarm > removalDelayMs)
								{
									NetworkHelper.logEvent(now, "HeadPhonesRemoval");
									AlarmService.headphonesRemovalAlarm = true;
									SensorService.updateState();
								}
							}
						}
						else
						{
							// Make sure it is present initially
							if (wiredPhonesOn)
							{
								wiredPhonesActive = 1;
								timeHeadphonesAlarm = 0;
							}
						}
					}
					// Make sure all timers and alarm are gone
					else if (wiredPhonesActive != 0)
					{
						if (AlarmService.headphonesRemovalAlarm)
						{
							AlarmService.headphonesRemovalAlarm = false;
							SensorService.updateState();
						}
						wiredPhonesActive = 0;
					}

					// 3rd alarm ---------------------------------------------------------------------------------------
					// If we are active
					if (wifiAlarmEnabled)
					{
						// Check for connectivity
						wifiConnected = SensorService.isWifiConnected();

						// If we were active or alarm was sent
						if (wifiActive != 0)
						{
							// If present, then clear counters
							if (wifiConnected)
							{
								if (timeWifiAlarm > 0)
								{
									timeWifiAlarm = 0;
								}

								if (AlarmService.wifiLostAlarm)
								{
									AlarmService.wifiLostAlarm = false;
									SensorService.updateState();
								}
							}
							// WiFi is gone and alarm has not been fired yet
							else if (!AlarmService.wifiLostAlarm)
							{
								// WiFi just got lost, then start timer
								if (wifiLostDelayMs != 0 && timeWifiAlarm <= 0)
								{
									timeWifiAlarm = now;
								}
								// WiFi lost for a while then start alarm
								else if (wifiLostDelayMs == 0 || now < timeWifiAlarm || now - timeWifiAlarm > wifiLostDelayMs)
								{
									NetworkHelper.logEvent(now, "WiFiLost");
									AlarmService.wifiLostAlarm = true;
									SensorService.updateState();
								}
							}
						}
						else
						{
							// Make sure it is present initially
							if (wifiConnected)
							{
								wifiActive = 1;
								timeWifiAlarm = 0;
							}
						}
					}
					// Make sure all timers and alarm are gone
					else if (wifiActive != 0)
					{
						if (AlarmService.wifiLostAlarm)
						{
							AlarmService.wifiLostAlarm = false;
							SensorService.updateState();
						}
						wifiActive = 0;
					}

					// 4th alarm ---------------------------------------------------------------------------------------
					// If we are active
					if (powerAlarmEnabled || powerWarnEnabled)
					{
						// Read the plugged value
						pluggedInCharger = (SensorService.getPluggedType() > 0);
						Timber.d(" --> isPluggedBattery : %s", pluggedInCharger + ":" + powerAlarmEnabled);

						// If we are in idle mode then we must skip the "must be plugged in" rule
						boolean skipConditions = removalDelayMs == 0 || StateMachineService.isIdle() || StateMachineService.isInactive();

						// If we were active or alarm was sent
						if (powerActive)
						{
							// If present, then clear counters
							if (powerWarnEnabled)
							{
								if (pluggedInCharger)
								{
									if (timePowerAlarm > 0L) {
										timePowerAlarm = 0L;
									}
									if (powerRemovalAlarm) {
										powerRemovalAlarm = false;
										SensorService.updateState();
									}
									if (smartPowerRemovalAlarm) {
										smartPowerRemovalAlarm = false;
										SensorService.updateState();
										StateMachineService.setSmartPowerAlarm(false);
										cancelVibration();
									}
								} else if (!AlarmService.powerRemovalAlarm) {
									Timber.d("--> timePowerLoss: %s", timePowerAlarm);
									if (timePowerAlarm > 0L)
									{
										if (!smartPowerRemovalAlarm && (now < timePowerAlarm || now - timePowerAlarm > powerLossDelayMs))
										{
											NetworkHelper.logEvent(now, "SmartPowerRemoval");
											smartPowerRemovalAlarm = true;
											SensorService.updateState();
											StateMachineService.setSmartPowerAlarm(true);
											startVibration();
											// Seconds left before the full power alarm, counted
											// from the first unplugged pass. Example: duration
											// 30000 ms and 10500 ms elapsed gives 19, since
											// integer division truncates. If the clock moved
											// backwards, elapsed counts as 0 and the full duration
											// is reported.
											powerRemainingSeconds = (powerAlarmDurationMs - (now < timePowerAlarm ? 0 : now - timePowerAlarm)) / 1000;
										} else if (smartPowerRemovalAlarm) {
											if (now < timePowerAlarm || now - timePowerAlarm > powerAlarmDurationMs )
											{
												NetworkHelper.logEvent(now, "PowerRemoval");
												powerRemovalAlarm = true;
												smartPowerRemovalAlarm = false;
												SensorService.updateState();
												StateMachineService.setSmartPowerAlarm(false);
												cancelVibration();
											}
											else
											{
												powerRemainingSeconds = (powerAlarmDurationMs - (now < timePowerAlarm ? 0 : now - timePowerAlarm)) / 1000;
											}
										}
									} else if (skipConditions) {
										timePowerAlarm = now;
									}
								}
							}
							else if (powerAlarmEnabled)
							{
								if (!pluggedInCharger || timePowerAlarm > 0L || AlarmService.powerRemovalAlarm)
								{
									Timber.d(" --> necessary alarm "+timePowerAlarm+" -> plugged "+pluggedInCharger+" alarmPower : "+AlarmService.powerRemovalAlarm + " notIdle : " + skipConditions);
									if (pluggedInCharger)
									{
										if (timePowerAlarm > 0L) timePowerAlarm = 0L;
										if (AlarmService.powerRemovalAlarm)
										{
											AlarmService.powerRemovalAlarm = false;
											SensorService.updateState();
										}
									}
									else if (!AlarmService.powerRemovalAlarm && skipConditions)
									{
										if (removalDelayMs == 0 || timePowerAlarm > 0L)
										{
											if (removalDelayMs == 0 || now < timePowerAlarm || now - timePowerAlarm > removalDelayMs)
											{
												NetworkHelper.logEvent(now, "PowerRemoval");
												AlarmService.powerRemovalAlarm = true;
												SensorService.updateState();
											}
										}
										else
										{
											timePowerAlarm = now;
										}
									}
								}
								else if (pluggedInCharger)
								{
									StateMachineService.setAlarmActive(false);
								}
							}
						}
						else
						{
							// Make sure it is plugged in initially
							if (pluggedInCharger)
							{
								powerActive = true;
								timePowerAlarm = 0L;
							}
						}
					}
					// Make sure all timers and alarm are gone
					else if (powerActive)
					{
						if (AlarmService.powerRemovalAlarm)
						{
							AlarmService.powerRemovalAlarm = false;
							SensorService.updateState();
						}
						if (AlarmService.smartPowerRemovalAlarm)
						{
							AlarmService.smartPowerRemovalAlarm = false;
							SensorService.updateState();
							StateMachineService.setSmartPowerAlarm(false);
							cancelVibration();
						}
						powerActive = false;
					}

					// Alarm state --------------------------------------------------------------------------------------
					// If not in alarm and some recovery alarm was fired
					if (!AlarmService.alarmActive && (AlarmService.powerRemovalAlarm || AlarmService.headphonesRemovalAlarm || AlarmService.wifiLostAlarm || AlarmService.simRemovalAlarm))
					{
						AlarmService.alarmActive = true;
						SensorService.updateState();
						StateMachineService.setAlarmActive(true);
						timeAlarmed = 0;
					}
					// If not in alarm and state machine is firing alarm
					else if (!AlarmService.alarmActive && StateMachineService.isAlarmFiring())
					{
						AlarmService.alarmActive = true;
						SensorService.updateState();
						timeAlarmed = 0;
					}
					// Alarm is thrown but if both conditions are off then alarm must stop
					else if (AlarmService.alarmActive && !StateMachineService.isAlarmFiring())
					{
						AlarmService.alarmActive = false;
						SensorService.updateState();

						// If SIM card alarm was started or is running
						if (simActive != 0)
						{
							if (AlarmService.simRemovalAlarm) {
								AlarmService.simRemovalAlarm = false;
								SensorService.updateState();
							}
							simActive = 0;
						}

						// If plugged in headphones alarm was started or running
						if (wiredPhonesActive != 0)
						{
							if (AlarmService.headphonesRemovalAlarm)
							{
								AlarmService.headphonesRemovalAlarm = false;
								SensorService.updateState();
							}
							wiredPhonesActive = 0;
						}

						// If WiFi available alarm was started or running
						if (wifiActive != 0)
						{
							if (AlarmService.wifiLostAlarm)
							{
								AlarmService.wifiLostAlarm = false;
								SensorService.updateState();
							}
							wifiActive = 0;
						}

						// If Power available alarm was started or running
						if (powerActive)
						{
							if (AlarmService.powerRemovalAlarm)
							{
								AlarmService.powerRemovalAlarm = false;
								SensorService.updateState();
							}
							if (AlarmService.smartPowerRemovalAlarm) {
								AlarmService.smartPowerRemovalAlarm = false;
								SensorService.updateState();
								StateMachineService.setSmartPowerAlarm(false);
							}
							powerActive = false;
						}

						stopAlarmTone();
						cancelVibration();
					}

					// Alarm manager --------------------------------------------------------------------------
					// State machine is firing alarm
					if (StateMachineService.isAlarmFiring())
					{
						// If alarm just started then do some initial actions
						if (timeAlarmed == 0) {
							maxAllVolumes();
							playAlarmTone();
							startVibration();
							timeAlarmed = now;
						}
						// Check for ring timeout
						else if (timeAlarmed > 0 && ringTimeoutMs > 0 && (now < timeAlarmed || now - timeAlarmed > ringTimeoutMs)) {
							stopAlarmTone();
							cancelVibration();
							timeAlarmed = -1;
						}
						// Make sure alarm is playing until reset is done
						// Play alarm tone only if it has not started and volume for alarms is presently ON
						else if (timeAlarmed >= 0 && alarmStreamId == 0 && StateMachineService.isAlarmVolumeOn()) {
							maxAllVolumes();
							playAlarmTone();
						}
						// If tone is playing, keep the volumes at max
						else if (timeAlarmed >= 0 && alarmStreamId != 0 && StateMachineService.isAlarmVolumeOn()) {
							maxAllVolumes();
						}
						// If tone is playing but volume for alarms is OFF, stop it
						else if (timeAlarmed >= 0 && alarmStreamId != 0 && !StateMachineService.isAlarmVolumeOn()) {
							stopAlarmTone();
						}
					}

					// Main loop delay
					try {Thread.sleep(500);} catch (InterruptedException e) {if (!serviceRunning) {return;}}
				} else {
					// Delete logs
					if (prefAlarmLog.time != 0)
					{
						prefAlarmLog.time = 0;
					}

					if (prefAlarmLog.event)
					{
						prefAlarmLog.event = false;
						PreferencesManager.getInstance().removeSentLog(41, "");
						PreferencesManager.getInstance().removeSentLog(42, "");
					}

					if (prefLowMemoryLog.time != 0)
					{
						prefLowMemoryLog.time = 0;
					}

					if (prefLowMemoryLog.event)
					{
						prefLowMemoryLog.event = false;
						// The disabled branch closes any open low-memory and time logs with "OFF",
						// so the server does not keep an open "ON" state.
						PreferencesManager.getInstance().addRealtimeLog(29, now, "OFF");
					}

					if (prefServerTimeLog.time != 0)
					{
						prefServerTimeLog.time = 0;
					}

					if (prefServerTimeLog.event)
					{
						prefServerTimeLog.event = false;
						PreferencesManager.getInstance().addRealtimeLog(27, now, "OFF");
					}

					// If SIM card alarm was started or is running
					if (simActive != 0)
					{
						if (AlarmService.simRemovalAlarm)
						{
							AlarmService.simRemovalAlarm = false;
							SensorService.updateState();
						}
						simActive = 0;
					}

					// If plugged in headphones alarm was started or running
					if (wiredPhonesActive != 0)
					{
						if (AlarmService.headphonesRemovalAlarm)
						{
							AlarmService.headphonesRemovalAlarm = false;
							SensorService.updateState();
						}
						wiredPhonesActive = 0;
					}

					// If WiFi available alarm was started or running
					if (wifiActive != 0)
					{
						if (AlarmService.wifiLostAlarm)
						{
							AlarmService.wifiLostAlarm = false;
							SensorService.updateState();
						}
						wifiActive = 0;
					}

					// If Power available alarm was started or running
					if (powerActive)
					{
						if (AlarmService.powerRemovalAlarm)
						{
							AlarmService.powerRemovalAlarm = false;
							SensorService.updateState();
						}

						if (AlarmService.smartPowerRemovalAlarm)
						{
							AlarmService.smartPowerRemovalAlarm = false;
							SensorService.updateState();
							StateMachineService.setSmartPowerAlarm(false);
							cancelVibration();
						}
						powerActive = false;
					}

					// If alarm is fired then reset alarm flag
					if (AlarmService.alarmActive)
					{
						AlarmService.alarmActive = false;
						SensorService.updateState();
						StateMachineService.setAlarmActive(false);
						stopAlarmTone();
						cancelVibration();
					}

					// Keep waiting until device gets enabled
					try { Thread.sleep(10000); } catch (InterruptedException e) { if (!serviceRunning) { return; } }
				}
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}

	// Wakes up monitor thread to refresh data or state
	public static void interruptMonitor()
	{
		try
		{
			// The interrupt only cuts short the current sleep. The loop then rechecks all state at
			// once.
			if (serviceRunning)
			{
				monitorThread.interrupt();
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}

	// Increases volume to max no matter what was it set before
	private static void maxAllVolumes()
	{
		try
		{
			// Only the alarm stream is raised with a sound. The other streams are raised silently.
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, max, AudioManager.FLAG_PLAY_SOUND);

			max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

			max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			audioManager.setStreamVolume(AudioManager.STREAM_RING, max, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			max = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, max, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			max = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
			audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, max, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
		catch (Exception e) {e.printStackTrace();}
	}

	// Start repeating alarm tone
	private static void playAlarmTone()
	{
		try
		{
			if (StateMachineService.isAlarmVolumeOn()) {
				int toneNum = DeviceConfig.getSirenSoundTone();
				// Priority 0, loop -1 repeats until stopped, at full rate. A tone number outside
				// 0–4 throws inside the try, so no tone plays and alarmStreamId stays unchanged.
				alarmStreamId = soundPool.play(toneIds[toneNum], 1.0f, 1.0f, 0, -1, 1.0f);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Starts monitor service
	private void startMonitor()
	{
		try
		{
			// A new thread is created each time, so this must run only once per service start.
			monitorThread = new Thread(monitorTask);
			monitorThread.start();
		}
		catch (Exception e) {e.printStackTrace();}
	}

	// Start pattern vibration
	private static void startVibration()
	{
		// Waits 0 ms, vibrates 200 ms, pauses 1000 ms. Repeat index 0 loops the whole pattern
		// until cancelVibration.
		long[] pattern = { 0, 200, 1000 };

		try
		{
			if (DeviceConfig.getSirenVibration())
			{
				vibrator.vibrate(pattern, 0);
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}

	// Stop playing
	private static void stopAlarmTone()
	{
		if (alarmStreamId != 0) {
			try {
				soundPool.stop(alarmStreamId);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			alarmStreamId = 0;
		}
	}

	// Asks vibrator to stop
	private static void cancelVibration()
	{
		try
		{
			vibrator.cancel();
		}
		catch (Exception e) {e.printStackTrace();}
	}

	// Stops monitor service
	private void stopMonitor()
	{
		try
		{
			monitorThread.interrupt();
			monitorThread.join();
		}
		catch (Exception e) {e.printStackTrace();}
		monitorThread = null;
	}

	// Service was stopped
	@Override
	public void onDestroy()
	{
		// serviceRunning is cleared before the interrupt so that the monitor thread's sleep
		// handlers return instead of continuing the loop.
		if (serviceRunning)
		{
			serviceRunning = false;
			stopMonitor();
			cancelVibration();
			try
			{
				soundPool.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	// Loads one tone from the assets into the sound pool
	private int loadTone(String name) throws IOException
	{
		AssetFileDescriptor afd = getAssets().openFd(name);
		try
		{
			return soundPool.load(afd, 1);
		}
		finally
		{
			afd.close();
		}
	}

	// Service was started
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// Repeated start commands must not start a second monitor thread or reload the sounds.
		if (!serviceRunning)
		{
			serviceRunning = true;

			// Managers for all alarm reset
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

			// SoundPool created
			try {
				AudioAttributes.Builder audioAttributeBuilder = new AudioAttributes.Builder();
				audioAttributeBuilder.setUsage(AudioAttributes.USAGE_ALARM);
				audioAttributeBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
				audioAttributeBuilder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);

				SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
				// A single stream means a new play takes the only stream from any tone still
				// playing.
				soundPoolBuilder.setMaxStreams(1);
				soundPoolBuilder.setAudioAttributes(audioAttributeBuilder.build());
				soundPool = soundPoolBuilder.build();

				// Array positions match the numbers returned by DeviceConfig.getAlarmTone. If one
				// file fails to open, the rest are not loaded and their ids stay 0.
				toneIds[0] = loadTone("first_tone.wav");
				toneIds[1] = loadTone("second_tone.wav");
				toneIds[2] = loadTone("third_tone.wav");
				toneIds[3] = loadTone("fourth_tone.wav");
				toneIds[4] = loadTone("fifth.mp3");
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Start monitor thread
			startMonitor();
		}
		// Asks the system to recreate the service after it is killed. The serviceRunning guard
		// above then sets everything up again.
		return START_STICKY;
	}
}
