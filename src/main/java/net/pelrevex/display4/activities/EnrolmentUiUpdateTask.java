package net.pelrevex.display4.activities;

import java.util.List;

import net.pelrevex.display4.manager.PreferencesLocation;

/**
 * Posted by requestEnrolment when no automatic enrolment runs: shows the location's fixture,
 * display and SKU lists for the manual choice.
 */
class EnrolmentUiUpdateTask implements Runnable {
    final EnrolmentActivity activity;
    final List<String> fixtureOptions;
    final List<String> skuOptions;
    final PreferencesLocation location;

    EnrolmentUiUpdateTask(EnrolmentActivity activity, List<String> fixtureOptions, List<String> skuOptions, PreferencesLocation location) {
        this.activity = activity;
        this.fixtureOptions = fixtureOptions;
        this.skuOptions = skuOptions;
        this.location = location;
    }

    @Override
    public void run() {
        try {
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            activity.showLocation(fixtureOptions, skuOptions, location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
