package net.pelrevex.display4.activities;

import net.pelrevex.display4.R;

/**
 * Shown when the automatic enrolment_update could not be completed (no host answered with JSON, or storing the answer failed).
 */
class EnrolmentUpdateFailedTask extends EnrolmentErrorDialog {
    EnrolmentUpdateFailedTask(EnrolmentActivity activity) {
        super(activity, R.string.enrolment_error_code3);
    }
}
