/*
 * Abstract pending result that hands a Status to the callback registered through
 * setResultCallback.
 */
package app.gms.results;

import com.google.android.gms.common.api.Status;

public abstract class PendingResult {
    public interface ResultCallback {
        void onResult(Status status);
    }

    public abstract void setResultCallback(ResultCallback resultCallback);
}
