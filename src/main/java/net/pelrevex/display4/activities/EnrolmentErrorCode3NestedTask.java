package net.pelrevex.display4.activities;

import net.pelrevex.display4.R;

/**
 * Shown when the manual assignment's enrolment_update could not be sent, read or stored.
 */
class EnrolmentErrorCode3NestedTask extends EnrolmentErrorDialog {
    EnrolmentErrorCode3NestedTask(EnrolmentRequest request) {
        super(request.activity, R.string.enrolment_error_code3);
    }
}
