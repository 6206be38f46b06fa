/*
 * Application subclass that creates one SettingsDatabase and one AuthManager on first use and
 * caches them. Each field is guarded by a lock on a string literal. Equal literals are interned,
 * so each field's getter and setter share one monitor, and getAccount calling setAccount re-enters
 * it.
 */
package com.zenlavik.ota;

import android.app.Application;
import android.content.Context;

public class FusionApp extends Application {

	private SettingsDatabase settingsDb = null;
	private AuthManager accountCache;

	/**
	 * The context of the first caller creates the database; later contexts are ignored.
	 */
	public SettingsDatabase getSettings(Context context) {

		synchronized ("synchronizedTagDataMgr") {
			if (settingsDb == null) {
				setSettings(SettingsDatabase.getInstance(context));
			}
			return settingsDb;
		}
	}

	public void setAccount(AuthManager account){
		synchronized ("synchronizedTagAccount") {
			accountCache = account;
		}
	}
	public void setSettings(SettingsDatabase db) {
		synchronized ("synchronizedTagDataMgr") {
			settingsDb = db;
		}
	}
	public AuthManager getAccount(Context context){
		synchronized ("synchronizedTagAccount") {
			if(accountCache==null){
				setAccount(new AuthManager(context));
			}
			return accountCache;
		}
	}
}
