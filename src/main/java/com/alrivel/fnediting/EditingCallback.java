/*
 * Listener for an editing run, with hooks for start, progress, cancellation and completion.
 */
package com.alrivel.fnediting;

public interface EditingCallback {
    void onStart();
    void onProgress(float progress);
    void onCancel();
    void onComplete();
}
