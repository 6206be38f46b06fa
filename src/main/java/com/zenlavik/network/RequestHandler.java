package com.zenlavik.network;

import com.zenlavik.device.TransferListener;
import com.zenlavik.net.CommandMessage;

import java.io.File;
import java.util.HashMap;

/**
 * 
 * A RequestHandler performs requests on a device once a channel is established.
 * 
 */
public abstract class RequestHandler {
    /**
     * Builds a lookup key from a name and value; the format is up to each subclass.
     */
    protected abstract String makeKey(String key, String value);
    
    /**
     * Get the result of a packet transfer from the device.
     * @param timeout The timeout in milliseconds.
     * @return A map with the result data and error message.
     */
    public abstract HashMap<String, Object> getResult(int timeout);
    
    /**
     * Subclasses use this to build result maps in the same form as NetworkManager, with the
     * command code first and then alternating key and value pairs.
     */
    protected HashMap<String, Object> dispatchCommand(int command, Object... pairs) {
      return CommandMessage.buildMap(command, pairs);
    }
    /**
     * Fetch the value of specified request item synchronously.
     * @param jsonName The name of request item.
     * @param timeout The timeout in milliseconds.
     * @return A map with the value of request item and error message.
     */
    protected abstract HashMap<String, Object> fetchByName(String jsonName, int timeout);
    
    /**
     * Fetch the state of specified request item synchronously.
     * @param jsonName The name of request item.
     * @param value The value of the item.
     * @param timeout The timeout in milliseconds.
     * @return A map with the requested state of request item and error message.
     */
    protected abstract HashMap<String, Object> fetchByNameAndValue(String jsonName, String value, int timeout);
    
    /**
     * Fetch the state of specified request item with an extra flag.
     * @param jsonName The name of request item.
     * @param value The value of the item.
     * @param flag The extra flag.
     * @param timeout The timeout in milliseconds.
     * @return A map with the requested state of request item and error message.
     */
    protected abstract HashMap<String, Object> fetchByNameAndValueFlag(String jsonName, String value, boolean flag, int timeout);
    
    /**
     * Send a packet to the device.
     * @param timeout The timeout in milliseconds.
     * @return A map with the error message.
     */
    public abstract HashMap<String, Object> sendPacket(String data , byte[] buffer, boolean largePacket, int timeout);
    
    /**
     * Set the listener that receives transfer notifications.
     * @param cb A valid TransferListener object.
     */
    protected abstract void setListener(TransferListener cb);
    
    /**
     * Transfer a file to/from the device.
     */
    protected abstract void transferFile(Object cmd, File localFile, String resource, boolean overwrite, int pos, int timeout);
    
    /**
     * Transfer a file to/from the device, with extra options.
     */
    protected abstract void transferFileWithOptions(Object cmd, File localFile, String resource, boolean overwrite, int pos, boolean keepPath, int timeout);
    
	/**
	 * Send a string option to the device.
	 * @param option The desired string option
	 */
    protected abstract void sendStringOption(String option, boolean largePacket, int timeout);

	/**
	 * Query whether the specified option/command is supported.
	 * @param which The name of the option/command.
	 * @return Whether the specified option is supported.
	 */
	protected abstract boolean isSupported(String which);

	/**
	 * Get the name of the device for the given uri.
	 * @return The name of the device.
	 */
	protected abstract String getDeviceName(String uri);

    /**
     * Get the config data.
     * @param timeout The timeout in milliseconds.
     * @return A map with the config data and error message.
     */
	protected abstract HashMap<String, Object> getConfig(int timeout);
	
    /**
     * Get the config data by given name.
     * @param jsonName The name of config item.
     * @param timeout The timeout in milliseconds.
     * @return A map with the config data and error message.
     */
	protected abstract HashMap<String, Object> getConfigByName(String jsonName, int timeout);
    
    /**
     * Get the value of specified config item synchronously.
     * @param jsonName The name of config item.
     * @param value The value of the item.
     * @param timeout The timeout in milliseconds.
     * @return A map with the value of config item and error message.
     */
	protected abstract HashMap<String, Object> getConfigByNameAndValue(String jsonName, String value, int timeout);

	/**
	 * Get the device info.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the device info and error message.
	 */
	protected abstract HashMap<String, Object> getInfo(int timeout);
	
	/**
	 * Get the device info by given name.
	 * @param jsonName The name of device info item.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the device info and error message.
	 */
	protected abstract HashMap<String, Object> getInfoByName(String jsonName, int timeout);
	
	/**
	 * Get the status of the device.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the state information and error message.
	 */
	protected abstract HashMap<String, Object> getStatus(int timeout);

	/**
	 * Get the status of specified item in the device.
	 * @param jsonName The name of the item.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the state information and error message.
	 */
	protected abstract HashMap<String, Object> getStatusByName(String jsonName, int timeout);

	/**
	 * Get a list of items.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the list data and error message.
	 */
	protected abstract HashMap<String, Object> getList(int timeout);

	/**
	 * Apply the config item by name.
	 * @param jsonName The name of config item.
	 * @param timeout The timeout in milliseconds.
	 */
	protected abstract void applyByName(String jsonName, int timeout);
	
  /**
   * Get the state of the device.
   * @param timeout The timeout in milliseconds.
   * @return A map with the state and error message.
   */
	protected abstract HashMap<String, Object> getState(int timeout);

	/**
	 * Get signal data of the device.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the signal data and error message.
	 */
  protected abstract HashMap<String, Object> getSignal(int timeout);
	
	/**
	 * Get profile data of the device.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the profile data and error message.
	 */
	protected abstract HashMap<String, Object> getProfile(int timeout);
	
  /**
   * Set the control mode of the device.
   * @param mode The mode to set.
   */
	protected abstract void setMode(int mode);
}
