/**
 * Bullet of a line: draws the frame that its source gives for the line being
 * drawn (cursor arrows, tick, tree frames), nothing for -1.
 */
public final class LayoutItem extends ImageBox {
	/** Lines the bullet belongs to. */
	public Drawable source;

	public LayoutItem(ContentView owner, int id, Rect area, TileSet data, Drawable source) {
		super(owner);
		itemId = id;
		this.area.setFrom(area);
		image = data;
		this.source = source;
	}

	public final void draw(Painter graphics) {
		// The frame becomes the horizontal cell offset. A negative frame skips the drawing for
		// this line.
		if ((offsetX = source.getFrame(itemId)) >= 0) {
			super.draw(graphics);
		}
	}
}
