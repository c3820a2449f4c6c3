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
		
		engine = new CanvasRenderer (cv, mainDisplay, this);
	}		
	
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
		engine.scrollTo (key, getGameAction (key));	
	}/* end keyPressed() */

	/**
	 * @see javax.microedition.lcdui.Canvas#keyReleased(int)
	 */
	public final void keyReleased(int key) 
	{
		engine.refresh();
	} /* end keyReleased() */
	
	
	/* Functions implementing Painter */
	
	/** @see Painter#fillRect(Rect) */	
	public final void fillRect (Rect rectangle)
	{
		engine.expandDirty(rectangle);
	}/* end fillRect()*/	

	/** @see Painter#setColor(Rect,int) */	
	public final void setColor(	Rect rectangle, int color)
	{
		engine.fillIfVisible(rectangle, color);
	}/* end setColor()*/
	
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

	/** @see Painter#setClip(Rect) */
	public final void setClip(	Rect rectangle)
	{
		engine.addRect(rectangle);
	}/* end setClip()*/
	
	
	/** @see Painter#intersectClip(Rect, Rect) */
	public final void intersectClip(	Rect rectangle, Rect outS)
	{
		engine.addBoundsChange(rectangle, outS);
	}/* end intersectClip()*/
	
	
	/** @see Painter#refresh() */
	public final void refresh ()
	{
		engine.stopTimer();
	}/* end refresh()*/
	

	
	/* Functions to get/set members */
	
	public final Rect getClip () 
	{
		return engine.viewport;
	}/*end getClip()*/
	
	public final void setListener(	Callback in_anim)
	{
		engine.animator = in_anim;
	}/* setListener() */
	
	
} /* end class GameScreen */
