package com.zenlavik.network;

import android.content.Context;

import com.zenlavik.common.Callback;
import com.zenlavik.net.CommandMessage;

import java.util.HashMap;

/**
 * 
 * A RequestProvider opens a communication channel and supplies its RequestHandler.
 * 
 */
public abstract class RequestProvider {
    protected HashMap<String, Object> dispatchCommand(int command, Object... pairs) {
      return CommandMessage.buildMap(command, pairs);
    }
  /**
   * Read by NetworkManager only after request returns errorCode 0, so it must be set by then or
   * later queries fail with a null delegate.
   */
  public RequestHandler handler;
  /**
   * Get the result of a packet transfer from the device.
   * @param timeout The timeout in milliseconds.
   * @return A map with the result data and error message.
   */
  protected abstract HashMap<String, Object> getResult(int timeout);
  
  /**
   * Request to send the specified packet to target device.
   * @param context The Android context.
   * @param device The name of target device.
   * @param packet The packet to send.
   * @param task The callback of a Bluetooth Low Energy device, if any.
   * @param async The flag passed on by the caller.
   * @param timeout The timeout in milliseconds.
   * @return The response data.
   */
  protected abstract HashMap<String, Object> request(final Context context, final String device, final byte[] packet, final Callback task, final boolean async, final int timeout);
}
