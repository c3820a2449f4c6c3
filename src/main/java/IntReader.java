import java.io.IOException;

/**
 * Called once per parser event; HtmlTagProcessor ignores ids it does not handle and always returns
 * 0.
 */
public interface IntReader
{
  // Handles the parser event identified by 'id'.
  int handle( int id ) throws IOException;
}
