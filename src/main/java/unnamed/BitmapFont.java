/*
 * Runs a phone's interface on one full-screen Canvas: the screen number picks what paint draws and
 * what keys do, and text is held as single bytes mapped to characters through PAGE. Key handling,
 * paint, showScreen and each pass of run(), a 100 ms loop that closes a multi-tap letter and polls
 * a running fetch, hold the form's lock. Menu rows open lists read from the midlet's stores; an
 * empty list starts a fetch whose answer is turned into PAGE bytes, saved and read back. Screens
 * with fields keep TextEditor objects from setFields, and focus indexes the focused field, menu
 * row or list row.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import pridarel.PridaRel;

/**
 * The main form: draws text in the phone's code page and runs the screens. Screens: 0 menu,
 * 1 list, 2 entry, 3 activation, 4 password, 5 settings.
 */
public class BitmapFont extends Canvas implements Runnable {
	// The code page: the character of each byte; '\0' marks a byte with no glyph, '\n' the line break.
	private static final String PAGE = page();
	/**
	 * select() relies on this order: rows 0-2 open list types 1-3, row 3 settings, row 4 the
	 * server address, later rows exit; paint titles a list MENU[listType - 1].
	 */
	private static final String[] MENU = { "Contacts", "Cards", "Forms", "Settings", "Server IP", "Exit" };
	/**
	 * Indexed by screen; entry 1 is blank because the list screen takes its title from MENU.
	 */
	private static final String[] TITLES = { "Menu", "", "Entry", "Activation", "Password", "Settings" };
	private static final String[] MODES = { "abc", "ABC", "абв", "АБВ" };
	// Multi-tap presses per key 0-9, Latin then Cyrillic.
	private static final int[] PRESSES = { 17, 16, 4, 4, 4, 4, 4, 5, 4, 5, 17, 16, 5, 6, 5, 5, 5, 5, 6, 4 };
	// Fields per entry of each list type: 1 contacts, 2 cards, 3 forms.
	private static final int[] FIELDS = { 0, 7, 5, 4 };
	/**
	 * Row height in pixels for both bars, menu and list rows and entry-view lines.
	 */
	private static final int LINE = 14;

	private final PridaRel midlet;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Graphics graphics;
	public int screenWidth;
	public int screenHeight;
	int screen;
	String message = "";
	private String[] labels = {};
	TextEditor[] fields = {};
	int focus;
	/**
	 * run() loops only while this names its own thread, so pause() or a new resume() ends the old
	 * loop after its current sleep.
	 */
	private volatile Thread thread;
	/**
	 * With lastKeyTime, decides whether a digit press repeats the open multi-tap letter; any
	 * non-digit key sets it to -1.
	 */
	private int lastDigit = -1;
	private int code;
	private long lastKeyTime;
	/**
	 * 1 contacts, 2 cards, 3 forms; loadList reads data 2 * type - 1 as bytes and 2 * type as
	 * lengths.
	 */
	private int listType;
	/**
	 * names[i] is the name field of entry i; entries[i] holds all its fields joined by byte 31.
	 */
	byte[][] names = {};
	private byte[][] entries = {};
	boolean fetching;
	TextEditor entryView;

	public BitmapFont(PridaRel midlet) {
		this.midlet = midlet;
		prepare();
	}

	private static String page() {
		char[] page = new char[256];
		String[] runs = { "БВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭ|\n ", "abcdefghijklmnopqrstuvwxyzЮЯABCDEFGHIJKLMNOPQRSTUVWXYZъыьэюя{}1234567890!\"#$%&'()*+,-./:;<=>?@[\\]^_`абвгдеёжзийклмнопрстуфхцчшщА" };
		// Bytes 0-32 come from the first run and 128-255 from the second; 33-127 stay '\0', which
		// visible drops.
		runs[0].getChars(0, 33, page, 0);
		runs[1].getChars(0, 128, page, 128);
		return new String(page);
	}

	public final void prepare() {
		setFullScreenMode(true);
		this.screenWidth = getWidth();
		// screenHeight leaves out the bottom soft-key bar, so it is that bar's top y.
		this.screenHeight = getHeight() - LINE;
	}

	public final void resume() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void pause() {
		this.thread = null;
	}

	/** Ends a multi-tap choice after 1 s, polls a running request, and repaints. */
	public final void run() {
		while (this.thread == Thread.currentThread()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			synchronized (this) {
				TextEditor editor = editor();
				// The same 1000 ms window as keyPressed, so a letter is closed here once a repeat
				// press would no longer count.
				if (editor != null && editor.choosing && System.currentTimeMillis() - this.lastKeyTime >= 1000) {
					editor.choosing = false;
					repaint();
				}
				if (this.fetching)
					poll();
			}
		}
	}

	public final void stringToBytes(String text, byte[] out, int offset, int length) {
		for (int i = 0; i < length; ++i) {
			// A character not in PAGE becomes the byte of '?'; indexOf takes the first match, so a
			// character held twice maps to the lower byte.
			int b = PAGE.indexOf(text.charAt(i));
			out[offset + i] = (byte) (b < 0 ? PAGE.indexOf('?') : b);
		}
	}

	public final String bytesToString(byte[] text) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length; ++i)
			buffer.append(PAGE.charAt(text[i] & 255));
		return buffer.toString();
	}

	private String visible(byte[] text, int offset, int length) {
		StringBuffer buffer = new StringBuffer();
		for (int i = offset; i < offset + length; ++i)
			if (PAGE.charAt(text[i] & 255) >= ' ')
				buffer.append(PAGE.charAt(text[i] & 255));
		return buffer.toString();
	}

	public final int stringWidth(byte[] text, int offset, int length) {
		return this.font.stringWidth(visible(text, offset, length));
	}

	/** Draws at the top-left (x, y) with the Graphics of the paint in progress: black, or white when highlighted. */
	public final void drawString(byte[] text, int offset, int length, int x, int y, boolean highlighted) {
		this.graphics.setFont(this.font);
		this.graphics.setColor(highlighted ? 0xffffff : 0);
		this.graphics.drawString(visible(text, offset, length), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * spans[0] is the line count; each further entry a line's start | length << 16. A line ends
	 * after a byte 31, or before the byte that would make it wider than wrapWidth.
	 */
	public final void layoutLines(byte[] text, int[] spans, int start, int length, int wrapWidth, int baseY) {
		int count = 0;
		int lineStart = start;
		int width = 0;
		for (int i = start; i < start + length && count < spans.length - 2; ++i) {
			int w = stringWidth(text, i, 1);
			// i > lineStart keeps a glyph wider than wrapWidth on a line of its own instead of
			// emitting an empty span.
			if (width + w > wrapWidth && i > lineStart) {
				spans[++count] = lineStart | (i - lineStart) << 16;
				lineStart = i;
				width = 0;
			}
			width += w;
			// A byte 31 ends its line and belongs to it. Example: the bytes a, b, 31, c, d, e, f,
			// g with wrapWidth the width of cde give 0|3<<16 (a, b and the break), 3|3<<16 (cde,
			// as f no longer fits) and 6|2<<16.
			if (text[i] == 31) {
				spans[++count] = lineStart | (i + 1 - lineStart) << 16;
				lineStart = i + 1;
				width = 0;
			}
		}
		// The last span is written even when empty: start 8 with length 0 gives spans[1] = 8 and a
		// count of 1. Starts sit in the low 16 bits, so they must stay below 65536.
		spans[++count] = lineStart | (start + length - lineStart) << 16;
		spans[0] = count;
	}

	public final synchronized void showScreen(int screen) {
		this.screen = screen;
		this.message = "";
		// focus must be 0 before setFields, because setFocus first unfocuses fields[focus] of the
		// new array.
		this.focus = 0;
		if (screen == 3)
			setFields(new String[] { "Phone", "Code" }, new int[] { 11, 21 });
		else if (screen == 4)
			setFields(new String[] { "Password" }, new int[] { 21 });
		else if (screen == 5) {
			setFields(new String[] { "Phone", "Code", "Password", "Signature" }, new int[] { 11, 21, 21, 41 });
			this.fields[0].setText(this.midlet.getRmsData(10));
			this.fields[1].setText(this.midlet.getRmsData(9));
			this.fields[3].setText(this.midlet.getRmsData(7));
		} else
			setFields(new String[0], new int[0]);
		repaint();
	}

	private void setFields(String[] labels, int[] capacities) {
		this.labels = labels;
		this.fields = new TextEditor[labels.length];
		for (int i = 0; i < labels.length; ++i) {
			this.fields[i] = new TextEditor(this);
			this.fields[i].setup(capacities[i], 0, this.screenWidth - 8);
			this.fields[i].lowerCase = true;
		}
		// Screens without fields keep an empty array, so editor() gives null and the key handlers
		// skip editing.
		if (labels.length > 0)
			setFocus(0);
	}

	private void setFocus(int index) {
		this.fields[this.focus].setFocused(false);
		this.fields[this.focus].setActive(1, false);
		this.focus = index;
		this.fields[index].setFocused(true);
		this.fields[index].setActive(1, true);
	}

	private TextEditor editor() {
		return this.fields.length > 0 ? this.fields[this.focus] : null;
	}

	private boolean numeric() {
		// The phone field of activation and settings takes digits directly, without multi-tap,
		// case changes or spaces.
		return this.focus == 0 && (this.screen == 3 || this.screen == 5);
	}

	private String text(int field) {
		return bytesToString(this.fields[field].getText());
	}

	protected synchronized void keyPressed(int key) {
		long now = System.currentTimeMillis();
		TextEditor editor = editor();
		int digit = key >= KEY_NUM0 && key <= KEY_NUM9 ? key - KEY_NUM0 : -1;
		// A press repeats the open letter only for the same digit within 1000 ms; any other press
		// closes that letter first.
		boolean again = editor != null && editor.choosing && digit == this.lastDigit && now - this.lastKeyTime < 1000;
		if (editor != null && !again)
			editor.choosing = false;
		this.lastDigit = digit;
		this.lastKeyTime = now;
		if (!this.fetching)
			this.message = "";

		if (digit >= 0) {
			if (editor != null)
				typeDigit(editor, digit, again);
		} else if (key == KEY_STAR) {
			if (editor != null && !numeric()) {
				// Star steps lower Latin, upper Latin, lower Cyrillic, upper Cyrillic and round
				// again: altSet flips only when leaving upper case.
				editor.altSet ^= !editor.lowerCase;
				editor.lowerCase = !editor.lowerCase;
			}
		} else if (key == KEY_POUND) {
			if (editor != null && !numeric())
				editor.insertByte((byte) 32);
		} else if (key == -8) {
			if (editor != null)
				editor.removeBeforeCursor();
		} else if (key == -6)
			leftSoft();
		else if (key == -7)
			rightSoft();
		else {
			int action = getGameAction(key);
			if (action == UP || action == DOWN)
				move(action == UP ? -1 : 1);
			else if (editor != null && action == LEFT)
				editor.moveLeft();
			else if (editor != null && action == RIGHT)
				editor.moveRight();
			else if (action == FIRE && this.screen == 0)
				select(this.focus);
			else if (action == FIRE && this.screen == 1 && this.names.length > 0)
				openEntry();
		}
		repaint();
	}

	private void typeDigit(TextEditor editor, int digit, boolean again) {
		// One bit per digit: digit 0 gives 128, digit 3 gives 1024.
		int bit = digit == 0 ? 128 : 128 << digit;
		if (numeric()) {
			editor.insertKeyCode(bit);
			return;
		}
		// Each repeat steps to the key's next symbol and wraps: with 5 presses on Latin key 7, six
		// quick presses give codes 0, 1, 2, 3, 4, 0; a new key starts at 0.
		this.code = again ? (this.code + 1) % PRESSES[digit + (editor.altSet ? 10 : 0)] : 0;
		if (editor.insertSymbol(bit, this.code))
			editor.choosing = true;
	}

	private void move(int step) {
		if (this.screen == 2) {
			if (step < 0)
				this.entryView.moveUp();
			else
				this.entryView.moveDown();
		} else if (this.fields.length > 0) {
			// Up and down first move the cursor between lines of the field; only when it cannot
			// move does focus pass to the previous or next field, and not beyond the first or
			// last.
			boolean moved = step < 0 ? this.fields[this.focus].moveUp() : this.fields[this.focus].moveDown();
			if (!moved && this.focus + step >= 0 && this.focus + step < this.fields.length)
				setFocus(this.focus + step);
		} else {
			int count = this.screen == 0 ? MENU.length : this.names.length;
			if (this.focus + step >= 0 && this.focus + step < count)
				this.focus += step;
		}
	}

	private void leftSoft() {
		if (this.screen == 3 && activate())
			showScreen(0);
		else if (this.screen == 4) {
			if (this.midlet.checkPassword(text(0)))
				showScreen(0);
			else
				this.message = "Wrong password";
		} else if (this.screen == 5 && activate()) {
			// The signature is stored each time; the password only when longer than two
			// characters, so a blank field stores none.
			this.midlet.enterString(text(3), 4);
			if (text(2).length() > 2)
				this.midlet.enterString(text(2), 3);
			showScreen(0);
		} else if (this.screen == 0)
			select(this.focus);
		else if (this.screen == 1 && !this.fetching)
			fetch();
	}

	private void rightSoft() {
		if (this.screen == 3 || this.screen == 4)
			exit();
		else if (this.screen == 5)
			showScreen(0);
		else if (this.screen == 1 && this.fetching) {
			this.midlet.stopHttpRequest();
			this.fetching = false;
			this.message = "";
		} else if (this.screen == 1)
			showScreen(0);
		else if (this.screen == 2)
			this.screen = 1;
	}

	/** Screens 3 and 5: checks phone and code, and stores them when they pass. */
	private boolean activate() {
		String phone = text(0);
		String code = text(1);
		// enterString runs only after CheckActivation passes; on failure only the message changes
		// here.
		this.midlet.setPhoneNum(code, phone);
		if (!this.midlet.CheckActivation()) {
			this.message = "Wrong phone or code";
			return false;
		}
		this.midlet.enterString(phone, 1);
		this.midlet.enterString(code, 2);
		return true;
	}

	private void select(int item) {
		if (item < 3)
			openList(item + 1);
		else if (item == 3)
			showScreen(5);
		else if (item == 4)
			this.message = this.midlet.changeConnectionIP() ? "Server address changed" : "Server address kept";
		else
			exit();
	}

	private void exit() {
		pause();
		this.midlet.quit();
	}

	private void openList(int type) {
		this.listType = type;
		showScreen(1);
		loadList();
		if (this.names.length == 0)
			fetch();
	}

	/** Reads the stored entries of the list's type: their field lengths, then their bytes. */
	private void loadList() {
		this.midlet.readLists();
		byte[] lengths = this.midlet.getRmsData(2 * this.listType);
		byte[] bytes = this.midlet.getRmsData(2 * this.listType - 1);
		int count = FIELDS[this.listType];
		// Each field has a 4-byte length, so a contact (7 fields) takes 28 length bytes: 56 give 2
		// entries, and a one-byte store gives none.
		this.names = new byte[lengths.length / 4 / count][];
		this.entries = new byte[this.names.length][];
		int position = 0;
		for (int i = 0; i < this.names.length; ++i) {
			ByteArrayOutputStream entry = new ByteArrayOutputStream();
			for (int k = 0; k < count; ++k) {
				int n = (i * count + k) * 4;
				int length = (lengths[n] & 255) << 24 | (lengths[n + 1] & 255) << 16 | (lengths[n + 2] & 255) << 8 | lengths[n + 3] & 255;
				// The name is field 2 of a contact and field 0 of a card or form.
				if (k == (this.listType == 1 ? 2 : 0)) {
					this.names[i] = new byte[length];
					System.arraycopy(bytes, position, this.names[i], 0, length);
				}
				entry.write(bytes, position, length);
				// Byte 31 goes between fields but not after the last, so layoutLines starts each
				// field on a new line.
				if (k < count - 1)
					entry.write(31);
				position += length;
			}
			this.entries[i] = entry.toByteArray();
		}
		if (this.focus >= this.names.length)
			this.focus = 0;
	}

	private void fetch() {
		this.fetching = this.midlet.SendHttpRequest("t=" + this.listType + ";");
		this.message = this.fetching ? "Connecting..." : "Connection failed";
	}

	private void poll() {
		// 0 means no answer yet and leaves fetching set; a positive value is a list, -1 a failed
		// connection, any other value a refusal whose text is parameter (0, 0).
		int result = this.midlet.serverResponse();
		if (result == 0)
			return;
		this.fetching = false;
		this.message = "";
		if (result > 0) {
			this.midlet.parseResponseParameters(this.listType);
			// Fields come per entry: 3 contacts give 3 * 7 = 21.
			int count = this.midlet.numOfResponseParameters() * FIELDS[this.listType];
			int[] lengths = new int[count];
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			for (int i = 0; i < count; ++i) {
				String field = this.midlet.parsedResponseParameter(i);
				byte[] bytes = new byte[field.length()];
				stringToBytes(field, bytes, 0, bytes.length);
				lengths[i] = bytes.length;
				record.write(bytes, 0, bytes.length);
			}
			this.midlet.saveList(this.listType, lengths, record.toByteArray());
			loadList();
		} else if (result == -1)
			this.message = "Connection failed";
		else
			this.message = this.midlet.serverResponseParameter(0, 0);
		repaint();
	}

	private void openEntry() {
		this.screen = 2;
		this.entryView = new TextEditor(this);
		// Capacity is one more than the entry's bytes; height is in rows, so a 320-pixel display
		// (screenHeight 306) gives (306 - 14 - 16) / 14 = 19.
		this.entryView.setup(this.entries[this.focus].length + 1, (this.screenHeight - LINE - 16) / LINE, this.screenWidth);
		this.entryView.setText(this.entries[this.focus]);
	}

	protected synchronized void paint(Graphics graphics) {
		this.graphics = graphics;
		graphics.setFont(this.font);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight + LINE);
		graphics.setColor(0x203060);
		graphics.fillRect(0, 0, this.screenWidth, LINE);
		graphics.fillRect(0, this.screenHeight, this.screenWidth, LINE);
		String left = "OK";
		String right = "Back";
		graphics.setColor(0xffffff);
		graphics.drawString(this.screen == 1 ? MENU[this.listType - 1] : TITLES[this.screen], 2, 1, Graphics.TOP | Graphics.LEFT);

		if (this.screen == 0 || this.screen == 1) {
			int count = this.screen == 0 ? MENU.length : this.names.length;
			// Scrolls so the focused row is the last one shown: with screenHeight 306, (306 - 28)
			// / 14 = 19, so focus 25 starts the list at row 7.
			int first = Math.max(0, this.focus - (this.screenHeight - 2 * LINE) / LINE + 1);
			for (int i = first; i < count && (i - first + 2) * LINE <= this.screenHeight - LINE; ++i) {
				int y = LINE + 1 + (i - first) * LINE;
				if (i == this.focus) {
					graphics.setColor(0x203060);
					graphics.fillRect(0, y, this.screenWidth, LINE);
				}
				if (this.screen == 0) {
					graphics.setColor(i == this.focus ? 0xffffff : 0);
					graphics.drawString(MENU[i], 4, y + 1, Graphics.TOP | Graphics.LEFT);
				} else
					drawString(this.names[i], 0, this.names[i].length, 4, y + 1, i == this.focus);
			}
			// During a fetch the left label is blank because leftSoft ignores it then, and the
			// right one offers Cancel.
			left = this.screen == 0 ? "Select" : this.fetching ? "" : "Update";
			right = this.screen == 0 ? "" : this.fetching ? "Cancel" : "Back";
		} else if (this.screen == 2) {
			this.entryView.paint(graphics, 0, LINE + 1);
			left = "";
		} else {
			for (int i = 0; i < this.fields.length; ++i) {
				graphics.setColor(0);
				graphics.drawString(this.labels[i], 4, LINE + 2 + i * 34, Graphics.TOP | Graphics.LEFT);
				this.fields[i].paint(graphics, 4, 2 * LINE + 2 + i * 34);
			}
			if (this.screen != 5)
				right = "Exit";
			TextEditor editor = editor();
			graphics.setColor(0xffffff);
			// editor() is not null here, since screens 3 to 5 all have fields.
			graphics.drawString(numeric() ? "123" : MODES[(editor.lowerCase ? 0 : 1) + (editor.altSet ? 2 : 0)], this.screenWidth / 2, this.screenHeight + 1, Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setColor(0xffffff);
		graphics.drawString(left, 2, this.screenHeight + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(right, this.screenWidth - 2, this.screenHeight + 1, Graphics.TOP | Graphics.RIGHT);
		graphics.setColor(0xa00000);
		graphics.drawString(this.message, 4, this.screenHeight - LINE, Graphics.TOP | Graphics.LEFT);
	}
}
