/*
 * Tests the local notifications LocalNotificationMng schedules on pause, the notifications a due
 * alarm or a push posts and the intents they open, the stored push token, and the stored install
 * referrer. Host drives the app's lifecycle and fires alarms and pushes.
 */
package com.lanvotec.yummywars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanvotec.yummywars.notifications.LocalNotificationMng;
import com.lanvotec.yummywars.notifications.remBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NotificationsTest
{
	/**
	 * The manager's queue and the push token are held by the manager's shared instance and by
	 * Config, so each test clears them before it starts the app.
	 */
	@Before
	public void start() throws Exception {
		LocalNotificationMng.GetInstance()._listQueues.clear();
		Config.SetRemoteNotificationToken("");
		Host.Start(new PlayStore());
	}

	/**
	 * Counts the alarms currently set in AlarmManager, as Robolectric's shadow records them.
	 */
	private static int Alarms() {
		return shadowOf((AlarmManager) Host.activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	@Test
	public void queuedNotificationsAreSetOnPauseAndCancelledOnResume() {
		LocalNotificationMng.GetInstance().AddToQueue("daily", "Bonus", "Your chest is ready", "60");
		// Same id, so the second entry replaces the first and only one alarm is set on pause.
		LocalNotificationMng.GetInstance().AddToQueue("daily", "Bonus", "Replaced", "120");
		// Queued entries become alarms only when the activity pauses, and resume cancels them.
		assertEquals(0, Alarms());
		Host.Pause();
		assertEquals(1, Alarms());
		Host.Resume();
		assertEquals(0, Alarms());
		// Important entries take an absolute time in epoch seconds, and their alarm survives
		// resume, which leaves one set.
		LocalNotificationMng.GetInstance().AddImportant("5", "Event", "Starts now", String.valueOf(System.currentTimeMillis() / 1000 + 60));
		Host.Pause();
		Host.Resume();
		assertEquals(1, Alarms());
	}

	@Test
	public void aDueAlarmPostsTheNotificationThatOpensTheGame() throws Exception {
		LocalNotificationMng.GetInstance().AddToQueue("daily", "Bonus", "Your chest is ready", "60");
		Host.Pause();
		// Nothing is due at 30; at 61 the entry queued for 60 is posted with id 0.
		assertEquals("[]", Host.FireAlarms(30));
		assertEquals("[{\"id\":0,\"title\":\"Bonus\",\"text\":\"Your chest is ready\"}]", Host.FireAlarms(61));
		String opened = Host.TapNotification(0);
		assertTrue(opened, opened.startsWith(MainActivity.class.getName()) && opened.contains("\"notify.id\":\"daily\"") && opened.contains("\"notify.type\":\"local\""));
		// A receiver intent that carries only a title and text falls back to the app's icon.
		new remBroadcastReceiver().onReceive(Host.activity, new Intent().putExtra("notify.title", "Bonus").putExtra("notify.text", "No icons"));
		assertEquals(Host.activity.getApplicationInfo().icon, Shown().getNotification(0).getSmallIcon().getResId());
	}

	@Test
	public void emptyTimesAreSkippedAndPastTimesDropped() {
		LocalNotificationMng.GetInstance().AddToQueue("empty", "A", "B", "");
		// The test expects 1000000 to count as past, and a non-numeric time is skipped, so only
		// the entry at 600 is set.
		LocalNotificationMng.GetInstance().AddToQueue("past", "A", "B", "1000000");
		LocalNotificationMng.GetInstance().AddToQueue("word", "A", "B", "soon");
		LocalNotificationMng.GetInstance().AddToQueue("later", "A", "B", "600");
		Host.Pause();
		assertEquals(1, Alarms());
	}

	@Test
	public void registrationStoresThePushToken() {
		// The stored token must be built from the sender id resource and the package name.
		assertEquals("gcm-" + Host.activity.getString(R.string.remote_notification_sender_id) + "-" + Host.activity.getPackageName(), Config.GetRemoteNotificationToken());
	}

	@Test
	public void aPushPostsANotificationThatOpensTheGameWithItsData() throws Exception {
		Host.Pause();
		assertEquals("[{\"id\":1,\"title\":\"News\",\"text\":\"Arena\"}]", Host.Push("{\"title\":\"News\",\"message\":\"Arena\",\"data\":\"arena=5\"}"));
		Intent opened = shadowOf(Shown().getNotification(1).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromPushCustom", false));
		assertEquals("arena=5", opened.getStringExtra("fromPushData"));
		// With no activity and a push that has neither title nor data, the title falls back to
		// app_name and the intent carries fromPush.
		MainActivity._activity = null;
		String untitled = Host.Push("{\"message\":\"Arena\"}");
		assertTrue(untitled, untitled.contains("\"title\":\"" + Host.activity.getString(R.string.app_name) + "\""));
		assertTrue(shadowOf(Shown().getNotification(1).contentIntent).getSavedIntent().getBooleanExtra("fromPush", false));
	}

	@Test
	public void aGameInTheForegroundGetsOnlyImportantPushes() throws Exception {
		// The app is not paused, so an ordinary push posts nothing, while a push marked important
		// is shown.
		assertEquals("[]", Host.Push("{\"title\":\"News\",\"message\":\"Arena\"}"));
		assertTrue(Host.Push("{\"title\":\"News\",\"message\":\"Arena\",\"important\":\"true\"}").contains("Arena"));
	}

	@Test
	public void installReferrerIsStored() {
		assertEquals("utm_source=vk&utm_campaign=spring", Host.Referrer("utm_source=vk&utm_campaign=spring"));
	}

	private static ShadowNotificationManager Shown() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
