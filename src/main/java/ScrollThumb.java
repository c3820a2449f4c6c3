/**
 * Scroll bar showing the visible part of a line source. 
 */
public final class ScrollThumb extends MovingActor{
	/** Line source whose position is displayed. */
	public Drawable		source;
	/** Color definitions loaded at construction time. */
	public int			endStyle, startStyle;

	/**
	 * Construct scroll bar.
	 */
	public ScrollThumb(ContentView host, byte[] colors, Rect area, Drawable source) {
		// Construct parent object
		super(host);
		this.area.setFrom(area); this.source = source;
		// Map style instructions
		this.color = mapIndex(colors[0]);
		this.altColor = mapIndex(colors[1]);
		this.startStyle = mapIndex(colors[2]);
		this.endStyle = mapIndex(colors[3]);
	}
	
	/** Paint the scroll bar track and thumb. */
	public final void draw(Painter graphics) {
		Rect clip = null; // clip for thumb
		int count; // layout elements in model
		int slop; // minimum thumb height (pixels)
		
		// Paint track
		fill(graphics, area, altColor); drawBorder(graphics);
		clip = Rect.copyOf(area);

		// Size the thumb from the ratio of the visible lines to the count
		count = source.getCount();
		slop = clip.height();
		// count must be nonzero. For example, a 100 px track with 20 lines, 5 above and 10 below,
		// gives top +25 and bottom -50.
		clip.top += (slop * source.linesAbove()) / count;
		clip.bottom -= (slop * source.linesBelow()) / count;
		// Thumb is at least 10 % of the track or 4 pixels
		slop /= 10;
		if(slop < 4) {
			slop = 4;
		}
		// Constrain the thumb to the track area
		if(clip.height() < slop) {
			clip.bottom = clip.top + slop;
			if(clip.bottom > area.bottom) {				
				// Shifts a stretched thumb back up so it ends at the track bottom.
				clip.offset(0, area.bottom - clip.bottom);			
			}
		}			
		fill(graphics, clip, endStyle);
		outline(graphics, clip, startStyle);
	}
}
