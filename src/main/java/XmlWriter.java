// XmlWriter builds XML markup in a StringBuffer.
public final class XmlWriter {
  public StringBuffer buffer;

  public ResourceSource owner;

  public XmlWriter(ResourceSource src) {
    super();
    owner = src;

    // The starting capacity is 128 characters, and the buffer grows as text is appended.
    buffer = new StringBuffer(128);
  }

  // Appends character to XmlWriter buffer
  public final void appendChar(char c) {
    buffer = buffer.append(c);
  }

  // Appends string to XmlWriter buffer
  public final void appendText(String s) {
    buffer = buffer.append(s);
  }

  // Starts XML tag with <
  public final void openTag() {
    appendChar('<');
  }

  // Starts a closing XML tag with </
  public final void openCloseTag() {
    openTag();
    appendChar('/');
  }

  // Appends > to tag
  public final void closeTag() {
    appendChar('>');
  }

  // Starts XML element with <tag
  public final void startElement(String s) {
    openTag();
    appendText(s);
  }

  // Writes XML element <tag>
  public final void writeElement(String s) {
    startElement(s);
    closeTag();
  }

  // Writes closing </tag> for XML element
  public final void writeClosingElement(String s) {
    openCloseTag();
    appendText(s);
    closeTag();
  }

  // Appends string, replacing characters found in the owner's
  // entity table (sorted, five entries) with named entities.
  public final void appendEscaped(String s) {
    // A null string writes nothing.
    if (s == null)
      return;
    // Resource 0 must hold at least five entries, sorted by ascending value.
    StringTable ent = owner.getResource(0);
    int start = 0;
    int len = s.length();

    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);

      // characters outside '('..';' and '?'..127 may need an entity
      if ((c < '(' || c > ';') && (c < '?' || c > 127)) {
        int j;
        // The scan relies on ascending order: once an entry's value passes c, setting j to 4 ends
        // the loop with j at 5, the same as not found.
        for (j = 0; j < 5; j++) {
          StringEntry ne = ent.entryAt(j);
          if (ne.value == c) {
            appendText(ne.text);
            // Only the closing ';' is added here; the rest of the entity comes from the entry
            // text.
            appendChar(';');
            break;
          }
          if (ne.value > c)
            j = 4;
        }
        // no entity found
        if (j == 5)
          appendChar(c);
      } else {
        appendChar(c);
      }
    }
  }
}
