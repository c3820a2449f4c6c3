/**
 * Rectangle given by its four edges.
 */
public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	/** Allocate a new empty rectangle.
	 * @return new allocated rectangle
	 */
	public final static Rect create() {
		return new Rect();
		 
	}
	
	/** Allocate a new rectangle set to the value of the source.
	 * @param input source to set new rect to
	 * @return new allocated rectangle
	 */
	
	public final static Rect copyOf(Rect input) {
		return new Rect(input);
		 
	}
	
	/** Create an empty rectangle. */
	public Rect() {
	}
	
	/** Constructor to copy an existing rect.
	 * @param input source to set new rect to
	 */
	public Rect(Rect input) {
		setFrom(input);
	}

	/** Create a rectangle from its edges.
	 * @param left of rectangle
	 * @param top of rectangle
	 * @param right of rectangle
	 * @param bottom of rectangle
	 */
	public Rect(int left, int top, int right, int bottom) {
		setBounds(left, top, right, bottom);
	}
	
	/**
	 * Tests content equality.
	 * @return whether self and input have same top, left, right, and bottom
	 */
	public final boolean equals(Object candidate) {
		// A non-null candidate must be a Rect; any other type throws ClassCastException.
		final Rect source;
		boolean isSame;
		
		if(candidate == null) {
			isSame = false;
		} else {
			source = (Rect)candidate;
			if (left != source.left) {
				isSame = false;
			} else if (top != source.top) {
				isSame = false;
			} else if (right != source.right) {
				isSame = false;
			} else if (bottom != source.bottom) {
				isSame = false;	
			} else {
				isSame = true;					
			}
		}
		return isSame;
	}

	/** 
	 * Set bounds based on dimensions.
	 * @param left left edge of Rect
	 * @param top top edge of Rect
	 * @param right right edge of Rect
	 * @param bottom bottom edge of Rect
	 */
	public final void setBounds(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;

	}

	/** 
	 * Copy the bounds of the source.
	 * @param seed Rect to copy dimensions from 
	 */
	public final void setFrom(final Rect seed)
	{
		setBounds(seed.left, seed.top, seed.right, seed.bottom);
	}

	/** 
	 * Compute the width of rect
	 * @return width of Rect (not checked for overflow)
	 */
	public final int width() {
		return right - left;
	}

	/** 
	 * Compute the height of rect
	 * @return height of Rect (not checked for overflow)
	 */
	public final int height() {
		return bottom - top;
	}

	/** 
	 * Set bounds to include given bounds.
	 * @param input source rect to include
	 */
	public final void unionWith(final Rect input ) {
		// For example, (0,0,10,10) united with (5,5,20,8) gives (0,0,20,10).
		left = left < input.left ? left : input.left;
		top = top < input.top ? top : input.top;
		right = right > input.right ? right : input.right;
		bottom = bottom > input.bottom ? bottom : input.bottom;		
	}

	public final boolean isEmpty() {
		// Zero or negative width or height is empty, so (5,5,5,10) is empty.
		return right > left && bottom > top ? false : true;
	
	}

	
	/** 
	 * Set intersection of two rectangles. 
	 * Note that this may result in negative width/height values for NULL intersection.
	 * @param input rect to intersect with
	 */
	public final void intersectWith(final Rect input){
		// Disjoint inputs give inverted edges. For example, (0,0,10,10) with (20,0,30,10) gives
		// left 20, right 10, width -10.
		left = left > input.left ? left : input.left;
		top = top > input.top ? top : input.top;
		right = right < input.right ? right : input.right;
		bottom = bottom < input.bottom ? bottom : input.bottom;		
	}

	/** 
	 * Test if this rectangle intersects the source.
	 * @param input rect to intersect with
	 * @return whether areas share more than degenerate edges
	 */
	public final boolean intersects(Rect input){
		int left;
		int top;
		int right;
		int bottom;
		// Computed in locals so this rect is unchanged.
		left = this.left > input.left ? this.left : input.left;
		top = this.top > input.top ? this.top : input.top;
		right = this.right < input.right ? this.right : input.right;
		bottom = this.bottom < input.bottom ? this.bottom : input.bottom;		
		// Touching edges do not count: (0,0,10,10) and (10,0,20,10) give false.
		return right > left && bottom > top ? true : false;
	}
	
	/** 
	 * Shrink rect uniformly in x & y directions.
	 * Negative values expand it.
	 * @param deltaX to move front and back x faces inward
	 * @param deltaY to move front and back y faces inward
	 */
	public final void inset(int deltaX, int deltaY){
		// For example, inset(3,3) on (0,0,20,10) gives (3,3,17,7). An inset beyond half the size
		// inverts the rect.
		setBounds(left + deltaX, top + deltaY, right - deltaX, bottom - deltaY);
	}

	/** 
	 * Translate rect in x & y directions.
	 * Translate operator--can be negative.
	 * @param deltaX to move in x
	 * @param deltaY to move in y
	 */
	public final void offset(int deltaX, int deltaY){
		setBounds(left + deltaX, top + deltaY, right + deltaX, bottom + deltaY);
	}

	
	/** 
	 * Set self-rect to input rect and intersect with bounds.
	 * @param input rect to intersect with
	 * @param clip final rectangle to intersect with
	 * @return whether the resulting area is empty
	 */
	final public boolean setClipEmpty(final Rect input, final Rect clip)
	{
		// This rect receives the result. True means nothing is left to draw.
		setFrom(input);
		intersectWith(clip);
		return isEmpty();
	}
}
