/*
 * Stand-in for the Airpush ad SDK, which is not rebuilt here: it only has the members that
 * PhoneLeashActivityWidgetConf calls, shows no ads and fetches nothing; each call leaves one log
 * line so that a run shows it was reached.
 */
package com.UZJYlqIe.GZYGjGYr18838;

import android.content.Context;
import android.util.Log;

public class Airpush {
	private static final String TAG = "Airpush";

	public Airpush(Context context) {
		Log.i(TAG, "stand-in created for " + context.getPackageName());
	}

	public void startPushNotification(boolean testMode) {
		Log.i(TAG, "startPushNotification(" + testMode + ")");
	}

	public void startIconAd() {
		Log.i(TAG, "startIconAd()");
	}

	public void startAppWall() {
		Log.i(TAG, "startAppWall()");
	}
}
