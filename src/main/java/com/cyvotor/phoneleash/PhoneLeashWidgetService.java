/*
 * Runs a phone alarm while the service is started. On start it reads settings from the default
 * shared preferences, loads the chosen sound into a SoundPool and arms one trigger: either a
 * power-disconnect receiver or an accelerometer listener. When the trigger fires, it sets playIt
 * and schedules the shared TimerTask, which after the configured delay posts to the handler every
 * second, reapplies the alarm volume and starts the looping sound once it is loaded. An optional
 * SERVICE_PIN_OK broadcast stops the service, and onDestroy tears everything down and broadcasts
 * WIDGET_OFF.
 */
package com.cyvotor.phoneleash;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneLeashWidgetService extends Service implements SensorEventListener {
	private static final String SP_TRIGGER_1 = "Charger unplug";
	private static final String SP_TRIGGER_2 = "Accelerometer";
	private static final String SP_ALARM_SOUND_1 = "Alarma";
	private static final String SP_ALARM_SOUND_2 = "Alarmclock";
	private static final String SP_ALARM_SOUND_3 = "Car alarm";
	private static final String SP_ALARM_SOUND_4 = "Horn";
	private static final String SP_ALARM_SOUND_5 = "Loud ring";
	private static final String SP_ALARM_SOUND_6 = "School ring";
	private static final String SP_ALARM_SOUND_7 = "Smoke alarm";
	private static final String SP_ALARM_SOUND_8 = "Telephone";
	private static final String SP_SENS_LOW = "Low";
	private static final String SP_SENS_MED = "Medium";
	private static final String SP_SENS_HIGH = "High";
	/**
	 * Set true by either trigger; finish reads it to skip unregistering the unplug receiver, which
	 * unregisters itself when it fires.
	 */
	private boolean phoneUnpluged;
	private BroadcastReceiver phoneUnplugedReceiver;
	private BroadcastReceiver pinDisarmReceiver;
	private Context ctx;
	private Integer soundNr;
	/**
	 * Stream ID returned by SoundPool.play; it stays null until the sound has actually started,
	 * and finish relies on that.
	 */
	private Integer soundPlaying;
	private AudioManager audMgr;
	private boolean soundLoaded;
	private SoundPool soundPool;
	private int prevVolume;
	private int settings_alarm_delay;
	private boolean settings_widget_off_pin_en;
	private String settings_widget_off_pin_val;
	private SharedPreferences sp;
	private String settings_alarm_sound_val;
	private String settings_accelerometer_sensitivity;
	private int settings_alarm_vol_val;
	private Timer timer;
	private TimerTask timerTask;
	private String settings_trigger_val;
	/**
	 * Created while the service is constructed, so posted work runs on that thread rather than on
	 * the Timer's background thread.
	 */
	private final Handler handler = new Handler();
	protected SensorManager mSensorManager;
	protected Sensor mAccelerometer;
	/**
	 * Raised by a trigger and cleared right after play starts, so later one-second ticks do not
	 * start more streams.
	 */
	protected boolean playIt = false;
	protected SensorEventListener sel;


	    @Override
		public void onStart(Intent intent, int startId) {
		    ctx = getApplicationContext();
		    
		    // Kept so initAccelerometer can register this service as the sensor listener.
		    sel = this;
		    
			sp = PreferenceManager.getDefaultSharedPreferences(this);			
			// initialize audio manager
			audMgr = (AudioManager) getSystemService(AUDIO_SERVICE);			
			// save current music volume so that we can restore it after playing sound
			prevVolume = audMgr.getStreamVolume(AudioManager.STREAM_MUSIC);			
			// initialize timer
			timer = new Timer();
			// if settings object is null then stop service
			if (sp==null) {
				Toast.makeText(this.getBaseContext(), "Problem while loading settings. Please restart.", Toast.LENGTH_SHORT).show();
				this.stopSelf();
			}
			Toast.makeText(this, "Phone Alarm ON", Toast.LENGTH_SHORT).show();
			// Must run before initSound and setTrigger, which read the sound, sensitivity, delay
			// and trigger fields it fills.
			loadSettingsOrDefaults();
			initSound();
			// Built once and scheduled only by whichever trigger fires first; until then the timer
			// has nothing to run.
			timerTask = new TimerTask() {
	            public void run() {
	            	handler.post(new Runnable() {
	            		public void run() {
	            			// first set up audio manager
							audMgr.setStreamMute(AudioManager.STREAM_SYSTEM, false);
							// Reapplied on every tick, so while the alarm runs the music volume is
							// pushed back to the configured level each second.
							audMgr.setStreamVolume(AudioManager.STREAM_MUSIC, settings_alarm_vol_val, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
							// if play flag is set then play sound
							if (playIt) {							
								// If loading has not completed yet, playIt stays true and the next
								// tick, one second later, tries again.
								if (soundLoaded) {
									// A loop value of -1 repeats the sample until finish stops the
									// stream; both channels play at full SoundPool volume.
									soundPlaying = soundPool.play(soundNr, 1.0f, 1.0f, 1, -1, 1.0f);
									playIt = false;
								}
							} 								
									
	            		}
				});
	            }
			};
			// determine trigger and set it 
			setTrigger();
			super.onStart(intent, startId);
		}


		/**
		 * Exactly one trigger is armed; a stored value matching neither name arms nothing.
		 */
		private void setTrigger() {
			if (settings_trigger_val.equals(SP_TRIGGER_1)) {
				registerUnplugReceiver();
			} else if (settings_trigger_val.equals(SP_TRIGGER_2)) {
				initAccelerometer();
			}
		}


		private void registerUnplugReceiver() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			phoneUnpluged = false;
			phoneUnplugedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					phoneUnpluged = true;
						playIt = true;		
						// The first run waits delay*1000+10 ms, e.g. 5 s gives 5010 ms, then
						// repeats every 1000 ms.
						timer.scheduleAtFixedRate(timerTask,settings_alarm_delay*1000+10, 1000);
						// Unregistering here stops later disconnects from scheduling the same task
						// again.
						unregisterReceiver(phoneUnplugedReceiver);										
				}						
			};
			registerReceiver(phoneUnplugedReceiver, intentFilter);	
		}

		
		private void initSound() {
			// One simultaneous stream is enough, since only the single chosen alarm sample is ever
			// played.
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId,
						int status) {
					// Only one sample is loaded per start, so this single flag stands for it.
					soundLoaded = true;					
				}
			});	
			// Maps the stored display name to its raw resource; soundNr is the sample ID later
			// passed to play.
			if (settings_alarm_sound_val.equals(SP_ALARM_SOUND_1)) {	
				soundNr = soundPool.load(this, R.raw.alarma, 1);			
			} else if  (settings_alarm_sound_val.equals(SP_ALARM_SOUND_2)) {
				soundNr = soundPool.load(this, R.raw.alarmclock, 1);			
			} else if  (settings_alarm_sound_val.equals(SP_ALARM_SOUND_3)) {
				soundNr = soundPool.load(this, R.raw.car_alarm, 1);										
			} else if  (settings_alarm_sound_val.equals(SP_ALARM_SOUND_4)) {			
				soundNr = soundPool.load(this, R.raw.horn, 1);										
			} else if  (settings_alarm_sound_val.equals(SP_ALARM_SOUND_5)) {			
				soundNr = soundPool.load(this, R.raw.loud_ring, 1);										
			} else if  (settings_alarm_sound_val.equals(SP_ALARM_SOUND_6)) {
				soundNr = soundPool.load(this, R.raw.school_ring, 1);										
			} else if  (settings_alarm_sound_val.equals(SP_ALARM_SOUND_7)) {
				soundNr = soundPool.load(this, R.raw.smokealarm, 1);										
			} else if  (settings_alarm_sound_val.equals(SP_ALARM_SOUND_8)) {				
				soundNr = soundPool.load(this, R.raw.telephone, 1);					
			}
		}
		
		
		// register accelerometer listener
		private void initAccelerometer() {
			// Threshold for the widest swing seen on any axis; a lower value trips sooner, so High
			// (2.5) is the most sensitive. If no name matches, max_delta stays 0 and any change at
			// all fires.
			if (settings_accelerometer_sensitivity.endsWith(SP_SENS_LOW)) {
				max_delta = 10f;
			} else if (settings_accelerometer_sensitivity.endsWith(SP_SENS_MED)) {
				max_delta = 6f;
			} else if (settings_accelerometer_sensitivity.endsWith(SP_SENS_HIGH)) {
				max_delta = 2.5f;
			}
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(sel, mAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);

		}

		private void loadSettingsOrDefaults() {
			// load values to vars or set defaults
			settings_alarm_delay = sp.getInt(getResources().getString(R.string.service_alarm_delay_key), 5);
			settings_widget_off_pin_en = sp.getBoolean(getResources().getString(R.string.service_widget_off_pin_en_key), false);
			settings_widget_off_pin_val = sp.getString(getResources().getString(R.string.service_pin_val_key), "");
			settings_alarm_vol_val = sp.getInt(getResources().getString(R.string.service_alarm_vol_key), 50);
			settings_alarm_sound_val = sp.getString(getResources().getString(R.string.service_alarm_sound_key),SP_ALARM_SOUND_1);
			settings_accelerometer_sensitivity = sp.getString(getResources().getString(R.string.settings_accelerometer_sens_key),SP_SENS_MED);
			settings_trigger_val = sp.getString(getResources().getString(R.string.settings_trigger_val_key),SP_TRIGGER_1);
			// if pin is enabled then register receiver for widget disarming
			if (settings_widget_off_pin_en) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.cyvotor.phoneleash.SERVICE_PIN_OK");
				pinDisarmReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// stop service here
						stopSelf();
					}
				};
				// On API 33+ the receiver is registered as not exported, so broadcasts from other
				// apps are not delivered to it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(pinDisarmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(pinDisarmReceiver, intentFilter);
				}
			}
		}
		
		
		/**
		 * Releases everything the start path set up: sound, then timer, then receivers and sensor,
		 * then tells the widget.
		 */
		private void finish() {
			try {
				// stop sound once it has played; during the delay nothing plays yet
				if (soundPlaying != null) {
					soundPool.stop(soundPlaying);
					// Volume is restored only when the alarm actually played, because before that
					// the music volume may not have been changed.
					audMgr.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);	
				}
				soundPool.release();
				soundPool = null;
				// prepare timer for shutdown
				if (timer!=null) {
					timer.cancel();
					// Cancel stops future runs and purge drops the cancelled task from the queue
					// before the timer reference is discarded.
					timer.purge();
					timer = null;
				}
				if (timerTask!=null) {
					timerTask = null;
				}
				// if plug status not changed then unregister receiver
				if (!phoneUnpluged) {
					if (phoneUnplugedReceiver!=null) {
						unregisterReceiver(phoneUnplugedReceiver);
					}
				} 
				// if pin was set then unregister it
				if (pinDisarmReceiver!=null) {
					// Present only when PIN disarm was enabled in loadSettingsOrDefaults.
					unregisterReceiver(pinDisarmReceiver);
				}
				// if sensor was set then unregister it
				if (mSensorManager!=null) {
					mSensorManager.unregisterListener(this);
					mSensorManager = null;
				}
			} catch (Exception e) {				
				return;
			} finally {
				// broadcast widget off
				sendBroadcast(new Intent("com.cyvotor.phoneleash.WIDGET_OFF"));		
			}
		}


		@Override
		public void onDestroy() {
			// Cleanup runs before super.onDestroy, while the service context can still unregister
			// receivers and send broadcasts.
			finish();
			Toast.makeText(this, "Phone Alarm OFF", Toast.LENGTH_SHORT).show();
			super.onDestroy();
		}
	
		
		@Override
		public IBinder onBind(Intent arg0) {
			// Only start and stop are used; binding is not offered.
			return null;
		}
		// accelerometer stuff
		private float max_x = -50f;
		private float max_y = -50f;
		private float max_z = -50f;
		/**
		 * Minimums start at 50 and maximums at -50, so the first reading sets both, on an axis
		 * whose readings are negative too.
		 */
		private float min_x = 50f;
		private float min_y = 50f;
		private float min_z = 50f;
		/**
		 * Stays 0 until initAccelerometer sets it from the sensitivity setting.
		 */
		private float max_delta = 0f;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Extremes accumulate over every reading since registration, not a time window. For
			// example, with Medium (6), x readings of 9.8 and later 3.5 give a delta of 6.3, which
			// fires.
			if (event.values[0] > max_x) {
				max_x = event.values[0];
			}
			if (event.values[1] > max_y) {
				max_y = event.values[1];
			}
			if (event.values[2] > max_z) {
				max_z = event.values[2];
			}
			if (event.values[0] < min_x) {
				min_x = event.values[0];
			}
			if (event.values[1] < min_y) {
				min_y = event.values[1];
			}
			if (event.values[2] < min_z) {
				min_z = event.values[2];
			}
			float delta_x = Math.abs(max_x - min_x);
			float delta_y = Math.abs(max_y - min_y);
			float delta_z = Math.abs(max_z - min_z);
			if (delta_x > max_delta || delta_y > max_delta
					|| delta_z > max_delta) {
				// Marking the trigger as fired keeps finish from unregistering the unplug
				// receiver, which was never registered in this mode.
				phoneUnpluged = true;		
				playIt = true;		
				timer.scheduleAtFixedRate(timerTask,settings_alarm_delay*1000+10, 1000);
				// Stops after the first firing so the task is scheduled once; nulling the manager
				// keeps finish from unregistering the listener again.
				mSensorManager.unregisterListener(this);
				mSensorManager = null;
			}
		}		
	
}
