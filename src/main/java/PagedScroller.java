import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base class for lists that show a window of cells with a cursor.
 * 
 * offset is the index of the first visible cell, cursor.y the
 * cursor position inside the visible window.
 */
public abstract class PagedScroller extends WrappedBlock implements Drawable 
{
	/* Members */
	
	public int length;	
	public int anchor;
	public int offset;
	
	public Point cursor;
	
	/* Element functions */

	/** @see Element#getCount() */
	
	public final int getCount()
	{
		return length;
	}/* getCount()*/


	/* Drawable class functions */
	
	/** @see Drawable#setDrawnLine(int) */
	
	public final void setDrawnLine(int value)
	{
		// anchor is an absolute line index, the visible row plus offset; isCursorLine compares it
		// with cursor.y + offset.
		anchor = offset + value;
	}/* setDrawnLine()*/	

	
	/**
	 * Returns 0 for an empty list, -1 when only the cursor moved, and 1 when the window scrolled
	 * or wrapped.
	 */
	public int moveUp (int visible)
	{
		int ret;
		
		if (length == 0)
			ret = 0;
		else
		{
			if (cursor.y > 0) // We're not up edge
			{
				cursor.y--;	
				ret = -1;				
			}/* move cursor up */
			else if (offset > 0)
			{
				offset--;
				ret = 1;				
			}/* Or scroll up and decrease index */
			else // We're at top, wrap to the last page
			{
				offset = length - visible;			
				// Adjust if list is shorter than a page
				if (offset < 0)	
					offset = 0;

				cursor.y = visible - 1;
				ret = 1;								
			}/* wrapped */		
		}/* list ok. */
		
		return ret;
	}/* moveUp()*/	
	
	/* @see Drawable#moveDown()	 */

	public int moveDown (int visible)
	{
		// Down loops back to 0 at list end
		
		int ret;
		
		if (length == 0)
			ret = 0;
		else if (cursor.y + 1 < visible)
		{
			cursor.y++;
			ret = -1;			
		}else if (offset + visible < length)
		{						
			offset++;
			ret = 1;			
		}/* down scrolling without overflowing */	
		else // wrap to top
		{
			cursor.y = offset = 0;
			ret = 1;						
		}
		return ret;
	}/* moveDown() */						
	
	
	/**
	 * @see Drawable#isCursorLine()
	 */
	
	public final boolean isCursorLine()
	{			
		return (anchor == cursor.y + offset) ? true : false;
	}/* isCursorLine() */

	/**
	 * @see Drawable#linesAbove()
	 */
	
	public final int linesAbove()
	{		
		return offset;
	}/* linesAbove() */
	
	/**
	 * @see Drawable#linesBelow()
	 */
	
	public final int linesBelow()
	{
		// Negative when the list is shorter than the window: length 3, visibleLines 5 and offset 0
		// give -2.
		return length - visibleLines - offset;		
	}/* linesBelow() */

	/**
	 * @see Drawable#getCursor()
	 * */
	public final Point getCursor()
	{
		return cursor;
	}/* getCursor() */
	
	/* @see Drawable#getFrame()	 */

	public int getFrame (int i)
	{
		return -1;
	}/* getFrame() */
	
	/* Member functions */
	
	// Constructs members from dataIn
	
	public PagedScroller (	ContentView 	cv, 
						DataInputStream dataIn) 
						throws IOException
	{
		super(cv, dataIn);

		setLineSource (this);

		cursor = Point.create();
		
	}/* constructor */
	

	/**
	 * Both values are stored without bounds checks.
	 */
	public final void setOffset	(int in_cell, int y)
	{
		offset = in_cell;
		cursor.y = y;
	}/* setOffset() */
	
}/* clas PagedScroller */
