public interface Drawable {
    public int getCount();

    public void setPosition(int newPos);

    public int getCellX(int i);

    public int getCellY(int i);

    public boolean isVisible();

    public Point getOwner();

    public int getWidth();

    public int getHeight();

    public int getFrame(int i);

    public String getName(int i);
}
