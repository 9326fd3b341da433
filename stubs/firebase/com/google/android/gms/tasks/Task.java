// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which needs Play services
// on the phone. It is already complete when it is made, so a listener hears its result at once.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final boolean successful;

    /**
     * Play services' Task is abstract; it has no such constructor.
     */
    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
