public final class Base64Decoder extends Element
{
  // Mapping table from 6-bit nibbles to Base64 characters.
  private static final byte[] alphabet = 
  {
      (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E',
      (byte)'F', (byte)'G', (byte)'H', (byte)'I', (byte)'J',
      (byte)'K', (byte)'L', (byte)'M', (byte)'N', (byte)'O',
      (byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T',
      (byte)'U', (byte)'V', (byte)'W', (byte)'X', (byte)'Y',
      (byte)'Z', (byte)'a', (byte)'b', (byte)'c', (byte)'d',
      (byte)'e', (byte)'f', (byte)'g', (byte)'h', (byte)'i', 
      (byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n',
      (byte)'o', (byte)'p', (byte)'q', (byte)'r', (byte)'s',
      (byte)'t', (byte)'u', (byte)'v', (byte)'w', (byte)'x',
      (byte)'y', (byte)'z', (byte)'0', (byte)'1', (byte)'2',
      (byte)'3', (byte)'4', (byte)'5', (byte)'6', (byte)'7',
      (byte)'8', (byte)'9', (byte)'+', (byte)'/'
  };
  
  // Reverse table for alphabet bytes to their integer value
  private byte[] decodeTable;
  
  // Contains the encoded string data for this element
  public String stored;
  
  // Gets the type for this Base64Decoder.
  public final int getType() { return 5; }  
  
  public final int getTagIndex() { return 7; }
  
  /**
   * Builds the reverse lookup for alphabet; it is per instance, and both constructors call it
   * before any decoding can run.
   */
  private final void buildDecodeTable()
  {
    decodeTable = new byte[ 256 ];

    // Every byte outside the alphabet, '=' included, maps to -1.
    for ( int i = 0; i < 256; i++ )
      decodeTable[i] = ( byte ) -1;

    for ( int i = 0; i < 64; i++ )
      decodeTable[ alphabet[i] ] = ( byte )i;
  }
  
  // Decodes the next four characters into 'binStr' starting at 'offset'.
  // Returns the offset after the last byte written.
  private final int decodeQuad( byte b0, byte b1, byte b2, byte b3, byte[] binStr, int offset )
  {
    byte oct0, oct1, oct2, oct3;
    int l;
  
    // For "TWFu" the values are 19, 22, 5 and 46, which the steps below turn into the bytes 77, 97
    // and 110.
    oct0 = decodeTable[ b0 ];
    oct1 = decodeTable[ b1 ];
    oct2 = oct3 = 0;
    
    // Count the characters that carry data; '=' or 0 ends the group
    if ( b2 == '=' || b2 == 0 )
    {
      // Two data characters yield one byte, three yield two, and four yield three.
      l = 2;
    }
    else
    {
      oct2 = decodeTable[ b2 ];
      
      if ( b3 == '=' || b3 == 0 )
      {
        l = 3;
      }
      else
      {
        oct3 = decodeTable[ b3 ];
        l = 4;
      }
    }
    
    // The first byte takes the six bits of the first octet and the top two bits of the second
    binStr[ offset++ ] = ( byte )( ( ( oct0 & 63 ) << 2 ) + ( ( oct1 & 48 ) >> 4 ) );
    
    if ( l > 2 )
    {
      // The second byte takes the low four bits of the second octet and the top four bits of the third
      binStr[ offset++ ] = ( byte )( ( ( oct1 & 15 ) << 4 ) + ( ( oct2 & 60 ) >> 2 ) );  

      if ( l > 3 )
      {
        // The third byte takes the low two bits of the third octet and all six bits of the fourth
        binStr[ offset++ ] = ( byte )( ( ( oct2 & 3 ) << 6 ) + ( oct3 & 63 ) );
      }
    }
    
    return offset;
  }    
  
  public Base64Decoder( ResourceSource owner )
  {
    super( owner );
    
    buildDecodeTable();
  }
  
  public Base64Decoder( ResourceSource owner, String data )
  {
    super( owner );
    buildDecodeTable();
    
    this.stored = data;
  }
  
  // Decodes Base64 bytes; returns null when fewer than two bytes are given
  public final byte[] decode( byte[] data )
  {
    byte[] binary; 
    int i, l;
    
    if ( data == null || data.length < 2 )
      return null;
    
    // Create a byte array large enough to store three bytes for every four bytes of input
    binary = new byte[ ( data.length * 3 ) >> 2 ];
    
    // The loop stops once fewer than two bytes remain, so a lone trailing character is ignored;
    // missing third and fourth bytes are passed as 0, which decodeQuad treats like '='.
    for ( i = 0, l = 0; i + 1 < data.length; i += 4 )
    {
      l = decodeQuad(
        data[ i ],
        data[ i + 1 ],
        i + 2 < data.length ? data[ i + 2 ] : ( byte )0,
        i + 3 < data.length ? data[ i + 3 ] : ( byte )0,
        binary, l );
    }

    if ( l != binary.length )
    {
      byte[] binaryfull = binary;
      
      binary = new byte[ l ];
      
      System.arraycopy( binaryfull, 0, binary, 0, l );
    }
    
    return binary;
  }
  
  
  public final byte[] decodeStoredString()
  {
    // stored must be non-null, but the one-argument constructor leaves it null; getBytes uses the
    // platform default charset.
    return decode( stored.getBytes() );
  }    
}
