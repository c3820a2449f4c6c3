import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base class for lists that show a window of cells with a cursor.
 * 
 * cell is the index of the first visible cell, cursor.originY the
 * cursor position inside the visible window.
 */
public abstract class PagedScroller extends WrappedBlock implements Drawable 
{
	/* Members */
	
	public int length;	
	public int immortal;
	public int cell;
	
	public Point cursor;
	
	/* Element functions */

	/** @see Element#getCount() */
	
	public final int getCount()
	{
		return length;
	}/* getCount()*/


	/* Drawable class functions */
	
	/** @see Drawable#setPosition(int) */
	
	public final void setPosition(int value)
	{
		immortal = cell + value;
	}/* setPosition()*/	

	
	public int getCellX (int visible)
	{
		int ret;
		
		if (length == 0)
			ret = 0;
		else
		{
			if (cursor.originY > 0) // We're not up edge
			{
				cursor.originY--;	
				ret = -1;				
			}/* move cursor up */
			else if (cell > 0)
			{
				cell--;
				ret = 1;				
			}/* Or scroll up and decrease index */
			else // We're at top, wrap to the last page
			{
				cell = length - visible;			
				// Adjust if list is shorter than a page
				if (cell < 0)	
					cell = 0;

				cursor.originY = visible - 1;
				ret = 1;								
			}/* wrapped */		
		}/* list ok. */
		
		return ret;
	}/* getCellX()*/	
	
	/* @see Drawable#getCellY()	 */

	public int getCellY (int visible)
	{
		// Down loops back to 0 at list end
		
		int ret;
		
		if (length == 0)
			ret = 0;
		else if (cursor.originY + 1 < visible)
		{
			cursor.originY++;
			ret = -1;			
		}else if (cell + visible < length)
		{						
			cell++;
			ret = 1;			
		}/* down scrolling without overflowing */	
		else // wrap to top
		{
			cursor.originY = cell = 0;
			ret = 1;						
		}
		return ret;
	}/* getCellY() */						
	
	
	/**
	 * @see Drawable#isVisible()
	 */
	
	public final boolean isVisible()
	{			
		return (immortal == cursor.originY + cell) ? true : false;
	}/* isVisible() */

	/**
	 * @see Drawable#getWidth()
	 */
	
	public final int getWidth()
	{		
		return cell;
	}/* getWidth() */
	
	/**
	 * @see Drawable#getHeight()
	 */
	
	public final int getHeight()
	{
		return length - visibleCount - cell;		
	}/* getHeight() */

	/**
	 * @see Drawable#getOwner()
	 * */
	public final Point getOwner()
	{
		return cursor;
	}/* getOwner() */
	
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

		setDrawable (this);

		cursor = Point.create();
		
	}/* constructor */
	

	public final void setOffset	(int in_cell, int y)
	{
		cell = in_cell;
		cursor.originY = y;
	}/* setOffset() */
	
}/* clas PagedScroller */
