package com.tordetix.scryer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Receives the activity events that ScryerApplication forwards to its listeners.
 */
public interface ApplicationListener {
	public void onActivityCreate();

	public void onActivityDestroy();

	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void onActivityResume();

	public void onActivityStart();

	public void onActivityStop();

	public void onActivityPause();

	public void onConfigurationChanged(Configuration newConfig);

	/**
	 * Returns true to consume the back key.
	 */
	public boolean onKeyBackDown();

	public void onNewIntent(Intent intent);

	public void onRestart();

	public void onSaveInstanceState(Bundle outState);
}
