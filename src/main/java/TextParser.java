import java.io.IOException;

/**
 * Parses text input line by line
 */

public interface TextParser
{
	/**
	 * Gets info for one line of text into buffer.
	 * 
	 * @throws IOException if error
	 */

	public abstract int	read (char[] buffer) throws IOException;	
	
}/* class TextParser */
