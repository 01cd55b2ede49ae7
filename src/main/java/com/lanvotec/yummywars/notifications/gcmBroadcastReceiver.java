/*
 * Forwards each incoming push intent to gcmIntentService through startWakefulService, which holds
 * a wake lock until the service calls completeWakefulIntent, and reports RESULT_OK to the
 * broadcast.
 */
package com.lanvotec.yummywars.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lanvotec.yummywars.external.Utils;

public class gcmBroadcastReceiver extends WakefulBroadcastReceiver 
{
	public void onReceive(Context context, Intent intent) 
	{
		Utils.Log("gcmBroadcastReceiver onReceive");
		ComponentName comp = new ComponentName(context.getPackageName(), gcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
