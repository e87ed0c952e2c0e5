/*
 * A numeric keypad screen for entering the service PIN, opened by the widget when switching the
 * service off requires one. Each digit button appends to the PIN builder and writes the whole
 * string into the EditText. Each of those writes triggers afterTextChanged, which compares the
 * full text with the PIN loaded in onCreate. On an exact match it broadcasts SERVICE_PIN_OK and
 * closes the screen. The EditText cannot take focus, so the buttons are the only way to enter
 * digits.
 */
package com.cyvotor.phoneleash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

public class PhoneLeashActivityPasswordForWidget extends Activity implements TextWatcher{
	private EditText password_et;
	private Button b_0, b_1, b_2, b_3, b_4, b_5, b_6, b_7, b_8, b_9, b_b;
	private Context ctx;
	private SharedPreferences sp;
	/**
	 * PIN holds the digits entered so far; the EditText only displays a copy of it.
	 */
	private StringBuilder PIN;
	/**
	 * The stored PIN is read once in onCreate, so a change made while this screen is open is not
	 * seen here.
	 */
	private String PIN_val;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.password_layout_widget);
         ctx = this;
         password_et = (EditText)findViewById(R.id.password_edit);
         b_0 = (Button)findViewById(R.id.password_b_0);
         b_1 = (Button)findViewById(R.id.password_b_1);
         b_2 = (Button)findViewById(R.id.password_b_2);
         b_3 = (Button)findViewById(R.id.password_b_3);
         b_4 = (Button)findViewById(R.id.password_b_4);
         b_5 = (Button)findViewById(R.id.password_b_5);
         b_6 = (Button)findViewById(R.id.password_b_6);
         b_7 = (Button)findViewById(R.id.password_b_7);
         b_8 = (Button)findViewById(R.id.password_b_8);
         b_9 = (Button)findViewById(R.id.password_b_9);
         b_b = (Button)findViewById(R.id.password_b_b);
         sp = PreferenceManager.getDefaultSharedPreferences(this);
         PIN = new StringBuilder("");
     	 PIN_val = sp.
     		getString(getResources().getString(R.string.service_pin_val_key),"");
     	// The watcher is registered before any button can change the text, so every keypress
     	// reaches afterTextChanged.
     	password_et.addTextChangedListener(this);
     	password_et.setInputType(InputType.TYPE_CLASS_NUMBER);
     	password_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
     	// The field cannot take focus, so the system keyboard does not open and input comes only
     	// from the on-screen buttons.
     	password_et.setFocusable(false);
         b_0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each digit button appends its digit and replaces the field text with the whole
				// builder; with a stored PIN of "42", pressing 4 shows "4" with no match, then
				// pressing 2 shows "42" and matches.
				PIN.append("0");
				password_et.setText(PIN.toString());
			}
		});
         b_1.setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				PIN.append("1");
 				password_et.setText(PIN.toString());
 			}
 		});
         b_2.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				PIN.append("2");
  				password_et.setText(PIN.toString());
  			}
  		});
         b_3.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				PIN.append("3");
  				password_et.setText(PIN.toString());
  			}
  		});
         b_4.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				PIN.append("4");
  				password_et.setText(PIN.toString());
  			}
  		});
         b_5.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				PIN.append("5");
  				password_et.setText(PIN.toString());
  			}
  		});
         b_6.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				PIN.append("6");
  				password_et.setText(PIN.toString());
  			}
  		});
         b_7.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				PIN.append("7");
  				password_et.setText(PIN.toString());
  			}
  		});
         b_8.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				PIN.append("8");
  				password_et.setText(PIN.toString());
  			}
  		});
         b_9.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				PIN.append("9");
  				password_et.setText(PIN.toString());
  			}
  		});
         b_b.setOnClickListener(new OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				// This button clears every digit, not just the last one, and the cleared text is
  				// written back to the field.
  				PIN.delete(0, PIN.length());
  				password_et.setText(PIN.toString());
  			}
  		});
    }
	/**
	 * Only the final text is needed, so the before and during callbacks do nothing.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	@Override
	public void afterTextChanged(Editable s) {
		// The comparison is exact, not a prefix match; with a stored PIN of "42", typing "423"
		// never matches until the digits are cleared and typed again.
		if(s.toString().equals(PIN_val)){
			// The screen closes right after the broadcast, so one match sends SERVICE_PIN_OK once.
			Intent i = new Intent("com.cyvotor.phoneleash.SERVICE_PIN_OK");
			sendBroadcast(i);
			finish();
		}
	}
}
