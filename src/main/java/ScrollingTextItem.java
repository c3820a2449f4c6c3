/*
 * Shows one line of text, fetched from a Drawable by itemId at each draw and centred vertically in
 * its area. It is drawn in altColor when flag 4096 is set and the source reports the cursor line.
 * On the cursor line the text can scroll sideways: scrollStep moves scrollOffset by a third of the
 * width, and advance passes that offset to the superclass through rangeX and reads the result
 * back.
 */
import javax.microedition.lcdui.Font;

public final class ScrollingTextItem extends TextItem {
    public int scrollOffset;
    public int scrollState;
    public Drawable strings;
    public String text;

    public ScrollingTextItem(ContentView contentView, int originX, int deselectCol, int selectCol,
                      Rect bounds, Drawable nameProvider, Font font) {
        super(contentView);
        this.itemId = originX;
        this.color = deselectCol;
        this.altColor = selectCol;
        this.area = bounds;
        this.strings = nameProvider;
        this.font = font;
        this.cellHeight = font.getHeight();
    }

    public final void renderAt(Painter painter, int x, int y) {
        int color = this.color;
        if(this.hasFlags(4096) && this.strings.isCursorLine()) {
            color = this.altColor;
        }

        painter.drawString(this.font, color, this.text, x, y);
    }

    public final int lineChanged(MovingActor newItem) {
        // Any line change returns the scroll to the start.
        this.scrollOffset = 0;
        this.scrollState = 0;
        return 0;
    }

    public final void draw(Painter painter) {
        this.text = this.strings.getLineText(this.itemId);
        if(this.text != null && this.text.length() > 0) {
            Rect saved = Rect.copyOf(this.area);
            // Insets top and bottom by half the spare height; a 30-pixel area with a 16-pixel font
            // gives 7. The saved copy restores the area after super.draw.
            this.area.inset(0, saved.height() - this.cellHeight >> 1);
            this.cellWidth = this.font.stringWidth(this.text);
            this.extent = this.area.width() - this.cellWidth;
            int align;
            // Alignment bits 16 and 17 override scrolling; bit 17 alone adds half the free width
            // to rangeX.
            if((align = this.flags & 196608) != 0) {
                this.rangeX = this.cellWidth;
                if(align == 131072) {
                    this.rangeX += this.extent >> 1;
                }
            } else if(this.strings.isCursorLine()) {
                // On the cursor line the free width is held at 12 or more, even when the text is
                // wider than the area and extent would be negative.
                if(this.extent < 12) {
                    this.extent = 12;
                }

                this.rangeX = this.scrollOffset;
            } else {
                this.rangeX = 0;
            }

            super.draw(painter);
            this.area.setFrom(saved);
        }
    }

    /**
     * keyCode 5 scrolls forward and any other code scrolls back; returns whether the offset
     * changed. scrollState is 0 at the start, 1 in between and 2 at the end. Example: a width of
     * 90 and text of 200 step the offset 0, 30, 60, 90, then 120 is clamped to 110 with state 2.
     */
    public final boolean scrollStep(int keyCode) {
        boolean changed = false;
        int viewW = this.area.width();
        String name = this.strings.getLineText(this.itemId);
        int textW = name == null ? 0 : this.font.stringWidth(name);
        if(keyCode == 5) {
            if(this.scrollOffset + viewW < textW) {
                changed = true;
                this.scrollOffset += viewW / 3;
                this.scrollState = 1;
                if(this.scrollOffset + viewW >= textW) {
                    this.scrollOffset = textW - viewW;
                    this.scrollState = 2;
                }
            }
        } else if(this.scrollOffset > 0) {
            changed = true;
            this.scrollOffset -= viewW / 3;
            this.scrollState = 1;
            if(this.scrollOffset <= 0) {
                this.scrollOffset = 0;
                this.scrollState = 0;
            }
        }

        return changed;
    }

    public final boolean advance() {
        this.rangeX = this.scrollOffset;
        boolean result = super.advance();
        this.scrollOffset = this.rangeX;
        return result;
    }
}
