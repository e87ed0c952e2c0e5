/*
 * Tests the home-screen widget end to end. Each test places widget 1, taps its button and then
 * calls settle() so the toggle broadcast reaches the provider and any service start or stop takes
 * effect. Results are read from host.service and from the button's drawable. The PIN settings are
 * written straight to preferences. When a PIN is enabled, a tap while the service is on opens the
 * PIN keypad activity instead of stopping the service.
 */
package com.cyvotor.phoneleash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.WidgetHost.class)
public class PhoneLeashWidgetTest {
	private final Host host = new Host();

	@Before
	public void placeWidget() {
		host.placeWidget();
	}

	private void tap() {
		host.widgetButton().performClick();
		host.settle();
	}

	private void setPin(boolean enabled, String pin) {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(host.app.getString(R.string.service_widget_off_pin_en_key), enabled)
				.putString(host.app.getString(R.string.service_pin_val_key), pin).commit();
	}

	@Test
	public void placedWidgetSendsToggleOnATap() {
		// There is no settle() here, so the test checks only which broadcast the tap sent.
		host.widgetButton().performClick();
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		assertEquals("com.cyvotor.phoneleash.TOGGLE_SERVICE", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void tapWhileOffStartsTheServiceAndShowsOn() {
		tap();
		assertNotNull(host.service);
		assertEquals(R.drawable.widget_button_on, host.widgetImage());
	}

	@Test
	public void tapWhileOnStopsWithoutPinAndAsksForItWithPin() {
		tap();
		tap();
		assertNull(host.service);
		assertEquals(R.drawable.widget_button_off, host.widgetImage());

		// The PIN is set while the service is off; the next tap starts the service, and the one
		// after opens the keypad instead of stopping it.
		setPin(true, "12");
		tap();
		tap();
		assertNotNull(host.service);
		Intent keypad = shadowOf(host.app).getNextStartedActivity();
		assertEquals(PhoneLeashActivityPasswordForWidget.class.getName(), keypad.getComponent().getClassName());
	}

	@Test
	public void keypadStopsTheServiceOnlyWithTheRightPin() {
		setPin(true, "12");
		tap();
		tap();
		// The keypad is built from the very intent the widget started.
		PhoneLeashActivityPasswordForWidget keypad = Robolectric.buildActivity(
				PhoneLeashActivityPasswordForWidget.class, shadowOf(host.app).getNextStartedActivity())
				.setup().get();
		keypad.findViewById(R.id.password_b_1).performClick();
		// "13" is not the stored "12", so the keypad stays open and the service keeps running.
		keypad.findViewById(R.id.password_b_3).performClick();
		host.settle();
		assertFalse(keypad.isFinishing());
		assertNotNull(host.service);

		// The clear key empties the field, as the next assertion shows.
		keypad.findViewById(R.id.password_b_b).performClick();
		assertEquals("", ((EditText) keypad.findViewById(R.id.password_edit)).getText().toString());
		keypad.findViewById(R.id.password_b_1).performClick();
		keypad.findViewById(R.id.password_b_2).performClick();
		// The right PIN closes the keypad, stops the service and turns the widget image to off.
		host.settle();
		assertTrue(keypad.isFinishing());
		assertNull(host.service);
		assertEquals(R.drawable.widget_button_off, host.widgetImage());
	}
}
