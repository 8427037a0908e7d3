package net.pelrevex.display4.activities;

import net.pelrevex.display4.R;

/**
 * Shown when the manual assignment's enrolment_update answers SUCCESS false.
 */
class EnrolmentErrorCode4Task extends EnrolmentErrorDialog {
    EnrolmentErrorCode4Task(EnrolmentRequest request) {
        super(request.activity, R.string.enrolment_error_code4);
    }
}
