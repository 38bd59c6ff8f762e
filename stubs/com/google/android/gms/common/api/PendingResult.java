// Stand-in for Google Play services (not the real library): a result delivered later on the main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<R> callback);
}
