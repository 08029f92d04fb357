/*
 * Schedules local notifications as AlarmManager broadcasts back to this receiver, and keeps a
 * persisted list of pending requests so they can be set again after boot. `sendNotification` sets
 * the alarm as a delay on the elapsed-realtime clock and records the request with an absolute
 * wall-clock firstTime. `addRequest` and `cancelNotification` edit the static `activeRequests`
 * list and rewrite notification.dat through `save`, which first runs `checkTimeout` to prune or
 * advance past-due entries. `onReceive` either reschedules all saved requests on boot or power
 * connect, or posts a notification that opens the app's first declared activity; it does nothing
 * while `Platform.isActive` is true. Each alarm's PendingIntent uses messageID as its request
 * code, so one ID maps to one alarm.
 */
package com.tordetix.scryer.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.tordetix.scryer.Platform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Vector;

public class LocalNotificationService extends BroadcastReceiver {
	
	/**
	 * Stays null until the first `load`, and every method that edits it calls `load` first in that
	 * case.
	 */
	static protected Vector<NotificationRequest> activeRequests = null;
	
	/**
	 * Replaces an entry with the same messageID in place, otherwise appends, then saves either
	 * way. IDs therefore stay unique on this path.
	 */
	static protected void addRequest(Context context, NotificationRequest request)
	{
		if (activeRequests == null)
		{
			load(context);
		}
		for (int i = 0; i < activeRequests.size(); i++)
		{
			if (activeRequests.get(i).messageID == request.messageID)
			{
				activeRequests.set(i, request);
				save(context);
				return;
			}
		}
		activeRequests.add(request);
		save(context);
	}
	
	static protected class NotificationRequest {
		public int messageID;
		public String messageContent;
		public int badge; 
		/**
		 * Absolute wall-clock milliseconds, whereas the scheduling methods take a delay from now.
		 */
		public long firstTime;
		public long interval;  //-1 means non-repeated
		
		public NotificationRequest(int messageID, String messageContent, int badge, long firstTime, long interval)
		{
			this.messageID = messageID;
			this.messageContent = messageContent;
			this.badge = badge;
			this.firstTime = firstTime;
			this.interval = interval;
		}
	}
	
	/**
	 * Here firstTime is a delay. For example, 60000 sets the alarm 60 s ahead on the
	 * elapsed-realtime clock and stores currentTimeMillis()+60000.
	 */
	static public void sendNotification(Context context, int messageID, String messageContent, int badge, long firstTime)
	{
		sendNotificationImpl(context, messageID, messageContent, badge, firstTime);
		addRequest(context, new NotificationRequest(messageID, messageContent, badge, System.currentTimeMillis() + firstTime, -1));
	}
	
	static public void sendNotification(Context context, int messageID, String messageContent, int badge, long firstTime, long interval)
	{
		sendNotificationImpl(context, messageID, messageContent, badge, firstTime, interval);
		addRequest(context, new NotificationRequest(messageID, messageContent, badge, System.currentTimeMillis() + firstTime, interval));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("scryer", "cancelLocalNotification onReceive");
		
		try
		{
			if (Platform.isActive) return;
			
			String action = intent.getAction();
			if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action) ||
					Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase(action))
			{
				// The alarm clock is elapsed realtime, so each request is set again with the
				// remaining delay, firstTime minus now; for example, a saved firstTime of now+5000
				// gives 5000. `load` has already run `checkTimeout`, so expired one-shots are gone
				// and repeating ones lie in the future.
				load(context);
				//need reset timeout
				for (NotificationRequest rq: activeRequests)
				{
					if (rq.interval == -1)
					{
						// Removes any alarm under this ID before setting the new one.
						cancelNotificationImpl(context, rq.messageID);
						sendNotificationImpl(context, rq.messageID, rq.messageContent, rq.badge, rq.firstTime - System.currentTimeMillis());
					}
					else
					{
						cancelNotificationImpl(context, rq.messageID);
						sendNotificationImpl(context, rq.messageID, rq.messageContent, rq.badge, rq.firstTime - System.currentTimeMillis(), rq.interval);
					}
				}
				return;
			}
			
			int messageID = intent.getIntExtra("MessageID", 0);
			String messageContent = intent.getStringExtra("MessageContent");
			// Without extras the ID defaults to 0 and the badge to 1.
			int badge = intent.getIntExtra("MessageBadge", 1);

			
			ApplicationInfo app = context.getApplicationContext().getApplicationInfo();


			String appName = context.getResources().getString(app.labelRes);
			int resIcon = app.icon;

			PackageManager manager = context.getPackageManager();
			String packageName = app.packageName;

			Class<?> clzz = null;

			try {
				// The first declared activity is launched from the notification
				String name = manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities[0].name;
				if(name.startsWith("."))
					name = packageName + name;
				clzz = Class.forName(name);
			}
			catch (Exception e)
			{
				return;
			}
			Intent launcher = new Intent(context, clzz);
			launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with `FLAG_UPDATE_CURRENT` means every notification shares one
			// content PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launcher, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = new Notification.Builder(context)
					.setSmallIcon(resIcon)
					.setContentText(messageContent)
					.setWhen(System.currentTimeMillis())
					.setDefaults(Notification.DEFAULT_ALL)
					.setNumber(badge)
					.setContentTitle(appName)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.build();


			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) ;

			// Using messageID as the notification id makes a later one with the same ID replace
			// the one on screen.
			notificationManager.notify(messageID, notification);


		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * PendingIntent matching ignores extras, so this bare intent plus request code ID selects the
	 * same alarm that `sendNotificationImpl` set.
	 */
	static protected void cancelNotificationImpl(Context context, int ID)
	{
		Intent intent = new Intent(context, LocalNotificationService.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pendingIntent);
	}
	
	static protected void sendNotificationImpl(Context context, int messageID, String messageContent, int badge, long elapsedTime)
	{
		Intent intent = new Intent(context, LocalNotificationService.class);
		intent.putExtra("MessageID", messageID);
		intent.putExtra("MessageContent", messageContent);
		intent.putExtra("MessageBadge", badge);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, messageID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// elapsedTime is milliseconds from now, and `ELAPSED_REALTIME_WAKEUP` fires even while the
		// device sleeps.
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + elapsedTime, pendingIntent);  //firstTime
	}
	
	static protected void sendNotificationImpl(Context context, int messageID, String messageContent, int badge, long firstTime, long interval)
	{
		Intent intent = new Intent(context, LocalNotificationService.class);
		intent.putExtra("MessageID", messageID);
		intent.putExtra("MessageContent", messageContent);
		intent.putExtra("MessageBadge", badge);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, messageID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// After the first delay the alarm repeats every interval milliseconds.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + firstTime, interval, pendingIntent);  //firstTime
	}
	
	static public void cancelAllNotifications(Context context)
	{
		// Goes through `cancelNotification`, so IDs 0 to 99 lose both their alarm and their saved
		// request. Other IDs are left as they are.
		for (int i = 0; i < 100; i++)
		{
			cancelNotification(context, i);
		}
	}

	/**
	 * Works only in memory, and `save` persists the result. Past-due one-shots are removed, and
	 * repeating ones are advanced by whole intervals until they are in the future. For example,
	 * firstTime 1000, interval 300 and now 1700 step through 1300 and 1600 to 1900.
	 */
	static protected void checkTimeout() {
		if (activeRequests != null)
		{
			Iterator<NotificationRequest> iter = activeRequests.iterator();
			long now = System.currentTimeMillis();
			while (iter.hasNext())
			{
				NotificationRequest rq = iter.next();
				if (rq.firstTime <= now)
				{
					if (rq.interval == -1)
					{
						iter.remove();
						continue;
					}
					else
					{
						while (rq.firstTime <= now)
						{
							rq.firstTime += rq.interval;
						}
					}
				}
			}
		}
	}
	
	static protected void load(Context context) 
	{
		int count;
		// Starts from an empty list, so a missing or short file leaves only the records read
		// before the exception. The record layout must match the write order in `save`: count,
		// then int, UTF, int, long, long.
		activeRequests = new Vector<NotificationRequest>();
		FileInputStream inStream = null;
		try {
			File file = new File(context.getFilesDir(), "notification.dat");
			inStream = new FileInputStream(file);
			DataInputStream input = new DataInputStream(inStream);
			count = input.readInt();
			for (int i = 0; i < count; i++) {
				NotificationRequest rq = new NotificationRequest(input.readInt(), input.readUTF(), input.readInt(), input.readLong(), input.readLong());
				activeRequests.add(rq);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {
				}
			}
		}
		checkTimeout();
	}
	
	static protected void save(Context context) 
	{
		
		if (activeRequests != null) {
			// Pruning first means the file holds only requests that are still pending.
			checkTimeout();
			try {
				File file = new File(context.getFilesDir(), "notification.dat");
				FileOutputStream outStream = new FileOutputStream(file);
				DataOutputStream output = new DataOutputStream(outStream);
				Object[] array = activeRequests.toArray();
				output.writeInt(array.length);
				for (int i = 0; i < array.length; i++) {
					NotificationRequest rq = (NotificationRequest) array[i];
					output.writeInt(rq.messageID);
					output.writeUTF(rq.messageContent);
					output.writeInt(rq.badge);
					output.writeLong(rq.firstTime);
					output.writeLong(rq.interval);
				}
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels the alarm even when no saved request matches. Because `addRequest` keeps IDs unique,
	 * only the first match is removed, and the file is rewritten only when one is found.
	 */
	static public void cancelNotification(Context context, int ID)
	{
		cancelNotificationImpl(context, ID);
		if (activeRequests == null)
		{
			load(context);
		}
		Iterator<NotificationRequest> iter = activeRequests.iterator();
		while (iter.hasNext())
		{
			if (iter.next().messageID == ID)
			{
				iter.remove();
				save(context);
				break;
			}
		}
	}
}
