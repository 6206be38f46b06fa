/*
 * Notified on the main thread once a map engine's location source activates.
 */
package com.zenlavik.map.widget.listener;

public interface ActivateCallback {
    void onReady();
}
