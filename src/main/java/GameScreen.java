import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *  Custom canvas
 *  Delegates painting and input to CanvasRenderer
 */
public final class GameScreen extends Canvas implements Painter  
{
	/* Members */
	
	public CanvasRenderer engine;
	
	/* Member functions */
	
	/**
	 *	Constructor
	 *	@param 	cv 	 Content view to render
	 *	@param	mainDisplay	Display the canvas is shown on
	 */

	public GameScreen (ContentView cv, Display mainDisplay) 
	{
		super ();
		
		// The canvas passes itself as the Painter, so the renderer draws back through the methods
		// below.
		engine = new CanvasRenderer (cv, mainDisplay, this);
	}		
	
	/**
	 * This constructor leaves engine null; every callback below dereferences it, so it must be set
	 * before the canvas is used.
	 */
	public GameScreen () {}
	
	/**
	 *	(standard Canvas function)
	 *	Paints our canvas through the renderer
	 *
	 * @param graphics The Graphics we used to paint
	 */

	public final void paint(	Graphics graphics)
	{
		engine.drawBuffer (graphics);
	}/*end paint() */
	
	/**
	 * @see javax.microedition.lcdui.Canvas#showNotify()
	 */
	public final void showNotify()
	{	
		// The renderer's timer runs only while the canvas is visible; hideNotify stops it again.
		engine.startTimer();
	} /* end showNotify() */

	/**
	 * @see javax.microedition.lcdui.Canvas#hideNotify()
	 */
	public final void hideNotify()
	{
		engine.stopTimer();
	} /* end hideNotify() */
	
	
	/**
	 * To capture user input
	 */

	public final void keyPressed(int key) 
	{
		// The raw key code and its mapped game action are both handed over.
		engine.keyPressed (key, getGameAction (key));	
	}/* end keyPressed() */

	/**
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	public final void keyReleased(int key) 
	{
		// Which key was released is not passed on.
		engine.keyReleased();
	} /* end keyReleased() */
	
	
	/* Functions implementing Painter */
	
	/** @see Painter#clipTo(Rect) */	
	public final void clipTo (Rect rectangle)
	{
		engine.clipTo(rectangle);
	}/* end clipTo()*/	

	/** @see Painter#fillRect(Rect,int) */	
	public final void fillRect(	Rect rectangle, int color)
	{
		engine.fillIfVisible(rectangle, color);
	}/* end fillRect()*/
	
	/** @see Painter#drawString(Font, int, String, int, int) */ 
	public final void drawString(	Font font, int align, String text, int x, int y)
	{
		engine.drawText(font, align, text, x, y);
	} /* end drawString()*/	

	/** @see Painter#drawImage(TileSet, int, int, int, int) */
	public final void drawImage(		TileSet anim, int tile, int x, int y, int align)
	{		
		engine.drawSprite(anim, tile, x, y, align);
	}/* end drawImage()*/		

	/** @see Painter#invalidate(Rect) */
	public final void invalidate(	Rect rectangle)
	{
		engine.addRect(rectangle);
	}/* end invalidate()*/
	
	
	/** @see Painter#invalidateMove(Rect, Rect) */
	public final void invalidateMove(	Rect rectangle, Rect outS)
	{
		engine.addBoundsChange(rectangle, outS);
	}/* end invalidateMove()*/
	
	
	/** Stops the renderer's timer */
	public final void stopTimer ()
	{
		engine.stopTimer();
	}/* end stopTimer()*/
	

	
	/* Functions to get/set members */
	
	public final Rect getViewport () 
	{
		// Returns the renderer's own Rect, so changes to it affect the renderer.
		return engine.viewport;
	}/*end getViewport()*/
	
	public final void setListener(	Callback in_anim)
	{
		engine.animator = in_anim;
	}/* setListener() */
	
	
} /* end class GameScreen */
