/*
 * Exercises the change-PIN preference through a real preference screen hosted by a bare
 * PreferenceActivity. Each changePin call taps the row, fills the three fields, presses OK and
 * drains the main looper. The test then reads the stored PIN back from the default shared
 * preferences. Host serves only to supply the application, and screen must be set before changePin
 * runs.
 */
package com.cyvotor.phoneleash;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePassDialogPreferenceTest {
	private final Host host = new Host();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	private final String pinKey = host.app.getString(R.string.service_pin_val_key);
	private PreferenceScreen screen;
	private AlertDialog dialog;

	/** A settings screen of the kind that hosts the preference. */
	public static class Settings extends PreferenceActivity {
	}

	/** A tap on the preference's row opens its dialog; the fields are filled and OK pressed. */
	@SuppressWarnings("deprecation")
	private void changePin(String old, String pin, String confirm) {
		// The preference is the only one added, so position 0 is its row; onItemClick on the
		// screen is what a tap on that row leads to, and it shows the dialog.
		screen.onItemClick(null, null, 0, 0);
		ChangePassDialogPreference preference = (ChangePassDialogPreference) screen.getPreference(0);
		dialog = (AlertDialog) preference.getDialog();
		((EditText) dialog.findViewById(R.id.password_change_old)).setText(old);
		((EditText) dialog.findViewById(R.id.password_change_new)).setText(pin);
		((EditText) dialog.findViewById(R.id.password_change_confirm)).setText(confirm);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Anything the OK button posted, such as the toast, runs here before the caller reads
		// preferences or toasts.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void savesANewPinWhenBothFieldsMatchAndRefusesAWrongOldPin() {
		PreferenceActivity settings = Robolectric.setupActivity(Settings.class);
		screen = settings.getPreferenceManager().createPreferenceScreen(settings);
		screen.addPreference(new ChangePassDialogPreference(settings, null));
		settings.setPreferenceScreen(screen);

		// New and confirm differ, so nothing is stored and the default "" comes back; the old
		// field is left empty because no PIN exists yet.
		changePin("", "12", "21");
		assertEquals("", prefs.getString(pinKey, ""));
		changePin("", "12", "12");
		assertEquals("12", prefs.getString(pinKey, ""));
		assertEquals("Password saved.", ShadowToast.getTextOfLatestToast());

		// Once a PIN is stored the old field is shown and must match; "99" is wrong, so "12" stays
		// and the mismatch toast appears.
		changePin("99", "34", "34");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.password_change_old).getVisibility());
		assertEquals("12", prefs.getString(pinKey, ""));
		assertEquals("Passwords didn't matched!", ShadowToast.getTextOfLatestToast());
		changePin("12", "34", "34");
		assertEquals("34", prefs.getString(pinKey, ""));
	}
}
