/*
 * Returns a PendingResult that already holds the given status. It is built as a BasePendingResult
 * for the given client and is given the status before it is returned.
 */
package app.gms.results;

import B4.r_2;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import y4.q_2;

public abstract class PendingResults {
    public static PendingResult immediateResult(Status status, ApiClient client) {
        r_2.m(status, "Result must not be null");
        BasePendingResult basePendingResult = new q_2(client);
        basePendingResult.e(status);
        return basePendingResult;
    }
}
