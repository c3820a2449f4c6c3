/**
 * Line-based view that reports its line count, line text, frames and cursor, and moves a position
 * up or down.
 */
public interface Drawable {
    public int getCount();

    public void setDrawnLine(int newPos);

    public int moveUp(int i);

    public int moveDown(int i);

    public boolean isCursorLine();

    public Point getCursor();

    public int linesAbove();

    public int linesBelow();

    public int getFrame(int i);

    public String getLineText(int i);
}
