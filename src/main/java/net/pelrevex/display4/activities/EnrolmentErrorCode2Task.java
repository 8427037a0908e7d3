package net.pelrevex.display4.activities;

import net.pelrevex.display4.R;

/**
 * Shown when enrolment_info answers SUCCESS false: the code is not known to the backend.
 */
class EnrolmentErrorCode2Task extends EnrolmentErrorDialog {
    EnrolmentErrorCode2Task(EnrolmentActivity activity) {
        super(activity, R.string.enrolment_error_code2);
    }
}
