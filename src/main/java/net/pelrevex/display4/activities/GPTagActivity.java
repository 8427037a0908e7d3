/*
 * Handles a scanned code for the position tag. A 12-character value is stored as the tag if none
 * is set, and the screen closes. Any other length leaves the screen open and logs the event.
 */
package net.pelrevex.display4.activities;

import app.campaign.PreferencesManager;

import app.device.DeviceConfig;

import net.pelrevex.display4.services.StateMachineService;

public class GPTagActivity extends BarcodeActivity {
    @Override // net.pelrevex.display4.activities.BarcodeActivity
    public void run() {
        try {
            // Only values of exactly 12 characters are accepted.
            if (this.latestDetection.displayValue.length() == 12) {
                // An existing tag is never overwritten; a second valid scan just closes the
                // screen. The first scan also stamps the tag and vision start times, restarts the
                // session, and zeroes the backend-call time.
                if (DeviceConfig.getPositionTag().isEmpty()) {
                    DeviceConfig.setPositionTag(this.latestDetection.displayValue);
                    DeviceConfig.setPositionTagTime(System.currentTimeMillis());
                    DeviceConfig.setVisionInit(System.currentTimeMillis());
                    StateMachineService.resetSessionStart();
                    DeviceConfig.setTimeBackendCall(0L);
                }
                setResult(0);
                finish();
                return;
            }
            // The wrong-length path removes sent log 43 and adds realtime log 45 with the current
            // time.
            PreferencesManager.getInstance().removeSentLog(43, "");
            PreferencesManager.getInstance().addRealtimeLog(45, System.currentTimeMillis(), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
