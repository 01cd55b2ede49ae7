/*
 * Reports whether the device has an active network that is connected or connecting, by asking the
 * connectivity service through the activity stored in MainActivity._activity.
 */
package com.lanvotec.yummywars.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lanvotec.yummywars.MainActivity;

public final class NetworkStateChecker
{
	public static boolean isOnline()
	{
		Log.d("AndroidLog", "Activity getted: " + MainActivity._activity);
		ConnectivityManager cm = (ConnectivityManager)MainActivity._activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return( (cm.getActiveNetworkInfo() != null) &&
		        cm.getActiveNetworkInfo().isConnectedOrConnecting());
	}
}
