/*
 * Keeps the running Application in a static field for code that has no Context, then starts VK
 * when the process starts.
 */
package com.lanvotec.yummywars;

import android.app.Application;

import com.lanvotec.yummywars.external.Vkontakte;

public class MainApplication extends Application
{
	public static MainApplication _application;

	@Override
	public void onCreate(){
		super.onCreate();
		_application = this;
		// VKSdk.initialize insists on being called from Application.onCreate.
		Vkontakte.GetInstance().Init();
	}
}
