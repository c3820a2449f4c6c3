import javax.microedition.lcdui.Displayable;

/**
 *	Interface class that is used to handle screens.
 */
public interface DisplayHandler
{
	/**
	 * Screen handlers implement both methods; attach receives the Displayable to show next.
	 */
	public void dispose ();

	/** Attach screen */
	
	public void attach(Displayable nextScreen);		
}/* class DisplayHandler */
