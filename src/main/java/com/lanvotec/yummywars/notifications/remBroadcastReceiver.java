/*
 * Turns a fired local-notification alarm into a status-bar notification. The title, text, id, type
 * and icon ids come from the extras that LocalNotificationAdapter put on the alarm intent. Tapping
 * the notification opens MainActivity with the same four notify extras. Sound and vibration
 * defaults are dropped during the evening and morning hours.
 */
package com.lanvotec.yummywars.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvotec.yummywars.MainActivity;
import com.lanvotec.yummywars.external.Utils;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class remBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Utils.Log("remBroadcastReceiver.onReceive");	
		String header = intent.getStringExtra("notify.title");
		String message = intent.getStringExtra("notify.text");
		createInfoNotification(header, message, context, intent);		
	}

	public void createInfoNotification(String header, String message, Context context, Intent intent)
	{
		Bitmap icon = null;		

		// 0 means the drawable was not found when the alarm was scheduled: then the large icon is
		// skipped, and the small icon is the application's icon.
		int app_icon = intent.getIntExtra("notify.app_icon", 0);
		int notify_icon = intent.getIntExtra("notify.notify_icon", 0);
		
		Log.d("AndroidLog", "LocalNotification app_icon:" + app_icon);
		
		if (app_icon != 0)
		{
			// The application icon is decoded and scaled to 64 dp, for example 192 by 192 pixels
			// at density 3.0, and used as the large icon.
			icon = BitmapFactory.decodeResource(context.getResources(), app_icon);
			float scale = context.getResources().getDisplayMetrics().density;
			icon = Bitmap.createScaledBitmap(icon, (int)(64*scale), (int)(64*scale), true);
		}			

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The notify extras are copied onto the activity intent so MainActivity can tell which
		// local notification was tapped.
		final Intent notificationIntent = new Intent(context, MainActivity.class);		
		notificationIntent.putExtra("notify.title", intent.getStringExtra("notify.title"));
		notificationIntent.putExtra("notify.text", intent.getStringExtra("notify.text"));
		notificationIntent.putExtra("notify.id", intent.getStringExtra("notify.id"));
		notificationIntent.putExtra("notify.type", intent.getStringExtra("notify.type"));
		
		// Request code 0 is shared by all local notifications, so the newest one decides the
		// extras the activity receives.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);		
		
		final NotificationCompat.Builder nb = 
		new NotificationCompat.Builder(context)
		.setAutoCancel(true)
		.setTicker(message)
		.setContentText(message)
		.setContentIntent(contentIntent)
		.setWhen(System.currentTimeMillis())
		.setContentTitle(header)
        .setSmallIcon(notify_icon != 0 ? notify_icon : context.getApplicationInfo().icon)
        .setDefaults(Notification.DEFAULT_ALL);
		    		
		if (icon != null)
		{
	        nb.setLargeIcon(icon);
		}		
		
		// The hour is read in the device's default time zone.
		Date nowDate = new Date(System.currentTimeMillis());
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(nowDate);
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        Log.d("AndroidLog", "LocalNotification fire hour:" + hourOfDay);
       
        // no sound or vibration at night
        if ((hourOfDay>=21)||(hourOfDay<=10))
        	nb.setDefaults(0);	
		
		Notification notification = nb.getNotification();
		// Fixed id 0 makes each local notification replace the previous one, while push
		// notifications use id 1 and can appear alongside it.
		manager.notify(0, notification);		
	}
}
