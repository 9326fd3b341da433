// Stand-in for Google Play services' OnCompleteListener: hears a Task's result.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
