import java.io.IOException;

public final class HtmlTagProcessor implements IntReader
{
  public XmlParser reader;
  public ResourceSource owner;
  
  /**
   * While above zero, text, images and list items are skipped, but style changes still apply.
   */
  public int commentDepth;
  
  /**
   * Index of the last start tag; attribute events are read against it, and handleEndTag leaves it
   * unchanged.
   */
  public int tokenType;
  /**
   * -1 makes handleAttributeText ignore the next attribute value.
   */
  public int attributeType;
  
  public int baseSize;
  public int sizeOffset;
  public int baseColor;
  public int currentColor;
  public int savedColor;
  
  public int styleFlags;
  
  // Node currently being filled
  public TextNode currentNode;
  public TextNode resetNode; // Node that finished nodes are appended to
  public TextNode rootNode;  // The root node in this processor

  private static final int[] PALETTE = new int[]
    {
      0x000000,
      0xC0C0C0,
      0x808080,
      0xFFFFFF,

      0x800000,
      0xFF0000,
      0x800080,
      0xFF00FF,

      0x008000,
      0x00FF00,
      0x808000,
      0xFFFF00,

      0x000080,
      0x0000FF,
      0x008080,
      0x00FFFF
    };
  
  public final StringTable getTagSection()
  {
    return owner.getResource( 3 );
  }

  // Starts a new current node with the current size, style and color
  public final void resetNodes()
  {
    // The effective size goes in the top byte and the flags below it: size 3 with flags 0x4001
    // gives 0x03004001.
    currentNode = new TextNode( 1, ( ( baseSize + sizeOffset ) << 24 ) + styleFlags, currentColor );
  }
  
  // Commits the current node to the node tree
  public final void commitNode() 
  { 
    // An empty non-break node is retyped in place rather than attached, so style changes with no
    // text between them make no empty nodes; a list item keeps type 4.
    if ( !currentNode.hasContent() && !currentNode.isBreak() )
    {
      // Reuse the unused node with the current size, style and color
      currentNode.setFields( currentNode.isListItem() ? 4 : 1, ( ( baseSize + sizeOffset ) << 24 ) + styleFlags, currentColor );
      return;
    }

    // Write this node and start a new one
    currentNode.attachChild( resetNode ); resetNodes(); 
  }
  
  public final void addStyle( int flag )
  {
    styleFlags |= flag;

    commitNode();
  }
  
  public final void removeStyle( int flag )
  {
    styleFlags &= ( ~flag );

    commitNode();
  }

  public final void markBreak( int count )
  {
    // A break node holds its break count where a text node holds its style flags.
    currentNode.setFields( 0x02, ( ( baseSize + sizeOffset ) << 24 ) + count, currentColor );
  }

  /**
   * Consecutive breaks add their counts to one node instead of making a node each.
   */
  public final void addBreak( int count )
  {
    if ( currentNode.hasContent() )
    {
      // Commit the current node and mark the new one
      currentNode.attachChild( resetNode ); resetNodes();
  
      markBreak( count );
    }
    else if ( currentNode.isBreak() )
    {
      // Add the value to the existing break node
      currentNode.setStyle( currentNode.getValue() + count );
    }
    else
    {
      // Mark the empty node
      markBreak( count );
    }
  }
  
  public final boolean adjustSize( int increment )
  {
    int lastOffset;

    lastOffset = sizeOffset;
    
    // With baseSize 3, an offset of 4 gives size 7; another +1 is clamped back to 4 and returns
    // false, so callers skip the commit.
    sizeOffset += increment;

    // Do not allow HTML size to point to a size exceeding HTML Size 7, or below HTML Size 1.
    if ( baseSize + sizeOffset > 7 )
      sizeOffset = 7 - baseSize;
    else if ( baseSize + sizeOffset < 1 )
      sizeOffset = 1 - baseSize;

    // Return whether the size was actually modified
    if ( lastOffset != sizeOffset )
      return true;
    
    return false;
  }
  
  public final void startImage()
  {
    // An image node has zero style and color and does not carry the current size or flags.
    if ( !currentNode.hasContent() && !currentNode.isBreak() )
    {
      currentNode.setFields( 0x03, 0, 0 );
    }
    else
    {    
      // Write the curent node in its entirety
      currentNode.attachChild( resetNode );
  
      currentNode = new TextNode( 3, 0, 0 );
    }
  }

  // Handles the given tag name
  public final void handleTagName( String tagName )
  {
    // Stored in the field so that later attribute events know which tag they belong to.
    tokenType = getTagSection().indexOf( tagName );
    
    switch ( tokenType )
    {
    case 0:
      // Requested 'normal' color MUST be remembered for when the end tag is received
      savedColor = currentColor; currentColor = 0x800080;
      addStyle( 0x4000 ); 
      break;

    case 1:
      addStyle( 1 );
      break;
      
    case 2:
      if ( adjustSize( 1 ) )
        commitNode();
      break;
      
    case 3:
      break;
      
    case 4:
      addBreak( 1 );
      break;
      
    case 5:
      commentDepth++;
      break;
      
    case 6:
      addStyle( 16 );
      break;
      
    case 7:
      addStyle( 256 );
      break;
      
    case 8:
      // Reset to the base color and size
      currentColor = baseColor; sizeOffset = 0; 
      commitNode();    
      break;
      
    case 9:
      addStyle( 2 );
      break;
      
    case 10:
      if ( commentDepth == 0 ) startImage();
      break;
      
    case 11:
      addStyle( 32 );
      break;
      
    case 12:
      // Inside a comment the tag is ignored completely.
      if ( commentDepth != 0 ) break;
      
      if ( !currentNode.hasContent() && !currentNode.isBreak() )
      {
        currentNode.setFields( 4, ( ( baseSize + sizeOffset ) << 24 ) + styleFlags, currentColor );
      }
      else
      {     
        currentNode.attachChild( resetNode );

        // Start a new node with the current style
        currentNode = new TextNode( 4, ( ( baseSize + sizeOffset ) << 24 ) + styleFlags, currentColor );
      }
      
      break;
      
    case 13:
      // Clears the flags that attribute values 32 and 33 set, then adds a double break unless a
      // break is already pending.
      styleFlags &= ( ~0x3000 );
      
      if ( !currentNode.isBreak() ) addBreak( 2 );
      break;
      
    case 14:
      addStyle( 8 );
      break;
      
    case 15:
      addStyle( 128 );
      break;
      
    case 16:
      if ( adjustSize( -1 ) )
        commitNode();
      break;
      
    case 17:
      addStyle( 64 );
      break;
      
    case 22:
    case 23:
    case 24:
      // No break statement here: this falls through to the break shared with cases 20 and 21.
      if ( !currentNode.isBreak() )
        addBreak( 1 ); 
      
    case 20:
    case 21:
      break;
      
    case 25:
      addStyle( 4 );
      break;
      
    case 26:
    case 28:
    case 29:
      break;

    case 27:
      addStyle( 512 );
      break;
    }
  }
  
  /**
   * Only tags 3, 8, 10 and 13 take attributes; for any other tag attributeType keeps its old
   * value, which handleAttributeText never reads for that tag.
   */
  public final void handleAttributeValue( String attrName )
  {
    // Only some attributes of some tags are handled
    switch ( tokenType )
    {
    case 3:
    case 8:
      // Attribute 34 gives a size, 35 a color
      if ( ( attributeType = getTagSection().indexOf( attrName ) ) != 34 && attributeType != 35 )
        attributeType = -1;
      
      break;
      
    case 10:
      if ( ( attributeType = getTagSection().indexOf( attrName ) ) != 52 && attributeType != 53 )
        attributeType = -1;
      
      break;

    case 13:
      if ( ( attributeType = getTagSection().indexOf( attrName ) ) != 30 )
        attributeType = -1;
      
      break;
    }
  }
  
  // Converts a color value in HTML definition
  
  public final int parseColor( String colorName )
  {
    int idx;
    
    int len = colorName.length();

    // Short input, a '#' form that is not seven characters long, bad hex or an unknown name all
    // return 0, the same value as 0x000000.
    if ( len < 3 )
      return 0;
    
    // Read color via long HEX code
    if ( colorName.charAt(0) == '#' )
    {
      if ( len != 7 ) return 0;
      
      try
      { return Integer.valueOf( colorName.substring(1), 16 ); }
      catch ( NumberFormatException nfe )
      { return 0; }
    }
    
    // Read color via name; named colors are table entries 36 to 51
    if ( ( idx = getTagSection().indexOf( colorName ) ) < 36 || idx > 51 )
      return 0;
    
    return PALETTE[ idx - 36 ];    
  }
  
  public final void parseSize( String textValue, boolean absolute )
  {
    int size, len;
    
    if ( ( len = textValue.length() ) < 1 )
      return;
    
    // Read a positive or negative offset from the requested size
    if ( textValue.charAt( 0 ) == '+' || textValue.charAt( 0 ) == '-' )
    {
      try
      {
        // With base 3 and offset 0, "+2" asks adjustSize for +2 and gives size 5; amounts outside
        // 1 to 7 are ignored.
        if ( len <= 1 || ( size = Integer.valueOf( textValue.substring( 1 ) ) ) < 1 || size > 7 )
          return;
        
        // Adjust size based on the given offset, let 'adjustSize' determine the value to apply
        adjustSize( ( textValue.charAt(0) == '-' ) ? -size : size );
      }
      catch ( NumberFormatException nfe )
      { }      
    }
    else
    {
      // The font size is absolute; If the font size falls with 1-7 then it is applied, otherwise the request is denied.
      try 
      {
        // With base 3, "5" sets offset 2 when absolute is false; when absolute is true it replaces
        // baseSize and leaves sizeOffset unchanged.
        if ( ( size = Integer.valueOf( textValue.substring( 0 ) ) ) < 1 || size > 7 )
          return;

        // Determine whether the size of the base font should be modified; 'baseSize' will not include computed offsets.
        if ( absolute ) baseSize = size;
        else sizeOffset = size - baseSize;
      }
      catch ( NumberFormatException nfe )
      { }
    }
    
    return;
  }
  
  public final void handleAttributeText( String textValue )
  {
    // Ignore attributes that are not handled
    if ( attributeType < 0 ) return;
    
    switch( tokenType )
    {
    case 3:
      // Attribute 34 sets the base size, 35 the base color
      if ( attributeType == 34 )
      {
        parseSize( textValue, true );
      }
      else if ( attributeType == 35 )
      {
        // The color text is upper-cased so that parseColor can match names in the tag table.
        baseColor = parseColor( textValue.toUpperCase() ); currentColor = baseColor;
      }

      commitNode();
      break;
      
    case 8:
      if ( attributeType == 34 )
        parseSize( textValue, false );
      else if ( attributeType == 35 )
        currentColor = parseColor( textValue.toUpperCase() );
      
      // Write the current node and set the parameters for the requested font size
      commitNode();
      break;
      
    case 10:
      // Attribute 52 is stored under its name, 53 is added as text
      if ( attributeType == 52 )
      {
        // The key is the text of table entry 52, the same key processText uses for image cues.
        currentNode.setAttribute( getTagSection().entryAt( attributeType ).text, textValue );
      }
      
      else if ( attributeType == 53 )
        currentNode.appendText( textValue );
      break;
      
    case 13:
      // Get the number of this attribute and process accordingly
      switch ( getTagSection().indexOf( textValue.toUpperCase() ) )
      {
      case 33:
        styleFlags |= 0x1000;
        break;
        
      case 32:
        styleFlags |= 0x2000;
        break;
      }
      
      break;
    }
  }
  
  public final int handle( int key ) throws IOException
  {
    switch( key )
    {
    // Tag and attribute names are upper-cased before lookup, while attribute values and text keep
    // their case.
    case 9:
      handleAttributeValue( reader.tokenString().toUpperCase() );
      break;
    case 10:
      handleAttributeText( reader.tokenString() );
      break;

    case 6:
      handleTagName( reader.tokenString().toUpperCase() );
      break;
    case 0:
      handleEndTag( reader.tokenString().toUpperCase() );
      break;
    case 7:
      processText( reader.contentString() );
      break;
    }
    
    // Always returns 0, whatever the event.
    return 0;
  }

  public final void handleEndTag( String tag )
  {
    // This local shadows the field, so the field still names the last start tag.
    int tokenType;
            
    // Undo what the matching start tag applied
    switch ( tokenType = getTagSection().indexOf( tag ) )
    {
    case 0:
      currentColor = savedColor;
      removeStyle( 0x4000 );
      break;

    case 1:
      removeStyle( 1 );
      break;

    case 2:
      if ( adjustSize( -1 ) )
        commitNode();
      
      break;
      
    case 4:
    case 3:
      break;
      
    case 5:
      // The guard keeps a stray closing tag from pushing the depth below zero.
      if ( commentDepth > 0 )
        commentDepth--;
      
      break;
      
    case 10:
      break;
      
    case 6:
      removeStyle( 16 );
      break;
      
    case 7:
      removeStyle( 256 );
      break;
      
    case 8:
      // Falls through to the commit shared with 26, 28 and 29.
      currentColor = baseColor; sizeOffset = 0;
    case 29:
    case 26:
    case 28:
      commitNode();
      break;
      
    case 9:
      removeStyle( 2 );
      break;
      
    case 11:
      removeStyle( 32 );
      break;
      
    case 13:
      styleFlags &= ( ~0x3000 );
      // Falls through to case 12's break.
      addBreak( 2 );
    case 12:
      break;
      
    case 14:
      removeStyle( 8 );
      break;
      
    case 15:
      removeStyle( 128 );
      break;
      
    case 16:
      // Reverses the start tag's -1 step.
      if ( adjustSize( 1 ) )
        commitNode();

      break;
      
    case 17:
      removeStyle( 64 );
      break;
      
    case 20:
    case 22:
    case 23:
    case 24:
      if ( !currentNode.isBreak() ) addBreak( 1 );
      break;
      
    case 25:
      removeStyle( 4 );
      break;

    case 27:
      removeStyle( 512 );
      break;
    }
  }
  
  // Processes a run of plain text with possible image cues
  
  public final void processText( String nested )
  {
    StringBuffer readText;
    StringBuffer strTag;

    String tagStr;
    char next;

    boolean inTag;
    int i, l;
    
    if ( commentDepth != 0 ) return;
    
    // Start a new node unless the current one takes text
    if ( !currentNode.isText() && !currentNode.isListItem() )
    {
      currentNode.attachChild( resetNode ); resetNodes();
    }

    readText = new StringBuffer( l = nested.length() );
    inTag = false;
    strTag = null;
    
    for ( i = 0; i < l; i++ )
    {
      next = nested.charAt( i );
 
      // CR and LF are dropped everywhere, including inside cues.
      if ( next == '\r' || next == '\n' )
        continue;

      if ( inTag )
      {
        // Continue to concatenate characters to obtain the full tag
        strTag.append( next );
        
        // Determine whether an actual image tag has been received
        if ( next == ']' )
        {
          // Only cues starting with "[image", "[photo" or "[picture", in any case, become images;
          // a cue ends at its first ']'.
          if ( !( tagStr = strTag.toString().toLowerCase() ).startsWith( "[image" )
          && !tagStr.startsWith( "[photo" ) && !tagStr.startsWith( "[picture" ) )
          {
            // Not an image cue; keep it as plain text
            readText.append( strTag );

            inTag = false; 
            continue;
          }
          
          // Dump any previous text into the current node
          if ( readText.length() > 0 )
            currentNode.appendText( readText.toString() );
          
          // Start a new node to hold this image
          startImage();
            
          // The whole cue text, brackets included, becomes the image attribute.
          currentNode.setAttribute( getTagSection().entryAt( 52 ).text, strTag.toString() );            
          // The image is handed on at once, so the following text starts in a node with the
          // current style.
          currentNode.attachChild( resetNode ); resetNodes();
          
          // Start reading the next string of plain text
          readText.setLength( 0 );
          inTag = false;
          continue;
        }
      }
      else if ( next == '[' )
      {
        // A '[' inside a cue is only appended, so cues never nest.
        inTag = true;
        strTag = new StringBuffer( 128 );
        
        strTag.append( next );
      }
      
      if ( !inTag )
      {
        // Append the next character to the plain text
        readText.append( next );
      }
    }
    
    // Keep an unclosed cue as plain text
    if ( inTag )
      readText.append( strTag );

    // Add the last text segment to the current node
    if ( readText.length() > 0 )
      currentNode.appendText( readText.toString() );
    
    return;
  }  
  
  // Returns the resulting tree of segments
  
  public final TextNode finish()
  {
    // Dump the last segment of plain text
    String tail = reader.takeContent();
    
    // Process the remaining string
    if ( tail != null ) processText( tail );
    
    // A final node without content is not attached.
    if ( currentNode.hasContent() )
      currentNode.attachChild( resetNode );
    
    rootNode.expand();
    
    return rootNode;
  }
  
  // Begins the processing of the XML data
  
  public final void start( TextParser tp ) throws IOException
  {
    commentDepth = 0;

    // These defaults must be set before resetNodes reads them.
    baseSize = 3;
    sizeOffset = 0;
    styleFlags = 0;
    
    baseColor = 0;
    currentColor = 0;
    
    // Root of the resulting node tree
    rootNode = new TextNode( 0, 0, 0 );
    rootNode.flags = 2;
    
    // New nodes are appended to the root
    resetNode = rootNode;
    resetNodes();
    
    // Run the parser with this processor as the handler
    reader.parse( tp, this, true );
  }
  
  public HtmlTagProcessor( ResourceSource owner, XmlParser reader )
  {
    this.owner = owner;
    this.reader = reader;
  }
}
