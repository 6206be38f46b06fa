/*
 * Sends one command through a fresh AitControl handler and replaces failures with results from
 * dispatchCommand. While sendPacket runs, execute keeps the connection in activeConnection. If
 * getResult takes that connection meanwhile, execute returns code -26 instead of the packet
 * result. The static busy flag is set only for the span of a send.
 */
package com.zenlavik.ait.control;

import android.content.Context;

import com.zenlavik.network.NetworkManager;
import com.zenlavik.network.RequestHandler;
import com.zenlavik.network.RequestProvider;
import com.zenlavik.common.Callback;

import java.util.HashMap;

public class RequestSender extends RequestProvider {
	private static boolean busy = false;

	private RequestHandler	activeConnection;

	private HashMap<String, Object> execute(CallState callState,
			RequestHandler connection, String command, byte[] data,
			boolean enableWait, int xml2HttpType) {
		HashMap<String, Object> result = null;

		// Unless NetworkManager reports busy, nothing is sent and the -7 result comes back with
		// busy and activeConnection untouched.
		if(!NetworkManager.isBusy()){
			result = dispatchCommand(-7, new Object[0]);
			return result;
		}


		busy = true;
		activeConnection = connection;

		result = connection.sendPacket(command, data, enableWait, xml2HttpType);

		if(activeConnection == null){
			// the connection was taken away by getResult() while the packet was being sent
			result =  dispatchCommand(-26, new Object[0]);
		} else {
			// A cancelled call yields null, which request turns into the -2 result.
			if(callState.cancelled) {
				result = null;
			} else {
				// Only a result whose errorCode equals Integer 0 stores the connection in the
				// inherited handler field.
				if (result.get("errorCode").equals(0)) {
					handler = connection;
				}
			}
		}

		busy = false;
		activeConnection = null;

		return result;
	}

	protected static boolean isBusy(){
		return busy;
	}

	@Override
	protected HashMap<String, Object> getResult(int xml2HttpType) {
		HashMap<String, Object> result;

		// Clearing activeConnection before asking for the result is what lets execute detect the
		// takeover; with no send in progress, the -3 result is returned.
		if(activeConnection!=null) {
			RequestHandler connection = activeConnection;
			activeConnection = null;
			result = connection.getResult(xml2HttpType);
		} else {
			result = dispatchCommand(-3, new Object[0]);
		}

		return result;
	}

	@Override
	public HashMap<String, Object> request(Context context, String command,
			byte[] data, Callback callback, boolean enableWait, int xml2HttpType) {
		HashMap<String, Object> result = null;
		CallState callState = new CallState();
		RequestHandler handler = new AitControl(context, callState);

		result = execute(callState, handler, command, data, enableWait, xml2HttpType);
		// On a null, as after cancellation, the handler's result is still fetched and discarded
		// before the -2 result is returned.
		if(result == null){
			if(handler != null) {
				handler.getResult(xml2HttpType);
			}
			result = dispatchCommand(-2, new Object[0]);
		}
		return result;
	}


}
