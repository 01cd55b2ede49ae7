/*
 * Reads the app's string resources and secure settings through the Application held in
 * MainApplication._application, so every getter here needs MainApplication.onCreate to have run
 * first. The push token is the only state kept here: one caller sets it and others read it.
 */
package com.lanvotec.yummywars;

import android.content.Context;
import android.provider.Settings;

import com.lanvotec.yummywars.external.DataMng;

/**
 * Settings from the app's resources, and values the game and the managers share.
 */
public class Config
{
	/**
	 * Volatile so that a token stored on one thread is seen by readers on any other thread; it
	 * stays "" until SetRemoteNotificationToken is called.
	 */
	private static volatile String remoteNotificationToken = "";

	private static String GetSetting(int id){
		return MainApplication._application.getString(id);
	}

	public static String GetAppSecret(){
		return GetSetting(R.string.app_secret);
	}

	public static String GetInappPayload(){
		return GetSetting(R.string.inapp_payload);
	}

	public static String GetPaymentCheckApi(){
		return GetSetting(R.string.payment_check_api);
	}

	public static String GetRemoteNotificationSenderId(){
		return GetSetting(R.string.remote_notification_sender_id);
	}

	public static String GetDeviceId(){
		return Settings.Secure.getString(MainApplication._application.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The player id that DataMng.UpdatePlayerId stores, "" before the game sets one.
	 */
	public static String GetUserId(){
		return MainApplication._application.getSharedPreferences(DataMng.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(DataMng.PLAYER_ID, "");
	}

	public static String GetPlatformName(){
		return "android";
	}

	public static void SetRemoteNotificationToken(String token){
		remoteNotificationToken = token;
	}

	public static String GetRemoteNotificationToken(){
		return remoteNotificationToken;
	}
}
