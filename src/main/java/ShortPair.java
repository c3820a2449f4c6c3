/*
 * Reads two big-endian 16-bit values from the stream, first then second.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ShortPair {
  public short first;

  public short second;

  public ShortPair(DataInputStream dis)
          throws IOException {
    first = dis.readShort();
    second = dis.readShort();
  }
}
