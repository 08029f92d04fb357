/*
 * Mediates between the activity lifecycle and a list of ApplicationListener objects.
 * StandardUnityPlayerActivity calls the pre and post methods around each superclass callback, and
 * most of them first check that this is the instance stored in instance, so a later activity only
 * relaunches the first. Listeners are called in list order on the calling thread; a throwable from
 * one is printed and the rest still run. The pause and resume hooks keep Platform.isActive and the
 * pause duration property published through ScryerJNI in step.
 */
package com.tordetix.scryer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;

import com.tordetix.scryer.partner.PartnerInterface;
import com.tordetix.scryer.partner.SDKManager;

import java.util.Vector;

public class ScryerApplication {
	/**
	 * The first instance constructed; later instances leave it unchanged and are treated as
	 * secondary by the guarded methods.
	 */
	public static ScryerApplication instance;

	public Activity context;
	public Bundle savedInstanceState;
	/**
	 * Start of the current pause, read by postResume; it begins at construction time so the first
	 * resume has a value.
	 */
	protected long lastPauseTime;
	protected BroadcastReceiver broadcastReceiver;

	/**
	 * Static, so listeners outlive any single instance; addListener keeps each listener at most
	 * once.
	 */
	protected static Vector<ApplicationListener> listeners = new Vector<ApplicationListener>();

	public ScryerApplication(Activity activity) {
		lastPauseTime = System.currentTimeMillis();

		if(instance == null)
			instance = this;

		context = activity;
		
		new SDKManager();
	}
	
	public void postConfigurationChanged(Configuration newConfig) {
		for(int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onConfigurationChanged(newConfig);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void postCreate(Bundle savedInstanceState) {
		// The handler is created on this thread, so Platform.invoke posts work back to it.
		if(instance == this) {
			Platform.handler = new Handler();
			Platform.eventThread = Thread.currentThread();

			// savedInstanceState is visible to listeners only while their onActivityCreate runs
			// and is cleared afterwards.
			this.savedInstanceState = savedInstanceState;
			for(int i = 0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onActivityCreate();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}

			this.savedInstanceState = null;
		} else {
			// A secondary instance brings the primary activity's class back to the front and
			// finishes itself.
			Intent newIntent = new Intent(context, Platform.mainActivity.getClass());
			newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(newIntent);
			context.finish();
		}
	}

	public void postDestroy() {
		if(instance == this) {
		  context.unregisterReceiver(broadcastReceiver);
		  // Ends the whole process with status 0, so nothing after this call runs.
		  System.exit(0);	
		}
	}

	public void postLowMemory() {
		if(instance == this) {

		}
	}

	public void postPause() {
		if(instance == this) {

		}
	}

	public void postRestart() {
		if(instance == this) {
			for(int i = 0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onRestart();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	public void postResume() {	
		if(instance == this) {
			Platform.isActive = true;
			
			for(int i = 0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onActivityResume();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
			
			// Time since prePause, or since construction on the first resume, published as a
			// string property before the resume event goes out.
			long pauseTime = System.currentTimeMillis() - lastPauseTime;
			ScryerJNI.setSystemProperty("PAUSE_TIME_IN_MILLIS", String.valueOf(pauseTime));
			ScryerJNI.sendEvent(PartnerInterface.EVENT_APP_RESUME, null);
		}
	}
	
	public void postStart() {
		// No instance check here, so listeners also hear starts of secondary instances.
		for(int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityStart();
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void postStop() {
		if(instance == this) {
			for(int i = 0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onActivityStop();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	public void postWindowFocusChanged(boolean hasFocus) {
		if(instance == this) {

		}
	}

	public void preCreate(Bundle savedInstanceState) {
		if(instance == this) {
			// Runs before the superclass onCreate, so Platform is initialised before the activity
			// builds its content.
			Platform.init(context);
		}
	}

	public void preCreateOptionsMenu(Menu menu) {
		if(instance == this) {

		}
	}

	public void preDestroy() {
		if(instance == this) {
			for(int i = 0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onActivityDestroy();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	public void prePause() {
		if(instance == this) {
			Platform.isActive = false;
			// Recorded before listeners run, so postResume measures the pause from here.
			lastPauseTime = System.currentTimeMillis();
			
			for(int i = 0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onActivityPause();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	public void preResume() {
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	public void addListener(ApplicationListener listener) {
		// Remove then add makes repeated registration move the listener to the end instead of
		// duplicating it.
		ScryerApplication.listeners.remove(listener);
		ScryerApplication.listeners.add(listener);
	}
	
	public void removeListener(ApplicationListener listener) {
		ScryerApplication.listeners.remove(listener);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(instance != this)
			return false;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return onKeyBackDown();
		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
			return onKeyMenuDown();
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return onKeyVolumeDownDown();
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return onKeyVolumeUpDown();
		}

		// Keys other than the four handled ones are reported as consumed, so the activity
		// superclass never sees them.
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(instance != this)
			return false;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return onKeyBackUp();
		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
			return onKeyMenuUp();
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return onKeyVolumeDownUp();
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return onKeyVolumeUpUp();
		}

		return true;
	}

	protected boolean onKeyBackDown() {
		// Listeners are asked in order; the first returning true consumes back and suppresses the
		// dialog.
		for(int i = 0; i < listeners.size(); i++) {
			try {
				if(listeners.get(i).onKeyBackDown())
					return true;
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}

		// With no listener consuming back, a cancelable confirm dialog appears and only its
		// positive button finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("退出");
		builder.setMessage("确定退出游戏？");
		builder.setCancelable(true);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE) {
					context.finish();
				}
			}
		};
		builder.setPositiveButton("确定", listener);
		builder.setNegativeButton("取消", listener);
		Dialog dialog = builder.create();
		dialog.show();

		return true;
	}

	protected boolean onKeyBackUp() {
		return true;
	}

	protected boolean onKeyMenuDown() {
		return true;
	}

	protected boolean onKeyMenuUp() {
		return true;
	}

	protected boolean onKeyVolumeDownDown() {
		// Volume keys return false so the caller passes them on to the activity superclass.
		return false;
	}

	protected boolean onKeyVolumeDownUp() {
		return false;
	}

	protected boolean onKeyVolumeUpDown() {
		return false;
	}

	protected boolean onKeyVolumeUpUp() {
		return false;
	}

	protected String getLogoAnimateName() {
		return "piplogo_512.ctn";
	}

	protected int getLogoMinFrame() {
		return 200;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(instance == this) {
			for(int i = 0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onActivityResult(requestCode, resultCode, data);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	public void onNewIntent(Intent intent) {
		for(int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onNewIntent(intent);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		for(int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onSaveInstanceState(outState);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	protected void activeStateChanged(boolean active) {
	}
}
