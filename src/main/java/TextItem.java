/*
 * Actor that draws a string in its font and colour; the stream constructor reads a font token and
 * adds its style bits to the actor's flags. setContent measures the text and derives the free
 * width and, for alignment bits 16 and 17, the starting rangeX, so font and area must already be
 * set.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public class TextItem extends MovingActor {
    public Font font;
    public StringBuffer content;

    public TextItem(ContentView view) {
        super(view);
    }

    public TextItem(ContentView view, DataInputStream dis) throws IOException {
        super(view, dis);
        this.font = view.readFont(dis);
        this.addFlags(view.styleMask);
    }

    public void renderAt(Painter painter, int x, int y) {
        painter.drawString(this.font, this.getColor(), this.content.toString(), x, y);
    }

    public final void setContent(StringBuffer newContent) {
        this.content = newContent;
        this.cellWidth = this.font.stringWidth(newContent.toString());
        this.cellHeight = this.font.getHeight();
        this.extent = this.area.width() - this.cellWidth;
        int align;
        if((align = this.flags & 196608) != 0) {
            this.rangeX = this.cellWidth;
            if(align == 131072) {
                this.rangeX += this.extent >> 1;
            }
        }

    }

    public final void setText(String text) {
        this.setContent(new StringBuffer(text));
    }
}
