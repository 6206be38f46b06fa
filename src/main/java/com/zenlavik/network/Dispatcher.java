package com.zenlavik.network;

import com.zenlavik.device.DeviceCredentials;

/**
 * Dispatches devices.
 */
public abstract class Dispatcher {
	/**
	 * Start dispatching devices.
	 */
	public abstract void start();
	
	/**
	 * Request to stop.
	 */
	public abstract void stop();
	
	/**
	 * Dispatch the given devices.
	 */
	public abstract void dispatch(DeviceCredentials... devices);
}
