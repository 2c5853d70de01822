/*
 * Edits a byte-per-glyph text stored right-aligned in a fixed buffer and draws it with a
 * BitmapFont. It works either as one row that scrolls sideways or, when extraLines is above zero,
 * as wrapped rows with a scroll bar. setup must run before any editing: it sizes the buffer and,
 * in multi-line mode, the span table that relayout refills from font.layoutLines after every
 * multi-line edit. The cursor, start, cached line span and scroll or firstLine fields are shared
 * by every edit, move and paint call, and each mutating method keeps them in step. Key presses
 * arrive as bit masks that keyToByte or insertKeyCode turn into bytes; with choosing set, repeated
 * presses replace the last byte.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextEditor {
	private final BitmapFont       font;
	/**
	 * Text occupies [start, capacity) and every slot below start holds 127; inserts stop once
	 * start reaches 1, so slot 0 is never filled by them.
	 */
	private byte[]    		buffer;
	// each entry after the first: line start in the low 16 bits, line length in the high bits
	private int[]           lineSpans;
	/**
	 * Also serves as the cursor value meaning "after the last byte", which several methods test
	 * for.
	 */
	private int       		capacity;
	private int             width;
	/**
	 * Rows shown beyond the first: zero selects single-line mode with horizontal scroll, otherwise
	 * rows 0 to extraLines of the wrapped text are visible.
	 */
	private int             extraLines;
	/**
	 * Index of the last wrapped line, one less than the count that layoutLines leaves in the low
	 * 16 bits of lineSpans[0].
	 */
	private int             lastLine;
	/**
	 * Wrapped line holding the cursor; its span is cached in lineStart and lineLength, which must
	 * be reloaded whenever this changes.
	 */
	private int             currentLine;
	/**
	 * First wrapped line drawn; moves keep currentLine within firstLine to firstLine + extraLines.
	 */
	private int             firstLine;
	/**
	 * Buffer index from start to capacity; the byte at cursor - 1 is the one before the cursor,
	 * and the one inserts and choosing act on.
	 */
	private int       		cursor;
	private int				start;
	private int             lineStart;
	private int             lineLength;
	/**
	 * Pixel width of the whole text in single-line mode, refreshed by edits and read only when
	 * focus is lost.
	 */
	private int             tailWidth;
	/**
	 * Pixels subtracted from the text's x in single-line mode; edits keep the cursor x (prefix
	 * width minus scroll) at most width - 6.
	 */
	private int             scroll;
	/**
	 * Wrap width is 9 pixels less than the box, which leaves room for the 5-pixel scroll bar paint
	 * draws at the right edge.
	 */
	private int             wrapWidth;
	private int             baseY;
	private boolean         focused;
	private boolean         active;
	/**
	 * When set, inserts overwrite the byte before the cursor and paint highlights that byte on a
	 * colored box.
	 */
	public boolean 			choosing;
	/**
	 * lowerCase and altSet only pick which table and offset keyToByte uses for the keys from 512
	 * up.
	 */
	public boolean 			lowerCase;
	public boolean 			altSet;

	public TextEditor(BitmapFont font) {
		this.font = font;
	}

	/**
	 * Must be called before any other editing method; it starts with empty text and the cursor at
	 * the end.
	 */
	public final void setup(int capacity, int extraLines, int width) {
		this.capacity = capacity;

		this.buffer = new byte[this.capacity];

		// text is right-aligned in the buffer; 127 marks unused slots
		for (int i = 0; i < this.capacity; ++i)
			this.buffer[i] = 127;

		this.cursor = this.start = this.capacity;
		this.width = width;
		this.extraLines = extraLines;
		this.wrapWidth = width - 9;
		this.baseY = 13 + 13 * extraLines;

		if (this.extraLines > 0 ) {
			// Slot 0 holds the line count and the rest give room for 29 line spans; only
			// multi-line mode allocates this table.
			this.lineSpans = new int[30];

			this.font.layoutLines(this.buffer, this.lineSpans, this.start, this.capacity - this.start, this.wrapWidth, this.baseY);

			this.lastLine = (this.lineSpans[0] & 65535) - 1;
			this.currentLine = 0;

			this.firstLine = 0;
		}
	}

	/**
	 * Text longer than capacity - 1 keeps only its tail. Example: capacity 10 and length 12 give
	 * startPos -2, so offset 3 and bytes 3..11 fill slots 1..9.
	 */
	public final void setText(byte[] text) {
		int offset = 0;
		int length = text.length;
		int startPos;

		if ((startPos = this.capacity - length) < 1) {
			offset = 1 - startPos;
			startPos = 1;
		}

		this.start = startPos;

		// The cursor always goes to the end, after the last byte.
		this.cursor = this.capacity;

		for (int i = 0; i < startPos; ++i)
			this.buffer[i] = 127;

		System.arraycopy(text, offset, this.buffer, startPos, length - offset);

		if (this.extraLines > 0)
			this.relayout();
		else {
			// Scrolls so the end of the text sits at the right edge. Example: width 100 and text
			// width 120 give scroll 120 - 94 = 26; text of 94 pixels or less gives 0.
			this.scroll = this.font.stringWidth(this.buffer, this.start, this.cursor - this.start);

			if (this.scroll > this.width - 6)
				this.scroll -= this.width - 6;
			else
				this.scroll = 0;
		}
	}

	/**
	 * Gaining focus moves the view to the end of the text; in multi-line mode the last line goes
	 * on the bottom row. Losing focus in single-line mode scrolls so the tail, measured by
	 * tailWidth, fits inside width - 4. Either way the cursor returns to the end.
	 */
	public final void setFocused(boolean focused) {
		if (focused) {
			if (this.extraLines == 0) {
				this.scroll = this.font.stringWidth(this.buffer, this.start, this.cursor - this.start);

				if (this.scroll > this.width - 6)
					this.scroll -= this.width - 6;
				else
					this.scroll = 0;
			} else {
				this.currentLine = this.lastLine;
				this.firstLine = this.lastLine - this.extraLines;
				this.lineStart = this.lineSpans[this.lastLine + 1] & 65535;
				this.lineLength = this.lineSpans[this.lastLine + 1] >> 16;

				if (this.firstLine < 0)
					this.firstLine = 0;
			}
		} else if (this.extraLines == 0)
			if (this.tailWidth > this.width - 4)
				this.scroll = this.tailWidth - this.width + 4;
			else
				this.scroll = 0;

		this.focused = focused;

		this.cursor = this.capacity;
	}

	/**
	 * The state changes only when prevState is 1; any other value leaves active as it was.
	 */
	public final void setActive(int prevState, boolean state) {
		if (prevState == 1)
			this.active = state;
	}

	/**
	 * Leaves a one-slot buffer with start == cursor == 1, so the text is empty and no insert fits,
	 * and forces single-line mode.
	 */
	public final void clear() {
		this.capacity = 1;
		this.buffer = new byte[] { 127 };
		this.cursor = this.start = 1;
		this.extraLines = 0;
		this.baseY = 13;
	}

	/**
	 * In multi-line mode, a cursor index on a wrap boundary can belong to either line; this method
	 * and moveRight decide by whether the byte before is 31.
	 */
	public final void moveLeft() {
		if (this.extraLines > 0) {
			if (this.cursor > this.lineStart) {
				--this.cursor;

				// After a soft wrap the same index is shown at the end of the previous line, but
				// after a byte 31 it stays at the start of this line.
				if ((this.cursor == this.lineStart) && (this.buffer[this.cursor - 1] != 31) && (this.currentLine > 0)) {
					--this.currentLine;

					if (this.currentLine < this.firstLine)
						--this.firstLine;

					this.lineStart = this.lineSpans[this.currentLine + 1] & 65535;
					this.lineLength = this.lineSpans[this.currentLine + 1] >> 16;
				}
			} else if (this.cursor == this.lineStart && this.currentLine > 0) {
				--this.cursor;

				--this.currentLine;

				if (this.currentLine < this.firstLine)
					--this.firstLine;

				this.lineStart = this.lineSpans[this.currentLine + 1] & 65535;
				this.lineLength = this.lineSpans[this.currentLine + 1] >> 16;
			}
		} else if (this.cursor > this.start) {
			--this.cursor;

			if (this.scroll > this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) + 1)
				this.scroll = this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) + 1;
		}
	}

	/**
	 * Mirrors moveLeft: on reaching the line end the cursor moves down only when it just passed a
	 * byte 31.
	 */
	public final void moveRight() {
		if (this.extraLines > 0) {
			if (this.cursor < this.lineStart + this.lineLength) {
				++this.cursor;

				if ((this.cursor == this.lineStart + this.lineLength) && (this.buffer[this.cursor - 1] == 31) && (this.currentLine < this.lastLine)) {
					++this.currentLine;

					if (this.currentLine > this.firstLine + this.extraLines)
						++this.firstLine;

					this.lineStart = this.lineSpans[this.currentLine + 1] & 65535;
					this.lineLength = this.lineSpans[this.currentLine + 1] >> 16;
				}
			} else if (this.cursor == this.lineStart + this.lineLength && this.currentLine < this.lastLine) {
				++this.currentLine;

				if (this.currentLine > this.firstLine + this.extraLines)
					++this.firstLine;

				this.lineStart = this.lineSpans[this.currentLine + 1] & 65535;
				this.lineLength = this.lineSpans[this.currentLine + 1] >> 16;
			}
		}

		else if (this.cursor < this.capacity) {
			++this.cursor;

			if (this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.scroll > this.width - 6)
				this.scroll = this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.width + 6;
		}
	}

	/**
	 * Returns true when the cursor moved, so the caller can tell when the top is reached;
	 * single-line mode always returns false.
	 */
	public final boolean moveUp() {
		if (this.extraLines > 0) {
			if (this.currentLine > 0) {
				--this.currentLine;

				this.lineStart = this.lineSpans[this.currentLine + 1] & 65535;
				this.lineLength = this.lineSpans[this.currentLine + 1] >> 16;

				// Subtracts the previous line's length to keep roughly the same column, then
				// clamps to that line's end.
				this.cursor -= this.lineLength;

				if (this.cursor >= this.lineStart + this.lineLength) {
					this.cursor = this.lineStart + this.lineLength;

					// The cursor is not left after a trailing 31, which would show it on the next
					// line.
					if (this.buffer[this.cursor - 1] == 31)
						--this.cursor;
				}

				if (this.currentLine < this.firstLine)
					--this.firstLine;
				return true;
			}

			// On the first line the cursor jumps to the text start first; only a second press
			// returns false.
			if (this.cursor > this.start) {
				this.cursor = this.start;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when the cursor moved; on the last line it first jumps to the end, then returns
	 * false.
	 */
	public final boolean moveDown() {
		if (this.extraLines > 0) {
			if (this.currentLine < this.lastLine) {
				++this.currentLine;

				this.cursor += this.lineLength;

				this.lineStart = this.lineSpans[this.currentLine + 1] & 65535;
				this.lineLength = this.lineSpans[this.currentLine + 1] >> 16;

				if (this.cursor >= this.lineStart + this.lineLength) {
					this.cursor = this.lineStart + this.lineLength;

					if (this.buffer[this.cursor - 1] == 31)
						--this.cursor;
				}

				if (this.currentLine > this.firstLine + this.extraLines)
					++this.firstLine;
				return true;
			}

			if (this.cursor < this.capacity) {
				this.cursor = this.capacity;
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing when start is 1 or less. The byte inserted depends on the lowest of bits 128 to
	 * 65536 that is set. Each such byte also appears in keyToByte's tables; for example 512 writes
	 * -65 as keyToByte(512, 3) does with altSet false.
	 */
	public final void insertKeyCode(int keyCode) {
		if (this.start > 1) {
			--this.start;

			--this.cursor;

			// Moves every byte below the cursor one slot left, opening the slot at cursor - 1 for
			// the new byte.
			for (int i = 0; i < this.cursor; ++i)
				this.buffer[i] = this.buffer[i + 1];

			if ((keyCode & 128) > 0)
				this.buffer[this.cursor] = -57;
			else if ((keyCode & 256) > 0)
				this.buffer[this.cursor] = -66;
			else if ((keyCode & 512) > 0)
				this.buffer[this.cursor] = -65;
			else if ((keyCode & 1024) > 0)
				this.buffer[this.cursor] = -64;
			else if ((keyCode & 2048) > 0)
				this.buffer[this.cursor] = -63;
			else if ((keyCode & 4096) > 0)
				this.buffer[this.cursor] = -62;
			else if ((keyCode & 8192) > 0)
				this.buffer[this.cursor] = -61;
			else if ((keyCode & 16384) > 0)
				this.buffer[this.cursor] = -60;
			else if ((keyCode & 32768) > 0)
				this.buffer[this.cursor] = -59;
			else if ((keyCode & 65536) > 0)
				this.buffer[this.cursor] = -58;

			++this.cursor;

			if (this.extraLines > 0)
				this.relayout();

			else {
				this.tailWidth = this.font.stringWidth(this.buffer, this.start, this.capacity - this.start);

				if (this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.scroll > this.width - 6)
					this.scroll = this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.width + 6;
			}
		}
	}

	/**
	 * With choosing set the byte just before the cursor is overwritten instead of inserted, which
	 * lets repeated presses cycle through one key's letters. Returns false only when the buffer is
	 * full and there is no byte to replace.
	 */
	public final boolean insertSymbol(int key, int code) {
		if (this.extraLines > 0) {
			// start == 1 with choosing still allows an overwrite, since no new slot is needed.
			if (this.start <= 1 && !(this.start == 1 & this.choosing))
				return false;

			if (this.choosing) {

				// keyToByte writes at this.cursor, so the cursor is stepped back to target the
				// byte before it and then restored.
				--this.cursor;

				this.keyToByte(key, code);

				++this.cursor;

			} else {
				--this.start;

				--this.cursor;

				// Same shift as insertKeyCode: one free slot opens just before the cursor.
				for (int i = 0; i < this.cursor; ++i)
					this.buffer[i] = this.buffer[i + 1];

				this.keyToByte(key, code);

				++this.cursor;
			}
			this.relayout();
			return true;

		} else if (this.start <= 1 && !(this.start == 1 & this.choosing))
			return false;

		if (this.choosing) {
			--this.cursor;

			this.keyToByte(key, code);

			++this.cursor;

		} else {
			--this.start;

			--this.cursor;

			for (int i = 0; i < this.cursor; ++i)
				this.buffer[i] = this.buffer[i + 1];

			this.keyToByte(key, code);

			++this.cursor;
		}
		this.tailWidth = this.font.stringWidth(this.buffer, this.start, this.capacity - this.start);

		if (this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.scroll > this.width - 6)
			this.scroll = this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.width + 6;
		return true;
	}

	/**
	 * Inserts a raw byte before the cursor with no key translation; nothing happens when start is
	 * 1 or less.
	 */
	public final void insertByte(byte glyph) {
		if (this.start > 1) {
			--this.start;

			--this.cursor;

			for (int i = 0; i < this.cursor; ++i)
				this.buffer[i] = this.buffer[i + 1];

			this.buffer[this.cursor] = glyph;

			++this.cursor;

			if (this.extraLines > 0)
				this.relayout();

			else {
				this.tailWidth = this.font.stringWidth(this.buffer, this.start, this.capacity - this.start);

				if (this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.scroll > this.width - 6)
					this.scroll = this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.width + 6;
			}
		}
	}

	/**
	 * Deletes the byte before the cursor, or the first byte when the cursor is at the text start,
	 * and relays or rescrolls even when the text was already empty.
	 */
	public final void removeBeforeCursor() {
		if (this.start < this.capacity) {
			// Shifts slots 0 to cursor - 2 right by one, overwriting the byte at cursor - 1.
			// Example: "abc" at slots 2..4 with cursor 4 leaves "ac" at 3..4 and cursor 4.
			for (int i = this.cursor - 2; i > -1; --i)
				this.buffer[i + 1] = this.buffer[i];

			// At the text start the shift only moves padding, so this copies padding over the
			// first text byte. Example: "abc" at 2..4 with cursor 2 becomes "bc" at 3..4 and
			// cursor 3.
			if (this.start == this.cursor)
				this.buffer[this.cursor] = this.buffer[this.cursor - 1];

			this.buffer[0] = 127;

			++this.start;

			if (this.start > this.cursor)
				++this.cursor;
		}

		if (this.extraLines > 0)
			this.relayout();

		else {
			this.tailWidth = this.font.stringWidth(this.buffer, this.start, this.capacity - this.start);

			// Scrolls back when the cursor has moved left of the view: to 0 if the prefix fits in
			// width - 6, otherwise so the cursor sits at the right edge.
			if (this.scroll > this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) + 1)
				if (this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) < this.width - 6)
					this.scroll = 0;
				else
					this.scroll = this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.width + 6;
		}
	}

	/**
	 * The box is 16 + 14 * extraLines pixels tall, with a one-pixel border whose color follows
	 * active.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		if (this.active)
			graphics.setColor(7368816);
		else
			graphics.setColor(0);

		graphics.fillRect(x, y, this.width, 16 + 14 * this.extraLines);

		if (this.active) {
			graphics.setColor(14737632);
		} else {
			graphics.setColor(15790320);
		}

		graphics.fillRect(x + 1, y + 1, this.width - 2, 14 + 14 * this.extraLines);

		if (this.extraLines > 0) {
			graphics.setColor(7368816);

			graphics.fillRect(x + this.width - 6, y + 1, 5, 14 + 14 * this.extraLines);

			// The thumb is drawn only when there are more lines than rows. Its top runs from 0 to
			// 2 + 14 * extraLines, so it ends flush with the inner area. Example: extraLines 2,
			// lastLine 6 and firstLine 4 put it at offset 30.
			if (this.lastLine > extraLines) {
				graphics.setColor(127);

				graphics.fillRect(x + this.width - 6, y + 1 + this.firstLine * (2 + 14 * this.extraLines) / (this.lastLine - extraLines), 5, 12);
			}
		}

		if (this.extraLines == 0) {
			graphics.setClip(x + 2, y + 2, this.width - 4, 12);

			// While choosing, it highlights the byte before the cursor as the one still being chosen,
			// drawing it on a colored box between the text before and after it.
			if (this.choosing) {
				// Draws the prefix without its last byte, then the box and that byte 1 pixel
				// further in, then the rest after a 2-pixel gap.
				this.font.drawString(this.buffer, this.start, this.cursor - this.start - 1, x + 2 - this.scroll, y + 2, false);

				graphics.setColor(11579647);

				graphics.fillRect(x + 3 + this.font.stringWidth(this.buffer, this.start, this.cursor - this.start - 1) - this.scroll, y + 2, this.font.stringWidth(this.buffer, this.cursor - 1, 1) + 2, 12);

				this.font.drawString(this.buffer, this.cursor - 1, 1, x + 4 + this.font.stringWidth(this.buffer, this.start, this.cursor - this.start - 1) - this.scroll, y + 2, false);

				this.font.drawString(this.buffer, this.cursor, this.capacity - this.cursor, x + 5 + this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.scroll, y + 2, false);

			} else if (this.focused) {
				// The cursor is a one-pixel black bar drawn one pixel after the prefix, and the
				// text after it starts two pixels later.
				this.font.drawString(this.buffer, this.start, this.cursor - this.start, x + 2 - this.scroll, y + 2, false);

				graphics.setColor(0);

				graphics.fillRect(x + 3 + this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.scroll, y + 2, 1, 12);

				this.font.drawString(this.buffer, this.cursor, this.capacity - this.cursor, x + 5 + this.font.stringWidth(this.buffer, this.start, this.cursor - this.start) - this.scroll, y + 2, false);

			} else
				this.font.drawString(this.buffer, this.start, this.capacity - this.start, x + 2 - this.scroll, y + 2, false);

			// Resets the clip to the font's screen size plus 14 pixels rather than to the previous
			// clip.
			graphics.setClip(0, 0, this.font.screenWidth, this.font.screenHeight + 14);

		} else {
			// Rows past lastLine are left blank. Only the cursor's row uses the cached lineStart
			// and lineLength; the others read lineSpans directly.
			for (int i = 0; i < extraLines + 1; ++i) {
				if (i + this.firstLine < this.lastLine + 1) {
					if (i + this.firstLine == this.currentLine) {
						if (this.choosing) {
							this.font.drawString(this.buffer, this.lineStart, this.cursor - this.lineStart - 1, x + 2, y + 2 + 14 * i, false);

							graphics.setColor(11579647);

							graphics.fillRect(x + 3 + this.font.stringWidth(this.buffer, this.lineStart, this.cursor - this.lineStart - 1), y + 2 + 14 * i, this.font.stringWidth(this.buffer, this.cursor - 1, 1) + 2, 12);

							this.font.drawString(this.buffer, this.cursor - 1, 1, x + 4 + this.font.stringWidth(this.buffer, this.lineStart, this.cursor - this.lineStart - 1), y + 2 + 14 * i, false);

							this.font.drawString(this.buffer, this.cursor, this.lineStart + this.lineLength - this.cursor, x + 5 + this.font.stringWidth(this.buffer, this.lineStart, this.cursor - this.lineStart), y + 2 + 14 * i, false);

						} else if (this.focused) {
							this.font.drawString(this.buffer, this.lineStart, this.cursor - this.lineStart, x + 2, y + 2 + 14 * i, false);

							graphics.setColor(0);

							graphics.fillRect(x + 3 + this.font.stringWidth(this.buffer, this.lineStart, this.cursor - this.lineStart), y + 2 + 14 * i, 1, 12);

							this.font.drawString(this.buffer, this.cursor, this.lineStart + this.lineLength - this.cursor, x + 5 + this.font.stringWidth(this.buffer, this.lineStart, this.cursor - this.lineStart), y + 2 + 14 * i, false);

						} else {
							this.font.drawString(this.buffer, this.lineSpans[i + 1 + this.firstLine] & 65535, this.lineSpans[i + 1 + this.firstLine] >> 16, x + 2, y + 2 + 14 * i, false);
						}
					} else {
						this.font.drawString(this.buffer, this.lineSpans[i + 1 + this.firstLine] & 65535, this.lineSpans[i + 1 + this.firstLine] >> 16, x + 2, y + 2 + 14 * i, false);
					}
				}
			}
		}
	}

	/**
	 * Returns a new array holding a copy of the text, so later edits do not change it.
	 */
	public final byte[] getText() {
		byte[] array = new byte[this.capacity - this.start];

        for (int i = 0; i < array.length; ++i)
			array[i] = this.buffer[i + this.start];

		return array;
	}

	public final int getLength() {
		return this.capacity - this.start;
	}

	/**
	 * When the cursor is at the end this returns 256 rather than the offset, even if the text is
	 * shorter.
	 */
	public final int getCaretOffset() {
		return (this.cursor < this.capacity) ? (this.cursor - this.start) : 256;
	}

	/**
	 * Writes one byte at this.cursor from a table chosen by the lowest of the key bits 128 to
	 * 65536 that is set, or 31 for bit 1048576. A code with no table entry leaves c at 127, so
	 * nothing is written.
	 */
	private void keyToByte(final int keyCode, int code) {
		int c = 127;
		// The tables for 128 and 256 ignore lowerCase and altSet.
		if ((keyCode & 128) > 0) {
			if (code == 0)
				c = -57;
			else if (code == 1)
				c = -46;
			else if (code == 2)
				c = -47;
			else if (code == 3)
				c = -42;
			else if (code == 4)
				c = -38;
			else if (code == 5)
				c = -37;
			else if (code == 6)
				c = -39;
			else if (code == 7)
				c = -33;
			else if (code == 8)
				c = -52;
			else if (code == 9)
				c = 30;
			else if (code == 10)
				c = -34;
			else if (code == 11)
				c = -32;
			else if (code == 12)
				c = -68;
			else if (code == 13)
				c = -67;
			else if (code == 14)
				c = -54;
			else if (code == 15)
				c = -31;
			else if (code == 16)
				c = -30;
		} else if ((keyCode & 256) > 0) {
			if (code == 0)
				c = -66;
			else if (code == 1)
				c = -43;
			else if (code == 2)
				c = -36;
			else if (code == 3)
				c = -56;
			else if (code == 4)
				c = -45;
			else if (code == 5)
				c = -35;
			else if (code == 6)
				c = -50;
			else if (code == 7)
				c = -44;
			else if (code == 8)
				c = -29;
			else if (code == 9)
				c = -41;
			else if (code == 10)
				c = -40;
			else if (code == 11)
				c = -49;
			else if (code == 12)
				c = -48;
			else if (code == 13)
				c = -51;
			else if (code == 14)
				c = -55;
			else if (code == 15)
				c = -53;
		} else if ((keyCode & 512) > 0)
			if (!this.altSet) {
				// When lowerCase is false, low codes skip past the entry that both cases share.
				// Example: with key 512, code 1 gives -127 when lowerCase is true, but becomes
				// code 5 and gives -99 when it is false; code 3 gives -65 either way.
				if ((!this.lowerCase & code < 3))
					code += 4;

				if (code == 0)
					c = -128;
				else if (code == 1)
					c = -127;
				else if (code == 2)
					c = -126;
				else if (code == 3)
					c = -65;
				else if (code == 4)
					c = -100;
				else if (code == 5)
					c = -99;
				else if (code == 6)
					c = -98;

			} else {
				if ((!this.lowerCase & code < 4))
					code += 5;

				if (code == 0)
					c = -28;
				else if (code == 1)
					c = -27;
				else if (code == 2)
					c = -26;
				else if (code == 3)
					c = -25;
				else if (code == 4)
					c = -65;
				else if (code == 5)
					c = -1;
				else if (code == 6)
					c = 0;
				else if (code == 7)
					c = 1;
				else if (code == 8)
					c = 2;
			}

		else if ((keyCode & 1024) > 0)
			if (!this.altSet) {
				if ((!this.lowerCase & code < 3))
					code += 4;

				if (code == 0)
					c = -125;

				else if (code == 1)
					c = -124;
				else if (code == 2)
					c = -123;
				else if (code == 3)
					c = -64;
				else if (code == 4)
					c = -97;
				else if (code == 5)
					c = -96;
				else if (code == 6)
					c = -95;

			} else {
				if ((!this.lowerCase & code < 5))
					code += 6;

				if (code == 0)
					c = -24;
				else if (code == 1)
					c = -23;
				else if (code == 2)
					c = -22;
				else if (code == 3)
					c = -21;
				else if (code == 4)
					c = -20;
				else if (code == 5)
					c = -64;
				else if (code == 6)
					c = 3;
				else if (code == 7)
					c = 4;
				else if (code == 8)
					c = 5;
				else if (code == 9)
					c = 6;
				else if (code == 10)
					c = 7;
			}

		else if ((keyCode & 2048) > 0)
			if (!this.altSet) {
				if ((!this.lowerCase & code < 3))
					code += 4;

				if (code == 0)
					c = -122;

				else if (code == 1)
					c = -121;
				else if (code == 2)
					c = -120;
				else if (code == 3)
					c = -63;
				else if (code == 4)
					c = -94;
				else if (code == 5)
					c = -93;
				else if (code == 6)
					c = -92;

			} else {
				if ((!this.lowerCase & code < 4))
					code += 5;

				if (code == 0)
					c = -19;
				else if (code == 1)
					c = -18;
				else if (code == 2)
					c = -17;
				else if (code == 3)
					c = -16;
				else if (code == 4)
					c = -63;
				else if (code == 5)
					c = 8;
				else if (code == 6)
					c = 9;
				else if (code == 7)
					c = 10;
				else if (code == 8)
					c = 11;
			}

		else if ((keyCode & 4096) > 0)
			if (!this.altSet) {
				if ((!this.lowerCase & code < 3))
					code += 4;

				if (code == 0)
					c = -119;

				else if (code == 1)
					c = -118;
				else if (code == 2)
					c = -117;
				else if (code == 3)
					c = -62;
				else if (code == 4)
					c = -91;
				else if (code == 5)
					c = -90;
				else if (code == 6)
					c = -89;

			} else {
				if ((!this.lowerCase & code < 4))
					code += 5;

				if (code == 0)
					c = -15;
				else if (code == 1)
					c = -14;
				else if (code == 2)
					c = -13;
				else if (code == 3)
					c = -12;
				else if (code == 4)
					c = -62;
				else if (code == 5)
					c = 12;
				else if (code == 6)
					c = 13;
				else if (code == 7)
					c = 14;
				else if (code == 8)
					c = 15;
			}

		else if ((keyCode & 8192) > 0)
			if (!this.altSet) {
				if ((!this.lowerCase & code < 3))
					code += 4;

				if (code == 0)
					c = -116;

				else if (code == 1)
					c = -115;
				else if (code == 2)
					c = -114;
				else if (code == 3)
					c = -61;
				else if (code == 4)
					c = -88;
				else if (code == 5)
					c = -87;
				else if (code == 6)
					c = -86;

			} else {
				if ((!this.lowerCase & code < 4))
					code += 5;

				if (code == 0)
					c = -11;
				else if (code == 1)
					c = -10;
				else if (code == 2)
					c = -9;
				else if (code == 3)
					c = -8;
				else if (code == 4)
					c = -61;
				else if (code == 5)
					c = 16;
				else if (code == 6)
					c = 17;
				else if (code == 7)
					c = 18;
				else if (code == 8)
					c = 19;
			}

		else if ((keyCode & 16384) > 0)
			if (!this.altSet) {
				if ((!this.lowerCase & code < 4))
					code += 5;

				if (code == 0)
					c = -113;

				else if (code == 1)
					c = -112;
				else if (code == 2)
					c = -111;
				else if (code == 3)
					c = -110;
				else if (code == 4)
					c = -60;
				else if (code == 5)
					c = -85;
				else if (code == 6)
					c = -84;
				else if (code == 7)
					c = -83;
				else if (code == 8)
					c = -82;

			} else {
				if ((!this.lowerCase & code < 4))
					code += 5;

				if (code == 0)
					c = -7;
				else if (code == 1)
					c = -6;
				else if (code == 2)
					c = -5;
				else if (code == 3)
					c = -4;
				else if (code == 4)
					c = -60;
				else if (code == 5)
					c = 20;
				else if (code == 6)
					c = 21;
				else if (code == 7)
					c = 22;
				else if (code == 8)
					c = 23;
			}

		else if ((keyCode & 32768) > 0)
			if (!this.altSet) {
				if ((!this.lowerCase & code < 3))
					code += 4;

				if (code == 0)
					c = -109;

				else if (code == 1)
					c = -108;
				else if (code == 2)
					c = -107;
				else if (code == 3)
					c = -59;
				else if (code == 4)
					c = -81;
				else if (code == 5)
					c = -80;
				else if (code == 6)
					c = -79;

			} else {
				if ((!this.lowerCase & code < 5))
					code += 6;

				if (code == 0)
					c = -3;
				else if (code == 1)
					c = -2;
				else if (code == 2)
					c = -74;
				else if (code == 3)
					c = -73;
				else if (code == 4)
					c = -72;
				else if (code == 5)
					c = -59;
				else if (code == 6)
					c = 24;
				else if (code == 7)
					c = 25;
				else if (code == 8)
					c = 26;
				else if (code == 9)
					c = 27;
				else if (code == 10)
					c = 28;
			}

		else if ((keyCode & 65536) > 0)
			if (!this.altSet) {
				if ((!this.lowerCase & code < 4))
					code += 5;

				if (code == 0)
					c = -106;

				else if (code == 1)
					c = -105;
				else if (code == 2)
					c = -104;
				else if (code == 3)
					c = -103;
				else if (code == 4)
					c = -58;
				else if (code == 5)
					c = -78;
				else if (code == 6)
					c = -77;
				else if (code == 7)
					c = -76;
				else if (code == 8)
					c = -75;

			} else {
				if ((!this.lowerCase & code < 3))
					code += 4;

				if (code == 0)
					c = -71;
				else if (code == 1)
					c = -70;
				else if (code == 2)
					c = -69;
				else if (code == 3)
					c = -58;
				else if (code == 4)
					c = 29;
				else if (code == 5)
					c = -102;
				else if (code == 6)
					c = -101;
			}

		else if ((keyCode & 1048576) > 0)
			c = 31;

		// 127 is the padding value, so it also marks "no byte" and leaves the buffer untouched.
		if (c < 127)
			this.buffer[this.cursor] = (byte) c;
	}

    /**
     * Rebuilds the line table, then finds the cursor's line and shifts firstLine only as far as
     * needed to keep that line visible.
     */
    private void relayout() {
		this.font.layoutLines(this.buffer, this.lineSpans, this.start, this.capacity - this.start, this.wrapWidth, this.baseY);

		this.lastLine = (this.lineSpans[0] & 65535) - 1;
		int i = this.lastLine + 1;

		// A cursor at the end is placed on the last line, with that line on the bottom row.
		if (this.cursor == this.capacity) {
			this.currentLine = this.lastLine;
			this.firstLine = this.lastLine - this.extraLines;

			if (this.firstLine < 0)
				this.firstLine = 0;

			this.lineStart = this.lineSpans[this.lastLine + 1] & 65535;
			this.lineLength = this.lineSpans[this.lastLine + 1] >> 16;
		} else {
			for (int j = 0; j < i; ++j) {
				int k = this.lineSpans[j + 1] & 65535;
				int l = this.lineSpans[j + 1] >> 16;

				// The ranges are half-open, so an index on a wrap boundary goes to the following
				// line. If no line matches, currentLine and the cached span keep their old values.
				if ((this.cursor >= k) && (this.cursor < k + l)) {
					this.currentLine = j;
					this.lineStart = k;
					this.lineLength = l;
				}
			}

			if (this.currentLine < this.firstLine)
				this.firstLine = this.currentLine;

			if (this.currentLine > this.firstLine + this.extraLines)
				this.firstLine = this.currentLine - this.extraLines;
		}
	}
}
