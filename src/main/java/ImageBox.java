/**
 * Actor that draws an image from a tile set.
 */
public class ImageBox extends MovingActor {
	/** Bitmap data used as image sources. */
	public TileSet	image;
	/** First source offset passed to the painter. */
	public int		offsetX;
	/** Second source offset passed to the painter. */
	public int		offsetY;
	
	/** Create an empty image box.
	 * @param owner view the box belongs to
	 */
	public ImageBox(ContentView owner) {
		super (owner);
	}
	
	/** Create an image box sized to the image cells.
	 * @param owner view the box belongs to
	 */
	public ImageBox(ContentView owner, int direction, TileSet data, int x, int y) {
		super (owner);
		// The direction argument is stored as the item id.
		this.itemId = direction;
		image = data;
		// Size the area to one image cell
		cellWidth = data.getCellWidth(); cellHeight = data.getCellHeight();
		// The area is one cell with its top-left at (x, y). For example, 16x16 cells at (10, 20)
		// give (10, 20, 26, 36).
		area.setBounds(x, y, x + cellWidth, y + cellHeight);
	}

	/**
	 * Draw image at given position.
	 * @param graphics GDI context to apply effect to
	 * @param x left position to use
	 * @param y top position to use
	 */
	public final void renderAt(Painter graphics, int x, int y) {
		// The offsets become the painter's frameX and frameY.
		graphics.drawImage(image, x, y, offsetX, offsetY);
	}	
}
