/*
 * Lays out a list of TextNodes into Line rows of Runs and paints them, with two other views. mode
 * picks the view: above 0 is the superclass's wrapped-text view, 0 is the laid-out lines with
 * offset as the first visible line, and below 0 shows the selected image alone, panned by
 * scrollOffset and listOffset. The constructor lays out the content nodes, or falls back to the
 * text view when there are none. Fonts come from loadFont, which also sets fontSlot, and layout
 * reads the cached widths in that slot. selectedLine marks an image line: select either opens it
 * in the image view or asks the document to fetch the picture.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class HtmlRenderer extends PagedScroller {
  public ResourceLoader document;
  /**
   * Rows in top-to-bottom order, appended by layout.
   */
  public Vector lineBoxes;
  /**
   * 1 is text view, 0 is laid-out lines, -1 is single-image view.
   */
  public int mode;
  /**
   * Slot in charWidths for the font last returned by loadFont.
   */
  public int fontSlot;
  /**
   * Created with 32 slots. Each used slot is a 128-byte array whose bytes 32 to 127 hold the
   * widths of those characters.
   */
  public byte[][] charWidths;
  public Font font;
  /**
   * A line whose first run is an image; it is the target of select and the source of the image
   * view.
   */
  public Line selectedLine;
  /** Scratch areas for drawing a line, its clip and one run. */
  public Rect contentArea, clip, cell;
  /** The text area, the whole area and the region being repainted. */
  public Rect viewport, frame, visibleArea;
  /** Scroll position of the large picture. */
  public int scrollOffset, listOffset;
  /** Key repeat asked: 20 after a move, 0 after another key. */
  public int keyRepeat;

  /** One laid-out row of runs. */
  public static final class Line {
    public Vector runs = new Vector(4);
    public int height;
    public int width;
    public int baseline;
  }

  /** A slice of a node's content placed on a line. */
  public static final class Run {
    public TextNode node;
    public int start;
    public int length;
    public int width;
    public Font font;
  }

  // Character widths are cached per font; bytes 0-2 of each slot hold the font key.
  public final Font loadFont(int size, int physical, int style) throws IOException {
    Font f = Font.getFont(physical, style, size);
    int empty = -1;
    int nslots = this.charWidths.length;
    int slot = 0;
    while (slot < nslots) {
      byte[] range = this.charWidths[slot];
      if (range != null) {
        if (range[0] == ((byte) size) && range[1] == ((byte) physical) && range[2] == ((byte) style)) {
          this.fontSlot = slot;
          break;
        }
      } else if (empty < 0) {
        empty = slot;
      }
      slot++;
    }
    if (slot == nslots) {
      if (empty < 0) {
        throw new IOException();
      }
      slot = empty;
      this.fontSlot = slot;
      // empty is reused as the array length 128. Bytes 3 to 31 stay 0, and layout reads the cache
      // only for characters 32 to 127.
      empty = 128;
      byte[] range = new byte[empty];
      this.charWidths[slot] = range;
      range[0] = ((byte) size);
      range[1] = ((byte) physical);
      int z = 2;
      range[z] = ((byte) style);
      for (z = 32; z < empty; z++) {
        range[z] = ((byte) f.charWidth((char) z));
      }
    }
    return f;
  }

  /**
   * cell restarts from contentArea for every run, and contentArea.left moves to the end of each
   * run, so runs are placed left to right.
   */
  public final void paintLine(Painter s, Line line) {
    int len = line.runs.size();
    for (int i = 0; i < len; i++) {
      this.cell.setFrom(this.contentArea);
      Run str = (Run) line.runs.elementAt(i);
      if (!str.node.isText() && !str.node.isListItem()) {
        if (str.node.isImage()) {
          int id = str.node.getRawValue();
          TileSet img = this.document.findImage(id);
          int w = img.getCellWidth();
          // The cell is narrowed to the image width so the next run starts right after the image.
          if (this.cell.width() > w) {
            this.cell.right = this.cell.left + w;
          }
          int h = img.getCellHeight();
          if (h > this.cell.height()) {
            this.cell.bottom -= 2;
          }
          if (!this.clip.setClipEmpty(this.cell, this.visibleArea)) {
            s.clipTo(this.clip);
            if (line == this.selectedLine) {
              if (id == 0) {
                s.drawImage(img, this.contentArea.left, this.contentArea.top, 0, 0);
              } else {
                s.drawImage(img, this.contentArea.left, this.contentArea.top, 0, 0);
              }
              // On the selected line, image 0 is drawn again over the picture at the same corner,
              // with final argument 1.
              s.drawImage(this.document.findImage(0), this.contentArea.left, this.contentArea.top, 0, 1);
            } else {
              s.drawImage(img, this.contentArea.left, this.contentArea.top, 0, 0);
            }
          }
          String label;
          // Only image id 0 with non-empty node text gets a label, drawn right of the image and
          // centred vertically; for example, with cell height 40 and font height 12, top moves
          // down by 14.
          if (id == 0 && (label = str.node.describe()) != null && label.length() > 0) {
            int height = str.font.getHeight();
            this.cell.top += (this.cell.height() - height) >> 1;
            this.cell.bottom = this.cell.top + height;
            this.cell.left += w;
            this.cell.right = this.contentArea.right;
            if (!this.clip.setClipEmpty(this.cell, this.visibleArea)) {
              s.clipTo(this.clip);
              s.drawString(str.font, str.node.color, label, this.cell.left, this.cell.top);
            }
          }
        }
      } else {
        int h = str.font.getHeight();
        int style = str.node.getStyle();
        int variableWide = 0;
        int x = str.width;
        if (str.node.isListItem()) {
          // small square bullet
          this.cell.top += (this.cell.height() - 5) >> 1;
          this.cell.bottom = this.cell.top + 5;
          this.cell.right = this.cell.left + 5;
          // The bullet is drawn only for the run starting at character 0, so a list item wrapped
          // over several lines shows it once. It is a 5x5 fill in colour 0 with a 3x3 fill in 255
          // inside.
          if (str.start == 0 && !this.clip.setClipEmpty(this.cell, this.visibleArea)) {
            s.clipTo(this.clip);
            s.fillRect(this.clip, 0);
            this.cell.inset(1, 1);
            if (!this.clip.setClipEmpty(this.cell, this.visibleArea)) {
              s.clipTo(this.clip);
              s.fillRect(this.clip, 255);
            }
          }
          // The text starts 4 pixels after the 5-pixel bullet, matching the 9 pixels layout
          // reserves for a list item.
          this.cell.left = this.cell.right + 4;
          this.cell.top = this.contentArea.top;
          this.cell.bottom = this.contentArea.bottom;
        } else {
          // With style bit 2048 the text bottom sits on the line bottom. With bit 1024 the top
          // stays at the line top. Otherwise the text bottom meets the baseline: top += baseline -
          // h.
          if ((style & 2048) == 2048) {
            this.cell.top = this.contentArea.bottom - h;
          } else if ((style & 1024) != 1024) {
            this.cell.top += line.baseline - h;
          }
          // Style bits 4096 and 8192 shift the run right by the line's free width, or by half of
          // it when only 4096 is set; for example, viewport 176 and line width 120 give a shift of
          // 56 or 28.
          int valign = style & 12288;
          if (valign != 0) {
            variableWide = this.viewport.width() - line.width;
            if (valign == 4096) {
              variableWide >>= 1;
            }
          }
        }
        // One extra pixel of width; the rule below trims it back with clip.right--.
        this.cell.right = this.cell.left + x + 1;
        this.cell.bottom = this.cell.top + h;
        this.cell.offset(variableWide, 0);
        if (!this.clip.setClipEmpty(this.cell, this.visibleArea)) {
          s.clipTo(this.clip);
          s.drawString(str.font, str.node.color, str.node.describe().substring(str.start, str.start + str.length),
              this.cell.left, this.cell.top);
          // Mask 152 is bits 8, 16 and 128. The rule is 1 pixel high at mid-height, and one pixel
          // lower in cells taller than 12.
          if ((style & 152) != 0) {
            // strike-through line across the middle of the text
            this.clip.setFrom(this.cell);
            this.clip.top += this.cell.height() >> 1;
            if (this.cell.height() > 12) {
              this.clip.top++;
            }
            this.clip.bottom = this.clip.top + 1;
            this.clip.right--;
            s.fillRect(this.clip, str.node.color);
          }
        }
        // The shift is undone before contentArea.left takes cell.right, so the alignment shift
        // does not push later runs along.
        this.cell.offset(-variableWide, 0);
      }
      this.contentArea.left = this.cell.right;
    }
  }

  /**
   * In lines mode, rows from offset are stacked down from the viewport top and painted only where
   * they meet visibleArea, stopping once a row starts at or below the viewport bottom. In image
   * mode, the image found with the sign bit set on the raw value is preferred, with the plain
   * value as fallback. It is clipped to the image size inside frame and drawn shifted by the
   * scroll offsets.
   */
  public final void draw(Painter s) {
    int len = 0;
    if (this.mode > 0) {
      super.draw(s);
    } else if (this.mode >= 0) {
      len = this.lineBoxes.size();
      Rect r = Rect.copyOf(this.viewport);
      for (int i = this.offset; i < len; i++) {
        Line box = (Line) this.lineBoxes.elementAt(i);
        r.bottom = r.top + box.height;
        if (r.intersects(this.visibleArea)) {
          this.contentArea.setFrom(r);
          paintLine(s, box);
        }
        r.top = r.bottom;
        if (r.top >= this.viewport.bottom) {
          break;
        }
      }
    } else {
      Run mixed = (Run) this.selectedLine.runs.elementAt(0);
      TileSet img = this.document.findImage(Integer.MIN_VALUE | mixed.node.getRawValue());
      if (img == null) {
        img = this.document.findImage(mixed.node.getRawValue());
      }
      this.cell.setFrom(this.frame);
      int w2 = img.getCellWidth();
      int h = img.getCellHeight();
      if (this.cell.width() > w2) {
        this.cell.right = this.cell.left + w2;
      }
      if (this.cell.height() > h) {
        this.cell.bottom = this.cell.top + h;
      }
      if (!this.clip.setClipEmpty(this.cell, this.frame)) {
        s.clipTo(this.clip);
        s.drawImage(img, this.frame.left - this.scrollOffset, this.frame.top - this.listOffset, 0, 0);
      }
    }
    if (this.scrollBar != null && this.mode >= 0) {
      this.scrollBar.paint(s, this.visibleArea);
    }
  }

  /**
   * Returns the slice of the content text given by the start and length pair at ranges[anchor].
   */
  public final String getLineText(int lineIndex) {
    short[] s = this.ranges[this.anchor];
    return this.document.getContentText().substring(s[0], s[0] + s[1]);
  }

  /**
   * Selects the line only when its first run is an image; selectedLine is left unchanged
   * otherwise.
   */
  public final boolean trySelect(int lineIndex) {
    Line line = (Line) this.lineBoxes.elementAt(lineIndex);
    int len = line.runs.size();
    if (len > 0 && ((Run) line.runs.elementAt(0)).node.isImage()) {
      this.selectedLine = line;
      return true;
    }
    return false;
  }

  public final int findNextSelectable() {
    int i;
    int len = this.lineBoxes.size();
    for (i = 0; i < len && ((Line) this.lineBoxes.elementAt(i)) != this.selectedLine; i++) {
    }
    if (i < len) {
      for (int j = i + 1; j < len; j++) {
        if (trySelect(j)) {
          return j;
        }
      }
      for (int j = 0; j < i; j++) {
        if (trySelect(j)) {
          return j;
        }
      }
    } else {
      for (int j = 0; j < len; j++) {
        if (trySelect(j)) {
          return j;
        }
      }
    }
    return -1;
  }

  /**
   * In lines mode, moving up shows the previous line and selects it if it starts with an image.
   */
  public final int moveUp(int dir) {
    if (this.mode > 0) {
      this.cursor.y = 0;
      return super.moveUp(dir);
    } else if (this.mode < 0) {
      if (this.listOffset <= 0) {
        return 0;
      }
      // Pans up by a sixth of the frame height, clamped at 0; returns 1 even when the clamp stops
      // short.
      this.listOffset -= this.frame.height() / 6;
      if (this.listOffset < 0) {
        this.listOffset = 0;
      }
      return 1;
    } else if (this.offset <= 0) {
      return 0;
    } else {
      this.offset--;
      trySelect(this.offset);
      return 1;
    }
  }

  /**
   * In image mode, the step is a sixth of the frame height and the pan is clamped so the image
   * bottom stays at the frame bottom. For example, image height 300 and frame 120 give steps of 20
   * up to listOffset 180. It returns 0 once no change happens or the image already fits.
   */
  public final int moveDown(int dir) {
    if (this.mode > 0) {
      this.cursor.y = dir - 1;
      return super.moveDown(dir);
    } else if (this.mode < 0) {
      Run mixed = (Run) this.selectedLine.runs.elementAt(0);
      TileSet img = this.document.findImage(Integer.MIN_VALUE | mixed.node.getRawValue());
      if (img == null) {
        img = this.document.findImage(mixed.node.getRawValue());
      }
      int h = img.getCellHeight();
      int b = this.frame.height();
      if (h <= b) {
        return 0;
      }
      int previous = this.listOffset;
      this.listOffset += b / 6;
      if (h - this.listOffset < b) {
        this.listOffset = h - b;
      }
      return previous == this.listOffset ? 0 : 1;
    } else {
      // Scrolls one line only while the rows from offset overflow the viewport, so the view stops
      // when the last rows fit. It also tries to select the first row that does not fully fit.
      int off = 0;
      int max = this.viewport.height();
      int len = this.lineBoxes.size();
      for (int i = this.offset; i < len; i++) {
        Line line = (Line) this.lineBoxes.elementAt(i);
        if (off + line.height > max) {
          this.offset++;
          trySelect(i);
          return 1;
        }
        off += line.height;
      }
      return 0;
    }
  }

  /**
   * Only the image view pans sideways: dir 2 lowers scrollOffset by a sixth of the frame height,
   * and any other dir raises it by a sixth of the frame width, clamped to w - b. Repaints are
   * scheduled here, so it always returns false.
   */
  public final boolean moveSideways(int dir) {
    if (this.mode < 0) {
      if (dir == 2) {
        if (this.scrollOffset > 0) {
          this.scrollOffset -= this.frame.height() / 6;
          if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
          }
          this.host.scheduleRepaint(this.frame);
        }
      } else {
        Run mixed = (Run) this.selectedLine.runs.elementAt(0);
        TileSet img = this.document.findImage(Integer.MIN_VALUE | mixed.node.getRawValue());
        if (img == null) {
          img = this.document.findImage(mixed.node.getRawValue());
        }
        int w = img.getCellWidth();
        int b = this.frame.width();
        if (w > b) {
          int so = this.scrollOffset;
          this.scrollOffset += b / 6;
          if (w - this.scrollOffset < b) {
            this.scrollOffset = w - b;
          }
          if (so != this.scrollOffset) {
            this.host.scheduleRepaint(this.frame);
          }
        }
      }
    }
    return false;
  }

  // Breaks the node list into lines that fit the viewport width.
  public final void layout(TextNode lbb) throws IOException {
    // A selection from an earlier layout would point at a row that is not in the new lines.
    this.selectedLine = null;
    // Height of the last non-empty row, capped at 20, given to empty rows.
    int lastHeight = 0;
    // Character offset into the current node; it survives a line break so a long node continues on
    // the next row.
    int pos = 0;
    // lbb itself is skipped; layout starts with the node after it.
    TextNode c = (TextNode) lbb.next;
    while (c != null) {
      Line box = new Line();
      int remaining = this.viewport.width();
      // Leading spaces are dropped only for the first node on a row.
      boolean atLineStart = true;
      while (remaining > 0 && c != null) {
        if (c.isListItem()) {
          // A list item always starts a new row, unless it is already first or continues from
          // mid-node, and takes 9 pixels for its bullet and gap.
          if (pos == 0 && remaining != this.viewport.width()) {
            break;
          }
          remaining -= 9;
        }
        Run box2 = new Run();
        box2.node = c;
        box2.start = pos;
        if (c.isText() || c.isListItem()) {
          int eol = c.describe().length();
          char ch;
          for (; pos < eol
              && ((ch = c.describe().charAt(pos)) == '\n' || ch == '\r' || atLineStart && ch == ' '); pos++) {
          }
          if (pos < eol) {
            box2.start = pos;
            int lead2 = 0;
            int style = c.getStyle();
            int fontStyle = 0;
            // MIDP Font styles: bits 1 or 64 give bold (1), bits 2, 256 or 512 give italic (2)
            // plus up to 3 pixels kept free, and bits 4, 32 or 16384 give underlined (4).
            if ((style & 65) != 0) {
              fontStyle = 1;
            }
            if ((style & 770) != 0) {
              fontStyle |= 2;
              if (remaining > 3) {
                lead2 = 3;
              } else {
                lead2 = remaining;
              }
            }
            if ((style & 16420) != 0) {
              fontStyle |= 4;
            }
            // Font sizes 2 or less map to SIZE_SMALL (8), 6 or more to SIZE_LARGE (16), and the
            // rest to SIZE_MEDIUM (0); face 64 is FACE_PROPORTIONAL.
            int fontSize = c.getFontSize();
            int size;
            if (fontSize <= 2) {
              size = 8;
            } else if (fontSize >= 6) {
              size = 16;
            } else {
              size = 0;
            }
            // loadFont must run before the next line, because it sets fontSlot to the slot whose
            // widths are read.
            box2.font = loadFont(size, 64, fontStyle);
            String text = c.describe().substring(pos);
            byte[] widths = this.charWidths[this.fontSlot];
            // The width of the fitted prefix is read from host.lastWidth straight after. Zero
            // characters fitting ends the row, with pos kept so the next row resumes there.
            box2.length = this.host.measurePrefix(box2.font, widths, text, remaining - lead2);
            if (box2.length == 0) {
              break;
            }
            box2.width = this.host.lastWidth;
            remaining -= box2.width;
            if (box2.length < text.length()) {
              // cut back to the start of the last whitespace run
              int wordEnd = 0;
              boolean inSpace = false;
              for (int k = 0; k < box2.length; k++) {
                char cc = text.charAt(k);
                if (cc != ' ' && cc != '\t' && cc != '\r' && cc != '\n') {
                  inSpace = false;
                } else if (!inSpace) {
                  wordEnd = k;
                  inSpace = true;
                }
              }
              // wordEnd is the start of the last whitespace run inside the fitted prefix. For
              // "hello world foo" cut at "hello world f", the runs start at 5 and 11, so the run
              // keeps "hello world" and its width is summed again from the cache, or from
              // charWidth outside 32 to 127. With no usable break, a row that already has runs
              // ends, and a bare row keeps the hard cut.
              if (wordEnd != 0) {
                box2.length = wordEnd;
                box2.width = 0;
                for (int k = 0; k < wordEnd; k++) {
                  char cc = text.charAt(k);
                  if (cc >= ' ' && cc < '\u0080') {
                    box2.width += widths[cc];
                  } else {
                    box2.width += box2.font.charWidth(cc);
                  }
                }
              } else if (box.runs.size() > 0) {
                break;
              }
            }
            pos += box2.length;
            box.runs.addElement(box2);
            // Whitespace after the run is consumed. If text remains, the row ends and the next row
            // resumes at pos; otherwise the next node starts at 0.
            for (; pos < eol && ((ch = c.describe().charAt(pos)) == ' ' || ch == '\t' || ch == '\n'
                || ch == '\r'); pos++) {
            }
            if (pos < eol) {
              break;
            }
            pos = 0;
            c = (TextNode) c.next;
          } else {
            pos = 0;
            c = (TextNode) c.next;
          }
        } else if (box2.node.isImage()) {
          // An image only goes on an empty row; otherwise the row is closed and the image starts
          // the next one. It takes the whole width, and its row height is capped at three quarters
          // of the viewport, for example 150 for a height of 200.
          if (remaining != this.viewport.width()) {
            remaining = 0;
          } else {
            if (this.selectedLine == null) {
              this.selectedLine = box;
            }
            box2.font = loadFont(0, 64, 0);
            box2.width = remaining;
            remaining = 0;
            box.height = this.document.findImage(box2.node.getRawValue()).getCellHeight();
            int maxHeight = (this.viewport.height() * 3) >> 2;
            if (box.height > maxHeight) {
              box.height = maxHeight;
            }
            box.runs.addElement(box2);
            // The first image row is selected by default, but an image node equal to
            // document.displayed takes the selection.
            if (box2.node == this.document.displayed) {
              this.selectedLine = box;
            }
            c = (TextNode) c.next;
          }
        } else {
          // Any other node kind is consumed and ends a row that already has runs.
          if (box.runs.size() > 0) {
            remaining = 0;
          }
          c = (TextNode) c.next;
        }
        atLineStart = false;
      }
      // width collects the tallest run height. Bit 1024 adds half a font height above and bit 2048
      // half below. For example, a 12-pixel font with bit 1024 gives a height and baseline of 18.
      // An empty row reuses lastHeight, or 10 when there is none.
      int width = 0;
      int subExtra = 0;
      int superExtra = 0;
      int size;
      if ((size = box.runs.size()) > 0) {
        for (int i = 0; i < size; i++) {
          Run str = (Run) box.runs.elementAt(i);
          box.width += str.width;
          if (!str.node.isText() && !str.node.isListItem()) {
            width = box.height;
          } else {
            int height = str.font.getHeight();
            if (height > width) {
              width = height;
            }
            int style = str.node.getStyle();
            if ((style & 1024) == 1024) {
              superExtra = height >> 1;
            } else if ((style & 2048) == 2048) {
              subExtra = height >> 1;
            }
          }
        }
        box.height = width + subExtra + superExtra;
        lastHeight = box.height;
        if (lastHeight > 20) {
          lastHeight = 20;
        }
      } else {
        box.width = 0;
        box.height = lastHeight;
        if (lastHeight == 0) {
          box.height = 10;
        }
      }
      if (superExtra > 0) {
        box.baseline = width + superExtra;
      } else {
        box.baseline = width;
      }
      this.lineBoxes.addElement(box);
    }
  }

  /**
   * Acts only on the first call, since font is set here. It adds one font-high header row at the
   * viewport top, then wraps text into the superclass's lines.
   */
  public final void drawTitle(String text) throws IOException {
    if (this.font == null) {
      this.font = loadFont(0, 64, 0);
      Rect r = Rect.copyOf(this.viewport);
      r.bottom = r.top + this.font.getHeight();
      addLine(0, 2441345, 0, r, this.font);
      wrapText(this.font, this.charWidths[this.fontSlot], text, 2048);
    }
  }

  public final void setDisplayMode(boolean textMode) {
    this.offset = 0;
    this.cursor.y = 0;
    if (!textMode) {
      this.length = this.lineBoxes.size();
      int totalHeight = 0;
      for (int i = 0; i < this.length; i++) {
        totalHeight += ((Line) this.lineBoxes.elementAt(i)).height;
      }
      // visibleLines is the viewport height over the average row height. For example, 10 rows
      // totalling 150 give 15, and a viewport of 180 gives 12, capped to 10. It needs at least one
      // row and a non-zero total, or the integer division throws ArithmeticException.
      this.visibleLines = this.viewport.height() / (totalHeight / this.length);
      if (this.visibleLines > this.length) {
        this.visibleLines = this.length;
      }
    } else {
      // font must already be set by drawTitle.
      this.length = this.lineCount;
      layoutLines(this.font.getHeight());
      this.cursor.y = 0;
    }
    this.mode = textMode ? 1 : 0;
  }

  /**
   * Any failure while building the text view is reported in the header instead of being thrown.
   */
  public final void loadContent() {
    try {
      drawTitle(this.document.getContentText());
      setDisplayMode(true);
    } catch (Throwable th) {
      this.host.setHeader("Unable to display content");
    }
  }

  public final void showHtml() {
    if (this.document.contentNodes == null) {
      this.host.setHeader("Unable to display Html");
    } else {
      setDisplayMode(false);
    }
  }

  /**
   * Asks for key repeat of 20 after a move; handleKey sets it back to 0.
   */
  public final int moveDirection(int y) {
    this.keyRepeat = 20;
    return super.moveDirection(y);
  }

  public final int handleKey(int key, int state) {
    this.keyRepeat = 0;
    if (this.mode < 0) {
      return super.handleKey(key, state);
    }
    int curMode;
    switch (key) {
    case Canvas.KEY_STAR:
      // Star toggles between the text and lines views, returning 1 only when mode actually
      // changed, which is not the case when showHtml finds no nodes.
      curMode = this.mode;
      if (this.mode > 0) {
        showHtml();
      } else {
        loadContent();
      }
      return this.mode != curMode ? 1 : 0;
    case Canvas.KEY_NUM0:
      // Key 0 in lines mode jumps to the next image row. It scrolls back when the row is above
      // offset; otherwise it walks rows from offset and makes the target the top row only if it
      // lies past the viewport bottom. It returns 1 on success and 0 in text mode or with no
      // image.
      int idx = 0;
      if (this.mode == 0) {
        idx = findNextSelectable();
        if (idx >= 0) {
          if (idx < this.offset) {
            this.offset = idx;
          } else {
            int off = 0;
            int max = this.viewport.height();
            int len = this.lineBoxes.size();
            for (int i = this.offset; i < len; i++) {
              Line line = (Line) this.lineBoxes.elementAt(i);
              if (off + line.height > max) {
                this.offset = idx;
                break;
              } else {
                off += line.height;
                if (i == idx) {
                  break;
                }
              }
            }
          }
          idx = 1;
        } else {
          idx = 0;
        }
      }
      return idx;
    case Canvas.KEY_NUM1:
    case Canvas.KEY_NUM3:
      return this.textModel.lookup(58);
    case Canvas.KEY_NUM7:
    case Canvas.KEY_NUM9:
      return this.textModel.lookup(59);
    default:
      return super.handleKey(key, state);
    }
  }

  /**
   * Leaving the image view returns to the lines view with both pan offsets reset.
   */
  public final int back() {
    if (this.mode < 0) {
      this.scrollOffset = 0;
      this.listOffset = 0;
      this.mode = 0;
      return 1;
    }
    return super.back();
  }

  /**
   * A non-zero index on the found image opens the image view. Otherwise the node's SRC attribute
   * is resolved against the profile's apiUrl and fetched. Providers up to 7 use a media object
   * sized to the inline area (full width, three quarters of the height) and to three times the
   * frame, for example 528x624 for a 176x208 frame; other providers use fetchPicture.
   */
  public final int select() {
    if (this.mode < 0) {
      this.scrollOffset = 0;
      this.listOffset = 0;
      this.mode = 0;
      return 1;
    } else if (this.textModel == null) {
      return 0;
    } else {
      if (this.selectedLine == null) {
        this.host.setHeader("No image selected");
        return 0;
      }
      Run mixed = (Run) this.selectedLine.runs.elementAt(0);
      TileSet img = this.document.findImage(mixed.node.getRawValue());
      if (img.index != 0) {
        this.scrollOffset = 0;
        this.listOffset = 0;
        this.mode = -1;
        return 1;
      }
      UrlBuilder exp = new UrlBuilder();
      exp.parse(mixed.node.getAttribute("SRC"));
      UrlBuilder base = new UrlBuilder();
      base.parse(this.document.profile.apiUrl);
      exp.resolve(base);
      BlogAccount p = this.document.profile;
      if (p.provider <= 7) {
        ImageItem it = this.document.getMediaObject();
        it.inlineWidth = this.viewport.width();
        it.inlineHeight = (this.viewport.height() * 3) >> 2;
        it.largeWidth = this.frame.width() * 3;
        it.largeHeight = this.frame.height() * 3;
        it.pictureUrl = exp.build();
        it.path = exp.target;
        this.document.requestMediaObject(it, mixed.node);
      } else {
        this.document.fetchPicture(exp.build(), mixed.node);
      }
      return this.textModel.lookup(this.selectAction);
    }
  }

  /**
   * viewport, frame and visibleArea refer to the same objects as the superclass's contentRect,
   * area and bounds, so changes to one are seen by the other.
   */
  private final void init() {
    this.contentArea = Rect.create();
    this.clip = Rect.create();
    this.cell = Rect.create();
    this.viewport = this.contentRect;
    this.frame = this.area;
    this.visibleArea = this.bounds;
  }

  /**
   * Flag 8192 is added and 32 font slots are made. Without content nodes the text view is built;
   * otherwise the nodes are laid out and the lines view is shown.
   */
  public HtmlRenderer(ContentView root, DataInputStream src, ResourceLoader document, Lookup parent) throws IOException {
    super(root, src);
    addFlags(8192);
    this.document = document;
    init();
    this.lineBoxes = new Vector(8);
    this.charWidths = new byte[32][];
    TextNode pe = document.contentNodes;
    if (pe == null) {
      drawTitle(document.getContentText());
      setDisplayMode(true);
      return;
    }
    layout(pe);
    setDisplayMode(false);
  }
}
