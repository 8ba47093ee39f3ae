// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), which no registry
// serves: told when a task has completed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
