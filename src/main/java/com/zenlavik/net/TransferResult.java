/*
 * Carries a TransferStatus along with the latch outcome; setting a status also marks the latch as
 * failed.
 */
package com.zenlavik.net;

import com.zenlavik.common.SyncLatch;
import com.zenlavik.device.TransferStatus;

public class TransferResult extends SyncLatch {
  private TransferStatus status;

  public TransferStatus getStatus() {
    return status;
  }

  public void setStatus(TransferStatus status) {
    this.status = status;
    super.fail();
  }
}
