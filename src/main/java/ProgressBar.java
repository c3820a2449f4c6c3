/*
 * Reads bar settings after the base actor data, then draws a bordered background and, when value
 * is positive, a filled part; advance moves value toward maxValue on each call.
 */
import java.io.DataInputStream;
import java.io.IOException;

// Actor drawn as a bar filled in proportion to value / maxValue.
public final class ProgressBar extends MovingActor {
    public int padding;
    public int spacing;
    public int maxValue;
    public int value;

  public ProgressBar(ContentView viewer, DataInputStream stream)
          throws IOException  {
    super(viewer, stream);
    padding = readValue(stream);
    spacing = readValue(stream);
    maxValue = stream.readByte();
    value = stream.readByte();
    readBody(stream);
  }

  public final void draw(Painter canvas) {
    fill(canvas, area, altColor);
    drawBorder(canvas);
    if (value > 0) {
      Rect t = Rect.copyOf(area);
      // filled width in 10-bit fixed point, at least 3 pixels
      int vs = (t.width() << 10) / maxValue;
      // For a width of 100 and maxValue 8, vs is 102400 / 8 = 12800; value 3 gives 38400 >> 10 =
      // 37 pixels.
      int vw = vs * value >> 10;
      if (vw < 3)
        vw = 3;
      t.right = t.left + vw;
      fill(canvas, t, spacing);
      outline(canvas, t, padding);
    }
  }

  public final boolean advance() {
    // At the cap, a positive rangeX wraps value back to 0; otherwise repeatDelay is set to 0.
    if (value >= maxValue) {
      if (rangeX > 0)
        value = 0;
      else
        repeatDelay = 0;
    } else {
      int newVal = value + rangeY;
      value = (newVal < maxValue) ? newVal : maxValue;
    }
    clearFlags(256);
    return true;
  }
}
