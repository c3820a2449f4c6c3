import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Base text display element. Lines of a drawable source are laid out in a
 * content area, each with its child items, an optional line cursor and an
 * optional scroll bar.
 */
public class WrappedBlock extends MovingActor {
	/** Number of wrapped lines recorded in ranges. */
	public int					lineCount;
	/** Start and length of each wrapped line. */
	public short				ranges[][];
	/** Drawable container supplying source text. */
	public Drawable				lines;
	/** Area occupied by text content. */
	public Rect					contentRect;
	/** Scratch area used for clipping and drawing the cursor. */
	public Rect					cursorRect;
	/** list of elements in this block */
	public Vector				children;
	/** Number of lines visible in the area. */
	public int					visibleLines;
	/** Offset from the top of the content area to the first line. */
	public int					verticalOffset;
	/** Optional scroll bar for this block. */
	public MovingActor			scrollBar;
	
	/** Action looked up for back. */
	public int					backAction;
	/** Action looked up for select. */
	public int					selectAction;
	/** Model used for looking up the select and back actions. */
	public Lookup		textModel;
	/** Color to paint top of text cursor. */
	public int					startMarker;
	/** Color to paint edges of text cursor. */
	public int					edgeMarker;
	/** Scroll bar fill styles. */
	public byte[]				colors;

	/**
	 * Create text block to be laid out later.
	 * 
	 * @param owner
	 *            owning GDI context
	 * @param stream
	 *            stream to read element parameters from
	 * @throws IOException
	 *             if stream cannot be read
	 */
	public WrappedBlock(ContentView owner, DataInputStream stream)
			throws IOException {
		// Load positional and dimensional values from base class
		super(owner, stream);
		// Read extended parameters
		if (stream.readByte() == 1) {
			addFlags(16);
		}
		startMarker = readValue(stream);
		edgeMarker = readValue(stream);
		colors = new byte[4];
		for(int i = 0; i < 4; ++i) {
			colors[i] = stream.readByte();
		}
	}
	
	/** Prepare for text layout. 
	 * @param model source to render lines from.
	 */
	public final void setLineSource(Drawable model) {
		// Must run before layout or drawing. It replaces children with an empty vector, dropping
		// earlier items.
		lines = model;
		contentRect = Rect.copyOf(area); cursorRect = Rect.create();
		if (hasFlags(16)) {
			// Bit 16 is the border that draw outlines, so content keeps 3 px clear of it.
			contentRect.inset(3, 3);
		}
		children= new Vector();
	}

	/**
	 * Lay out the content within the block.
	 * @param lineHeight to use per line
	 */
	public final void layoutLines(int lineHeight) {
		// Start with the height passed in, override it if children are taller
		cellHeight = lineHeight;
		// cellHeight must end up nonzero for the division below.
		cellWidth = contentRect.width();
		MovingActor layer;
		int value;
		int i;
		int n = children.size();
		for (i = 0; i < n; ++i) {
			layer = (MovingActor)children.elementAt(i);
			value = layer.area.height();
			if(value > cellHeight) {
				cellHeight = value;
			}
		}
		// Number of lines that fit, limited to the line count; the lines
		// are centered vertically in the content area.
		value = contentRect.height();
		// For example, content 50 px high with 12 px cells fits 4 lines. With only 3 lines the
		// offset is (50 - 36) / 2 = 7.
		value /= cellHeight;
		n = lines.getCount();
		if (n < value) {
			value = n;
		}
		visibleLines= value; 
		verticalOffset = (contentRect.height() - value * cellHeight) >> 1;
	}

	/**
	 * Draw background for one line.
	 * @param graphics GDI context to use.
	 * @param bounds area of the line
	 */
	public void drawBackground(Painter graphics, Rect bounds) {
	}
	
	/**
	 * Lay out and draw child elements.
	 * @param graphics GDI context to use
	 * @param bounds area of line being laid-out.
	 */
	public void drawChildren(Painter graphics, Rect bounds) {
		int i;
		MovingActor item;
		int y;
		int n = children.size();
		for (i = 0; i < n; ++i) {
			item = (MovingActor) children.elementAt(i);
			// Center the object vertically to accommodate varying height images
			y = item.area.height();
			// Centers each child in the line, so items of different heights share a row.
			item.area.top = bounds.top + ((cellHeight - y) >> 1);
			item.area.bottom = item.area.top + y;
			// Children are clipped to the block's bounds, not to the line rect.
			item.paint(graphics, this.bounds);
		}
	}

	/**
	 * Paint text block: background, each visible line with its cursor and
	 * children, and the scroll bar.
	 * 
	 * @param graphics
	 *            GDI context to use
	 */
	public void draw(Painter graphics) {
		Rect outer; // bounds to use
		Rect rect; // area to paint text and background
		Rect clip; // clipping area
		int lineIndex; // row cursor

		outer = Rect.copyOf(area);
		if(scrollBar != null) {
			// 7 px matches what createScrollBar reserves: a 5 px thumb plus 1 px on each side.
			outer.right -= 7;
		}
		if (hasFlags(16384)) {
			fill(graphics, outer, altColor);
		}

		rect = Rect.copyOf(contentRect);
		// cursorRect is scratch, overwritten for each line's clip and for each cursor piece.
		clip = cursorRect;
		rect.top += verticalOffset;
		// Continue rendering while there is text to paint
		for (lineIndex = 0; rect.top < bounds.bottom && lineIndex < visibleLines; ++lineIndex) {
			// The drawn line must be set before isCursorLine and the children read it.
			lines.setDrawnLine(lineIndex); rect.bottom = rect.top + cellHeight;
			// Skip lines outside the bounds
			if(!clip.setClipEmpty(rect, bounds)) {
				drawBackground(graphics, rect);
				if (hasFlags(4096) && lines.isCursorLine()) {
					// For example, line (0,0,50,12) gives fill (0,0,49,11) in startMarker, then
					// right edge (49,1,50,12) and bottom edge (1,11,50,12) in edgeMarker.
					clip.setFrom(rect);
					clip.right--;
					clip.bottom--;
					fill(graphics, clip, startMarker);
					clip.setFrom(rect);
					clip.left = clip.right - 1;
					clip.top++;
					// right edge
					fill(graphics, clip, edgeMarker);
					clip.setFrom(rect);
					clip.left++;
					clip.top = clip.bottom - 1;
					// bottom edge
					fill(graphics, clip, edgeMarker);					
				}
				drawChildren(graphics, rect);
			}
			// Resets the horizontal edges so changes made by drawBackground or drawChildren do not
			// carry to the next line.
			rect.top = rect.bottom; rect.left = contentRect.left; rect.right = contentRect.right;
		}
		if(scrollBar != null) {
			scrollBar.paint(graphics, bounds);
		}
		// The border is drawn last so it sits over lines and children.
		if (hasFlags(16)) {
			outline(graphics, outer, color);
		}
	}	

	/**
	 * Notify the children that the line changed and repaint the scroll bar
	 * when the change is positive.
	 * @param direction change in line
	 */
	public final void notifyLineChanged(int direction) {
	 	int i;
	 	MovingActor item;
	 	int n = children.size();
		for(i = 0; i < n; ++i) {
			item = (MovingActor)children.elementAt(i);
			item.lineChanged(this);
		}

		// Only a positive change repaints the scroll bar.
		if(direction > 0 && scrollBar != null) {
			host.scheduleRepaint(scrollBar.area);
		}
	}
	
	/** Add scroll bar for multi-screen text. 
	 * This method must be called AFTER the last line has been added. 
	 * */
	public final void createScrollBar() {
		// Place the scroll bar at the right edge of the area
		Rect thumbArea;
		// For example, area.right 100 gives a thumb from 94 to 99 and content ending at 93, or 90
		// with a border.
		thumbArea = Rect.copyOf(area); thumbArea.right--; 
		thumbArea.left = thumbArea.right - 5;
		contentRect.right = thumbArea.left - 1;
		if(hasFlags(16)) {
			contentRect.right -= 3;
		}
		// Only children already present are clipped below, so every line must be added before this
		// call.
		scrollBar= new ScrollThumb(host, colors, thumbArea, lines);
		int right = contentRect.right;
		// With the cursor flag, children stop 2 px short of the content edge.
		if(hasFlags(4096)) {
			right -= 2;
		}
		// Clip the child items to the revised right edge
		int i;
		MovingActor item;
		int n = children.size();
		for (i = 0; i < n; ++i) {
			item = (MovingActor) children.elementAt(i);
			if(item.area.right > right) {
				item.area.right = right;
			}
		}
	}

	public final ScrollingTextItem addLine(int direction, int index, int line, Rect bounds, Font font) {
		ScrollingTextItem item = new ScrollingTextItem(host, direction, index, line, bounds, lines, font); 
		children.addElement(item);
		return item;
	}

	/**
	 * Override to support moving within a line. 
	 * @param direction to attempt move in
	 * @return whether the move happened.
	 */
	public boolean moveSideways(int direction) {
		return false;
	}
	
	/**
	 * Get enclosing rect for active line.
	 * @return line area
	 */
	final public Rect getCursorRect()
	{
		Rect rect = Rect.copyOf(contentRect);
		// For example, offset 7, cursor row 2 and 12 px cells give top = content top + 31.
		rect.top += verticalOffset + (lines.getCursor().y * cellHeight); rect.bottom = rect.top + cellHeight;
		return rect;
	}


	/**
	 * Move the line cursor as requested.
	 * @param direction one of the current move flags
	 * @return 1 if the move reached past the block, else 0
	 */
	public int moveDirection(int direction) {
		int distance = 0;
		int delta; // change in row
		Rect rect;
		// Without bit 8192 the cursor never moves and 0 is returned.
		if(hasFlags(8192))
		{
			rect = getCursorRect();
			switch(direction) {
				case 1:
					// A negative delta repaints the old line and the one above. A positive delta
					// returns 1 and leaves repainting to the caller.
					if((delta = lines.moveUp(visibleLines)) != 0) {
						notifyLineChanged(delta);
					}
					if(delta  < 0) {
						rect.top -= cellHeight;
						host.scheduleRepaint(rect);
					}
					else if(delta > 0) {
						distance = 1;
					}
					break;
				case 2:
				// Directions 2 and 5 move within the line instead of between lines.
				case 5:
					if(moveSideways(direction)) {
						host.scheduleRepaint(rect);
					}
					break;
				case 6:
					// Mirrors case 1, but extends the repaint one cell down.
					if((delta = lines.moveDown(visibleLines)) != 0) {
						notifyLineChanged(delta);
					}
					if(delta  < 0) {
						rect.bottom += cellHeight;
						host.scheduleRepaint(rect);
					}
					else if(delta > 0) {
						distance = 1;
					}
					break;
				default:
					break;
			}
		}
		return distance;
	}
		
	/**
	 * Advance the children and repaint the parts of the cursor line that changed.
	 * @return always false
	 */
	public boolean advance() {
		MovingActor item;
		Rect rect;
	 	int i;
	 	int n;
	 	
		rect = getCursorRect();
		n = children.size(); 
		for(i = 0; i < n; ++i) {
			item = (MovingActor)children.elementAt(i);
			// Only children that report a change are repainted, limited to the cursor line's
			// height.
			if (item.advanceBy(repeatDelay)) {
				rect.left = item.area.left; rect.right = item.area.right;
				host.scheduleRepaint(rect);
			}
		}	
	    return false;
	}

	/**
	 * Fire the children, then commit if requested.
	 * @param commitChanges whether to commit after firing the children
	 * @return true if the children were fired without committing
	 */
	public final boolean finishAnimation(boolean commitChanges) {
		boolean add = false;
	 	int i;
	 	MovingActor item;
	 	int n;
		// With no delay nothing runs and false is returned.
		if(repeatDelay != 0) {
			n = children.size();
			for(i = 0; i < n; ++i) {
				item = (MovingActor)children.elementAt(i);
				item.finishAnimation(false);
			}
			if(commitChanges) {
				commit();
				// Committing returns false even though the children were fired.
				return add;
			}
			return true;
		}
		return add;
	}

	/**
	 * Wrap text into lines that fit the content width. Breaks are made at
	 * line ends or after the last run of spaces or tabs that fits; leading
	 * whitespace of the next line is skipped.
	 * @param render font to measure with
	 * @param control measurement control data
	 * @param text source string to wrap
	 * @param max maximum number of lines
	 * @return false if the text needs more than max lines
	 */
	public final boolean wrapText(Font render, byte[] control, String text, int max) {
		char character; // current character
		int charactersFit; // number of characters that fit on the line
		int remaining; // number of characters not yet wrapped
		int i; // characters scanned on the line
		int index; // index of first character on line
		int end; // index past the last character of the line
		int wrap; // index to break the line at
		boolean strip; // inside a run of spaces or tabs
		int width; // width of the content area
		
		lineCount = 0;
		if (ranges == null || ranges.length < max) {
			// At least 256 rows are allocated, so any max up to 256 reuses the array. Starts and
			// lengths are shorts, so text past 32767 characters does not fit.
			ranges = new short[max > 254 ? max : 256][2];
		}
		index = 0;
		remaining = text.length();
		width = contentRect.width();
		while(remaining != 0)
		{
			if(lineCount >= max) {
				return false;
			}
			// measurePrefix must return at least 1 for non-blank text, or zero-length lines are
			// recorded until max is reached.
			charactersFit = host.measurePrefix(render, control, text.substring(index), width);
			end = index; wrap = index; strip = false;
			for (i = 0; i < charactersFit; ++i)
			{
				character = text.charAt(end);
				if(character == '\r' || character == '\n') {
					// A line break ends the line before the break character.
					wrap = end;
					break;
				}
				if(character != ' ' && character != '\t') {
					strip = false;
				} else if(!strip) { // first space or tab of a run
					// The break goes at the first space of the last whitespace run that fits. For
					// example, "ab  cd" with 5 fitting breaks at index 2.
					wrap = end;
					strip = true;
				}
				++end;
			}
			// Break at the found position unless the rest of the text fits
			if(wrap != index && charactersFit != remaining)
			{
				end = wrap;
			}
			ranges[lineCount][0] = (short) index; ranges[lineCount][1] = (short) (end - index);
			++lineCount;
			remaining -= end - index;
			index = end;
			// Skip whitespace, stopping after a single blank line break
			do
			{
				// Consumes spaces, tabs and line breaks.
				if(remaining <= 0 || (character = text.charAt(index)) != ' ' && character != '\t' && character != '\r' && character != '\n') {
					break;
				}
				++index;
			}
			// Stops with a second consecutive line break unread, so a blank line between
			// paragraphs becomes one empty range.
			while(--remaining <= 0 || (character != '\n' || text.charAt(index) != '\n')
					&& (character != '\r' || text.charAt(index) != '\n' || index <= end + 1));
		}
		return true;
	}

	/**
	 * Set the model and the actions looked up for select and back.
	 * @param model lookup model
	 * @param first action looked up for back
	 * @param last action looked up for select
	 * @param linked whether the current line is added to the select action
	 */
	public final void configure(Lookup model, int first, int last, boolean linked) {
		textModel = model;
		// first is the back action and last is the select action.
		backAction= first;
		selectAction=last;
		if(linked) {
			addFlags(32768);
		}
	}
	
	/**
	 * Look up the select action for the current text line.
	 * @return looked up value, or 0 without a model
	 */
	public int select() {
		int offset = 0;
		if(textModel!= null) {
			counter = 0;
			offset = selectAction;
			if(hasFlags(32768)) {
				// Bit 32768 adds the absolute line index. For example, selectAction 40, 3 lines
				// above and cursor row 2 look up 45.
				offset += lines.linesAbove() + lines.getCursor().y;
			}
			offset = textModel.lookup(offset);
		}
		return offset;
	}

	/**
	 * Look up the back action.
	 * @return looked up value, or 0 without a model
	 */
	public int back() {
		int offset = 0;
		if(textModel != null) {
			counter = 0;
			offset = textModel.lookup(backAction);
		}
		return offset;
	}
}
