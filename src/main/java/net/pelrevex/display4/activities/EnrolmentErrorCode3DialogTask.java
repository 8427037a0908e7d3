package net.pelrevex.display4.activities;

import net.pelrevex.display4.R;

/**
 * Shown when enrolment_info could not be read or parsed, or the automatic enrolment failed before its update was sent.
 */
class EnrolmentErrorCode3DialogTask extends EnrolmentErrorDialog {
    EnrolmentErrorCode3DialogTask(EnrolmentActivity activity) {
        super(activity, R.string.enrolment_error_code3);
    }
}
