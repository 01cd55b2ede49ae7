/*
 * This is the entry activity. onCreate starts the data, billing, VK, local-notification and push
 * managers in that order, and later callbacks pass resume, pause, destroy and activity results on
 * to the managers that need them.
 */
package com.lanvotec.yummywars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvotec.yummywars.external.Billing;
import com.lanvotec.yummywars.external.DataMng;
import com.lanvotec.yummywars.external.Vkontakte;
import com.lanvotec.yummywars.notifications.LocalNotificationAdapter;
import com.lanvotec.yummywars.notifications.LocalNotificationMng;
import com.lanvotec.yummywars.notifications.RemoteNotification;

/**
 * Starts the managers and forwards the lifecycle to them. It shows no view of its own: the game's
 * view is the engine's.
 */
public class MainActivity extends Activity
{
	/**
	 * Static handle through which other code reaches the activity; it is null until the first
	 * onCreate.
	 */
	public static MainActivity _activity;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Assigned before any manager's Init runs, so the field already holds this activity while
		// they start.
		_activity = this;
		DataMng.GetInstance().Init();
		Billing.GetInstance().Init();
		Vkontakte.GetInstance().InitActivity();
		LocalNotificationAdapter.GetInstance().Init();
		RemoteNotification.Init();
	}

	@Override
	protected void onResume(){
		super.onResume();
		LocalNotificationMng.GetInstance().onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
		LocalNotificationMng.GetInstance().onPause();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		LocalNotificationMng.GetInstance().onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches both managers, billing first, whatever its request code.
		Billing.GetInstance().onActivityResult(requestCode, resultCode, data);
		Vkontakte.GetInstance().onActivityResult(requestCode, resultCode, data);
	}
}
