package com.zenlavik.network;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zenlavik.common.AppVerifier;
import com.zenlavik.common.Callback;
import com.zenlavik.common.SyncLatch;
import com.zenlavik.device.RemoteDiscovery;
import com.zenlavik.device.TransferListener;
import com.zenlavik.device.TransferStatus;
import com.zenlavik.net.CommandMessage;
import com.zenlavik.ait.control.RequestSender;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds at most one active request: provider is set only during request(), delegate is the handler
 * left behind by the last successful request and is used by every query method.
 */
public class NetworkManager implements TransferListener {
	private TransferListener listener;
	private RequestProvider provider;
	private RequestHandler delegate;
	private boolean enabled = true;
	/**
	 * Static, so isBusy reports a request in progress on any instance; it is not reset if
	 * request() throws.
	 */
	private static boolean requesting = false;
  private static Context appContext;
  private static Thread mainThread;
  private static Handler mainHandler;
	
  private HashMap<String, Object> dispatchCommand(int command, Object... pairs) {
    return CommandMessage.buildMap(command, pairs);
  }
  
	/**
	 * Called when the app initiated.
	 * @param context The app context.
	 */
	public static void init(Application context) {
      // Must run before any other static method here: runOnMain, postToMain and request rely on
      // these fields being set.
      appContext = context;
      mainThread = Thread.currentThread();
      mainHandler = new Handler(Looper.getMainLooper());
      AppVerifier.init(context);
      AppVerifier.checkServer(false);
      AppVerifier.startPeriodicCheck();
	}

  // Releases the process network binding once Wi-Fi no longer has a gateway.
  private static BroadcastReceiver wifiReceiver = null;
  
  /**
   * Synchronized and keyed on wifiReceiver being null, so at most one receiver is registered; the
   * wait blocks the caller for up to one second.
   */
  private static synchronized void waitForWifi(final Context context) {
    final String ABC = "android.net.wifi.STATE_CHANGE";
    
    if (Build.VERSION.SDK_INT >= 21 && wifiReceiver == null) {
      final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      final SyncLatch latch = new SyncLatch();
      NetworkRequest.Builder builder = new NetworkRequest.Builder();
      builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
      builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      
      ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
          if (Build.VERSION.SDK_INT >= 21) {
            if (Build.VERSION.SDK_INT >= 23) {
              // Binding the whole process to the Wi-Fi network keeps traffic on it even when that
              // network has no internet route; API 23 added bindProcessToNetwork, 21 and 22 use
              // the older static call.
              connectivityManager.bindProcessToNetwork(network);
            } else if (Build.VERSION.SDK_INT >= 21) {
              ConnectivityManager.setProcessDefaultNetwork(network);
            }
            // Unregistering after the first match makes the binding a one-shot per waitForWifi
            // call.
            connectivityManager.unregisterNetworkCallback(this);
          }
          latch.succeed();
        }
      };
      
      connectivityManager.registerNetworkCallback(builder.build(), callback);
      
      latch.awaitTimeout(1000L);
      // On timeout the callback is removed so a late onAvailable cannot bind the process after
      // this method returned.
      if (latch.isTimedOut()) {
        connectivityManager.unregisterNetworkCallback(callback);
      } else {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ABC);
        wifiReceiver = new BroadcastReceiver() {        
            @Override        
            public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              if (action != null && action.equals(ABC)) {
                WifiManager manager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A missing manager, DHCP info or a zero gateway is taken as Wi-Fi having dropped,
                // so the process binding is released and the receiver removes itself, allowing the
                // next call to bind again.
                if (manager == null || manager.getDhcpInfo() == null || manager.getDhcpInfo().gateway == 0) {
                  if (Build.VERSION.SDK_INT >= 23) {
                    connectivityManager.bindProcessToNetwork(null);
                  } else if (Build.VERSION.SDK_INT >= 21) {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                  }    
                  context.unregisterReceiver(this);
                  wifiReceiver = null;
                }
              }   
            }
        };
        context.registerReceiver(wifiReceiver, intentFilter);
      }
    }
  }
	/**
	 * Post a task to the main thread.
	 * @param task A Task.
	 */
	public static void postToMain(final Runnable task) {
		mainHandler.post(task);
	}
	
  public static boolean isBusy() {
    return requesting;
  }
	/**
	 * Run a task on main thread.
	 * @param task A Task.
	 */
	public static void runOnMain(final Runnable task) {
		// Runs inline when already on the thread that called init, otherwise posts; posted tasks
		// run later, not before this returns.
		if (Thread.currentThread() != mainThread)
		  mainHandler.post(task);
		else
		  task.run();
	}

	/**
	 * Get the result of a packet transfer.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the result data and error message.
	 */
	public HashMap<String, Object> getResult(int timeout) {
		// The provider or delegate is cleared before asking it for a result, so each pending
		// result is collected at most once; with neither set the result is command -3.
		HashMap<String, Object> result;
		if (provider != null) {
		  final RequestProvider localProvider = provider;
			provider = null;
			result = localProvider.getResult(timeout);
		} else if (delegate != null) {
		  final RequestHandler localDelegate = delegate;
			delegate = null;
			result = localDelegate.getResult(timeout);
		}
		else
		  result = dispatchCommand(-3);
		return result;
	}
	
	public HashMap<String, Object> request(RequestProvider provider, String device, byte[] packet, Callback task, boolean reportProgress, int timeout) {
	    requesting = true;
	    HashMap<String, Object> result = null;
	    this.provider = provider;
	    // The returned map must not be null and must hold an errorCode, or the next line throws.
	    result = provider.request(appContext, device, packet, task, reportProgress, timeout);
	    Object errorCode = result.get("errorCode");
	    if (errorCode.equals(0))
	    {
	      HashMap<String, Object> info = result;
	      // On success the provider's handler becomes the delegate for later queries, and this
	      // object receives its transfer notifications.
	      delegate = this.provider.handler;
		    delegate.setListener(this);
	      boolean report = true;
	      ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)info.get("settinginfos");
	      if (list != null)
	      {
	        // Device info is reported only when no station mode entry is present
	        for (HashMap<String, Object> item : list) {
	          String type = (String)item.get("type");
	          if (type.equals("wifi_mode")) {
	          String param = (String)item.get("param");
	          if (param.equals("station")) {
	              report = false;
	              break;
	            }
	          }
	        }
	      }
	      
	      if (report) {
	        AppVerifier.reportDeviceInfo(info);
	      }
	      AppVerifier.checkServer(false);
	    }
	    else if (errorCode.equals(-2))
	    {
	      // Error -2 turns into a null result, which sendPacket treats as failure; any other error
	      // code is returned unchanged.
	      result = null;
	    }
	    requesting = false;
	    this.provider = null;
	    return result;
	}
	
	/**
	 * Fetch the value of specified config item synchronously.
	 * @param jsonName The name of config item.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the value of config item and error message.
	 */
	public HashMap<String, Object> fetchByName(String jsonName, int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.fetchByName(jsonName, timeout);
	}
	
	/**
	 * Fetch the state of specified config item synchronously.
	 * @param jsonName The name of config item.
	 * @param value The value of the item.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the requested state of config item and error message.
	 */
	public HashMap<String, Object> fetchByNameAndValue(String jsonName, String value, int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.fetchByNameAndValue(jsonName, value, timeout);
	}

	/**
	 * Send the packet to specified device.
	 * @param device The address of device to handle the packet.
	 * @param packet The content of packet.
	 * @param reportProgress Whether progress data will be reported.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the error message.
	 */
	public HashMap<String, Object> sendPacket(String device, byte[] packet, boolean reportProgress, int timeout) {
		HashMap<String, Object> result;
		
		// enabled stops reentrant sends: a call made while another send is running gets command
		// -13 at once.
		if (!enabled)
		  result = dispatchCommand(-13);
		else {
		  // Any previous pending result is drained and discarded so it cannot be mistaken for this
		  // packet's result.
		  getResult(timeout);
			enabled = false;
      
			if (AppVerifier.isAppAllowed()) {
			  Callback task = null;
		    // A "ble:" address is resolved to a Callback and the device string is cleared, so the
		    // request goes through that callback instead of an address.
		    if (device.startsWith("ble:")) {
			    Object matched = RemoteDiscovery.getInstance(appContext).getBleDevice(device);
			    if (matched == null || !(matched instanceof Callback)) {
			      enabled = true;
			      return dispatchCommand(-2);
			    }
			    task = (Callback)matched;
			    
			    device = null;
			  }
		    waitForWifi(appContext);
		    
		    result = request(new RequestSender(), device, packet, task, reportProgress, timeout);
  		  if (result != null) {
  	  	  enabled = true;
  	  	  return result;
  		  }
      }
			
    // Reached when the app is not allowed or request returned null; the delegate is dropped so
    // later queries answer with -3.
    delegate = null;
			
    AppVerifier.checkServer(false);
		enabled = true;
    result = dispatchCommand(-2);
		}
		return result;
	}
	
	/**
	 * Forward a status change to the listener on the main thread.
	 * @param status The status code.
	 * @param progress The status data.
	 */
	@Override
	public void onStatusChanged(final int status, final HashMap<String, Object> progress) {
		// Listener calls always reach the main thread; a listener set to null before the task runs
		// means the event is dropped.
		runOnMain(new Runnable() {
			@Override
			public void run() {
		        if (listener != null) {
		          listener.onStatusChanged(status, progress);
		        }
			}
		});
	}

	/**
	 * Set the listener that receives the forwarded notifications.
	 * @param cb A valid TransferListener object.
	 */
	public void setListener(TransferListener cb) {
	  this.listener = cb;
	}

	/**
	 * Forward a file transfer notification to the listener on the main thread.
	 */
	@Override
  public void transferFile(final Object cmd, final File resource, final String status, final long size, final long pos, final HashMap<String, Object> error, final TransferStatus token) {
	    runOnMain(new Runnable() {
	        @Override
	        public void run() {
	        if (listener != null) {
            listener.transferFile(cmd, resource, status, size, pos, error, token);
          }
	        }
	    });
	}
	
  /**
   * Forward a flagged file transfer notification to the listener on the main thread.
   */
  @Override
  public void transferFileFlagged(final Object cmd, final File resource, final String status, final long size , final long pos, final HashMap<String, Object> error, final boolean exclusive, final TransferStatus token) {
      runOnMain(new Runnable() {
          @Override
          public void run() {
          if (listener != null) {
          listener.transferFileFlagged(cmd, resource, status, size, pos, error, exclusive, token);
          }
          }
      });
  }

	/**
	 * Transfer a file through the current request handler, if any.
	 */
	public void transferFile(Object cmd, File localFile, String resource, boolean overwrite, int pos, int timeout) {
	    if (delegate != null) {
        delegate.transferFile(cmd, localFile, resource, overwrite, pos, timeout);
	    }
	}
	
	/**
	 * Transfer a file with extra options through the current request handler, if any.
	 */
	public void transferFileWithOptions(Object cmd, File localFile, String resource, boolean overwrite, int pos, boolean keepPath, int timeout) {
      if (delegate != null) {
          delegate.transferFileWithOptions(cmd, localFile, resource, overwrite, pos, keepPath, timeout);
      }
	}

	/**
   * Send a string option through the current request handler, if any.
	 * @param option The desired string option
	 */
   public void sendStringOption(String option, boolean reportProgress, int timeout){
    if (delegate != null) {
      delegate.sendStringOption(option, reportProgress, timeout);
    }
  }
  
  /**
   * Query whether the specified option/command is supported.
   * @param which The name of the option/command.
   * @return Whether the specified option is supported.
   */
  public boolean isSupported(String which) {
    return (delegate != null) && delegate.isSupported(which);
  }
  
	/**
	 * Get the config data.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the config data and error message.
	 */
	public HashMap<String, Object> getConfig(int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.getConfig(timeout);
	}
	
	/**
	 * Get the config data by given name.
	 * @param jsonName The name of config item.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the config data and error message.
	 */
  public HashMap<String, Object> getConfigByName(String jsonName, int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.getConfigByName(jsonName, timeout);
	}
	
  /**
   * Get the state of specified config item.
   * @param jsonName The name of config item.
   * @param value The value of the item.
   * @param timeout The timeout in milliseconds.
   * @return A map with the requested state of config item and error message.
   */
	public HashMap<String, Object> getConfigByNameAndValue(String jsonName, String value, int timeout) {
    return (delegate == null) ? dispatchCommand(-3) :
        delegate.getConfigByNameAndValue(jsonName, value, timeout);
  }

	/**
	 * Forward the finish notification to the listener on the main thread.
	 */
	@Override
	public void finish() {
			runOnMain(new Runnable() {
					@Override
					public void run() {
			        	if (listener != null) {
			            listener.finish();
           				}
					}
			});
	}
	
	/**
	 * Get the device info.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the device info and error message.
	 */
	public HashMap<String, Object> getInfo(int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.getInfo(timeout);
	}
	
	/**
	 * Get the device info by given name.
	 * @param jsonName The name of device info item.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the device info and error message.
	 */
  public HashMap<String, Object> getInfoByName(String jsonName, int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.getInfoByName(jsonName, timeout);
	}
	
	/**
	 * Get the status of the device.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the state information and error message.
	 */
  public HashMap<String, Object> getStatus(int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.getStatus(timeout);
	}
	
	/**
	 * Get the status of specified item in the device.
	 * @param jsonName The name of the item.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the state information and error message.
	 */
  public HashMap<String, Object> getStatusByName(String jsonName, int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.getStatusByName(jsonName, timeout);
	}
	
	/**
	 * Fetches a list from the device.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the list data and error message.
	 */
	public HashMap<String, Object> getList(int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.getList(timeout);
	}
	
	/**
	 * Apply the config item by name.
	 * @param jsonName The name of config item.
	 * @param timeout The timeout in milliseconds.
	 */
	public void applyByName(String jsonName, int timeout) {
	  if (delegate != null) {
	    delegate.applyByName(jsonName, timeout);
	  }
	}
	
	/**
	 * Get the state of the device.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the state and error message.
	 */
  public HashMap<String, Object> getState(int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.getState(timeout);
	}

	/**
	 * Get signal data of the device.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the signal data and error message.
	 */
  public HashMap<String, Object> getSignal(int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.getSignal(timeout);
	}
	
	/**
	 * Get profile data of the device.
	 * @param timeout The timeout in milliseconds.
	 * @return A map with the profile data and error message.
	 */
  public HashMap<String, Object> getProfile(int timeout) {
		return (delegate == null) ? dispatchCommand(-3) :
		    delegate.getProfile(timeout);
	}
	
  /**
   * Set the control mode of the device.
   * @param mode The mode to set.
   */
  public void setMode(int mode) {
    if (delegate != null) {
        delegate.setMode(mode);
    }
	}
}
