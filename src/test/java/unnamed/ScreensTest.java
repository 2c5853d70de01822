/*
 * Drives the app through MicroEmulator with simulated key presses and checks which screen shows,
 * what message appears and what the record store holds: first start and restarts, activation, the
 * settings password, the server address row and exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest {
	@Test
	public void startShowsActivationThenMenu() throws Exception {
		Phone phone = new Phone();
		assertEquals(3, phone.form.screen);
		phone.restart();
		// Until activation succeeds each start returns to activation; afterwards, with no password
		// set, the menu comes first.
		assertEquals(3, phone.form.screen);
		phone.activate();
		phone.restart();
		assertEquals(0, phone.form.screen);
	}

	@Test
	public void pauseStopsTheThreadThatEndsALetterChoice() throws Exception {
		Phone phone = new Phone();
		phone.press(Phone.DOWN).type("2");
		phone.midlet.pauseApp();
		Thread.sleep(1300);
		// While paused the open multi-tap letter outlives the 1 s limit, so no loop is closing it;
		// after startApp one does.
		assertTrue(phone.form.fields[1].choosing);
		phone.midlet.startApp();
		Thread.sleep(1300);
		assertFalse(phone.form.fields[1].choosing);
	}

	@Test
	public void activationStoresPhoneAndCodeOrRefuses() throws Exception {
		Phone phone = new Phone();
		phone.type("555123456").press(Phone.DOWN).type("7777 33 222 777 33 8 1 2222 3333").press(Phone.SOFT_LEFT);
		assertEquals("Wrong phone or code", phone.form.message);
		// UP returns to the phone field to add the tenth digit; DOWN then CLEAR removes the code's
		// last character, so the code is still refused and both stored values keep their initial
		// text.
		phone.press(Phone.UP).type("7").press(Phone.DOWN).press(Phone.CLEAR).press(Phone.SOFT_LEFT);
		assertEquals("Wrong phone or code", phone.form.message);
		assertEquals(3, phone.form.screen);
		assertEquals("0", Phone.record("Telepat", 1));
		assertEquals("0", Phone.record("Telepat", 2));
		// Four presses of key 3 retype the removed last character.
		phone.type("3333").press(Phone.SOFT_LEFT);
		assertEquals(0, phone.form.screen);
		assertEquals("5551234567", Phone.record("Telepat", 1));
		assertEquals("secret123", Phone.record("Telepat", 2));
	}

	@Test
	public void settingsStorePasswordThatTheNextStartAsksFor() throws Exception {
		Phone phone = new Phone().activate();
		phone.press(Phone.DOWN).press(Phone.DOWN).press(Phone.DOWN).press(Phone.FIRE);
		assertEquals(5, phone.form.screen);
		assertEquals("5551234567", phone.field(0));
		assertEquals("secret123", phone.field(1));
		assertEquals("1|", phone.field(3));
		// Two DOWNs reach the password field; being longer than two characters it is stored, and
		// the next start asks for it.
		phone.press(Phone.DOWN).press(Phone.DOWN).type("7 2 7777 7777 1").press(Phone.SOFT_LEFT);
		assertEquals(0, phone.form.screen);
		assertEquals("pass1", Phone.record("Telepat", 3));

		phone.restart();
		assertEquals(4, phone.form.screen);
		phone.type("7 2 7777 7777 2222").press(Phone.SOFT_LEFT);
		assertEquals("Wrong password", phone.form.message);
		assertEquals(4, phone.form.screen);
		// CLEAR removes the wrong last character and 1 types the right one.
		phone.press(Phone.CLEAR).type("1").press(Phone.SOFT_LEFT);
		assertEquals(0, phone.form.screen);
	}

	@Test
	public void menuChangesServerAddressOnceAndExits() throws Exception {
		Phone phone = new Phone().activate();
		// Four DOWNs reach the server address row: the first use changes the address, a second
		// keeps it, and the row after it exits the app.
		phone.press(Phone.DOWN).press(Phone.DOWN).press(Phone.DOWN).press(Phone.DOWN).press(Phone.FIRE);
		assertEquals("Server address changed", phone.form.message);
		assertEquals("203.0.113.10", Phone.record("Telepat", 7));
		phone.press(Phone.SOFT_LEFT);
		assertEquals("Server address kept", phone.form.message);
		phone.press(Phone.DOWN).press(Phone.FIRE);
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
