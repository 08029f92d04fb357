/*
 * Unity player activity that forwards each lifecycle callback to a ScryerApplication, calling its
 * pre hooks before and its post hooks after the superclass method. Static entry points schedule or
 * cancel local notifications through LocalNotificationService and read properties or run commands
 * through ScryerJNI. The application field must be assigned before onCreate, since every callback
 * dereferences it.
 */
package com.tordetix.scryer;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

import com.tordetix.scryer.notification.LocalNotificationService;
import com.unity3d.player.UnityPlayerActivity;

public class StandardUnityPlayerActivity extends UnityPlayerActivity {
	protected ScryerApplication application;

	public static void cancelAllLocalNotifications() {
		Log.i("scryer", "cancelAllLocalNotifications");
		LocalNotificationService.cancelAllNotifications(Platform.mainActivity);
	}

	public static void cancelLocalNotification(int id) {
		Log.i("scryer", "cancelLocalNotification " + id);
		LocalNotificationService.cancelNotification(Platform.mainActivity, id);
	}
    
	public static String getCommandPrefix() {
		return null;
	}

	public static String getScryerVersion() {
		return "1.0";
	}

	public static String getSystemProperty(String key,String default_value){
		return ScryerJNI.getSystemProperty(key, default_value);
	}

	/**
	 * Forwards to ScryerJNI.handleCommand, so built-in system commands are answered before
	 * registered listeners.
	 */
	public static String handlerCommand(String cmd, String paramJSON) {
		return ScryerJNI.handleCommand(cmd, paramJSON);
	}

	public static void sendLocalNotification(int id, String alertBody, int badgeNumber, int duration, int repeatInterval) {
		Log.i("scryer", "sendLocalNotification " + id + ":" + alertBody + ":" + badgeNumber + ":" + duration + ":" + repeatInterval);

		// repeatInterval 0 fires once, 1 repeats daily and any other value weekly; duration is in
		// seconds, so 60 becomes 60000 ms.
		if(repeatInterval == 0) {
			LocalNotificationService.sendNotification(Platform.mainActivity, id, alertBody, badgeNumber, duration * 1000L);
		} else if(repeatInterval == 1) {
			LocalNotificationService.sendNotification(Platform.mainActivity, id, alertBody, badgeNumber, duration * 1000L, AlarmManager.INTERVAL_DAY);
		} else {
			LocalNotificationService.sendNotification(Platform.mainActivity, id, alertBody, badgeNumber, duration * 1000L, AlarmManager.INTERVAL_DAY * 7);
		}
	}

	public static void setSystemProperty(String key,String value){
		ScryerJNI.setSystemProperty(key, value);
	}

	//---------- Activity life cycle methods ----------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("scryer", "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		application.postConfigurationChanged(newConfig);
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("scryer", "onCreate()");
		// preCreate initialises Platform before the superclass creates the Unity player, and
		// postCreate runs after it so listeners see a created activity.
		application.preCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		application.postCreate(savedInstanceState);
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		application.preCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		Log.i("scryer", "onDestroy()");
		// Listeners hear onActivityDestroy before the superclass tears down; postDestroy then ends
		// the process for the primary instance.
		application.preDestroy();
		super.onDestroy();
		application.postDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Unity player gets the key first; the application then consumes every key except
		// volume keys, so super runs only for those or on a secondary instance.
		if(mUnityPlayer.onKeyDown(keyCode, event) || application.onKeyDown(keyCode, event))
			return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(mUnityPlayer.onKeyUp(keyCode, event) || application.onKeyUp(keyCode, event))
			return true;

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		Log.i("scryer", "onLowMemory()");
		super.onLowMemory();
		application.postLowMemory();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		application.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		Log.i("scryer", "onPause()");
		// Records the pause time and clears Platform.isActive before the superclass pauses.
		application.prePause();
		super.onPause();
		application.postPause();
	}

	@Override
	protected void onRestart() {
		Log.i("scryer", "onRestart()");
		super.onRestart();
		application.postRestart();
	}

	@Override
	protected void onResume() {
		Log.i("scryer", "onResume()");
		// Notifications are cleared before resuming; postResume then notifies listeners and sends
		// the resume event.
		application.preResume();
		super.onResume();
		application.postResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		application.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		Log.i("scryer", "onStart()");
		super.onStart();
		application.postStart();
	}

	@Override
	protected void onStop() {
		Log.i("scryer", "onStop()");
		super.onStop();
		application.postStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		application.postWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Listeners see the result before the superclass does.
		application.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
