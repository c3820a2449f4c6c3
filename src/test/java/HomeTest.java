import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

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
        assertEquals((row + 1) % 5, menu.offset + menu.cursor.y);
        Phone.key(-1, Canvas.UP);
        assertEquals(row, menu.offset + menu.cursor.y);
    }

    @Test
    public void aboutShowsVersionCopyrightAndText() throws Exception {
        Phone.lookup(4);
        Phone.waitScreen(1);
        assertTrue(((TextItem2) Phone.item(5)).text.startsWith("Quillsoft is a world leader"));
        StringBuilder shown = new StringBuilder();
        for (int id = 0; id < 20; id++) {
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
            assertEquals(BlogClient.labels[54 + topic], text.text);
            Phone.key(-2, Canvas.DOWN);
            assertEquals(text.length > text.visibleLines ? 1 : 0, text.offset);
            Phone.lookup(20);
            Phone.waitScreen(11);
        }
    }
}
