package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import pridarel.PridaRel;

/** Runs the MIDlet in MicroEmulator's headless host and presses its keys, as a user would. */
final class Phone {
	/**
	 * The raw codes BitmapFont handles; digits, '*' and '#' are sent as their characters, whose
	 * codes equal KEY_NUM0-9, KEY_STAR and KEY_POUND.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	PridaRel midlet;
	BitmapFont form;

	/** A fresh phone: a new emulator with empty record stores. */
	Phone() throws Exception {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		// System class loader so the casts to PridaRel and BitmapFont work; memory record stores
		// so each phone starts empty.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "pridarel.PridaRel" });
		attach(old);
	}

	/** The next start of the app on the same phone: its record stores are kept. */
	void restart() throws Exception {
		// Stops the old form's thread before the MIDlet starts again.
		form.pause();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach(midlet);
	}

	/** Waits for the MIDlet that replaces old to show its main form. */
	private void attach(MIDlet old) throws Exception {
		// Waits at most 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == old || !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof BitmapFont)); ++i)
			Thread.sleep(50);
		midlet = (PridaRel) MIDletBridge.getCurrentMIDlet();
		form = (BitmapFont) Display.getDisplay(midlet).getCurrent();
	}

	/** Presses keys: a digit, '*' or '#' as its key, a space as RIGHT (ends a multi-tap choice). */
	Phone type(String keys) {
		for (int i = 0; i < keys.length(); ++i)
			press(keys.charAt(i) == ' ' ? RIGHT : keys.charAt(i));
		return this;
	}

	Phone press(int key) {
		form.keyPressed(key);
		return this;
	}

	String field(int index) {
		return form.bytesToString(form.fields[index].getText());
	}

	static String record(String store, int id) throws Exception {
		RecordStore rms = RecordStore.openRecordStore(store, false);
		try {
			return new String(rms.getRecord(id));
		} finally {
			rms.closeRecordStore();
		}
	}

	/** Activates phone 5551234567 with code secret123, typed with multi-tap. */
	Phone activate() {
		return type("5551234567").press(DOWN).type("7777 33 222 777 33 8 1 2222 3333").press(SOFT_LEFT);
	}
}
