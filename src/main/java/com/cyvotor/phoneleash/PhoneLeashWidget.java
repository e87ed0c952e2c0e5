/*
 * A home-screen widget with a single button that starts or stops PhoneLeashWidgetService.
 * refreshWidget binds the button to a TOGGLE_SERVICE broadcast and pushes the layout to every
 * instance of this widget. onReceive sends TOGGLE_SERVICE to toggleService and WIDGET_OFF to
 * widgetOff. Whether the service is running is read from the system each time. When the service is
 * running and the PIN option is on, the PIN screen opens instead of the service stopping. Each
 * method creates any null field itself before using it, because any of them can run first.
 */
package com.cyvotor.phoneleash;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class PhoneLeashWidget extends AppWidgetProvider {
	private RemoteViews remoteView;
	private ComponentName thisWidget;
	private SharedPreferences sp;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		refreshWidget(context,appWidgetManager);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass call first lets the standard widget broadcasts reach onUpdate; the custom
		// actions are checked afterwards.
		super.onReceive(context, intent);
		String action = intent.getAction();
		if(action.equals("com.cyvotor.phoneleash.TOGGLE_SERVICE")){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			toggleService(context, appWidgetManager);
		}else if(action.equals("com.cyvotor.phoneleash.WIDGET_OFF")){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			widgetOff(context, appWidgetManager);
		}
	}
	private void widgetOff(Context context, AppWidgetManager appWidgetManager){
		if(remoteView == null)
			remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		if(thisWidget == null)
			thisWidget = new ComponentName(context, PhoneLeashWidget.class);
		// Only the image changes here; refreshWidget then rebinds the click and pushes the view.
		remoteView.setImageViewResource(R.id.widget_button, R.drawable.widget_button_off);
		refreshWidget(context, appWidgetManager);
	}
	private void refreshWidget(Context context,
			AppWidgetManager appWidgetManager) {
		if(remoteView == null)
			remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		if(thisWidget == null)
			thisWidget = new ComponentName(context, PhoneLeashWidget.class);
		
		if(sp == null)
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		Intent ii = new Intent("com.cyvotor.phoneleash.TOGGLE_SERVICE");
		// Request code 0 with FLAG_UPDATE_CURRENT makes every refresh reuse the same pending
		// broadcast instead of adding new ones.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, ii, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.widget_button, pi);
		// Updating by ComponentName changes every placed instance of this widget, not only the ids
		// passed to onUpdate.
		appWidgetManager.updateAppWidget(thisWidget, remoteView);
	}
	
	private void toggleService(Context context, 
			AppWidgetManager appWidgetManager) {
		if(remoteView == null)
			remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		if(thisWidget == null)
			thisWidget = new ComponentName(context, PhoneLeashWidget.class);
		if(sp == null)
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		Intent ii = new Intent(context, PhoneLeashWidgetService.class);
		// The running state comes from the ActivityManager, so it still holds after the service is
		// started or stopped outside the widget.
		if(isMyServiceRunning(context)){
			if(sp.
	    			getBoolean(context.getResources().getString(R.string.service_widget_off_pin_en_key), false)){
				Intent i = new Intent(context, PhoneLeashActivityPasswordForWidget.class);
				// NEW_TASK is needed because the activity is started from a broadcast context, not
				// from an activity; the widget image is left unchanged on this path.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} else {
				// The off image is set before stopping, and refreshWidget below pushes it.
				remoteView.setImageViewResource(R.id.widget_button, R.drawable.widget_button_off);
				context.stopService(ii);
			}
		} else {
			// When the service is not running, a tap always starts it and shows the on image.
			remoteView.setImageViewResource(R.id.widget_button, R.drawable.widget_button_on);
			context.startService(ii);
		}
		refreshWidget(context,appWidgetManager);
	}
	// Checks whether the widget service is among the running services
	private boolean isMyServiceRunning(Context ctx) {
	    ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for the whole list, and services are matched by their fully
	    // qualified class name.
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (PhoneLeashWidgetService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
