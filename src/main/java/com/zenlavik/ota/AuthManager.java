/*
 * Keeps the device's access and refresh tokens in one cached TokenInfo, mirrored in the store
 * returned by OtaProvider.getSoftwareInfo. requestDeviceToken sends request 81 through HttpTask
 * and hands the reply to parseToken, which fills the cache, saves it and merges it. getAccessToken
 * and getClientId reload the stored tokens first. getAccessToken refreshes with request 82 once
 * the stored expiry time has passed, and that refresh uses sendForm on the calling thread.
 */
package com.zenlavik.ota;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zenlavik.http.HttpTask;
import com.zenlavik.http.HttpTask.HttpRequest;
import com.zenlavik.json.SafeJsonObject;
import com.zenlavik.common.Logger;
import com.zenlavik.util.PackageUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

public class AuthManager{
	/**
	 * The single cached copy. parseToken writes into it in place, so a TokenInfo returned earlier
	 * also shows later changes.
	 */
	private TokenInfo  tokenInfo	 = new TokenInfo();
	private Context     context	= null;
	
	public static class TokenInfo{
		public String   accessToken 	= "";
		public String   expiresAt 		= "";
		public String   refreshToken	= "";
		public String   clientId 		= "";
	}
	
	public AuthManager(Context context){
		this.context = context;
		TokenInfo token = OtaProvider.getSoftwareInfo(context).loadTokens();
		mergeToken(token);
	}
	/**
	 * Expects JSON with access_token, expires_in in seconds, refresh_token and client_id. Returns
	 * null only for empty input. On a JSONException it returns the cache as it stands, possibly
	 * partly updated.
	 */
	public TokenInfo parseToken(String json){
		
		if(json==null || json.equals("")){
			return null;
		}
		try{
			SafeJsonObject obj = new SafeJsonObject(json);
			SimpleDateFormat formator = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String access_token = obj.getStringOrEmpty("access_token");
			tokenInfo.accessToken = "Bearer "+ access_token;
			tokenInfo.expiresAt = obj.getStringOrEmpty("expires_in");
			// Example: expires_in "3600" read at 10:00:00 gives an expiresAt of the same day at
			// 11:00:00, in the device's time zone and the format refreshTokenIfNeeded parses.
			Date date = new Date(System.currentTimeMillis()+Long.parseLong(tokenInfo.expiresAt)*1000);
			tokenInfo.expiresAt = formator.format(date);
			tokenInfo.refreshToken = obj.getStringOrEmpty("refresh_token");
			tokenInfo.clientId = obj.getStringOrEmpty("client_id");
			// Saved before merging; mergeToken then copies tokenInfo onto itself.
			OtaProvider.getSoftwareInfo(context).saveTokens(tokenInfo);
			mergeToken(tokenInfo);
			Logger.info("Authorization", "Device token will be expired in "+tokenInfo.expiresAt);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return tokenInfo;
	}
	/**
	 * Reloads from storage so tokens saved by another AuthManager are picked up. A refresh is
	 * attempted only when both tokens are non-empty, and its result is ignored: the cached access
	 * token is returned, or "" if there is none.
	 */
	public String getAccessToken(){
		TokenInfo token = OtaProvider.getSoftwareInfo(context).loadTokens();
		mergeToken(token);
		String result = "";
		if(tokenInfo!=null){
			if(!tokenInfo.accessToken.equals("") && !tokenInfo.refreshToken.equals("")){
				refreshTokenIfNeeded();
			}
			result = tokenInfo.accessToken;
		}
		return result;
	}

	/**
	 * The identifier comes from the manifest meta-data key. Any exception while reading it is
	 * swallowed and null is sent.
	 */
	public void requestDeviceToken(final Context context, final Callbacks.TokenCallback callback){
		String package_name = PackageUtils.getPackageName(context);
		String identifier = null;
		try{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					PackageUtils.getPackageName(context),
					PackageManager.GET_META_DATA);
			identifier = appInfo.metaData.getString("com.zenlavik.sdk.API_KEY");
		}catch(Exception e){}
		// 81: device token request
		HttpRequest[] requests = {new HttpRequest()};
		requests[0].url = ApiUrls.toUrl(81);
		requests[0].type = 81;
		requests[0].params = new HashMap<Object, Object>();
		requests[0].params.put("identifier", identifier);
		requests[0].params.put("package_name", package_name);

		HttpTask task = new HttpTask();
		task.setContext(context);
		task.setListener(new HttpTask.ResultListener() {
			@Override
			public void onResult(boolean success, int type, String message, String data) {
				// A non-null body is parsed whatever the success flag is. The callback then fires
				// in every case with the cached TokenInfo.
				if(data!=null){
					parseToken(data);
				}
				callback.onTokenReceived(success, tokenInfo);
			}
		});
		task.execute(requests);
	}
	/**
	 * Copies each non-null field of updateInfo. Empty strings still overwrite. updateInfo must not
	 * be null.
	 */
	public void mergeToken(TokenInfo updateInfo){
		if(tokenInfo == null)
			tokenInfo = new TokenInfo();
		if(updateInfo.accessToken!=null)
			tokenInfo.accessToken = updateInfo.accessToken;
		if(updateInfo.clientId!=null)
			tokenInfo.clientId = updateInfo.clientId;
		if(updateInfo.expiresAt!=null)
			tokenInfo.expiresAt = updateInfo.expiresAt;
		if(updateInfo.refreshToken!=null)
			tokenInfo.refreshToken = updateInfo.refreshToken;
	}
	public String getClientId(){
		TokenInfo token = OtaProvider.getSoftwareInfo(context).loadTokens();
		mergeToken(token);
		return tokenInfo!=null ? tokenInfo.clientId : "";
	}
	// Returns true if the token is still valid or was refreshed.
	public boolean refreshTokenIfNeeded(){
		String refreshToken = tokenInfo.refreshToken;
		SimpleDateFormat	formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long currTimeMills = System.currentTimeMillis();
		long expireTime = 0;
		try {
			// An expiresAt that cannot be parsed leaves expireTime at 0, which counts as expired
			// and leads to a refresh.
			expireTime = formatter.parse(tokenInfo.expiresAt).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Checked first: with no refresh token, nothing is requested and false is returned.
		if(refreshToken.equals("")){
			return false;
		}else if(currTimeMills < expireTime){
			Logger.info("Authorization", "Device token is not expired yet, expire time = "+tokenInfo.expiresAt);
			return true;
		}else{
			// 82: device token refresh request
			HttpRequest[] requests = {new HttpRequest()};
			requests[0].url = ApiUrls.toUrl(82);
			requests[0].type = 82;
			requests[0].params = new HashMap<Object, Object>();
			requests[0].params.put("grant_type", "refresh_token");
			requests[0].params.put("refresh_token", refreshToken);
			
			HttpTask task = new HttpTask();
			// sendForm returns the reply directly, so the request runs on the calling thread.
			HttpTask.HttpResult result = task.sendForm(requests);
			// Any non-null reply body is parsed and counted as a successful refresh.
			if (result.data != null) {
				parseToken(result.data);
				return true;
			} else {
				return false;
			}
		}
	}
}
