/*
 * Checked exception whose only content is the reason message passed to its constructor.
 */
package com.zenlavik.map.error;

public class MapException extends Exception {
    public MapException(String reason) {
        super(reason);
    }
}
