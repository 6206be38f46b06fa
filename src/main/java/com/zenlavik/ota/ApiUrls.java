/*
 * Maps numeric request types to endpoint addresses under BASE. toUrl returns URL objects for fixed
 * paths. buildUrl returns strings with one id placed into the path. Both log the result and return
 * null for a type they do not handle. Paths such as {article_id} in toUrl are returned with the
 * braces still in them.
 */
package com.zenlavik.ota;

import com.zenlavik.common.Logger;

import java.io.IOException;
import java.net.URL;

public class ApiUrls {
	// The API's address, a setting: tests and the start command point it at the local replacement server
	public static String BASE = "https://testapi.example/v2.1";
	// type is the numeric API request type
	protected static URL toUrl(int type){
		// Stays null for an unhandled type or when BASE makes a malformed URL; callers must check
		// for null.
		URL url = null;
		switch(type)
		{
			// AuthManager uses 81 for the device token request and 82 for a token refresh.
			case 81:
				try {
					url = new URL(BASE + "/auth/client");
				} catch (IOException e) {
					e.printStackTrace();
					return url;
				}
				break;
			case 82:
				try {
					url = new URL(BASE + "/auth/refresh");
				} catch (IOException e) {
					e.printStackTrace();
					return url;
				}
				break;
			case 83:
				try {
					url = new URL(BASE + "/cameras");
				} catch (IOException e) {
					e.printStackTrace();
					return url;
				}
				break;
			case 88:
				try {
					url = new URL(BASE + "/articles");
				} catch (IOException e) {
					e.printStackTrace();
					return url;
				}
				break;
			case 89:
				try {
					url = new URL(BASE + "/articles/{article_id}/comments");
				} catch (IOException e) {
					e.printStackTrace();
					return url;
				}
				break;
			case 90:
				try {
					url = new URL(BASE + "/articles/{article_id}/likes");
				} catch (IOException e) {
					e.printStackTrace();
					return url;
				}
				break;
			case 91:
				try {
					url = new URL(BASE + "/devices/{device_id}");
				} catch (IOException e) {
					e.printStackTrace();
					return url;
				}
				break;
			case 92:
				try {
					url = new URL(BASE + "/devices");
				} catch (IOException e) {
					e.printStackTrace();
					return url;
				}
				break;
			case 93:
				try {
					url = new URL(BASE + "/files");
				} catch (IOException e) {
					e.printStackTrace();
					return url;
				}
				break;
			default:
				return url;
		}
		
		
		// Unhandled types and malformed URLs return earlier, so url is non-null here.
		Logger.debug("HttpData", url.toString());
		
		return url;
	}
	
	/**
	 * replace binds to the path literal before concatenation, so only the path is searched for the
	 * placeholder and ver is inserted as given. Example: type 19 with ver "42" gives BASE +
	 * "/fw_updates/42".
	 */
	protected static String buildUrl(int type,String ver){
		String url=null;
		switch(type){
			case 16:
				url = BASE + "/clients/{client_id}".replace("{client_id}", ver);
				break;
			case 17:
				url = BASE + "/clients/{client_id}/permissions".replace("{client_id}", ver);
				break;
			case 18:
				// Lists firmware updates by version, newest first.
				url = BASE + "/fw_profiles/{fw_id}/fw_updates?sort=version&order=desc".replace("{fw_id}", ver);
				break;
			case 19:
				url = BASE + "/fw_updates/{fw_id}".replace("{fw_id}", ver);
				break;
			case 20:
				// Asks for only the newest software update by creation time.
				url = BASE + "/clients/{client_id}/sw_updates?sort=created_at&order=desc&limit=1".replace("{client_id}", ver);
				break;
			case 21:
				url = BASE + "/sw_updates/{sw_id}".replace("{sw_id}", ver);
				break;
			default:
				return url;
		}
		Logger.debug("HttpData", url.toString());
		return url;
	}
}
