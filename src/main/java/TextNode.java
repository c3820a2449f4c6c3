/*
 * A content node on top of TreeNode. kind picks text (1), break (2), image (3) or list item (4),
 * and source holds the node's text. value packs a font size in its top 8 bits and style bits in
 * its low 24. Named attributes sit in a StringTable and a Vector kept in step by position, created
 * on first use.
 */
import java.util.Vector;

public final class TextNode extends TreeNode {
  public int color;
  public StringTable attributes;
  public Vector attributeValues;

  public TextNode(int kind, int style, int color) {
    super(kind, style);
    this.color = color;
  }

  public final String describe() {
    return (String) this.source;
  }

  /**
   * The name and the value are appended together, so the index from the name table also indexes
   * the value list.
   */
  public final void setAttribute(String name, String value) {
    if (this.attributes == null) {
      this.attributes = new StringTable(4);
      this.attributeValues = new Vector(4);
    }
    this.attributes.add(name);
    this.attributeValues.addElement(value);
  }

  /**
   * Returns null when the node has no attributes or the name is absent.
   */
  public final String getAttribute(String k) {
    int i;
    if (this.attributes != null) {
      i = this.attributes.indexOf(k);
    } else {
      i = -1;
    }
    if (i < 0) {
      return null;
    }
    return (String) this.attributeValues.elementAt(i);
  }

  public final int getStyle() {
    return this.value & 16777215;
  }

  /**
   * Keeps the font size byte; n is not masked, so any bits above 23 in n mix into the size.
   */
  public final void setStyle(int n) {
    this.value = ((-16777216) & this.value) | n;
  }

  public final int getValue() {
    return this.value & 16777215;
  }

  /**
   * An arithmetic shift, so a top byte of 128 or more comes out negative, for example 0x80 gives
   * -128.
   */
  public final int getFontSize() {
    return (this.value & -16777216) >> 24;
  }

  public final void setValue(int n) {
    this.value = n;
  }

  /**
   * The full value, size byte included; the renderer uses it as the image id.
   */
  public final int getRawValue() {
    return this.value;
  }

  public final boolean isText() {
    if (this.kind == 1) {
      return true;
    }
    return false;
  }

  public final boolean isBreak() {
    if (this.kind == 2) {
      return true;
    }
    return false;
  }

  public final boolean isImage() {
    if (this.kind == 3) {
      return true;
    }
    return false;
  }

  public final boolean isListItem() {
    if (this.kind == 4) {
      return true;
    }
    return false;
  }

  /**
   * Images always count; text and list items count only once they have text.
   */
  public final boolean hasContent() {
    if ((isText() && this.source != null) || (isListItem() && this.source != null) || isImage()) {
      return true;
    }
    return false;
  }

  public final void setFields(int kind, int value, int color) {
    this.kind = kind;
    this.value = value;
    this.color = color;
  }

  /**
   * Later pieces are joined onto the existing text with nothing between them.
   */
  public final void appendText(String s) {
    if (this.source == null) {
      this.source = s;
    } else {
      this.source = ((String) this.source).concat(s);
    }
  }
}
