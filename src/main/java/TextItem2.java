import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * Wrapped text that scrolls by lines when it is longer than its area (About,
 * Communicating, Fault, help texts); base of HeadingBlock.
 */
public class TextItem2 extends PagedScroller {
	public Font font;
	/** Character widths of the font. */
	public byte[] widths;
	public int textColor;
	public String text;

	public TextItem2(ContentView host, DataInputStream stream) throws IOException {
		super(host, stream);
		font = host.readFont(stream);
		widths = host.charWidthTables[host.fontIndex];
		textColor = readValue(stream);
		addFlags(8192);
		setText(nameOf(stream.readByte()));
	}

	/**
	 * Wraps the text into the content area, with a scroll bar when it does not fit.
	 * @param text the text to show
	 */
	public void setText(String text) {
		this.text = text;
		// The old lines and the scroll bar are dropped, so setText can be called again with
		// another text.
		children.removeAllElements();
		scrollBar = null;
		Rect line = Rect.copyOf(contentRect);
		line.bottom = line.top + font.getHeight();
		addLine(0, textColor, textColor, line, font);
		wrap();
		if (length > visibleLines) {
			createScrollBar();
			// The text is wrapped again once the bar exists, so the lines are laid out with the
			// bar in place.
			wrap();
		}
	}

	private final void wrap() {
		wrapText(font, widths, text, 256);
		length = lineCount;
		layoutLines(font.getHeight());
		// Every wrap returns to the first line.
		setOffset(0, 0);
	}

	/** @return the wrapped line being drawn */
	public final String getLineText(int index) {
		// ranges holds the start and length of each wrapped line. Start 10 and length 5 give
		// characters 10 to 14.
		return text.substring(ranges[anchor][0], ranges[anchor][0] + ranges[anchor][1]);
	}

	/** Up scrolls by a line; the top stays. */
	public final int moveUp(int visible) {
		// The cursor is pinned to the top row, so Up scrolls instead of moving the cursor. At
		// offset 0 nothing happens.
		cursor.y = 0;
		return offset > 0 ? super.moveUp(visible) : 0;
	}

	/** Down scrolls by a line; the end stays. */
	public final int moveDown(int visible) {
		// The cursor is pinned to the bottom row. Once the last line shows, Down does nothing.
		cursor.y = visible - 1;
		return offset + visible < length ? super.moveDown(visible) : 0;
	}
}
