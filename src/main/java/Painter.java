/*
 * Drawing surface used by actors: clipping, filling rectangles, drawing text and tile-set images,
 * and invalidating regions.
 */
import javax.microedition.lcdui.Font;

public interface Painter 
{
	void clipTo(Rect rect);

	void fillRect(Rect rect, int color);

	void drawString(Font font, int anchorPoint, String text, int x, int y);

	void drawImage(TileSet data, int x, int y, int frameX, int frameY);

	void invalidate(Rect region);

	void invalidateMove(Rect oldArea, Rect newArea);

	Rect getViewport();	
}
