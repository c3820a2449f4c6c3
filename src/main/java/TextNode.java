import java.util.Vector;

public final class TextNode extends TreeNode {
  public int depth;
  public StringTable attributes;
  public Vector attributeValues;

  public TextNode(int style, int fontSize, int depth) {
    super(style, fontSize);
    this.depth = depth;
  }

  public final String describe() {
    return (String) this.source;
  }

  public final void setAttribute(String name, String value) {
    if (this.attributes == null) {
      this.attributes = new StringTable(4);
      this.attributeValues = new Vector(4);
    }
    this.attributes.add(name);
    this.attributeValues.addElement(value);
  }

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
    return this.endOffset & 16777215;
  }

  public final void setStyle(int n) {
    this.endOffset = ((-16777216) & this.endOffset) | n;
  }

  public final int getValue() {
    return this.endOffset & 16777215;
  }

  public final int getFontSize() {
    return (this.endOffset & -16777216) >> 24;
  }

  public final void setValue(int n) {
    this.endOffset = n;
  }

  public final int getRawValue() {
    return this.endOffset;
  }

  public final boolean isText() {
    if (this.startOffset == 1) {
      return true;
    }
    return false;
  }

  public final boolean isBreak() {
    if (this.startOffset == 2) {
      return true;
    }
    return false;
  }

  public final boolean isImage() {
    if (this.startOffset == 3) {
      return true;
    }
    return false;
  }

  public final boolean isBlockBreak() {
    if (this.startOffset == 4) {
      return true;
    }
    return false;
  }

  public final boolean hasContent() {
    if ((isText() && this.source != null) || (isBlockBreak() && this.source != null) || isImage()) {
      return true;
    }
    return false;
  }

  public final void setFields(int startOffset, int endOffset, int depth) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.depth = depth;
  }

  public final void appendText(String s) {
    if (this.source == null) {
      this.source = s;
    } else {
      this.source = ((String) this.source).concat(s);
    }
  }
}
