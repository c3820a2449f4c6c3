import java.io.DataInputStream;
import java.io.IOException;

/**
 * A text block used for headings.
 */
public final class HeadingBlock extends TextItem2 {
	/**
	 * Construct the heading block.
	 * @param host the owning view
	 * @param stream the stream to read attributes from
	 * @throws IOException if the stream cannot be read from
	 */
	public HeadingBlock(ContentView host, DataInputStream stream) throws IOException {
		super(host, stream); // load base class attributes
		// 16388 sets bits 16384 and 4. setText clears bit 4 again and advance sets it.
		addFlags(16388);
	}

	/**
	 * Initialize the heading item and lay out its text.
	 * @param text the text used for the heading
	 */
	@Override
	public final void setText(String text) {
		// Start from the view area, shifted down
		area.setFrom(host.area);
		area.top += 6;
		
		// Leave padding around the heading 
		contentRect.setFrom(area);
		contentRect.inset(3, 3);
		super.setText(text); // establish bounds and layout the text scroller
		// Align the text at the top
		verticalOffset = 0;
		// Content height is trimmed to the laid-out lines. For example, 2 lines of 12 px give 24
		// px, with the area ending 3 px below.
		contentRect.bottom = contentRect.top + length * cellHeight;
		area.bottom = contentRect.bottom + 3;
		
		// A single line of text is aligned to the right edge
		if (length == 1) {
			ScrollingTextItem scroller = (ScrollingTextItem)children.elementAt(0);
			anchor = 0;
			// A single line is right-aligned: its left edge is the right edge minus the measured
			// width of the text.
			contentRect.left = contentRect.right - scroller.font.stringWidth(getLineText(0));
			scroller.area.left = contentRect.left;
			area.left = contentRect.left - 3;
		}
		
		clearFlags(4);
		// advance resets this delay to 0.
		repeatDelay = 220;
	}

	/**
	 * Update the flags and reset the delay.
	 */
	@Override
	public final boolean advance() {
		addFlags(4);
		clearFlags(256);
		
		repeatDelay = 0;
		return true;
	}
}
