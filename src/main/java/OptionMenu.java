import java.util.Vector;

/**
 *	Element that holds a list of child elements.
 *	Being a subclass of StringValue, it may also have a value.
 */
public final class OptionMenu extends StringValue
{	
	/* Members */
	
	public boolean fault;
	public Vector children;
	
	/* Element functions */
	
	/**	@see Element#getTagIndex() */

	public final int getTagIndex()
	{
		return 19;
	}/* getTagIndex()*/
	
	/** @see Element#getType	*/
	public final int getType()
	{
		// A value takes precedence over fault: type 8 with a value, else 10 for fault, else 9.
		if (value != null)
			return 8;
		else if (fault)
			return 10;
		else
			return 9;
	}/* getType()*/
	
	
	/* Member functions */
	
	public OptionMenu (ResourceSource res, String label)
	{ 		
		super (res, label);		
		// Starts with room for four children; the Vector grows as needed.
		children = new Vector(4);
	}/* constructor */
	
	public OptionMenu (ResourceSource res, boolean in_fault)
	{ 		
		super (res);		
		fault = in_fault;
		children = new Vector(4);
	}/* constructor */
	
	public final void addChild(Element in_child)
	{		
		children.addElement(in_child);
	}/* addChild */	

	/* Convenience adders for option values */
	
	public final void addIntOption(int option)
	{
		addChild (new IntegerElement(resources, option));
	}/* addIntOption */	
	
	public final void addBoolOption(boolean option)
	{
		addChild (new BooleanSetting(resources, option));
	}/* addBoolOption */	
	
	public final void addTextOption(String option)
	{
		addChild (new TextValue(resources, option));
	}/* addTextOption */	
	
	/**
	 *	This writes our XML format, including the children
	 */
	public final XmlWriter build () 
	{		
		String field_opt		= getStringAt(17);
		String empty_field_opt	= getStringAt(18);
		String popup_opt		= getStringAt(11);
		String staticText_opt	= getStringAt(10);
		
	    XmlWriter ret = new XmlWriter(resources);
	    
	    ret.writeElement(getStringAt(20));
	    
		// Each wrapper chosen here is closed below under the same condition, in reverse order, so
		// the nesting matches.
		if 	(value != null)
		{		
			ret.writeElement(field_opt);
			writeValue(ret);
		}
		else
			ret.writeElement(empty_field_opt);
		
		if (fault)
			ret.writeElement(popup_opt);
		else		
			ret.writeElement(staticText_opt);	
						
		// The size is read once, so children added during build are not written.
		for	(int i = 0, siz = children.size(); i < siz; ++i)
		{
			Element child = (Element) children.elementAt(i);
			
			// In fault mode children are written without their start and end names.
			if (!fault)
				child.writeStartName	(ret);
			child.writeAll			(ret);		
			if (!fault)
				child.writeEndName		(ret);
		}		

		if (fault)
			ret.writeClosingElement(popup_opt);		
		else		
			ret.writeClosingElement(staticText_opt);	

	    if (value != null)
			ret.writeClosingElement(field_opt);
		else
			ret.writeClosingElement(empty_field_opt);
		
	    return ret;
	}/* build()*/	

	
}/* Class OptionMenu */
