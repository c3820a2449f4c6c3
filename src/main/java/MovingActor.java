import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

/**
 *	Animated rectangular item that is drawn through a Painter.
 */
public class MovingActor extends LinkedNode
{
	/* Members */

	/** Ticks between animation steps (0 = not animated) */


	public int repeatDelay;
	
	public int itemId;
	
	public int color;
	
	public int altColor;

	public Rect prevBounds;
		
	/* Actual position */
	
	public Rect area;

	/** Target positions */

	public Rect target;
			
	/** Horizontal step per move/scroll. */

	public int rangeY;

	/** Vertical step per move/scroll. */

	public int rangeX;
	
	/** Counters to keep track of input repeat */

	public int counter, period, // Repeat every period ticks
	
	/** Gap added to a stride when scrolling */

	extent,
	
	/** Where are we in scrolling? */

	phase;

	
	/** Different use on different subclasses */

	public int flags;

	/** Buffer time */

	public int accumulator;

	public Rect bounds;	

	/** Height and width of a cell: a line, a tile or the text drawn */

	public int cellHeight, cellWidth;

	public ContentView host;
	
	/* Member functions */
	
	/** Creates an item with default colors */
	
	public MovingActor(ContentView in_host)
	{
		host = in_host;
		
		setColors(0, 0xffffff, 0);
		
		area = Rect.create();
		
		resetRegions();
	}
	
	public MovingActor (ContentView host, DataInputStream dataIn)
					throws IOException
	{	
		this.host = host;
		
		// Java evaluates arguments left to right, so the stream holds the id byte, the color
		// index, the altColor index, then the bounds index.
		setColors(dataIn.readByte(), readValue(dataIn), readValue(dataIn));
		area = host.boundsAt(dataIn.readByte());		
		resetRegions();
	}	
		
	public final int readValue(DataInputStream dataIn) throws IOException
	{	
		// readByte is signed, so indexes above 127 arrive negative: the byte 0xC8 is mapped as
		// -56.
		return mapIndex(dataIn.readByte());
	}/* readValue() */
	
			
	public final int mapIndex(int i) 
	{
		return host.colorAt(i);
	}/* mapIndex() */		
	
	public final void	setColors(	int id,
									int in_color, int in_altColor)
	{		
		this.itemId = id;
		color = in_color;
		altColor = in_altColor;
	}/* setColors() */
	
	public final  String nameOf(int i) 
	{
		return host.labelAt(i);
	}/* nameOf() */	

	
	
	/** Private member setup */
	
	private final void resetRegions() 
	{
		bounds = Rect.create();
		prevBounds = Rect.create();
		target = Rect.create();
	}/* resetRegions() */	

	/* Timer management */
	
	/**
	*	Adds the item to the host's list, ordered by its layer
	*/
	public final void    addToView(int layer)
	{
		priority = layer;		
		host.itemList.insertSorted (this);		
	}/* addToView()*/	
	
	/* Flag management */	
	
	public final void	addFlags(		int bits)
	{
		flags |= bits;
	}/*addFlags()*/
	
	public final void	clearFlags(		int bits)
	{
		flags &= ~bits;
	}/*clearFlags()*/
	
	public final boolean	hasFlags(		int bits)
	{
		// hasFlags needs every bit set and lacksFlags needs none; with flags 4, both hasFlags(5)
		// and lacksFlags(5) are false.
		return ((flags & bits) == bits) ? true : false;
	}/*hasFlags()*/
	
	public final boolean	lacksFlags(		int bits)
	{
		return ((flags & bits) == 0) ? true : false;
	}/*lacksFlags()*/
	
	
	/* Efficiency-oriented output */
	
	/**
	 * Fills the part of newBounds that lies inside bounds with the given color.
	 */	
	public final void fill	(
								Painter p, 
								Rect newBounds, 
								int color)
	{
		// prevBounds is overwritten with newBounds clipped to bounds, and drawing happens only if
		// that is non-empty.
		if (!prevBounds.setClipEmpty(newBounds, bounds))
		{						
			p.clipTo (prevBounds);			
			p.fillRect (prevBounds, color);
		}/* if anything is left after clipping */
		
	}/* fill() */
	
			
	/**
	 *	Paints a rectangle outline with the given color. 
	 */
	
	public final void	outline(	Painter p, 
									Rect outer, 
									int color)
	{				
		// Flag 1 suppresses the outline; advance toggles it when flag 128 is set.
		if	(lacksFlags	(1))
		{			
			// Edges do not overlap: for outer (0,0,10,5) they are (0,0,10,1), (9,1,10,5),
			// (0,1,1,5) and (1,4,9,5).
			Rect sub = new Rect (outer.left, outer.top, outer.right, outer.top + 1);
			/* Upper edge */ 
			fill (p, sub, color);
			/* Right edge */
			sub.setBounds (outer.right - 1, sub.bottom, sub.right, outer.bottom);
			fill (p, sub, color);
			/* Left edge */				
			sub.setBounds (outer.left, sub.top, outer.left + 1, sub.bottom);			
			fill (p, sub, color);
			/* Bottom edge */				
			sub.setBounds (sub.left + 1, outer.bottom - 1, outer.right - 1, sub.bottom);
			fill (p, sub, color);				
		}/* outline enabled */
	}/* outline()	*/

	/* Color depending on flag 2 */
	
	public final int getColor ()
	{
		return hasFlags(2) ? altColor : color;
	} /* getColor() */
		
	
	/**
	 * Outline the area with the current color
	 * @param p
	 */
	
	public final void drawBorder(Painter p)
	{
		outline (p, area, getColor ());
	}/* drawBorder()*/
	
	public void renderAt  (Painter p, int x, int y)
	{
		fill(p, area, getColor());						
	}/* renderAt() */
	
		
	/* (default/overridable) */
	
	public void draw(Painter p)
	{
		// Flag 8 tiles the area with cells from its top-left corner; cellWidth and cellHeight must
		// be positive, or the loops never advance.
		Rect targetRect = Rect.copyOf(area);

		if (hasFlags	(8))
		{
			int maxX = targetRect.right, maxY = targetRect.bottom;
			Rect subR = Rect.create();
		
			for (subR.top = area.top; 
					subR.top < bounds.bottom 
						&& subR.top < maxY; 
							subR.top = subR.bottom)
			{
				subR.bottom = subR.top + cellHeight;
				// The last row or column is cut at the area edge: height 25 with cellHeight 10
				// gives rows of 10, 10 and 5.
				if (subR.bottom > maxY)
					subR.bottom = maxY;
		
				for (subR.left = area.left; 
						subR.left < bounds.right 
							&& subR.left < maxX; 
								subR.left = subR.right)
				{
					subR.right = subR.left + cellWidth;
					if (subR.right > maxX)
						subR.right = maxX;
						
					if (!targetRect.setClipEmpty(subR, bounds))
					{
						p.clipTo (targetRect);
						renderAt (p, subR.left, subR.top);					
					}/* clipped */
					
				}/* x */			
			}/* y */
		}/* tiled */
		else
		{
			int bmpPos = phase;
			int temp1 = extent;		

			p.clipTo (bounds);			

			if (hasFlags(32))
			{		
				int lowScrX, highScrX;
				
				if (bmpPos > cellHeight) // Too big to be in upper or lower part
				{
					if (	(highScrX =	(targetRect.top + cellHeight + 
										temp1 - bmpPos))	
							< targetRect.bottom)
						renderAt (p, targetRect.left, highScrX);				
				}else
				{
					// When phase is at most cellHeight: with top 0, cellHeight 20, extent 5 and
					// phase 8, copies start at -8 and 17, and 25 > 17 draws the second.
					lowScrX  = targetRect.top + cellHeight - bmpPos + temp1;
					targetRect.offset(0, -bmpPos);

					renderAt (p, targetRect.left, targetRect.top);
					
					if ( (area.top + cellHeight + temp1) > lowScrX )
						renderAt (p, targetRect.left, lowScrX);
				}								
			}else /* horizontal */			
			{
				int lowScrX, highScrX;
				
				if	(bmpPos > cellWidth) 
				{
					/*  Too wide to be fully on left or right side */
					if (	(highScrX = targetRect.left + cellWidth + temp1 - bmpPos) 
							< targetRect.right	)
					{
						renderAt(p, highScrX, targetRect.top);								
					}
				}else 	
				{					
					lowScrX  = targetRect.left + cellWidth - bmpPos + temp1;
					targetRect.offset(-bmpPos, 0);

					renderAt (p, targetRect.left, targetRect.top);
					if ((area.left + cellWidth + temp1)
						> lowScrX)
						renderAt (p, lowScrX, targetRect.top);				
				}/* case too wide to be on one side only */
			}/* horizontal case */
		}/* scrolling */		
	}/* draw() */
	
	/** Redraws the part of area inside inS */
	
	public final void paint(Painter p, Rect inS)
	{
		// Flags 1 and 4 each hide the item; bounds becomes the part of area inside inS, which draw
		// relies on.
		if	(lacksFlags(5)
				&& area.intersects(inS) 
			)			
		{
			bounds.setFrom(area);
			bounds.intersectWith(inS);			
			draw	(p);		
		}/* if (lacksFlags(5) && area.intersects(inS)) */
	}/* paint() */

	
	/* Member functions */
	
	public final void readBody(DataInputStream dataIn) throws IOException
	{
		repeatDelay = dataIn.readUnsignedByte();
		extent = dataIn.readByte();
		
		target = host.boundsAt(dataIn.readByte());

		rangeY = dataIn.readByte();
		rangeX = dataIn.readByte();

		// 104 clears flags 8, 32 and 64, so tiling and scrolling modes come only from this byte;
		// other bits are kept.
		clearFlags(104);
		addFlags(dataIn.readUnsignedByte());
				
		// For scrolling, extent is recomputed from area and cell size, replacing the byte read
		// above: height 60 with cellHeight 20 gives 40.
		if (hasFlags(32))
			extent = area.height() - cellHeight;
		else if (hasFlags(64))
			extent = area.width() - cellWidth;
		
	}/* readBody()*/	

	
	/* Periodic operations */
	
	/** Skip to next frame.
	 *	@return True if updates occurred
	 */

	public boolean advance ()
	{
		boolean changed = false;
		
		// blinking

		if (hasFlags(128))
		{
			flags ^= 1;
			changed = true;
		}
		
		if ( (flags & 0x60) != 0)
		{
			int maxX;
			int bmpPos = phase;
			
			if	(hasFlags(32))
			{
				bmpPos -= rangeX;
				maxX = cellHeight;
			}
			else
			{	
				bmpPos -= rangeY;
				maxX = cellWidth;
			}

			// Keeps phase in [0, cell + extent): cell 20, extent 5, phase 1 and step 3 give 23;
			// overshooting the stride resets to 0.
			if (bmpPos < 0)
				bmpPos += (maxX + extent);
			else if (bmpPos >= maxX + extent)
				bmpPos = 0;
				
			phase = bmpPos;			
			changed = true;
		}
		// Clearing 256 here makes the loop in finishAnimation end after one step unless an
		// override sets it again.
		clearFlags(256);
		return changed;		
	}/* advance() */

	/** Advances as many frames as time allows */		
	
	public final boolean	advanceBy(int time)
	{
		// A zero repeatDelay means not animated. Leftover time carries over: delay 50, accumulator
		// 30 and time 80 give two steps if each changes something, with 10 kept.
		int y = repeatDelay;
		
		if (y != 0)
		{
			accumulator += time;
			
			while (accumulator >= y)
			{
				accumulator -= y;
				
				if (!advance ())
					return false;
				
				if (repeatDelay == 0)
					break;
			}/* while time >= repeatDelay */				
			
			return true;
		}/* (repeatDelay != 0) */
		
		return false;		
	}/* advanceBy(int) */	

	/*
	*	User input (overridable)
	*/

	/** @return whether we changed something */

	public int select()
	{
		return 0;
	}/* select*/			
	
	/** @return whether we changed something */

	public int back() 
	{
		return 0;
	}/* back() */	
	
	/**
	 * Moves by at most one step without passing the target edge: top 30, target top 25 and rangeX
	 * 8 move up by 5. Other codes move nothing.
	 */
	public int moveDirection(int coor)	
	{	
		int diff = 0;
		Rect oldArea = Rect.copyOf(area);

		switch	(coor)
		{
		case 1: // up
			diff = -Math.min	(rangeX, area.top - target.top);
			area.offset (0, diff);
			break;
		case 6: // down
			diff = Math.min		(rangeX, target.bottom - area.bottom);
			area.offset (0, diff);
			break;
		case 5: // right
			diff = Math.min		(rangeY, target.right - area.right);
			area.offset (diff, 0);
			break;
		case 2: // left
			diff = -Math.min	(rangeY, area.left - target.left);
			area.offset (diff, 0);
			break;
		}/* case i == direction */		

		return !oldArea.equals(area) ? 1 : 0;
	}/* moveDirection()*/

	/**
	 * 	Maps a key code to an action.
	 *	@return whether we changed something
	 */

	public int handleKey(int key, int event) 
	{
		int ret					  = 0;
		
		if (		key == -6
				||	key == -5
				||  key == '5'
				||  key == Canvas.KEY_STAR)
			ret				  = select();
		else if (	key == -7
				||	key == Canvas.KEY_POUND	)	// Pound key
			ret = back();
		else if (	key == -1 // Up
				||	key == Canvas.KEY_NUM2)	// Alt.
			ret				  = moveDirection	(1);
		else if (	key == -3 // Left			 
				||	key == Canvas.KEY_NUM4	)	// Alt.
			ret				  = moveDirection	(2);
		else if (	key == -4 // Right			
				||	key == Canvas.KEY_NUM6	)	// Alt.
			ret				  = moveDirection	(5);
		else if (	key == -2 // Down 
				||	key == Canvas.KEY_NUM8	)	// Alt.
			ret				  = moveDirection	(6);
				
		return ret;
	}/* handleKey() */	

	/** 
	*	Handles a repeated input event; acts once every period ticks.
	*	A negative param resets the counter.
	*/	
	
	public final int	repeatKey(	int key, int targetId, int param)
		{
			int ret = 0;
			
			 // A negative param only resets the counter. With period 0 the action fires once and
			 // counter stays 1, blocking repeats until a reset.
			 if (param < 0) 
				counter = 0;
				
			else if 	(
						(period == 0
							&& counter == 0)			
					|| (counter < period)				// Counting
				)
			{					
				counter = period != 0  
								? counter + param
								: 1;

				// The remainder is kept: with period 3 and param 1, every third call acts.
				if (counter >= period)
				{	
					counter -= period;
							 
					if (targetId == 8)
						ret = select();						
					else if (targetId == 1
								|| targetId == 6
								|| targetId == 2
								|| targetId == 5)
						ret = moveDirection(targetId);
					else 
						ret = handleKey(key, targetId);
				}/* counter >= period */
				
			}/* counting */
				
			return ret;							
		}/* repeatKey(int, int, int) */
	
	/** CanvasRenderer handler */	
	
	public final void	commit ()
	{
		host.scheduleRepaint(host.area);
	}/* commit() */	

	/* Auto transitions */
	
	
	/** Runs the animation while it keeps changing.
	 *	Returns true if it ran and commitred was false.
	 */

	public boolean	finishAnimation(boolean commitred)
	{
		boolean ret = false;
		
		int x = repeatDelay;
		
		if (x != 0) // If not dead
		{
			addFlags(256);
			
			do
			{
				if (!advance ())
					break;
			}while (	((repeatDelay != 0) 
						&& !lacksFlags(256)	));			
			
			clearFlags(256);
			
			if (commitred)
			{
				commit ();
			}
			else
			{
				ret = true;
			}
		}/* whether animation was running */
		return ret;
	}/* finishAnimation() */

	public int lineChanged (MovingActor in_actr)
	{
		return 0;		
	}/* lineChanged() */														
	

	
}/* class MovingActor */
