/*
 * The two editing modes: video editing and photo editing.
 */
package com.alrivel.fnediting;

public enum EditingMode {
    VIDEO_EDITING,
    PHOTO_EDITING
}
