/*
 * The hosts' part, shared by the start and the tests: Android (Robolectric) with the stand-ins
 * running, and the host events that the game's code waits for (pause and resume, alarms due, a
 * push, VK's login screen answering, a tap on a notification, the store's referrer broadcast, the
 * network going off).
 */
package com.lanvotec.yummywars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvotec.yummywars.notifications.ReffereBroadcastReceiver;
import com.lanvotec.yummywars.notifications.gcmIntentService;
import com.sun.net.httpserver.HttpExchange;
import com.vk.sdk.VKServiceActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

public class Host
{
	private static final long QUIET_MS = 700;

	public static VkServer vk;
	public static MainActivity activity;
	private static ActivityController<MainActivity> controller;
	private static HttpServer payments;
	private static NetworkInfo network;

	/**
	 * Starts VK's service, then the program (MainApplication), the payment server and the given
	 * store, then MainActivity through its lifecycle, and gives what the game received meanwhile.
	 */
	public static List<String> Start(PlayStore store) throws IOException {
		vk = VkServer.Start();
		vk.AddUser(1, "Anna", 2, false, 2, 3, 4);
		vk.AddUser(2, "Boris", 1, true, 1);
		vk.AddUser(3, "Vera", 2, false, 1);
		vk.AddUser(4, "Gleb", 0, false, 1);
		Application application = RuntimeEnvironment.getApplication();
		if (payments != null) {
			payments.stop(0);
		}
		payments = PaymentServer.Start();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
		// VK's app is on the device, with its login screen.
		PackageInfo vkApp = new PackageInfo();
		vkApp.packageName = "com.vkontakte.android";
		vkApp.applicationInfo = new ApplicationInfo();
		vkApp.applicationInfo.packageName = vkApp.packageName;
		ResolveInfo vkLogin = new ResolveInfo();
		vkLogin.activityInfo = new ActivityInfo();
		vkLogin.activityInfo.packageName = vkApp.packageName;
		vkLogin.activityInfo.name = "LoginActivity";
		shadowOf(application.getPackageManager()).installPackage(vkApp);
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent("com.vkontakte.android.action.SDK_AUTH"), vkLogin);
		network = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(application).clearStartedServices();
		SetForeground(true);
		return Settle();
	}

	/**
	 * Runs the main looper until the main looper and the background work have been quiet for a
	 * while, and gives the messages the game received meanwhile, in order.
	 */
	public static List<String> Settle() {
		List<String> messages = new ArrayList<String>();
		long quietSince = System.nanoTime();
		while (System.nanoTime() - quietSince < QUIET_MS * 1000000) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			for (String message; (message = GameInterface.PollMessage()) != null; busy = true) {
				messages.add(message);
			}
			if (busy) {
				quietSince = System.nanoTime();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return messages;
	}

	public static void Pause() {
		controller.pause();
		SetForeground(false);
	}

	public static void Resume() {
		SetForeground(true);
		controller.resume();
	}

	private static void SetForeground(boolean foreground) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
		info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		processes.add(info);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
	}

	/**
	 * Lets the given seconds pass, fires each alarm then due, and gives the notifications shown.
	 */
	public static String FireAlarms(int seconds) throws JSONException {
		ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + seconds * 1000L) {
				alarms.fireAlarm(alarm);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return Notifications();
	}

	/** The notifications shown, as JSON: id, title and text of each. */
	public static String Notifications() throws JSONException {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		JSONArray shown = new JSONArray();
		for (android.service.notification.StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
			Notification notification = posted.getNotification();
			shown.put(new JSONObject().put("id", posted.getId())
					.put("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
					.put("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return shown.toString();
	}

	/**
	 * A tap on the notification with this id: its intent is sent, and the activity it opens is
	 * given with its extras.
	 */
	public static String TapNotification(int id) throws PendingIntent.CanceledException, JSONException {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(manager).getNotification(id).contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		JSONObject extras = new JSONObject();
		for (String key : opened.getExtras().keySet()) {
			extras.put(key, opened.getExtras().get(key));
		}
		return opened.getComponent().getClassName() + " " + extras;
	}

	/**
	 * A push from Google Cloud Messaging with the given extras: the ordered broadcast is sent, and the
	 * service it starts is run. Gives the notifications shown.
	 */
	public static String Push(String extras) throws JSONException {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName());
		JSONObject json = new JSONObject(extras);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			push.putExtra(key, json.getString(key));
		}
		activity.sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(gcmIntentService.class, started).create().handleIntent();
		return Notifications();
	}

	/** The store's INSTALL_REFERRER broadcast; gives what the game stored. */
	public static String Referrer(String referrer) {
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName()).putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSharedPreferences(ReffereBroadcastReceiver.DB_REFFER_TABLE, 0).getString(ReffereBroadcastReceiver.DB_REFFER_ROW, null);
	}

	/**
	 * VK's login screen answers for the user: Android opens VK's login activity for the request the
	 * game made, that activity asks VK's app, and the app answers with a token that VK's service
	 * knows. False when the game opened no login.
	 */
	public static boolean VKLogin(int userId) {
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		if (login == null) {
			return false;
		}
		VKServiceActivity vkLogin = Robolectric.buildActivity(VKServiceActivity.class, login.intent).setup().get();
		ShadowActivity.IntentForResult vkApp = shadowOf(vkLogin).getNextStartedActivityForResult();
		String token = "access_token=" + vk.Token(userId) + "&user_id=" + userId + "&expires_in=0";
		vkLogin.onActivityResultPublic(vkApp.requestCode, Activity.RESULT_OK, new Intent().putExtra("extra-token-data", token));
		activity.onActivityResult(login.requestCode, shadowOf(vkLogin).getResultCode(), shadowOf(vkLogin).getResultIntent());
		return true;
	}

	/** What VK's service recorded of the method (or of an image's name), as JSON. */
	public static String VKRecorded(String method) {
		return new JSONArray(vk.Recorded(method)).toString();
	}

	public static void Network(boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
	}

	static Map<String, String> Params(HttpExchange exchange) throws IOException {
		String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (exchange.getRequestURI().getRawQuery() != null) {
			query = exchange.getRequestURI().getRawQuery() + "&" + query;
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	static void Reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
