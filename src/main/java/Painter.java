import javax.microedition.lcdui.Font;

public interface Painter 
{
	void fillRect(Rect rect);

	void setColor(Rect rect, int color);

	void drawString(Font font, int anchorPoint, String text, int x, int y);

	void drawImage(TileSet data, int x, int y, int frameX, int frameY);

	void setClip(Rect region);

	void intersectClip(Rect region, Rect clip);

	Rect getClip();	
}
