/*
 * Tests the alarm service by writing the settings the configuration screen would save and starting
 * it through Host. The test then feeds it a charger unplug broadcast or accelerometer events and
 * checks the service's private SoundPool through its shadow. Time passes only by really sleeping
 * and then draining the main looper. Every test ends with stop() so the alarm and the music volume
 * are torn down through the same path a user would take.
 */
package com.cyvotor.phoneleash;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneLeashWidgetServiceTest {
	private final Host host = new Host();
	private final AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * Set by arm() from the running service's pool; it is replaced on each arm.
	 */
	private ShadowSoundPool sounds;

	/** Saves the settings as the configuration screen does, starts the service and loads its sound. */
	private void arm(String trigger, String sound, int soundRes, int delay, String sensitivity) {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putString(host.app.getString(R.string.settings_trigger_val_key), trigger)
				.putString(host.app.getString(R.string.service_alarm_sound_key), sound)
				.putInt(host.app.getString(R.string.service_alarm_delay_key), delay)
				.putInt(host.app.getString(R.string.service_alarm_vol_key), 9)
				.putString(host.app.getString(R.string.settings_accelerometer_sens_key), sensitivity)
				.commit();
		// Music starts at 3, so tests can see it raised to the saved 9 during the alarm and put
		// back to 3 after stopping.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		host.app.startService(new Intent(host.app, PhoneLeashWidgetService.class));
		host.settle();
		SoundPool pool = ReflectionHelpers.getField(host.service.get(), "soundPool");
		sounds = shadowOf(pool);
		// Fires the pool's load-complete callback for the chosen resource, which a real SoundPool
		// would do by itself.
		sounds.notifyResourceLoaded(soundRes, true);
	}

	private void unplug() {
		host.app.sendBroadcast(new Intent("android.intent.action.ACTION_POWER_DISCONNECTED"));
		shadowOf(getMainLooper()).idle();
	}

	private void waitMillis(long ms) throws InterruptedException {
		Thread.sleep(ms);
		// The service's delays elapse in wall-clock time, and idle runs whatever they posted. With
		// a 1 s delay nothing plays at 0.6 s, and the sound has played by 1.6 s.
		shadowOf(getMainLooper()).idle();
	}

	private void stop() {
		host.app.stopService(new Intent(host.app, PhoneLeashWidgetService.class));
		host.settle();
	}

	@Test
	public void unplugPlaysTheChosenSoundLoopingAtTheChosenVolumeAfterTheDelay() throws Exception {
		arm("Charger unplug", "Horn", R.raw.horn, 1, "Medium");
		unplug();
		waitMillis(600);
		assertFalse(sounds.wasResourcePlayed(R.raw.horn));
		waitMillis(1000);
		List<Playback> played = sounds.getResourcePlaybacks(R.raw.horn);
		assertEquals(1, played.size());
		// A loop count of -1 makes SoundPool repeat the sound until it is stopped.
		assertEquals(-1, played.get(0).loop);
		// The stream is raised from 3 to the saved volume, 9, while the alarm plays.
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		stop();
	}

	@Test
	public void shakePastTheSensitivitySoundsAndSmallerMovesDoNot() throws Exception {
		SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		arm("Accelerometer", "Telephone", R.raw.telephone, 0, "Medium");
		// lying face down, then moved by less than Medium's 6 m/s² on each axis
		for (float x : new float[] {0f, 5f, 1f}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {x, -1f, -9.8f}).setTimestamp(1).build());
		}
		waitMillis(100);
		assertFalse(sounds.wasResourcePlayed(R.raw.telephone));

		// With x at -2, the readings sent now span 7 m/s² on x, from 5 down to -2, which is more
		// than Medium's 6.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {-2f, -1f, -9.8f}).setTimestamp(2).build());
		waitMillis(300);
		assertTrue(sounds.wasResourcePlayed(R.raw.telephone));
		// After sounding, the service is no longer registered for sensor events.
		assertFalse(shadowOf(sensors).hasListener(host.service.get()));
		stop();
	}

	@Test
	public void stoppingSilencesTheAlarmForGoodAndRestoresTheMusicVolume() throws Exception {
		arm("Charger unplug", "Alarma", R.raw.alarma, 1, "Medium");
		unplug();
		// Stopping inside the 1 s delay must cancel the pending alarm, so nothing plays even after
		// 1.5 s.
		stop();
		waitMillis(1500);
		assertFalse(sounds.wasResourcePlayed(R.raw.alarma));

		arm("Charger unplug", "Alarma", R.raw.alarma, 0, "Medium");
		unplug();
		waitMillis(300);
		assertTrue(sounds.wasResourcePlayed(R.raw.alarma));
		stop();
		// settle() destroyed the service because of the stopService request.
		assertNull(host.service);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
