/*
 * Stores settings in SQLite, one row of t_settings per integer key f_param, with the text in
 * f_str_value. readSetting, hasSetting and writeSetting work on that table, and loadTokens and
 * saveTokens map the four TokenInfo fields onto fixed keys. Each call fetches the database from
 * SQLiteOpenHelper and keeps the handle in the database field.
 */
package com.zenlavik.ota;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenlavik.ota.AuthManager.TokenInfo;

public class SettingsDatabase extends SQLiteOpenHelper {

	/**
	 * In the shown code f_int_value is only ever written, as 0.
	 */
	final String createSql = "CREATE TABLE IF NOT EXISTS t_settings (_id integer primary key autoincrement, f_param integer, f_str_value nvarchar(8192), f_int_value integer)";
	
	private SQLiteDatabase database;
	
	public SettingsDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	public static SettingsDatabase getInstance(Context context){
		// Fixes the database file name and schema version 28. Raising the version makes onUpgrade
		// drop every stored setting.
		return new SettingsDatabase(context, "com.zenlavik.fusionapi.dat", null, 28);
	}

	private String readSetting(int param, String defaultValue) {
		String result = defaultValue;
		database = getReadableDatabase();
		// param is an int, so the concatenation adds only digits.
		String sql = "select f_param, f_str_value from t_settings where f_param = " + param;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			// If several rows share a key, the first row the cursor returns wins.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getString(cursor.getColumnIndex("f_str_value"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	private boolean hasSetting(int param) {
		boolean result = false;
		database = getReadableDatabase();
		String sql = "select _id from t_settings where f_param = " + param;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, null);
			if (cursor.getCount() > 0) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	/**
	 * Updates the row for the key if one exists, otherwise inserts one, so this method keeps one
	 * row per key. Any exception returns false.
	 */
	private boolean writeSetting(int param, String value) {
		boolean result = true;
		database = getWritableDatabase();
		try {
			if (hasSetting(param)) {
				String sql = "update t_settings set f_str_value = ? where f_param = ?";
				database.execSQL(sql, new Object[]{value, param});
			} else {
				String sql = "insert into t_settings (f_param, f_str_value, f_int_value) values(?, ?, ?)";
				database.execSQL(sql, new Object[]{param, value, 0});
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	// Setting keys: 20230 access token, 20260 client id, 20250 expire time, 20240 refresh token
	public TokenInfo loadTokens(){
		TokenInfo info = new TokenInfo();
		info.accessToken = readSetting(20230, "");
		info.clientId = readSetting(20260, "");
		info.expiresAt = readSetting(20250,"");
		info.refreshToken = readSetting(20240,"");
		return info;
	}
	
	/**
	 * All four writes run even if one fails, with no transaction. Returns true only if every write
	 * succeeded.
	 */
	public boolean saveTokens(TokenInfo info){
		boolean a = writeSetting(20230, info.accessToken);
		boolean b = writeSetting(20260, info.clientId);
		boolean c = writeSetting(20250,info.expiresAt);
		boolean d = writeSetting(20240,info.refreshToken);
		return a && b && c && d;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSql);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops and recreates the table, so every saved token and setting is lost on a version
		// change.
		db.execSQL("DROP TABLE IF EXISTS t_settings");
		onCreate(db);
	}
}
