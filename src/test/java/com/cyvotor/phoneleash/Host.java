/*
 * Each test builds its own Host, and the Host takes its application from Robolectric. Any step
 * that may make the app start or stop PhoneLeashWidgetService must be followed by settle().
 * settle() drives the service through a ServiceController and rebuilds the ActivityManager's
 * running-services list, so app code that asks whether the service runs gets the same answer as
 * the service field. placeWidget depends on the WidgetHost shadow being configured; without it an
 * update sent for the provider would not reach widget 1.
 */
package com.cyvotor.phoneleash;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the part of Android that Robolectric leaves to a test, and nothing of the app's: it keeps
 * the placed widget's view, starts and stops the service that the app asks for, and reports it
 * as running while it runs.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final ComponentName provider = new ComponentName(app, PhoneLeashWidget.class);
	/**
	 * Null exactly while the modelled service is not running; tests assert on this.
	 */
	ServiceController<PhoneLeashWidgetService> service;
	final int widgetId = 1;

	/** An update for the provider reaches each widget bound to it, as on a phone. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards to the per-id overload, which stores the views for each bound id so
			// getViewFor(widgetId) later finds the latest ones.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** Binds a widget and sends the update that the launcher's host sends on placing it. */
	void placeWidget() {
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
		settle();
	}

	ImageView widgetButton() {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
				.findViewById(R.id.widget_button);
	}

	int widgetImage() {
		// The drawable's source resource, for example R.drawable.widget_button_on, which tests
		// compare against.
		return shadowOf(widgetButton().getDrawable()).getCreatedFromResId();
	}

	/** Runs what is queued, then starts or stops the service as the app asked. */
	void settle() {
		// Lets broadcasts and posted work run first, so any startService or stopService the app
		// makes is recorded before being read.
		shadowOf(getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		// The start request is taken off the queue even when a service already exists, and in that
		// case nothing is done with it.
		if (start != null && service == null) {
			service = Robolectric.buildService(PhoneLeashWidgetService.class, start).create()
					.startCommand(0, 1);
		}
		// Either an outside stopService or the service's own stopSelf ends it.
		if (service != null && (shadowOf(app).getNextStoppedService() != null
				|| shadowOf(service.get()).isStoppedBySelf())) {
			service.destroy();
			service = null;
		}
		List<RunningServiceInfo> running = new ArrayList<>();
		if (service != null) {
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = new ComponentName(app, PhoneLeashWidgetService.class);
			running.add(info);
		}
		// Set on every call, with an empty list once stopped, so a destroyed service is never
		// still reported as running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
		// Runs whatever the service's creation or destruction posted.
		shadowOf(getMainLooper()).idle();
	}
}
