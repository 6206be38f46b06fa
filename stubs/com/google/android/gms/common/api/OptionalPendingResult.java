// Stands in for Play services' (Optional)PendingResult: the sign-in stand-in answers at once, so the result is
// always ready and a callback gets it when it is set.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> {
    private final R result;

    public OptionalPendingResult(R result) {
        this.result = result;
    }

    /**
     * Always true here; Play services gives false while the result is still pending.
     */
    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
