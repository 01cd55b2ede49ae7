/*
 * Schedules local notifications with AlarmManager, where each alarm fires a broadcast to
 * remBroadcastReceiver that carries the title, text, id, type and icon resource ids as extras.
 * Ordinary notifications rotate through ten request-code slots counted by intentId, and
 * CancelShceduledNotifications cancels them by walking the same slots. The uncancelable variant
 * takes its request code from the numeric id instead. Init must run after MainActivity._activity
 * is set and before any scheduling or cancelling call, because those calls read the stored
 * _activity field.
 */
package com.lanvotec.yummywars.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanvotec.yummywars.MainActivity;
import com.lanvotec.yummywars.external.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LocalNotificationAdapter
{
	/**
	 * Single shared instance, so the slot counter below is shared by every caller.
	 */
	private static LocalNotificationAdapter instance = new LocalNotificationAdapter();
	
	public static LocalNotificationAdapter GetInstance()
	{
        return instance;
	}
	
	public void Init()
	{
		_activity = MainActivity._activity;
	}

	private Activity _activity;

	/**
	 * Next request-code slot, always in 0..9; it wraps to 0 after reaching maxNotificationsAmount.
	 */
	private int intentId = 0;
	private final int maxNotificationsAmount = 10;
	
	/**
	 * Schedule notification
	 */
	public void CreateScheduledNotification(String id, String header, String message, String time) {
		// Null or empty time schedules nothing and leaves the slot counter untouched.
		if (time == null || time.equals(""))
		{
			Utils.Log("CreateScheduledNotification return " + time);
			return;
		}

		// small values are relative seconds, large ones absolute epoch seconds
		long seconds = Integer.parseInt(time);
		// Worked example: time "60" gives seconds 60, under the threshold, so the alarm fires
		// 60000 ms from now; time "2000000" is taken as absolute and gives 2000000000 ms since the
		// epoch.
		long fireTime = seconds * 1000;
		if(seconds<1000000)
		fireTime = System.currentTimeMillis() + 1000 * seconds;


		Utils.Log(System.currentTimeMillis() +"   / " +fireTime+ "   "+ (fireTime-System.currentTimeMillis()));
		AlarmManager alarmManager = (AlarmManager)_activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);  
		// The slot is taken before the date check, so an out-of-date request still advances the
		// counter. Reusing a slot later replaces the alarm already in it, so the eleventh
		// scheduled call overwrites the first.
		int uniqueIntentID = intentId;
		intentId++;
		if (intentId == maxNotificationsAmount)
		{
			intentId = 0;
		}

		if(fireTime < System.currentTimeMillis())
		{
			Utils.Log("LocalNotificationAdapter.OutOfDate "+uniqueIntentID);
			return;
		}

		Intent notificationIntent = new Intent(_activity, remBroadcastReceiver.class);
		notificationIntent.putExtra("notify.title", header);
		notificationIntent.putExtra("notify.text", message);
		notificationIntent.putExtra("notify.id", id);
		notificationIntent.putExtra("notify.type", "local");

		
		
		// getIdentifier returns 0 when no drawable has that name; the receiver treats 0 as "no
		// icon".
		int app_icon = MainActivity._activity.getResources().getIdentifier("app_icon", "drawable", MainActivity._activity.getPackageName());
		int notify_icon = MainActivity._activity.getResources().getIdentifier("notify_icon", "drawable", MainActivity._activity.getPackageName());
		
		notificationIntent.putExtra("notify.app_icon", app_icon);
		notificationIntent.putExtra("notify.notify_icon", notify_icon);
		PendingIntent sender = PendingIntent.getBroadcast(_activity.getApplicationContext(), uniqueIntentID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT ); 
		
		alarmManager.set(AlarmManager.RTC, fireTime, sender);  
	}

	public void CreateScheduledNotificationUncancelable(String id, String header, String message, String time) 
	{
		// Adding 1000 keeps these request codes away from the 0..9 slots, so
		// CancelShceduledNotifications never removes them; a repeated id replaces its own earlier
		// alarm.
		int intID = Integer.parseInt(id) + 1000;
		long seconds = Integer.parseInt(time);
		// Unlike the cancelable variant, time is always read as absolute epoch seconds and past
		// times are not filtered.
		long fireTime = seconds * 1000;
		
		AlarmManager alarmManager = (AlarmManager)_activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);  
	
		
		Intent notificationIntent = new Intent(_activity, remBroadcastReceiver.class);
		notificationIntent.putExtra("notify.title", header);
		notificationIntent.putExtra("notify.text", message);
		notificationIntent.putExtra("notify.id", id);
		notificationIntent.putExtra("notify.type", "local");

		
		
		int app_icon = MainActivity._activity.getResources().getIdentifier("app_icon", "drawable", MainActivity._activity.getPackageName());
		int notify_icon = MainActivity._activity.getResources().getIdentifier("notify_icon", "drawable", MainActivity._activity.getPackageName());
		
		notificationIntent.putExtra("notify.app_icon", app_icon);
		notificationIntent.putExtra("notify.notify_icon", notify_icon);
		PendingIntent sender = PendingIntent.getBroadcast(_activity.getApplicationContext(), intID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		
		alarmManager.set(AlarmManager.RTC, fireTime, sender);  
	}
	
	public void CancelShceduledNotifications()
	{
		AlarmManager am = (AlarmManager)_activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		

		// A pending intent matches here by request code and target component, not by extras, so
		// this cancels whatever alarm sits in each slot 0..9.
		for (int i=0; i< maxNotificationsAmount; i++)
		{
			Intent notificationIntent = new Intent(_activity, remBroadcastReceiver.class);
			PendingIntent sender = PendingIntent.getBroadcast(_activity.getApplicationContext(), i, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
			am.cancel(sender);
		}
	}

	/**
	 * Formats an epoch time in milliseconds with the given SimpleDateFormat pattern, using the
	 * default time zone and locale.
	 */
	public static String getDate(long milliSeconds, String dateFormat)
	{
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);

		return formatter.format(calendar.getTime());
	}
}
