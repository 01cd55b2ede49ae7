/*
 * Registers the device for Google Cloud Messaging pushes and hands the resulting token to Config.
 * Init reads the sender id from Config and builds an instance, and the constructor immediately
 * starts registration on an AsyncTask. The state lives in static fields, so each new instance
 * replaces the stored activity and starts another registration.
 */
package com.lanvotec.yummywars.notifications;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanvotec.yummywars.Config;
import com.lanvotec.yummywars.MainActivity;
import com.lanvotec.yummywars.external.Utils;

import java.io.IOException;

public class RemoteNotification
{
	private static String SENDER_ID = ""; 
    
    private static GoogleCloudMessaging gcm;
    private static String token;   
    private static Activity mActivity;

    public static RemoteNotification remoteNotificationInstance = null;
    
    public static void Init()
    {
    	SENDER_ID = Config.GetRemoteNotificationSenderId();
		remoteNotificationInstance = new RemoteNotification(MainActivity._activity);
    }
    
    public RemoteNotification(Activity context) 
    {
        mActivity = context;
        registerInBackground();
    }
    
    private void registerInBackground() 
    {
        new AsyncTask<Void, Void, String>() 
        {
            @Override
            protected String doInBackground(Void... params) 
            {
                String msg = "";
                try 
                {
                    // The messaging client is created once and reused by later registrations.
                    if (gcm == null) 
                    {
                        gcm = GoogleCloudMessaging.getInstance(mActivity);
                    }
                    
                    // register blocks on the network, which is why it runs in doInBackground
                    // rather than on the UI thread.
                    token = gcm.register(SENDER_ID);
                    Config.SetRemoteNotificationToken(token);
                    Utils.Log("Device registered, registration ID = " + token);
                } 
                catch (IOException ex) 
                {
                    // On failure only a log line is written; the token fields keep their previous
                    // values.
                    Log.v("AndroidLog", "push remote fail " + ex.getMessage());
                }
                // The result is always empty and onPostExecute ignores it.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) 
            {
            }
        }.execute(null, null, null);
    }    
    
    
}
