/*
 * A settings dialog that sets or changes the numeric PIN kept in the default shared preferences
 * under the key named by service_pin_val_key. onCreateDialogView builds the form, stores the field
 * references and the preferences handle, and hides the old-PIN row when no PIN is stored yet.
 * onClick uses those references, so it relies on onCreateDialogView having run first. On the
 * positive button it demands the old PIN if one exists and an equal new PIN and confirmation, then
 * commits the new value and reports the outcome in a toast.
 */
package com.cyvotor.phoneleash;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;

public class ChangePassDialogPreference extends DialogPreference {
	private Context mContext;
	private View pass_view;
	private EditText pass_old, pass_new, pass_new_conf;
	private TextView pass_old_head;
	private SharedPreferences settings;
	private MessageDigest md;
	private byte[] passBytes, passHash;
	private BigInteger bigInt;
	/**
	 * The context is kept for inflating the layout, reading resources and opening the preferences
	 * later.
	 */
	public ChangePassDialogPreference(Context context,AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pass_view = inflater.inflate(R.layout.change_password_layout, null);
		pass_old = (EditText)pass_view.findViewById(R.id.password_change_old);
		pass_old_head = (TextView)pass_view.findViewById(R.id.password_change_old_head);
		pass_new = (EditText)pass_view.findViewById(R.id.password_change_new);
		pass_new_conf = (EditText)pass_view.findViewById(R.id.password_change_confirm);
		
		// A numeric input type brings up a digit keyboard for all three fields.
		pass_old.setInputType(InputType.TYPE_CLASS_NUMBER);
		pass_new.setInputType(InputType.TYPE_CLASS_NUMBER);
		pass_new_conf.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// The password transformation masks the digits as they are typed.
		pass_old.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pass_new.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pass_new_conf.setTransformationMethod(PasswordTransformationMethod.getInstance());
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		// check old password exist or not
		if(settings.getString(mContext.getResources().getString(R.string.service_pin_val_key), "").equals("")){
			// An empty stored string counts as no PIN, so there is nothing to verify and the
			// old-PIN label and field are both removed from the layout.
			pass_old.setVisibility(View.GONE);
			pass_old_head.setVisibility(View.GONE);
		} else {
			pass_old.setVisibility(View.VISIBLE);
			pass_old_head.setVisibility(View.VISIBLE);
		}
		return pass_view;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button saves; any other button leaves the stored PIN unchanged.
		if(which == DialogInterface.BUTTON_POSITIVE){
			// The stored PIN is read again here, not taken from the check done when the view was
			// built.
			String pass_val = settings.
					getString(mContext.getResources().getString(R.string.service_pin_val_key), "");
			if(pass_val.equals("")){
				// With no PIN stored, only the two new fields must agree; for example "1234" and
				// "1234" is saved, while "1234" and "1243" shows the mismatch toast.
				if(pass_new.getText().toString().equals(pass_new_conf.getText().toString())){
					// commit writes synchronously, so the new PIN is stored before the toast
					// appears.
					settings.edit()
						.putString(mContext.getResources().getString(R.string.service_pin_val_key), pass_new.getText().toString())
					.commit();
					Toast.makeText(mContext, "Password saved.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, "Passwords didn't matched!", Toast.LENGTH_LONG).show();
				}
			} else {
				// The old PIN must equal the stored string exactly before the new pair is
				// compared.
				if(pass_old.getText().toString().equals(pass_val)){
					if(pass_new.getText().toString().equals(pass_new_conf.getText().toString())){
						// save Password
						
						settings.edit()
							.putString(mContext.getResources().getString(R.string.service_pin_val_key),
									pass_new.getText().toString()).commit();
						Toast.makeText(mContext, "Password saved.", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, "Passwords didn't matched!", Toast.LENGTH_LONG).show();
					}
				}
				else {
					// A wrong old PIN shows the same message as a confirmation mismatch.
					Toast.makeText(mContext, "Passwords didn't matched!", Toast.LENGTH_LONG).show();
				}
				
			}
		}
		
	}

}
