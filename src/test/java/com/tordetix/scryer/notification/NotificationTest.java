/*
 * Checks that local notifications are scheduled, stored, cancelled and re-armed, and that Firebase
 * push tokens and messages are handled. sendLocalNotification takes an id, content, badge, delay
 * in seconds and repeat kind; it arms an ELAPSED_REALTIME_WAKEUP alarm whose request code is the
 * id, and stores the request in LocalNotificationService.activeRequests. Boot and power-connected
 * broadcasts re-arm from notification.dat, and fired alarms post only while the app is inactive.
 * Firebase services record PushProvider and PushToken as system properties and post notification
 * messages.
 */
package com.tordetix.scryer.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tordetix.scryer.Launcher;
import com.tordetix.scryer.MainActivity;
import com.tordetix.scryer.ScryerJNI;
import com.tordetix.scryer.StandardUnityPlayerActivity;
import com.tordetix.scryer.firebase.ScryerFirebaseInstanceIDService;
import com.tordetix.scryer.firebase.ScryerFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * One day in milliseconds, the interval of repeat kind 1; kind 5 gives 7 * DAY.
	 */
	static final long DAY = 86400000L;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The stored requests, "id:content:badge:interval" each. */
	static List<String> stored() {
		// Reloads through load before reading the static list, so the result reflects what load
		// produces.
		LocalNotificationService.load(app());
		List<String> requests = new ArrayList<String>();
		for (LocalNotificationService.NotificationRequest rq : LocalNotificationService.activeRequests)
			requests.add(rq.messageID + ":" + rq.messageContent + ":" + rq.badge + ":" + rq.interval);
		return requests;
	}

	static void fire() {
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
		// Runs the broadcast that the fired alarm delivers on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertAlarm(ShadowAlarmManager.ScheduledAlarm alarm, int id, long delay, long interval) {
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// The 2000 ms tolerance allows for the time between arming the alarm and this check.
		assertEquals(SystemClock.elapsedRealtime() + delay, alarm.triggerAtTime, 2000);
		assertEquals(interval, alarm.interval);
		assertEquals(id, shadowOf(alarm.operation).getRequestCode());
	}

	@Test
	public void sendSetsAlarmsAndStoresRequestsById() {
		Launcher.start();
		StandardUnityPlayerActivity.sendLocalNotification(1, "Energy full", 2, 60, 0);
		StandardUnityPlayerActivity.sendLocalNotification(2, "Daily gift", 1, 120, 1);
		StandardUnityPlayerActivity.sendLocalNotification(3, "Weekly boss", 1, 30, 5);
		// Resending id 1 replaces both its request and its alarm, so there are 3 alarms and the
		// stored entry is the newest, with delay 90 s and badge 4.
		StandardUnityPlayerActivity.sendLocalNotification(1, "Energy full again", 4, 90, 0);
		assertEquals(3, alarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
			int id = shadowOf(alarm.operation).getRequestCode();
			if (id == 1)
				assertAlarm(alarm, 1, 90000, 0);
			else if (id == 2)
				assertAlarm(alarm, 2, 120000, DAY);
			else
				assertAlarm(alarm, 3, 30000, 7 * DAY);
		}
		// Stored interval is -1 for kind 0 and milliseconds otherwise: kind 1 gives 86400000, kind
		// 5 gives 604800000; entries are in id order.
		assertEquals(List.of("1:Energy full again:4:-1", "2:Daily gift:1:86400000", "3:Weekly boss:1:604800000"), stored());
	}

	@Test
	public void firedAlarmPostsANotificationOnlyWhileTheAppIsInactive() {
		Launcher.start();
		StandardUnityPlayerActivity.sendLocalNotification(8, "Crops ready", 3, 0, 0);
		// While the activity is active, a fired alarm posts nothing.
		fire();
		assertEquals(0, shadowOf(notifications()).size());

		// After pause, a fired alarm posts a notification whose id is the request id.
		Launcher.controller.pause();
		StandardUnityPlayerActivity.sendLocalNotification(7, "Crops ready", 3, 0, 0);
		fire();
		Notification shown = shadowOf(notifications()).getNotification(7);
		assertEquals("Scryer", shadowOf(shown).getContentTitle());
		assertEquals("Crops ready", shadowOf(shown).getContentText());
		// The badge becomes Notification.number.
		assertEquals(3, shown.number);
		assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelDropsTheAlarmAndTheStoredRequest() {
		Launcher.start();
		StandardUnityPlayerActivity.sendLocalNotification(1, "a", 1, 60, 0);
		StandardUnityPlayerActivity.sendLocalNotification(2, "b", 1, 60, 1);
		// Id 150 is used to check how cancelAll treats it: cancel(1) removes only request 1.
		StandardUnityPlayerActivity.sendLocalNotification(150, "c", 1, 60, 0);
		StandardUnityPlayerActivity.cancelLocalNotification(1);
		assertEquals(List.of("2:b:1:86400000", "150:c:1:-1"), stored());
		assertEquals(2, alarms().size());
		// cancelAll removes request 2 and its alarm, but keeps request 150 and its alarm.
		StandardUnityPlayerActivity.cancelAllLocalNotifications();
		assertEquals(List.of("150:c:1:-1"), stored());
		assertEquals(150, shadowOf(alarms().get(0).operation).getRequestCode());
	}

	@Test
	public void bootAndPowerReArmTheStoredRequests() throws Exception {
		// Only reset, with no activity, so just the broadcast receivers act.
		Launcher.reset();
		long now = System.currentTimeMillis();
		// File layout: a count, then for each request an int id, a UTF content, an int badge, a
		// long wall-clock fire time and a long interval, -1 for none.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(app().getFilesDir(), "notification.dat")))) {
			out.writeInt(3);
			// Three cases: request 1 is past due and one-shot, so it is dropped; request 2 fires
			// in 40 s; request 3 is daily and was due a day and 1 s ago, so it next fires at now -
			// DAY - 1000 + 2 * DAY, which is DAY - 1000 ahead.
			for (Object[] rq : new Object[][] { { 1, now - 1000, -1L }, { 2, now + 40000, -1L }, { 3, now - DAY - 1000, DAY } }) {
				out.writeInt((Integer) rq[0]);
				out.writeUTF("m" + rq[0]);
				out.writeInt(1);
				out.writeLong((Long) rq[1]);
				out.writeLong((Long) rq[2]);
			}
		}
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, alarms().size());
		assertEquals(List.of("2:m2:1:-1", "3:m3:1:86400000"), stored());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
			// Interval 0 marks the one-shot alarm.
			if (alarm.interval == 0)
				assertAlarm(alarm, 2, 40000, 0);
			else
				assertAlarm(alarm, 3, DAY - 1000, DAY);
		}
		// Clearing the list makes the power broadcast reload the requests; re-arming the same ids
		// leaves 2 alarms, not 4.
		LocalNotificationService.activeRequests = null;
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, alarms().size());
	}

	@Test
	public void firebaseTokensReachTheProperties() {
		Launcher.reset();
		// Starting the instance ID service records "firebase" as the provider together with the
		// current token.
		Robolectric.buildService(ScryerFirebaseInstanceIDService.class, new Intent()).create().startCommand(0, 1);
		assertEquals("firebase", ScryerJNI.getSystemProperty("PushProvider", null));
		assertEquals(FirebaseInstanceId.a().c(), ScryerJNI.getSystemProperty("PushToken", null));
		// Each NEW_TOKEN intent replaces PushToken, so the last one, token-3, remains.
		for (String token : List.of("token-2", "token-3")) {
			Intent refresh = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
			Robolectric.buildService(ScryerFirebaseMessagingService.class, refresh).create().startCommand(0, 1);
		}
		assertEquals("token-3", ScryerJNI.getSystemProperty("PushToken", null));
		assertEquals("firebase", ScryerJNI.getSystemProperty("PushProvider", null));
		// Token refreshes post no notification.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void pushMessagesWithANotificationArePosted() {
		Launcher.reset();
		// A data-only message posts nothing.
		Robolectric.buildService(ScryerFirebaseMessagingService.class, new Intent().putExtra("score", "1")).create().startCommand(0, 1);
		assertEquals(0, shadowOf(notifications()).size());
		// The gcm.notification title and body extras make this a notification message.
		Intent message = new Intent().putExtra("gcm.notification.title", "Raid").putExtra("gcm.notification.body", "Boss is up");
		Robolectric.buildService(ScryerFirebaseMessagingService.class, message).create().startCommand(0, 1);
		// Id 0 follows from Launcher.reset setting the service's messageID to 0.
		Notification shown = shadowOf(notifications()).getNotification(0);
		assertEquals("Raid", shadowOf(shown).getContentTitle());
		assertEquals("Boss is up", shadowOf(shown).getContentText());
		// The message is posted on this channel, and the channel is created as well.
		assertEquals("com.tordetix.scryer.firebase.PushChannel", shown.getChannelId());
		assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(notifications().getNotificationChannel("com.tordetix.scryer.firebase.PushChannel") != null);
	}
}
