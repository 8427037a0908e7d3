package net.pelrevex.display4.activities;

import android.view.View;

import app.databinding.EnrolmentBinding;

import com.google.android.material.color.MaterialColors;

/**
 * Posted after the lists are shown: for a scheduled enrolment (code suffix "s/") the title bar
 * takes the secondary colour and the SKU choice is hidden, as a scheduled entry is assigned
 * without one. resetState restores the primary colour.
 */
class ScheduledEnrolmentUpdateTask implements Runnable {
    final EnrolmentActivity activity;

    ScheduledEnrolmentUpdateTask(EnrolmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isDestroyed() || activity.isFinishing() || !EnrolmentActivity.isScheduled(activity)) {
            return;
        }
        EnrolmentBinding views = EnrolmentActivity.getBinding(activity);
        views.titleBar.setBackgroundColor(MaterialColors.getColor(views.titleBar, com.google.android.material.R.attr.colorSecondary));
        views.labelSKU.setVisibility(View.GONE);
        views.spinnerSKULayout.setVisibility(View.GONE);
    }
}
