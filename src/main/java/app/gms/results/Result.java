/*
 * Contract for any result object that reports its Play services Status.
 */
package app.gms.results;

import com.google.android.gms.common.api.Status;

public interface Result {
    Status getStatus();
}
