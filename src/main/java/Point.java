/**
 * A mutable pair of int coordinates; equals casts its argument to Point and compares both fields.
 */
public final class Point {
  public int x;
  public int y;

  public static final Point create() {
    return new Point();
  }

  public final boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    Point p2 = (Point) other;
    if (this.x == p2.x && this.y == p2.y) {
      return true;
    }
    return false;
  }
}
