/*
 * Declares sending a File region, given by offset and size, to a remote path, with progress
 * reports through onStatusChanged and a closing finish call.
 */
package com.zenlavik.device;

import java.io.File;
import java.util.HashMap;

public interface TransferListener {
    void transferFile(Object obj, File file, String remotePath, long offset, long size,
                             HashMap<String, Object> additionalParameter,
                             TransferStatus listener);

    /**
     * Same parameters as transferFile plus an isProtected flag.
     */
    void transferFileFlagged(Object obj, File file, String remotePath, long offset, long size,
                             HashMap<String, Object> additionalParameter, boolean isProtected,
                             TransferStatus listener);
    void onStatusChanged(int intProgress, HashMap<String, Object> additionalParameter);

    void finish();
}
