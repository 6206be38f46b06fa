/*
 * A Waiter that also carries a TransferStatus, read through getState.
 */
package com.zenlavik.fnmulticam.transfer;

import com.zenlavik.device.TransferStatus;

public class TransferResult extends Waiter {
    private TransferStatus state;

    public TransferStatus getState() {
        return state;
    }

}
