/*
 * Declares the OTA client's callback interfaces. TokenCallback serves the device token request.
 * ClientCallback serves a flow that reports progress, device and request results, cancellation,
 * completion and failure.
 */
package com.zenlavik.ota;

import com.zenlavik.ota.AuthManager.TokenInfo;
import com.zenlavik.ota.model.FirmwareInfo;
import com.zenlavik.ota.model.SoftwareInfo;

public abstract class Callbacks {
	public interface TokenCallback{
		public void onTokenReceived(boolean success, TokenInfo info);
	}
	public interface ClientCallback{
		public void onStart();
		public void onProgress(long progress);
		public void onDeviceResult(boolean success, FirmwareInfo info);
		public void onRequestResult(boolean success, SoftwareInfo info);
		public void onCancelled();
		public void onFinished();
		public void onFailed();
	}
}
