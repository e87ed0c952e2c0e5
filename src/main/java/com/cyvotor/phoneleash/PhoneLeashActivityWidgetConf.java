/*
 * Lets the user choose alarm options for a home screen widget: the delay before the alarm, a
 * disarm PIN, the volume, the sound, the trigger and the accelerometer sensitivity. onCreate loads
 * stored preferences, or values kept across a restart, into the settings_* fields and shows them
 * on the buttons. Each button opens a dialog made from the one shared AlertDialog.Builder, and its
 * Confirm copies the choice into a field and onto a button label. Nothing reaches
 * SharedPreferences until OK calls saveSettings, which writes every field in one commit and then
 * returns the widget id. The music stream volume is changed while the screen is open and restored
 * in onDestroy.
 */
package com.cyvotor.phoneleash;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.UZJYlqIe.GZYGjGYr18838.Airpush;

import java.util.ArrayList;

public class PhoneLeashActivityWidgetConf extends Activity {

	/**
	 * The eight sound names are used three ways: as the stored preference value, as the button
	 * label and to pick a radio button. Their order 1..8 matches the alarm1..alarm8 radio buttons
	 * and indexes 0..7 of soundList.
	 */
	private static final String SP_ALARM_SOUND_1 = "Alarma";
	private static final String SP_ALARM_SOUND_2 = "Alarmclock";
	private static final String SP_ALARM_SOUND_3 = "Car alarm";
	private static final String SP_ALARM_SOUND_4 = "Horn";
	private static final String SP_ALARM_SOUND_5 = "Loud ring";
	private static final String SP_ALARM_SOUND_6 = "School ring";
	private static final String SP_ALARM_SOUND_7 = "Smoke alarm";
	private static final String SP_ALARM_SOUND_8 = "Telephone";
	/**
	 * 999 marks "no widget id received". It stays 999 only when the launching intent has no
	 * extras. If extras exist without the id, the field becomes
	 * AppWidgetManager.INVALID_APPWIDGET_ID instead.
	 */
	private int mAppWidgetId = 999;
	private SharedPreferences sp;
	private SharedPreferences.Editor spe;
	private Button b_widget_conf_OK, b_widget_conf_disarm_pin_val,
			b_widget_conf_alarm_vol_val, b_widget_conf_alarm_sound_val,
			b_widget_conf_trigger_val, b_widget_conf_accel_sens_val;
	private EditText et_widget_conf_delay, pass_old, pass_new, pass_new_conf;
	private CheckBox cb_widget_conf_disarm_pin_en;
	private AudioManager audioManager;
	/**
	 * prevVolume is the music stream volume captured before this screen changes it, so onDestroy
	 * can put it back. maxVolume is the stream's top step, used as the seek bar maximum and the
	 * "n/max" label denominator.
	 */
	private int prevVolume, settings_alarm_delay, settings_alarm_vol_val,
			maxVolume;

	/**
	 * Working copies of the settings. Dialogs change these, and only saveSettings writes them to
	 * preferences.
	 */
	private String settings_widget_off_pin_val, settings_trigger_val,
			settings_alarm_sound_val;
	private boolean settings_widget_off_pin_en;

	/**
	 * One builder is shared by every dialog. Each prepare method sets the title, the view and both
	 * buttons again, so that listeners from a previously built dialog are not carried over. ad is
	 * the dialog most recently shown.
	 */
	private AlertDialog.Builder ab;
	private LayoutInflater li;
	private View popUpView;
	private AlertDialog ad;
	private Context act;
	private TextView pass_old_head;

	private String settings_accelerometer_sensitivity;

	/**
	 * actualVolume holds the seek bar position until Confirm. nbSamplePlaying is the stream id of
	 * the sound preview returned by SoundPool.play, kept so the preview can be stopped.
	 */
	private int actualVolume, nbSamplePlaying;

	/**
	 * Trigger values, stored as strings. Only SP_TRIGGER_2 shows the accelerometer sensitivity
	 * rows.
	 */
	private static final String SP_TRIGGER_1 = "Charger unplug";
	private static final String SP_TRIGGER_2 = "Accelerometer";

	private static final String SP_SENS_LOW = "Low";
	private static final String SP_SENS_MED = "Medium";
	private static final String SP_SENS_HIGH = "High";

	private SoundPool soundPool;
	private ArrayList<Integer> soundList;
	private int nbLoaded = 0;
	private Airpush airpush;

	/**
	 * Two table rows, the sensitivity row and its separator, hidden together by
	 * setAccelerometerSensVisibility.
	 */
	private TableRow row_acc_sens;
	private TableRow row_acc_sens_sep;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// no title bar

		// Airpush
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
			airpush = new Airpush(getApplicationContext());
			airpush.startPushNotification(false);
			airpush.startIconAd();
		}

		setContentView(R.layout.widget_conf_layout);
		getWindow().setBackgroundDrawableResource(R.drawable.bg_conf_9p);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER); // no
																		// pixel
																		// error
		act = this;
		// One editor is kept for the activity's life. saveSettings chains every put on it and
		// commits once.
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		spe = sp.edit();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Read before loadSettingsOrDefaults changes the stream volume, so this is the level the
		// user had before this screen opened.
		prevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		li = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE); // Inflate pop up dialogs
													// layouts
		ab = new AlertDialog.Builder(this);

		b_widget_conf_OK = (Button) findViewById(R.id.widget_conf_OK);
		et_widget_conf_delay = (EditText) findViewById(R.id.widget_conf_delay);
		cb_widget_conf_disarm_pin_en = (CheckBox) findViewById(R.id.widget_conf_disarm_pin_en);
		b_widget_conf_disarm_pin_val = (Button) findViewById(R.id.widget_conf_disarm_pin_val);
		b_widget_conf_alarm_vol_val = (Button) findViewById(R.id.widget_conf_alarm_vol_val);
		b_widget_conf_alarm_sound_val = (Button) findViewById(R.id.widget_conf_alarm_sound_val);
		b_widget_conf_trigger_val = (Button) findViewById(R.id.widget_conf_trigger);
		b_widget_conf_accel_sens_val = (Button) findViewById(R.id.widget_conf_acc_sens);

		row_acc_sens = (TableRow) findViewById(R.id.widget_conf_sens_row_1);
		row_acc_sens_sep = (TableRow) findViewById(R.id.widget_conf_sens_row_2);

		// A widget host passes the new widget's id in the extras. Without any extras mAppWidgetId
		// keeps 999.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// This must run after the findViewById calls above, because it writes into those views. It
		// must also run before the next enable call, which reads the checkbox state that it
		// restores.
		loadSettingsOrDefaults(savedInstanceState);

		b_widget_conf_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Settings are written first, so the widget already finds them in preferences when
				// the host gets RESULT_OK.
				saveSettings();

				Intent resultValue;

				// Without a real id no result is set, so the activity finishes with the default
				// cancelled result. With an id, RESULT_OK carries that id back to the host.
				if (mAppWidgetId != 999) {
					resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							mAppWidgetId);
					setResult(RESULT_OK, resultValue);
				}
				finish();
			}
		});

		b_widget_conf_disarm_pin_val.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				preparePinDialog();
			}
		});
		// The PIN button is only usable while the PIN checkbox is ticked, both now and whenever
		// the checkbox changes.
		b_widget_conf_disarm_pin_val
				.setEnabled(cb_widget_conf_disarm_pin_en.isChecked());
		cb_widget_conf_disarm_pin_en
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						b_widget_conf_disarm_pin_val.setEnabled(isChecked);
					}
				});

		// This reopens the dialog that was showing when the activity was recreated. getString
		// returns null when no dialog was open, and equals on null then throws, so every missing
		// case ends in the empty catch.
		try {
			String lastPopUp = savedInstanceState.getString("lastPopUp");
			if (lastPopUp.equals(LastDialog.ChangePIN.toString())) {
				preparePinDialog();
			} else if (lastPopUp.equals(LastDialog.AlarmSound.toString())) {
				prepareSoundDialog();
			} else if (lastPopUp.equals(LastDialog.AlarmVolume.toString())) {
				prepareVolumeDialog();
			} else if (lastPopUp.equals(LastDialog.Trigger.toString())) {
				prepareTriggerDialog();
			} else if (lastPopUp.equals(LastDialog.AccSens.toString())) {
				prepareAccSensDialog();
			}

		} catch (Exception e) {
		} // problem if savedInstanceState is null => default case

		// At most 8 streams at once on the music stream. The last argument is the sample-rate
		// converter quality, which SoundPool ignores.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						// nbLoaded counts finished sample loads.
						nbLoaded++;
					}
				});

		// Each entry is the sound id that load returns. Index i is played for radio button
		// alarm(i+1).
		soundList = new ArrayList<Integer>();
		soundList
				.add(0, soundPool.load(this, R.raw.alarma, 1));
		soundList.add(1, soundPool.load(this, R.raw.alarmclock,
				1));
		soundList.add(2, soundPool.load(this, R.raw.car_alarm,
				1));
		soundList.add(3, soundPool.load(this,
				R.raw.horn, 1));
		soundList.add(4, soundPool.load(this, R.raw.loud_ring,
				1));
		soundList.add(5, soundPool.load(this, R.raw.school_ring,
				1));
		soundList.add(6, soundPool.load(this, R.raw.smokealarm,
				1));
		soundList.add(7, soundPool.load(this, R.raw.telephone,
				1));

		b_widget_conf_alarm_sound_val
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						prepareSoundDialog();
					}
				});

		b_widget_conf_alarm_vol_val
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						prepareVolumeDialog();
					}
				});

		b_widget_conf_trigger_val.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				prepareTriggerDialog();
			}
		});

		b_widget_conf_accel_sens_val.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				prepareAccSensDialog();
			}
		});

	}

	/**
	 * Shows a two-choice trigger dialog preset from settings_trigger_val, matched ignoring case.
	 * If the stored value matches neither choice, no button starts checked, and a Confirm without
	 * a choice leaves the value as it was.
	 */
	private void prepareTriggerDialog() {
		popUpView = li.inflate(R.layout.choose_trigger_layout, null);
		final RadioButton trigger1 = (RadioButton) popUpView
				.findViewById(R.id.widget_conf_trigger_unplug);
		final RadioButton trigger2 = (RadioButton) popUpView
				.findViewById(R.id.widget_conf_trigger_accel);

		// Initialize dialog settings
		if (settings_trigger_val.equalsIgnoreCase(SP_TRIGGER_1)) {
			trigger1.setChecked(true);
		} else if (settings_trigger_val.equalsIgnoreCase(SP_TRIGGER_2)) {
			trigger2.setChecked(true);
		}

		ab.setTitle("Trigger");
		ab.setView(popUpView);
		ab.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						if (trigger1.isChecked()) {
							settings_trigger_val = SP_TRIGGER_1;
						} else if (trigger2.isChecked()) {
							settings_trigger_val = SP_TRIGGER_2;
						}

						// The sensitivity rows are shown or hidden right away, before OK is
						// pressed. For example, choosing "Accelerometer" makes them visible.
						updateButtonsVisibility();

						b_widget_conf_trigger_val.setText(settings_trigger_val);
					}
				});
		ab.setNegativeButton("Cancel", null);

		ad = ab.create();
		ad.show();
		// Recorded so onSaveInstanceState can restore this dialog after a restart.
		lastDialog = LastDialog.Trigger;
	}

	/**
	 * Shows Low, Medium or High, preset by an exact, case-sensitive match on the current value.
	 * Confirm stores the checked level and puts it on the button.
	 */
	private void prepareAccSensDialog() {
		popUpView = li.inflate(R.layout.choose_accelerometer_sens_layout, null);
		final RadioButton rb_sens_low = (RadioButton) popUpView
				.findViewById(R.id.acc_sens_low);
		final RadioButton rb_sens_mid = (RadioButton) popUpView
				.findViewById(R.id.acc_sens_med);
		final RadioButton rb_sens_hi = (RadioButton) popUpView
				.findViewById(R.id.acc_sens_high);

		if (settings_accelerometer_sensitivity.equals(SP_SENS_LOW)) {
			rb_sens_low.setChecked(true);
		} else if (settings_accelerometer_sensitivity.equals(SP_SENS_MED)) {
			rb_sens_mid.setChecked(true);
		} else if (settings_accelerometer_sensitivity.equals(SP_SENS_HIGH)) {
			rb_sens_hi.setChecked(true);
		}

		ab.setTitle("Choose sensitivity");
		ab.setView(popUpView);

		ab.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (rb_sens_low.isChecked()) {
							settings_accelerometer_sensitivity = SP_SENS_LOW;
							b_widget_conf_accel_sens_val.setText(SP_SENS_LOW);
						} else if (rb_sens_mid.isChecked()) {
							settings_accelerometer_sensitivity = SP_SENS_MED;
							b_widget_conf_accel_sens_val.setText(SP_SENS_MED);

						} else if (rb_sens_hi.isChecked()) {
							settings_accelerometer_sensitivity = SP_SENS_HIGH;
							b_widget_conf_accel_sens_val.setText(SP_SENS_HIGH);
						}
					}
				});
		ab.setNegativeButton("Cancel", null);

		ad = ab.create();
		ad.show();
		lastDialog = LastDialog.AccSens;
	}

	/**
	 * Exact-match check. A value that equals neither trigger leaves the rows as they are.
	 */
	private void updateButtonsVisibility() {
		if (settings_trigger_val.equals(SP_TRIGGER_1)) {
			setAccelerometerSensVisibility(false);
		} else if (settings_trigger_val.equals(SP_TRIGGER_2)) {
			setAccelerometerSensVisibility(true);
		}
	}

	private void setAccelerometerSensVisibility(boolean visible) {
		if (visible) {
			row_acc_sens.setVisibility(View.VISIBLE);
			row_acc_sens_sep.setVisibility(View.VISIBLE);
		} else {
			row_acc_sens.setVisibility(View.GONE);
			row_acc_sens_sep.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a seek bar from 0 to maxVolume. The label reads "current/max", for example "7/15".
	 */
	private void prepareVolumeDialog() {
		popUpView = li.inflate(R.layout.alarm_volume_layout, null);
		SeekBar vol_sb = (SeekBar) popUpView
				.findViewById(R.id.alarm_volume_seekbar);
		final TextView vol_tv = (TextView) popUpView
				.findViewById(R.id.alarm_volume_text);
		vol_tv.setText(String.valueOf(settings_alarm_vol_val) + "/"
				+ String.valueOf(maxVolume));
		vol_sb.setMax(maxVolume);
		vol_sb.setProgress(settings_alarm_vol_val);
		// Start from the current value so confirming without moving keeps it
		actualVolume = settings_alarm_vol_val;
		vol_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only the local copy changes while dragging. Cancel then leaves
				// settings_alarm_vol_val untouched.
				actualVolume = progress;
				vol_tv.setText(String.valueOf(actualVolume) + "/"
						+ String.valueOf(maxVolume));
			}
		});
		ab.setTitle("Alarm volume");
		ab.setView(popUpView);
		ab.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						settings_alarm_vol_val = actualVolume;

						// The stream volume is set at once, so later previews play at the chosen
						// level. onDestroy puts the user's own level back.
						audioManager
								.setStreamVolume(AudioManager.STREAM_MUSIC,
										settings_alarm_vol_val,
										AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

						b_widget_conf_alarm_vol_val
								.setText(String
										.valueOf(settings_alarm_vol_val)
										+ "/" + String.valueOf(maxVolume));
					}
				});
		ab.setNegativeButton("Cancel", null);

		ad = ab.create();
		ad.show();
		lastDialog = LastDialog.AlarmVolume;
	}

	/**
	 * Shows the eight sounds with a play button for previewing. Confirm stores the checked name,
	 * and every way of closing the dialog stops the preview.
	 */
	private void prepareSoundDialog() {

		popUpView = li.inflate(R.layout.alarm_sound_layout, null);
		final RadioButton alarm1 = (RadioButton) popUpView
				.findViewById(R.id.alarm_sound_1);
		final RadioButton alarm2 = (RadioButton) popUpView
				.findViewById(R.id.alarm_sound_2);
		final RadioButton alarm3 = (RadioButton) popUpView
				.findViewById(R.id.alarm_sound_3);
		final RadioButton alarm4 = (RadioButton) popUpView
				.findViewById(R.id.alarm_sound_4);
		final RadioButton alarm5 = (RadioButton) popUpView
				.findViewById(R.id.alarm_sound_5);
		final RadioButton alarm6 = (RadioButton) popUpView
				.findViewById(R.id.alarm_sound_6);
		final RadioButton alarm7 = (RadioButton) popUpView
				.findViewById(R.id.alarm_sound_7);
		final RadioButton alarm8 = (RadioButton) popUpView
				.findViewById(R.id.alarm_sound_8);
		final Button alarm_play_pause = (Button) popUpView
				.findViewById(R.id.alarm_sound_play_pause);
		// Reset for each new dialog. The first tap of play then has no earlier stream of this
		// dialog to stop.
		nbSamplePlaying = 0;
		alarm_play_pause.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Any preview still playing is stopped first, so repeated taps never stack sounds.
				// For example, tapping play on sound 3 and then on sound 5 leaves only sound 5
				// playing.
				soundPool.stop(nbSamplePlaying);

				if (alarm1.isChecked()) {
					// Left and right volume 1 and priority 1, no loop (0) and normal rate 1.0.
					nbSamplePlaying = soundPool.play(soundList.get(0), 1, 1, 1,
							0, 1.0f);
				} else if (alarm2.isChecked()) {
					nbSamplePlaying = soundPool.play(soundList.get(1), 1, 1, 1,
							0, 1.0f);
				} else if (alarm3.isChecked()) {
					nbSamplePlaying = soundPool.play(soundList.get(2), 1, 1, 1,
							0, 1.0f);
				} else if (alarm4.isChecked()) {
					nbSamplePlaying = soundPool.play(soundList.get(3), 1, 1, 1,
							0, 1.0f);
				} else if (alarm5.isChecked()) {
					nbSamplePlaying = soundPool.play(soundList.get(4), 1, 1, 1,
							0, 1.0f);
				} else if (alarm6.isChecked()) {
					nbSamplePlaying = soundPool.play(soundList.get(5), 1, 1, 1,
							0, 1.0f);
				} else if (alarm7.isChecked()) {
					nbSamplePlaying = soundPool.play(soundList.get(6), 1, 1, 1,
							0, 1.0f);
				} else if (alarm8.isChecked()) {
					nbSamplePlaying = soundPool.play(soundList.get(7), 1, 1, 1,
							0, 1.0f);
				}
				// The music stream is set to the configured alarm volume, so the preview plays as
				// loud as the alarm would.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						settings_alarm_vol_val,
						AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
		});

		// Initialize dialog settings with saved settings or default values
		if (settings_alarm_sound_val.equalsIgnoreCase(SP_ALARM_SOUND_1)) {
			alarm1.setChecked(true);
		} else if (settings_alarm_sound_val
				.equalsIgnoreCase(SP_ALARM_SOUND_2)) {
			alarm2.setChecked(true);
		} else if (settings_alarm_sound_val
				.equalsIgnoreCase(SP_ALARM_SOUND_3)) {
			alarm3.setChecked(true);
		} else if (settings_alarm_sound_val
				.equalsIgnoreCase(SP_ALARM_SOUND_4)) {
			alarm4.setChecked(true);
		} else if (settings_alarm_sound_val
				.equalsIgnoreCase(SP_ALARM_SOUND_5)) {
			alarm5.setChecked(true);
		} else if (settings_alarm_sound_val
				.equalsIgnoreCase(SP_ALARM_SOUND_6)) {
			alarm6.setChecked(true);
		} else if (settings_alarm_sound_val
				.equalsIgnoreCase(SP_ALARM_SOUND_7)) {
			alarm7.setChecked(true);
		} else if (settings_alarm_sound_val
				.equalsIgnoreCase(SP_ALARM_SOUND_8)) {
			alarm8.setChecked(true);
		}

		ab.setTitle("Alarm sound");
		ab.setView(popUpView);
		ab.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						if (alarm1.isChecked()) {
							settings_alarm_sound_val = SP_ALARM_SOUND_1;
						} else if (alarm2.isChecked()) {
							settings_alarm_sound_val = SP_ALARM_SOUND_2;
						} else if (alarm3.isChecked()) {
							settings_alarm_sound_val = SP_ALARM_SOUND_3;
						} else if (alarm4.isChecked()) {
							settings_alarm_sound_val = SP_ALARM_SOUND_4;
						} else if (alarm5.isChecked()) {
							settings_alarm_sound_val = SP_ALARM_SOUND_5;
						} else if (alarm6.isChecked()) {
							settings_alarm_sound_val = SP_ALARM_SOUND_6;
						} else if (alarm7.isChecked()) {
							settings_alarm_sound_val = SP_ALARM_SOUND_7;
						} else if (alarm8.isChecked()) {
							settings_alarm_sound_val = SP_ALARM_SOUND_8;
						}
						// The preview is stopped on Confirm, Cancel, back and a tap outside, so it
						// does not keep playing after the dialog closes.
						soundPool.stop(nbSamplePlaying);

						b_widget_conf_alarm_sound_val
								.setText(settings_alarm_sound_val);
					}
				});
		ab.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						soundPool.stop(nbSamplePlaying);
					}
				});

		ad = ab.create();
		// The cancel listener is set on the dialog itself, not on the builder. It covers the back
		// key and a tap outside, where no button listener runs.
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				soundPool.stop(nbSamplePlaying);
			}
		});
		ad.show();
		lastDialog = LastDialog.AlarmSound;
	}

	/**
	 * Identifies which dialog was open. Its constant names are stored as strings under "lastPopUp"
	 * and compared again in onCreate.
	 */
	private enum LastDialog {
		ChangePIN, AlarmVolume, AlarmSound, Trigger, AccSens
	}

	private LastDialog lastDialog;

	/**
	 * Changes the disarm PIN in memory only. It is stored when OK is pressed.
	 */
	protected void preparePinDialog() {
		popUpView = li.inflate(R.layout.change_password_layout, null);

		pass_old = (EditText) popUpView
				.findViewById(R.id.password_change_old);
		pass_old_head = (TextView) popUpView
				.findViewById(R.id.password_change_old_head);
		pass_new = (EditText) popUpView
				.findViewById(R.id.password_change_new);
		pass_new_conf = (EditText) popUpView
				.findViewById(R.id.password_change_confirm);

		// Avoid alpha-numerical keyboard popping out instead of number only
		pass_old.setInputType(InputType.TYPE_CLASS_NUMBER);
		pass_new.setInputType(InputType.TYPE_CLASS_NUMBER);
		pass_new_conf.setInputType(InputType.TYPE_CLASS_NUMBER);
		pass_old.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		pass_new.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		pass_new_conf
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());

		// init dialog depending on settings
		if (settings_widget_off_pin_val.equals("")) {
			pass_old.setVisibility(View.GONE);
			pass_old_head.setVisibility(View.GONE);
		} else {
			pass_old.setVisibility(View.VISIBLE);
			pass_old_head.setVisibility(View.VISIBLE);
		}

		ab.setTitle("Change PIN");
		ab.setView(popUpView);
		ab.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// Check if old pin correct
						if (settings_widget_off_pin_val.equals("")) {
							if (pass_new.getText().toString()
									.equals(pass_new_conf.getText()
											.toString())) {
								settings_widget_off_pin_val = pass_new.getText()
										.toString();
							} else {
								Toast.makeText(act,
										"Passwords didn't matched!",
										Toast.LENGTH_LONG).show();
							}
						} else {
							// With a PIN set, the old PIN must equal it and the two new entries
							// must match. For example, stored "1234" with old "1234", new "5678"
							// and confirm "5678" sets "5678". Any mismatch shows the toast and
							// keeps "1234".
							if (pass_old.getText().toString()
									.equals(settings_widget_off_pin_val)
									&& pass_new
											.getText()
											.toString()
											.equals(pass_new_conf.getText()
													.toString())) {
								settings_widget_off_pin_val = pass_new.getText()
										.toString();
							} else {
								Toast.makeText(act,
										"Passwords didn't matched!",
										Toast.LENGTH_LONG).show();
							}
						}

					}
				});
		ab.setNegativeButton("Cancel", null);

		ad = ab.create();
		ad.show();
		lastDialog = LastDialog.ChangePIN;
	}

	/**
	 * Defaults when nothing is stored: a delay of 7, the PIN off and empty, the maximum volume,
	 * the first sound, the charger-unplug trigger and medium sensitivity. Values from
	 * savedInstanceState then replace five of them.
	 */
	private void loadSettingsOrDefaults(Bundle savedInstanceState) {

		settings_alarm_delay = sp.getInt(
				getResources().getString(R.string.service_alarm_delay_key), 7);
		settings_widget_off_pin_en = sp
				.getBoolean(getResources().getString(
						R.string.service_widget_off_pin_en_key), false);
		settings_widget_off_pin_val = sp.getString(getResources().getString(
				R.string.service_pin_val_key), "");
		settings_alarm_vol_val = sp.getInt(
				getResources().getString(R.string.service_alarm_vol_key),
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		settings_alarm_sound_val = sp
				.getString(
						getResources().getString(R.string.service_alarm_sound_key),
						SP_ALARM_SOUND_1);

		settings_trigger_val = sp.getString(
				getResources().getString(R.string.settings_trigger_val_key),
				SP_TRIGGER_1);
		settings_accelerometer_sensitivity = sp.getString(getResources()
				.getString(R.string.settings_accelerometer_sens_key),
				SP_SENS_MED);
		// After a restart, choices confirmed in a dialog but not yet saved with OK come back from
		// the saved state; the delay field and the checkbox restore themselves.
		if (savedInstanceState != null) {
			settings_widget_off_pin_val = savedInstanceState.getString("pinVal");
			settings_alarm_vol_val = savedInstanceState.getInt("alarmVol");
			settings_alarm_sound_val = savedInstanceState.getString("alarmSound");
			settings_trigger_val = savedInstanceState.getString("trigger");
			settings_accelerometer_sensitivity = savedInstanceState.getString("accSens");
		}

		b_widget_conf_trigger_val.setText(settings_trigger_val);
		b_widget_conf_accel_sens_val.setText(settings_accelerometer_sensitivity);
		et_widget_conf_delay.setText(String.valueOf(settings_alarm_delay));
		cb_widget_conf_disarm_pin_en.setChecked(settings_widget_off_pin_en);
		b_widget_conf_alarm_vol_val.setText(String
				.valueOf(settings_alarm_vol_val)
				+ "/"
				+ String.valueOf(maxVolume));
		b_widget_conf_alarm_sound_val.setText(settings_alarm_sound_val);

		// The music stream is switched to the alarm volume while the screen is open, so previews
		// match the alarm. prevVolume, read earlier, is restored in onDestroy.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				settings_alarm_vol_val,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		// This runs last, so the sensitivity rows match the trigger that is finally in effect.
		updateButtonsVisibility();
	}

	private void saveSettings() {
		// An empty delay field is stored as 0. The field is also set to "0", so the parse that
		// follows has a number to read.
		if (et_widget_conf_delay.getText().toString().equalsIgnoreCase("")) {
			et_widget_conf_delay.setText("0");
		}
		// Every setting is written in one chained edit and committed together. commit writes
		// synchronously, before the activity finishes.
		spe.putInt(getResources().getString(R.string.service_alarm_delay_key),
				Integer.valueOf(et_widget_conf_delay.getText().toString()))
				.putBoolean(
						getResources().getString(
								R.string.service_widget_off_pin_en_key),
						cb_widget_conf_disarm_pin_en.isChecked())
				.putString(
						getResources().getString(R.string.service_pin_val_key),
						settings_widget_off_pin_val)
				.putInt(getResources()
						.getString(R.string.service_alarm_vol_key),
						settings_alarm_vol_val)
				.putString(
						getResources().getString(R.string.service_alarm_sound_key),
						settings_alarm_sound_val)
				.putString(
						getResources().getString(
								R.string.settings_trigger_val_key),
						settings_trigger_val)
				.putString(
						getResources().getString(
								R.string.settings_accelerometer_sens_key),
						settings_accelerometer_sensitivity).commit();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// The open dialog goes with this window; onCreate reopens it from the saved state.
		if (ad != null) {
			ad.dismiss();
		}

		// Frees the loaded samples and stops any preview that is still playing.
		soundPool.release();
		soundPool = null;

		// Puts back the music volume that was in effect before this screen changed it.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The dialog kind is saved only while a dialog is visible. Otherwise the key is missing,
		// and onCreate reopens nothing.
		if (ad != null && ad.isShowing()) {
			savedInstanceState.putString("lastPopUp", lastDialog.toString());
		}
		// These keys are read back in loadSettingsOrDefaults. They keep choices that were
		// confirmed in dialogs but not yet saved with OK.
		savedInstanceState.putString("pinVal", settings_widget_off_pin_val);
		savedInstanceState.putInt("alarmVol", settings_alarm_vol_val);
		savedInstanceState.putString("alarmSound", settings_alarm_sound_val);
		savedInstanceState.putString("trigger", settings_trigger_val);
		savedInstanceState.putString("accSens", settings_accelerometer_sensitivity);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		// Opens the store page for this app's own package.
		case R.id.main_menu_more_rate:{
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(goToMarket);
				break;
			}
		case R.id.main_menu_more_gonp:{
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
				startActivity(goToMarket);
				break;
			}
		case R.id.main_menu_more_appwall:{
			// The ad object exists only on API levels above 3, so on older devices this item does
			// nothing.
			if(airpush != null){
				airpush.startAppWall();
			}
			break;
		}
		}
		// Every item is reported as handled, including ids that are not listed here.
		return true;
	}
}
