/** 
 * A leaf element that writes its value followed by a child element.
 */
public final class ActionItem extends StringValue
{
	/* Members */

	public Element action;
	
	/* Element functions */
	
	/** @see Element#getTagIndex() */ 
	public final int getTagIndex()
	{		
		return 8;
	}/* getTagIndex() */		

	/**
	 *	This writes our data to out
	 */
	
	public final void writeAll (XmlWriter out) 
	{		
		// The value is written first, then the child element; action must be set, since it is
		// called without a check.
		writeValue(out);
		action.writeAll(out);
	}/* writeAll() */	
	
	/* Member functions */

	public ActionItem (ResourceSource res, String immortal, Element childAction)
	{
		super (res, immortal);				
		action = childAction;
	}/* constructor */
		
}/* class ActionItem */
