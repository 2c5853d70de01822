/*
 * Checks text entry through the form: multi-tap over both alphabets and cases, inserting and
 * deleting mid-text, the cursor after deleting in a long scrolled field, and line layout at breaks
 * and at the wrap width.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class TextEntryTest {
	/** Records the texts drawn, and where the 1-pixel-wide cursor is. */
	private static final class Recording extends Graphics {
		final StringBuffer drawn = new StringBuffer();
		int cursorX = -1;

		public void drawString(String text, int x, int y, int anchor) {
			drawn.append(text).append('/');
		}
		public void setColor(int color) {}
		public void setFont(Font font) {}
		public void setClip(int x, int y, int width, int height) {}
		public void fillRect(int x, int y, int width, int height) {
			if (width == 1)
				cursorX = x;
		}
	}

	@Test
	public void multiTapTypesBothAlphabetsAndCases() throws Exception {
		Phone phone = new Phone();
		// DOWN reaches the non-numeric code field; each star steps lower Latin, upper Latin, lower
		// Cyrillic, upper Cyrillic, and # types a space.
		phone.press(Phone.DOWN).type("44*333*2*555#");
		assertEquals("hFаО ", phone.field(1));

		// a letter chosen in the middle of the text is drawn in its place
		phone.press(Phone.LEFT).press(Phone.LEFT).type("66");
		Recording screen = new Recording();
		phone.form.paint(screen);
		assertTrue(screen.drawn.indexOf("/hFа/С/О /") > 0);
		assertEquals("hFаСО ", phone.field(1));
		phone.press(Phone.CLEAR);
		assertEquals("hFаО ", phone.field(1));

		// The phone field takes digits at once; after RIGHT at the end and one LEFT, CLEAR deletes
		// the 1.
		phone.press(Phone.UP).type("12").press(Phone.RIGHT).press(Phone.LEFT).press(Phone.CLEAR);
		assertEquals("2", phone.field(0));
	}

	@Test
	public void deletingInAScrolledFieldKeepsTheCursorInView() throws Exception {
		Phone phone = new Phone().activate();
		// Opens settings and moves to the signature field, which starts with two characters; 38
		// letters, each closed by RIGHT, make 40, and one deletion mid-text leaves 39.
		phone.press(Phone.DOWN).press(Phone.DOWN).press(Phone.DOWN).press(Phone.FIRE).press(Phone.DOWN).press(Phone.DOWN).press(Phone.DOWN);
		for (int i = 0; i < 38; ++i)
			phone.type("6 ");
		for (int i = 0; i < 19; ++i)
			phone.press(Phone.LEFT);
		phone.press(Phone.CLEAR);
		Recording screen = new Recording();
		phone.form.paint(screen);
		assertEquals(39, phone.field(3).length());
		assertTrue("cursor at " + screen.cursorX, screen.cursorX > 4 && screen.cursorX < 4 + phone.form.screenWidth - 8);
	}

	@Test
	public void linesEndAfterALineBreakOrBeforeTheWrapWidth() throws Exception {
		BitmapFont font = new Phone().form;
		byte[] text = new byte[8];
		font.stringToBytes("ab\ncdefg", text, 0, 8);
		int[] spans = new int[30];
		// The wrap width is that of cde: byte 31 closes a, b and the break, cde fills the next
		// line, and f, g remain.
		font.layoutLines(text, spans, 0, 8, font.stringWidth(text, 3, 3), 0);
		assertEquals(3, spans[0]);
		assertEquals(0 | 3 << 16, spans[1]);
		assertEquals(3 | 3 << 16, spans[2]);
		assertEquals(6 | 2 << 16, spans[3]);
		// An empty run still yields one span, start 8 with length 0.
		font.layoutLines(text, spans, 8, 0, 100, 0);
		assertEquals(1, spans[0]);
		assertEquals(8, spans[1]);
	}
}
