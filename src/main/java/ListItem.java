import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * The posts of a journal as a tree (screen 6): the journal's name, the title of
 * each post and, under an opened title, its date, categories and content rows.
 * The rows are the selected nodes of ResourceLoader's TreeNode list; the /Tree
 * frames mark closed (0) and open (1) rows.
 */
public final class ListItem extends PagedScroller {
	public ResourceLoader model;
	/** Space between the frame and the text. */
	public int gap;
	/** Indent of each tree level. */
	public int indent;
	public LayoutItem bullet;
	public ScrollingTextItem line;

	public ListItem(ContentView owner, DataInputStream stream, TileSet tree, ResourceLoader model) throws IOException {
		super(owner, stream);
		this.model = model;
		Font font = owner.readFont(stream);
		int color = readValue(stream);
		int selectedColor = readValue(stream);
		gap = stream.readByte();
		indent = stream.readByte();
		addFlags(12288);

		Rect textBounds = Rect.copyOf(contentRect);
		// The row is the font height plus 4 pixels, inset by 2 horizontally.
		textBounds.bottom = textBounds.top + font.getHeight() + 4;
		textBounds.inset(2, 0);
		Rect frame = new Rect(textBounds);
		frame.right = frame.left + tree.getCellWidth();
		// This centres the frame in the row. A row of 20 and a cell of 12 move the top down by 4.
		frame.top += (frame.height() - tree.getCellHeight()) >> 1;
		frame.bottom = frame.top + tree.getCellHeight();
		bullet = new LayoutItem(owner, 0, frame, tree, this);
		children.addElement(bullet);
		// The text starts after the frame and the gap.
		textBounds.left = frame.right + gap;
		line = addLine(0, color, selectedColor, textBounds, font);
		line.addFlags(4096);

		relayout();
		createScrollBar();
	}

	/** Fits the window to the number of rows shown. */
	private final void relayout() {
		length = model.countNodes();
		layoutLines(line.area.height());
		if (verticalOffset > 3) {
			verticalOffset = 3;
		}
	}

	/** @return whether the rows under the node are shown */
	private static boolean isOpen(TreeNode node) {
		// A node is open when the next node is deeper and selected, which means shown. The last
		// node is never open.
		return node.next != null && node.next.level > node.level && node.next.isSelected();
	}

	public final String getLineText(int index) {
		// The row being drawn comes from anchor.
		return model.seekNode(anchor).describe();
	}

	public final int getFrame(int index) {
		TreeNode node = model.seekNode(anchor);
		// Only levels 0 and 1, the journal and the titles, get a frame. Deeper rows give -1, which
		// LayoutItem skips.
		if (node.level > 1) {
			return -1;
		}
		return isOpen(node) ? 1 : 0;
	}

	/** Indents the row being drawn by its tree level. */
	public final void drawChildren(Painter graphics, Rect bounds) {
		int shift = indent * model.seekNode(anchor).level;
		// The bullet and the line are shared by every row. The shift is undone after drawing, or
		// each later row would be pushed further right.
		bullet.area.offset(shift, 0);
		line.area.left += shift;
		super.drawChildren(graphics, bounds);
		bullet.area.offset(-shift, 0);
		line.area.left -= shift;
	}

	/**
	 * Select on the journal or a title opens or closes its rows; on the other
	 * rows it selects the row and looks up the select action.
	 */
	public final int select() {
		// The absolute row is the window offset plus the cursor row.
		int row = offset + cursor.y;
		TreeNode node = model.seekNode(row);
		if (node.level > 1) {
			model.selectRow(row);
			return super.select();
		}
		if (isOpen(node)) {
			model.collapseNode(row);
		} else {
			model.expandNode(row);
		}
		// Collapsing shortens the list. If the window now runs past the end, it is pulled back
		// with the cursor kept on the same row. With length 10, 6 visible and row 8, the offset
		// becomes 4 and the cursor 4.
		relayout();
		if (offset + visibleLines > length) {
			setOffset(length - visibleLines, row - (length - visibleLines));
		}
		return 1;
	}
}
