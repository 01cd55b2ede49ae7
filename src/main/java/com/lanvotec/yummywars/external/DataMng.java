/*
 * Wraps the app's SharedPreferences file to persist a resource version, a player id and free-form
 * game values, each written synchronously with commit. Init must run first, after
 * MainActivity._activity is set; until then mPref is null and every static accessor throws
 * NullPointerException.
 */
package com.lanvotec.yummywars.external;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanvotec.yummywars.MainActivity;

public class DataMng {
	
	private static final String GAMEDATA_TAG = "game_internal_data_";
	public static final String PREFERENCES_NAME = "game_data";
	private static final String RES_VERSION = "res_version";
	public static final String PLAYER_ID = "player_id";
	
	private static DataMng 			instance 		= new DataMng();
	private static Activity 		mActivity 		= null;
	private static SharedPreferences mPref = null;
	
	public static DataMng GetInstance() {
		return instance;
	}
	
	public void Init(){
		mActivity = MainActivity._activity;
		mPref = mActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
	}
	
	public static void UpdateResourcesVersion(int version){
		SharedPreferences.Editor editor = mPref.edit();
		editor.putInt(RES_VERSION, version);
		editor.commit();
	}
	
	public static void UpdatePlayerId(String uid){
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(PLAYER_ID, uid);
		editor.commit();
	}
	/**
	 * The prefix keeps game values apart from res_version and player_id; for example, key coins is
	 * stored as game_internal_data_coins.
	 */
	private static String GetGameDataKey(String key){
		return GAMEDATA_TAG + key;
	}
	
	public static String GetGameData(String key){
		// Returns an empty string when the key was never set or has been removed.
		return mPref.getString(GetGameDataKey(key), "");
	}
	public static void SetGameData(String key, String value){
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(GetGameDataKey(key), value);
		editor.commit();
	}
	
	public static void SetGameData(String key, int value){
		SharedPreferences.Editor editor = mPref.edit();
		// Stored as text, so 5 becomes "5" and GetGameData returns it as a string.
		editor.putString(GetGameDataKey(key), Integer.toString(value));
		editor.commit();
	}
	
	public static void RemoveGameData(String key){
		SharedPreferences.Editor editor = mPref.edit();
		editor.remove(GetGameDataKey(key));
		editor.commit();
	}
	
}
