import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * A paged line of text taken from a content model, optionally preceded
 * by a bullet image.
 */
public final class LineBlock extends PagedScroller {
	/** Content to load entries from. */
	public Content model;
	
	/**
	 * Read the attributes and create the bullet and text items.
	 * @param owner the view containing the block
	 * @param stream stream to read item from
	 * @param model content supplying the lines
	 * @param data bullet image source, or null for none
	 * @throws IOException if the stream cannot be read
	 */
	public LineBlock(ContentView owner, DataInputStream stream, Content model, TileSet data) throws IOException {
		super(owner, stream);
	    Font font; // font to use for text
	    int index; // index of chunk to start at
	    int offset; // offset into chunk to start at
	    int frameOffset; // height of the bullet image
		
		// Get item parameters from collection stream sequentially
		font = owner.readFont(stream);
		// Font, index and offset are read in this order and must match the stream layout.
		index = readValue(stream);
		offset = readValue(stream);
		// Configure model
		this.model = model;
		// 12288 sets bits 8192 and 4096, which WrappedBlock tests for cursor movement and for
		// drawing the cursor line.
		addFlags(12288);
		
		// Position the text to be indented slightly
		Rect textBounds = Rect.copyOf(contentRect);
		// The line is one font height plus 4 px.
		textBounds.bottom = textBounds.top + font.getHeight() + 4;
		textBounds.inset(2, 0);

		// if a bullet source was provided
		if (data != null) {
			// textBounds briefly becomes the bullet's column so the bullet clip can be taken from
			// it.
			textBounds.right = textBounds.left + data.getCellWidth();

			Rect clip = new Rect(textBounds);
			frameOffset = data.getCellHeight();					
			// Center the bullet vertically on the line
			clip.top += ((clip.height() - frameOffset) >> 1);
			clip.bottom = clip.top + frameOffset;
			
			// Add a navigable bullet image.
			children.addElement(new LayoutItem(owner, 0, clip, data, this));
			
			// Place the text to the right of the bullet
			textBounds.left = textBounds.right + 3;
			textBounds.right = contentRect.right - 2;
		}
		
		// The text line is added after the bullet, so it is the last child, which lastLine relies
		// on.
		addLine(1, index, offset, textBounds, font).addFlags(4096);
		
		// Count the number of text chunks
		length = model.getCount();
		// The line height is at least textBounds' height; taller children raise it.
		layoutLines(textBounds.height());
		// Add a scroll bar if not all lines fit
		if(length > visibleLines) {
			createScrollBar();	
		}
		// Caps the centering gap above the first line at 3 px.
		if(verticalOffset > 3) {
			verticalOffset = 3;
		}
	}

	/**
	 * Get the text to display on the link for this item.
	 * @param index not used
	 * @return the text of the link
	 */
	public final String getLineText(int index) {
		// The text is taken from anchor, whatever index is passed.
		return model.getText(anchor); 
	}

	/**
	 * Get a direct reference to the last line of the text.
	 * @return pointer to last scroller item
	 */
	private final ScrollingTextItem lastLine() {
		return (ScrollingTextItem) children.elementAt(children.size() - 1);
	}

	/**
	 * Get the current frame to draw for this item.
	 * @param time not used
	 * @return the frame to draw
	 */
	public final int getFrame(int time) {
		// Query the model to see what the prefix is for this item
		int frame = model.getIndex(anchor);
		// A model index of -1 or more is used as the frame. Below that, the cursor line shows the
		// text scroller's state and other lines -1.
		if(frame > -2) {
			return frame;
		}
		else {
			return isCursorLine() ? lastLine().scrollState : -1;
		}
						
	}
	
	public final int lineChanged(MovingActor other) {
		return lastLine().lineChanged(other);
	}

	/**
	 * Move the cursor within the last line.
	 * @param direction the direction to move in
	 * @return whether the cursor was able to move
	 */
	public final boolean moveSideways(int direction) {
		// Nothing to move through without lines
		if(length == 0) {
			return false;
		}
		else {
			// update current anchor before scrolling
			anchor = offset + cursor.y;
			return lastLine().scrollStep(direction);
		}	
	}
}
