/*
 * Handles push messages delivered by gcmBroadcastReceiver on the IntentService worker thread. Only
 * ordinary messages become notifications; send-error and deleted types are only logged.
 * sendNotification reads the text, title, image URLs, data and importance flag from the extras. It
 * downloads the picture and avatar, picks a notification style from what loaded, and posts the
 * notification only when the app is not in the foreground or the message is marked important. The
 * wake lock taken by the receiver is released at the end of onHandleIntent.
 */
package com.lanvotec.yummywars.notifications;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanvotec.yummywars.MainActivity;
import com.lanvotec.yummywars.external.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class gcmIntentService extends IntentService 
{
    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public gcmIntentService() {
        super("gcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	Log.v("AndroidLog", "gcmIntentService::onHandleIntent");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
      
        // Classifies the intent as a send error, a deleted-messages notice or an ordinary message.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) 
        {	
        	Log.v("AndroidLog", "gcmIntentService:: ! extras.isEmpty");
        	
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {            	
            	Log.v("AndroidLog", "gcmIntentService:: MESSAGE_TYPE_SEND_ERROR");   
            	
            }
            
            else 
            	if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            	{            		
            		Log.v("AndroidLog", "gcmIntentService:: MESSAGE_TYPE_DELETED");   
            		
            	}
            
            else 
            	if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
            	{
                
            		Log.v("AndroidLog", "gcmIntentService:: MESSAGE_TYPE_MESSAGE");
            		// Any exception from building the notification is swallowed, so the wake-lock
            		// release below still runs.
            		try {
                        sendNotification(extras);
                	} 
            		catch (Exception e)
            		{
                	}
                
            	}
        }
        
        // Releases the wake lock acquired by startWakefulService; without it the device would stay
        // awake after each push.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle extras) 
    {
    	Log.v("AndroidLog", "gcmIntentService:: sendNotification" + extras);
        
        String msg = extras.getString("message");
        Log.v("AndroidLog", "gcmIntentService:: msg " + msg); 
        
        String title= extras.getString("title");
        Log.v("AndroidLog", "gcmIntentService:: title " + title); 
        
        String img = extras.getString("img");
        Log.v("AndroidLog", "gcmIntentService:: img " + img); 
        
        String avatar = extras.getString("image");
        Log.v("AndroidLog", "gcmIntentService:: avatar " + avatar); 
        
        String data= extras.getString("data");
        Log.v("AndroidLog", "gcmIntentService:: data " + data); 
        
        boolean important = false;
        
        String strImportant = extras.getString("important");
        // Only the exact string "true" marks the push important; a missing or other value leaves
        // it false.
        if (strImportant != null)
        {
        	important = extras.getString("important").equals("true");
        }
        Log.v("AndroidLog", "gcmIntentService:: important " + important); 
         
        String app_name = getString(getApplicationInfo().labelRes);
        String packagename = getApplicationContext().getPackageName();
        Bitmap loadedBitmap = null;
        Bitmap loadedAvatar = null;
        String sTitle = app_name;
        boolean appInForeground = false;

        
        try 
        {
        	// A missing "img" makes new URL throw MalformedURLException, an IOException, so the
        	// bitmap simply stays null. Downloads block, which the worker thread allows.
        	URL url = new URL(img);
        	InputStream content = (InputStream)url.getContent();
        	loadedBitmap = BitmapFactory.decodeStream(content);
        	content.close();
        } 
        catch (IOException e) 
        {
        	Log.v("AndroidLog", "gcmIntentService:: ! loadedBitmap " );
        }
        
        
        try 
        {
        	URL url = new URL(avatar);
        	InputStream content = (InputStream)url.getContent();
        	loadedAvatar = BitmapFactory.decodeStream(content);
        	content.close();
        } 
        catch (IOException e) 
        {
        	Log.v("AndroidLog", "gcmIntentService:: ! loadedAvatar " );
        }
        
        if (loadedAvatar != null)
        {
	        // The avatar is scaled to 64 dp; with density 2.0 that is 128 by 128 pixels.
	        float scale = getResources().getDisplayMetrics().density;
	        loadedAvatar = Bitmap.createScaledBitmap(loadedAvatar, (int)(64*scale), (int)(64*scale), true);
        }
        

        try 
        {
            // A null title throws and is caught, and an empty title fails the check, so in both
            // cases the app label stays as the title.
            if (title.length() > 0)
                sTitle = title;
        } 
        catch (Exception e) 
        {
        }
        Log.v("AndroidLog", "gcmIntentService:: sTitle " + sTitle); 
        
        // Returns 0 when the app has no drawable of that name.
        int notify_icon = getResources().getIdentifier("notify_icon", "drawable", getPackageName());
       
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        
        // This builder starts with a big-text style, which the branch below may replace.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        		.setSmallIcon(notify_icon)
                .setContentTitle(sTitle)
                .setTicker(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND);
        
                // Style choice: picture and avatar give a big picture with the avatar as its large
                // icon; picture alone gives a big picture; avatar alone becomes the collapsed
                // large icon; neither keeps big text.
                if (loadedBitmap != null && loadedAvatar != null)
                {
	                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();			    	
	                bigPictureStyle.bigPicture(loadedBitmap);               
	                bigPictureStyle.setSummaryText(msg);
	                bigPictureStyle.bigLargeIcon(loadedAvatar);               
	                mBuilder.setStyle(bigPictureStyle);
	                Log.v("AndroidLog", "Received Push Style #1");
                }
                else
                	if (loadedBitmap != null)
                	{
                		NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();			    	
    			        bigPictureStyle.bigPicture(loadedBitmap);        
    			        bigPictureStyle.setSummaryText(msg);	              
    			        mBuilder.setStyle(bigPictureStyle);  
    			        Log.v("AndroidLog", "Received Push Style #2");
                	}
                	else               	
                	{           
                		if (loadedAvatar != null)               		
                		{                			
                			mBuilder.setLargeIcon(loadedAvatar);
                			Log.v("AndroidLog", "Received Push Style #3");
                		}
                		else
                		{                				
                			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
                			Log.v("AndroidLog", "Received Push Style #4");                		
                		}	                	                	
                	}	        
                         
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        
        for (RunningAppProcessInfo info : procInfos)
        {
            // The app counts as foreground when a process named exactly like the package has
            // foreground importance.
            if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
            	packagename.equals(info.processName))            
            {
            	Utils.Log("Notification : app found in foreground process");
                appInForeground = true;
            }
        }
        if (!appInForeground || important) // check if app running
        {
            Intent gameActivity = new Intent(this, MainActivity.class);
            try
        	{
            	// Non-empty data marks the launch as a custom push. Null data throws and is
            	// caught, which sets only "fromPush". Empty data adds no extra at all.
            	if(data.length() > 0)
            	{
            		gameActivity.putExtra("fromPushCustom", true);
            		gameActivity.putExtra("fromPushData", data);
            	}	
        	}
        	catch (Exception e)
        	{
        		gameActivity.putExtra("fromPush", true);
        	}
            
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras on each push.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
            		gameActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            // The fixed id 1 means each push replaces the previous push notification still on
            // screen.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());    
            Utils.Log("Notification : app found in foreground process or important");
        }
        Log.v("AndroidLog", "gcmIntentService:: finish");
    }
}
