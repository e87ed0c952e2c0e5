/*
 * Drives the widget configuration activity as the launcher would, through ActivityController, and
 * inspects its views, dialogs, toasts and default shared preferences. The helpers assume one
 * activity at a time: screen is whatever open() or recreate() produced last. dialog() always means
 * the most recently shown dialog. The tests check that dialog choices change the screen only on
 * confirm and that nothing is saved before OK. They also check that confirmed choices survive
 * recreation and that OK returns the widget id given at launch.
 */
package com.cyvotor.phoneleash;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneLeashActivityWidgetConfTest {
	private final Host host = new Host();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	private ActivityController<PhoneLeashActivityWidgetConf> controller;
	private Activity screen;

	/** Opens the screen as the launcher does on placing widget 5, through the manifest's entry. */
	private void open() {
		// Resolving through the package manager proves the manifest routes the configure action to
		// this activity before it is opened directly.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setPackage(host.app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
		String name = host.app.getPackageManager().resolveActivity(configure, 0).activityInfo.name;
		assertEquals(PhoneLeashActivityWidgetConf.class.getName(), name);
		open(configure);
	}

	private void open(Intent intent) {
		// setup() runs create, start, resume and makes the activity visible, so views and click
		// listeners are ready.
		controller = Robolectric.buildActivity(PhoneLeashActivityWidgetConf.class, intent).setup();
		screen = controller.get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private AlertDialog dialog() {
		// The latest dialog of the whole test, so after a recreate this is the rebuilt one rather
		// than the old instance.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void check(int radioId) {
		((RadioButton) dialog().findViewById(radioId)).setChecked(true);
	}

	private void press(int which) {
		dialog().getButton(which).performClick();
		// Runs work posted by the button's listener before assertions look at the screen or
		// toasts.
		shadowOf(getMainLooper()).idle();
	}

	private void type(int id, String value) {
		((EditText) dialog().findViewById(id)).setText(value);
	}

	private String key(int id) {
		return host.app.getString(id);
	}

	@Test
	public void opensWithTheSavedSettingsOrTheDefaults() {
		// With empty preferences the defaults are charger unplug, Medium, a 7 s delay, full volume
		// (15 of 15), Alarma, and the PIN disabled.
		open();
		assertEquals("Charger unplug", text(R.id.widget_conf_trigger));
		assertEquals("Medium", text(R.id.widget_conf_acc_sens));
		assertEquals("7", text(R.id.widget_conf_delay));
		assertEquals("15/15", text(R.id.widget_conf_alarm_vol_val));
		assertEquals("Alarma", text(R.id.widget_conf_alarm_sound_val));
		assertFalse(screen.findViewById(R.id.widget_conf_disarm_pin_val).isEnabled());
		// Both sensitivity rows stay hidden while the trigger is charger unplug.
		assertEquals(View.GONE, screen.findViewById(R.id.widget_conf_sens_row_1).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.widget_conf_sens_row_2).getVisibility());

		// commit() writes synchronously, so the activity opened next reads these values.
		prefs.edit().putString(key(R.string.settings_trigger_val_key), "Accelerometer")
				.putString(key(R.string.settings_accelerometer_sens_key), "High")
				.putInt(key(R.string.service_alarm_delay_key), 3)
				.putInt(key(R.string.service_alarm_vol_key), 4)
				.putString(key(R.string.service_alarm_sound_key), "Horn")
				.putBoolean(key(R.string.service_widget_off_pin_en_key), true).commit();
		open();
		assertEquals("Accelerometer", text(R.id.widget_conf_trigger));
		assertEquals("High", text(R.id.widget_conf_acc_sens));
		assertEquals("3", text(R.id.widget_conf_delay));
		assertEquals("4/15", text(R.id.widget_conf_alarm_vol_val));
		assertEquals("Horn", text(R.id.widget_conf_alarm_sound_val));
		assertTrue(screen.findViewById(R.id.widget_conf_disarm_pin_val).isEnabled());
		// Choosing the accelerometer trigger is what shows the first sensitivity row.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.widget_conf_sens_row_1).getVisibility());
	}

	@Test
	public void triggerAndSensitivityDialogsChangeTheScreenOnConfirmOnly() {
		open();
		click(R.id.widget_conf_trigger);
		check(R.id.widget_conf_trigger_accel);
		// Cancel leaves both the trigger label and the hidden sensitivity row unchanged.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Charger unplug", text(R.id.widget_conf_trigger));
		assertEquals(View.GONE, screen.findViewById(R.id.widget_conf_sens_row_1).getVisibility());

		click(R.id.widget_conf_trigger);
		check(R.id.widget_conf_trigger_accel);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Accelerometer", text(R.id.widget_conf_trigger));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.widget_conf_sens_row_1).getVisibility());

		click(R.id.widget_conf_acc_sens);
		// The sensitivity dialog opens with the current value, Medium, already checked.
		assertTrue(((RadioButton) dialog().findViewById(R.id.acc_sens_med)).isChecked());
		check(R.id.acc_sens_low);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Low", text(R.id.widget_conf_acc_sens));
	}

	@Test
	public void volumeAndSoundDialogsChangeTheScreenOnConfirmOnlyAndPreviewTheSound() {
		open();
		click(R.id.widget_conf_alarm_vol_val);
		((SeekBar) dialog().findViewById(R.id.alarm_volume_seekbar)).setProgress(4);
		// The dialog's label follows the seek bar live as progress out of 15.
		assertEquals("4/15", ((TextView) dialog().findViewById(R.id.alarm_volume_text)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("4/15", text(R.id.widget_conf_alarm_vol_val));
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// Confirming the volume also sets the music stream, so 4 reaches the AudioManager.
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		click(R.id.widget_conf_alarm_sound_val);
		check(R.id.alarm_sound_4);
		// Play/pause previews the checked sound; the activity's private soundPool is read by its
		// field name.
		dialog().findViewById(R.id.alarm_sound_play_pause).performClick();
		SoundPool pool = ReflectionHelpers.getField(screen, "soundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.horn));
		// Cancelling after a preview keeps the earlier sound, Alarma.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Alarma", text(R.id.widget_conf_alarm_sound_val));

		click(R.id.widget_conf_alarm_sound_val);
		check(R.id.alarm_sound_8);
		press(AlertDialog.BUTTON_POSITIVE);
		// Per these assertions, alarm_sound_4 stands for Horn and alarm_sound_8 for Telephone.
		assertEquals("Telephone", text(R.id.widget_conf_alarm_sound_val));
	}

	@Test
	public void pinCheckboxEnablesThePinDialogWhichAsksForTheOldPinOnceSet() {
		open();
		click(R.id.widget_conf_disarm_pin_en);
		assertTrue(screen.findViewById(R.id.widget_conf_disarm_pin_val).isEnabled());
		click(R.id.widget_conf_disarm_pin_val);
		// The old-PIN field is hidden while no PIN is stored.
		assertEquals(View.GONE, dialog().findViewById(R.id.password_change_old).getVisibility());
		type(R.id.password_change_new, "12");
		type(R.id.password_change_confirm, "12");
		press(AlertDialog.BUTTON_POSITIVE);

		click(R.id.widget_conf_disarm_pin_val);
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.password_change_old).getVisibility());
		type(R.id.password_change_old, "99");
		type(R.id.password_change_new, "34");
		type(R.id.password_change_confirm, "34");
		press(AlertDialog.BUTTON_POSITIVE);
		// The wrong old PIN "99" brings the mismatch toast, and "34" is not taken.
		assertEquals("Passwords didn't matched!", ShadowToast.getTextOfLatestToast());
		click(R.id.widget_conf_OK);
		// After OK the store holds the first PIN and the checkbox's enabled state.
		assertEquals("12", prefs.getString(key(R.string.service_pin_val_key), null));
		assertTrue(prefs.getBoolean(key(R.string.service_widget_off_pin_en_key), false));
	}

	@Test
	public void okSavesEverySettingAndReturnsTheWidgetId() {
		open();
		click(R.id.widget_conf_trigger);
		check(R.id.widget_conf_trigger_accel);
		press(AlertDialog.BUTTON_POSITIVE);
		((EditText) screen.findViewById(R.id.widget_conf_delay)).setText("");
		click(R.id.widget_conf_OK);
		assertEquals(0, prefs.getInt(key(R.string.service_alarm_delay_key), -1));
		assertEquals("Accelerometer", prefs.getString(key(R.string.settings_trigger_val_key), null));
		assertEquals("Medium", prefs.getString(key(R.string.settings_accelerometer_sens_key), null));
		assertEquals(15, prefs.getInt(key(R.string.service_alarm_vol_key), -1));
		assertEquals("Alarma", prefs.getString(key(R.string.service_alarm_sound_key), null));
		// OK saves every setting, including an empty PIN and a false enabled flag when the PIN was
		// never touched.
		assertEquals("", prefs.getString(key(R.string.service_pin_val_key), null));
		assertFalse(prefs.getBoolean(key(R.string.service_widget_off_pin_en_key), true));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result carries the widget id from the launch intent, here 5.
		assertEquals(5, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// Without EXTRA_APPWIDGET_ID, OK still finishes the activity, but with RESULT_CANCELED.
		open(new Intent());
		click(R.id.widget_conf_OK);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void menuOpensTheStorePagesAndTheAppWall() {
		open();
		// what the window does when the menu key is pressed
		Menu menu = new RoboMenu(screen);
		assertTrue(screen.onCreateOptionsMenu(menu));
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.main_menu_more_rate));
		// The rate item opens the store page for the app's own package.
		assertEquals("market://details?id=com.cyvotor.phoneleash",
				shadowOf(screen).getNextStartedActivity().getDataString());
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.main_menu_more_gonp));
		assertEquals("market://search?q=pub:ExamplePublisher",
				shadowOf(screen).getNextStartedActivity().getDataString());
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.main_menu_more_appwall));
		// Earlier Airpush calls log under the same tag, so only the last entry shows the app wall
		// was asked for.
		List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Airpush");
		assertEquals("startAppWall()", ads.get(ads.size() - 1).msg);
	}

	@Test
	public void triggerAndSensitivityDialogsReopenAfterTheScreenTurns() {
		open();
		// Each pair is the view that opens a dialog and a radio button found only in that dialog's
		// layout.
		int[][] dialogs = {{R.id.widget_conf_trigger, R.id.widget_conf_trigger_unplug},
				{R.id.widget_conf_acc_sens, R.id.acc_sens_low}};
		for (int[] d : dialogs) {
			click(d[0]);
			AlertDialog before = dialog();
			// Destroys and rebuilds the activity as a screen turn does; the rebuilt activity must
			// show the same dialog again as a new instance.
			controller.recreate();
			screen = controller.get();
			assertNotSame(before, dialog());
			assertTrue(dialog().isShowing());
			assertNotNull(dialog().findViewById(d[1]));
			// Dismissing it keeps this dialog from being taken for the next pair's.
			dialog().dismiss();
		}
	}

	@Test
	public void confirmedChoicesOutliveTheScreenTurningUntilOk() {
		open();
		click(R.id.widget_conf_alarm_sound_val);
		check(R.id.alarm_sound_4);
		press(AlertDialog.BUTTON_POSITIVE);
		click(R.id.widget_conf_trigger);
		check(R.id.widget_conf_trigger_accel);
		press(AlertDialog.BUTTON_POSITIVE);
		// The confirmed sound and trigger are not saved yet, so the rebuilt activity must carry
		// them over until OK writes them.
		controller.recreate();
		screen = controller.get();
		assertEquals("Horn", text(R.id.widget_conf_alarm_sound_val));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.widget_conf_sens_row_1).getVisibility());
		click(R.id.widget_conf_OK);
		assertEquals("Horn", prefs.getString(key(R.string.service_alarm_sound_key), null));
		assertEquals("Accelerometer", prefs.getString(key(R.string.settings_trigger_val_key), null));
	}
}
