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
        painter.drawString(this.font, this.getSpeed(), this.content.toString(), x, y);
    }

    public final void setContent(StringBuffer newContent) {
        this.content = newContent;
        this.stepY = this.font.stringWidth(newContent.toString());
        this.stepX = this.font.getHeight();
        this.extent = this.area.width() - this.stepY;
        int align;
        if((align = this.flags & 196608) != 0) {
            this.rangeX = this.stepY;
            if(align == 131072) {
                this.rangeX += this.extent >> 1;
            }
        }

    }

    public final void setText(String text) {
        this.setContent(new StringBuffer(text));
    }
}
