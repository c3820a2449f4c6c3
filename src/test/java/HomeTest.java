import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Start, About and Help, as TheZpace and BlogClient join them. */
public class HomeTest {
    @Before
    public void home() throws Exception {
        Phone.home();
    }

    @Test
    public void startShowsTheHomeMenuAndTheCursorMoves() throws Exception {
        assertEquals("My moJave", ((TextItem) Phone.item(3)).content.toString());
        assertArrayEquals(new String[] {"My Journals", "My Profiles", "Help", "About", "Exit"}, Phone.lines());
        LineBlock menu = (LineBlock) Phone.item(4);
        int row = menu.offset + menu.cursor.y;
        Phone.key(-2, Canvas.DOWN);
        // Down wraps from the last of the five rows to the first.
        assertEquals((row + 1) % 5, menu.offset + menu.cursor.y);
        Phone.key(-1, Canvas.UP);
        assertEquals(row, menu.offset + menu.cursor.y);
    }

    @Test
    public void aSpriteDrawsOnlyTheCellItIsGiven() throws Exception {
        Image sheet = Image.createImage(30, 10);
        Graphics g = sheet.getGraphics();
        for (int cell = 0; cell < 3; cell++) {
            // 0xFF shifted by 0, 8 and 16 gives blue, green and red cells at x 0, 10 and 20.
            g.setColor(0xFF << (8 * cell));
            g.fillRect(10 * cell, 0, 10, 10);
        }
        TileSet cells = new TileSet(99, sheet);
        // cols splits the 30-pixel sheet into three cells of 10 pixels each.
        cells.cols = 3;
        CanvasRenderer engine = Phone.midlet.mainCanvas.engine;
        int[] pixels = new int[2];
        Phone.run(() -> {
            engine.clipTo(engine.viewport);
            // Only cell 1, the green one, is drawn. The pixel 10 to the right must not show red,
            // or more than one cell was drawn.
            engine.drawSprite(cells, engine.viewport.left, engine.viewport.top, 1, 0);
            engine.backBuffer.getRGB(pixels, 0, 1, 5, 5, 1, 1);
            engine.backBuffer.getRGB(pixels, 1, 1, 15, 5, 1, 1);
        });
        assertEquals(0xFF00, pixels[0] & 0xFFFFFF);
        assertTrue(Integer.toHexString(pixels[1]), (pixels[1] & 0xFFFFFF) != 0xFF0000);
    }

    @Test
    public void aboutShowsVersionCopyrightAndText() throws Exception {
        Phone.lookup(4);
        Phone.waitScreen(1);
        assertTrue(((TextItem2) Phone.item(5)).text.startsWith("Quillsoft is a world leader"));
        StringBuilder shown = new StringBuilder();
        for (int id = 0; id < 20; id++) {
            // Item 3 is the screen title, shown on every screen, so it is skipped.
            if (Phone.item(id) instanceof TextItem && id != 3) {
                shown.append(((TextItem) Phone.item(id)).content).append('|');
            }
        }
        assertTrue(shown.toString(), shown.indexOf("Version 1.00F (10)") >= 0 && shown.indexOf("(C) Quillsoft Limited") >= 0);
        Phone.lookup(21);
        Phone.waitScreen(0);
    }

    @Test
    public void helpOpensEachTopicAndScrollsLongTexts() throws Exception {
        Phone.lookup(3);
        Phone.waitScreen(11);
        assertArrayEquals(new String[] {"Quick start", "Profiles", "Journals", "Posts", "News"}, Phone.lines());
        for (int topic = 0; topic < 5; topic++) {
            Phone.lookup(11 + topic);
            Phone.waitScreen(12 + topic);
            TextItem2 text = (TextItem2) Phone.item(9);
            // The topic texts are labels 54 onward, in menu order.
            assertEquals(BlogClient.labels[54 + topic], text.text);
            Phone.key(-2, Canvas.DOWN);
            // Down scrolls only when the text is longer than its area. Otherwise the offset stays
            // 0.
            assertEquals(text.length > text.visibleLines ? 1 : 0, text.offset);
            Phone.lookup(20);
            Phone.waitScreen(11);
        }
    }
}
