/*
 * Describes a sprite sheet image split into a grid of cols by rows cells. A set is built from an
 * image as a single cell, copied from another set, or read from a stream. The stream form shares
 * the image, grid and part list of a set the content already holds under the same index; otherwise
 * it loads "<label>.png" and reads the grid and an optional list of part widths. layoutCell turns
 * a column and row into a pixel rectangle, using the part widths for uneven columns when they are
 * present.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class TileSet {

    public TileSet(int index, Image skin) {
        this.index = index;
        this.image = skin;
        this.cols = 1;
        this.rows = 1;
    }

    public TileSet(int index, TileSet sharedSource) {
        this.index = index;
        this.image = sharedSource.image;
        this.cols = sharedSource.cols;
        this.rows = sharedSource.rows;
    }

    /**
     * When a set with this index already exists, only the index byte is read, so the stream holds
     * no label, grid or part bytes for it.
     */
    public TileSet(ContentView content, DataInputStream stream) throws IOException {
        index = stream.readByte();
        TileSet existing = content.findTileSet(this.index);
        if (existing == null) {
            StringBuffer path = new StringBuffer().append(content.labelAt(stream.readByte())).append(".png");
            this.image = Image.createImage(path.toString());
            this.cols = stream.readByte();
            this.rows = stream.readByte();
            // A part count of zero or less leaves parts null, so columns are laid out at equal
            // widths.
            int partCount = stream.readByte();
            if (partCount > 0) {
                this.parts = new Vector();
                for (int i = 0; i < partCount; i++) {
                    this.parts.addElement(new ShortPair(stream));
                }
            }
        } else {
            this.image = existing.image;
            this.cols = existing.cols;
            this.rows = existing.rows;
            this.parts = existing.parts;
        }
    }

    /**
     * With parts, left is the sum of the widths of the parts listed before the one whose first
     * equals col. For example, parts (0,10), (1,20), (2,15) with col 2 give left 30 and right 45.
     * If no part matches, left ends at the total width and right is left unchanged.
     */
    public final void layoutCell(int col, int row, Rect rect) {
        if (parts != null) {
            rect.left = 0;
            int partCount = parts.size();
            for (int j = 0; j < partCount; j++) {
                ShortPair part = (ShortPair) parts.elementAt(j);
                if (part.first == col) {
                    rect.right = rect.left + part.second;
                    break;
                }
                rect.left += part.second;
            }
        } else {
            int cellWidth = getCellWidth();
            rect.left = col * cellWidth;
            rect.right = rect.left + cellWidth;
        }
        int cellHeight = getCellHeight();
        rect.top = row * cellHeight;
        rect.bottom = rect.top + cellHeight;
    }

    /**
     * Integer division drops any leftover pixels, so a 100-pixel image with 3 columns gives
     * 33-pixel cells.
     */
    public final int getCellWidth() {
        return image.getWidth() / cols;
    }

    public final int getCellHeight() {
        return image.getHeight() / rows;
    }

    public int index;
    public Image image;
    public int cols;
    public int rows;
    public Vector parts;
}
