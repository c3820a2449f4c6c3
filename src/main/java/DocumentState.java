import java.util.Date;
import java.util.Vector;

public class DocumentState
{
  public ResourceSource owner;
  public String url;
  public OptionMenu current;
  public OptionMenu pending;
  public int depth;
  public boolean ready;
  
  // Returns string table 2 of the owner
  public final StringTable getRoot()
  {
    StringTable root = owner.getResource( 2 );
    
    return root;
  }
  
  /**
   * Index into string table 2; entries 0 and 1 name the status and description fields.
   */
  public final String getStringAt( int subfolderIdx )
  { 
    StringEntry sp = getRoot().entryAt( subfolderIdx );
    
    return sp.text;
  }
  
  public DocumentState( ResourceSource owner, int depth )
  {
    this.owner = owner;
    this.depth = depth;
  }
  
  // Gets the child of 'parent' with the given name, matching exactly first and then ignoring case
  public final ActionItem findEntry( ValueGroup parent, String field )
  {
    ActionItem ai;
    
    int i, size;
    
    // An exact match anywhere wins over an earlier case-insensitive one, and within each pass the
    // first match wins; field must be non-null.
    Vector entries = parent.children;

    // Search for the exact name
    for ( i = 0, size = entries.size(); i < size; i++ )
    {
      ai = ( ActionItem ) entries.elementAt( i );
      
      if ( ai.value.compareTo( field ) == 0 ) return ai;
    }
    
    field = field.toLowerCase();
    
    // Search for the name in lower case
    for ( i = 0; i < size; i++ )
    {
      ai = ( ActionItem ) entries.elementAt( i );
      
      if ( ai.value.toLowerCase().compareTo( field ) == 0 ) return ai;
    }    
    
    return null;
  }
  
  // Gets an entry of the given element type, or null if none is found
  public final ActionItem findEntryOfType( ValueGroup parent, String field, int type )
  {
    ActionItem result;
    
    // Null when the name is missing, the entry has no action, or the action's type differs.
    if ( ( result = findEntry( parent, field ) ) != null )
      if ( result.action != null )
        if ( result.action.getType() == type )
          return result;
    
    return null;
  }
  
  // Gets the String value of the given field
  public final String getStringValue( ValueGroup parent, String field )
  {
    ActionItem result;
    
    if ( ( result = findEntryOfType( parent, field, 2 ) ) != null )
    {
      return ( ( TextValue )result.action ).value;
    }
    
    return null;
  }
  
  // Gets the integer value of the given field
  public final int getIntValue( ValueGroup parent, String field )
  {
    ActionItem result;
    
    // A missing or mistyped field reads as 0, the same as a stored 0.
    if ( ( result = findEntryOfType( parent, field, 0 ) ) != null )
    {
      return ( ( IntegerElement )result.action ).value;
    }
    
    return 0;
  }
  
  // Gets the Date value of the given field
  public final Date getDateValue( ValueGroup parent, String field )
  {
    ActionItem result;
    
    if ( ( result = findEntryOfType( parent, field, 4 ) ) != null )
    {
      return ( ( DateValue )result.action ).value;
    }
    
    // A missing field yields the current time, not null.
    return new Date();
  }
  
  // Replaces the current document with one holding the given status and description
  public final void setStatus( int stat, String desc )
  {   
    OptionMenu response;
    ValueGroup vg;
    
    response = new OptionMenu( owner, true );
    vg = new ValueGroup( owner );
    
    response.addChild( vg );
    
    // These names are the ones getFaultCode and getFaultString read back.
    vg.addInt( getStringAt( 0 ), stat );
    vg.addString( getStringAt( 1 ), desc != null ? desc : "No details available." );
    
    this.current = response;
  }

  public void setCurrent( OptionMenu node )
  {
    this.current = node;
  }
      
  // -1 without a document, 0 if it is a fault, 1 otherwise
  public final int getLevel()
  {
    int level = -1;
    
    if ( current != null )
    {
      level++;
      
      if ( !current.fault )
        level++;
    }
    
    return level;
  }
  
  public final ValueGroup getFirstBlock()
  {
    // Requires a current document with at least one child.
    return ( ValueGroup )current.children.elementAt( 0 );
  }
  
  public final int getFaultCode()
  {
    return getIntValue( getFirstBlock(), getStringAt( 0 ) );
  }
  
  public final String getFaultString()
  {
    return getStringValue( getFirstBlock(), getStringAt( 1 ) );
  }
  
  /**
   * The node name comes from table entries starting at 13, so 13 + depth must stay inside table 2.
   */
  public OptionMenu createRequest( String appKey, String userName, String password )
  {
    OptionMenu node;
    
    // The node is named by the string table entry for this depth
    node = new OptionMenu( owner, getStringAt( 13 + depth ) );
    
    node.addTextOption( appKey );
    node.addTextOption( userName );
    node.addTextOption( password );
    
    return node;
  }
  
  public String getText( int number, int depth )
  {
    return null;
  }
}
